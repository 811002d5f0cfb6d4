#!/usr/bin/env python3
"""Stub event server: a small stand-in for the event server that the library talks to.

GET /event/config/list?appId=N answers that app's pages from events.json beside this file;
POST /event/log/upload keeps the uploaded events per app and prints a line for each.
Usage: python3 stubs/event_server.py PORT   (on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CONFIG = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "events.json")))
UPLOADED = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, status=200):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        app_id = parse_qs(url.query).get("appId", [""])[0]
        if url.path != "/event/config/list":
            self.answer({"code": 404}, 404)
        elif app_id not in CONFIG:
            self.answer({"code": 1, "msg": "unknown appId"})
        else:
            self.answer({"code": 0, "body": CONFIG[app_id]})

    def do_POST(self):
        if self.path != "/event/log/upload":
            return self.answer({"code": 404}, 404)
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = None
        if not isinstance(body, dict) or "appId" not in body or not isinstance(body.get("events"), list):
            return self.answer({"code": 1, "msg": "appId and events are needed"})
        params = {k: v for k, v in body.items() if k not in ("appId", "events")}
        for event in body["events"]:
            UPLOADED.setdefault(body["appId"], []).append(event)
            print("app", body["appId"], "uploaded", json.dumps(event), "params", json.dumps(params), flush=True)
        self.answer({"code": 0})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
