"""Backend stand-in handlers for classes, homework and lesson preparation, all kept in memory.

GeneralAddvalue cmd classInfo: add (a teacher's class, numbered from 1001), getClassList (the classes
the user made or joined), join (a student joins by number), getClassJobList (the homework of each
given class, for the class hub), delete (its teacher only) and exitClass (a member). userInfo
updateUserInfo with a brief also becomes the brief of the teacher's classes (then handlers/user.py
stores the profile as usual).
PersonalTeacher: personalClassLesson (each knowledge point's text and exercises, from the catalogue),
personalClassLessonDownload (a PDF of the chosen exercises the stand-in serves; each one is kept as a
lesson-preparation record), getPersonalClassLessonList (those records, newest first), personalClassJob
(exercises to set as homework), savePersonalClassJob (one job per chosen class), getPersonalClassJob,
getPersonalStudentJobList (every member with whether he handed in), getPersonalStudentJobInfo.
PersonalStudent: getPersonalJobInfo and updatePersonalJobInfo (a student's answers: photos per exercise)."""
import itertools
import json
import time

from server import route, ok, fail, store
from handlers import atlas, solve, user

GA, PT, PS = "GeneralAddvalue", "PersonalTeacher", "PersonalStudent"
classes = store.table("classes")        # id (int) -> {"id", "className", "brief", "createname", "owner", "members"}
jobs = store.table("classJobs")         # jobid (int) -> {"jobid", "jobname", "starttime", "endtime", "classid", "textkey", "answers"}
records = store.table("lessonRecords")  # userid -> [{"title", "time", "kgnodes", "lessonUrl"}]
_class_ids, _job_ids = itertools.count(1001), itertools.count(int(time.time()) * 1000)


def _int(v):
    try:
        return int(str(v).strip())
    except ValueError:
        return None


def _public(c):
    return {"id": c["id"], "className": c["className"], "brief": c["brief"] or "null",
            "createname": c["createname"], "num": len(c["members"])}


# ---------------------------------------------------------------- classes
@route(GA, "classInfo", "add")
def class_add(req):
    name = str(req.get("classname", "")).strip()
    if not name:
        return fail("班级名称不能为空")
    with store.lock:
        cid = next(_class_ids)
        classes[cid] = {"id": cid, "className": name, "brief": str(req.get("brief", "")), "owner": req.userid,
                        "createname": str(req.get("createname", "")), "members": []}
    return ok(id=cid)


@route(GA, "classInfo", "getClassList")
def class_list(req):
    mine = [c for c in sorted(classes.values(), key=lambda c: c["id"])
            if c["owner"] == req.userid or req.userid in c["members"]]
    return ok([_public(c) for c in mine])


@route(GA, "classInfo", "join")
def class_join(req):
    with store.lock:
        c = classes.get(_int(req.get("id")))
        if c is None:
            return fail("班级不存在")
        if c["owner"] != req.userid and req.userid not in c["members"]:
            c["members"].append(req.userid)
        return ok(_public(c))


@route(GA, "classInfo", "getClassJobList")
def class_jobs(req):
    out = []
    for cid in req.get("classid") or []:
        rows = [j for j in jobs.values() if j["classid"] == str(cid)]
        rows.sort(key=lambda j: j["starttime"], reverse=True)
        out.append([{k: j[k] for k in ("jobid", "jobname", "starttime", "endtime", "classid")} for j in rows])
    return ok(out)


@route(GA, "classInfo", "delete")
def class_delete(req):
    with store.lock:
        c = classes.get(_int(req.get("id")))
        if c is None or c["owner"] != req.userid:
            return fail("只有班级的老师可以解散班级")
        del classes[c["id"]]
        for jid in [j for j, job in jobs.items() if job["classid"] == str(c["id"])]:
            del jobs[jid]
    return ok()


@route(GA, "classInfo", "exitClass")
def class_exit(req):
    with store.lock:
        c = classes.get(_int(req.get("id")))
        if c is None or req.userid not in c["members"]:
            return fail("不在该班级中")
        c["members"].remove(req.userid)
    return ok()


@route(GA, "userInfo", "updateUserInfo", when=lambda r: "brief" in r.content)
def update_brief(req):
    with store.lock:
        for c in classes.values():
            if c["owner"] == req.userid:
                c["brief"] = str(req.get("brief"))
    return user.update_user_info(req)


# ---------------------------------------------------------------- exercises
def _exercise(textkey):
    uri, _, n = str(textkey).rpartition("#")
    point = solve.catalogue()["points"].get(uri)
    if point is None or not n.isdigit() or int(n) >= len(point["exercises"]):
        return None
    ex = point["exercises"][int(n)]
    return {"textkey": textkey, "TextDescription": ex["TextDescription"], "stemtype": ex["stemtype"],
            "difficultlevel": ("easy", "normal", "hard")[int(n) % 3]}


def _point_lessons(req):
    """[(uri, name, text, exercises)] of the knowledge points named in kgnodes."""
    points = solve.catalogue()["points"]
    out = []
    for uri in atlas.kgnodes(req):
        for p in atlas._points(uri):
            exercises = [_exercise("%s#%d" % (p, i)) for i in range(len(points[p]["exercises"]))]
            out.append((p, points[p]["name"], points[p]["name"] + "：" + points[p].get("kgContent", ""), exercises))
    return out


@route(PT, subcmd="personalClassLesson")
def class_lesson(req):
    lessons = _point_lessons(req)
    if not lessons:
        return fail("请选择知识点")
    return ok(content={"uriLessonList": [{"uri": u, "lesson": {"kgContent": text, "exercises": ex}}
                                         for u, _, text, ex in lessons], "cause": ""})


@route(PT, subcmd="personalClassJob")
def class_job_exercises(req):
    lessons = _point_lessons(req)
    if not lessons:
        return fail("请选择知识点")
    return ok(content={"result": [{"uri": u, "kgContent": text, "exercises": ex} for u, _, text, ex in lessons],
                       "cause": ""})


# ---------------------------------------------------------------- lesson file and records
def _pdf(lines):
    """A one-page PDF of the lines (Chinese through the standard STSong-Light CJK font)."""
    text = "BT /F1 12 Tf 40 800 Td 16 TL " + " ".join(
        "<%s> Tj T*" % line.encode("utf-16-be").hex() for line in lines) + " ET"
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts "
            "[<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo "
            "<< /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 6 0 R >>] >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text),
            "<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] "
            "/ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>"]
    out, offsets = b"%PDF-1.4\n", []
    for i, o in enumerate(objs):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i + 1, o)).encode("latin-1")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)).encode()
    out += "".join("%010d 00000 n \n" % o for o in offsets).encode()
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)).encode()
    return out


@route(PT, subcmd="personalClassLessonDownload")
def lesson_download(req):
    points = solve.catalogue()["points"]
    chosen = [u for u in req.get("uriLessonList") or [] if isinstance(u, dict) and u.get("uri") in points]
    if not chosen:
        return fail("没有可生成的课件")
    lines, n = [], 0
    for u in chosen:
        lines.append(points[u["uri"]]["name"])
        for key in u.get("exercises") or []:
            ex = _exercise(key)
            if ex:
                n += 1
                lines.append("%d. %s" % (n, ex["TextDescription"].replace("{\u9f17}", "____")))
    url = store.put_file(_pdf(lines), "pdf", "application/pdf")
    with store.lock:
        records.setdefault(req.userid, []).insert(0, {
            "title": "、".join(points[u["uri"]]["name"] for u in chosen), "time": time.strftime("%Y-%m-%d %H:%M"),
            "kgnodes": json.dumps([u["uri"] for u in chosen], ensure_ascii=False), "lessonUrl": url})
    return ok(content={"lessonUrl": url, "cause": ""})


@route(PT, subcmd="getPersonalClassLessonList")
def lesson_records(req):
    return ok(content={"result": list(records.get(req.userid, [])), "cause": ""})


# ---------------------------------------------------------------- homework
@route(PT, subcmd="savePersonalClassJob")
def save_job(req):
    keys = [k for k in req.get("textkey") or [] if _exercise(k)]
    ids = [str(c) for c in req.get("classid") or [] if _int(c) in classes and classes[_int(c)]["owner"] == req.userid]
    if not keys or not ids:
        return fail("请选择题目和班级")
    made = []
    with store.lock:
        for cid in ids:
            jid = next(_job_ids)
            jobs[jid] = {"jobid": jid, "jobname": str(req.get("jobname", "")), "classid": cid, "textkey": keys,
                         "starttime": int(req.get("starttime") or time.time() * 1000),
                         "endtime": int(req.get("endtime") or 0), "answers": {}}
            made.append(jid)
    return ok(content={"jobid": made, "msg": "发布成功", "cause": ""})


def _job(req):
    return jobs.get(_int(req.get("jobid")))


def _job_info(job, userid):
    answer = job["answers"].get(userid, {})
    return ok(content={"result": [{"jobid": job["jobid"], "jobname": job["jobname"],
                                   "exercises": [_exercise(k) for k in job["textkey"]],
                                   "answerinfo": answer.get("answerinfo", []),
                                   "finshstatus": answer.get("finshstatus", 0)}], "cause": ""})


@route(PT, subcmd="getPersonalClassJob")
def teacher_job(req):
    job = _job(req)
    return _job_info(job, "") if job else fail("作业不存在")


@route(PT, subcmd="getPersonalStudentJobInfo")
def teacher_student_job(req):
    job = _job(req)
    return _job_info(job, str(req.get("studentuserid", ""))) if job else fail("作业不存在")


@route(PT, subcmd="getPersonalStudentJobList")
def student_job_list(req):
    job = _job(req)
    c = classes.get(_int(req.get("classid")))
    if job is None or c is None:
        return fail("作业不存在")
    out = []
    for uid in c["members"]:
        u = store.user(uid) or {}
        out.append({"userid": uid, "jobid": job["jobid"], "username": u.get("nickname", uid),
                    "userHeadPortrait": u.get("headPortrait", "null"),
                    "finshstatus": job["answers"].get(uid, {}).get("finshstatus", 0)})
    return ok(content={"result": out, "cause": ""})


@route(PS, subcmd="getPersonalJobInfo")
def student_job(req):
    job = _job(req)
    return _job_info(job, req.userid) if job else fail("作业不存在")


@route(PS, subcmd="updatePersonalJobInfo")
def student_submit(req):
    job = _job(req)
    if job is None:
        return fail("作业不存在")
    c = classes.get(_int(job["classid"]))
    if c is None or req.userid not in c["members"]:
        return fail("不在该班级中")
    fields = req.get("updatefields") or {}
    with store.lock:
        job["answers"][req.userid] = {"finshstatus": fields.get("finshstatus", 1),
                                      "answerinfo": fields.get("answerinfo") or []}
    return ok(content={"msg": "作业提交成功", "cause": ""})
