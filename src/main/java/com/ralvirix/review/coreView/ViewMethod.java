/*
 * Builds recognition and correction requests, sends them over a long-lived socket connection,
 * builds HTTP requests for the correction, explanation and history endpoints, and reshapes JSON
 * results for the front end. Each socket send starts a new thread that re-checks the connection
 * until it opens or 4000 ms pass, posts a WebSocketEvent on timeout, and otherwise sends a message
 * wrapped by MathMsgHeadUtils.createAppMsg. The Request builders join RequestAddress.urlPath with
 * an endpoint path when they are called, so switchUrl must run before them for a new base to take
 * effect. The wrong-book add and delete calls wait for the HTTP reply and return an id or data
 * string, empty when anything fails.
 */
package com.ralvirix.review.coreView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.RequestAddress;
import com.ralvirix.connection.SocketCommunication;
import com.ralvirix.connection.WebSocketEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewMethod {

    /**
     * Sent as "correcttype" by recognitionSolve and recognitionCorrectList; it is private and
     * assigned nowhere else in this class, so both requests send this default.
     */
    private String correctType = "correctAnswer";// 默认批阅改错


    /**
     * Holds the result of the latest deleteErrorData call; that method clears it first and then
     * returns it.
     */
    private String deletesign = "";


    /**
     * Sets RequestAddress.urlPath from RequestAddress.url for the two listed hosts; for any other
     * url, urlPath keeps whatever value it already had.
     */
    public void switchUrl() {
        if(RequestAddress.url.equals("203.0.113.10")){
            RequestAddress.urlPath = "http://203.0.113.20:8041";
        }else if(RequestAddress.url.equals("192.168.3.30")){//测试环境
            RequestAddress.urlPath = "http://203.0.113.10:8041";
        }
    }

    /**
     * 单个识别算法
     * @param imagePath       base64图片
     * @param socketCommunication  长链接类
     * @param userid               用户id
     * @param sessionid            会话id
     * */
    public void recognitionCorrect(final String imagePath, final SocketCommunication socketCommunication, String userid, String sessionid) {


        // Runs on its own thread so the connection wait and the send stay off the caller's thread;
        // the message itself comes from makeVision, which reads the user id and uuid from the
        // socket.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Start time for the 4000 ms limit; the loop below re-checks isWebClientOpen with
                // no pause until it is open or the limit is passed.
                long currentTimeMillis = System.currentTimeMillis();
                while (true) {
                    if (socketCommunication == null) {
                        Log.e("长链接为空或已关闭", "500");
                        return;
                    }
                    if (socketCommunication.isWebClientOpen()) {//检查长连接是否可用
                        break;
                    }
                    // Timeout path: the event carries the failure text, and nothing is sent.
                    if (System.currentTimeMillis() - currentTimeMillis > 4000) {
                        EventBus.getDefault().post(new WebSocketEvent("消息发送失败"));
                        return;
                    }
                }
                String vison = makeVision(imagePath, socketCommunication);
                // sendReq reports failure as false; that case is only logged, with no event and no
                // retry.
                boolean b = socketCommunication.sendReq(vison);
                if (!b) {//发送失败
                    Log.e("服务器断开连接", "500");
                }
            }
        }).start();
    }

    /**
     * Removes newline characters from the base64 text, so that Base64 output wrapped onto several
     * lines forms one string, then wraps a single A4 jpg paper in an array; a JSONException leaves
     * the array empty.
     */
    private JSONArray makePapers(String imagePath, String imgName) {
        imagePath = imagePath.replaceAll("\\n", "");
        JSONArray array = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            object.put("base64img",imagePath);
            object.put("imagetype", "jpg");
            object.put("papertype", "A4");//表示答题卡的方式
            object.put("filename", imgName + ".jpg");//文件名
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Builds a CorrectExercise message with vision and correctAll set to true and one paper
     * holding the image string as given. On JSONException it returns the empty string, so the
     * caller then sends "".
     */
    public String makeVision(String imagePath, SocketCommunication socketCommunication) {
        JSONObject contentJson = new JSONObject();
        String jsonObject = "";
        try {
            contentJson.put("vision", true);
            contentJson.put("correctAll", true);
            // The subtype command comes from the shared AndroidConfig.processType, so its value at
            // call time decides which processing the server is asked for.
            contentJson.put("subtypecmd", AndroidConfig.processType);

            JSONObject object = new JSONObject();
            object.put("base64img", imagePath);
            object.put("imagetype", "jpg");
            object.put("papertype", "A4");//表示答题卡的方式
            // The uuid and user id come from the socket the request goes out on (the caller's).
            object.put("filename",
                    socketCommunication.getUuid() + ".jpg");//文件名
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(object);
            contentJson.put("papers", jsonArray);


            jsonObject = MathMsgHeadUtils.createAppMsg(socketCommunication.getUserid(),
                    socketCommunication.getUuid(), "CorrectExercise","1212", contentJson).toString();
        } catch (JSONException e) {
            e.printStackTrace();

        }
        // Logs the full message, including the base64 image.
        Log.e("makeVision: ", jsonObject);
        return jsonObject;
    }

    /**
     * 识别
     * 长连接直接调用
     * */
    public void recognitionSolve(final String imagePath,final SocketCommunication socketCommunication) {

        // Same wait-then-send pattern as recognitionCorrect, but the message is built inline with
        // correcttype and without correctAll.
        new Thread(() -> {
            JSONObject content = new JSONObject();
            // If building the message throws, this empty object is still what is sent, as {}.
            JSONObject jsonObject = new JSONObject();
            Log.e("recognition: ","发送。。。。");
            long currentTimeMillis = System.currentTimeMillis();
            while (true) {
                if (socketCommunication != null) {
                    // Runs on every pass of the wait loop, before the open check, so the static
                    // ViewAssemblyWebSocket.uuid is updated even when the send later times out.
                    ViewAssemblyWebSocket.uuid = socketCommunication.getUuid();
                } else {
                    Log.e("长链接为空或已关闭", "500");
                    return;
                }
                if (socketCommunication.isWebClientOpen()) {//检查长连接是否可用
                    break;
                } else {
                    if (System.currentTimeMillis() - currentTimeMillis > 4000) {
                        EventBus.getDefault().post(new WebSocketEvent("消息发送失败"));
                        return;
                    }
                }
            }
            try {
                    JSONObject pages = new JSONObject();
                    pages.put("imagetype", "jpg");
                    pages.put("filename", socketCommunication.getUuid() + ".jpg");
                    pages.put("papertype", "A4");
                    pages.put("base64img", imagePath);
                    // Index 0 of a new array, so the message always carries exactly one paper.
                    content.put("papers", new JSONArray().put(0, pages));


                content.put("vision", true);
                content.put("subtypecmd", AndroidConfig.processType);
                content.put("correcttype",correctType);


                jsonObject = MathMsgHeadUtils.createAppMsg(socketCommunication.getUserid(),
                        socketCommunication.getUuid(), "CorrectExercise",
                        "", content);

            } catch (JSONException e) {
                e.printStackTrace();

            }
            boolean b = socketCommunication.sendReq(jsonObject.toString());
            if (!b) {//发送失败
                Log.e("服务器断开连接", "500");
            }
        }).start();
    }


    /**
     * Sends several images in one message, one paper per base64 string; the message is built
     * inside the open branch, so building happens once, after the connection is up, and the loop
     * then breaks.
     */
    public void recognitionCorrectList(final JSONArray imagePath, final SocketCommunication socketCommunication) {

        new Thread(() -> {

            JSONObject content = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            Log.e("recognition: ","发送。。。。");
            long currentTimeMillis = System.currentTimeMillis();
            while (true) {
                if (socketCommunication != null) {
                    ViewAssemblyWebSocket.uuid = socketCommunication.getUuid();
                } else {
                    Log.e("长链接为空或已关闭", "500");
                    return;
                }
                if (socketCommunication.isWebClientOpen()) {//检查长连接是否可用
                    try {
                        JSONArray pageArray = new JSONArray();
                        // An empty array gives an empty papers list, which is still sent. Every
                        // paper gets the same uuid-based filename.
                        int length = imagePath.length();
                        for (int j = 0; j < length; j++) {
                            JSONObject pages = new JSONObject();
                            pages.put("imagetype", "jpg");
                            pages.put("filename", socketCommunication.getUuid() + ".jpg");
                            // Paper size is A3 only when processType is "subTypeAnalysis"; every
                            // other value, including null, gives A4.
                            if("subTypeAnalysis".equals(AndroidConfig.processType)){
                                pages.put("papertype", "A3");
                            }else{
                                pages.put("papertype", "A4");
                            }
                            // getString throws if an element cannot be read; the catch ends the
                            // building, jsonObject stays empty and {} is sent after the break.
                            pages.put("base64img", imagePath.getString(j));
                            pageArray.put(j, pages);
                        }
                        content.put("papers", pageArray);

                        content.put("vision", true);
                        content.put("subtypecmd", AndroidConfig.processType);
                        content.put("correcttype",correctType);
                        jsonObject = MathMsgHeadUtils.createAppMsg(socketCommunication.getUserid(),
                                socketCommunication.getUuid(), "CorrectExercise",
                                "", content);

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                } else {
                    // Keeps polling while at most 4000 ms have passed; at 4001 ms it posts the
                    // failure event and returns.
                    if (System.currentTimeMillis() - currentTimeMillis <= 4000) {
                        continue;
                    }
                    EventBus.getDefault().post(new WebSocketEvent("消息发送失败"));
                    return;
                }
                break;
            }
            boolean b = socketCommunication.sendReq(jsonObject.toString());
            if (!b) {//发送失败
                Log.e("服务器断开连接", "500");
            }
        }).start();
    }

    /**
     * Sends a plain JSON finish message, not wrapped by createAppMsg, on the caller's thread with
     * no waiting. Returns true only when the socket is non-null, already open, and sendReq
     * succeeds; every other path, including a JSONException, returns false.
     */
    public boolean socketFinish(String userid,String sessionid,SocketCommunication mselfSocket) {
        try {
            JSONObject json = new JSONObject();
            json.put("userid", userid);
            json.put("sessionid", sessionid);


            JSONObject content = new JSONObject();
            content.put("msgtype", "finishtype");
            content.put("finish", true);

            json.put("content", content);

            if (mselfSocket != null && mselfSocket.isWebClientOpen()) {
                boolean b = mselfSocket.sendReq(json.toString());
                if (b) {
                    Log.e("ContentValues", "socketFinish: 完成标识断开连接");
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps a photo's JPEG (quality 100) size under 2 MiB, which is 2,097,152 bytes. Below that,
     * the input Bitmap instance itself is returned. Above it, each side is scaled by 0.8 per pass,
     * for example 4000x3000 to 3200x2400 to 2560x1920, and recompressed until the size is at most
     * 2 MiB. A null input returns null.
     */
    public Bitmap makePhone(Bitmap bimapPhone) {
        Bitmap bitmap = null;
        if (bimapPhone == null) {
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bimapPhone.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bitmapBytes = baos.toByteArray();
            int length = bitmapBytes.length;

            // A size of exactly 2,097,152 goes to the else branch but fails the loop test, so the
            // bytes are decoded without any scaling.
            if (length < 2 * 1024 * 1024) {//2M以内
                bitmap = bimapPhone;
            } else {
                while (length > 2 * 1024 * 1024) {
                    baos.reset();
                    // The int cast truncates, so 999 * 0.8 gives 799; each pass scales the
                    // previous scaled bitmap, not the original.
                    bimapPhone = Bitmap.createScaledBitmap(bimapPhone, (int)
                            (bimapPhone.getWidth() * 0.8), (int) (bimapPhone.getHeight() * 0.8), true);
                    bimapPhone.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    bitmapBytes = baos.toByteArray();
                    length = bitmapBytes.length;
                    if (length < 1 * 1024 * 1024) {
                        break;
                    }
                }
                // Decodes the last compressed bytes, so this branch returns a new bitmap that has
                // gone through a JPEG encode and decode.
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
            }
        }
        return bitmap;
    }

    /**
     * 获得几何题的位置标记
     */
    public JSONObject getPageGromentyLoc(JSONArray pages) {
        // Returns {"loc": ...} from the first page whose type is "geometry". Returns null when no
        // page matches, when pages is empty, or when an earlier page lacks "type" or the match
        // lacks "loc", because the thrown exception is caught.
        JSONObject loc = new JSONObject();
        try {
            int length = pages.length();
            for (int i = 0; i < length; i++) {
                JSONObject page = pages.getJSONObject(i);
                String type = page.getString("type");
                if ("geometry".equals(type)) {
                    JSONArray jsonArray = page.getJSONArray("loc");
                    loc.put("loc", jsonArray);
                    return loc;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String showVision(JSONObject visionJson) {
        JSONObject clone = null;
        try {
            // Copying through the JSON text means removing "img" does not change the caller's
            // object; the result is the JSON text without the image.
            clone = new JSONObject(visionJson.toString());
            if (clone.has("img")) {
                clone.remove("img");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clone.toString();
    }
    /**
     * Set by makeinputJson to the last "page" array it finds; a call that finds none leaves the
     * previous value in place.
     */
    JSONArray page;
    /**
     * 组装批改发布到坐前端的json
     */
    public JSONObject makeinputJson(Map<String, JSONObject> stringJSONObjectMap, String correctType) throws JSONException {
        // Combines the "vision" entry (its img and page data) with the "app" correction result
        // into one object. The img read sits outside the try, so a missing img throws to the
        // caller.
        JSONObject returnJson = new JSONObject();
        JSONObject visionJson = stringJSONObjectMap.get("vision");
        returnJson.put("img", visionJson.getString("img"));//图片
        try {
            if (visionJson.has("testpapers")) {
                JSONArray testpapers = visionJson.getJSONArray("testpapers");
                // Only the first test paper is read.
                JSONObject testpapersJSONObject = testpapers.getJSONObject(0);
                if (testpapersJSONObject.has("topics")) {
                    JSONArray topics = testpapersJSONObject.getJSONArray("topics");
                    // Each topic that has "page" overwrites the earlier one, so the last wins: if
                    // topics 0 and 2 both have pages, topic 2's page is used.
                    for (int i = 0; i < topics.length(); i++) {
                        if (topics.getJSONObject(i).has("page")) {
                            JSONArray jsonArray = topics.getJSONObject(i).getJSONArray("page");
                            returnJson.put("page", jsonArray);
                            page = jsonArray;
                        }
                    }
                } else {
                    Log.e("", "题目无数据");
                }

            } else {
                Log.e("", "识别无内容");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        returnJson.put("correctType", correctType);
        JSONObject visionByCorrectJson = stringJSONObjectMap.get("app");
        // correctJson is added only when the "app" entry exists and its resultcode reads as "200";
        // otherwise the result has no correctJson key.
        if (visionByCorrectJson != null && visionByCorrectJson.has("resultcode")) {
            String code = visionByCorrectJson.getString("resultcode");
            if ("200".equals(code)) {
                JSONObject contentJson = visionByCorrectJson.getJSONObject("content");
                returnJson.put("correctJson", contentJson);

            }
        }
        return returnJson;
    }

    /**
     * 发起批改请求
     * */
    public  Request makeDisposeVisionByCorrect(Context context,JSONObject jsonObject){
        // Only builds the request; the caller executes it. The Context is set as the OkHttp tag,
        // so calls can be matched to the screen that made them.
        return new Request.Builder()
                .url(RequestAddress.urlPath + "/core/disposeVisionByCorrect")
                .post(RequestBody.create(MediaType.parse("application/json"), jsonObject.toString()))
                .tag(context)
                .build();
    }
    /**
     * 发起讲解算法
     * */
    public Request makeStepToReviewBySystem(Context context,JSONObject inputJson) throws JSONException {
        // Exactly one of the two headers gets a value and the other is sent as "": with a
        // sessionid in the input, traceId carries it; without one, userId comes from the stored
        // user info, whose missing "userId" throws to the caller.
        String sessionid = "";
        String userId = "";
        if(inputJson.has("sessionid")){
            sessionid = inputJson.getString("sessionid");
        }else{
            userId = UserCommon.getUserInfo(context).getString("userId");
        }
        return new Request.Builder()
                .url(RequestAddress.urlPath + "/core/stepToReviewBySystem")
                .post(RequestBody.create(MediaType.parse("application/json"),
                        inputJson.toString()))
                .addHeader("traceId",sessionid)
                .addHeader("userId",userId)
                .tag(context)
                .build();
    }




    /**
     * @return 对应的数字
     */
    public int getFlagNum(String nameFlag) {
        // Maps a status label to a number; a null or unknown label gets the 240 default, and "批改中"
        // and "推理中" share 990.
        int flag = 240;//默认查询中

        if ("理解中".equals(nameFlag)) {
            flag = 490;
        } else if ("过程查询中".equals(nameFlag)) {
            flag = 740;
        } else if ("批改中".equals(nameFlag) || "推理中".equals(nameFlag)) {
            flag = 990;
        }
        return flag;
    }

    /**
     * 组织调用语音或系统讲解的格式
     *
     */
    public JSONObject makeDisposeVisionByHistory(String sessionID, JSONObject jsonObject) {
        // The sessionID argument is parsed as JSON text holding img and page. stepCorrectJson is
        // placed under correctJson.stepResult, and the numeric correctType is turned into a name
        // by findCorrectType. On a JSONException the fields already put stay in the returned
        // object.
        JSONObject visionReturnJson = null;
        try {
            visionReturnJson = new JSONObject();
            JSONObject visionJson = new JSONObject(sessionID);
            if (visionJson.has("img") ) {//图片
                String img = visionJson.getString("img");
                visionReturnJson.put("img", img);

            }

               if ( visionJson.has("page")) {//历史数据
                JSONArray page = visionJson.getJSONArray("page");
                   visionReturnJson.put("page", page);
             }

                if(jsonObject.has("stepCorrectJson")){
                    JSONObject correctjSON = new JSONObject();
                    JSONObject stepJSONObject = jsonObject.getJSONObject("stepCorrectJson");
                    correctjSON.put("stepResult", stepJSONObject);
                    visionReturnJson.put("correctJson",correctjSON);
                }

            // The first element of mkujson.correctTypeArray overrides the top-level code; for
            // example correctType 1 with correctTypeArray [3] yields "lastanswer".
            if (jsonObject.has("correctType")) {//批改状态
                int correctType = jsonObject.getInt("correctType");
                if(jsonObject.has("mkujson")){
                    JSONObject mk = jsonObject.getJSONObject("mkujson");
                    if(mk != null && mk.has("correctTypeArray")){
                        JSONArray correctTypeArray = mk.getJSONArray("correctTypeArray");
                        if(correctTypeArray != null && correctTypeArray.length() > 0){
                            correctType = correctTypeArray.getInt(0);
                        }
                    }
                }
                visionReturnJson.put("correctType", findCorrectType(correctType));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return visionReturnJson;
    }


    /**
     * 1 gives "all", 2 gives "importantstep", 3 gives "lastanswer"; any other code gives the empty
     * string.
     */
    private String findCorrectType(int code) {
        String correctType = "";
        if (code == 1) {
            correctType = "all";
        } else if (code == 2) {
            correctType = "importantstep";
        } else if (code == 3) {
            correctType = "lastanswer";
        }
        return correctType;
    }

    /**
     * "all" is returned unchanged. Otherwise the first code in mku.data.correctTypeArray replaces
     * the input, but only when resultCode (camel case here, unlike resultcode elsewhere) is "200".
     * An unmapped code such as 4 returns "", not the input.
     */
    public  String repeatCorrectType(Map<String, JSONObject> stringJSONObjectMap,String correctType) {
        if(!"all".equals(correctType)){
            try {
                if(stringJSONObjectMap.containsKey("mku")){
                    JSONObject mkuJSONObject = stringJSONObjectMap.get("mku");
                    String resultCode = mkuJSONObject.getString("resultCode");
                    if("200".equals(resultCode) && mkuJSONObject.has("data")){
                        JSONObject mkuJSONObjectData = mkuJSONObject.getJSONObject("data");
                        if(mkuJSONObjectData != null && mkuJSONObjectData.has("correctTypeArray")){
                            JSONArray correctTypeArray = mkuJSONObjectData.getJSONArray("correctTypeArray");
                            if(correctTypeArray != null && correctTypeArray.length() > 0){
                                int correctTypeCode = correctTypeArray.getInt(0);
                                String correctType1 = findCorrectType(correctTypeCode);
                                return correctType1;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a missing "resultCode", falls through to return the input
                // unchanged.
                e.printStackTrace();
            }
        }
        return correctType;
    }

    /**
     * 将'识别‘和'批改算法'获得的结果进行处理
     *
     */
    public JSONObject disposeRequestData(String requestData) {
        // Returns the "data" object only when resultCode is 200 and data is present; other codes,
        // a missing data key or text that cannot be parsed all give null.
        JSONObject data = null;
        try {
            JSONObject jsonObject = new JSONObject(requestData);
            int resultCode = jsonObject.getInt("resultCode");
            if (resultCode == 200 && jsonObject.has("data")) {
                data = jsonObject.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * processType becomes the last path segment, for example 2 gives
     * .../core/disposeVisionByHistory/2.
     */
    public  Request disposeVisionByHistory(Context context,JSONObject disposeVisionByHistory,int processType){
        return new Request.Builder()
                .url(RequestAddress.urlPath + "/core/disposeVisionByHistory/"+processType)
                .post(RequestBody.create(MediaType.parse("application/json"), disposeVisionByHistory.toString()))
                .tag(context)
                .build();
    }

    /**
     * Only tourists are charged; for other users it returns at once with no network call. The
     * request goes out on a background thread and its callback only logs, so the caller gets no
     * result and nothing is retried.
     */
    public void reduceTouristNum(Context context) {
        boolean isTourist = UserCommon.getIsTourist(context);
        if (!isTourist) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("cmd", "userInfo");
                    body.put("type", "reduceTouristNum");
                    body.put("userid", UserCommon.getUserId(context));
                    // Uses the two-argument createAppMsg form, unlike the five-argument form used
                    // by the wrong-book calls.
                    JSONObject jsonJson = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", body);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid="+UserCommon.getUserId(context),
                            jsonJson.toString(),new Callback(){

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.e("获取用户次数失败","");
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // string() reads the whole body into memory.
                                    String string = response.body().string();
                                    try {
                                        Log.e("onResponse: ",string);
                                        JSONObject jsonObject = new JSONObject(string);
                                        if (jsonObject.has("resultcode")) {
                                            String code = jsonObject.getString("resultcode");
                                            if ("200".equals(code)) {
                                                Log.i("减少成功","");

                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }).start();
    }

    /**
     * Waits for the HTTP reply on the caller's thread and returns content.id, or "" on any
     * failure. Optional fields given as "" are left out of the body, and sectionindex is sent as
     * text, so 3 becomes "3".
     */
    public String addErrorData(String suitesessionid,String userid,int sectionindex,String base64,
                               String mastery,String knowledgemodule,String errorsource,String errorreason){
        String wrongseid = "";
        JSONObject body = new JSONObject();
        try {
            body.put("userid",userid);
            body.put("cmd","wrongBook");
            body.put("type","add");
            body.put("base64",base64);
            body.put("subtypecmd",AndroidConfig.processType);
            body.put("sectionindex",String.valueOf(sectionindex));
            body.put("suitesessionid",suitesessionid);
            if(!"".equals(mastery)){
                body.put("mastery",mastery);
            }
            if(!"".equals(knowledgemodule)){
                body.put("knowledgemodule",knowledgemodule);
            }
            if(!"".equals(errorsource)){
                body.put("errorsource",errorsource);
            }
            if(!"".equals(errorreason)){
                body.put("errorreason",errorreason);
            }

            JSONObject jsonJson = MathMsgHeadUtils.createAppMsg("","","GeneralAddvalue","",body);
            try {
                // This postBody form returns the reply text directly, so parsing follows only
                // after the response has arrived.
                String response = HttpCommunication.postBody("/app/mathAppCenterApi",jsonJson);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                    JSONObject content = jsonObject.getJSONObject("content");
                    if(content.has("id")){
                        wrongseid = content.getString("id");
                    }
                }else{
                    // Logs the whole reply under the "CrashHandler" tag.
                    Log.e("CrashHandler", "onResponse: 添加错题本数据室失败"+jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrongseid;
    }

    /**
     * Deletes the given ids in one request and returns content.data, or "" when the reply fails or
     * lacks data.
     */
    public String deleteErrorData(String userid,JSONArray deletellist){
        deletesign = "";
        JSONObject body = new JSONObject();
        try {
            body.put("userid",userid);
            body.put("cmd","wrongBook");
            body.put("type","delete");
            body.put("idslist",deletellist);

            JSONObject jsonJson = MathMsgHeadUtils.createAppMsg("","","GeneralAddvalue","",body);
            try {
                // Only IOException is caught here; a JSONException from parsing the reply reaches
                // the outer catch, which also returns "".
                String response = HttpCommunication.postBody("/app/mathAppCenterApi",jsonJson);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                    JSONObject content = jsonObject.getJSONObject("content");
                    if(content.has("data")){
                        // deletesign is a field, reset at the start of each call, so a failed
                        // response or one without "data" returns an empty string.
                        deletesign  = content.getString("data");
                    }
                }else{
                    // Logs the request body, not the reply.
                    Log.e("CrashHandler", "onResponse: 删除错题本数据失败"+body);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deletesign;
    }

}
