/*
 * Each public share method wraps one media object (text, image or web page) in a WXMediaMessage
 * and passes it to send. send builds a SendMessageToWX.Req with a transaction id and a target
 * scene and returns sendReq's result. A true result means WeChat accepted the request, not that
 * sharing finished; the outcome arrives later in WXEntryActivity.onResp. Picture and page
 * thumbnails are scaled to THUMB_SIZE.
 */
package com.ralvirix.review.wxapi.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/** Shares text, a picture or a web page through WeChat. scene 0 = chat, 1 = timeline. */
public class WeChatShareUtils {
    /**
     * Side in pixels of the square thumbnail. createScaledBitmap does not keep the aspect ratio,
     * so a 600×300 picture becomes a stretched 150×150.
     */
    private static final int THUMB_SIZE = 150;
    private final IWXAPI api;
    private final Context context;

    public WeChatShareUtils(IWXAPI api, Context context) {
        this.api = api;
        this.context = context;
    }

    /** True when the installed WeChat can share to the timeline. */
    public boolean isSupportWX() {
        // A null api gives false instead of throwing. The installed WeChat's API level is compared
        // with the SDK's level for timeline support.
        return api != null && api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    public boolean shareText(String text, int scene) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage msg = new WXMediaMessage(textObject);
        // The same text is also used as the description.
        msg.description = text;
        return send("text", msg, scene);
    }

    public boolean sharePic(Bitmap bitmap, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // The full bitmap goes in the image object; only the thumbnail is shrunk.
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        return send("img", msg, scene);
    }

    public boolean shareUrl(String url, String title, Bitmap thumb, String description, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // The thumbnail is optional; without one the message has no thumb image.
        if (thumb != null) {
            msg.setThumbImage(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
        }
        return send("webpage", msg, scene);
    }

    private boolean send(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The id is the type prefix followed by the current millisecond clock, for example "img"
        // plus that number, so shares made in different milliseconds get different ids.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        // Only 1 selects the timeline; 0 and any other value send to a chat session.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }
}
