#!/usr/bin/env python3
"""Stand-in for the content server, which cannot be had here: its API and operator calls, in memory."""
import itertools, json, os, random, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

port, media = int(sys.argv[1]), sys.argv[2]
codes, playlists, ids = {}, {}, itertools.count(1)  # code -> [expiry time, screen]; screen id -> items


class Handler(BaseHTTPRequestHandler):
    def answer(self):  # the body, or None for 404
        url = urlparse(self.path)
        p, m = url.path.strip("/").split("/"), self.command
        path = os.path.join(media, p[-1])
        if m == "GET" and p[0] == "media" and os.path.isfile(path):
            with open(path, "rb") as f:
                return f.read()
        if p[:2] == ["api", "pairing-code"]:
            if m == "POST" and len(p) == 2:
                code = "%06d" % random.randrange(10**6)
                codes[code] = [time.time() + 120, None]
                return {"code": code, "expiresIn": 120}
            entry = codes.get(p[2]) if len(p) > 2 else None
            if not entry or entry[0] < time.time():
                return None
            if m == "GET" and len(p) == 3:
                return {"paired": True, "screen": entry[1]} if entry[1] else {"paired": False}
            if m == "POST" and p[3:] == ["screen"] and not entry[1]:
                entry[1] = {"id": next(ids), "name": parse_qs(url.query).get("name", ["Screen"])[0]}
                playlists[entry[1]["id"]] = []
                return entry[1]
        screen = int(p[2]) if p[:2] == ["api", "screens"] and p[3:] == ["playlist"] and p[2].isdigit() else None
        if screen in playlists and m == "PUT":
            playlists[screen] = [dict(id=next(ids), title=i["title"], mediaType=i["mediaType"], duration=i["duration"],
                                      contentUrl="http://localhost:%d/media/%s" % (port, i["file"]))
                                 for i in json.loads(self.rfile.read(int(self.headers["Content-Length"])))]
        return playlists.get(screen)

    def reply(self):
        body = self.answer()
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(404 if body is None else 200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = reply


ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
