"""Backend stand-in handlers for the knowledge atlas (MainAtlasActivity, PrepareLessonsActivity,
PrepareLessonFragment), answered from the textbook catalogue (stubs/server/data/catalogue.json):

GeneralKg presentnode: the node named by uri (a version by its short name or uri, a grade, a chapter,
a section or a knowledge point) as node 0 (level 1) and the nodes one layer below it (level 2), linked
from node 0 (a section's graph ends with its chapter, level 1, unlinked); an unknown uri gets content null. GeneralKg courseware and PersonalStudent personalLesson:
the lesson of a node (knowledge text, one placeholder card image per card title, a lesson video URL the
stand-in serves, the exercises of the points under it). PersonalStudent getPersonalKg and
/app/personalizedPersonMap (form): the user's mastery per node, from the corrections stored in the
study history (handlers/history.py): the share of judged sections that were right, "-2" when none.
GeneralAddvalue userHistoryKnowledge add/getOne: the last atlas path per user and atlas type.
The lesson video is a placeholder file (an MP4 header, no frames): nothing here can make a real one."""
import json

import server
from server import route, ok, store
from handlers import history, solve

GA, GK, PS = "GeneralAddvalue", "GeneralKg", "PersonalStudent"
paths = store.table("userHistoryKnowledge")   # (userid, atlasType) -> atlasPath (JSON text)
COLOURS = [(187, 222, 251), (200, 230, 201), (255, 224, 178), (225, 190, 231)]


# ---------------------------------------------------------------- catalogue tree
def _tree():
    """{uri: (name, [child uris])} of every node, and the version short names -> uri."""
    cat = solve.catalogue()
    nodes, names = {}, {}
    for v in cat["versions"]:
        names[v["name"]] = v["uri"]
        nodes[v["uri"]] = (v["name"], [g["uri"] for g in v["grades"]])
        for g in v["grades"]:
            nodes[g["uri"]] = (g["name"], [c["uri"] for c in g["chapters"]])
            for c in g["chapters"]:
                nodes[c["uri"]] = (c["name"], [s["uri"] for s in c["sections"]])
                for s in c["sections"]:
                    nodes[s["uri"]] = (s["name"], list(s["points"]))
    for uri, p in cat["points"].items():
        nodes[uri] = (p["name"], [])
    return nodes, names, cat["points"]


def _resolve(uri):
    nodes, names, _ = _tree()
    uri = names.get(uri, uri)
    return uri, nodes.get(uri)


def _points(uri):
    """Knowledge-point uris under uri (itself when it is one), in catalogue order."""
    nodes, names, points = _tree()
    uri = names.get(uri, uri)
    if uri in points:
        return [uri]
    out = []
    for child in nodes.get(uri, ("", []))[1]:
        out += [p for p in _points(child) if p not in out]
    return out


def _node(i, name, uri, level):
    # The app shows "@@" as the gap between a number and a title ("第三章@@一元一次方程").
    return {"id": i, "name": name.replace(" ", "@@", 1), "attribute": {"ruleUri": uri, "level": level}}


@route(GK, "presentnode")
def present_node(req):
    uri, found = _resolve(str(req.get("uri", "")))
    if found is None:
        return server.Reply(resultcode="200", resultCode="200", sessionid=req.sessionid, content=None,
                            resultMsg="暂无相关图谱数据")
    nodes, _, points = _tree()
    name, children = found
    out = [_node(0, name, uri, 1)] + [_node(i + 1, nodes[c][0], c, 2) for i, c in enumerate(children)]
    if children and all(c in points for c in children):
        # A section's graph ends with the chapter it belongs to (the way back up); the app's lists of
        # knowledge points read every node but the last.
        parent = next(u for u, (_, kids) in nodes.items() if uri in kids)
        out.append(_node(len(out), nodes[parent][0], parent, 1))
    return ok(content={"nodes": out, "links": [{"from": 0, "to": i + 1} for i in range(len(children))]})


# ---------------------------------------------------------------- lessons
def _file(name, data, ctype):
    with store.lock:
        store.files.setdefault(name, (data, ctype))
    return "%s/files/%s" % (server.base_url(), name)


def _video(uri):
    key = uri.rsplit("#", 1)[-1] if "#" in uri else str(sorted(_tree()[2]).index(uri))
    # An MP4 'ftyp' box: the file the URL names, not a playable film.
    data = b"\x00\x00\x00\x18ftypisom\x00\x00\x02\x00isomiso2"
    return _file("lesson_%s.mp4" % key, data, "video/mp4")


def _lesson(uri):
    """The lesson of a node, or None when the catalogue has no such node."""
    uri, found = _resolve(uri)
    if found is None:
        return None
    points = _tree()[2]
    under = _points(uri)
    cards, texts, exercises = [], [], []
    for p in under:
        k = sorted(points).index(p)
        for n, title in enumerate(points[p].get("cards", [])):
            cards.append(_file("card_%d_%d.png" % (k, n), solve.png(320, 200, COLOURS[(k + n) % len(COLOURS)]), "image/png"))
        texts.append(points[p]["name"] + "：" + points[p].get("kgContent", ""))
        for i, ex in enumerate(points[p].get("exercises", [])):
            exercises.append({"textkey": "%s#%d" % (p, i), "TextDescription": ex["TextDescription"],
                              "stemtype": ex["stemtype"], "difficultlevel": ("easy", "normal", "hard")[i % 3]})
    return {"cards": cards, "kgContent": "\n".join(texts), "explainVideoURL": _video(uri),
            "exercises": exercises}


@route(GK, "courseware")
def courseware(req):
    uri = str(req.get("uri") or (kgnodes(req) or [""])[0])
    lesson = _lesson(uri)
    if lesson is None:
        return server.fail("暂无相关课件")
    return ok(content=dict(lesson, uri=uri, cause=""))


def kgnodes(req, key="kgnodes"):
    nodes = req.get(key) or []
    if isinstance(nodes, str):
        try:
            nodes = json.loads(nodes)
        except ValueError:
            nodes = [nodes]
    return [str(n) for n in (nodes if isinstance(nodes, list) else [nodes])]


@route(PS, subcmd="personalLesson")
def personal_lesson(req):
    return ok(content={"uriLessonList": [{"uri": u, "lesson": _lesson(u)} for u in kgnodes(req)], "cause": ""})


# ---------------------------------------------------------------- mastery
def _results(userid):
    """{point uri: [right?, ...]} of the user's judged sections in the study history."""
    points = _tree()[2]
    out = {}
    for rec in list(history.sessions.values()):
        if rec.get("userid") != userid:
            continue
        for sec in rec.get("sections", {}).values():
            key, match = str(sec.get("textkey", "")), str(sec.get("matchresult", ""))
            uri = key.rsplit("#", 1)[0] if key.rsplit("#", 1)[0] in points else (solve.find_exercise(key)[0] or "#").rsplit("#", 1)[0]
            if uri in points and (match == "OK" or match.startswith("ERROR")):
                out.setdefault(uri, []).append(match == "OK")
    return out


def mastery(userid, uris):
    results = _results(userid)
    stats = []
    for uri in uris:
        marks = [m for p in _points(uri) for m in results.get(p, [])]
        stats.append({"uri": uri, "averMastery": "%d%%" % round(100.0 * sum(marks) / len(marks)) if marks else "-2"})
    return {"studyStatistics": {"kgNode": stats}}


@route(PS, subcmd="getPersonalKg")
def personal_kg(req):
    return ok(content=dict(mastery(req.userid, kgnodes(req)), cause=""))


@route(path="/app/personalizedPersonMap")
def personalized_map(req):
    return ok(mastery(str(req.get("userId", req.userid)), kgnodes(req)))


# ---------------------------------------------------------------- last atlas path
@route(GA, "userHistoryKnowledge", "add")
def history_add(req):
    path = req.get("atlasPath")
    paths[(req.userid, str(req.get("atlasType", "")))] = path if isinstance(path, str) else json.dumps(path, ensure_ascii=False)
    return ok()


@route(GA, "userHistoryKnowledge", "getOne")
def history_get(req):
    path = paths.get((req.userid, str(req.get("atlasType", ""))))
    return ok({"atlasPath": path} if path else None)
