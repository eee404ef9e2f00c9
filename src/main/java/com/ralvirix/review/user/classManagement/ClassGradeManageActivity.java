/*
 * Shows one class's screen in three modes chosen by launch extras: creating a class, previewing a
 * teacher's class, or a student viewing a class to join. The extras "data" (class JSON), "type"
 * and "state" decide which views show. The static SelectIdentityActivity.userStatus (1 or 2)
 * decides whether the brief can be edited and how the bottom and quit buttons are labelled. One
 * click listener routes every button. Class creation, brief updates, dissolving and leaving a
 * class are sent as JSON built by MathMsgHeadUtils.createAppMsg through
 * HttpCommunication.postBody. classId is shared state: it comes from the launch data or the create
 * response, and quitClass sends it.
 */
package com.ralvirix.review.user.classManagement;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.wxapi.bean.Constant;
import com.ralvirix.review.wxapi.utils.WeChatShareUtils;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up in initview, and the click handler and network callbacks read and write them
 * afterwards, so initview must run before any listener can fire.
 */
public class ClassGradeManageActivity extends AppCompatActivity {
    private Dialog dialog;
    private ImageView place1,place2,place3;
    private RelativeLayout class_information;
    private RelativeLayout create_class;
    private TextView classMember;
    private LinearLayout create_succeed;
    private TextView classIdText;
    private TextView title_text;
    private TextView textBottomButton;
    private ImageView create_class_finish;
    private RelativeLayout bottom_button;
    private TextView class_name_text;
    private RelativeLayout grade_back;
    private EditText create_class_name;
    private RelativeLayout btn_weixin;
    private RelativeLayout btn_pengyouquan;
    private RelativeLayout quit_class;
    private TextView quit_class_text;
    Context context;
    /**
     * Set in onCreate and used only by the student-join bottom button to copy the bare class
     * number.
     */
    private ClipboardManager cm = null;
    private EditText dialog_edit;
    /**
     * Starts empty, so an absent "data" extra leaves every lookup on it to fail or report missing
     * keys.
     */
    private JSONObject classData = new JSONObject();
    /**
     * Comes from the launch data's "id", or from the create response when a class is made here.
     */
    private int classId;
    /**
     * Read from stored user info in onCreate, and read again just before a class is created.
     */
    String userId;
    EditText brief;
    private LinearLayout share_class;
    private TextView dialog_back;
    private RelativeLayout share_shadow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_manage);
        initview();
        // context is assigned only after initview, which is fine because initview only installs
        // listeners that read it later, at event time.
        JSONObject obj = UserCommon.getUserInfo(context = getBaseContext());
        if (obj!=null){
            try {
                userId = obj.getString("userId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Registers with the shared activity collector so this screen can be tracked or closed
        // together with the others.
        ActivityCollector.addActivity(this);
    }

  

    /**
     * A single listener dispatches on view id. Actions that start requests or dialogs are wrapped
     * in ActivityUtils.isFastClick, so a quick second tap is ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                // The shadow and the panel's back view share one case, and either one closes the
                // share panel and brings back the bottom button.
                case R.id.share_shadow :
                case R.id.dialog_back:
                    if (!ActivityUtils.isFastClick()){
                        bottom_button.setVisibility(View.VISIBLE);
                        share_class.setVisibility(View.GONE);
                        share_shadow.setVisibility(View.GONE);
                    }
                    break;
                case R.id.grade_back :
                    finish();
                    break;
                case R.id.create_class_finish:
                    if (!ActivityUtils.isFastClick()){
                        createClass();
                    }
                    break;
                case R.id.btn_weixin:
                    WeChatShareUtils instance = new WeChatShareUtils(Constant.iwxapi,context);
                    if (instance.isSupportWX()){
                        // The "班级号：" prefix is stripped so only the number is shared. The scene
                        // argument is 0 here and 1 for the moments button below, matching the two
                        // analytics labels.
                        boolean b = instance.shareText(classIdText.getText().toString().replace("班级号：",""),  0);
                        if (b){
                            // The share is logged to TalkingData only when shareText reports
                            // success.
                            TalkingDataSDK.onShare(UserCommon.getUserId(context),"微信好友分享");
                        }
                    }else {
                        popupWindow("请升级最新版微信，该版本不支持分享");
                    }
                    break;
                case R.id.btn_pengyouquan:
                    WeChatShareUtils instance2 = new WeChatShareUtils(Constant.iwxapi,context);
                    if (instance2.isSupportWX()){
                        boolean b = instance2.shareText(classIdText.getText().toString().replace("班级号：",""), 1);
                        if (b){
                            TalkingDataSDK.onShare(UserCommon.getUserId(context),"微信朋友圈分享");
                        }
                    }else {
                        popupWindow("请升级最新版微信，该版本不支持分享");
                    }
                    break;
                case R.id.quit_class:
                    if (!ActivityUtils.isFastClick()){
                        // The action follows the label that initview set from userStatus, so a
                        // teacher's button dissolves the class and a student's leaves it.
                        if ("解散班级".equals(quit_class_text.getText())){
                            dialogShow("delete");
                        }else if ("退出班级".equals(quit_class_text.getText())){
                            dialogShow("exitClass");
                        }
                    }
                    break;
                case R.id.bottom_button:
                    if (!ActivityUtils.isFastClick()){
                        // In student-join mode the button copies the class number to the clipboard
                        // and opens the name-card dialog. In every other mode it opens the share
                        // panel instead.
                        if (getIntent().hasExtra("type") && "studentJoin".equals(getIntent().getStringExtra("type"))){
                            cm.setText(classIdText.getText().toString().replace("班级号：",""));
                            dialogShow("name_card");
                        }else {
                            bottom_button.setVisibility(View.GONE);
                            share_class.setVisibility(View.VISIBLE);
                            share_shadow.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                 default:
                     break;
            }
        }
    };

    /**
     * Binds views and listeners, then configures the screen from the intent extras and userStatus.
     * The finish button starts unclickable until createClassName sees a valid name.
     */
    private void initview() {
        create_succeed = findViewById(R.id.create_succeed);
        classIdText = findViewById(R.id.classId);
        classMember = findViewById(R.id.classMember);

        share_class = findViewById(R.id.share_class);
        dialog_back = findViewById(R.id.dialog_back);
        share_shadow = findViewById(R.id.share_shadow);
        share_shadow.setOnClickListener(onClickListener);
        dialog_back.setOnClickListener(onClickListener);
        grade_back =  findViewById(R.id.grade_back);
        create_class = findViewById(R.id.create_class);
        bottom_button = findViewById(R.id.bottom_button);
        class_information = findViewById(R.id.class_information);
        title_text = findViewById(R.id.title_text);
        textBottomButton = findViewById(R.id.textBottomButton);
        class_name_text = findViewById(R.id.class_name_text);
        create_class_finish = findViewById(R.id.create_class_finish);
        create_class_finish.setOnClickListener(onClickListener);
        create_class_finish.setClickable(false);
        bottom_button.setOnClickListener(onClickListener);
        grade_back.setOnClickListener(onClickListener);
        brief = findViewById(R.id.brief);
        // Students (status 1) get a read-only brief. Teachers (status 2) can edit it, and each
        // loss of focus uploads it. Any other status leaves the field at its layout default.
        if (SelectIdentityActivity.userStatus == 1){
            brief.setEnabled(false);
        }else if (SelectIdentityActivity.userStatus == 2){
            brief.setEnabled(true);
            // Upload the edited brief once the field loses focus
            brief.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus){
                        // The upload runs on a new thread so the network call stays off the UI
                        // thread. A failure is only logged.
                        new Thread(() -> {
                            try {
                                UserCommon.getUserInfo( context);
                                JSONObject subObject = new JSONObject();
                                subObject.put("userid",userId);
                                subObject.put("type","updateUserInfo");
                                subObject.put("brief",brief.getText());
                                subObject.put("cmd","userInfo");
                                JSONObject objectBody = MathMsgHeadUtils.createAppMsg("GeneralAddvalue",subObject);
                                // The user id travels both in the message body and in the query
                                // string.
                                String url = "/app/mathAppCenterApi?userid="+UserCommon.getUserId(context);
                                HttpCommunication.postBody(url, objectBody.toString(), new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.e("CrashHandler","网络出现异常!");
                                    }
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Only the response is closed; its body is never read, so
                                        // no result changes the screen.
                                        response.close();
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }).start();
                    }
                }
            });
        }
        place1 = findViewById(R.id.place1);
        place2 = findViewById(R.id.place2);
        place3 = findViewById(R.id.place3);
        btn_weixin = findViewById(R.id.btn_weixin);
        btn_pengyouquan = findViewById(R.id.btn_pengyouquan);
        btn_weixin.setOnClickListener(onClickListener);
        btn_pengyouquan.setOnClickListener(onClickListener);
        quit_class = findViewById(R.id.quit_class);
        quit_class_text = findViewById(R.id.quit_class_text);
        quit_class.setOnClickListener(onClickListener);
        create_class_name = findViewById(R.id.create_class_name);
        try {
            // When the "data" extra is missing, classData stays empty.
            if (getIntent().hasExtra("data")){
                classData = new JSONObject(getIntent().getStringExtra("data"));
            }
            // getInt throws when "id" is absent, and the JSONException skips every remaining step
            // in this try block, including the type handling, the focus request and the member
            // count.
            classId = classData.getInt("id");
            // Any "type" extra switches to the class-information view and hides the create-finish
            // button. The type value then picks the student-join or preview layout.
            if (getIntent().hasExtra("type")){
                class_information.setVisibility(View.VISIBLE);
                create_class_finish.setVisibility(View.GONE);
                String type = getIntent().getStringExtra("type");
                if ("studentJoin".equals(type)){
                    // The joined class's name and number (the number is what 申请加入 copies).
                    classIdText.setText("班级号："+classId);
                    class_name_text.setText(classData.getString("className"));
                    makeStudentJoinUi();
                }else if ("previewClass".equals(type)){
                    create_class.setVisibility(View.GONE);
                    classIdText.setText("班级号："+classId);
                    class_name_text.setText(classData.getString("className"));
                    // A JSON null brief reads back as the text "null" here, so that case gets a
                    // prompt hint instead. A real brief is shown as the hint, which leaves the
                    // field itself empty.
                    if ("null".equals(classData.getString("brief"))){
                        brief.setHint("暂无简介,点击添加班级简介");
                    }else {
                        brief.setHint(classData.getString("brief"));
                    }
                }
            }else {
                create_class_name.requestFocus();
            }
            // The member count is optional in the launch data; without it the layout's default
            // text stays.
            if(classData.has("num")){
                classMember.setText(String.valueOf(classData.getInt("num")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Asks for the soft keyboard to be visible so the class name can be typed right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        create_class_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-checks whether the finish button may be enabled.
                createClassName();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The "state" extra is checked separately from "type", so "create" shows the creation form
        // whatever the type is.
        if ("create".equals(getIntent().getStringExtra("state"))){
            create_class.setVisibility(View.VISIBLE);
            title_text.setText("班级名称");
        }
        // These labels also decide what the quit button does in onClick. Students additionally
        // have the three place views hidden.
        if (SelectIdentityActivity.userStatus==2){
            textBottomButton.setText("邀请学生");
            quit_class_text.setText("解散班级");
        }else if (SelectIdentityActivity.userStatus==1){
            textBottomButton.setText("邀请好友");
            quit_class_text.setText("退出班级");
            place1.setVisibility(View.GONE);
            place2.setVisibility(View.GONE);
            place3.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a classInfo request with type "delete" or "exitClass" for the current classId. When
     * the reply's resultcode is 200, it opens ClassGradeMainActivity.
     */
    private void quitClass(String type) {
        JSONObject userInfoObj = new JSONObject();
        try {
            userInfoObj.put("cmd", "classInfo");
            userInfoObj.put("userid", userId);
            userInfoObj.put("type", type);
            userInfoObj.put("id", classId);
            // This uses the five-argument createAppMsg with empty strings, and the URL carries no
            // userid query, unlike the other two requests in this class.
            JSONObject bodyObj = MathMsgHeadUtils.createAppMsg("", "", "GeneralAddvalue", "", userInfoObj);
            HttpCommunication.postBody("/app/mathAppCenterApi", bodyObj.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure: ","请求网络失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String s = response.body().string();
                    try {
                        JSONObject joo = new JSONObject(s);
                        // getString also converts a numeric 200 into "200", so either form in the
                        // reply matches.
                        if (joo.has("resultcode") && "200".equals(joo.getString("resultcode"))){
                            // The reply arrives on OkHttp's callback thread, and the new screen is
                            // started straight from there.
                            Intent intent = new Intent(context, ClassGradeMainActivity.class);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void makeStudentJoinUi() {
        // Posted to the UI thread so the method works from any caller. It hides the creation views
        // and relabels the bottom button to request joining.
        runOnUiThread(() -> {
            create_succeed.setVisibility(View.GONE);
            create_class.setVisibility(View.GONE);
            textBottomButton.setText("申请加入");
        });
    }

    public void popupWindow(String str){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Wrapped in runOnUiThread so background callbacks can show the toast too.
                Toast.makeText(getBaseContext(),str,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a fresh non-cancelable dialog on the UI thread for each call, so only its two buttons
     * close it. The dialog's text field is shown for every type, and name_card also reveals its
     * edit row and the explanation line.
     */
    private void dialogShow(String type) {
        runOnUiThread(()->{
            dialog = new Dialog(this, R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_hint);
            TextView dialogText = dialog.findViewById(R.id.dialogText);
            dialog_edit = dialog.findViewById(R.id.dialog_edit);
            dialog_edit.setVisibility(View.VISIBLE);
            TextView buttonOne = dialog.findViewById(R.id.text_one);
            TextView buttonTwo = dialog.findViewById(R.id.text_two);
            switch (type){
                case "delete":
                    dialogText.setText("确定要解散班级吗？");
                    buttonOne.setText("确定");
                    buttonTwo.setText("取消");
                    break;
                case "exitClass":
                    dialogText.setText("确定要退出班级吗？");
                    buttonOne.setText("确定");
                    buttonTwo.setText("取消");
                    break;
                case "name_card":
                    RelativeLayout dialog_edit_re = dialog.findViewById(R.id.dialog_edit_re);
                    dialog_edit_re.setVisibility(View.VISIBLE);
                    TextView dialogExplain = dialog.findViewById(R.id.dialogExplain);
                    dialogExplain.setVisibility(View.VISIBLE);
                    dialogText.setText("我的班级名片");
                    dialogExplain.setText("请使用真实姓名,此名片只会在本群显示");
                    buttonOne.setText("取消");
                    buttonTwo.setText("确认");
                    break;
            }
            // Both buttons dismiss the dialog first. A request is sent only when btn_one is tapped
            // for delete or exitClass.
            View.OnClickListener onClickListenerDialog = v -> {
                int id = v.getId();
                dialog.dismiss();
                if (id == R.id.btn_one){
                    switch (type){
                        case "delete":
                            quitClass(type);
                            break;
                        case "exitClass":
                            quitClass(type);
                            break;
                    }
                }
            };
            dialog.findViewById(R.id.btn_one).setOnClickListener(onClickListenerDialog);
            dialog.findViewById(R.id.btn_two).setOnClickListener(onClickListenerDialog);
            dialog.show();
        });

    }

    private void createClassName() {
        // The name is valid when it is non-empty and at most 13 characters. For example, "" and a
        // 14-character name leave the button disabled and unselected, while a 13-character name
        // enables it.
        if (!create_class_name.getText().toString().equals("") && create_class_name.length() <= 13){
            create_class_finish.setSelected(true);
            create_class_finish.setClickable(true);
        }else {
            create_class_finish.setSelected(false);
            create_class_finish.setClickable(false);
        }
    }

    /**
     * Switches the screen to the class view at once, before the server answers. The class number
     * text is filled in later, only if the reply carries content.id.
     */
    private void createClass() {
        class_name_text.setText(create_class_name.getText());
        ActivityUtils.hideShowKeyboard(this);
        create_class.setVisibility(View.GONE);
        class_information.setVisibility(View.VISIBLE);
        create_class_finish.setVisibility(View.GONE);
        title_text.setText("我的班级");
        // The request runs on a new thread. The class name and brief are read from the fields on
        // that thread when the body is built.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // User info is read again on this thread, so userId and the nickname reflect
                    // what is stored now. The nickname is sent empty when obj is null.
                    JSONObject obj =UserCommon.getUserInfo( context);
                    if (obj!=null){
                        try {
                            userId = obj.getString("userId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    JSONObject subObject = new JSONObject();
                    subObject.put("userid",userId);
                    subObject.put("type","add");
                    subObject.put("classname",create_class_name.getText());
                    subObject.put("brief",brief.getText());
                    subObject.put("createname",obj != null ? obj.getString("nickname") : "");
                    subObject.put("cmd","classInfo");
                    JSONObject objectBody = MathMsgHeadUtils.createAppMsg("GeneralAddvalue",subObject);
                    String url = "/app/mathAppCenterApi?userid="+UserCommon.getUserId(context);
                        HttpCommunication.postBody(url, objectBody.toString(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e("CrashHandler","网络出现异常!");
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String str = response.body().string();
                                try {
                                    JSONObject joo = new JSONObject(str);
                                    // Here resultcode is read with getInt, which also accepts a
                                    // numeric string such as "200".
                                    if (joo.has("resultcode") && 200 == joo.getInt("resultcode")){
                                        if (joo.has("content")){
                                            JSONObject content = joo.getJSONObject("content");
                                            if (content.has("id")){
                                                // The new class's id: quitClass sends it.
                                                classId = content.getInt("id");
                                                // The reply comes on a background thread, so the
                                                // label update is posted to the UI thread.
                                                runOnUiThread(() -> classIdText.setText("班级号："+classId));
                                            }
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
    private void goBack(){
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with a repeat count of 0, finishes the activity and reports
        // the key as unhandled. Held-key repeats and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
