"""Backend stand-in handlers for the start flow and the user requests (GeneralAddvalue cmd userInfo /
userStatus): app version and its package, tourist accounts and their daily quota, verification codes, register,
login, password reset, profile and avatar changes. Everything answers from the in-memory store."""
import io
import random
import time
import zipfile

import server
from server import route, get, fail, store

GA = "GeneralAddvalue"
TOURIST_DAILY_QUOTA = 3   # corrections/solutions a tourist may run per day

# The version the stand-in publishes; /debug/version changes it (a forced update: versionNum "2").
VERSION = {"versionName": "1.0.56.9", "versionNum": "1",
           "content": "1.0.56.9\n1. 拍照批改与解题\n2. 错题本与学习历史"}

accounts = store.table("accounts")        # phoneNumber -> {"userId", "password"}
codes = store.table("verifyCode")          # phoneNumber -> code last issued
quota = store.table("touristQuota")        # (userId, day) -> uses left
# Fields updateUserInfo never changes (they have their own requests).
FIXED = {"cmd", "type", "userid", "userId", "password", "phoneNumber", "permissions", "headPortrait", "userStatus"}


def _new_user(permissions, phone=""):
    uid = store.new_id()
    user = {"userId": uid, "nickname": ("游客" if permissions == "Tourist" else "用户") + uid[-4:],
            "permissions": permissions, "grade": "七年级上册", "headPortrait": "null",
            "userStatus": [{"status": "0"}], "school": "", "sex": "男", "phoneNumber": phone}
    store.users[uid] = user
    return user


def _check_code(phone, code):
    return bool(phone) and codes.get(phone) is not None and codes.get(phone) == str(code)


def _account_user(phone, tourist_id):
    """Creates the account of phone: the tourist record the app sends (its history stays) or a new one."""
    user = store.user(tourist_id)
    if user is None or user.get("permissions") != "Tourist":
        user = _new_user("User", phone)
    user["permissions"], user["phoneNumber"] = "User", phone
    accounts[phone] = {"userId": user["userId"], "password": None}
    return user


@route(GA, "androidVersion", "get")
def android_version(req):
    return dict(VERSION, ip=server.HOST, testIp=server.HOST)


@get("/debug/version")
def set_version(req):
    """Publishes another app version (tests of the update dialog): ?versionName=&versionNum=&content="""
    for k in ("versionName", "versionNum", "content"):
        if k in req.query:
            VERSION[k] = req.query[k]
    return VERSION


def _package():
    """An unsigned zip made here: not signed like the app, so its signature check refuses it. Over 1 MiB,
    since the download's progress counts whole MiB."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_STORED) as z:
        z.writestr("AndroidManifest.xml", "com.ralvirix.review " + VERSION["versionName"])
        z.writestr("assets/padding", bytes(1024 * 1024 + 1024))
    return out.getvalue()


@get("/courseware/file/app.apk")
def app_package(req):
    """The new version's package, which the forced update downloads (setting update.host)."""
    return _package()


@route(GA, "userInfo", "userTourist")
def user_tourist(req):
    with store.lock:
        return _new_user("Tourist")


def _left(uid):
    return quota.setdefault((uid, time.strftime("%Y-%m-%d")), TOURIST_DAILY_QUOTA)


@route(GA, "userInfo", "getUserTouristNum")
def tourist_num(req):
    with store.lock:
        return _left(req.userid)


@route(GA, "userInfo", "reduceTouristNum")
def reduce_tourist_num(req):
    """Sent by ViewMethod.reduceTouristNum when a tourist's correction/solution finishes."""
    with store.lock:
        left = _left(req.userid)
        if left <= 0:
            return fail("体验次数已用完", data=0)
        quota[(req.userid, time.strftime("%Y-%m-%d"))] = left - 1
        return left - 1


@route(GA, "userInfo", "getVerificationCode")
def verification_code(req):
    phone = req.get("phoneNumber", "")
    if not phone:
        return fail("手机号为空")
    codes[phone] = "%06d" % random.randint(0, 999999)
    return "验证码已发送"


@get("/debug/code")
def debug_code(req):
    """No SMS can be sent: the last code issued for ?phone= is readable here (for tests)."""
    return codes.get(req.query.get("phone", ""), "")


@route(GA, "userInfo", "register")
def register(req):
    phone, code = req.get("phoneNumber", ""), req.get("verifyCode", "")
    with store.lock:
        if phone in accounts:
            return fail("该手机号已注册")
        if not _check_code(phone, code):
            return fail("验证码错误")
        del codes[phone]
        user = _account_user(phone, req.get("userid", ""))
        accounts[phone]["password"] = req.get("password")
        return user


@route(GA, "userInfo", "findPassword")
def find_password(req):
    phone = req.get("phoneNumber", "")
    with store.lock:
        if phone not in accounts:
            return fail("该手机号未注册")
        if not _check_code(phone, req.get("verifyCode", "")):
            return fail("验证码错误")
        del codes[phone]
        accounts[phone]["password"] = req.get("password")
        return "修改成功"


@route(GA, "userInfo", "userLogin")
def user_login(req):
    phone = req.get("phoneNumber", "")
    with store.lock:
        acc = accounts.get(phone)
        if req.get("loginType") == "verifyCode":
            if not _check_code(phone, req.get("verifyCode", "")):
                return fail("验证码错误")
            del codes[phone]
            # a code login of a new number opens its account (password login is for registered users)
            return store.user(acc["userId"]) if acc else _account_user(phone, req.get("userid", ""))
        if acc is None or acc["password"] is None or acc["password"] != req.get("password"):
            return fail("手机号或密码错误")
        return store.user(acc["userId"])


@route(GA, "userInfo", "updateUserInfo")
def update_user_info(req):
    with store.lock:
        user = store.user(req.userid)
        if user is None:
            return fail("用户不存在")
        user.update({k: v for k, v in req.content.items() if k not in FIXED})
        return user


@route(GA, "userInfo", "changeHeadPortraitByUser")
def change_head_portrait(req):
    with store.lock:
        user = store.user(req.userid)
        if user is None:
            return fail("用户不存在")
        if not req.get("headPortrait"):
            return fail("头像为空")
        user["headPortrait"] = store.put_base64_image(req.get("headPortrait"))
        return user["headPortrait"]


@route(GA, "userStatus", "update")
def user_status(req):
    status = req.get("status")
    with store.lock:
        user = store.user(req.userid)
        if user is None:
            return fail("用户不存在")
        if not isinstance(status, list) or not status:
            return fail("身份为空")
        user["userStatus"] = [{"status": str(s)} for s in status]
        return user


feedback = store.table("feedback")         # id -> {"userid", "feedback"}


@route(GA, "userInfo", "problemFeedback")
def problem_feedback(req):
    """ProblemFeedbackActivity: keeps the user's problem description."""
    text = (req.get("feedback") or "").strip()
    if not text:
        return fail("反馈内容为空")
    fid = store.new_id()
    feedback[fid] = {"userid": req.userid, "feedback": text}
    return fid
