"""Backend stand-in handlers for practice, chapter tests and guided study, as AnswerQuestionActivity,
GuideStudyActivity and the process views read them. The exercises come from the catalogue
(stubs/server/data/catalogue.json).

PersonalStudent personalPractice: the exercises of the knowledge points named in kgnodes (a point, or
every point under a section/chapter/grade uri), kept per sessionid; checkTopic next: the next one;
WebSocket doExercise (photo or drawing, or none): one paper answers the current exercise, several
papers (a chapter test) answer the exercises in order; a paper with an image shows the answer that
GET /debug/correct queued for the next page (as handlers/correct.py reads a page), else the exercise's own
answer, and is judged against the catalogue's answer as a correction is (OK, ERROR, ERROR_NOANSWER when
it shows none), one without an image ERROR_NOANSWER; WebSocket CorrectExercise of a practice session
(choice or fill-in): the answer is checked against the exercise's answer in the catalogue;
guideThinking: the exercise's guide steps (or steps computed from the question) as blanks with their
answers. castToImg (the procedure graph's images) and personalKnoOrderInfo (the atlas position) are
answered by handlers/correct.py."""
import base64
import json

from server import route, ws_route, ok, fail, store
from handlers import correct, solve

PS = "PersonalStudent"
practice = store.table("practice")   # sessionid -> {"userid", "exercises", "keys", "index"}


# ---------------------------------------------------------------- catalogue
def _walk():
    """Yields (grade, chapter, section, uris under it) for every section of the catalogue."""
    for version in solve.catalogue()["versions"]:
        for grade in version["grades"]:
            for chapter in grade["chapters"]:
                for section in chapter["sections"]:
                    yield version, grade, chapter, section


def _points_under(uri):
    points = solve.catalogue()["points"]
    if uri in points:
        return [uri]
    out = []
    for version, grade, chapter, section in _walk():
        if uri in (version["uri"], grade["uri"], chapter["uri"], section["uri"]):
            out += [p for p in section["points"] if p not in out]
    return out


def _kgnodes(req):
    nodes = req.get("kgnodes") or []
    if isinstance(nodes, str):
        try:
            nodes = json.loads(nodes)
        except ValueError:
            nodes = [nodes]
    return nodes if isinstance(nodes, list) else [nodes]


@route(PS, subcmd="personalPractice")
def personal_practice(req):
    points = solve.catalogue()["points"]
    exercises, keys = [], []
    for uri in _kgnodes(req):
        for p in _points_under(uri):
            for i, ex in enumerate(points[p].get("exercises", [])):
                exercises.append(ex)
                keys.append("%s#%d" % (p, i))
    if not exercises:
        return fail("该知识点暂无习题")
    practice[req.sessionid] = {"userid": req.userid, "exercises": exercises, "keys": keys, "index": 0,
                               "chapterTest": bool(req.get("isChapterTest"))}
    return ok(content={"exercises": [{"TextDescription": e["TextDescription"], "stemtype": e["stemtype"],
                                      "graphjson": e.get("graphjson"), "textkey": k}
                                     for e, k in zip(exercises, keys)], "cause": ""})


@route(PS, subcmd="checkTopic")
def check_topic(req):
    s = practice.get(req.sessionid)
    if s is None:
        return fail("练习会话不存在")
    if req.get("checktopic") == "next" and s["index"] < len(s["exercises"]) - 1:
        s["index"] += 1
    i, ex = s["index"], s["exercises"][s["index"]]
    last = i == len(s["exercises"]) - 1
    return ok(content={"index": i, "exercisetext": ex["TextDescription"], "figure": ex.get("graphjson"),
                       "islast": "true" if last else "false",
                       "exerciseinfo": {"exerciseIndex": i, "figure": [e.get("graphjson") for e in s["exercises"]]},
                       "cause": ""})


# ---------------------------------------------------------------- answers
def _norm(text):
    return "".join(str(text or "").replace("$", "").split()).replace("选项", "")


def _worked_section(s, i, paper):
    """Layout section and sectionjson of exercise i answered by one paper (base64 image or "")."""
    ex = s["exercises"][i]
    b64 = paper.get("base64img", "") if isinstance(paper, dict) else ""
    w, h = solve.image_size(base64.b64decode("".join(b64.split()))) if b64 else (0, 0)
    loc = [0, 0, w or 100, h or 100]
    queued = correct.pending.setdefault("pages", []) if b64 else []
    shown = (queued.pop(0)["answer"] if queued else ex.get("answer", "")) if b64 else ""
    match = "ERROR_NOANSWER" if not correct._plain(shown) else \
        "OK" if correct._plain(shown) == correct._plain(ex.get("answer", "")) else "ERROR"
    layout = {"sectionindex": i, "sectionloc": loc, "recognizeresult": bool(b64),
              "stem": {"text": ex["TextDescription"], "ask": []},
              "answer": [{"askanswer": [{"type": "conclusion", "text": shown}]}]}
    steps, answer = solve.solve_steps(ex["TextDescription"])
    sec = {"sectionindex": i, "sectionloc": loc, "textkey": s["keys"][i], "matchresult": match}
    if shown:
        sec["stepresult"] = {"userstepresult": [{"usersteploc": loc, "userstepmatch": match,
                                                 "userstepanswer": shown}]}
    if steps:
        sec["solveprocedure"] = solve.procedure(ex["TextDescription"], steps, answer)
    return layout, sec


@ws_route(PS, subcmd="doExercise")
def do_exercise(req):
    s = practice.get(req.sessionid) or practice.get(req.conn.uuid if req.conn else "")
    if s is None:
        return fail("练习会话不存在", finish=True)
    papers = req.get("papers") or [{}]
    first = 0 if len(papers) > 1 else s["index"]
    suites, results = [], {}
    for n, paper in enumerate(papers[:len(s["exercises"]) - first]):
        layout, sec = _worked_section(s, first + n, paper)
        sec.update(sessionid=req.sessionid, sectionindex=n)
        layout["sectionindex"] = n
        suites.append({"paperloc": layout["sectionloc"], "sections": [layout]})
        results[str(n)] = {"sectionjson": sec}
    layoutjson = {"suites": suites}
    if len(papers) == 1:
        req.send(ok(content={"layoutjson": layoutjson}))
        if "solveprocedure" in results["0"]["sectionjson"]:
            req.send(ok(content={"sectionprocedurejson": {"sectionindex": 0,
                                                          "solveprocedure": results["0"]["sectionjson"]["solveprocedure"]}}))
    return ok(content={"suitejson": results, "layoutjson": layoutjson, "finish": True})


# cmd="" (the request has none) ranks this route above a plain CorrectExercise route.
@ws_route("CorrectExercise", cmd="", when=lambda r: r.sessionid in practice and r.get("suites") is not None
          and r.get("subtypecmd") is None)
def correct_answer(req):
    s = practice[req.sessionid]
    section = req.get("suites")[0]["sections"][0]
    stem = section.get("stem", {})
    keyed = [i for i, e in enumerate(s["exercises"]) if e["TextDescription"] == stem.get("text")]
    i = keyed[0] if keyed else s["index"]
    ex = s["exercises"][i]
    if stem.get("useranswer"):
        given = _norm(stem["useranswer"][0])
    else:
        given = _norm(section["answer"][0]["askanswer"][0].get("text", ""))
    right = _norm(ex.get("answer", ""))
    match = "ERROR_NOANSWER" if not given else "OK" if given == right else "ERROR"
    if ex["stemtype"] == 2:
        steps, answer = ["正确答案为" + right], right + "."
    else:
        steps, answer = [ex["TextDescription"].replace("{\u9f17}", right)], right
    sec = {"sessionid": req.sessionid, "sectionindex": 0, "sectionloc": section.get("sectionloc", []),
           "matchresult": match, "textkey": s["keys"][i],
           "answerresult": {"userstepresult": [{"userstepanswer": "选项" + given if ex["stemtype"] == 2 else given,
                                                "userstepmatch": "OK" if match == "OK" else "ERROR"}]},
           "solveprocedure": solve.procedure(ex["TextDescription"], steps, answer)}
    layout = {"suites": [{"paperloc": section.get("sectionloc", []), "sections": [section]}]}
    return ok(content={"suitejson": {"0": {"sectionjson": sec}}, "layoutjson": layout, "finish": True})


# ---------------------------------------------------------------- guided study
@route(PS, subcmd="guideThinking")
def guide_thinking(req):
    key, question = req.get("textkey", ""), req.get("questiontext", "")
    ex = None
    if "#" in key:
        uri, _, n = key.rpartition("#")
        point = solve.catalogue()["points"].get(uri)
        if point and n.isdigit() and int(n) < len(point["exercises"]):
            ex = point["exercises"][int(n)]
    if ex is None:
        ex = solve.find_exercise(question or key)[1]
    if ex is not None and ex.get("guide"):
        guide = ex["guide"]
        question = ex["TextDescription"]
    else:
        steps, _ = solve.solve_steps(question or key)
        if not steps:
            return fail("暂不支持该题的引导")
        guide = [[s.split("=", 1)[0] + "=", s.split("=", 1)[1], "", ""] if "=" in s else ["", s, "", ""]
                 for s in steps]
    nodes = []
    for i, (before, answer, after, hint) in enumerate(guide):
        node = {"id": i, "name": before + answer + after,
                "fillVacant": {"firstData": before, "secondData": "\\qquad", "thirdData": after, "rightAnswer": answer},
                "attribute": {"nodeType": "step", "level": i, "order": 0,
                              "reasonType": "conclusion" if i == len(guide) - 1 else "condition"}}
        if hint:
            node["guidetext"] = hint
        nodes.append(node)
    return ok(content={"procedures": [{"question": question, "nodes": nodes,
                                       "links": [{"from": i, "to": i + 1} for i in range(len(nodes) - 1)]}],
                       "cause": ""})
