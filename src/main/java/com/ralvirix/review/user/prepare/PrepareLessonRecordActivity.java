/*
 * Loads the signed-in teacher's lesson preparation records once, when the screen is created, with
 * a single POST whose subcmd is getPersonalClassLessonList. OkHttp runs the callback off the main
 * thread, so every view change and toast goes through runOnUiThread. A reply with resultcode "200"
 * passes content.result to showRecords, which fills the list and sets the row click. Any other
 * code shows resultMsg as a toast, and a network failure shows a fixed message. The records array
 * is captured by both the adapter and the click listener, so a list position indexes it directly.
 */
package com.ralvirix.review.user.prepare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.user.prepare.method.PrepareAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The teacher's past lesson preparations (newest first): the knowledge points of each and when it
 * was made. A row opens that preparation again.
 */
public class PrepareLessonRecordActivity extends AppCompatActivity {
    /**
     * Holds the base context rather than the activity, which is why the Intent at the row click
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    private ListView record_list;
    private TextView record_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_lesson_record);
        context = getBaseContext();
        record_list = findViewById(R.id.record_list);
        record_empty = findViewById(R.id.record_empty);
        findViewById(R.id.record_back).setOnClickListener(v -> finish());
        ActivityCollector.addActivity(this);
        loadRecords();
    }

    private void loadRecords() {
        try {
            String userId = UserCommon.getUserId(context);
            JSONObject content = new JSONObject();
            content.put("userid", userId);
            content.put("subcmd", "getPersonalClassLessonList");
            JSONObject json = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalTeacher", "", content);
            // The user id is sent twice: in the query string and inside the message envelope built
            // above.
            HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + userId, json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    popupWindow("网络出现异常!");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject reply = new JSONObject(response.body().string());
                        // optString turns a numeric 200 into "200" as well, so the check passes
                        // whether the server sends a string or a number.
                        if ("200".equals(reply.optString("resultcode"))) {
                            // getJSONObject and getJSONArray throw when content or result is
                            // missing; the catch below only prints, so the screen shows no list
                            // and no toast.
                            showRecords(reply.getJSONObject("content").getJSONArray("result"));
                        } else {
                            popupWindow(reply.optString("resultMsg"));
                        }
                    } catch (JSONException e) {
                        // A malformed reply only reaches the log; the person sees nothing.
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showRecords(JSONArray records) {
        // Only titles go to PrepareAdapter, which fixes the row count; getView below then fills
        // title and time from the record itself.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            rows.add(records.optJSONObject(i).optString("title"));
        }
        runOnUiThread(() -> {
            // The empty-state text shows only when the result array has no entries; otherwise it
            // is hidden.
            record_empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            record_list.setAdapter(new PrepareAdapter(this, null, rows, "lesson_recard") {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    // Rows were built in the array's order, so the adapter position is also the
                    // record's index.
                    JSONObject record = records.optJSONObject(position);
                    ((TextView) row.findViewById(R.id.record_title)).setText(record.optString("title"));
                    ((TextView) row.findViewById(R.id.record_time)).setText(record.optString("time"));
                    return row;
                }
            });
            record_list.setOnItemClickListener((parent, view, position, id) -> {
                // Opens the preparation again with the same knowledge points.
                AndroidConfig.prepare = "prepare";
                // kgnodes is passed on as the record's raw string; optString gives "" when the
                // record has none.
                startActivity(new Intent(context, PrepareLessonContextActivity.class)
                        .putExtra("kgnodes", records.optJSONObject(position).optString("kgnodes"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            });
        });
    }

    private void popupWindow(String text) {
        // The failure and error paths run on OkHttp's thread, so the toast is posted to the main
        // thread.
        runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
