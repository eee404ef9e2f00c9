"""Backend stand-in handlers for the study history (GeneralAddvalue cmd StudyHistory): one record per
finished correction or solve session, getList by subtype, getOne (whole session or one section, in the
reply shapes ViewAssemblyWebSocket/SolveWebSocket and their callbacks read) and delete.

The correction and solve handlers call add_session(...) when a session finishes; the error book
(handlers/errorbook.py) reads a stored session through session(...)."""
import json
import struct
import time
import zlib

from server import route, get, ok, fail, store

GA = "GeneralAddvalue"
sessions = store.table("StudyHistory")   # suitesessionid -> record


def add_session(userid, suitesessionid, subtype, image_urls, layoutjson=None, sections=None, success=True):
    """Stores (or replaces) the history record of a finished session.
    userid, suitesessionid: the session's user and id; subtype: subTypeCorrect / subTypeAnalysis /
    subTypeSolve; image_urls: the pages' image URLs (served by the stand-in, e.g. store.put_base64_image);
    layoutjson: the layout sent to the app; sections: {sectionindex: sectionjson} (as sent in suitejson,
    with solveprocedure when there is one); success: whether the correction succeeded."""
    with store.lock:
        sessions[suitesessionid] = {
            "userid": userid, "suitesessionid": suitesessionid, "subtype": subtype,
            "images": list(image_urls or []), "layoutjson": layoutjson or {"suites": [{"sections": []}]},
            "sections": {int(k): v for k, v in (sections or {}).items()}, "success": bool(success),
            "time": time.strftime("%Y-%m-%d %H-%M-%S"), "stamp": time.time()}
        return sessions[suitesessionid]


def add_section(suitesessionid, sectionjson):
    """Adds one section result to a stored session (results that arrive after add_session)."""
    with store.lock:
        rec = sessions.get(suitesessionid)
        if rec is not None:
            rec["sections"][int(sectionjson.get("sectionindex", 0))] = sectionjson


def session(suitesessionid):
    return sessions.get(suitesessionid)


def section(rec, index):
    """The stored sectionjson of index, or a plain one naming the index when none was stored."""
    s = rec["sections"].get(index)
    if s is None:
        s = {"sectionindex": index, "matchresult": "DOUBT_NOSUPPORT"}
    return s


@route(GA, "StudyHistory", "getList")
def get_list(req):
    subtype = req.get("subtypeccmd") or req.get("subtypecmd") or ""
    rows = [r for r in sessions.values() if r["userid"] == req.userid and (not subtype or r["subtype"] == subtype)]
    rows.sort(key=lambda r: r["stamp"], reverse=True)
    return ok(content={"results": [{
        "suitesessionid": r["suitesessionid"], "originalimgpaths": r["images"][0] if r["images"] else "",
        "finishcorrecttime": r["time"], "correctissuccess": "true" if r["success"] else "false",
        "subtypecmd": r["subtype"]} for r in rows], "cause": ""})


@route(GA, "StudyHistory", "getOne")
def get_one(req):
    rec = sessions.get(req.get("suitesessionid") or req.sessionid)
    if rec is None:
        return fail("没有该历史记录")
    index = int(req.get("sectionindex", 0) or 0)
    sec = section(rec, index)
    draw = [{"sectionindex": s.get("sectionindex"), "sectionloc": s.get("sectionloc", []),
             "matchresult": s.get("matchresult", "")} for _, s in sorted(rec["sections"].items())]
    history = [{"sectionJson": json.dumps(sec, ensure_ascii=False),
                "proceResult": json.dumps(sec.get("solveprocedure", {}), ensure_ascii=False),
                "imgpath": rec["images"][0] if rec["images"] else ""}]
    return ok(content={"sectionjson": sec, "layoutjson": rec["layoutjson"], "originalimgpaths": rec["images"],
                       "originalimgpath": rec["images"], "drawOKERROR": draw, "history": history, "cause": ""})


@route(GA, "StudyHistory", "delete")
def delete(req):
    ids = req.get("suitesessionid") or []
    if isinstance(ids, str):
        ids = [ids]
    n = 0
    with store.lock:
        for sid in ids:
            rec = sessions.get(sid)
            if rec is not None and (not req.userid or rec["userid"] == req.userid):
                del sessions[sid]
                n += 1
    return ok("删除成功" if n else "没有可删除的记录")


def _png(w, h, rgb):
    row = b"\x00" + bytes(rgb) * w
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


@get("/debug/history")
def debug_add(req):
    """Records a finished session without running one (tests of the history screens):
    ?userid=&subtype=subTypeCorrect|subTypeAnalysis|subTypeSolve&success=true|false. The page is a
    small grey image; the one section covers it."""
    q = req.query
    sid = store.new_id("s")
    ok_ = q.get("success", "true") == "true"
    url = store.put_file(_png(80, 60, (200, 200, 200)), "png")
    sec = {"sessionid": sid, "sectionindex": 0, "sectionloc": [0, 0, 80, 60], "matchresult": "OK" if ok_ else "ERROR"}
    layout = {"suites": [{"sections": [{"sectionindex": 0, "sectionloc": [0, 0, 80, 60], "recognizeresult": True,
                                        "stem": {"text": "", "ask": []}, "answer": []}]}]}
    add_session(q.get("userid", ""), sid, q.get("subtype", "subTypeCorrect"), [url], layout, {0: sec}, ok_)
    return {"suitesessionid": sid}
