#!/usr/bin/env bash
# Starts the app: stubs/server.py comes up on 127.0.0.1, MainActivity is launched in Robolectric
# against it, and its first screen is written to target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 scripts/android-prep.py >/dev/null
mvn -B -q test -Dtest=StartScreenTest
echo "first screen: $(pwd)/target/start.png"
