#!/usr/bin/env python3
"""Readies the Android libraries for a Maven build (run from the project root, before mvn).

Maven puts no AAR on a class path, so each AAR's classes.jar is placed in the local repository
as the artifact's jar. Library R classes are not in classes.jar: Debian's aapt generates them,
with the app's own resources, into target/generated-sources/r, and the resource apk plus the
manifest go to Robolectric through target/robolectric/com/android/tools/test_config.properties.
"""
import os, re, subprocess, zipfile, shutil
repo = os.path.expanduser('~/.m2/repository')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

def mvn(*args):
    r = subprocess.run(['mvn', '-B', *args], capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr

def jar_from_aar(g, a, v):
    d = os.path.join(repo, *g.split('.'), a, v)
    aar = os.path.join(d, f'{a}-{v}.aar')
    if not os.path.exists(aar):
        mvn('-q', 'dependency:get', f'-Dartifact={g}:{a}:{v}:aar', '-Dtransitive=false')
    if not os.path.exists(aar):
        raise SystemExit(f'no aar for {g}:{a}:{v}')
    with zipfile.ZipFile(aar) as z, open(os.path.join(d, f'{a}-{v}.jar'), 'wb') as f:
        f.write(z.read('classes.jar'))
    for x in os.listdir(d):
        if x.endswith('.lastUpdated'):
            os.remove(os.path.join(d, x))

# 1. Resolve, turning every AAR that is asked for as a jar into one.
for _ in range(100):
    rc, out = mvn('dependency:list', '-DoutputFile=target/deps.txt', '-DoutputAbsoluteArtifactFilename=true')
    missing = set(re.findall(r'([\w.\-]+):([\w.\-]+):jar:([\w.\-]*\w)', ''.join(re.findall(r'(?:could not be resolved|was not found|Could not find artifact)[^\n]*', out))))
    if rc == 0:
        break
    if not missing:
        raise SystemExit(out[-3000:])
    for g, a, v in sorted(missing):
        jar_from_aar(g, a, v)
else:
    raise SystemExit('dependencies did not resolve')

# 2. The AARs of the resolved tree: their res folders and packages.
work = 'target/aar'
shutil.rmtree(work, ignore_errors=True)
res_dirs, packages = [], []
# An artifact may be listed as jar and as aar in two versions: only the newest one is kept.
newest = {}
for line in open('target/deps.txt'):
    m = re.match(r'\s+([\w.\-]+):([\w.\-]+):(jar|aar):(?:[\w.\-]+:)?([\w.\-]+):\w+:(\S+)', line)
    key, ver = m and (m.group(1), m.group(2)), m and [int(x) for x in re.findall(r'\d+', m.group(4))]
    if m and (key not in newest or ver > newest[key][0]):
        newest[key] = (ver, m)
for _, m in newest.values():
    aar = re.sub(r'\.(jar|aar)$', '.aar', m.group(5))
    if not os.path.exists(aar):
        continue
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            continue
        out = os.path.join(work, m.group(1) + '.' + m.group(2) + '-' + m.group(4))
        for n in names:
            # Debian's framework-res predates newer platform attributes: drop qualifiers above v30
            # and attributes such as android:lStar that it does not know.
            q = re.search(r'-v(\d+)', n.split('/')[1])
            if q and int(q.group(1)) > 30:
                continue
            data = z.read(n)
            if n.endswith('.xml'):
                data = re.sub(rb'\s(?:android:)?lStar="[^"]*"', b'', data)
                data = re.sub(rb'<item name="(?:android:)?lStar"[^<]*</item>', b'', data)
                data = re.sub(rb'<attr name="android:lStar"\s*/>', b'', data)
                data = re.sub(rb'<attr name="lStar"[^/]*/>', b'', data)
                data = re.sub(rb'<attr name="([^"]+)">(\s*(?:<!--.*?-->\s*)*<(enum|flag) )', rb'<attr name="\1" format="\3">\2', data, flags=re.S)
                data = re.sub(rb'<attr format="(\w+)" name="([^"]+)">(\s*(?:<!--.*?-->\s*)*<(enum|flag) )', rb'<attr format="\1|\4" name="\2">\3', data, flags=re.S)
                data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, 'wb').write(data)
        res_dirs.append(os.path.join(out, 'res'))

# 3. R classes and the resource apk.
gen = 'target/generated-sources/r'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs('target/robolectric/com/android/tools', exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
       '-I', FRAMEWORK, '-J', gen, '-F', 'target/resources.ap_',
       '--extra-packages', ':'.join(sorted(set(packages)))]
if os.path.isdir('src/main/res'):
    cmd += ['-S', 'src/main/res']
for d in dict.fromkeys(res_dirs):
    cmd += ['-S', d]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    raise SystemExit(r.stdout + r.stderr)
root = os.getcwd()
open('target/robolectric/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
    f'android_resource_apk={root}/target/resources.ap_\n'
    'android_custom_package=id.zalvevo\n')
print(f'{len(res_dirs)} library res folders, {len(set(packages))} packages')
