/*
 * Profile screen that fills its header from the user info stored by UserCommon and sends taps on
 * its menu rows to other screens. Most rows open LoginActivity instead of their target while
 * AndroidConfig.haveUser is false. onCreate binds the views, fills them, registers the WeChat API
 * in the static Constant.iwxapi that the two share buttons read, and sets whether the account
 * security row is shown; onRestart repeats the refresh and the row check. Logging out clears the
 * stored user, requests a new tourist account on a background thread and returns to MainActivity.
 */
package com.ralvirix.review;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.user.AboutAXSActivity;
import com.ralvirix.review.user.AccoutSecurityActivity;
import com.ralvirix.review.user.ChildPrivacyPolicyActivity;
import com.ralvirix.review.user.DetailsActivity;
import com.ralvirix.review.user.HeadImageView;
import com.ralvirix.review.user.LoginActivity;
import com.ralvirix.review.user.PrivacyPolicyActivity;
import com.ralvirix.review.user.ProblemFeedbackActivity;
import com.ralvirix.review.user.SystemSettingsActivity;
import com.ralvirix.review.user.UserServiceAgreementActivity;
import com.ralvirix.review.user.classManagement.ClassGradeMainActivity;
import com.ralvirix.review.user.prepare.PrepareLessonsActivity;
import com.ralvirix.review.wxapi.bean.Constant;
import com.ralvirix.review.wxapi.utils.WeChatShareUtils;
import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainUserActivity extends AppCompatActivity {
    /**
     * Shared by every navigation branch and by onKeyDown; each one overwrites it just before
     * startActivity, so it only ever holds the last intent launched.
     */
    private Intent intent = null;
    private TextView user_name;
    private TextView user_id;
    /**
     * login_out is the logout confirmation panel: quit shows it, and log_out or cancel hides it
     * again.
     */
    private RelativeLayout idBackground,login_out;
    private TextView log_out,cancel;
    private TextView user_school;
    /**
     * nologin and havelogin are shown one at a time: initUser switches to havelogin, and
     * clearUserInfo switches back to nologin.
     */
    private RelativeLayout nologin;
    private LinearLayout havelogin, message;
    private LinearLayout class_and_grade;
    private LinearLayout accout_security;
    private LinearLayout system_settings;
    private LinearLayout invite;
    private LinearLayout prepare_lessons;
    /**
     * Share panel holding the two WeChat buttons; the invite row shows it and the back button
     * hides it.
     */
    private View share;
    private RelativeLayout my_details;
    private RelativeLayout weiXin;
    private RelativeLayout pengYouQuan;
    TextView back;
    private LinearLayout aboutus;
    /**
     * Base context taken in onCreate, passed to every Intent, Toast, Glide call and UserCommon
     * lookup in this class.
     */
    private Context context;
    private LinearLayout problem_feedback;
    private LinearLayout good_reputation;
    private LinearLayout userservice;
    private LinearLayout yinsi;
    private LinearLayout childyinsi;
    private ImageView login,arrows;
    private RelativeLayout quit,goback;
    /**
     * Avatar view: it gets the downloaded headPortrait when one is set, otherwise the bundled
     * img_touxiang bitmap.
     */
    private HeadImageView head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be assigned before initUser and regToWX run, because both read it.
        context = getBaseContext();
        ActivityUtils.hideNavKey(getWindow());
        setContentView(R.layout.fragment_main_user);
        // The views must be bound first: initUser writes straight into user_name, user_id, head
        // and the other fields.
        initview();
        initUser();
        // Must run before any share tap, since the share branches build WeChatShareUtils from
        // Constant.iwxapi.
        regToWX();
        ActivityCollector.addActivity(this);
        // The account security row is shown only to a non-tourist whose stored info has a
        // non-empty phoneNumber. A tourist, null info, a missing key or an empty string all hide
        // it. A JSONException leaves it as the layout set it.
        if(UserCommon.getIsTourist(context)){
            accout_security.setVisibility(View.GONE);
        }else {
            JSONObject userInfo = UserCommon.getUserInfo(context);
            try {
                if(userInfo!=null&&userInfo.has("phoneNumber")&&!userInfo.getString("phoneNumber").isEmpty()){
                    accout_security.setVisibility(View.VISIBLE);
                }else {
                    accout_security.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the header when the user comes back to this screen, for example after
        // LoginActivity has stored a user. It then repeats the visibility rule from onCreate.
        initUser();
        if(UserCommon.getIsTourist(context)){
            accout_security.setVisibility(View.GONE);
        }else {
            JSONObject userInfo = UserCommon.getUserInfo(context);
            try {
                if(userInfo!=null&&userInfo.has("phoneNumber")&&!userInfo.getString("phoneNumber").isEmpty()){
                    accout_security.setVisibility(View.VISIBLE);
                }else {
                    accout_security.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initview() {
        user_name = findViewById(R.id.user_name);
        login_out = findViewById(R.id.login_out);
        log_out = findViewById(R.id.log_out);
        log_out.setOnClickListener(onClickListener);
        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(onClickListener);
        user_id = findViewById(R.id.user_id);
        idBackground = findViewById(R.id.idBackground);
        user_school = findViewById(R.id.user_school);
        nologin = findViewById(R.id.nologin);
        havelogin = findViewById(R.id.havelogin);
        message = findViewById(R.id.message);
        message.setOnClickListener(onClickListener);
        class_and_grade = findViewById(R.id.class_and_grade);
        class_and_grade.setOnClickListener(onClickListener);
        //隐藏班级年级
        class_and_grade.setVisibility(View.GONE);
        accout_security = findViewById(R.id.accout_security);
        accout_security.setOnClickListener(onClickListener);
        system_settings = findViewById(R.id.system_settings);
        system_settings.setOnClickListener(onClickListener);
        share = findViewById(R.id.share);
        invite = findViewById(R.id.invite);
        invite.setOnClickListener(onClickListener);
        my_details = findViewById(R.id.myname);
        my_details.setOnClickListener(onClickListener);
        aboutus = findViewById(R.id.about_axs);
        aboutus.setOnClickListener(onClickListener);
        problem_feedback = findViewById(R.id.problem_feedback);
        problem_feedback.setOnClickListener(onClickListener);
        prepare_lessons = findViewById(R.id.prepare_lessons);
        prepare_lessons.setOnClickListener(onClickListener);

        good_reputation = findViewById(R.id.good_reputation);
        good_reputation.setOnClickListener(onClickListener);
        // The shadow gets a listener so that its taps reach the empty shadow branch in onClick.
        findViewById(R.id.shadow).setOnClickListener(onClickListener);
        //隐藏备课内容
        prepare_lessons.setVisibility(View.GONE);
        userservice = findViewById(R.id.userservice);
        userservice.setOnClickListener(onClickListener);
        yinsi = findViewById(R.id.yinsizhengce);
        yinsi.setOnClickListener(onClickListener);
        childyinsi = findViewById(R.id.childyinsi);
        childyinsi.setOnClickListener(onClickListener);
        login = findViewById(R.id.login);
        login.setOnClickListener(onClickListener);
        arrows = findViewById(R.id.arrows);
        head = findViewById(R.id.head);
        quit = findViewById(R.id.quit);
        quit.setOnClickListener(onClickListener);
        goback = findViewById(R.id.goback);
        goback.setOnClickListener(onClickListener);

        weiXin = findViewById(R.id.btn_weixin);
        weiXin.setOnClickListener(onClickListener);
        pengYouQuan = findViewById(R.id.btn_pengyouquan);
        pengYouQuan.setOnClickListener(onClickListener);
        back = findViewById(R.id.back);
        back.setOnClickListener(onClickListener);
    }
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatch is by view id, since one listener serves every clickable view. Most
            // branches first call ActivityUtils.isFastClick and do nothing when it returns true.
            // The goback, quit, log_out, cancel, back and two share branches do not make that
            // check.
            switch (view.getId()){
                case R.id.class_and_grade:
                    //班级年级
                    if (!ActivityUtils.isFastClick()){
                        intent = new Intent(context, ClassGradeMainActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.accout_security:
                    //账户安全
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    // Without a user the tap opens LoginActivity; the security screen opens only
                    // when haveUser is true.
                    if (!AndroidConfig.haveUser){
                        intent = new Intent(context, LoginActivity.class);
                    }else{
                        intent = new Intent(context, AccoutSecurityActivity.class);
                    }
                    startActivity(intent);
                    break;
                case R.id.system_settings:
                    //系统设置
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    if (!AndroidConfig.haveUser){
                        intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    }else{
                        intent = new Intent(context, SystemSettingsActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.invite:
                    //一键邀请
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    if (!AndroidConfig.haveUser){
                        intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    }else{
                        // For a logged-in user invite only reveals the share panel; the actual
                        // sharing happens in the btn_weixin and btn_pengyouquan branches.
                        share.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.yinsizhengce:
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    intent=new Intent(context, PrivacyPolicyActivity.class);
                    startActivity(intent);
                    break;
                case R.id.childyinsi:
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    intent=new Intent(context, ChildPrivacyPolicyActivity.class);
                    startActivity(intent);
                    break;
                case R.id.userservice:
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    intent=new Intent(context, UserServiceAgreementActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_weixin: {
                    // A new helper is built on every tap around the shared Constant.iwxapi. If the
                    // installed WeChat is not supported, a toast is shown instead of sharing.
                    WeChatShareUtils weChatShareUtils = new WeChatShareUtils(Constant.iwxapi,context);
                    if (weChatShareUtils.isSupportWX()){
                        String webpageUrl = "http://www.app-download.example/downloadApp";
                        String title = "示例学习应用";
                        // The cast expects R.mipmap.axs to load as a BitmapDrawable; its bitmap
                        // becomes the share thumbnail.
                        Bitmap thumb = ((BitmapDrawable)context.getDrawable(R.mipmap.axs)).getBitmap();
                        String description = "人工智能领先技术打造的一款评测app。让学生实现作业、试卷精准评测，高效学习！";
                        // Scene 0 is passed here, and the success event is logged under the
                        // friend-share label; the next branch passes 1 with the moments label.
                        int scene = 0;
                        boolean isShareSuccess = weChatShareUtils.shareUrl(webpageUrl, title, thumb, description, scene);
                        // TalkingData records the share only when shareUrl returns true, tagged
                        // with the current user id.
                        if (isShareSuccess){
                            TalkingDataSDK.onShare(UserCommon.getUserId(context),"微信好友分享");
                        }
                    }else {
                        popupWindow("请升级最新版微信，该版本不支持分享");
                    }
                    break;
                }
                case R.id.btn_pengyouquan: {
                    WeChatShareUtils weChatShareUtils2 = new WeChatShareUtils(Constant.iwxapi,context);
                    if (weChatShareUtils2.isSupportWX()){
                        String webpageUrl = "http://www.app-download.example/downloadApp";
                        String title = "示例学习应用";
                        Bitmap thumb = ((BitmapDrawable)context.getDrawable(R.mipmap.axs)).getBitmap();
                        String description = "人工智能领先技术打造的一款评测app。让学生实现作业、试卷精准评测，高效学习！";
                        int scene = 1;
                        boolean isShareSuccess = weChatShareUtils2.shareUrl(webpageUrl, title, thumb, description, scene);
                        if (isShareSuccess){
                            TalkingDataSDK.onShare(UserCommon.getUserId(context),"微信朋友圈分享");
                        }
                    }else {
                        popupWindow("请升级最新版微信，该版本不支持分享");
                    }
                    break;
                }
                case R.id.back:
                    share.setVisibility(View.GONE);
                    break;
                case R.id.myname:
                    //个人详情
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    // Unlike the message row, this row does nothing without a user, instead of
                    // opening login.
                    if (AndroidConfig.haveUser){
                        loadUserData();
                    }
                    break;
                case R.id.message:
                    if (ActivityUtils.isFastClick()){
                        break;
                    }else if (AndroidConfig.haveUser){
                        loadUserData();
                    }else{
                        intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.about_axs:
                    //关于
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    if (!AndroidConfig.haveUser){
                        intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    }else{
                        intent = new Intent(context, AboutAXSActivity.class);

                        startActivity(intent);
                    }
                    break;
                case R.id.problem_feedback:
                    //问题反馈
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    else if (!AndroidConfig.haveUser){
                        intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    }else{
                        intent = new Intent(context, ProblemFeedbackActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.good_reputation:
                    //好评
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    else{
                        giveThumbUp();
                    }
                    break;
                case R.id.shadow:
                    //点击阴影处无反应
                    break;
                case R.id.prepare_lessons:
                    //我的备课内容
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    intent=new Intent(context, PrepareLessonsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.login:
                    //去登陆
                    if (ActivityUtils.isFastClick()){
                        break;
                    }
                    intent=new Intent(context, LoginActivity.class);
                    startActivity(intent);
                    break;
                case R.id.goback:
                    // Starts MainActivity with no transition and finishes this screen, so a later
                    // back press does not return here.
                    intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0,0);//去除页面切换动画
                    finish();
                    break;
                case R.id.quit:
                    // Only shows the confirmation panel; the account stays logged in until log_out
                    // is tapped.
                    login_out.setVisibility(View.VISIBLE);
                    break;
                case R.id.log_out:
                    // Resets the views and starts the tourist request first, then clears haveUser,
                    // hides the confirmation and leaves for MainActivity the same way goback does.
                    clearUserInfo();
                    AndroidConfig.haveUser=false;
                    login_out.setVisibility(View.GONE);
                    intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0,0);//去除页面切换动画
                    finish();
                    break;
                case R.id.cancel:
                    login_out.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the raw "user" entry directly from the "userInfo" preferences. If nothing is stored,
     * parsing the empty default throws JSONException and no screen is opened. A tourist is sent to
     * login, a registered user to the personal details.
     */
    public void loadUserData(){
        JSONObject userInfo = null;
        try {
            userInfo = new JSONObject(getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("user",""));
            // The tourist flag is read through UserCommon, not from the object just parsed; the
            // parse only decides whether any screen opens.
            if(UserCommon.getIsTourist(context)){
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            }else {
                startActivity(new Intent(context, DetailsActivity.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //加载用户信息和头像
    private void initUser() {
        try {
            JSONObject userInfo = UserCommon.getUserInfo(context);
            // Runs only when the stored info has a nickname. Otherwise the views and
            // AndroidConfig.haveUser keep their current values, and nothing here sets haveUser
            // back to false.
            if(userInfo!= null && userInfo.has("nickname")){
                AndroidConfig.haveUser = true;
                user_name.setText(userInfo.getString("nickname"));
                // If "userId" or a later key is missing, getString throws and the remaining steps
                // are skipped, but the texts already set stay on screen.
                user_id.setText("ID: "+userInfo.getString("userId"));
                user_id.getPaint().setStrokeWidth(1f);
                // org.json returns the text "null" for a JSON null. For example, "school": null
                // shows an empty school line rather than the word null.
                if (userInfo.getString("school")!=null&&!userInfo.getString("school").equals("null"))
                    user_school.setText(userInfo.getString("school"));
                else
                    user_school.setText("");

                nologin.setVisibility(View.GONE);
                havelogin.setVisibility(View.VISIBLE);
                // Tourists keep the login button and have no quit row; registered users lose the
                // login button and get the quit row.
                if(UserCommon.getIsTourist(context)){
                    quit.setVisibility(View.GONE);
                }else {
                    login.setVisibility(View.GONE);
                    quit.setVisibility(View.VISIBLE);
                }
                // The same "null" text test applies to the avatar. Any other value is handed to
                // Glide as the image source.
                if(!userInfo.getString("headPortrait").equals("null")) {
                    Glide.with(context).load(userInfo.getString("headPortrait")).into(head);
                }else {
                    Bitmap bmp= BitmapFactory.decodeResource(getResources(),R.drawable.img_touxiang);
                    head.setImageBitmap(bmp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //注册到微信
    private void regToWX() {
        // Stores the API object in the static Constant.iwxapi, so every share branch in this
        // activity uses the instance created on the latest onCreate.
        Constant.iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        Constant.iwxapi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void clearUserInfo() {
        UserCommon.clearUserInfo(context);
        // Starts an asynchronous tourist account request and returns at once; the new account
        // arrives later in that request's callback.
        initUserInfo(context);
        try {
            // Blocks the calling UI thread for 500 ms. Nothing here waits for the tourist request
            // itself, so its response may come before or after this pause.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Puts the header back in its logged-out state: quit hidden, nologin shown and the default
        // avatar restored.
        quit.setVisibility(View.GONE);
        nologin.setVisibility(View.VISIBLE);
        havelogin.setVisibility(View.GONE);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.img_touxiang);
        head.setImageBitmap(bmp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves for MainActivity with no animation and finishes this screen, like
        // the goback branch.
        if (KeyEvent.KEYCODE_BACK == keyCode){
            intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(0,0);//去除页面切换动画

            finish();
        }
        // false is returned for every key, the back key included, and super.onKeyDown is never
        // called.
        return false;
    }
    public void popupWindow(final String text) {
        // Posting through runOnUiThread lets callers on any thread show the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void initUserInfo(Context context){
        // The network call is started from a new thread; the reply is then handled in the
        // HttpCommunication callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //生成游客账号
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "userInfo");
                    jsonObject.put("type", "userTourist");
                    // The cmd and type pair is wrapped by MathMsgHeadUtils.createAppMsg under
                    // "GeneralAddvalue" before being posted.
                    jsonObject = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", jsonObject);
                    // The userid query value comes from UserCommon.getUserId, read after
                    // clearUserInfo has already wiped the stored user.
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid="+UserCommon.getUserId(context)+"", jsonObject.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed request is only logged, so no tourist account is stored and
                            // the screen keeps its logged-out state.
                            Log.e("生成游客账号失败","");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The response body is read once as a string and then parsed as JSON.
                            String result = response.body().string();
                            try {
                                Log.e( "onResponse: ", result);
                                JSONObject jsonObject = new JSONObject(result);
                                // Only a resultcode equal to the text "200" counts as success.
                                // Then content.data is serialized and stored through
                                // UserCommon.addUserInfo as the new current user.
                                if(jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))){
                                    String sid = jsonObject.getJSONObject("content").getJSONObject("data").toString();
                                    UserCommon.addUserInfo(context,sid);
                                }
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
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
     *去应用市场好评
     */
    private void giveThumbUp(){
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent marketIntent = new Intent("android.intent.action.VIEW", uri);
            // FLAG_ACTIVITY_NEW_TASK makes the store page open in its own task.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        }catch (Exception e){
            popupWindow("跳转错误");
        }
    }
}
