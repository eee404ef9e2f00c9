#!/usr/bin/env python3
"""Stand-in for the app's backend server, which can't be had.

A small Python 3 program (standard library only) that serves, on one host:port
(default 127.0.0.1:8041), the HTTP paths and the WebSocket path the app uses:
  POST /app/mathAppCenterApi[?userid=], /app/mathPresentInteractorApi, /app/personalizedPersonMap,
       /core/... (JSON bodies, or form-encoded bodies from postParams)
  GET  /files/<name> (files it stores itself), routes handler modules register
  WS   ws://host:port/websocket/{uuid}/{userid}
Requests are the envelope MathMsgHeadUtils.createAppMsg builds:
  {"userid", "sessionid", "servicetype", "extend", "content": {cmd/type/subcmd...}}
It keeps what the app stores in memory and answers from it. The request handlers live in
handlers/<area>.py, imported at start; README.md describes the registration API.

Usage: python3 stubs/server/server.py [--host 127.0.0.1] [--port 8041]
"""
import argparse
import base64
import hashlib
import importlib
import itertools
import json
import os
import socket
import struct
import sys
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

sys.dont_write_bytecode = True
# Handler modules do `from server import ...`; make that name this very module even when run as a script.
sys.modules.setdefault("server", sys.modules[__name__])

HERE = os.path.dirname(os.path.abspath(__file__))
HOST = "127.0.0.1"
PORT = 8041
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
KEYS = ("path", "servicetype", "cmd", "type", "subcmd")


def log(*args):
    print(*args, file=sys.stderr, flush=True)


def base_url():
    """http://host:port of this server (for URLs of files it serves)."""
    return "http://%s:%d" % (HOST, PORT)


# ---------------------------------------------------------------- store
class Store:
    """In-memory data shared by all handlers. Hold `lock` while changing several things at once."""

    def __init__(self):
        self.lock = threading.RLock()
        self.users = {}      # userId -> user record (dict, as the app stores it)
        self.sessions = {}   # sessionid -> anything a handler keeps per session
        self.files = {}      # name -> (bytes, content type)
        self.tables = {}     # area tables, see table()
        self._ids = itertools.count(10001)

    def new_id(self, prefix=""):
        with self.lock:
            return "%s%d" % (prefix, next(self._ids))

    def table(self, name):
        """A dict kept under `name` (created on first use), e.g. store.table("wrongBook")."""
        with self.lock:
            return self.tables.setdefault(name, {})

    def user(self, userid):
        return self.users.get(userid)

    def put_file(self, data, ext="png", ctype=None):
        """Keeps the bytes and returns the URL this server serves them under."""
        name = "%s.%s" % (self.new_id("f"), ext)
        ctype = ctype or {"png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg",
                          "json": "application/json", "html": "text/html"}.get(ext, "application/octet-stream")
        with self.lock:
            self.files[name] = (data, ctype)
        return "%s/files/%s" % (base_url(), name)

    def put_base64_image(self, b64):
        """Stores a base64 image (an optional data:image/...;base64, prefix is dropped); returns its URL."""
        if "," in b64[:64] and b64.startswith("data:"):
            b64 = b64.split(",", 1)[1]
        data = base64.b64decode("".join(b64.split()))
        ext = "jpg" if data[:2] == b"\xff\xd8" else "png"
        return self.put_file(data, ext)

    def file_for_url(self, url):
        """The stored bytes behind a URL put_file returned, or None."""
        name = url.rsplit("/files/", 1)[-1]
        entry = self.files.get(name)
        return entry[0] if entry else None


store = Store()


def load_data(name):
    """Parsed JSON of stubs/server/data/<name> (small data files handler modules may keep)."""
    with open(os.path.join(HERE, "data", name), encoding="utf-8") as f:
        return json.load(f)


# ---------------------------------------------------------------- replies
class Reply(dict):
    """A reply body. Built by ok() / fail() / raw()."""
    raw = False


def _reply(code, content, top_data, msg):
    r = Reply(resultcode=code, resultCode=code, sessionid="", content=content, resultMsg=msg)
    if top_data is not None:
        r["data"] = top_data
    return r


def ok(data=None, content=None, **extra):
    """resultcode/resultCode "200". content = {"data": data, "cause": "", **extra} unless `content` is
    given whole; `data` is also put at the top level (callers of /core and courseware read it there)."""
    if content is None:
        content = dict({"data": data, "cause": ""}, **extra)
    return _reply("200", content, data if data is not None else content.get("data"), "success")


def fail(cause, data=None, content=None, **extra):
    """resultcode/resultCode "500" with content.cause (and resultMsg) = cause."""
    if content is None:
        content = dict({"data": data, "cause": cause}, **extra)
    return _reply("500", content, data, cause)


def raw(body):
    """Sent exactly as given (any JSON value, or str/bytes)."""
    r = Reply(body=body)
    r.raw = True
    return r


def _finish(result, req):
    """Turns a handler's return value into the body to send."""
    if isinstance(result, Reply) and result.raw:
        return result["body"]
    if not isinstance(result, Reply):
        result = ok(result)
    if not result.get("sessionid"):
        result["sessionid"] = req.sessionid or ""
    return result


def _encode(body):
    if isinstance(body, bytes):
        return body
    if isinstance(body, str):
        return body.encode("utf-8")
    return json.dumps(body, ensure_ascii=False).encode("utf-8")


# ---------------------------------------------------------------- requests and routing
class Request:
    """One request (HTTP POST or WebSocket message).
    path     "/app/mathAppCenterApi" (no query); tail: what follows a prefix route ("/core/x/" -> "<uid>")
    query    {name: first value}
    body     the parsed JSON body (the envelope, or any JSON), or a form dict (form=True); None if neither
    content  body["content"] when it is a dict, else the body itself when a dict, else {}
    servicetype, extend, sessionid  from the envelope ("" when absent)
    userid   envelope userid, else content's userid, else ?userid=, else the socket's userid
    cmd, type, subcmd  from content
    text / data  the raw text / bytes; conn  the WebSocket connection (WS messages only)
    """

    def __init__(self, path, query, data, form=False, conn=None, text=None):
        self.path, self.query, self.data, self.form, self.conn = path, query, data, form, conn
        self.tail = ""
        self.text = text if text is not None else (data.decode("utf-8", "replace") if data is not None else None)
        try:
            self.body = json.loads(self.text) if self.text else None
            self.form = False
        except ValueError:
            self.body = None
        if self.form:   # a form body (postParams) that is no JSON
            self.body = {k: v[0] for k, v in parse_qs(self.text or "", keep_blank_values=True).items()}
        b = self.body if isinstance(self.body, dict) else {}
        c = b.get("content")
        self.content = c if isinstance(c, dict) else b
        self.servicetype = _s(b.get("servicetype"))
        self.extend = _s(b.get("extend"))
        self.sessionid = _s(b.get("sessionid"))
        self.userid = (_s(b.get("userid")) or _s(self.content.get("userid")) or query.get("userid", "")
                       or (conn.userid if conn else ""))
        self.cmd = _s(self.content.get("cmd"))
        self.type = _s(self.content.get("type"))
        self.subcmd = _s(self.content.get("subcmd"))

    def send(self, obj):
        """WebSocket messages: sends obj on req.conn now (ok()/fail() bodies get this sessionid)."""
        return self.conn.send(_finish(obj, self))

    def get(self, key, default=None):
        """content[key], else body[key], else default."""
        if key in self.content:
            return self.content[key]
        if isinstance(self.body, dict) and key in self.body:
            return self.body[key]
        return default

    def __repr__(self):
        return "<%s %s %s/%s/%s/%s user=%s>" % (self.path, self.servicetype, self.cmd, self.type,
                                                 self.subcmd, "ws" if self.conn else "http", self.userid)


def _s(v):
    return v if isinstance(v, str) else ("" if v is None else str(v))


class Route:
    def __init__(self, fn, when, **keys):
        self.fn, self.when = fn, when
        self.keys = {k: v for k, v in keys.items() if v is not None}
        self.rank = len(self.keys) + (1 if when else 0)

    def matches(self, req):
        for k, v in self.keys.items():
            if k == "path":
                if v.endswith("/"):
                    if not req.path.startswith(v):
                        return False
                elif req.path != v:
                    return False
            elif getattr(req, k) != v:
                return False
        return not self.when or bool(self.when(req))


HTTP_ROUTES, WS_ROUTES, GET_ROUTES = [], [], {}
WS_OPEN, WS_CLOSE = [], []


def _add(routes, r):
    if not r.when and any(o.keys == r.keys and not o.when for o in routes):
        log("WARNING: route %s registered twice (%s); the first one wins" % (r.keys, r.fn.__module__))
    routes.append(r)


def _best(routes, req):
    found = [r for r in routes if r.matches(req)]
    if not found:
        return None
    r = max(found, key=lambda r: r.rank)   # most specific wins; among equals, the first registered
    if "path" in r.keys and r.keys["path"].endswith("/"):
        req.tail = req.path[len(r.keys["path"]):]
    return r


def route(servicetype=None, cmd=None, type=None, subcmd=None, path=None, when=None):
    """Registers fn(req) for HTTP POSTs. Every key given must equal the request's (path: exact, or a
    prefix when it ends with "/"); `when(req)` is an extra test. The route with the most keys wins.
    fn returns ok()/fail()/raw(), or any other value, which is sent as ok(value)."""
    def deco(fn):
        _add(HTTP_ROUTES, Route(fn, when, path=path, servicetype=servicetype, cmd=cmd, type=type, subcmd=subcmd))
        return fn
    return deco


def get(path):
    """Registers fn(req) for GET path (exact). req.query holds the query. fn returns a dict/list
    (sent as JSON), str or bytes."""
    def deco(fn):
        GET_ROUTES[path] = fn
        return fn
    return deco


def ws_route(servicetype=None, cmd=None, type=None, subcmd=None, when=None):
    """Registers fn(req) for WebSocket messages (req.conn is the socket; req.data holds the bytes of a
    binary frame, req.body is None then). Matching as route(). A message no route claims is echoed.
    What fn returns (unless None) is sent back on req.conn: ok()/fail() bodies get the sessionid."""
    def deco(fn):
        _add(WS_ROUTES, Route(fn, when, servicetype=servicetype, cmd=cmd, type=type, subcmd=subcmd))
        return fn
    return deco


def on_ws_open(fn):
    """Registers fn(conn), called when a socket has connected."""
    WS_OPEN.append(fn)
    return fn


def on_ws_close(fn):
    """Registers fn(conn), called when a socket has gone."""
    WS_CLOSE.append(fn)
    return fn


def dispatch(req):
    r = _best(HTTP_ROUTES, req)
    if r is None:
        log("UNHANDLED", req, (req.text or "")[:300])
        return _finish(fail("no handler for %r" % req), req)
    try:
        return _finish(r.fn(req), req)
    except Exception as e:
        traceback.print_exc()
        return _finish(fail("%s: %s" % (type(e).__name__, e)), req)


# ---------------------------------------------------------------- WebSocket
CONNS = []  # open WsConn objects


class WsConn:
    """One WebSocket connection. uuid/userid from its path; state: a dict for handlers."""

    def __init__(self, handler, uuid, userid):
        self.h, self.uuid, self.userid = handler, uuid, userid
        self.state = {}
        self.open = True
        self._wlock = threading.Lock()

    def _frame(self, opcode, payload):
        n = len(payload)
        head = bytes([0x80 | opcode])
        if n < 126:
            head += bytes([n])
        elif n < 65536:
            head += bytes([126]) + struct.pack(">H", n)
        else:
            head += bytes([127]) + struct.pack(">Q", n)
        with self._wlock:
            if not self.open and opcode != 8:
                return False
            try:
                self.h.wfile.write(head + payload)
                self.h.wfile.flush()
                return True
            except OSError:
                self.open = False
                return False

    def send(self, obj):
        """Sends a text frame: str as is, anything else as JSON. False if the socket is gone."""
        if isinstance(obj, Reply) and obj.raw:
            obj = obj["body"]
        return self._frame(1, obj.encode("utf-8") if isinstance(obj, str) else _encode(obj))

    def send_binary(self, data):
        return self._frame(2, bytes(data))

    def close(self, code=1000, reason=""):
        if self.open:
            self._frame(8, struct.pack(">H", code) + reason.encode("utf-8"))
            self.open = False
            try:
                self.h.connection.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass

    def __repr__(self):
        return "<ws %s/%s>" % (self.uuid, self.userid)


def sockets(uuid=None, userid=None):
    """Open connections whose uuid (and userid, when given) match."""
    return [c for c in list(CONNS) if c.open and (uuid is None or c.uuid == uuid)
            and (userid is None or c.userid == userid)]


def push(uuid, userid, obj):
    """Sends obj (text frame) to every open socket /websocket/uuid/userid (userid None: any).
    This is how one connection's or request's data is relayed to another socket. Returns how many got it."""
    return sum(1 for c in sockets(uuid, userid) if c.send(obj))


def _ws_loop(h, conn):
    rf = h.rfile
    parts, first_op = [], None
    while conn.open:
        hdr = rf.read(2)
        if len(hdr) < 2:
            break
        fin, op = hdr[0] & 0x80, hdr[0] & 0x0F
        masked, n = hdr[1] & 0x80, hdr[1] & 0x7F
        if n == 126:
            n = struct.unpack(">H", rf.read(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", rf.read(8))[0]
        mask = rf.read(4) if masked else None
        payload = rf.read(n)
        if len(payload) < n:
            break
        if mask:
            payload = _unmask(payload, mask)
        if op == 8:                      # close: answer with the same code
            conn._frame(8, payload[:2])
            conn.open = False
            break
        if op == 9:                      # ping -> pong
            conn._frame(10, payload)
            continue
        if op == 10:
            continue
        if op in (1, 2):
            parts, first_op = [payload], op
        elif op == 0 and first_op is not None:
            parts.append(payload)
        else:
            continue
        if not fin:
            continue
        data, kind = b"".join(parts), first_op
        parts, first_op = [], None
        _ws_message(conn, data, kind == 1)


def _unmask(payload, mask):
    m = int.from_bytes((mask * (len(payload) // 4 + 1))[:len(payload)], "big")
    return (int.from_bytes(payload, "big") ^ m).to_bytes(len(payload), "big")


def _ws_message(conn, data, is_text):
    if is_text:
        req = Request("/websocket", {}, data, conn=conn)
    else:
        req = Request("/websocket", {}, None, conn=conn)
        req.data = data
    r = _best(WS_ROUTES, req)
    if r is None:                        # nobody claims it: echo
        conn.send(req.text) if is_text else conn.send_binary(data)
        return
    try:
        result = r.fn(req)
    except Exception as e:
        traceback.print_exc()
        result = fail("%s: %s" % (type(e).__name__, e))
    if result is not None:
        conn.send(_finish(result, req))


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1"

    def log_message(self, fmt, *args):
        if os.environ.get("STANDIN_LOG"):
            log(self.address_string(), fmt % args)

    def _send(self, code, body, ctype="application/json; charset=utf-8"):
        data = _encode(body)
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return b"".join(out)
                out.append(self.rfile.read(size))
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        u = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        data = self._body()
        form = "x-www-form-urlencoded" in self.headers.get("Content-Type", "")
        self._send(200, dispatch(Request(u.path, query, data, form=form)))

    def do_GET(self):
        u = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        if self.headers.get("Upgrade", "").lower() == "websocket":
            return self._upgrade(u.path)
        if u.path.startswith("/files/"):
            entry = store.files.get(u.path[len("/files/"):])
            if entry:
                return self._send(200, entry[0], entry[1])
            return self._send(404, "not found", "text/plain")
        fn = GET_ROUTES.get(u.path)
        if fn is None:
            return self._send(404, "not found", "text/plain")
        try:
            out = fn(Request(u.path, query, None))
        except Exception as e:
            traceback.print_exc()
            return self._send(500, str(e), "text/plain")
        if isinstance(out, (bytes, str)):
            return self._send(200, out, "text/plain; charset=utf-8")
        return self._send(200, out)

    def _upgrade(self, path):
        p = path.strip("/").split("/")
        key = self.headers.get("Sec-WebSocket-Key")
        if len(p) != 3 or p[0] != "websocket" or not key:
            return self._send(400, "bad websocket request", "text/plain")
        accept = base64.b64encode(hashlib.sha1((key.strip() + WS_GUID).encode()).digest()).decode()
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        conn = WsConn(self, p[1], p[2])
        CONNS.append(conn)
        try:
            for fn in WS_OPEN:
                fn(conn)
            _ws_loop(self, conn)
        except (OSError, struct.error):
            pass
        finally:
            conn.open = False
            CONNS.remove(conn)
            for fn in WS_CLOSE:
                try:
                    fn(conn)
                except Exception:
                    traceback.print_exc()


# ---------------------------------------------------------------- start
def load_handlers():
    hdir = os.path.join(HERE, "handlers")
    if HERE not in sys.path:
        sys.path.insert(0, HERE)
    for f in sorted(os.listdir(hdir)):
        if f.endswith(".py") and not f.startswith("_"):
            try:
                importlib.import_module("handlers." + f[:-3])
            except Exception:
                log("handler module %s failed to load:" % f)
                traceback.print_exc()


def main():
    global HOST, PORT
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend server.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8041)
    a = ap.parse_args()
    HOST, PORT = a.host, a.port
    load_handlers()
    srv = ThreadingHTTPServer((HOST, PORT), Handler)
    srv.daemon_threads = True
    log("stand-in server on %s (%d HTTP routes, %d WebSocket routes)" % (base_url(), len(HTTP_ROUTES), len(WS_ROUTES)))
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
