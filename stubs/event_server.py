#!/usr/bin/env python3
"""Stand-in for the io.jalvato event server, which can't be reached from here.

    python3 stubs/event_server.py PORT APP_ID APP_TOKEN

Listens on 127.0.0.1:PORT.
POST /stat/mobile/APP_ID  an event: 401 unless the X-App-Token header is APP_TOKEN; else one line is
                          printed (eventCategory, eventType, transactionId, clientData) and the answer
                          is {}, or for an event 104 {"link": ...} with the oldest pending link.
GET /click?link=LINK      a click in a browser before the app is installed: the link is kept as
                          pending with a new transaction id, and answered with that id added.
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

port, app_id, app_token = int(sys.argv[1]), sys.argv[2], sys.argv[3]
pending = []


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        links = parse_qs(url.query).get("link")
        if url.path != "/click" or not links:
            return self.answer(404, "{}")
        link = links[0] + ("&" if "?" in links[0] else "?") + urlencode({"transactionId": uuid.uuid4().hex})
        pending.append(link)
        self.answer(200, link)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != "/stat/mobile/" + app_id:
            return self.answer(404, "{}")
        if self.headers.get("X-App-Token") != app_token:
            print("401: wrong app token", flush=True)
            return self.answer(401, "{}")
        event = json.loads(body)
        print(event.get("eventCategory"), event.get("eventType"), event.get("transactionId"),
              json.dumps(event.get("clientData")), flush=True)
        answer = {}
        if event.get("eventCategory") == 104 and pending:
            answer["link"] = pending.pop(0)
        self.answer(200, json.dumps(answer))

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
