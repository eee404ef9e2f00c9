"""Backend stand-in handlers for the photo solve (WebSocket, servicetype CorrectExercise with subtypecmd
subTypeSolve), as SolveWebSocket reads them: the layout of the recognised question, its solution
procedure, the geometry figure when the question has one, and the final suitejson with finish.

No recognition engine can be had: a photo is recognised as the question a test named through
GET /debug/solve?text=... (consumed by the next photo; one section per line of the text, each a band
of the page), else as one of the catalogue's worked exercises (stubs/server/data/catalogue.json)
picked by the photo's hash. The procedure is computed
plainly from the question text (solve_steps): a linear equation in x is solved by moving terms,
collecting them and dividing; an arithmetic expression is evaluated; a proof lists its conditions and
its conclusion; any other text is not supported (DOUBT_NOSUPPORT, no procedure). A re-solve after an
edit sends the edited layout back: it is answered from the edited texts. Finished sessions go to the
study history (handlers/history.py). Also the helpers the exercise handlers share (procedure(), png(),
image_size())."""
import hashlib
import re
import struct
import zlib
from fractions import Fraction

import server
from server import ws_route, get, ok, fail, store, load_data
from handlers import history

CE = "CorrectExercise"
SOLVE = "subTypeSolve"
pending = store.table("solveDebugText")   # "next" -> question text the next photo shows


# ---------------------------------------------------------------- images
def image_size(data):
    """(width, height) of PNG or JPEG bytes, (0, 0) when unknown."""
    try:
        if data[:8] == b"\x89PNG\r\n\x1a\n":
            return struct.unpack(">II", data[16:24])
        if data[:2] == b"\xff\xd8":
            i = 2
            while i < len(data) - 9:
                if data[i] != 0xFF:
                    i += 1
                    continue
                marker = data[i + 1]
                if marker in (0xC0, 0xC1, 0xC2):
                    h, w = struct.unpack(">HH", data[i + 5:i + 9])
                    return w, h
                i += 2 + struct.unpack(">H", data[i + 2:i + 4])[0]
    except (struct.error, IndexError):
        pass
    return 0, 0


def png(width, height, rgb):
    """A solid-colour PNG of the given size (bytes)."""
    row = b"\x00" + bytes(rgb) * width
    raw = zlib.compress(row * height)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- catalogue
def catalogue():
    return load_data("catalogue.json")


def worked_exercises():
    """[(textkey, exercise)] of every worked exercise in the catalogue."""
    out = []
    for uri, point in catalogue()["points"].items():
        for i, ex in enumerate(point.get("exercises", [])):
            if ex.get("stemtype") == 1:
                out.append(("%s#%d" % (uri, i), ex))
    return out


def find_exercise(text):
    """(textkey, exercise) of the catalogue exercise with this text, else (None, None)."""
    for uri, point in catalogue()["points"].items():
        for i, ex in enumerate(point.get("exercises", [])):
            if ex.get("TextDescription") == text:
                return "%s#%d" % (uri, i), ex
    return None, None


# ---------------------------------------------------------------- the plain solver
TERM = re.compile(r"([+-]?)(\d+(?:\.\d+)?(?:/\d+)?)?(x)?")


def _linear(side):
    """a, b of a*x+b for a side like '5x-4' or '-x+2/3'; None when it is no such sum."""
    side = side.replace(" ", "").replace("−", "-")
    if not side:
        return None
    a, b, pos = Fraction(0), Fraction(0), 0
    while pos < len(side):
        m = TERM.match(side, pos)
        if not m or m.end() == pos or (m.group(2) is None and m.group(3) is None):
            return None
        sign = -1 if m.group(1) == "-" else 1
        num = Fraction(m.group(2)) if m.group(2) else Fraction(1)
        if m.group(3):
            a += sign * num
        else:
            b += sign * num
        pos = m.end()
    return a, b


def _num(f):
    return str(f.numerator) if f.denominator == 1 else "%d/%d" % (f.numerator, f.denominator)


def _xterm(a):
    return "x" if a == 1 else "-x" if a == -1 else _num(a) + "x"


def _terms(parts):
    s = ""
    for p in parts:
        s += p if not s or p.startswith("-") else "+" + p
    return s or "0"


def _body(text):
    """The question without its lead-in ("解方程：", "计算:")."""
    for sep in ("：", ":"):
        if sep in text:
            return text.split(sep, 1)[1].strip()
    return text.strip()


def solve_steps(text):
    """(steps, answer) computed from the question text, or (None, None) when it is not supported."""
    text = (text or "").replace("$", "").strip()
    body = _body(text)
    if "求证" in text:
        head, goal = text.split("求证", 1)
        goal = goal.lstrip("：:").strip()
        conds = [c.strip() for c in re.split(r"[，,；;]", head) if c.strip() and "如图" not in c]
        if not conds or not goal:
            return None, None
        return conds + [goal], goal
    if body.count("=") == 1 and "x" in body:
        left, right = body.split("=")
        l, r = _linear(left), _linear(right)
        if l is None or r is None or l[0] == r[0]:
            return None, None
        a, b = l[0] - r[0], r[1] - l[1]
        xs = [_xterm(l[0])] if l[0] else []
        if r[0]:
            xs.append(_xterm(-r[0]))
        cs = [_num(r[1])] if r[1] else []
        if l[1]:
            cs.append(_num(-l[1]))
        steps = [_terms(xs) + "=" + _terms(cs), _xterm(a) + "=" + _num(b)]
        answer = "x=" + _num(b / a)
        if steps[-1] != answer:
            steps.append(answer)
        if steps[0] == steps[1]:
            steps.pop(0)
        return steps, answer
    expr = body.replace(" ", "").replace("×", "*").replace("÷", "/").replace("（", "(").replace("）", ")")
    if expr and re.fullmatch(r"[\d+\-*/().]+", expr) and re.search(r"\d[+\-*/]", expr):
        try:
            value = eval(re.sub(r"(\d+(?:\.\d+)?)", r"Fraction('\1')", expr), {"Fraction": Fraction, "__builtins__": {}})
        except (SyntaxError, ZeroDivisionError, TypeError):
            return None, None
        return [expr + "=" + _num(value)], _num(value)
    return None, None


def procedure(question, steps, answer):
    """A solveprocedure of one procedure whose nodes are the steps, linked in order."""
    nodes = [{"id": i, "name": s, "attribute": {"nodeType": "step", "level": i, "order": 0,
                                                 "reasonType": "conclusion" if i == len(steps) - 1 else "condition"}}
             for i, s in enumerate(steps)]
    links = [{"from": i, "to": i + 1} for i in range(len(steps) - 1)]
    return {"procedures": [{"question": question, "answer": answer, "nodes": nodes, "links": links,
                            "step": [{"name": s} for s in steps]}]}


# ---------------------------------------------------------------- sections
def _section_result(req, layout_section, index, textkey):
    """The sectionjson of one layout section: its procedure from the stem text, or DOUBT_NOSUPPORT."""
    stem = layout_section.get("stem", {})
    question = stem.get("text", "")
    asks = [a.get("questiontext", "") for a in stem.get("ask", []) if isinstance(a, dict)]
    steps, answer = solve_steps(question + "".join(asks))
    sec = {"sessionid": req.sessionid, "sectionindex": index, "sectionloc": layout_section.get("sectionloc", []),
           "textkey": textkey or question}
    if steps is None:
        sec.update(matchresult="DOUBT_NOSUPPORT", cause="server---mku: 暂不支持该题")
    else:
        sec.update(matchresult="OK", solveprocedure=procedure(question, steps, answer))
    return sec


def _answer(req, layout, image_urls):
    """Sends the procedure of every section, then suitejson with finish; records the session."""
    sections = layout["suites"][0]["sections"]
    results = {}
    for i, s in enumerate(sections):
        s["sectionindex"] = i
        sec = _section_result(req, s, i, s.pop("textkey", None))
        results[i] = sec
        if "solveprocedure" in sec:
            req.send(ok(content={"sectionprocedurejson": {"sectionindex": i, "solveprocedure": sec["solveprocedure"]}}))
    history.add_session(req.userid, req.sessionid, SOLVE, image_urls, layout, results,
                        any(r["matchresult"] == "OK" for r in results.values()))
    return ok(content={"suitejson": {str(i): {"sectionjson": r} for i, r in results.items()},
                       "layoutjson": layout, "finish": True})


def _is_solve(req):
    return req.get("subtypecmd") == SOLVE


# cmd="" (the request has none) ranks these routes above a plain CorrectExercise route.
@ws_route(CE, cmd="", when=lambda r: _is_solve(r) and r.get("papers") is not None)
def recognise(req):
    papers = req.get("papers") or []
    b64 = papers[0].get("base64img", "") if papers and isinstance(papers[0], dict) else ""
    if not b64:
        return fail("识别或layout解析数据为null", finish=True)
    url = store.put_base64_image(b64)
    w, h = image_size(store.file_for_url(url))
    text = pending.pop("next", None)
    if text is None:
        choices = worked_exercises()
        text = choices[int(hashlib.sha1(b64.encode()).hexdigest(), 16) % len(choices)][1]["TextDescription"]
    questions = [q.strip() for q in text.split("\n") if q.strip()] or [text]
    w, h = w or 100, h or 100
    sections = []
    for i, q in enumerate(questions):   # one section per question, each a band of the page
        loc = [0, h * i // len(questions), w, h * (i + 1) // len(questions)]
        textkey, ex = find_exercise(q)
        section = {"sectionindex": i, "sectionloc": loc, "recognizeresult": True,
                   "stem": {"text": q, "stemloc": loc},
                   "answer": [{"askanswer": [{"type": "conclusion", "text": "", "answerloc": loc}]}]}
        if ex and ex.get("graphjson"):
            section["stem"]["figure"] = [dict(f, type="geometry") for f in ex["graphjson"]]
        sections.append((section, textkey))
    layout = {"suites": [{"paperloc": [0, 0, w, h], "sections": [s for s, _ in sections]}]}
    req.send(ok(content={"layoutjson": layout, "originalimgpath": [url]}))
    for section, textkey in sections:
        section["textkey"] = textkey
    return _answer(req, layout, [url])


@ws_route(CE, cmd="", when=lambda r: _is_solve(r) and r.get("suites") is not None)
def resolve(req):
    layout = {"suites": req.get("suites")}
    if not layout["suites"] or not layout["suites"][0].get("sections"):
        return fail("识别或layout解析数据为null", finish=True)
    url = req.get("originalimgpath")
    urls = url if isinstance(url, list) else [url] if url else []
    req.send(ok(content={"layoutjson": layout, "originalimgpath": urls}))
    return _answer(req, layout, urls)


@ws_route(when=lambda r: r.get("msgtype") == "finishtype")
def finished(req):
    """The app's finish notice: nothing to answer."""
    return None


@get("/debug/solve")
def debug_solve(req):
    """Names the question the next photo shows: ?text=..."""
    pending["next"] = req.query.get("text", "")
    return {"next": pending["next"]}
