#!/usr/bin/env python3
"""Stand-in for the InnerTube music API (search, suggestions, browse, player, stream bytes),
LRCLIB lyrics and the app-update feed, for local runs and tests. Every answer is computed from
the request against the small catalogue in catalog.json. Standard library only, 127.0.0.1 only.

    python3 stubs/server.py --port N    (N=0 picks a free port; prints "PORT <n>" once listening)
"""
import argparse
import hashlib
import json
import math
import os
import re
import secrets
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json"), encoding="utf-8") as f:
    CAT = json.load(f)
ARTISTS = {a["id"]: a for a in CAT["artists"]}
ALBUMS = {a["id"]: a for a in CAT["albums"]}
PLAYLISTS = {p["id"]: p for p in CAT["playlists"]}
SONGS = {s["id"]: s for s in CAT["songs"]}
AUDIO_FORMATS = [  # itag, mime, bitrate
    (251, 'audio/webm; codecs="opus"', 160000),
    (140, 'audio/mp4; codecs="mp4a.40.2"', 130000),
    (139, 'audio/mp4; codecs="mp4a.40.5"', 50000),
]
BASE = ""  # http://127.0.0.1:PORT, set at start


# ---- JSON building blocks -------------------------------------------------------------------

def art(id_, size=""):
    return f"{BASE}/art/{id_}{size}.png"


def thumbs(id_, size=""):
    return {"thumbnails": [{"url": art(id_, size), "width": 64, "height": 64}]}


def browse_ep(id_, page_type):
    return {"browseEndpoint": {"browseId": id_, "browseEndpointContextSupportedConfigs": {
        "browseEndpointContextMusicConfig": {"pageType": "MUSIC_PAGE_TYPE_" + page_type}}}}


def flex(runs):
    return {"musicResponsiveListItemFlexColumnRenderer": {"text": {"runs": runs}}}


def artist_run(artist_id):
    return {"text": ARTISTS[artist_id]["name"], "navigationEndpoint": browse_ep(artist_id, "ARTIST")}


def song_row(s, in_album=False):
    """A song row; album rows leave out artist, album and thumbnail (the page header has them)."""
    title = {"text": s["title"], "navigationEndpoint": {"watchEndpoint": {"videoId": s["id"]}}}
    row = {"flexColumns": [flex([title])], "playlistItemData": {"videoId": s["id"]}}
    if in_album:
        row["flexColumns"].append(flex([]))
        row["fixedColumns"] = [{"musicResponsiveListItemFixedColumnRenderer": {"text": {"runs": [{"text": s["duration"]}]}}}]
    else:
        album = ALBUMS[s["album"]]
        row["flexColumns"].append(flex([
            artist_run(s["artist"]), {"text": " • "},
            {"text": album["title"], "navigationEndpoint": browse_ep(album["id"], "ALBUM")},
            {"text": " • "}, {"text": s["duration"]},
        ]))
        row["thumbnail"] = {"musicThumbnailRenderer": {"thumbnail": thumbs(s["id"])}}
    return {"musicResponsiveListItemRenderer": row}


def entity_row(id_, name, subtitle, page_type):
    return {"musicResponsiveListItemRenderer": {
        "thumbnail": {"musicThumbnailRenderer": {"thumbnail": thumbs(id_)}},
        "flexColumns": [flex([{"text": name}]), flex([{"text": subtitle}])],
        "navigationEndpoint": browse_ep(id_, page_type),
    }}


def two_row(id_, title, subtitle, page_type):
    return {"musicTwoRowItemRenderer": {
        "title": {"runs": [{"text": title, "navigationEndpoint": browse_ep(id_, page_type)}]},
        "subtitle": {"runs": [{"text": subtitle}]},
        "thumbnailRenderer": {"musicThumbnailRenderer": {"thumbnail": thumbs(id_)}},
        "navigationEndpoint": browse_ep(id_, page_type),
    }}


def shelf(title, rows):
    return {"musicShelfRenderer": {"title": {"runs": [{"text": title}]}, "contents": rows}}


def carousel(title, items):
    return {"musicCarouselShelfRenderer": {
        "header": {"musicCarouselShelfBasicHeaderRenderer": {"title": {"runs": [{"text": title}]}}},
        "contents": items}}


def response(**body):
    return {"responseContext": {"visitorData": "Cgt" + secrets.token_urlsafe(16)}, **body}


def section_list(contents):
    return {"tabbedSearchResultsRenderer": {"tabs": [{"tabRenderer": {"title": "YT Music", "selected": True,
            "content": {"sectionListRenderer": {"contents": contents}}}}]}}


def minutes(songs):
    total = sum(int(m) * 60 + int(s) for m, s in (x["duration"].split(":") for x in songs))
    return f"{round(total / 60)} menit"


def album_songs(album_id):
    return [s for s in CAT["songs"] if s["album"] == album_id]


# ---- matching -------------------------------------------------------------------------------

def song_text(s):
    return " ".join([s["title"], ARTISTS[s["artist"]]["name"], ALBUMS[s["album"]]["title"], *s["tags"]]).lower()


def match_songs(query):
    q = query.strip().lower()
    hits = [s for s in CAT["songs"] if q in song_text(s)]
    if not hits:
        words = set(re.findall(r"\w+", q))
        hits = [s for s in CAT["songs"] if words & set(s["tags"])]
    return hits


def search(body):
    query = str(body.get("query", ""))
    songs = match_songs(query)
    if body.get("params"):
        return response(contents=section_list([shelf("Lagu", [song_row(s) for s in songs])]))
    q = query.strip().lower()
    ids = {s["id"] for s in songs}
    hit = lambda name, song_ids: (0 if q and q in name.lower() else 1) if (q in name.lower() or ids & set(song_ids)) else None
    def ranked(items, name, song_ids):
        scored = [(hit(name(x), song_ids(x)), i, x) for i, x in enumerate(items)]
        return [x for r, i, x in sorted(t for t in scored if t[0] is not None)]
    artists = ranked(CAT["artists"], lambda a: a["name"], lambda a: [s["id"] for s in CAT["songs"] if s["artist"] == a["id"]])
    albums = ranked(CAT["albums"], lambda a: a["title"], lambda a: [s["id"] for s in album_songs(a["id"])])
    playlists = ranked(CAT["playlists"], lambda p: p["title"], lambda p: p["songs"])
    contents = []
    if artists and (q in artists[0]["name"].lower() or not songs):
        a = artists[0]
        contents.append({"musicCardShelfRenderer": {
            "title": {"runs": [{"text": a["name"], "navigationEndpoint": browse_ep(a["id"], "ARTIST")}]},
            "subtitle": {"runs": [{"text": "Artis"}, {"text": " • "}, {"text": a["subscribers"] + " subscriber"}]},
            "thumbnail": {"musicThumbnailRenderer": {"thumbnail": thumbs(a["id"])}}}})
    elif songs:
        s = songs[0]
        contents.append({"musicCardShelfRenderer": {
            "title": {"runs": [{"text": s["title"], "navigationEndpoint": {"watchEndpoint": {"videoId": s["id"]}}}]},
            "subtitle": {"runs": [{"text": "Lagu"}, {"text": " • "}, artist_run(s["artist"])]},
            "thumbnail": {"musicThumbnailRenderer": {"thumbnail": thumbs(s["id"])}}}})
    if songs:
        contents.append(shelf("Lagu", [song_row(s) for s in songs[:4]]))
    if artists:
        contents.append(shelf("Artis", [entity_row(a["id"], a["name"], f"Artis • {a['subscribers']} subscriber", "ARTIST")
                                        for a in artists]))
    if albums:
        contents.append(shelf("Album", [entity_row(a["id"], a["title"],
                                                   f"Album • {ARTISTS[a['artist']]['name']} • {a['year']}", "ALBUM")
                                        for a in albums]))
    if playlists:
        contents.append(shelf("Playlist komunitas", [entity_row(p["id"], p["title"],
                                                                f"Playlist • {p['curator']} • {len(p['songs'])} lagu", "PLAYLIST")
                                                     for p in playlists]))
    return response(contents=section_list(contents))


def suggestions(body):
    q = str(body.get("input", "")).strip().lower()
    names = list(dict.fromkeys([s["title"] for s in CAT["songs"]] + [a["name"] for a in CAT["artists"]]
                               + [a["title"] for a in CAT["albums"]]))
    starts = [n for n in names if q and n.lower().startswith(q)]
    contains = [n for n in names if q and q in n.lower() and n not in starts]
    items = []
    for n in (starts + contains)[:7]:
        i = n.lower().index(q)
        runs = [{"text": n[:i]}, {"text": n[i:i + len(q)], "bold": True}, {"text": n[i + len(q):]}]
        items.append({"searchSuggestionRenderer": {
            "suggestion": {"runs": [r for r in runs if r["text"]]},
            "navigationEndpoint": {"searchEndpoint": {"query": n.lower()}}}})
    return response(contents=[{"searchSuggestionsSectionRenderer": {"contents": items}}])


# ---- browse ---------------------------------------------------------------------------------

def browse(body):
    bid = str(body.get("browseId", ""))
    if bid in ARTISTS:
        a = ARTISTS[bid]
        songs = [s for s in CAT["songs"] if s["artist"] == bid]
        sections = [shelf("Lagu", [song_row(s) for s in songs]),
                    carousel("Album", [two_row(al["id"], al["title"], f"Album • {al['year']}", "ALBUM")
                                       for al in CAT["albums"] if al["artist"] == bid])]
        ids = {s["id"] for s in songs}
        pls = [p for p in CAT["playlists"] if ids & set(p["songs"])]
        if pls:
            sections.append(carousel("Playlist", [two_row(p["id"], p["title"], f"Playlist • {p['curator']}", "PLAYLIST")
                                                  for p in pls]))
        return response(
            header={"musicImmersiveHeaderRenderer": {
                "title": {"runs": [{"text": a["name"]}]},
                "description": {"runs": [{"text": a["description"]}]},
                "thumbnail": {"musicThumbnailRenderer": {"thumbnail": thumbs(bid, "=w540-h225")}}}},
            contents={"singleColumnBrowseResultsRenderer": {"tabs": [{"tabRenderer": {
                "content": {"sectionListRenderer": {"contents": sections}}}}]}})
    if bid in ALBUMS:
        al = ALBUMS[bid]
        songs = album_songs(bid)
        head = {"title": {"runs": [{"text": al["title"]}]},
                "subtitle": {"runs": [{"text": "Album"}, {"text": " • "}, {"text": al["year"]}]},
                "straplineTextOne": {"runs": [artist_run(al["artist"])]}}
        tracks = shelf("", [song_row(s, in_album=True) for s in songs])
    elif bid in PLAYLISTS:
        p = PLAYLISTS[bid]
        songs = [SONGS[i] for i in p["songs"]]
        head = {"title": {"runs": [{"text": p["title"]}]},
                "subtitle": {"runs": [{"text": "Playlist"}]},
                "straplineTextOne": {"runs": [{"text": p["curator"]}]}}
        tracks = {"musicPlaylistShelfRenderer": {"playlistId": bid[2:], "contents": [song_row(s) for s in songs]}}
    else:
        return None
    head["secondSubtitle"] = {"runs": [{"text": f"{len(songs)} lagu"}, {"text": " • "}, {"text": minutes(songs)}]}
    head["thumbnail"] = {"musicThumbnailRenderer": {"thumbnail": thumbs(bid)}}
    return response(contents={"twoColumnBrowseResultsRenderer": {
        "tabs": [{"tabRenderer": {"content": {"sectionListRenderer": {"contents": [
            {"musicResponsiveHeaderRenderer": head}]}}}}],
        "secondaryContents": {"sectionListRenderer": {"contents": [tracks]}}}})


# ---- player and bytes -----------------------------------------------------------------------

def player(body):
    vid = str(body.get("videoId", ""))
    client = str(body.get("context", {}).get("client", {}).get("clientName", "WEB_REMIX"))
    s = SONGS.get(vid)
    if s is None:
        return response(playabilityStatus={"status": "ERROR", "reason": "Video tidak tersedia"})
    if s.get("unplayable"):
        return response(playabilityStatus={"status": "UNPLAYABLE", "reason": "Lagu ini tidak tersedia di negara Anda"})
    size = len(cached_wav(vid))
    fmt = lambda itag, mime, rate: {"itag": itag, "mimeType": mime, "bitrate": rate, "averageBitrate": rate - 8000,
                                    "contentLength": str(size), "approxDurationMs": str(int(SECONDS * 1000)),
                                    "url": f"{BASE}/stream/{vid}/{itag}?c={client}"}
    formats = [dict(fmt(137, 'video/mp4; codecs="avc1.640028"', 1500000), width=1280, height=720)]
    formats += [dict(fmt(*f), audioQuality="AUDIO_QUALITY_MEDIUM" if f[2] > 100000 else "AUDIO_QUALITY_LOW",
                     audioSampleRate="8000", audioChannels=1) for f in AUDIO_FORMATS]
    loudness = -6.0 - list(SONGS).index(vid) * 0.7
    return response(playabilityStatus={"status": "OK"},
                    streamingData={"expiresInSeconds": "21540", "adaptiveFormats": formats,
                                   "audioConfig": {"loudnessDb": loudness}},
                    videoDetails={"videoId": vid, "title": s["title"], "author": ARTISTS[s["artist"]]["name"]})


SECONDS = 30


def wav(vid):
    rate, secs = 8000, SECONDS
    pitch = 220.0 * 2 ** (list(SONGS).index(vid) / 12) if vid in SONGS else 440.0
    n = int(rate * secs)
    pcm = b"".join(struct.pack("<h", int(9000 * math.sin(2 * math.pi * pitch * i / rate) * min(1, (n - i) / 400)))
                   for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVE"
            + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(pcm)) + pcm)


WAV_CACHE = {}


def cached_wav(vid):
    if vid not in WAV_CACHE:
        WAV_CACHE[vid] = wav(vid)
    return WAV_CACHE[vid]


def stream_bytes(vid, itag):
    """(status, bytes) for one stream URL, following the song's flags."""
    s = SONGS.get(vid)
    if s is None:
        return 404, b""
    if s.get("reject_all") or itag in s.get("reject", []):
        return 403, b""
    if itag in s.get("broken", []):
        return 200, hashlib.sha256(vid.encode()).digest() * 1000
    return 200, cached_wav(vid)


def png(id_):
    r, g, b = hashlib.md5(id_.encode()).digest()[:3]
    raw = (b"\x00" + bytes([r, g, b]) * 64) * 64
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---- LRCLIB and update feed -----------------------------------------------------------------

def lyrics(q):
    artist = q.get("artist_name", [""])[0].strip().lower()
    track = q.get("track_name", [""])[0].strip().lower()
    for i, s in enumerate(CAT["songs"]):
        if s["title"].lower() == track and ARTISTS[s["artist"]]["name"].lower() == artist and s.get("lyrics"):
            plain = "\n".join(s["lyrics"])
            synced = None if s.get("plain_only") else "\n".join(
                f"[00:{0.5 + k * 0.75:05.2f}]{line}" for k, line in enumerate(s["lyrics"]))
            return {"id": 1000 + i, "name": s["title"], "trackName": s["title"], "artistName": ARTISTS[s["artist"]]["name"],
                    "albumName": ALBUMS[s["album"]]["title"], "duration": 3.5, "instrumental": False,
                    "plainLyrics": plain, "syncedLyrics": synced}
    return None


def update_feed(q):
    name = q.get("version", ["1.0.8"])[0]
    parts = [int(p) if p.isdigit() else 0 for p in name.split(".")] + [0, 0, 0]
    return {"versionName": name, "versionCode": parts[0] * 100 + parts[1] * 10 + parts[2],
            "notes": f"Versi {name}:\n• Pencarian lebih cepat dan saran muncul saat mengetik\n"
                     "• Lirik tersinkron kini bergulir lebih halus\n• Perbaikan putar ulang saat jaringan terputus",
            "apkUrl": f"{BASE}/update/zalvevo-{name}.apk"}


def apk_bytes(name):
    seed = hashlib.sha256(name.encode()).digest()
    return b"PK\x03\x04" + (seed * (200 * 1024 // len(seed)))[4:]


# ---- HTTP -----------------------------------------------------------------------------------

POSTS = {"/youtubei/v1/search": search, "/youtubei/v1/music/get_search_suggestions": suggestions,
         "/youtubei/v1/browse": browse, "/youtubei/v1/player": player}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, code, data=b"", ctype="application/json", headers=None, body=True):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if body:
            self.wfile.write(data)

    def send_json(self, code, obj):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode())

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        fn = POSTS.get(urlsplit(self.path).path)
        if fn is None:
            return self.send_json(404, {"error": {"code": 404, "message": "Not found"}})
        try:
            body = json.loads(data or b"{}")
        except ValueError:
            return self.send_json(400, {"error": {"code": 400, "message": "Invalid JSON"}})
        out = fn(body)
        if out is None:
            return self.send_json(404, {"error": {"code": 404, "message": "Requested entity was not found."}})
        self.send_json(200, out)

    def do_HEAD(self):
        self.do_GET(body=False)

    def do_GET(self, body=True):
        url = urlsplit(self.path)
        q = parse_qs(url.query)
        m = re.fullmatch(r"/stream/([\w-]+)/(\d+)", url.path)
        if m:
            code, data = stream_bytes(m.group(1), int(m.group(2)))
            if code != 200:
                return self.send(code, b"", "text/plain", body=body)
            return self.send_range(data, "audio/wav", body)
        m = re.fullmatch(r"/art/([\w-]+?)(=[\w-]*)?\.png", url.path)
        if m:
            return self.send(200, png(m.group(1)), "image/png", {"Cache-Control": "max-age=86400"}, body)
        if url.path == "/api/get":
            found = lyrics(q)
            if found is None:
                return self.send(404, json.dumps({"code": 404, "name": "TrackNotFound",
                                                  "message": "Failed to find specified track"}).encode(), body=body)
            return self.send(200, json.dumps(found, ensure_ascii=False).encode(), body=body)
        if url.path == "/update.json":
            return self.send(200, json.dumps(update_feed(q), ensure_ascii=False).encode(), body=body)
        m = re.fullmatch(r"/update/([\w.-]+)\.apk", url.path)
        if m:
            return self.send(200, apk_bytes(m.group(1)), "application/vnd.android.package-archive", body=body)
        self.send(404, b"not found", "text/plain", body=body)

    def send_range(self, data, ctype, body):
        rng = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if not rng or (not rng.group(1) and not rng.group(2)):
            return self.send(200, data, ctype, {"Accept-Ranges": "bytes"}, body)
        size = len(data)
        if rng.group(1):
            start, end = int(rng.group(1)), min(int(rng.group(2) or size - 1), size - 1)
        else:
            start, end = max(0, size - int(rng.group(2))), size - 1
        if start >= size or start > end:
            return self.send(416, b"", ctype, {"Content-Range": f"bytes */{size}"}, body)
        self.send(206, data[start:end + 1], ctype,
                  {"Accept-Ranges": "bytes", "Content-Range": f"bytes {start}-{end}/{size}"}, body)


def main():
    global BASE
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0)
    port = ap.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    BASE = f"http://127.0.0.1:{server.server_address[1]}"
    print(f"PORT {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
