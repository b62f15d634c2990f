#!/usr/bin/env python3
"""Stand-in server for XPlay tests (Python 3 standard library only).

It replaces the outside servers the app talks to:
  * the IPTV provider's Xtream Codes portal (player_api.php, streams, EPG, subtitles),
    under /tv (also accepted without the prefix), driven by stubs/catalog.json and the clock;
  * the app maker's services under /xplay/, answered from files in stubs/maker/;
  * /img/NAME.png: generated solid-colour PNG icons.
Test helpers: GET|DELETE /_requests, GET /_received/<path>, DELETE /_received, DELETE /_overrides,
PUT /_slow/<category_id> (seconds in the body).

Start: python3 stubs/server.py [--port 8765]   (or env STUB_PORT; binds 127.0.0.1 only)
"""
import argparse, base64, calendar, hashlib, json, os, re, struct, threading, time, zlib
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOG = os.path.join(HERE, "catalog.json")
MAKER = os.path.join(HERE, "maker")
LIVE_SECONDS = 30          # a live .ts stream ends after this long
HLS_SEG = 6                # seconds per HLS segment
DAY = 86400
TYPES = {".json": "application/json", ".rss": "application/rss+xml", ".xml": "application/xml",
         ".apk": "application/vnd.android.package-archive", ".txt": "text/plain; charset=utf-8",
         ".html": "text/html; charset=utf-8", ".png": "image/png", ".vtt": "text/vtt",
         ".mp4": "video/mp4", ".mkv": "video/x-matroska", ".ts": "video/mp2t"}
TEXT_EXT = (".json", ".rss", ".xml", ".txt", ".html")

lock = threading.Lock()
requests_seen = []         # every request path (+query), control paths excluded
received = {}              # maker path -> list of recorded bodies / queries
overrides = {}             # maker path -> (bytes, content type), set by PUT
slow = {}                  # portal category_id -> seconds its answers wait, set by PUT /_slow/<id>


def parses(raw):
    """[parsed JSON] when raw is JSON, else None."""
    try:
        return [json.loads(raw.decode("utf-8"))]
    except ValueError:
        return None


def load_catalog():
    with open(CATALOG, encoding="utf-8") as f:   # re-read each time so edits apply at once
        return json.load(f)


def fmt(ts):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(ts))


def expand(text, base):
    """Maker templates: ${base}, ${date:+N}, ${ts:+S}, ${ms:+S}."""
    def rep(m):
        kind, n = m.group(1), int(m.group(2) or 0)
        now = time.time()
        if kind == "base":
            return base
        if kind == "date":
            return time.strftime("%Y-%m-%d", time.localtime(now + n * DAY))
        if kind == "ts":
            return str(int(now) + n)
        return str(int(now * 1000) + n * 1000)
    return re.sub(r"\$\{(base|date|ts|ms)(?::\s*([+-]?\d+))?\}", rep, text)


# ---------- generated media ----------
def crc_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc


def psi_packet(pid, table, cc):
    sec = table + struct.pack(">I", crc_mpeg(table))
    body = b"\x00" + sec
    return bytes([0x47, 0x40 | (pid >> 8), pid & 0xFF, 0x10 | cc]) + body + b"\xff" * (184 - len(body))


PAT = bytes([0x00, 0xB0, 13, 0x00, 0x01, 0xC1, 0, 0, 0x00, 0x01, 0xF0, 0x00])   # program 1 -> PMT pid 0x1000
PMT = bytes([0x02, 0xB0, 18, 0x00, 0x01, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0x00,
             0x1B, 0xE1, 0x00, 0xF0, 0x00])                                          # H.264 on pid 0x100


def ts_chunks(seed, packets_per_chunk=100):
    """Endless MPEG-TS: PAT+PMT then payload packets on pid 0x100, correct continuity counters."""
    cc = {0: 0, 0x1000: 0, 0x100: 0}
    fill = hashlib.sha256(str(seed).encode()).digest() * 6
    i = 0
    while True:
        out = bytearray()
        for _ in range(packets_per_chunk):
            if i % 40 == 0:
                out += psi_packet(0, PAT, cc[0]); cc[0] = (cc[0] + 1) % 16
            elif i % 40 == 1:
                out += psi_packet(0x1000, PMT, cc[0x1000]); cc[0x1000] = (cc[0x1000] + 1) % 16
            else:
                out += bytes([0x47, 0x01, 0x00, 0x10 | cc[0x100]]) + fill[(i % 7):(i % 7) + 184]
                cc[0x100] = (cc[0x100] + 1) % 16
            i += 1
        yield bytes(out)


@lru_cache(maxsize=64)
def ts_blob(seed, size):
    gen, out = ts_chunks(seed), bytearray()
    while len(out) < size:
        out += next(gen)
    return bytes(out[: size - size % 188])


@lru_cache(maxsize=256)
def png(name, w=32, h=32):
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    raw = (b"\x00" + bytes([r, g, b]) * w) * h
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


@lru_cache(maxsize=8)
def fake_apk(name, size=64 * 1024):
    out, block = bytearray(b"PK\x03\x04"), name.encode()
    while len(out) < size:
        block = hashlib.sha256(block).digest()
        out += block
    return bytes(out[:size])


# ---------- portal logic ----------
def user_state(cat, username, password):
    """Returns (user dict with computed fields, status) or (None, None) for wrong credentials."""
    for u in cat["users"]:
        if u["username"] == username and u["password"] == password:
            now = int(time.time())
            exp = now + int(u.get("exp_days", 365) * DAY)
            status = u.get("status", "Active")
            if status == "Active" and exp < now:
                status = "Expired"
            return dict(u, exp=exp, created=now + int(u.get("created_days", 0) * DAY)), status
    return None, None


def want(item, q):
    cid, search = q.get("category_id", ""), q.get("search", "").lower()
    return (not cid or item["cat"] == cid) and (not search or search in item["name"].lower())


def b64(text):
    return base64.b64encode(text.encode()).decode()


def epg(ch, start, stop, now):
    slot = ch.get("slot", 30) * 60
    shows, out = ch["shows"], []
    t = start - start % slot
    archive_from = now - ch.get("archive_days", 0) * DAY
    while t < stop:
        title = shows[(t // slot + ch["id"]) % len(shows)]
        end = t + slot
        desc = "%s on %s, %s-%s UTC." % (title, ch["name"], fmt(t)[11:16], fmt(end)[11:16])
        out.append({"id": "%d%d" % (ch["id"], t), "epg_id": "1",
                    "title": b64(title), "lang": "en",
                    "start": fmt(t), "end": fmt(end),
                    "description": b64(desc),
                    "channel_id": "ch%d" % ch["id"], "start_timestamp": str(t), "stop_timestamp": str(end),
                    "now_playing": 1 if t <= now < end else 0,
                    "has_archive": 1 if ch.get("archive_days") and archive_from <= t < now else 0})
        t = end
    return out


def player_api(cat, q, port):
    base = "http://127.0.0.1:%d" % port
    cat = json.loads(json.dumps(cat).replace("{base}", base))
    user, status = user_state(cat, q.get("username", ""), q.get("password", ""))
    if user is None:
        return {"user_info": {"auth": 0}}
    action, now = q.get("action", ""), int(time.time())
    if not action:
        return {"user_info": {"username": user["username"], "password": user["password"],
                              "message": user.get("message", ""), "auth": 1, "status": status,
                              "exp_date": str(user["exp"]), "is_trial": "0", "active_cons": "0",
                              "created_at": str(user["created"]),
                              "max_connections": str(user.get("max_connections", 1)),
                              "allowed_output_formats": ["m3u8", "ts"]},
                "server_info": {"url": "127.0.0.1", "port": str(port), "server_protocol": "http",
                                "timezone": "UTC", "timestamp_now": now, "time_now": fmt(now)}}
    if status != "Active":
        return []
    def find(kind, key):
        return next((x for x in cat[kind] if str(x["id"]) == q.get(key)), None)
    if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
        return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                for c in cat[action[4:]]]
    if action == "get_live_streams":
        return [{"num": i + 1, "name": c["name"], "stream_type": "live", "stream_id": c["id"],
                 "stream_icon": c.get("icon", ""), "epg_channel_id": "ch%d" % c["id"],
                 "added": str(now - 30 * DAY), "category_id": c["cat"],
                 "tv_archive": 1 if c.get("archive_days") else 0,
                 "tv_archive_duration": c.get("archive_days", 0)}
                for i, c in enumerate(cat["live"]) if want(c, q)]
    if action == "get_vod_streams":
        return [{"num": i + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
                 "stream_icon": m.get("icon", ""), "rating": str(m["rating"]),
                 "rating_5based": m["rating"] / 2, "added": str(now + m.get("added_days", 0) * DAY),
                 "category_id": m["cat"], "container_extension": m["ext"]}
                for i, m in enumerate(cat["vod"]) if want(m, q)]
    if action == "get_vod_info":
        m = find("vod", "vod_id")
        if not m:
            return {}
        d = m["duration_secs"]
        return {"info": {"name": m["name"], "movie_image": m.get("icon", ""),
                         "backdrop_path": ["%s/img/backdrop%d.png" % (base, m["id"])],
                         "plot": m["plot"], "genre": m["genre"], "releasedate": m["releasedate"],
                         "duration": "%02d:%02d:%02d" % (d // 3600, d // 60 % 60, d % 60),
                         "duration_secs": d, "rating": str(m["rating"]), "cast": m["cast"],
                         "director": m["director"], "youtube_trailer": m.get("trailer", "")},
                "movie_data": {"stream_id": m["id"], "name": m["name"],
                               "added": str(now + m.get("added_days", 0) * DAY),
                               "category_id": m["cat"], "container_extension": m["ext"]}}
    if action == "get_series":
        return [{"num": i + 1, "name": s["name"], "series_id": s["id"],
                 "cover": s.get("icon", ""), "plot": s["plot"], "cast": s["cast"],
                 "genre": s["genre"], "releaseDate": s["releaseDate"], "rating": str(s["rating"]),
                 "rating_5based": s["rating"] / 2,
                 "last_modified": str(now + s.get("modified_days", 0) * DAY),
                 "category_id": s["cat"], "youtube_trailer": s.get("trailer", "")}
                for i, s in enumerate(cat["series"]) if want(s, q)]
    if action == "get_series_info":
        s = find("series", "series_id")
        if not s:
            return {}
        cover = s.get("icon", "")
        seasons, episodes = [], {}
        for sn, titles in s["seasons"].items():
            seasons.append({"season_number": int(sn), "name": "Season " + sn,
                            "episode_count": len(titles), "cover": cover})
            episodes[sn] = [{"id": "%d_%s_%d" % (s["id"], sn, e), "episode_num": e, "title": t,
                             "container_extension": s["ext"], "season": int(sn),
                             "added": str(now - 10 * DAY),
                             "info": {"movie_image": "%s/img/ep%d_%s_%d.png" % (base, s["id"], sn, e),
                                      "plot": "%s, season %s episode %d: %s." % (s["name"], sn, e, t),
                                      "duration": "00:45:00", "duration_secs": 2700,
                                      "releasedate": s["releaseDate"], "rating": str(s["rating"])}}
                            for e, t in enumerate(titles, 1)]
        return {"seasons": seasons, "episodes": episodes,
                "info": {"name": s["name"], "cover": cover, "plot": s["plot"], "cast": s["cast"],
                         "genre": s["genre"], "releaseDate": s["releaseDate"], "rating": str(s["rating"]),
                         "rating_5based": s["rating"] / 2, "youtube_trailer": s.get("trailer", ""),
                         "backdrop_path": ["%s/img/backdrop%d.png" % (base, s["id"])]}}
    if action in ("get_short_epg", "get_simple_data_table"):
        ch = find("live", "stream_id")
        if not ch:
            return {"epg_listings": []}
        if action == "get_short_epg":
            limit = int(q["limit"]) if q.get("limit", "").isdigit() else 4
            return {"epg_listings": epg(ch, now, now + limit * ch.get("slot", 30) * 60, now)[:limit]}
        start = now - DAY if ch.get("archive_days") else now
        return {"epg_listings": epg(ch, start, now + DAY, now)}
    return []


def episode(cat, ep_id):
    """'5001_1_2' -> (series, season str, episode num, title) or None."""
    parts = ep_id.split("_")
    for s in cat["series"]:
        if len(parts) == 3 and parts[0] == str(s["id"]):
            titles = s["seasons"].get(parts[1], [])
            if parts[2].isdigit() and 1 <= int(parts[2]) <= len(titles):
                return s, parts[1], int(parts[2]), titles[int(parts[2]) - 1]
    return None


def vtt(lines):
    out, t = ["WEBVTT", ""], 1
    for line in lines:
        out += ["00:00:%02d.000 --> 00:00:%02d.000" % (t, t + 4), line, ""]
        t += 5
    return "\n".join(out).encode()


# ---------- HTTP ----------
class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1.0"

    def log_message(self, *args):
        pass

    def send(self, code, body=b"", ctype="application/json", headers=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        for k, v in dict(headers or {}, **{"Content-Type": ctype, "Content-Length": str(len(body))}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_ranged(self, data, ctype):
        """Whole body or one byte range (206) as asked by the Range header."""
        rng, size = self.headers.get("Range", ""), len(data)
        m = re.match(r"bytes=(\d*)-(\d*)$", rng.strip())
        if not m or (m.group(1) == "" and m.group(2) == ""):
            return self.send(200, data, ctype, {"Accept-Ranges": "bytes"})
        if m.group(1) == "":
            a, b = max(0, size - int(m.group(2))), size - 1
        else:
            a, b = int(m.group(1)), min(int(m.group(2) or size - 1), size - 1)
        if a >= size or a > b:
            return self.send(416, b"", ctype, {"Content-Range": "bytes */%d" % size})
        self.send(206, data[a:b + 1], ctype, {"Accept-Ranges": "bytes",
                                              "Content-Range": "bytes %d-%d/%d" % (a, b, size)})

    def base(self):
        return "http://127.0.0.1:%d" % self.server.server_address[1]

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def handle_any(self):
        url = urlsplit(self.path)
        path = unquote(url.path)
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if not path.startswith("/_"):
            with lock:
                requests_seen.append(self.path)
        try:
            self.route(path, q, url.query)
        except (BrokenPipeError, ConnectionResetError):
            pass

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any

    def route(self, path, q, query):
        delete = self.command == "DELETE"
        with lock:   # test helpers
            if path == "/_requests":
                if delete:
                    requests_seen.clear()
                return self.send(200, list(requests_seen))
            if path.startswith("/_received/"):
                key = path[len("/_received/"):]
                if delete:
                    received.pop(key, None)
                return self.send(200, list(received.get(key, [])))
            if path.startswith("/_slow/"):
                slow[path[len("/_slow/"):]] = float(self.body() or 0)
                return self.send(200, [])
            if delete and path in ("/_received", "/_overrides"):
                (received if path == "/_received" else overrides).clear()
                return self.send(200, [])
        if path.startswith("/img/") and path.endswith(".png"):
            return self.send(200, png(path[5:-4]), "image/png", {"Cache-Control": "max-age=3600"})
        if path.startswith("/xplay/"):
            return self.maker(path[len("/xplay/"):], q, query)
        if path == "/support":
            return self.send(200, "<html><body><h1>Stand-in support</h1><p>support@example.invalid</p></body></html>",
                             "text/html; charset=utf-8")
        if path == "/tv" or path.startswith("/tv/"):
            path = path[3:]
        return self.portal(path, q)

    # ----- maker services -----
    def maker(self, key, q, query):
        if not key or ".." in key.split("/"):
            return self.send(404, {"error": "not found"})
        cmd = self.command
        if cmd == "PUT":
            data = self.body()   # content type from the path's extension, else JSON if it parses, else text
            ctype = TYPES.get(os.path.splitext(key)[1].lower()) or (
                "application/json" if parses(data) else "text/plain; charset=utf-8")
            with lock:
                overrides[key] = (data, ctype)
            return self.send(200, {"ok": True, "path": key})
        if cmd == "POST" or query:
            raw = self.body() if cmd == "POST" else b""
            item = (parses(raw) or [raw.decode("utf-8", "replace")])[0] if raw else q
            with lock:
                received.setdefault(key, []).append(item)
        with lock:
            over = overrides.get(key)
        if over:
            data, ctype = over
            if re.search("json|text|xml", ctype):
                data = expand(data.decode("utf-8", "replace"), self.base())
            return self.send_ranged(data, ctype)
        for name in (key + ".json", key):
            f = os.path.join(MAKER, *name.split("/"))
            if os.path.isfile(f):
                ext = os.path.splitext(f)[1].lower()
                with open(f, "rb") as fh:
                    data = fh.read()
                if ext in TEXT_EXT:
                    data = expand(data.decode("utf-8"), self.base()).encode()
                return self.send_ranged(data, TYPES.get(ext, "application/octet-stream"))
        if key.endswith(".apk"):
            return self.send_ranged(fake_apk(key), TYPES[".apk"])
        self.send(404, {"error": "not found", "path": key})

    # ----- Xtream portal -----
    def portal(self, path, q):
        cat = load_catalog()
        port = self.server.server_address[1]
        if path == "/player_api.php":
            time.sleep(slow.get(q.get("category_id"), 0))
            return self.send(200, player_api(cat, q, port))
        if path == "/subs.php":
            return self.subs(cat, q)
        parts = path.strip("/").split("/")
        if len(parts) < 4 or parts[0] not in ("live", "movie", "series", "timeshift"):
            return self.send(404, {"error": "not found"})
        user, status = user_state(cat, parts[1], parts[2])
        if user is None:
            return self.send(401, "wrong credentials", "text/plain")
        if status != "Active":
            return self.send(403, "line " + status.lower(), "text/plain")
        stem, ext = os.path.splitext(parts[-1])
        live = {str(c["id"]): c for c in cat["live"]}
        if parts[0] == "live" and len(parts) == 4 and stem in live:
            if ext == ".m3u8":
                return self.hls(stem)
            if ext in (".ts", ""):
                return self.live_ts(stem)
        if parts[0] == "live" and len(parts) == 5 and parts[3] in live and stem.isdigit() and ext == ".ts":
            return self.send(200, ts_blob("%s-%s" % (parts[3], stem), 500 * 188), TYPES[".ts"])
        if parts[0] == "movie" and len(parts) == 4 and stem in {str(m["id"]) for m in cat["vod"]}:
            return self.send_ranged(ts_blob("movie" + stem, 512 * 1024), TYPES.get(ext, "video/mp4"))
        if parts[0] == "series" and len(parts) == 4 and episode(cat, stem):
            return self.send_ranged(ts_blob("ep" + stem, 512 * 1024), TYPES.get(ext, "video/mp4"))
        if parts[0] == "timeshift" and len(parts) == 6:
            ch = live.get(stem)
            try:
                start = calendar.timegm(time.strptime(parts[4], "%Y-%m-%d:%H-%M"))
                minutes = int(parts[3])
            except ValueError:
                return self.send(400, "bad timeshift path", "text/plain")
            now = time.time()
            if not ch or not ch.get("archive_days") or not (now - ch["archive_days"] * DAY <= start <= now):
                return self.send(404, "no archive", "text/plain")
            return self.send_ranged(ts_blob("ts%s-%d-%d" % (stem, start, minutes), 256 * 1024), TYPES[".ts"])
        self.send(404, "not found", "text/plain")

    def hls(self, sid):
        seq = int(time.time()) // HLS_SEG
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % HLS_SEG,
                 "#EXT-X-MEDIA-SEQUENCE:%d" % (seq - 2)]
        for n in range(seq - 2, seq + 1):
            lines += ["#EXTINF:%d.0," % HLS_SEG, "%s/%d.ts" % (sid, n)]
        self.send(200, "\n".join(lines) + "\n", "application/vnd.apple.mpegurl")

    def live_ts(self, sid):
        self.send_response(200)
        self.send_header("Content-Type", TYPES[".ts"])
        self.send_header("Connection", "close")
        self.end_headers()
        if self.command == "HEAD":
            return
        end = time.time() + LIVE_SECONDS
        for chunk in ts_chunks("live" + sid):
            if time.time() > end:
                break
            self.wfile.write(chunk)
            self.wfile.flush()
            time.sleep(0.1)
        self.close_connection = True

    def subs(self, cat, q):
        if q.get("lang", "en") not in cat.get("sub_langs", ["en"]):
            return self.send(404, "no subtitles for this language", "text/plain")
        lang, name = q.get("lang", "en"), None
        if q.get("type") == "movie":
            m = next((m for m in cat["vod"] if str(m["id"]) == q.get("id")), None)
            name = m and m["name"]
        elif q.get("type") == "series":
            ep = episode(cat, "%s_%s_%s" % (q.get("id"), q.get("s"), q.get("e")))
            name = ep and "%s S%sE%d: %s" % (ep[0]["name"], ep[1], ep[2], ep[3])
        if not name:
            return self.send(404, "no subtitles", "text/plain")
        self.send(200, vtt(["[%s] %s" % (lang, name), "Stand-in subtitles, line two.",
                            "Stand-in subtitles, line three.", "[%s] End of %s" % (lang, name)]), "text/vtt")


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the IPTV portal and the app maker's services")
    ap.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT") or 8765))
    port = ap.parse_args().port
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    httpd.daemon_threads = True
    print("stub server on http://127.0.0.1:%d" % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
