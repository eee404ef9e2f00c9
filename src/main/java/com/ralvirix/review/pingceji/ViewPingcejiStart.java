/*
 * Drives the start screen of the pingceji flow. It shows either a login entry or the stored user's
 * avatar, sends taps to other activities, and fetches a QR code image for display. A tap on the QR
 * button opens a SocketCommunication on first use, and that socket's uuid and userid go into an
 * HTTP request whose base64 reply is shown in img_qrcode. The activity also subscribes to
 * EventBus, so a later WebSocketEvent carrying content.img closes the socket, unsubscribes and
 * opens ViewPingCeJiActivity with that image. onDestroy tears down the subscription and the
 * socket.
 */
package com.ralvirix.review.pingceji;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.LocalJsonResolutionUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.fillColor.CutImage;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.RequestAddress;
import com.ralvirix.connection.SocketCommunication;
import com.ralvirix.connection.WebSocketEvent;
import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.answerSheet.AnswerSheetStartActivity;
import com.ralvirix.review.user.HeadImageView;
import com.bumptech.glide.Glide;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPingcejiStart extends AppCompatActivity {

    private RelativeLayout startprofil,history,login;
    private Context context;
    private HeadImageView headportrait;
    private Button btn_QRCode;
    /**
     * Starts true, and the only other assignment (in clearUserInfo) also sets true, so a tap on
     * the login entry always opens PingCeJinLoginActivity.
     */
    private Boolean isLogin=true;
    /**
     * Null until the first QR request; closeWebsocket sets it back to null so the next request
     * builds a new connection.
     */
    private SocketCommunication socketCommunication;
    private ImageView img_qrcode,img_pingceji;
    private Button btn_answerSheet;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pingceji);
        context = this;
        // initview must run before loadhead, because loadhead writes to the login and headportrait
        // views that initview looks up.
        initview();
        loadhead();
    }
    private void loadhead(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the login entry when no user info is stored or its userId is "axs".
                // Otherwise it shows the avatar, loaded with Glide unless headPortrait holds the
                // text "null", in which case the default drawable is used. A missing key throws
                // JSONException, which is only printed and leaves both views hidden.
                JSONObject userInfo = UserCommon.getUserInfo(context);
                try {
                    if(null==userInfo||"axs".equals(userInfo.getString("userId"))){
                        login.setVisibility(View.VISIBLE);
                    }else{
                        if(!"null".equals(userInfo.getString("headPortrait"))){
                            Glide.with(context.getApplicationContext()).load(userInfo.getString("headPortrait")).into(headportrait);
                        }else{
                            headportrait.setBackground(getDrawable(R.drawable.img_touxiang));
                        }
                        headportrait.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Acts as logout: it wipes the stored user info and swaps the header from avatar back to login
     * entry.
     */
    private void clearUserInfo() {
        UserCommon.clearUserInfo(context);

        headportrait.setVisibility(View.GONE);

        login.setVisibility(View.VISIBLE);
        isLogin = true;
    }
    public void initview(){
        startprofil = (RelativeLayout) findViewById(R.id.startprofil);
        history = (RelativeLayout) findViewById(R.id.history);

        login = (RelativeLayout) findViewById(R.id.login);
        // The login entry and the avatar both start hidden; loadhead then reveals one of them.
        login.setVisibility(View.GONE);
        headportrait = (HeadImageView) findViewById(R.id.headportrait);
        headportrait.setVisibility(View.GONE);

        btn_QRCode = (Button)findViewById(R.id.btn_QRCode);
        img_qrcode = (ImageView)findViewById(R.id.img_qrcode);
        img_pingceji = (ImageView) findViewById(R.id.img_pingceji);

        btn_answerSheet=(Button)findViewById(R.id.btn_answerSheet);

        startprofil.setOnClickListener(onClickListener);
        history.setOnClickListener(onClickListener);
        login.setOnClickListener(onClickListener);
        headportrait.setOnClickListener(onClickListener);
        btn_QRCode.setOnClickListener(onClickListener);
        img_pingceji.setOnClickListener(onClickListener);

        btn_answerSheet.setOnClickListener(onClickListener);

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if(id==R.id.login){
                if (isLogin) {
                    Intent intent = new Intent(context, PingCeJinLoginActivity.class);
                    context.startActivity(intent);
                }
            }
            else if (id == R.id.history) {
                // Closes any open QR socket before a toast reports that the service is not
                // available.
                closeWebsocket();
                popupWindow("暂不支持该服务");
            }
            else if (id == R.id.startprofil) {
                Intent intent = new Intent(context, ViewPingCeJiActivity.class);
                context.startActivity(intent);
            }
            else if(id==R.id.headportrait){
                clearUserInfo();
            }
            else if(id==R.id.btn_QRCode)
            {
                Log.e( "onClick: ","点击" );
                getQRCode();
            }
            else if(id==R.id.img_pingceji){
                // A tap on the main image hides the QR code that getQRCode displayed.
                img_qrcode.setVisibility(View.GONE);
            }
            else if(id==R.id.btn_answerSheet){
                Intent intent = new Intent(context, AnswerSheetStartActivity.class);
                context.startActivity(intent);
            }
        }
    };

    private void getQRCode(){
        // Creates the socket only when none exists, so repeated taps reuse one connection until it
        // is closed.
        if(socketCommunication==null) {
            initWebSocket();
        }
        try {
            String uuid=socketCommunication.getUuid();
            String userid =socketCommunication.getUserid();
            // The request carries the socket's uuid and userid, the server address and the command
            // name.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", uuid);
            jsonObject.put("userid", userid);
            jsonObject.put("ip",RequestAddress.urlPath);
            jsonObject.put("cmd", "usercreateQRcore");
            System.out.println(MathMsgHeadUtils.createAppMsg("GeneralAddvalue",jsonObject).toString());
            // createAppMsg builds the message twice: once for the console print and once as the
            // POST body.
            HttpCommunication.postBody("/app/mathAppCenterApi?userid="+UserCommon.getUserId(context),  MathMsgHeadUtils.createAppMsg("GeneralAddvalue",jsonObject).toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    popupWindow("网络拥挤，请稍后在试");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // OkHttp runs this callback off the main thread, so the image view is changed
                    // through runOnUiThread, while popupWindow posts its own work.
                    final String string=response.body().string();
                    Log.e( "onResponse: ", string );
                    try {
                        JSONObject result = new JSONObject(string);
                        // An image appears only when resultcode is "200" and content.qrcode
                        // exists. Any other code, unparsable text or a missing key ends in the
                        // busy-network toast.
                        if(result.has("resultcode") && "200".equals(result.getString("resultcode")))
                        {
                            JSONObject contentJson = result.getJSONObject("content");
                            final Bitmap bitmap = Base64Tools.stringToBitmap(contentJson.getString("qrcode"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    img_qrcode.setImageBitmap(bitmap);
                                    img_qrcode.setVisibility(View.VISIBLE);
                                }
                            });
                        }else{
                            popupWindow("网络拥挤，请稍后在试");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        popupWindow("网络拥挤，请稍后在试");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the activity itself as the subscriber, which is what delivers onMessageEvent. The
     * isRegistered check avoids the EventBus error for a second registration when a new socket is
     * created after closeWebsocket.
     */
    private void initWebSocket() {
        socketCommunication = new SocketCommunication();
        socketCommunication.init(context);
        // the subscriber stays registered after the socket is closed
        if (!EventBus.getDefault().isRegistered(context)) {
            EventBus.getDefault().register(context);
        }
    }

    /**
     * Closes the socket and drops both its client reference and the field, so getQRCode's null
     * check creates a new socket next time.
     */
    private void closeWebsocket(){
        if(socketCommunication!=null) {
            socketCommunication.close();
            if(socketCommunication!=null){
                socketCommunication.webClient = null;
            }
            socketCommunication=null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e( "onDestroy: ","关闭连接" );
        // Ends the subscription made in initWebSocket, then closes any socket that is still open.
        EventBus.getDefault().unregister(this);
        closeWebsocket();
    }


    /**
     * ASYNC mode runs this on an EventBus background thread, so closing the socket is posted to
     * the UI thread. Only resultcode "200" with a content object holding img leads anywhere. Any
     * other message, including text that is not JSON, is printed and ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(WebSocketEvent webSocketEvent)
    {
        final String message = webSocketEvent.getMessage();
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("resultcode")&&"200".equals(json.getString("resultcode"))) {
                if(json.has("content") && json.getJSONObject("content")!=null){
                    JSONObject jsonObject = json.getJSONObject("content");
                    if (jsonObject.has("img")){
                        Intent intent = new Intent(context, ViewPingCeJiActivity.class);
                        intent.putExtra("gotoType", "qrcode");
                        // The image goes to ViewPingCeJiActivity through its static img field, not
                        // as an intent extra; only the gotoType value "qrcode" travels in the
                        // intent.
                        ViewPingCeJiActivity.img = jsonObject.getString("img");
                        // Closing (on the UI thread that owns the socket field) and unregistering
                        // before the launch stops later socket messages from opening the activity again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeWebsocket();
                            }
                        });
                        EventBus.getDefault().unregister(context);
                        context.startActivity(intent);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 提示信息
     * @param string
     */
    public void popupWindow(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), string, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
    /**
     * Reads the local JSON files 10.json and 2.json, takes usersteploc from the first
     * userstepresult and the base64 image under visionjson.img, and passes both to
     * CutImage.cutImageByLoc. It returns null in every case, and any exception along the way is
     * only printed.
     */
    public String cutStepImage() {
        try {
            JSONObject jsonStep = new JSONObject(LocalJsonResolutionUtils.getJson(context, "10.json"));
            JSONObject jsonImg = new JSONObject(LocalJsonResolutionUtils.getJson(context, "2.json"));

            JSONArray usersteploc = jsonStep.getJSONObject("stepResult").getJSONArray("userstepresult").getJSONObject(0).getJSONArray("usersteploc");

            Bitmap imgBitmap = Base64Tools.stringToBitmap(jsonImg.getJSONObject("visionjson").getString("img"));

            CutImage.cutImageByLoc(usersteploc, imgBitmap);

            Log.e( "",null);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
