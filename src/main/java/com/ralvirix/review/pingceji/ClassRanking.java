/*
 * Shows the score ranking of one class for one examination. onCreate reads the class id and
 * examination name from the launching intent, wires the back button, and starts a background
 * thread that posts an "evaluationScoreSort" request. When the result code is "200", the
 * response's content.contextInfo array becomes a list of rank items, and a ClassRankAdapter is set
 * on the list view on the UI thread. An error result, a parse error in the response or a network
 * failure shows the same centered toast. Network work runs off the main thread, and every UI
 * change goes through runOnUiThread.
 */
package com.ralvirix.review.pingceji;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.listview.ClassRankAdapter;
import com.ralvirix.review.pingceji.listview.ClassRankItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassRanking extends AppCompatActivity {
    private ListView body;
    private Context context;
    private RelativeLayout back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_ranking);
        // The context is stored before the request starts because the background thread reads the
        // user id through it.
        context = this;
        // A missing extra yields null; org.json drops a key whose value is null, so the request
        // would then lack it.
        String examinationName = getIntent().getStringExtra("examinationName");
        String classid = getIntent().getStringExtra("classid");
        // initview must run before showClassRanking because the response callback sets the adapter
        // on body.
        initview();
        ActivityCollector.addActivity(this);
        showClassRanking(classid,examinationName);
    }
    public void initview(){
        body = findViewById(R.id.body);
        back = findViewById(R.id.back);
        back.setOnClickListener(onClickListener);
    }
    /**
     * Only the back button is wired to this listener; it finishes the activity.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back) {
                finish();
            }
        }
    };
    /**
     * The result arrives on the HTTP callback thread, so the adapter is created and set on the UI
     * thread; each call replaces any previous adapter.
     */
    private void loadScoreListView(final List<ClassRankItem> classRankItems){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClassRankAdapter adapter = new
                        ClassRankAdapter(ClassRanking.this,R.layout.class_rank_item,classRankItems);
                body.setAdapter(adapter);
            }
        });
    }
    /**
     * Builds the request on a new thread, wraps the parameters with MathMsgHeadUtils.createAppMsg,
     * and posts them to the app center endpoint.
     */
    private void showClassRanking(final String classid,final String examinationName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("subcmd", "evaluationScoreSort");
                    params.put("classid", classid);
                    // steamNum is always sent as the fixed string "1".
                    params.put("steamNum", "1");
                    params.put("examinationName",examinationName);
                    JSONObject acmdObject = MathMsgHeadUtils.createAppMsg("","","PersonalTeacher","",params);

                    // The current user id goes in the query string, not in the body.
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context),
                            acmdObject.toString(), new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // The response body can be read as a string only once, so it
                                    // is kept in s for logging and parsing.
                                    String s = response.body().string();
                                    try {
                                        Log.e("onResponse: ", s);

                                        JSONObject resultObject = new JSONObject(s);
                                        // A response without "resultcode", or with any other code,
                                        // falls to the failure toast.
                                        if (resultObject.has("resultcode") && "200".equals(resultObject.getString("resultcode"))) {
                                            //成功
                                            JSONObject jsonObjectContent = resultObject.getJSONObject("content");
                                            JSONArray contextInfo = jsonObjectContent.getJSONArray("contextInfo");
                                            List<ClassRankItem> list = new ArrayList<>();
                                            int number = 0;
                                            // i is advanced while building the 1-based rank
                                            for (int i = 0,len = contextInfo.length();i < len; ){
                                                JSONObject jsonObject = contextInfo.getJSONObject(i);
                                                // Rank text is number + (++i) + "", evaluated left
                                                // to right; for the first element i goes from 0 to
                                                // 1, 0 + 1 gives 1, and adding "" gives "1", so
                                                // ranks run "1", "2", … in array order.
                                                list.add(new ClassRankItem(number + ++ i+"",jsonObject.getString("studentName"),jsonObject.getString("score")));
                                            }
                                            // An empty contextInfo array yields an empty list,
                                            // which clears any ranking already shown.
                                            loadScoreListView(list);
                                        } else {
                                            popupWindow("查询失败");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A malformed response shows the same toast as an error
                                        // result code.
                                        popupWindow("查询失败");
                                    }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                popupWindow("查询失败");

                            }
                    });
                } catch (JSONException e) {
                    // Errors while building the request are only printed; no toast is shown and no
                    // request is sent.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Safe to call from any thread because the toast is built and shown inside runOnUiThread; it
     * appears centered on screen.
     */
    public void popupWindow(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), string, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }
}
