#!/usr/bin/env python3
"""Stand-in for the app's server (BestieCam's news, version and launch service).

Serves the files under www/ (version/<app>.json, news/<app>.json, images/) as they are and
records each launch report, GET /launch/<app>?offline=N&first=0|1, as one line of launches.log
next to www/. Usage: python3 server.py [port, default 8765] [www folder]; prints the port.
"""
import functools, http.server, os, sys, urllib.parse

WWW = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'www'))


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if not url.path.startswith('/launch/'):
            return super().do_GET()
        query = urllib.parse.parse_qs(url.query)
        with open(os.path.join(os.path.dirname(WWW), 'launches.log'), 'a') as log:
            log.write('%s offline=%s first=%s\n' % (url.path[8:], query.get('offline', ['0'])[0],
                                                   query.get('first', ['0'])[0]))
        self.send_response(204)
        self.end_headers()


server = http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8765),
                                         functools.partial(Handler, directory=WWW))
print(server.server_address[1], flush=True)
server.serve_forever()
