/*
 * Lets the user pick an identity (student, teacher or parent) and a grade, then sends the identity
 * to the server and saves it in the locally stored user info. One click listener drives both
 * groups. The six grade buttons act as a radio group that writes the tapped button's text into
 * AndroidConfig.Grade. The three identity panels toggle and set the static userStatus to 1, 2, 3
 * or back to -1. initview rebuilds both highlights from those two shared values, so reopening the
 * screen shows the earlier choice; confirm calls updateIdentity only once an identity is set.
 */
package com.ralvirix.review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectIdentityActivity extends AppCompatActivity {
    private TextView seven_up;
    private TextView eight_up;
    private TextView nine_up;
    private TextView seven_down;
    private TextView eight_down;
    private TextView nine_down;
    private RelativeLayout select_identity_confirm;
    private RelativeLayout select_identity_student;
    private RelativeLayout select_identity_teacher;
    private RelativeLayout select_identity_parent;
    private TextView text_student_1;
    private TextView text_student_2;
    private TextView text_teacher_1;
    private TextView text_teacher_2;
    private TextView text_parent_1;
    private TextView text_parent_2;
    private ImageView student_select;
    private ImageView teacher_select;
    private ImageView parent_select;
    private Context context;
    /**
     * Shared by every instance of this activity and readable from other classes, so the choice
     * outlives the activity for as long as the process lives. -1 means no identity; the student,
     * teacher and parent panels set 1, 2 and 3.
     */
    public static int userStatus = -1;
    /**
     * Filled from the stored user info in updateIdentity. If none is stored, it keeps its earlier
     * value, which is null on first use; org.json's put with a null value leaves the "userid" key
     * out.
     */
    private String userId;
    /**
     * 使用匿名内部类实现OnClickListener接口
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each view bound in initview dispatches here by id; ids not listed in the switch are
            // ignored.
            switch (v.getId()) {

                // Tapping a grade that is already selected does nothing, so one grade always stays
                // highlighted. For example, tapping eight_up while seven_up is selected clears all
                // six buttons to textblack6, stores eight_up's text as the grade, then marks
                // eight_up selected in white.
                case R.id.seven_up:
                    if (!seven_up.isSelected()) {
                        RestoreGrade();
                        AndroidConfig.Grade = seven_up.getText().toString();
                        seven_up.setSelected(true);
                        seven_up.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.eight_up:
                    if (!eight_up.isSelected()) {
                        RestoreGrade();
                        AndroidConfig.Grade = eight_up.getText().toString();
                        eight_up.setSelected(true);
                        eight_up.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.nine_up:
                    if (!nine_up.isSelected()) {
                        RestoreGrade();
                        AndroidConfig.Grade = nine_up.getText().toString();
                        nine_up.setSelected(true);
                        nine_up.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.seven_down:
                    if (!seven_down.isSelected()) {
                        RestoreGrade();
                        AndroidConfig.Grade = seven_down.getText().toString();
                        seven_down.setSelected(true);
                        seven_down.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.eight_down:
                    if (!eight_down.isSelected()) {
                        RestoreGrade();
                        AndroidConfig.Grade = eight_down.getText().toString();
                        eight_down.setSelected(true);
                        eight_down.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.nine_down:
                    if (!nine_down.isSelected()) {
                        RestoreGrade();
                        AndroidConfig.Grade = nine_down.getText().toString();
                        nine_down.setSelected(true);
                        nine_down.setTextColor(getColor(R.color.white));
                    }
                    break;

                // Only the identity is checked before sending; the grade always has a value
                // because one button is selected by default.
                case R.id.select_identity_confirm:
                    if (userStatus != -1) {
                        updateIdentity();
                    } else {
                        Toast.makeText(SelectIdentityActivity.this, "请先选择用户身份", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.select_identity_student:
                    // Identity panels toggle rather than act like radio buttons. Tapping the
                    // selected student panel clears it and resets userStatus to -1. Tapping it
                    // while the teacher is selected first clears all three panels through Restore,
                    // then sets userStatus to 1 and highlights the student panel in blue.
                    if (select_identity_student.isSelected()) {
                        userStatus = -1;
                        student_select.setVisibility(View.GONE);
                        select_identity_student.setSelected(false);
                        text_student_1.setTextColor(getColor(R.color.textblack3));
                        text_student_2.setTextColor(getColor(R.color.textblack6));
                    } else {
                        Restore();
                        userStatus = 1;
                        student_select.setVisibility(View.VISIBLE);
                        select_identity_student.setSelected(true);
                        text_student_1.setTextColor(getColor(R.color.textblue));
                        text_student_2.setTextColor(getColor(R.color.textblue));
                    }
                    break;
                case R.id.select_identity_teacher:
                    if (select_identity_teacher.isSelected()) {
                        userStatus = -1;
                        teacher_select.setVisibility(View.GONE);
                        select_identity_teacher.setSelected(false);
                        text_teacher_1.setTextColor(getColor(R.color.textblack3));
                        text_teacher_2.setTextColor(getColor(R.color.textblack6));

                    } else {
                        Restore();
                        userStatus = 2;
                        teacher_select.setVisibility(View.VISIBLE);
                        select_identity_teacher.setSelected(true);
                        text_teacher_1.setTextColor(getColor(R.color.textblue));
                        text_teacher_2.setTextColor(getColor(R.color.textblue));

                    }
                    break;
                case R.id.select_identity_parent:
                    if (select_identity_parent.isSelected()) {
                        userStatus = -1;
                        parent_select.setVisibility(View.GONE);
                        select_identity_parent.setSelected(false);
                        text_parent_1.setTextColor(getColor(R.color.textblack3));
                        text_parent_2.setTextColor(getColor(R.color.textblack6));

                    } else {
                        Restore();
                        userStatus = 3;
                        parent_select.setVisibility(View.VISIBLE);
                        select_identity_parent.setSelected(true);
                        text_parent_1.setTextColor(getColor(R.color.textblue));
                        text_parent_2.setTextColor(getColor(R.color.textblue));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_identity);
        // This context is used later for reading and saving user info and for building the
        // MainActivity intent.
        context = getBaseContext();


        initview();
       ActivityUtils.hideNavKey(getWindow());
    }

    private void initview() {
        seven_up = findViewById(R.id.seven_up);
        // All nine clickable views share the single onClickListener. The text and image views
        // bound below only change appearance and get no listener.
        seven_up.setOnClickListener(onClickListener);
        eight_up = findViewById(R.id.eight_up);
        eight_up.setOnClickListener(onClickListener);
        nine_up = findViewById(R.id.nine_up);
        nine_up.setOnClickListener(onClickListener);
        seven_down = findViewById(R.id.seven_down);
        seven_down.setOnClickListener(onClickListener);
        eight_down = findViewById(R.id.eight_down);
        eight_down.setOnClickListener(onClickListener);
        nine_down = findViewById(R.id.nine_down);
        nine_down.setOnClickListener(onClickListener);
        select_identity_confirm = findViewById(R.id.select_identity_confirm);
        select_identity_confirm.setOnClickListener(onClickListener);
        select_identity_student = findViewById(R.id.select_identity_student);
        select_identity_student.setOnClickListener(onClickListener);
        select_identity_teacher = findViewById(R.id.select_identity_teacher);
        select_identity_teacher.setOnClickListener(onClickListener);
        select_identity_parent = findViewById(R.id.select_identity_parent);
        select_identity_parent.setOnClickListener(onClickListener);

        text_student_1 = findViewById(R.id.text_student_1);
        text_student_2 = findViewById(R.id.text_student_2);
        text_teacher_1 = findViewById(R.id.text_teacher_1);
        text_teacher_2 = findViewById(R.id.text_teacher_2);
        text_parent_1 = findViewById(R.id.text_parent_1);
        text_parent_2 = findViewById(R.id.text_parent_2);

        student_select = findViewById(R.id.student_select);
        teacher_select = findViewById(R.id.teacher_select);
        parent_select = findViewById(R.id.parent_select);

        // seven_up is the default highlight. It stays highlighted unless the stored grade matches
        // one of the case labels in the grade switch below, which clears it first.
        seven_up.setSelected(true);
        seven_up.setTextColor(getColor(R.color.white));
            // Rebuilds the identity highlight from the static userStatus left by an earlier visit.
            // For -1 or any other value, no panel is highlighted.
            switch (userStatus){
                case 1:
                    Restore();
                    student_select.setVisibility(View.VISIBLE);
                    select_identity_student.setSelected(true);
                    text_student_1.setTextColor(getColor(R.color.textblue));
                    text_student_2.setTextColor(getColor(R.color.textblue));
                    break;
                case 2:
                    Restore();
                    teacher_select.setVisibility(View.VISIBLE);
                    select_identity_teacher.setSelected(true);
                    text_teacher_1.setTextColor(getColor(R.color.textblue));
                    text_teacher_2.setTextColor(getColor(R.color.textblue));
                    break;
                case 3:
                    Restore();
                    parent_select.setVisibility(View.VISIBLE);
                    select_identity_parent.setSelected(true);
                    text_parent_1.setTextColor(getColor(R.color.textblue));
                    text_parent_2.setTextColor(getColor(R.color.textblue));
                    break;
        }
        // AndroidConfig.Grade must be non-null here, since a switch on a null String throws
        // NullPointerException. The case strings have to equal the button texts stored by the
        // click handler, or no case matches and the default stays.
        switch (AndroidConfig.Grade){
            case "七年级上册":
                RestoreGrade();
                seven_up.setSelected(true);
                seven_up.setTextColor(getColor(R.color.white));
                break;
            case "八年级上册":
                RestoreGrade();
                eight_up.setSelected(true);
                eight_up.setTextColor(getColor(R.color.white));
                break;
            case "八年级下册":
                RestoreGrade();
                eight_down.setSelected(true);
                eight_down.setTextColor(getColor(R.color.white));
                break;
            case "七年级下册":
                RestoreGrade();
                seven_down.setSelected(true);
                seven_down.setTextColor(getColor(R.color.white));
                break;
            case "九年级上册":
                RestoreGrade();
                nine_up.setSelected(true);
                nine_up.setTextColor(getColor(R.color.white));
                break;
            case "九年级下册":
                RestoreGrade();
                nine_down.setSelected(true);
                nine_down.setTextColor(getColor(R.color.white));
                break;
        }
    }

    /**
     * 更新用户身份
     */
    private void updateIdentity() {
        JSONObject json = new JSONObject();
        try {

            JSONObject users = UserCommon.getUserInfo(context);
            JSONArray userStatusArray = new JSONArray();
            // The status is copied into a final local variable so the anonymous Callback can read
            // it. It then holds the value sent, even if the user taps another panel before the
            // reply arrives.
            final int sentStatus = userStatus;
            // The server request carries the status as a one-element array, for example [2] for a
            // teacher.
            userStatusArray.put(sentStatus);
            if (users != null) {
                userId = users.getString("userId");
            }
            // The request body is {"cmd":"userStatus","userid":…,"status":[n],"type":"update"}.
            json.put("cmd", "userStatus");//命令status
            json.put("userid", userId);//用户id
            json.put("status", userStatusArray);//用户类型
            json.put("type", "update");//操作类型
        String url = "/app/mathAppCenterApi";
            // The command object is wrapped by MathMsgHeadUtils.createAppMsg together with the
            // user id and the fixed "GeneralAddvalue" string, and the result is posted as a string
            // to the relative URL.
            HttpCommunication.postBody(url, MathMsgHeadUtils.createAppMsg(userId, "", "GeneralAddvalue", "", json).toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed request is only logged. The user gets no message, stays on this
                    // screen and can tap confirm again.
                    Log.e("onFailure: ", "失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // OkHttp lets a response body be read only once, so it is read fully into a
                    // string before parsing.
                    String rjson = response.body().string();
                    try {
                        JSONObject rJason = new JSONObject(rjson);
                        // The stored profile is changed and navigation happens only if
                        // "resultcode" is the string "200". A missing code or any other code is
                        // ignored without feedback.
                        if (rJason.has("resultcode")) {
                            String resultCode = rJason.getString("resultcode");
                            if ("200".equals(resultCode)) {
                                // The stored user info is read again here instead of reusing the
                                // copy read before the request. If nothing is stored now, nothing
                                // is saved and MainActivity is not opened.
                                JSONObject user = UserCommon.getUserInfo(context);
                                if (user != null) {
                                // Only the first element of an existing non-empty userStatus array
                                // is updated; other elements stay as they are.
                                if (user.has("userStatus") && user.getJSONArray("userStatus").length() > 0) {
                                    JSONObject jsonObject = user.getJSONArray("userStatus").getJSONObject(0);
                                    // The status is stored as a string here, while the request
                                    // sends it as a number inside an array. This uses the status
                                    // captured when the request was sent.
                                    jsonObject.put("status", String.valueOf(sentStatus));
                                } else {
                                    // With no entry yet, a one-element array is created. For
                                    // example, sentStatus 3 stores "userStatus":[{"status":"3"}].
                                    user.put("userStatus", new JSONArray().put(new JSONObject().put("status", String.valueOf(sentStatus))));
                                }
                                // The merged profile is saved before MainActivity is started.
                                UserCommon.addUserInfo(context, user.toString());
                                Intent intent = new Intent(context, MainActivity.class);
                                startActivity(intent);
                                }
                            }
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

    /**
     * 还原身份布局
     */
    private void Restore() {
        // When called from the UI thread, as in the click handler and initview, runOnUiThread runs
        // the block at once. So the reset finishes before the caller highlights its own choice,
        // and that choice is not overwritten afterwards.
        runOnUiThread(() ->{
            select_identity_student.setSelected(false);
            select_identity_teacher.setSelected(false);
            select_identity_parent.setSelected(false);
            student_select.setVisibility(View.GONE);
            teacher_select.setVisibility(View.GONE);
            parent_select.setVisibility(View.GONE);
            text_student_1.setTextColor(getColor(R.color.textblack3));
            text_student_2.setTextColor(getColor(R.color.textblack6));
            text_teacher_1.setTextColor(getColor(R.color.textblack3));
            text_teacher_2.setTextColor(getColor(R.color.textblack6));
            text_parent_1.setTextColor(getColor(R.color.textblack3));
            text_parent_2.setTextColor(getColor(R.color.textblack6));
        });

    }

    /**
     * Only the look of the six grade buttons is reset; AndroidConfig.Grade keeps its value until
     * the caller assigns the new one. As with Restore, the block runs at once on the UI thread, so
     * the caller's new highlight comes after the reset.
     */
    private void RestoreGrade() {
        runOnUiThread(()->{
            seven_up.setSelected(false);
            eight_up.setSelected(false);
            nine_up.setSelected(false);
            seven_down.setSelected(false);
            eight_down.setSelected(false);
            nine_down.setSelected(false);
            seven_up.setTextColor(getColor(R.color.textblack6));
            eight_up.setTextColor(getColor(R.color.textblack6));
            nine_up.setTextColor(getColor(R.color.textblack6));
            seven_down.setTextColor(getColor(R.color.textblack6));
            eight_down.setTextColor(getColor(R.color.textblack6));
            nine_down.setTextColor(getColor(R.color.textblack6));
        });

    }
}
