/*
 * Edits one text field of the stored user record and sends it with an updateUserInfo command. The
 * record key, layout, view ids and messages are protected fields that a subclass can set in its
 * constructor before onCreate reads them; SchoolActivity uses this to edit the school. On a "200"
 * reply the stored record is updated through UserCommon.addUserInfo and the page finishes.
 */
package com.ralvirix.review.user.persondetails;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Edits the user's name (nickname) and sends it with updateUserInfo, as GenderActivity sends the gender. */
public class UserNameActivity extends AppCompatActivity {
    /** What the screen edits (SchoolActivity edits the school the same way): the user record's key, views, messages. */
    protected String key = "nickname", empty = "用户名不能为空", failed = "修改用户名失败";
    /**
     * Field initialisers run before a subclass constructor body, so a subclass's assignments
     * replace these defaults before onCreate uses them.
     */
    protected int layout = R.layout.activity_my_name, editId = R.id.name_edit, backId = R.id.nameback, finishId = R.id.name_finish;
    private Context context;
    private EditText name_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        context = getBaseContext();
        name_edit = findViewById(editId);
        JSONObject userJson = UserCommon.getUserInfo(context);
        // optString with a "null" fallback returns "null" both for a missing key and for a JSON
        // null, so neither case fills the box with that word.
        if (userJson != null && !"null".equals(userJson.optString(key, "null"))) {
            name_edit.setText(userJson.optString(key));
        }
        findViewById(backId).setOnClickListener(v -> finish());
        findViewById(finishId).setOnClickListener(v -> {
            String value = name_edit.getText().toString().trim();
            // A trimmed empty value shows the empty message and sends no request.
            if (value.isEmpty()) {
                ActivityUtils.popupWindow(empty, this);
            } else {
                update(value);
            }
        });
        ActivityCollector.addActivity(this);
    }

    private void update(String value) {
        // The record is read again at submit time, and this same object is changed and saved on
        // success.
        JSONObject userJson = UserCommon.getUserInfo(context);
        // With no stored record the id is null, and JSONObject.put with a null value leaves userid
        // out of the request.
        String userId = userJson == null ? null : userJson.optString("userId", null);
        try {
            JSONObject updatequeryJson = new JSONObject();
            updatequeryJson.put("cmd", "userInfo");
            updatequeryJson.put("userid", userId);
            updatequeryJson.put("type", "updateUserInfo");
            updatequeryJson.put(key, value);
            HttpCommunication.postBody("/app/mathAppCenterApi", MathMsgHeadUtils.createAppMsg(userId, "", "GeneralAddvalue", "", updatequeryJson).toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure: ", "失败");
                    // The failure message is posted to the UI thread because this callback runs on
                    // OkHttp's thread.
                    runOnUiThread(() -> ActivityUtils.popupWindow(failed, UserNameActivity.this));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject responeObj = new JSONObject(response.body().string());
                        // The local record changes only when the server replies "200" and a record
                        // exists. With no record, even a successful reply shows the failure
                        // message.
                        if ("200".equals(responeObj.optString("resultcode")) && userJson != null) {
                            // Only this key changes in the re-read record, so every other field is
                            // saved back with the values it had.
                            userJson.put(key, value);
                            UserCommon.addUserInfo(context, userJson.toString());
                            runOnUiThread(UserNameActivity.this::finish);
                        } else {
                            ActivityUtils.popupWindow(failed, UserNameActivity.this);
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is only printed; the page stays open and
                        // shows no message.
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            // If building the request fails, nothing is sent and the user sees no message.
            e.printStackTrace();
        }
    }
}
