/*
 * Runs a phone-number sign-in screen: password login, verification-code login, registration,
 * password reset and a hand-off to WeChat authorization, all within one layout whose panels are
 * shown and hidden in place. One shared click listener checks the input and the agreement
 * checkbox, then calls getVerifycode, register, changepassword or userLogin. Each of these builds
 * a JSON body, wraps it with MathMsgHeadUtils.createAppMsg and posts it through HttpCommunication
 * from a new thread. Successful register and password-reset replies return to the screen through
 * changePage, which switches to the UI thread; login success stores the user data and opens
 * MainActivity directly. The backPast field records which panel is showing and decides what the
 * close button and back key do in goback, while identityLogin, set from the launch intent, makes
 * both just finish.
 */
package com.ralvirix.review.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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
import com.ralvirix.common.Validator;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.wxapi.bean.Constant;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TalkingDataProfile;
import com.tendcloud.tenddata.TalkingDataProfileType;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

//login activity for common user
public class LoginActivity extends AppCompatActivity {
    /**
     * Request type names for the JSON "type" field. In this class only GET_VERIFICATION_CODE,
     * FIND_PASSWORD and USER_LOGIN are sent; register sends the literal "register" instead of a
     * constant from this list.
     */
    public static final String BINDING_PHONE_NUM = "bindingPhoneNum";
    public static final String CHANGE_HEAD_PORTRAIT_BY_USER = "changeHeadPortraitByUser";
    public static final String CHANGE_USER_PASSWORD = "changeUserPassword";
    public static final String FIND_ON_LINE_USER = "findOnLineUser";
    public static final String FIND_PASSWORD = "findPassword";
    public static final String FIND_USER_PARTINFO = "findUserPartInfo";
    public static final String GET_USER_INFO_BY_USER_ID = "getUserInfoByUserId";
    public static final String GET_USER_INFO_LIST = "getUserInfoList";
    public static final String GET_USER_PASSWORD = "getUserPassword";
    public static final String GET_VERIFICATION_CODE = "getVerificationCode";
    public static final String GET_WECHAT_QR_CODE = "getWechatQrCode";
    public static final String INSERT_USER_INFO = "insertUserInfo";
    public static final String LOGIN_BY_PHONE_NUMBER = "loginByPhoneNumber";
    public static final String PHONE_BINDING = "phoneBinding";
    public static final String UPDATE_FREE = "updateFree";
    public static final String UPDATE_IS_BINDING = "updateIsBinding";
    public static final String UPDATE_PASSWORD = "updatePassword";
    public static final String UPDATE_USER_INFO = "updateUserInfo";
    public static final String USER_EXIT = "userExit";
    public static final String USER_LOGIN = "userLogin";
    public static final String USER_VERIFICATION = "userVerification";
    // 头部UI
    private ImageView phone,code,xiala;
    /**
     * Header texts rewritten by every panel switch: loginType holds the panel title and
     * loginexplain the hint below it. loginmessage is hidden while the six code boxes are showing.
     */
    private TextView loginType,loginexplain;
    private LinearLayout allLoginType;
    private RelativeLayout loginmessage;
    // 登录页面UI
    private RelativeLayout loginphone,securitylogin,verifycodeing,verifycode,recode;
    /**
     * The phonelogin fields feed password login, yzmphoneNumber and verifyCodeEdit feed code
     * login, and the zhuce fields are shared by registration and password reset. The two flows
     * differ only in which button and confirm field are visible.
     */
    private EditText phoneloginNumber,phoneloginCode,yzmphoneNumber,verifyCodeEdit,zhucephone,zhucecode,zhucerecode,zhuceyanzhengma;
    /**
     * Six boxes that mirror the characters typed into verifyCodeEdit, one character per box,
     * filled by the watcher in setEditTextListener.
     */
    private TextView[] textViews;
    /**
     * agree's selected state is the agreement checkbox. Every login, register and reset path
     * checks it before sending, except the request for a registration code.
     */
    private ImageView btnqueding,btnregister,btn_login,btn_yanzhengma,agree;
    private ImageView codeeyes,codeeye,codeeyes_register,codeeye_register,codeeyes_recode,codeeye_recode;
    Context context;
    Dialog dialog;
    private TextView zhucehuoquyzm;
    private LinearLayout registerlogin;
    /**
     * Current panel state read by goback. 1 means password login, 2 means register,
     * forget-password or phone entry for code login, 3 means code entry, and 4 means the screen
     * was opened straight into password change.
     */
    private int backPast = 1;
    private String inputContent;
    /**
     * Length of a verification code and the number of digit boxes. Reaching this length in
     * verifyCodeEdit triggers a login attempt.
     */
    private static int MAX = 6;
    /**
     * Set when the launch intent's logintype is "selectidentity". goback then finishes the
     * activity whatever backPast says.
     */
    private Boolean identityLogin = false;
    /**
     * Shared by the click handler and the login callback. Each assignment is followed at once by
     * startActivity, so no value is carried between uses.
     */
    Intent intent = null;
    // 微信api相关
    private void regToWX() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        Constant.iwxapi = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WECHAT_APP_ID", true);
        // 将应用的appId注册到微信
        Constant.iwxapi.registerApp("YOUR_WECHAT_APP_ID");
    }
    // 检查是否安装了微信
    private boolean isWeixinAvilible(Context context) {

        // Reports WeChat as present if the SDK says it is installed, and otherwise falls back to
        // scanning installed packages for the WeChat package name. Constant.iwxapi must already be
        // set by regToWX, which onCreate does before any click can arrive.
        final PackageManager packageManager = context.getPackageManager();
        if (!Constant.iwxapi.isWXAppInstalled()) {
            // Flags 0 asks only for basic package info, which is enough to compare package names.
            // The null check guards the loop, and an empty list ends in false.
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
            if(pinfo != null){
                for(int i = 0; i < pinfo.size(); i++){
                    String pn = pinfo.get(i).packageName;
                    if ("com.tencent.mm".equals(pn)) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Reached only when the SDK itself reports the app installed, so the package scan is
        // skipped.
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initview runs, because initview looks up every view
        // by id and attaches listeners.
        setContentView(R.layout.activity_login);
        // Kept as a field because the network helpers use it for UserCommon.getUserId from
        // background threads.
        context = this;
        // 添加到页面列表
        ActivityCollector.addActivity(LoginActivity.this);
        //页面初始化
        initview();
        // 注册微信服务
        this.regToWX();
    }
    // 页面初始化
    private void initview() {
        // Binds every view and routes all clicks to the single onClickListener field. The field is
        // initialized with the instance, so it already exists when onCreate calls this method.
        loginType = (TextView) findViewById(R.id.logintype);
        loginexplain = (TextView) findViewById(R.id.loginexplain);
        loginmessage = (RelativeLayout) findViewById(R.id.loginmessage);
        (findViewById(R.id.wechat)).setOnClickListener(onClickListener);
        (findViewById(R.id.tencent)).setOnClickListener(onClickListener);
        (findViewById(R.id.morelogin)).setOnClickListener(onClickListener);
        (findViewById(R.id.zhucelogin)).setOnClickListener(onClickListener);
        (findViewById(R.id.forgetcode)).setOnClickListener(onClickListener);
        (findViewById(R.id.close)).setOnClickListener(onClickListener);
        code = (ImageView) findViewById(R.id.code);
        code.setOnClickListener(onClickListener);
        phone = (ImageView) findViewById(R.id.phone);
        phone.setOnClickListener(onClickListener);
        xiala = (ImageView) findViewById(R.id.xiala);
        xiala.setOnClickListener(onClickListener);
        allLoginType = (LinearLayout) findViewById(R.id.allloginType);
        allLoginType.setOnClickListener(onClickListener);
        phoneloginCode = (EditText) findViewById(R.id.phoneloginCode);
        phoneloginNumber = (EditText) findViewById(R.id.phoneloginNumber);
        yzmphoneNumber = (EditText) findViewById(R.id.yzmphoneNumber);
        zhucephone = (EditText)findViewById(R.id.zhucephone);
        zhucecode = (EditText)findViewById(R.id.zhucecode);
        zhuceyanzhengma = (EditText)findViewById(R.id.zhuceyanzhengma);
        zhucerecode = (EditText)findViewById(R.id.zhucerecode);
        codeeyes_register = (ImageView)findViewById(R.id.codeeyes_register);
        codeeye_register = (ImageView)findViewById(R.id.codeeye_register);
        codeeyes_recode = (ImageView)findViewById(R.id.codeeyes_recode);
        codeeye_recode = (ImageView)findViewById(R.id.codeeye_recode);
        codeeyes = (ImageView)findViewById(R.id.codeeyes);
        codeeye = (ImageView)findViewById(R.id.codeeye);
        codeeyes_register.setOnClickListener(onClickListener);
        codeeye_register.setOnClickListener(onClickListener);
        codeeyes_recode.setOnClickListener(onClickListener);
        codeeye_recode.setOnClickListener(onClickListener);
        codeeyes.setOnClickListener(onClickListener);
        codeeye.setOnClickListener(onClickListener);
        // 文本节点点击时同样切换协议勾选
        (findViewById(R.id.text_node_1)).setOnClickListener(onClickListener);
        (findViewById(R.id.text_node_2)).setOnClickListener(onClickListener);
        (findViewById(R.id.text_node_3)).setOnClickListener(onClickListener);

        // 协议勾选及协议页面跳转
        (findViewById(R.id.select_agree)).setOnClickListener(onClickListener);
        (findViewById(R.id.user_service_agreement)).setOnClickListener(onClickListener);
        (findViewById(R.id.privacy_policy)).setOnClickListener(onClickListener);
        (findViewById(R.id.child_privacy_policy)).setOnClickListener(onClickListener);
        (findViewById(R.id.btn_yzmlogin)).setOnClickListener(onClickListener);
        // The array is sized by MAX, so the six ids below must match MAX. Changing the code length
        // means changing both the array and the layout.
        textViews = new TextView[MAX];
        textViews[0]=(TextView)findViewById(R.id.ed1);
        textViews[1]=(TextView)findViewById(R.id.ed2);
        textViews[2]=(TextView)findViewById(R.id.ed3);
        textViews[3]=(TextView)findViewById(R.id.ed4);
        textViews[4]=(TextView)findViewById(R.id.ed5);
        textViews[5]=(TextView)findViewById(R.id.ed6);
        verifyCodeEdit=(EditText)findViewById(R.id.verifyCodeEdit);
        // verifyCodeEdit receives the keystrokes while the six boxes show them, so its own cursor
        // is hidden.
        verifyCodeEdit.setCursorVisible(false);
        // Attached after textViews is filled, because the watcher writes into those boxes on the
        // first change.
        setEditTextListener();
        zhucehuoquyzm = (TextView)findViewById(R.id.zhucehuoquyzm);
        zhucehuoquyzm.setOnClickListener(onClickListener);
        registerlogin = (LinearLayout)findViewById(R.id.registerlogin);
        loginphone = (RelativeLayout)findViewById(R.id.loginphone);
        verifycodeing = (RelativeLayout)findViewById(R.id.verifycodeing);
        verifycode = (RelativeLayout)findViewById(R.id.verifycode);
        recode = (RelativeLayout)findViewById(R.id.recode);
        btnregister = (ImageView)findViewById(R.id.btn_register);
        securitylogin = (RelativeLayout)findViewById(R.id.securitylogin);
        btnregister.setOnClickListener(onClickListener);
        btnqueding = (ImageView)findViewById(R.id.btn_queding);
        btnqueding.setOnClickListener(onClickListener);
        btn_login = (ImageView)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(onClickListener);
        btn_yanzhengma = (ImageView)findViewById(R.id.btn_yanzhengma);
        btn_yanzhengma.setOnClickListener(onClickListener);
        agree = (ImageView)findViewById(R.id.agree);
        agree.setOnClickListener(onClickListener);
        // The logintype extra chooses a starting mode. With "recode" the screen opens on the
        // shared register/reset panel with the confirm field and the confirm button, and with
        // "selectidentity" it only sets identityLogin; any other value keeps the password-login
        // default.
        if (getIntent().getStringExtra("logintype") != null) {
            // 从修改密码入口进入时直接显示修改密码界面
            if ("recode".equals(getIntent().getStringExtra("logintype"))){
                // State 4 makes the first close or back press finish the activity instead of
                // returning to password login.
                backPast = 4;   
                loginphone.setVisibility(View.GONE);
                registerlogin.setVisibility(View.VISIBLE);
                recode.setVisibility(View.GONE);
                btnregister.setVisibility(View.GONE);
                btnqueding.setVisibility(View.VISIBLE);
                recode.setVisibility(View.VISIBLE);
                zhucerecode.setVisibility(View.VISIBLE);
                securitylogin.setVisibility(View.GONE);
                // The reset panel reuses the registration password field, so its hint is rewritten
                // for each mode.
                zhucecode.setHint("请输入密码");
                loginType.setText("修改密码");
                phoneloginNumber.setText("");
                phoneloginCode.setText("");
                loginexplain.setText("密码长度在8-20位,应包含数字、大小字母");
                
            }
            else if ("selectidentity".equals(getIntent().getStringExtra("logintype"))){
                identityLogin = true;
            }
        }
    }

    //验证码输入框
    private void setEditTextListener(){
        // Keeps the six boxes in sync with the hidden code field and starts a login once a full
        // code is present.
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Read on every edit, including deletions, so the box fill below also clears boxes
                // when characters are removed.
                inputContent = verifyCodeEdit.getText().toString();
                // Fires on every change while the text is at least MAX long, so editing a full
                // code sends another login request each time. Without the agreement tick it only
                // shows a popup, and the boxes are still refreshed.
                if (inputContent.length()>= MAX) {
                    // Password is passed as null, so the request carries no password key. The
                    // phone number comes from the code-login phone field, which must be filled
                    // before the code panel appears.
                    if(agree.isSelected())
                        userLogin("verifyCode",yzmphoneNumber.getText().toString(),null,verifyCodeEdit.getText().toString());
                    else
                        ActivityUtils.popupWindow("请仔细阅读协议并勾选",LoginActivity.this);
                }


                // Fills box i with character i and clears the rest. For input "4821", boxes 0 to 3
                // show 4, 8, 2, 1 and boxes 4 and 5 are blank. Characters after the sixth are not
                // shown.
                for (int i = 0; i < MAX; i++) {

                    if (i < inputContent.length()) {
                        textViews[i].setText(String.valueOf(inputContent.charAt(i)));
                    }else{
                        textViews[i].setText("");
                    }
                }
            }
        });
    }
    // 界面元素点击事件
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id. The action buttons are ignored when ActivityUtils.isFastClick
            // reports a repeat click, while the panel switches and password-eye toggles respond to
            // every tap.
            switch (v.getId()) {
                case R.id.wechat:
                    // 微信登录
                    if (!ActivityUtils.isFastClick()) {
                        // The agreement tick is checked before WeChat availability, so an unticked
                        // box shows the toast even when WeChat is missing.
                        if(agree.isSelected()){
                            if (isWeixinAvilible(LoginActivity.this))
                                sendAuthWX();
                            else
                                ActivityUtils.popupWindow("请下载微信", LoginActivity.this);
                        }
                        else
                        {
                            Toast.makeText(getBaseContext(),"请仔细阅读协议并勾选",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.tencent:
                    // Placeholder login option: it only shows a "coming soon" popup.
                    if (!ActivityUtils.isFastClick()) {
                        ActivityUtils.popupWindow("敬请期待", LoginActivity.this);
                    }
                    break;
                case R.id.code:
                    // 切换到密码登录
                    code.setVisibility(View.GONE);
                    // Switches to password login. The phone icon then offers the way back to code
                    // login, and state 1 makes close return to MainActivity.
                    phone.setVisibility(View.VISIBLE);
                    backPast = 1;
                    registerlogin.setVisibility(View.GONE);
                    securitylogin.setVisibility(View.GONE);
                    loginphone.setVisibility(View.VISIBLE);
                    loginType.setText("密码登录");
                    loginexplain.setText("密码登录仅使用于已注册用户");
                    break;
                case R.id.phone:
                    // 切换到验证码登录
                    phone.setVisibility(View.GONE);
                    code.setVisibility(View.VISIBLE);
                    // Switches to code login and clears the password-login fields, so a later
                    // return does not show the old credentials.
                    backPast = 2;
                    phoneloginNumber.setText("");
                    phoneloginCode.setText("");
                    registerlogin.setVisibility(View.GONE);
                    loginphone.setVisibility(View.GONE);
                    securitylogin.setVisibility(View.VISIBLE);
                    loginType.setText("登录查看个人主页");
                    loginexplain.setText("若该手机号未注册,我们将自动为您注册");
                    break;
                case R.id.morelogin:
                    // xiala's selected state doubles as the open flag of the extra login-options
                    // row, so one tap shows the row and the next hides it.
                    if (!xiala.isSelected()) {
                        allLoginType.setVisibility(View.VISIBLE);
                        xiala.setSelected(true);
                    } else {
                        allLoginType.setVisibility(View.GONE);
                        xiala.setSelected(false);
                    }
                    break;
                case R.id.zhucelogin:
                    // Opens the shared panel in register mode: register button visible, confirm
                    // field and reset button hidden. State 2 lets close clear these fields and go
                    // back to password login.
                    backPast = 2;
                    loginphone.setVisibility(View.GONE);
                    securitylogin.setVisibility(View.GONE);
                    registerlogin.setVisibility(View.VISIBLE);
                    recode.setVisibility(View.GONE);
                    loginType.setText("注册登录");
                    zhucecode.setHint("请输入密码");
                    phoneloginNumber.setText("");
                    phoneloginCode.setText("");
                    btnqueding.setVisibility(View.GONE);
                    btnregister.setVisibility(View.VISIBLE);
                    loginexplain.setText("密码长度在8-20位,应包含数字、大小字母");
                    break;

                case R.id.forgetcode:
                    // 忘记密码
                    backPast = 2;
                    // Opens the same shared panel in reset mode. It differs from register mode
                    // only by the confirm-password field, the confirm button and the hint "enter
                    // new password".
                    loginphone.setVisibility(View.GONE);
                    registerlogin.setVisibility(View.VISIBLE);
                    btnregister.setVisibility(View.GONE);
                    btnqueding.setVisibility(View.VISIBLE);
                    recode.setVisibility(View.VISIBLE);
                    zhucerecode.setVisibility(View.VISIBLE);
                    zhucecode.setHint("请输入新密码");
                    loginType.setText("忘记密码");
                    phoneloginNumber.setText("");
                    phoneloginCode.setText("");
                    loginexplain.setText("密码长度在8-20位,应包含数字、大小字母");
                    break;
                case R.id.btn_yanzhengma:
                    // 获取验证码
                    if (!ActivityUtils.isFastClick()) {
                        // A non-zero AndroidConfig.verifyCodeTime means a countdown from an
                        // earlier request is still running. The remaining seconds are shown
                        // instead of sending again.
                        if(AndroidConfig.verifyCodeTime==0) {
                            if(agree.isSelected()){
                                // The phone format is checked only after the agreement tick. A
                                // valid number moves to the code panel and sends the request in
                                // one call.
                                if (Validator.isMobile(yzmphoneNumber.getText().toString())){
                                    getVerifycode("login",yzmphoneNumber.getText().toString());
                                }
                                else
                                    ActivityUtils.popupWindow("手机号码格式不对",LoginActivity.this);
                            }
                            else{
                                ActivityUtils.popupWindow("请仔细阅读协议并勾选",LoginActivity.this);
                            }

                        }
                        else{
                            ActivityUtils.popupWindow("请求太频繁，请等待"+AndroidConfig.verifyCodeTime+"s后重试",LoginActivity.this);
                        }
                    }
                    break;
                case R.id.btn_yzmlogin:
                    // 验证码登录
                    if (!ActivityUtils.isFastClick()) {
                        if (agree.isSelected()) {
                            // Manual code submit. It sends whatever is typed without checking
                            // length, unlike the watcher, which waits for MAX characters.
                            userLogin("verifyCode",yzmphoneNumber.getText().toString(),null,verifyCodeEdit.getText().toString());
                        }
                        else{
                            ActivityUtils.popupWindow("请仔细阅读协议并勾选",LoginActivity.this);
                        }
                    }
                    break;
                case R.id.codeeyes:
                    // Each password field has a pair of eye icons and only one is visible at a
                    // time. Tapping the visible one swaps them and switches the field between
                    // plain and masked text.
                    codeeyes.setVisibility(View.GONE);
                    codeeye.setVisibility(View.VISIBLE);
                    phoneloginCode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    break;
                case R.id.codeeye:
                    codeeye.setVisibility(View.GONE);
                    codeeyes.setVisibility(View.VISIBLE);
                    phoneloginCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;
                case R.id.codeeyes_register:
                    codeeyes_register.setVisibility(View.GONE);
                    codeeye_register.setVisibility(View.VISIBLE);
                    // HideReturnsTransformationMethod shows the text as typed, and
                    // PasswordTransformationMethod below masks it again.
                    zhucecode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    break;
                case R.id.codeeye_register:
                    codeeye_register.setVisibility(View.GONE);
                    codeeyes_register.setVisibility(View.VISIBLE);
                    zhucecode.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;              
                case R.id.codeeyes_recode:
                    codeeyes_recode.setVisibility(View.GONE);
                    codeeye_recode.setVisibility(View.VISIBLE);
                    zhucerecode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    break;
                case R.id.codeeye_recode:
                    codeeye_recode.setVisibility(View.GONE);
                    codeeyes_recode.setVisibility(View.VISIBLE);
                    zhucerecode.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;
              
                // The three text nodes next to the checkbox toggle it the same way as the checkbox
                // itself, so tapping the agreement text also ticks the box.
                case R.id.text_node_1:
                case R.id.text_node_2:
                case R.id.text_node_3:
                case R.id.select_agree:
                    // 切换协议勾选状态
                    if(agree.isSelected())
                        agree.setSelected(false);
                    else
                        agree.setSelected(true);
                    break;
                case R.id.user_service_agreement:
                    // 跳转用户服务协议
                    intent = new Intent(getApplicationContext(), UserServiceAgreementActivity.class);
                    // Each agreement page is a separate activity. This screen stays underneath, so
                    // its panel state is kept when the user returns.
                    startActivity(intent);
                    break;
                case R.id.privacy_policy:
                    // 跳转到隐私政策
                    intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                    startActivity(intent);
                    break;
                case R.id.child_privacy_policy:
                    // 跳转到儿童隐私政策
                    intent = new Intent(getApplicationContext(), ChildPrivacyPolicyActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_register:
                    // 用户注册
                    if (!ActivityUtils.isFastClick()) {
                        // Checks run in the order phone, password, agreement, and only the first
                        // failure is shown. The verification code is not checked here and is left
                        // for the server.
                        if (Validator.isMobile(zhucephone.getText().toString())) {
                            // 校验电话
                            if (Validator.isPassword(zhucecode.getText().toString())) {
                                // 校验密码
                                if (agree.isSelected()) {
                                    register(zhucephone.getText().toString(),zhucecode.getText().toString(),zhuceyanzhengma.getText().toString());
                                } else {
                                    Toast.makeText(getBaseContext(),"请仔细阅读协议并勾选",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getBaseContext(),"密码长度在8-20位,应包含数字、大小字母",Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getBaseContext(),"手机号格式错误",Toast.LENGTH_SHORT).show();
                        }
                    }
               
                    break;
                case R.id.btn_queding:
                    // 确定修改密码
                    if (!ActivityUtils.isFastClick()) {
                        // The reset checks add a match between the two password fields, made only
                        // after the password passes the format check. "Abc12345" against
                        // "Abc12346" shows the mismatch toast.
                        if (Validator.isMobile(zhucephone.getText().toString())) {
                            // 校验电话
                            if (Validator.isPassword(zhucecode.getText().toString())) {
                                // 校验密码
                                if(zhucerecode.getText().toString().equals( zhucecode.getText().toString()))
                                {
                                    if (agree.isSelected()) {
                                        // The new password and the code go to changepassword. On
                                        // success the screen switches to password login with the
                                        // phone number filled in.
                                        changepassword(zhucephone.getText().toString(),zhucecode.getText().toString(),zhuceyanzhengma.getText().toString());
                                    } else
                                    {
                                        Toast.makeText(getBaseContext(),"请仔细阅读协议并勾选",Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else
                                    Toast.makeText(getBaseContext(),"两次输入密码不一致",Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getBaseContext(),"密码长度在8-20位,应包含数字、大小字母",Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getBaseContext(),"手机号格式不对",Toast.LENGTH_SHORT).show();
                        }
                    }
               
                    break;
                case R.id.btn_login:
                    // 密码登录
                    if (!ActivityUtils.isFastClick()) {
                        // Password login validates locally before any request. The code is passed
                        // as null, so the request omits the verifyCode key.
                        if (Validator.isMobile(phoneloginNumber.getText().toString())) {
                            // 校验电话
                            if (Validator.isPassword(phoneloginCode.getText().toString())) {
                                // 校验密码
                                if (agree.isSelected()) {
                                    userLogin("password",phoneloginNumber.getText().toString(),phoneloginCode.getText().toString(),null);
                                } else {
                                    Toast.makeText(getBaseContext(),"请仔细阅读协议并勾选",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getBaseContext(),"密码长度在8-20位,应包含数字、大小字母",Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getBaseContext(),"手机号格式错误",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.close:
                    // The close button and the back key share goback, so both follow the same
                    // backPast rules.
                    goback();
                    break;
                case R.id.zhucehuoquyzm:
                    if (!ActivityUtils.isFastClick()) {

                        // Asking for a registration code uses the same countdown gate as login but
                        // does not require the agreement tick. The empty-number branch is reached
                        // only if Validator.isMobile accepts an empty string.
                        if(AndroidConfig.verifyCodeTime==0) {
                            if(Validator.isMobile(zhucephone.getText().toString())) {
                                if (!zhucephone.getText().toString().isEmpty())
                                    getVerifycode("register", zhucephone.getText().toString());
                                else
                                    ActivityUtils.popupWindow("请先填写手机号码", LoginActivity.this);
                            }
                            else{
                                ActivityUtils.popupWindow("手机号格式错误",LoginActivity.this);
                            }
                        }
                        else{
                            ActivityUtils.popupWindow("请求太频繁，请等待"+AndroidConfig.verifyCodeTime+"s后重试",LoginActivity.this);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The type argument only decides whether the screen moves to the code-entry panel. The request
     * always carries GET_VERIFICATION_CODE, so login and registration codes are requested the same
     * way.
     */
    public void getVerifycode(String type,String phoneNumber){
        if ("login".equals(type)) {
            // The panel changes before the request is sent, so the code boxes appear even if
            // sending later fails and shows a popup.
            changePage("verifycode", phoneNumber);

        }
        // 启动计时
        new TimeCount(zhucehuoquyzm).start();

        // Network work runs off the UI thread. The OkHttp callbacks below also run off it, which
        // is why screen changes go through changePage.
        new Thread(()->{
            JSONObject js = new JSONObject();
            try {
                js.put("phoneNumber",phoneNumber);
                js.put("type", GET_VERIFICATION_CODE);
                js.put("cmd", "userInfo");
                JSONObject sendJs = MathMsgHeadUtils.createAppMsg("GeneralAddvalue",js);
                // The user id goes in the query string. Every request in this class posts to the
                // same endpoint, and the body's type and cmd fields select the action.
                HttpCommunication.postBody("/app/mathAppCenterApi?userid="+ UserCommon.getUserId(context),sendJs.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ActivityUtils.popupWindow("请求发送失败",LoginActivity.this);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A reply counts as success only when it parses as JSON and has resultcode
                        // "200". A missing field, another code or unparsable text each ends in the
                        // failure popup, and success shows nothing.
                        String res = response.body().string();
                        try {
                            JSONObject resJs = new JSONObject(res);
                            if(!(resJs.has("resultcode") && "200".equals(resJs.getString("resultcode")))){
                                ActivityUtils.popupWindow("验证码发送失败",LoginActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ActivityUtils.popupWindow("验证码发送失败",LoginActivity.this);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }
    /**
     * Sends the phone, password and code with type "register", and also includes the current user
     * id in the body. On success the screen moves to password login with the number filled in.
     */
    public void register(String phoneNumber,String passWord,String verifyCode){
        new Thread(()->{
            JSONObject js = new JSONObject();
            try {
                js.put("phoneNumber",phoneNumber);
                js.put("password",passWord);
                js.put("verifyCode",verifyCode);
                js.put("type", "register");
                js.put("cmd", "userInfo");
                js.put("userid", UserCommon.getUserId(context));
                JSONObject sendJs = MathMsgHeadUtils.createAppMsg("GeneralAddvalue",js);
                HttpCommunication.postBody("/app/mathAppCenterApi?userid="+ UserCommon.getUserId(context),sendJs.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ActivityUtils.popupWindow("请求发送失败",LoginActivity.this);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String res = response.body().string();
                            JSONObject js = new JSONObject(res);
                            // Any reply other than resultcode "200" shows the "already registered"
                            // message, whatever the server's reason. A parse failure shows the
                            // generic registration failure instead.
                            if(js.has("resultcode") && "200".equals(js.getString("resultcode"))){
                                JSONObject jd = js.getJSONObject("content");
                                // changePage switches to the UI thread itself, so calling it from
                                // the callback thread is allowed. backPast is left as it was.
                                changePage("register",phoneNumber);
                            }
                            else{
                                ActivityUtils.popupWindow("该手机号已注册",LoginActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ActivityUtils.popupWindow("注册失败",LoginActivity.this);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }
    // 验证码页面返回时的确认弹窗
    private void showAlterDialog() {

        // The dialog is built and shown on the UI thread, so this method can be called from any
        // thread. goback calls it only when backPast is 3.
        runOnUiThread(() -> {
            dialog = new Dialog(LoginActivity.this,R.style.mydialog);
            // Not cancelable, so touching outside or pressing back cannot dismiss it; one of its
            // two buttons must be chosen.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_hint);
            TextView dialogText = (TextView) dialog.findViewById(R.id.dialogText);
            TextView one_btn = (TextView)dialog.findViewById(R.id.text_one);
            TextView two_btn = (TextView)dialog.findViewById(R.id.text_two);


            dialogText.setText("返回上一级本次验证码将失效，是否返回");
            one_btn.setText("取消");
            two_btn.setText("返回");


            // One listener serves both buttons. Cancel keeps the code panel, and confirm clears
            // the typed code and restores the phone-entry panel and header.
            View.OnClickListener listener = v -> {
                switch (v.getId()) {
                    case R.id.btn_one:
                        dialog.dismiss();
                        break;
                    case R.id.btn_two:
                        verifyCodeEdit.setText("");
                        verifycode.setVisibility(View.VISIBLE);
                        verifycodeing.setVisibility(View.GONE);
                        loginmessage.setVisibility(View.VISIBLE);
                        // Returning to state 2 means the next close or back press leaves code
                        // login for password login instead of showing this dialog again.
                        backPast = 2;
                        dialog.dismiss();
                        break;
                }
            };
            dialog.findViewById(R.id.btn_one).setOnClickListener(listener);
            dialog.findViewById(R.id.btn_two).setOnClickListener(listener);
            dialog.show();
        });
    }
    //修改密码
    public void changepassword(String phoneNumber,String passWord,String verifyCode) {
        // Reset follows the same pattern as register, but the body type is FIND_PASSWORD and it
        // carries no user id field. The outer catch takes any exception, not only JSON errors.
        new Thread(()->{
            JSONObject js2 = new JSONObject();
            try {
                js2.put("phoneNumber",phoneNumber);
                js2.put("password",passWord);
                js2.put("verifyCode",verifyCode);
                js2.put("type", FIND_PASSWORD);
                js2.put("cmd", "userInfo");
                JSONObject sendJs = MathMsgHeadUtils.createAppMsg("GeneralAddvalue",js2);
                HttpCommunication.postBody("/app/mathAppCenterApi?userid="+ UserCommon.getUserId(context),sendJs.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ActivityUtils.popupWindow("请求发送失败",LoginActivity.this);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String res = response.body().string();
                            JSONObject js = new JSONObject(res);
                            // Success returns to password login with the number filled in. Both a
                            // non-200 reply and a parse failure show the same reset-failed popup.
                            if(js.has("resultcode") && "200".equals(js.getString("resultcode"))){
                                changePage("recode",phoneNumber);
                            }
                            else{
                                ActivityUtils.popupWindow("修改密码失败",LoginActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ActivityUtils.popupWindow("修改密码失败",LoginActivity.this);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    
    /**
     * Entry point for panel changes requested by network callbacks. Everything runs inside
     * runOnUiThread because views may only be touched on the UI thread.
     */
    final void changePage(String c,String phoneNumber) {
        runOnUiThread(()->{
            // The "recode" and "register" branches do the same thing. Neither changes backPast, so
            // a screen opened in state 4 still finishes on the next back press.
            if ("recode".equals(c)) {
                loginphone.setVisibility(View.VISIBLE);
                registerlogin.setVisibility(View.GONE);
                securitylogin.setVisibility(View.GONE);
                phoneloginNumber.setText(phoneNumber);
                loginType.setText("密码登录");
                loginexplain.setText("密码登录仅使用于已注册用户");
            }  else if ("register".equals(c)) {
                loginphone.setVisibility(View.VISIBLE);
                registerlogin.setVisibility(View.GONE);
                securitylogin.setVisibility(View.GONE);
                phoneloginNumber.setText(phoneNumber);
                loginType.setText("密码登录");
                loginexplain.setText("密码登录仅使用于已注册用户");
            } else if ("verifycode".equals(c)) {
                // Focus goes to the hidden code field so the keyboard input fills the six boxes.
                // State 3 makes back ask for confirmation, because leaving discards the code just
                // sent.
                verifyCodeEdit.requestFocus();

                verifycode.setVisibility(View.GONE);
                verifycodeing.setVisibility(View.VISIBLE);
                loginmessage.setVisibility(View.GONE);
                backPast = 3;
            }            
        });
    }
    /**
     * identityLogin is checked first, so a screen opened for identity selection finishes from any
     * panel. State 1 opens MainActivity without finishing this activity.
     */
    private void goback(){
        if(identityLogin){
            finish();
        }
        else if (backPast==1) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("type", "user");
            startActivity(intent);
        } else if(backPast==2){
            // Clears all register/reset inputs, so reopening either mode starts empty. The panel
            // is restored to password login and the state to 1.
            zhucecode.setText("");
            zhucerecode.setText("");
            zhucephone.setText("");
            zhuceyanzhengma.setText("");
            registerlogin.setVisibility(View.GONE);
            securitylogin.setVisibility(View.GONE);
            loginphone.setVisibility(View.VISIBLE);
            loginType.setText("密码登录");
            loginexplain.setText("密码登录仅使用于已注册用户");
            backPast =1;
        }else if (backPast==3){
            // Only the code panel asks before leaving. The dialog's confirm button does the actual
            // step back.
            showAlterDialog();
        }else if (backPast==4){
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Repeated events from a held-down back key are ignored, so holding the key runs goback
        // once. Other keys fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goback();
        }
        // Returns false for every key, including back after goback has run.
        return false;
    }
    /**
     * Shared by password and code login: type is "password" or "verifyCode", and the unused
     * credential is null. org.json's put with a null value removes that key, so each request
     * carries only the credential it uses.
     */
    public void userLogin(String type,String phoneNumber,String passWord,String verifyCode){
        new Thread(()->{
            JSONObject js = new JSONObject();
            try {
                js.put("loginType",type);
                js.put("phoneNumber",phoneNumber);
                js.put("password",passWord);
                js.put("verifyCode",verifyCode);
                js.put("type", USER_LOGIN);
                js.put("cmd", "userInfo");
                // The current user id is sent both in the body and in the query string.
                js.put("userid", UserCommon.getUserId(context));
                JSONObject sendJs = MathMsgHeadUtils.createAppMsg("GeneralAddvalue",js);
                HttpCommunication.postBody("/app/mathAppCenterApi?userid="+ UserCommon.getUserId(context),sendJs.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ActivityUtils.popupWindow("请求发送失败",LoginActivity.this);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String res = response.body().string();
                        Log.e("onResponse: ",res );
                        try {
                            JSONObject js = new JSONObject(res);
                            // On a 200 reply the full reply goes to MainActivity in the "res"
                            // extra, and content.data is stored through UserCommon before the new
                            // activity starts.
                            if(js.has("resultcode") && "200".equals(js.getString("resultcode"))){
                                intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.putExtra("res", res);
                                intent.putExtra("type", "user");
                                // If content.data has no nickname, the getString below throws
                                // after this call has stored the data. The screen then stays open
                                // and shows the generic login failure.
                                UserCommon.addUserInfo(LoginActivity.this.context,js.getJSONObject("content").getJSONObject("data").toString());
                                // Reports the login to TalkingData under the user's nickname, with
                                // an anonymous account type.
                                TalkingDataProfile profile = TalkingDataProfile.createProfile();
                                profile.setName((js.getJSONObject("content").getJSONObject("data").getString("nickname")));
                                profile.setType(TalkingDataProfileType.ANONYMOUS);
                                TalkingDataSDK.onLogin("user", profile);

                                // finish comes after startActivity, so this screen is removed once
                                // MainActivity is launched.
                                startActivity(intent);
                                finish();
                            }
                            else{
                                // A failed reply shows the server's cause text. If content or
                                // cause is missing, the JSONException branch shows the generic
                                // failure instead.
                                ActivityUtils.popupWindow(js.getJSONObject("content").getString("cause"),LoginActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ActivityUtils.popupWindow("登录失败",LoginActivity.this);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }
    // 输入一个字符后焦点移到下一个输入框
    class TextChangeLister implements TextWatcher{
        /**
         * Moves focus from one single-character box to the next. It needs a pair of fields: the
         * one it watches and the one to focus next.
         */
        private EditText thisEt,newxtEt;
        public TextChangeLister(EditText thisEt,EditText newxtEt){
            this.thisEt =  thisEt;
            this.newxtEt = newxtEt;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before 0 and count 1 means exactly one character was inserted without replacing any.
            // Pasting several characters or deleting does not move focus.
            if (before == 0 && count == 1) {
                thisEt.clearFocus();
                newxtEt.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
    // 按下删除键时焦点回到上一个输入框
    class MyOnKeyListenr implements View.OnKeyListener{
        /**
         * Moves focus back to the previous box when delete is pressed. upDt is the field to return
         * to and thisDt the one being left.
         */
        private EditText upDt,thisDt;
        public MyOnKeyListenr(EditText upDt,EditText thisDt){
            this.upDt = upDt;
            this.thisDt = thisDt;
        }
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down event is acted on, so one delete press moves focus once rather
            // than on both down and up.
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL){
                thisDt.clearFocus();
                upDt.requestFocus();
            }
            // Returning false lets the view still handle the delete key after focus has moved.
            return false;
        }
    }
    //微信登陆
    private void sendAuthWX() {

        //使用微信提供的登陆认证
        SendAuth.Req req = new SendAuth.Req();
        // SendAuth request through the WeChat SDK: snsapi_userinfo asks for access to the user's
        // profile, and the state field is the fixed value "none".
        req.scope = "snsapi_userinfo";
        req.state = "none";
        //发送请求
        Constant.iwxapi.sendReq(req);
    }
    /**
     * Shows the toast it is given.
     */
    private void initToast(final Toast toast) {
        toast.show();

    }
   
}
