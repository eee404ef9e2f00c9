/*
 * Shows the signed-in user's study history for the process type held in AndroidConfig.processType,
 * fetched as JSON from the server and listed in a ListView through HistoryAdapter. onCreate wires
 * the views and calls findHistory, which posts the request from a background thread; its OkHttp
 * callback parses the reply and passes the results to disposeHistoryData on the UI thread, which
 * fills the parallel imagePath and suitesessionid lists and historyArray for loadHlist. Tapping a
 * row opens a detail screen through disposeHistoryOne, or in manage mode toggles that row in
 * delete_id. Deleting posts the selected session ids, then finishes and restarts this activity so
 * the list reloads. The two tab switches change the global process type and replace the shared
 * lists before querying again.
 */
package com.ralvirix.review.history;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewAssemblyWebSocket;
import com.ralvirix.review.solve.SolveWebSocket;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Compared against AndroidConfig.processType to pick the highlighted tab and the detail screen
     * a row opens.
     */
    private static final String SUBTYPESOLVE = "subTypeSolve";
    private static final String SUBTYPECORRECT = "subTypeCorrect";
    private static String historyResults;
    private String TAG = "HistoryFragment";
    /**
     * Base context from getBaseContext; used for user-info lookups, Glide, the adapter and toasts.
     */
    public Context context;
    /**
     * imagePath and suitesessionid are parallel lists, and index i in each matches ListView
     * position i; disposeHistoryOne, the item click handler and deleteHistory all look rows up by
     * that index.
     */
    List<String> imagePath = new ArrayList();
    List<String> suitesessionid = new ArrayList();
    private RelativeLayout history_back;
    private RelativeLayout history_null;
    ListView historyList;
    String userId;
    View view;

    HistoryAdapter historyAdapter;
    private RelativeLayout manage;
    private TextView manage_text;
    private RelativeLayout delete;
    ImageView delete_all;
    private ImageView btn_delete;
    /**
     * List positions picked in manage mode. delete_sessionid is rebuilt from it after every item
     * click, but deleteHistory reads delete_id directly.
     */
    List<Integer> delete_id = new ArrayList<>();
    List<String> delete_sessionid = new ArrayList<>();
    /**
     * True while manage mode is on; item clicks then toggle selection instead of opening a record.
     */
    Boolean manager = false;
    private RelativeLayout btn_pingce;
    private LinearLayout type_switch_solve,type_switch_correct;
    private TextView correct_text,solve_text;
    private ImageView correct_blue,solve_blue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        context = getBaseContext();
        if(context != null) {
            try {
                initView();
                // If reading userId throws, the history query is skipped and the list stays in its
                // layout state.
                userId = UserCommon.getUserInfo(context).getString("userId");
                // An empty suitesessionid selects the list-parsing branch in the response
                // callback.
                findHistory(userId,"");//查询历史记录
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ActivityCollector.addActivity(this);
    }

    private void initView() {
        history_null = findViewById(R.id.history_null);
        historyList = findViewById(R.id.historyList);
        history_back = findViewById(R.id.history_back);
        history_back.setOnClickListener(onClickListener);
        manage = findViewById(R.id.manage);
        manage.setOnClickListener(onClickListener);
        manage_text =findViewById(R.id.manage_text);
        manage_text.setVisibility(View.GONE);
        delete = findViewById(R.id.delete);
        delete_all = findViewById(R.id.delete_all);
        delete_all.setOnClickListener(onClickListener);
        btn_delete = findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(onClickListener);
        btn_pingce = findViewById(R.id.btn_pingce);
        btn_pingce.setOnClickListener(onClickListener);
        type_switch_solve = findViewById(R.id.type_switch_solve);
        type_switch_correct = findViewById(R.id.type_switch_correct);
        type_switch_solve.setOnClickListener(onClickListener);
        type_switch_correct.setOnClickListener(onClickListener);
        correct_text = findViewById(R.id.correct_text);
        solve_text = findViewById(R.id.solve_text);
        correct_blue = findViewById(R.id.correct_blue);
        solve_blue = findViewById(R.id.solve_blue);
        // Highlights the tab matching the current process type; any other value leaves both tabs
        // as the layout defines them.
        if (SUBTYPESOLVE.equals(AndroidConfig.processType)){
            solve_text.setTextColor(getResources().getColor(R.color.textblue));
            solve_blue.setVisibility(View.VISIBLE);
            correct_text.setTextColor(getResources().getColor(R.color.textblack3));
            correct_blue.setVisibility(View.GONE);
        }else if (SUBTYPECORRECT.equals(AndroidConfig.processType)){
            correct_text.setTextColor(getResources().getColor(R.color.textblue));
            correct_blue.setVisibility(View.VISIBLE);
            solve_text.setTextColor(getResources().getColor(R.color.textblack3));
            solve_blue.setVisibility(View.GONE);
        }

    }
    //按当前类型查询历史记录列表
    private void findHistory(String userId,String suitesessionid) {
        // Start time is used only to log the round-trip duration in onResponse.
        long start = System.currentTimeMillis();
        // The type is captured at call time so a reply that arrives after the user switched tabs
        // can be spotted as stale at the check inside onResponse.
        String subtype = AndroidConfig.processType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("userid", userId);
                    body.put("suitesessionid",suitesessionid);
                    body.put("type","getList");
                    body.put("subtypeccmd", subtype);
                    body.put("cmd", "StudyHistory");
                    JSONObject articleDetailResult = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", body);
                    // The callback may run off the UI thread, so every view change in it goes
                    // through runOnUiThread.
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), articleDetailResult.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "网络出现异常!");
                            // A network failure shows the empty-state view and hides the list and
                            // the manage label.
                            runOnUiThread(()->{
                                manage_text.setVisibility(View.GONE);
                                history_null.setVisibility(View.VISIBLE);
                                historyList.setVisibility(View.GONE);
                            });
                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {
                            // string() reads the whole body in one go.
                            String body = response.body().string();
                            long end = System.currentTimeMillis();
                            Log.e("时间",end-start+"-------"+userId);
                            // Only an empty or null session id is parsed; every call in this file
                            // passes "", so other values would leave the UI unchanged.
                            if (suitesessionid == null || "".equals(suitesessionid)){
                                try {
                                    JSONObject jsonObject = new JSONObject(body);
                                    // A reply counts only with resultcode 200 and a content
                                    // object; for example {"resultcode":500} falls to the else
                                    // branch and shows the empty state.
                                    if (jsonObject.has("resultcode") && 200 == jsonObject.getInt("resultcode") && jsonObject.has("content")){
                                        JSONObject content = jsonObject.getJSONObject("content");
                                        // An empty results array is treated the same as no
                                        // results.
                                        if (content.has("results") && content.getJSONArray("results").length()>0){
                                            JSONArray results = content.getJSONArray("results");
                                            runOnUiThread(()->{
                                                // Example: a request sent for subTypeSolve returns
                                                // after the user tapped the correct tab; processType
                                                // is now subTypeCorrect, so these results are
                                                // dropped and only the newer query fills the list.
                                                if (TextUtils.equals(subtype, AndroidConfig.processType)) {
                                                    disposeHistoryData(results);
                                                }
                                            });
                                        }else{
                                            Log.e(TAG,"没有历史数据");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    manage_text.setVisibility(View.GONE);
                                                    history_null.setVisibility(View.VISIBLE);
                                                    historyList.setVisibility(View.GONE);
                                                }
                                            });

                                        }
                                    }else{
                                        Log.e(TAG,"没有历史数据");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                manage_text.setVisibility(View.GONE);
                                                history_null.setVisibility(View.VISIBLE);
                                                historyList.setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    runOnUiThread(()->{
                                        manage_text.setVisibility(View.GONE);
                                        history_null.setVisibility(View.VISIBLE);
                                        historyList.setVisibility(View.GONE);
                                    });
                                }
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
     * Rows handed to the adapter. disposeHistoryData appends to it, and it is replaced only on a
     * tab switch.
     */
    JSONArray historyArray = new JSONArray();
    /**
     * Runs on the UI thread, called from the runOnUiThread block in findHistory. Entries without
     * originalimgpaths are skipped and add nothing to the parallel lists, so historyArray and the
     * lists keep the same indices.
     */
    private void disposeHistoryData(JSONArray jsonArray) {
        try {
            for(int i=0;i<jsonArray.length();i++) {
                JSONObject curOne = jsonArray.getJSONObject(i);
                if (curOne.has("originalimgpaths")){
                    // An anonymous JSONObject subclass fills the row in its instance initializer,
                    // reading the effectively final curOne. A getString that throws, such as a
                    // missing suitesessionid, ends the whole loop, and the list is then never
                    // shown.
                    JSONObject json = new JSONObject() {
                        {
                            if(curOne.has("originalimgpaths")) {
                                put("originalimgpaths", curOne.getString("originalimgpaths"));
                                suitesessionid.add(curOne.getString("suitesessionid"));
                                imagePath.add(curOne.getString("originalimgpaths"));
                            }else if (curOne.has("originalimgpath")){
                                put("originalimgpath", curOne.getString("originalimgpath"));
                                suitesessionid.add(curOne.getString("suitesessionid"));
                                imagePath.add(curOne.getString("originalimgpaths"));
                            }
                            if (curOne.has("finishcorrecttime")) {
                                // Reformats the finish time for display, for example "day
                                // 10-30-05" becomes "day 10:30:05".
                                String time = changeTimeFormat(curOne.getString("finishcorrecttime"));
                                put("time", time);
                            }
                            if (curOne.has("correctissuccess")) {
                                // parseBoolean yields true only for "true" in any letter case;
                                // every other string gives false.
                                put("success", Boolean.parseBoolean(curOne.getString("correctissuccess")));

                            }
                        }
                    };
                    historyArray.put(json);
                }
            }
            // Shows the manage label first, then hides it again when no row survived. Example: if
            // every entry lacked originalimgpaths, the length is 0 and the empty state is shown.
            runOnUiThread(()->{
                manage_text.setVisibility(View.VISIBLE);
                if(historyArray.length() > 0) {
                    loadHlist(historyArray);//历史记录的列表展示
                    history_null.setVisibility(View.GONE);
                    historyList.setVisibility(View.VISIBLE);
                }else{
                    manage_text.setVisibility(View.GONE);
                    history_null.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.GONE);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * SUBTYPESOLVE opens SolveWebSocket; SUBTYPECORRECT and subTypeAnalysis open
     * ViewAssemblyWebSocket.
     */
    final void disposeHistoryOne(int position) {
        Intent intent=null;
        if (SUBTYPESOLVE.equals(AndroidConfig.processType)){
            intent = new Intent(getApplicationContext(), SolveWebSocket.class);
        }else if (SUBTYPECORRECT.equals(AndroidConfig.processType) || "subTypeAnalysis".equals(AndroidConfig.processType)){
            intent = new Intent(getApplicationContext(), ViewAssemblyWebSocket.class);
        }


        // position is the ListView row index, the same index used in both parallel lists.
        intent.putExtra("imagePath", imagePath.get(position));
        intent.putExtra("suitesessionid", suitesessionid.get(position));
        intent.putExtra("stemindex", 0);
        // The "history" mark and stemindex 0 go to the detail screen with the record's image path
        // and session id.
        intent.putExtra("mark","history");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Finishing closes this screen, so it is not left behind the detail screen.
        finish();
    }
    private Dialog dialog;
    private ImageView git_img;

    /**
     * 展示加载中的动图弹框
     */
    final void showAlterDialog() {
        // Built on the UI thread because callers may not be on it. It is not cancelable, so only
        // the exit button, the back view or onStop closes it; the shared dialog field is
        // overwritten by showConfirmDialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(HistoryActivity.this, R.style.mydialog);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_gif);
                git_img = dialog.findViewById(R.id.git_img);
                dialog.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                git_img.setVisibility(View.VISIBLE);
                // Glide plays the wait drawable as an animated GIF in git_img.
                Glide.with(context).asGif().load(R.drawable.wait).into(git_img);
                dialog.show();
            }
        });
    }
    /**
     * Each call builds a new adapter over the current suitesessionid list, so a tab switch that
     * replaced that list gets a fresh adapter on the next load.
     */
    private void loadHlist(JSONArray jsonArray) {
        runOnUiThread(()->{
            historyAdapter = new HistoryAdapter(context,jsonArray,suitesessionid);
            historyList.setAdapter(historyAdapter);
            //查看过往批改列表
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (manager){
                        // Any single toggle clears the select-all state.
                        delete_all.setSelected(false);
                        if (delete_id.contains(position)){
                            // remove(i) takes an int index, so it removes by position in
                            // delete_id, not by value. Example: delete_id [2,5], tapping row 5
                            // matches at i=1 and leaves [2].
                            for (int i=0;i<delete_id.size();i++){
                                if (position==delete_id.get(i)){
                                    delete_id.remove(i);
                                }
                            }
                        }else{
                            delete_id.add(position);
                        }
                    }else{
                        // Makes the list unclickable and shows the loading dialog before the
                        // detail screen opens.
                        historyList.setClickable(false);
                        showAlterDialog();//加载中
                        disposeHistoryOne(position);
                    }
                    // Rebuilt in selection order; for example delete_id [2,0] with suitesessionid
                    // [a,b,c] gives [c,a].
                    delete_sessionid = new ArrayList<>();
                    for (int i=0;i<delete_id.size();i++){
                        delete_sessionid.add(suitesessionid.get(delete_id.get(i)));
                    }
                    // The adapter gets the delete_id list so it can draw the checked rows.
                    historyAdapter.setPosition(delete_id);
                    historyAdapter.notifyDataSetChanged();
                }
            });
        });

    }
    /**
     * Keeps the first space-separated token and turns hyphens into colons in the last one. With no
     * space both tokens are the same string, for example "10-30" becomes "10-30 10:30".
     */
    private String changeTimeFormat(String messageTime) {
        String[] messageTimes = messageTime.split(" ");
        String time = messageTimes[messageTimes.length - 1];
        time = time.replaceAll("-", ":");
        return messageTimes[0] + " " + time;
    }

    /**
     * One listener shared by all header and footer buttons, dispatched by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.history_back) {
                    // Back closes an open dialog first and only otherwise finishes.
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }else {
                        finish();
                    }
            } else if (id == R.id.manage) {
                    // historyAdapter stays null until a non-empty list has loaded, so the user is
                    // asked to wait instead.
                    if (historyAdapter != null){
                        if (manager){
                            manager = false;
                            delete.setVisibility(View.GONE);
                            runOnUiThread(()->{
                                historyAdapter.manage = false;
                                historyAdapter.notifyDataSetChanged();
                            });
                        }else {
                            manager =true;
                            delete.setVisibility(View.VISIBLE);
                            runOnUiThread(()->{
                                historyAdapter.manage = true;
                                historyAdapter.notifyDataSetChanged();
                            });
                        }
                    }else{
                        popupWindow("请等待历史记录加载");
                    }
            } else if (id == R.id.delete_all) {
                    // Select-all swaps in a new delete_id list: empty when turning it off, or
                    // every index 0..size-1 of suitesessionid when turning it on.
                    delete_id = new ArrayList<>();
                    if (delete_all.isSelected()){
                        delete_all.setSelected(false);
                    }else {
                        for (int i=0;i<suitesessionid.size();i++){
                            delete_id.add(i);
                        }
                        delete_all.setSelected(true);
                    }
                    historyAdapter.setPosition(delete_id);
                    historyAdapter.notifyDataSetChanged();
            } else if (id == R.id.btn_delete) {
                    // Deletion happens only after the confirm dialog.
                    showConfirmDialog();
            } else if (id == R.id.btn_pingce) {
                    // This button only closes the screen.
                    finish();
            } else if (id == R.id.type_switch_correct) {
                    // Switching tabs leaves manage mode, writes the global processType read
                    // elsewhere, replaces the shared lists and queries again. The old adapter
                    // keeps drawing its previous data until the new response arrives.
                    if (!SUBTYPECORRECT.equals(AndroidConfig.processType)){
                        manager = false;
                        delete.setVisibility(View.GONE);
                        delete_all.setSelected(false);
                    AndroidConfig.processType = SUBTYPECORRECT;
                    historyArray = new JSONArray();
                    delete_id = new ArrayList();
                    imagePath = new ArrayList();
                    suitesessionid = new ArrayList();
                    findHistory(userId,"");
                    correct_text.setTextColor(getResources().getColor(R.color.textblue));
                    correct_blue.setVisibility(View.VISIBLE);
                    solve_text.setTextColor(getResources().getColor(R.color.textblack3));
                    solve_blue.setVisibility(View.GONE);
                    }
            } else if (id == R.id.type_switch_solve) {
                    if (!SUBTYPESOLVE.equals(AndroidConfig.processType)){
                        manager = false;
                        delete.setVisibility(View.GONE);
                        delete_all.setSelected(false);
                    AndroidConfig.processType = SUBTYPESOLVE;
                    historyArray = new JSONArray();
                    delete_id = new ArrayList<>();
                    imagePath = new ArrayList<>();
                    suitesessionid = new ArrayList<>();
                    findHistory(userId,"");
                    solve_text.setTextColor(getResources().getColor(R.color.textblue));
                    solve_blue.setVisibility(View.VISIBLE);
                    correct_text.setTextColor(getResources().getColor(R.color.textblack3));
                    correct_blue.setVisibility(View.GONE);
                    }
            }
        }
    };
    @Override
    public void onStop() {
        // Dismisses whichever dialog the shared field holds, so none stays attached while the
        // activity is stopped.
        if (dialog != null){
            dialog.dismiss();
        }
        super.onStop();
    }
    /**
     * Maps each selected position to its session id on a background thread; for example delete_id
     * [0,2] with suitesessionid [a,b,c] sends ["a","c"]. The body has no subtypeccmd field, and
     * userId is read from stored user info again.
     */
    private void deleteHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject userInfo = UserCommon.getUserInfo(context);
                    JSONArray Array = new JSONArray();
                    for (int i=0;i<delete_id.size();i++){
                        Array.put(suitesessionid.get(delete_id.get(i)));
                    }
                    String userId = userInfo.getString("userId");
                    JSONObject body = new JSONObject();
                    body.put("userid", userId);
                    body.put("suitesessionid",Array);
                    body.put("type","delete");
                    body.put("cmd","StudyHistory");
                    JSONObject articleDetailResult = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", body);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), articleDetailResult.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "网络出现异常!");
                            // On failure the screen switches to the empty state but keeps the
                            // manage label visible.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(()->{
                                        manage_text.setVisibility(View.VISIBLE);
                                    });
                                    history_null.setVisibility(View.VISIBLE);
                                    historyList.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {
                            // The reply is only logged and not checked; any response resets
                            // selection and reloads the screen.
                            String body = response.body().string();
                            Log.e(TAG, "onResponse: "+body );
                            delete_id = new ArrayList<>();
                            delete_sessionid = new ArrayList<>();
                            suitesessionid = new ArrayList<>();
                            manager = false;
                            runOnUiThread(()->{
                                type_switch_solve.setVisibility(View.VISIBLE);
                                type_switch_correct.setVisibility(View.VISIBLE);
                                delete.setVisibility(View.GONE);
                                historyAdapter.manage = false;
                                historyAdapter.notifyDataSetChanged();
                            });
                            // Restarts this activity with no transition, so onCreate fetches the
                            // list again from the server.
                            finish();
                            Intent intent = new Intent(context,HistoryActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0,0);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Reuses the shared dialog field, so the back view and onStop can dismiss this dialog as well.
     */
    private void showConfirmDialog() {
        runOnUiThread(() -> {
            dialog = new Dialog(HistoryActivity.this,R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_hint);
            TextView dialogText = dialog.findViewById(R.id.dialogText);
            TextView text_one = dialog.findViewById(R.id.text_one);
            TextView text_two = dialog.findViewById(R.id.text_two);
            dialogText.setText("确认删除吗");
            text_one.setText("取消");
            text_two.setText("确认删除");
            View.OnClickListener onClickListener = view -> {
                int id = view.getId();
                if (id == R.id.btn_one) {
                        dialog.dismiss();
                } else if (id == R.id.btn_two) {
                        // Deletion runs only when isFastClick returns false; otherwise the dialog
                        // stays open.
                        if (!ActivityUtils.isFastClick()) {
                            deleteHistory();
                            dialog.dismiss();
                        }
                }
            };
            dialog.findViewById(R.id.btn_one).setOnClickListener(onClickListener);
            dialog.findViewById(R.id.btn_two).setOnClickListener(onClickListener);
            dialog.show();
        });
    }
    /**
     * @param message 弹框提示
     */
    public void popupWindow(String message) {
        // Posted to the UI thread so callers on any thread can show a short toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
