"""Backend stand-in handlers for the photo correction and exam analysis (WebSocket, servicetype
CorrectExercise without subtypecmd or with subTypeCorrect / subTypeAnalysis), as ViewAssemblyWebSocket
reads them, and the HTTP requests of its process tab: castToImg (procedure nodes as images) and
personalKnoOrderInfo (where a knowledge point stands in the textbook catalogue).

No recognition engine can be had. Each uploaded page becomes one section whose location is the page's
bounds; its stem and the student's answer are what a test named through GET /debug/correct?text=&answer=
(one page each, consumed in order; a text that is a catalogue exercise brings its figure), else a worked
exercise of the catalogue picked by the photo's hash, answered with its own result. A page smaller than
20 px on a side cannot be read: a single such page is refused with resultcode 500
("识别或layout解析数据为null"), one among several pages gets {"code": 500}.
The correction rule: the expected answer is computed from the stem (handlers/solve.solve_steps); a
missing answer is ERROR_NOANSWER, one equal to the expected answer (spaces, $ and "x=" aside) is OK,
another one ERROR; a stem the solver does not take is DOUBT_NOSUPPORT. A re-correct sends the edited
layout back and is corrected from its texts. Replies: layoutjson (+originalimgpath), then per section
sectionprocedurejson and sectionjson, then suitejson with finish; the session goes to the study history
(handlers/history.py)."""
import base64
import binascii
import hashlib
import re

from server import ws_route, route, get, ok, fail, store
from handlers import history, solve

CE = "CorrectExercise"
PS = "PersonalStudent"
MIN_SIDE = 20
pending = store.table("correctDebugPages")   # "pages" -> [{"text", "answer", "figure"}] for the next photos


def _is_correct(req):
    return req.get("subtypecmd") != solve.SOLVE


# ---------------------------------------------------------------- the rule
def _plain(text):
    """An answer or result without $, spaces, LaTeX spacing and a leading 'x='."""
    t = (text or "").replace("$", "").replace(" ", "").replace("\\,", "")
    t = re.sub(r"\\frac\{([^{}]*)\}\{([^{}]*)\}", r"\1/\2", t)
    t = t.replace("{", "").replace("}", "")
    return t[2:] if t.startswith("x=") else t


def _answers(section):
    return [a.get("text", "") for ans in section.get("answer", []) if isinstance(ans, dict)
            for a in ans.get("askanswer", []) if isinstance(a, dict)]


def _point_of(text):
    """(uri, point) of the catalogue point whose exercise has this text, else (None, None)."""
    textkey, _ = solve.find_exercise(text)
    if not textkey:
        return None, None
    uri = textkey.split("#")[0]
    return uri, solve.catalogue()["points"].get(uri)


def correct_section(req, section, index, correcttype):
    """The sectionjson of one layout section, by the rule above."""
    stem = section.get("stem", {}) if isinstance(section.get("stem"), dict) else {}
    question = stem.get("text", "") + "".join(a.get("questiontext", "") for a in stem.get("ask", [])
                                               if isinstance(a, dict))
    loc = section.get("sectionloc") or [0, 0, 0, 0]
    answers = [a for a in _answers(section) if _plain(a)]
    steps, expected = solve.solve_steps(question)
    sec = {"sessionid": req.sessionid, "sectionindex": index, "sectionloc": loc, "textkey": question}
    if steps is None:
        sec.update(matchresult="DOUBT_NOSUPPORT", cause="server---mku: 题目理解失败")
        return sec
    if not answers:
        match = "ERROR_NOANSWER"
    else:
        match = "OK" if all(_plain(a) == _plain(expected) for a in answers) else "ERROR"
    x1, y1, x2, y2 = loc
    half = (y1 + y2) // 2
    steploc = [[x1, half, x2, y2]] if not answers else \
        [[x1, half + (y2 - half) * i // len(answers), x2, half + (y2 - half) * (i + 1) // len(answers)]
         for i in range(len(answers))]
    marks = [{"usersteploc": l, "userstepmatch": match if not answers else
              ("OK" if _plain(a) == _plain(expected) else "ERROR")}
             for l, a in zip(steploc, answers or [""])]
    sec["matchresult"] = match
    sec["stepresult" if correcttype == "correctImportantStep" else "answerresult"] = {"cause": "", "userstepresult": marks}
    proc = solve.procedure(question, steps, expected)
    uri, point = _point_of(stem.get("text", ""))
    if point:
        p = proc["procedures"][0]
        kg = len(p["nodes"])
        p["nodes"].append({"id": kg, "name": point["name"], "attribute": {
            "nodeType": "kg", "level": 0, "order": 1, "ruleUri": uri, "factUri": uri}})
        p["links"].append({"from": kg, "to": 0})
    sec["solveprocedure"] = proc
    return sec


# ---------------------------------------------------------------- the session
def _next_page(b64):
    pages = pending.setdefault("pages", [])
    if pages:
        return pages.pop(0)
    choices = solve.worked_exercises()
    _, ex = choices[int(hashlib.sha1(b64.encode()).hexdigest(), 16) % len(choices)]
    return {"text": ex["TextDescription"], "answer": ex["answer"], "figure": ex.get("graphjson")}


def _read(paper):
    """(url, width, height) of an uploaded page; (None, 0, 0) when it is no image."""
    b64 = paper.get("base64img", "") if isinstance(paper, dict) else ""
    try:
        url = store.put_base64_image(b64) if b64 else None
    except (binascii.Error, ValueError):
        url = None
    if not url:
        return None, 0, 0
    w, h = solve.image_size(store.file_for_url(url))
    return url, w, h


def _answer(req, layout, urls, subtype, correcttype):
    """Sends each section's procedure and result, then suitejson with finish; records the session."""
    results, k = {}, 0
    for suite in layout["suites"]:
        for s in suite.get("sections", []) if isinstance(suite, dict) else []:
            s["sectionindex"] = k
            sec = correct_section(req, s, k, correcttype)
            results[k] = sec
            if "solveprocedure" in sec:
                req.send(ok(content={"sectionprocedurejson": {"sectionindex": k, "solveprocedure": sec["solveprocedure"]}}))
            req.send(ok(content={"sectionjson": sec}))
            k += 1
    history.add_session(req.userid, req.sessionid, subtype, urls, layout, results,
                        any(r["matchresult"] == "OK" for r in results.values()))
    return ok(content={"suitejson": {str(i): {"sectionjson": r} for i, r in results.items()},
                       "layoutjson": layout, "finish": True})


@ws_route(CE, when=lambda r: _is_correct(r) and r.get("papers") is not None)
def recognise(req):
    subtype = req.get("subtypecmd") or "subTypeCorrect"
    suites, urls, k = [], [], 0
    for paper in req.get("papers") or []:
        url, w, h = _read(paper)
        if url:
            urls.append(url)
        if w < MIN_SIDE or h < MIN_SIDE:
            suites.append({"code": 500, "cause": "识别或layout解析数据为null"})
            continue
        page = _next_page(paper.get("base64img", ""))
        loc = [0, 0, w, h]
        answer = [{"askanswer": [{"text": page["answer"], "loc": [0, h // 2, w, h]}]}] if page.get("answer") else []
        stem = {"text": page["text"], "stemloc": [0, 0, w, h // 2]}
        if page.get("figure"):
            stem["figure"] = [dict(f, type="geometry") for f in page["figure"]]
        suites.append({"paperloc": loc, "sections": [{
            "sectionindex": k, "sectionloc": loc, "recognizeresult": True, "stem": stem, "answer": answer}]})
        k += 1
    if k == 0:
        return fail("识别或layout解析数据为null", finish=True, originalimgpath=urls)
    layout = {"suites": suites}
    req.send(ok(content={"layoutjson": layout, "originalimgpath": urls}))
    return _answer(req, layout, urls, subtype, req.get("correcttype") or "correctAnswer")


@ws_route(CE, when=lambda r: _is_correct(r) and r.get("papers") is None and r.get("suites") is not None)
def recorrect(req):
    suites = req.get("suites")
    if not isinstance(suites, list) or not any(isinstance(s, dict) and s.get("sections") for s in suites):
        return fail("识别或layout解析数据为null", finish=True)
    url = req.get("originalimgpath")
    urls = url if isinstance(url, list) else [url] if url else []
    layout = {"suites": suites}
    req.send(ok(content={"layoutjson": layout, "originalimgpath": urls}))
    return _answer(req, layout, urls, req.get("subtypecmd") or "subTypeCorrect", req.get("correcttype") or "correctAnswer")


@get("/debug/correct")
def debug_correct(req):
    """Names what the next photographed page shows: ?text=<stem>&answer=<the student's answer>; the stem of
    a catalogue exercise comes with its figure, as /debug/solve's does."""
    pages = pending.setdefault("pages", [])
    text = req.query.get("text", "")
    _, ex = solve.find_exercise(text)
    pages.append({"text": text, "answer": req.query.get("answer", ""), "figure": ex.get("graphjson") if ex else None})
    return {"pending": len(pages)}


# ---------------------------------------------------------------- HTTP
@route("GeneralAddvalue", "castToImg")
def cast_to_img(req):
    """The procedure's nodes, each with a plain image (a light box sized to its formula) as LaTeXImg."""
    nodes = req.get("nodes")
    if not isinstance(nodes, list):
        return fail("没有可绘制的节点")
    out = []
    for n in nodes:
        n = dict(n)
        name = str(n.get("name", ""))
        w, h = max(20, min(600, 14 * len(name) + 10)), 30
        rgb = (252, 228, 236) if n.get("attribute", {}).get("nodeType") == "kg" else (227, 242, 253)
        n["LaTeXImg"] = "data:image/png;base64," + base64.b64encode(solve.png(w, h, rgb)).decode()
        n["style"] = dict(n.get("style") or {}, r=35, LaTeXImgWidth=w, LaTeXImgHeight=h)
        out.append(n)
    return ok(content={"nodes": out, "cause": ""})


@route(PS, subcmd="personalKnoOrderInfo")
def kno_order_info(req):
    """Where the knowledge point stands: its grade, chapter and the path down to its section."""
    uri = req.get("superioruri", "")
    for version in solve.catalogue()["versions"]:
        for grade in version["grades"]:
            for chapter in grade["chapters"]:
                for section in chapter["sections"]:
                    if uri in section.get("points", []):
                        return ok(content={"uri": uri, "grade": grade["name"], "chapter": chapter["uri"],
                                           "bararray": [version["uri"], grade["uri"], chapter["uri"], section["uri"]]})
    return ok(content={"message": "该知识点暂无图谱位置"})
