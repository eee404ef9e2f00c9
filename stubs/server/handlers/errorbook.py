"""Backend stand-in handlers for the error book (GeneralAddvalue cmd wrongBook): add (from the
correction and solve screens), getList with the screen's filters (mastery, knowledgemodule,
errorsource, errorreason: "不限" or absent = any; time: all/day/week/month), getOne (the entry with
its stored section, in the shapes ViewAssemblyWebSocket and SolveWebSocket read) and delete (idslist).
The question image (base64) is kept and served by the stand-in; the section comes from the study
history record of the same session (handlers/history.py)."""
import json
import time

from server import route, ok, fail, store
from handlers import history

GA = "GeneralAddvalue"
books = store.table("wrongBook")   # id -> entry
SPAN = {"day": 86400, "week": 7 * 86400, "month": 30 * 86400}
FILTERS = (("mastery", "mastery"), ("knowledgemodule", "knowledgeModule"),
           ("errorsource", "errorSource"), ("errorreason", "errorReason"))


@route(GA, "wrongBook", "add")
def add(req):
    if not req.get("base64"):
        return fail("题目图片为空")
    rid = store.new_id("w")
    now = time.time()
    entry = {"id": rid, "userid": req.userid, "imgPath": store.put_base64_image(req.get("base64")),
             "suiteSessionId": req.get("suitesessionid", ""), "sectionIndex": str(req.get("sectionindex", "0")),
             "subTypeCmd": req.get("subtypecmd") or "subTypeCorrect",
             "createTime": time.strftime("%Y-%m-%d %H:%M", time.localtime(now)), "stamp": now}
    for key, field in FILTERS:
        if req.get(key):
            entry[field] = req.get(key)
    books[rid] = entry
    return ok(id=rid)


def _matches(entry, req, now):
    for key, field in FILTERS:
        want = req.get(key)
        if want and want != "不限" and entry.get(field) != want:
            return False
    span = SPAN.get(req.get("time") or "all")
    return span is None or now - entry["stamp"] <= span


@route(GA, "wrongBook", "getList")
def get_list(req):
    now = time.time()
    rows = [e for e in books.values() if e["userid"] == req.userid and _matches(e, req, now)]
    rows.sort(key=lambda e: e["stamp"], reverse=True)
    return ok([{k: v for k, v in e.items() if k not in ("stamp", "userid")} for e in rows])


@route(GA, "wrongBook", "getOne")
def get_one(req):
    entry = books.get(str(req.get("id", "")))
    if entry is None:
        return fail("没有该错题")
    index = int(entry["sectionIndex"] or 0)
    rec = history.session(entry["suiteSessionId"])
    sec = history.section(rec, index) if rec else {"sectionindex": index, "matchresult": "DOUBT_NOSUPPORT"}
    layout = rec["layoutjson"] if rec else {"suites": [{"sections": []}]}
    pages = rec["images"] if rec else [entry["imgPath"]]
    result = {"guidjson": sec, "sectionProcedure": json.dumps(
        {"sectionProcedure": {"procedure": sec.get("solveprocedure", {})}}, ensure_ascii=False)}
    for key in ("solveprocedure", "stepresult", "answerresult"):
        if key in sec:
            result[key] = sec[key]
    histroy = {"sectionIndex": index, "imagePath": [entry["imgPath"]],
               "json": json.dumps({"imgpath": pages, "sectionresult": result}, ensure_ascii=False),
               "proficiencyRateName": entry.get("mastery", ""), "categoryName": entry.get("knowledgeModule", ""),
               "orignWay": entry.get("errorSource", ""), "errorReason": entry.get("errorReason", "")}
    reply = ok(content={"sectionjson": sec, "layoutjson": layout, "originalimgpaths": pages, "cause": ""})
    reply["histroy"] = histroy
    return reply


@route(GA, "wrongBook", "delete")
def delete(req):
    ids = req.get("idslist") or []
    n = 0
    with store.lock:
        for rid in ids:
            if books.pop(str(rid), None) is not None:
                n += 1
    return ok("删除成功" if n else "没有可删除的错题")
