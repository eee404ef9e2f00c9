"""Backend stand-in handler for the phone's QR upload (GeneralAddvalue cmd userUploadImg): the photo
CropActivity posts is relayed to the kiosk's socket /websocket/{uuid}/{userid} named in the QR code,
as {"resultcode":"200","content":{"img": <base64>}}."""
from server import route, push, ok, fail


@route("GeneralAddvalue", "userUploadImg")
def upload(req):
    if not req.get("img"):
        return fail("图片为空")
    n = push(req.get("uuid"), req.get("userid"), ok(content={"img": req.get("img")}))
    return ok(n) if n else fail("扫码页面已关闭")
