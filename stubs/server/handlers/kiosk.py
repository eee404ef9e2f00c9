"""Backend stand-in handlers for the evaluation kiosk (review/pingceji): the scanner, the grading of
scanned pages, answer sheets and phone photos over the WebSocket (with scores), the QR code a phone
scans, answer-sheet templates, the graded exams and the class/student reports built from them.

- scannerImg: the pages waiting in the scanner folder (env STANDIN_SCANNER_DIR, default
  <cwd>/target/scanner; a run puts page images there) are handed to the kiosk's Download folder
  (env STANDIN_DOWNLOAD_DIR, default /mnt/sdcard/Download, where the app reads them) and their scanner
  paths are returned ("D:\\scanService\\image\\<name>", the app keeps the name). No page: 500.
- Grading (WebSocket CorrectExercise with extend "1212" and correctAll false, as the kiosk sends it):
  each page is split into two bands, each one question read and corrected as handlers/correct.py does
  (GET /debug/correct?text=&answer= names what the next question shows); a question is worth
  100 / (questions of the exam) points, "correctscore" is the percentage earned (OK 100, OKANDERROR 50,
  else 0). Replies: layoutjson (+originalimgpath, testpaperinfo, userinfo), per question
  sectionprocedurejson and sectionjson, then suitejson. No reading of names can be had: the paper of a
  scan's k-th student (pages in scan order, two images each, an answer sheet's pages together) is the
  k-th student of the teacher's kiosk class (created as needed); a phone photo is its sender's. The exam
  is the answer sheet's papertype, else the day's evaluation.
- addInfoToExamination stores the graded exam the app sends back (its userinfo, testpaperinfo and
  questions); evaluationClassCorrectHistory,
  evaluationScoreSort, evaluationQueryClassStudent, evaluationHistory, aloneExaminationCorrect and
  examinationPersonalStudy answer from the stored exams.
- usercreateQRcore: a QR code (PNG, base64) of {"uuid","userid","ip"}, made by the small encoder
  below; userUploadImg (a phone's photo for that socket) is relayed by handlers/camera.py, after the
  sender is noted here.
- addvisiontemplate stores an answer-sheet template; selectvisiontemplate returns the named one, else
  the latest stored (the app saves and asks under different fixed names)."""
import base64
import hashlib
import os
import shutil
import struct
import time
import zlib

from server import route, ws_route, ok, fail, store
from handlers import camera, correct

GA, CE, PS, PT = "GeneralAddvalue", "CorrectExercise", "PersonalStudent", "PersonalTeacher"
BANDS = 2                                   # questions per page
scanned = store.table("kioskScanned")       # sha1 of a page handed out -> its position in its scan
uploads = store.table("kioskUploads")       # sha1 of a phone photo -> the sender's userid
classes = store.table("kioskClasses")       # teacher userid -> {"classid", "className", "students": []}
gradings = store.table("kioskGradings")     # grading session id -> {"urls"}
exams = store.table("kioskExams")           # suiteSessionid -> stored exam
templates = store.table("kioskTemplates")   # templatename -> template


def _now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def _sha(data):
    return hashlib.sha1(data).hexdigest()


def _bytes(b64):
    try:
        return base64.b64decode("".join((b64 or "").split()))
    except ValueError:
        return b""


# ---------------------------------------------------------------- scanner
@route(GA, "scannerImg")
def scanner_img(req):
    src = os.environ.get("STANDIN_SCANNER_DIR") or os.path.join(os.getcwd(), "target", "scanner")
    dst = os.environ.get("STANDIN_DOWNLOAD_DIR") or "/mnt/sdcard/Download"
    names = sorted(n for n in os.listdir(src) if os.path.isfile(os.path.join(src, n))) if os.path.isdir(src) else []
    if not names:
        return fail("扫描仪中没有纸张")
    os.makedirs(dst, exist_ok=True)
    with store.lock:
        for i, n in enumerate(names):
            shutil.move(os.path.join(src, n), os.path.join(dst, n))
            with open(os.path.join(dst, n), "rb") as f:
                scanned[_sha(f.read())] = i
    return ok(content={"filePaths": ["D:\\scanService\\image\\" + n for n in names], "cause": ""})


# ---------------------------------------------------------------- students
def _class_of(teacher):
    if teacher not in classes:
        cid = store.new_id("class")
        classes[teacher] = {"classid": cid, "className": "评测%s班" % cid[-2:], "students": []}
    return classes[teacher]


def _student(teacher, pages, per_student):
    """The student whose paper these page bytes are (see the module's description)."""
    cls = _class_of(teacher)
    students = cls["students"]
    for data in pages:
        phone = uploads.get(_sha(data))
        if phone:
            for s in students:
                if s["userid"] == phone:
                    return s
            user = store.user(phone) or {}
            s = {"userid": phone, "studentName": user.get("nickname") or phone,
                 "studentId": user.get("phoneNumber") or phone}
            students.append(s)
            return s
    seen = [scanned[_sha(d)] for d in pages if _sha(d) in scanned]
    k = min(seen) // per_student if seen else len(students)
    while len(students) <= k:
        n = len(students) + 1
        students.append({"userid": store.new_id("stu"), "studentName": "学生%d" % n,
                         "studentId": "%s%02d" % (cls["classid"][-2:], n)})
    return students[k]


# ---------------------------------------------------------------- grading
def _is_kiosk(req):
    return req.extend == "1212" and req.get("correctAll") is not True and req.get("papers") is not None


@ws_route(CE, cmd="", subcmd="", when=_is_kiosk)
def grade(req):
    papers = [p for p in req.get("papers") or [] if isinstance(p, dict)]
    suites, urls, pages, questions = [], [], [], []
    for paper in papers:
        url, w, h = correct._read(paper)
        if url:
            urls.append(url)
            pages.append(store.file_for_url(url))
        if w < correct.MIN_SIDE or h < correct.MIN_SIDE:
            suites.append({"code": 500, "cause": "识别或layout解析数据为null"})
            continue
        sections = []
        for b in range(BANDS):
            top, bottom = h * b // BANDS, h * (b + 1) // BANDS
            page = correct._next_page(paper.get("base64img", "") + str(b))
            answer = [{"askanswer": [{"text": page["answer"], "loc": [0, (top + bottom) // 2, w, bottom]}]}] \
                if page.get("answer") else []
            sections.append({"sectionindex": len(questions), "sectionloc": [0, top, w, bottom], "recognizeresult": True,
                             "stem": {"text": page["text"], "ask": [], "stemloc": [0, top, w, (top + bottom) // 2]},
                             "answer": answer})
            questions.append(sections[-1])
        suites.append({"paperloc": [0, 0, w, h], "sections": sections})
    if not questions:
        return fail("识别或layout解析数据为null", finish=True, originalimgpath=urls)
    with store.lock:
        per_student = 2 if len(papers) == 1 and papers[0].get("papertype") in ("A4", "", None) else len(papers)
        student = _student(req.userid, pages, per_student)
        cls = _class_of(req.userid)
        papertype = papers[0].get("papertype") or "A4"
        gradings[req.sessionid] = {"urls": urls}
    exam = papertype if papertype != "A4" else time.strftime("%Y-%m-%d") + "评测"
    layout = {"suites": suites, "userinfo": dict(student),
              "testpaperinfo": {"examinationName": exam, "classid": cls["classid"], "className": cls["className"],
                                "papertype": papertype}}
    req.send(ok(content={"layoutjson": layout, "originalimgpath": urls}))
    worth = 100 // len(questions)
    results = {}
    for i, q in enumerate(questions):
        time.sleep(0.1)   # one message at a time: the app handles each on its own thread
        sec = correct.correct_section(req, q, i, "correctAnswer")
        sec.update(sectionscore=worth, correctscore={"OK": 100, "OKANDERROR": 50}.get(sec["matchresult"], 0))
        results[i] = sec
        if "solveprocedure" in sec:
            req.send(ok(content={"sectionprocedurejson": {"sectionindex": i, "solveprocedure": sec["solveprocedure"]}}))
        req.send(ok(content={"sectionjson": sec}))
    time.sleep(0.1)
    return ok(content={"suitejson": {str(i): {"sectionjson": r} for i, r in results.items()}})


@route(PS, subcmd="addInfoToExamination")
def add_info_to_examination(req):
    cj = req.get("correctJson")
    if not isinstance(cj, dict) or not isinstance(cj.get("userinfo"), dict) or not isinstance(cj.get("testpaperinfo"), dict):
        return fail("批改结果不完整")
    secs = [cj[k]["sectionjson"] for k in sorted((k for k in cj if k.isdigit()), key=int)
            if isinstance(cj[k], dict) and isinstance(cj[k].get("sectionjson"), dict)]
    steam = [{"steamNum": str(i + 1), "stemscore": s.get("sectionscore", 0),
              "correctScore": s.get("sectionscore", 0) * s.get("correctscore", 0) // 100,
              "matchresult": s.get("matchresult"), "text": s.get("textkey", "")} for i, s in enumerate(secs)]
    user, paper = cj["userinfo"], cj["testpaperinfo"]
    sid = req.sessionid or store.new_id("exam")
    with store.lock:
        exams[sid] = {"suiteSessionid": sid, "teacherid": cj.get("teacherid") or req.userid,
                      "classid": paper.get("classid"), "className": paper.get("className"),
                      "examinationName": paper.get("examinationName"), "userid": user.get("userid"),
                      "studentName": user.get("studentName"), "studentId": user.get("studentId"),
                      "creatTime": _now(), "imgPath": cj.get("imgPath"),
                      "images": gradings.get(sid, {}).get("urls") or [cj.get("imgPath")],
                      "steam": steam, "examinationScore": sum(s["correctScore"] for s in steam)}
    return ok(sid)


# ---------------------------------------------------------------- reports
def _exams(**match):
    return sorted((e for e in exams.values() if all(e.get(k) == v for k, v in match.items())),
                  key=lambda e: e["creatTime"], reverse=True)


@route(PT, subcmd="evaluationClassCorrectHistory")
def class_correct_history(req):
    match = {"teacherid": req.get("teacherid") or req.userid}
    if req.get("classid"):
        match["classid"] = req.get("classid")
    rows = {}
    for e in _exams(**match):
        if req.get("startTime") and e["creatTime"] < req.get("startTime") or \
                req.get("endTime") and e["creatTime"] > req.get("endTime"):
            continue
        row = rows.setdefault((e["classid"], e["examinationName"]), {
            "examinationName": e["examinationName"], "classid": e["classid"], "className": e["className"],
            "creatTime": e["creatTime"], "students": set()})
        row["students"].add(e["userid"])
    result = [dict({k: v for k, v in r.items() if k != "students"}, studentNum=str(len(r["students"])))
              for r in rows.values()]
    return ok(content={"result": result, "cause": ""})


def _latest_per_student(exs):
    seen = {}
    for e in exs:   # latest first
        seen.setdefault(e["userid"], e)
    return list(seen.values())


@route(PT, subcmd="evaluationScoreSort")
def score_sort(req):
    if not req.get("classid"):
        return fail("班级为空")
    exs = _latest_per_student(_exams(classid=req.get("classid"), examinationName=req.get("examinationName")))
    exs.sort(key=lambda e: e["examinationScore"], reverse=True)
    return ok(content={"contextInfo": [{"studentName": e["studentName"], "score": str(e["examinationScore"]),
                                        "userid": e["userid"]} for e in exs], "cause": ""})


@route(PT, subcmd="evaluationQueryClassStudent")
def class_students(req):
    """The students with graded exams in the class (of the examination, when one is named)."""
    match = {"classid": req.get("classId") or req.get("classid")}
    if not match["classid"]:
        return fail("班级为空")
    if req.get("examinationName"):
        match["examinationName"] = req.get("examinationName")
    students = sorted(({"userid": e["userid"], "studentName": e["studentName"], "studentId": e["studentId"]}
                       for e in _latest_per_student(_exams(**match))), key=lambda s: s["studentId"])
    return ok(content={"contextInfo": students, "results": students, "cause": ""})


@route(PS, subcmd="evaluationHistory")
def evaluation_history(req):
    uid = req.get("userid")
    if not uid:
        return fail("学生为空")
    return ok(content={"contextInfo": [{k: e[k] for k in ("suiteSessionid", "examinationName", "creatTime",
                                                          "className", "examinationScore")}
                                       for e in _exams(userid=uid)], "cause": ""})


@route(PS, subcmd="aloneExaminationCorrect")
def alone_examination_correct(req):
    e = exams.get(req.get("suiteSessionid"))
    if e is None:
        return fail("没有该次评测")
    return ok(content={"steam": e["steam"], "imgPath": e["imgPath"], "images": e["images"],
                       "examinationScore": str(e["examinationScore"]), "className": e["className"],
                       "examinationName": e["examinationName"], "cause": ""})


@route(PS, subcmd="examinationPersonalStudy")
def personal_study(req):
    e = exams.get(req.get("suiteSessionid"))
    if e is None:
        return fail("没有该次评测")
    points = {}
    for s in e["steam"]:
        _, point = correct._point_of(s["text"])
        name = point["name"] if point else "第%s题" % s["steamNum"]
        got = points.setdefault(name, [0, 0])
        got[0] += s["correctScore"]
        got[1] += s["stemscore"]
    kg = [{"predicate": n, "averMastery": "%d%%" % (100 * a // b if b else 0)} for n, (a, b) in points.items()]
    return ok(content={"studyStatistics": {"kgNode": kg}, "cause": ""})


# ---------------------------------------------------------------- answer-sheet templates
@route(CE, "addvisiontemplate", path="/app/mathPresentInteractorApi")
def add_template(req):
    stems, patterns, name = req.get("stemimages"), req.get("patternimages"), req.get("templatename")
    if not name or not isinstance(stems, list) or not stems or not isinstance(patterns, list) or not patterns:
        return fail("请扫描试卷和答题卡")
    papers = [{"index": p.get("index", i), "imgPath": store.put_base64_image(p.get("base64img", ""))}
              for i, p in enumerate(patterns)]
    with store.lock:
        templates[name] = {"templatename": name, "creatTime": _now(), "stamp": time.time(),
                           "stemimages": [{"index": s.get("index", i), "imgPath": store.put_base64_image(s.get("base64img", ""))}
                                          for i, s in enumerate(stems)],
                           "patternimages": papers, "patterndata": {"papers": papers}}
    return ok(name)


@route(CE, "selectvisiontemplate", path="/app/mathPresentInteractorApi")
def select_template(req):
    t = templates.get(req.get("templatename")) or max(templates.values(), key=lambda t: t["stamp"], default=None)
    if t is None:
        return fail("没有答题卡模板")
    return ok(content=dict({k: v for k, v in t.items() if k != "stamp"}, cause=""))


# ---------------------------------------------------------------- the QR code and the phone's photo
@route(GA, "userUploadImg", when=lambda r: True)
def upload(req):
    """Notes the sender of a phone photo (?userid=), then relays it as handlers/camera.py does."""
    if req.get("img") and req.query.get("userid"):
        uploads[_sha(_bytes(req.get("img")))] = req.query["userid"]
    return camera.upload(req)


@route(GA, "usercreateQRcore")
def create_qr(req):
    uuid, userid, ip = req.get("uuid"), req.get("userid"), req.get("ip")
    if not uuid or not userid or not ip:
        return fail("缺少连接信息")
    text = '{"uuid":"%s","userid":"%s","ip":"%s"}' % (uuid, userid, ip)
    return ok(content={"qrcode": base64.b64encode(qr_png(text.encode("utf-8"))).decode(), "cause": ""})


# A QR code encoder (byte mode, error correction level L, versions 1-6, the mask of least penalty).
_EC = {1: (19, 7, 1), 2: (34, 10, 1), 3: (55, 15, 1), 4: (80, 20, 1), 5: (108, 26, 1), 6: (136, 18, 2)}


def _gf_mul(x, y):
    z = 0
    for i in reversed(range(8)):
        z = (z << 1) ^ ((z >> 7) * 0x11D)
        z ^= ((y >> i) & 1) * x
    return z


def _rs(data, degree):
    div, root = [0] * (degree - 1) + [1], 1
    for _ in range(degree):
        for j in range(degree):
            div[j] = _gf_mul(div[j], root) ^ (div[j + 1] if j + 1 < degree else 0)
        root = _gf_mul(root, 2)
    rem = [0] * degree
    for b in data:
        f = b ^ rem.pop(0)
        rem.append(0)
        rem = [r ^ _gf_mul(c, f) for r, c in zip(rem, div)]
    return rem


def qr_matrix(data):
    ver = next(v for v in _EC if _EC[v][0] - 2 >= len(data))   # StopIteration: too long
    ndata, necc, nblocks = _EC[ver]
    bits = "0100" + format(len(data), "08b") + "".join(format(b, "08b") for b in data)
    bits += "0" * min(4, ndata * 8 - len(bits))
    bits += "0" * (-len(bits) % 8)
    words = [int(bits[i:i + 8], 2) for i in range(0, len(bits), 8)]
    words += [0xEC, 0x11] * ((ndata - len(words)) // 2) + [0xEC] * ((ndata - len(words)) % 2)
    per = ndata // nblocks
    blocks = [words[i * per:(i + 1) * per] for i in range(nblocks)]
    eccs = [_rs(b, necc) for b in blocks]
    stream = [b[i] for i in range(per) for b in blocks] + [e[i] for i in range(necc) for e in eccs]
    n = 17 + 4 * ver
    return min((_place(stream, ver, n, mask) for mask in range(8)), key=_penalty)


_MASKS = [lambda x, y: (x + y) % 2 == 0, lambda x, y: y % 2 == 0, lambda x, y: x % 3 == 0,
          lambda x, y: (x + y) % 3 == 0, lambda x, y: (x // 3 + y // 2) % 2 == 0,
          lambda x, y: x * y % 2 + x * y % 3 == 0, lambda x, y: (x * y % 2 + x * y % 3) % 2 == 0,
          lambda x, y: ((x + y) % 2 + x * y % 3) % 2 == 0]


def _place(stream, ver, n, mask):
    """The symbol of these codewords drawn with one of the eight masks."""
    m = [[False] * n for _ in range(n)]
    fn = [[False] * n for _ in range(n)]

    def put(x, y, dark):
        m[y][x], fn[y][x] = dark, True
    for i in range(n):
        put(6, i, i % 2 == 0)
        put(i, 6, i % 2 == 0)
    for cx, cy in ((3, 3), (n - 4, 3), (3, n - 4)):
        for dy in range(-4, 5):
            for dx in range(-4, 5):
                if 0 <= cx + dx < n and 0 <= cy + dy < n:
                    put(cx + dx, cy + dy, max(abs(dx), abs(dy)) not in (2, 4))
    if ver > 1:
        for dy in range(-2, 3):
            for dx in range(-2, 3):
                put(n - 7 + dx, n - 7 + dy, max(abs(dx), abs(dy)) != 1)
    fmt = 1 << 3 | mask   # level L
    rem = fmt
    for _ in range(10):
        rem = (rem << 1) ^ ((rem >> 9) * 0x537)
    f = ((fmt << 10) | rem) ^ 0x5412
    bit = [(f >> i) & 1 == 1 for i in range(15)]
    for i in range(6):
        put(8, i, bit[i])
    put(8, 7, bit[6])
    put(8, 8, bit[7])
    put(7, 8, bit[8])
    for i in range(9, 15):
        put(14 - i, 8, bit[i])
    for i in range(8):
        put(n - 1 - i, 8, bit[i])
    for i in range(8, 15):
        put(8, n - 15 + i, bit[i])
    put(8, n - 8, True)
    i, right = 0, n - 1
    while right >= 1:
        if right == 6:
            right = 5
        for vert in range(n):
            for j in range(2):
                x = right - j
                y = n - 1 - vert if ((right + 1) & 2) == 0 else vert
                if not fn[y][x]:
                    if i < len(stream) * 8:
                        m[y][x] = (stream[i >> 3] >> (7 - (i & 7))) & 1 == 1
                        i += 1
                    m[y][x] ^= _MASKS[mask](x, y)
        right -= 2
    return m


def _penalty(m):
    """The standard's penalty of a symbol (runs, 2x2 blocks, finder-like patterns, dark balance)."""
    n, score = len(m), 0
    for line in [r for r in m] + [[m[y][x] for y in range(n)] for x in range(n)]:
        run = 1
        for i in range(1, n + 1):
            if i < n and line[i] == line[i - 1]:
                run += 1
                continue
            score += run - 2 if run >= 5 else 0
            run = 1
        s = "0000" + "".join("1" if v else "0" for v in line) + "0000"
        score += 40 * sum(s.startswith(p, i) for i in range(len(s)) for p in ("10111010000", "00001011101"))
    score += 3 * sum(m[y][x] == m[y][x + 1] == m[y + 1][x] == m[y + 1][x + 1] for y in range(n - 1) for x in range(n - 1))
    dark = sum(map(sum, m))
    return score + 10 * ((abs(dark * 20 - n * n * 10) + n * n - 1) // (n * n) - 1)


def qr_png(data, scale=8, quiet=4):
    m = qr_matrix(data)
    side = (len(m) + 2 * quiet) * scale
    rows = []
    for y in range(side):
        my = y // scale - quiet
        rows.append(b"\x00" + bytes(0 if 0 <= my < len(m) and 0 <= x // scale - quiet < len(m) and m[my][x // scale - quiet]
                                    else 255 for x in range(side)))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", side, side, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))
