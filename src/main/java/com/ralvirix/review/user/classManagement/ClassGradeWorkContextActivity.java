/*
 * Lets the user pick one or more classes from a list fetched from the server, name a job, choose a
 * deadline and post the job, then opens ClassGradeMainActivity on success. onCreate wires the
 * views and default times in initview, then loadListview requests the class list and, on the UI
 * thread, installs an adapter whose item clicks toggle ids in classIdList. The deadline comes from
 * the in-layout panel label_dialog (fixed offsets from issue_time) or from a DateTimePicker
 * dialog; each path writes dead_time. The bottom button checks classIdList and the name, then
 * issueClassWork sends classIdList, issue_time and dead_time in one request. classIdList,
 * issue_time and dead_time are shared between the click handlers, the adapter and the submit
 * thread.
 */
package com.ralvirix.review.user.classManagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.loper7.date_time_picker.DateTimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassGradeWorkContextActivity extends AppCompatActivity {

    private RelativeLayout issueLayout, deadLayout, class_work_back, bottomBtn;
    private TextView release_time, after_three_days, after_seven_days, other_days, null_days, deadTime, select_time_cancel;
    private Dialog dialog;
    private EditText class_work_name;
    private DateTimePicker timePicker;
    private View label_dialog;
    /**
     * Both are epoch milliseconds; issue_time is sent as "starttime", while dead_time is sent as
     * "endtime" and also passed on to the next screen.
     */
    private long issue_time, dead_time;
    private Context context;
    ListView class_list;
    private String userId;
    /**
     * Ids of the selected classes, with no duplicates because a click removes an id that is
     * present and adds it only when absent; the adapter reads it to mark rows and issueClassWork
     * copies it into the request.
     */
    List<String> classIdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_work);
        // Used for toasts, user-info lookups and the success Intent, including from background
        // callbacks.
        context = getBaseContext();
        // initview must run first: it assigns class_list and the time fields that loadListview's
        // callback and the click handlers use.
        initview();
        loadListview();
        ActivityCollector.addActivity(this);
    }


    private void initview() {
        issueLayout = findViewById(R.id.issueLayout);
        deadLayout = findViewById(R.id.deadLayout);
        class_work_back = findViewById(R.id.class_work_back);
        class_work_back.setOnClickListener(onClickListener);

        issueLayout.setOnClickListener(onClickListener);
        deadLayout.setOnClickListener(onClickListener);

        class_work_name = findViewById(R.id.class_work_name);

        //初始化label dialog的一些控件
        after_three_days = findViewById(R.id.after_three_days);
        after_seven_days = findViewById(R.id.after_seven_days);
        other_days = findViewById(R.id.other_days);
        null_days = findViewById(R.id.null_days);
        select_time_cancel = findViewById(R.id.select_time_cancel);

        after_three_days.setOnClickListener(onClickListener);
        after_seven_days.setOnClickListener(onClickListener);
        other_days.setOnClickListener(onClickListener);
        null_days.setOnClickListener(onClickListener);


        select_time_cancel.setOnClickListener(onClickListener);
        label_dialog = findViewById(R.id.label_dialog);


        release_time = findViewById(R.id.release_time);
        release_time.setOnClickListener(onClickListener);

        deadTime = findViewById(R.id.deadTime);
        bottomBtn = findViewById(R.id.bottomBtn);
        class_list = findViewById(R.id.class_list);
        bottomBtn.setOnClickListener(onClickListener);
        deadTime.setFocusable(false);
        deadTime.setOnClickListener(onClickListener);
        // The deadline panel starts hidden and becomes visible only through a deadLayout click.
        label_dialog.setVisibility(View.GONE);
        issue_time = new Date().getTime();
        // Default deadline is 24 hours after opening: 24L * 3600 * 1000 = 86,400,000 ms, and the L
        // keeps the product in long arithmetic.
        dead_time = issue_time + 24L * 3600 * 1000;
        deadTime.setText(ActivityUtils.longToDate(dead_time) + "(默认24小时后)");
    }

    private void loadListview() {
        JSONObject jsonObject = new JSONObject();

        try {
            // If no user info is found, userId keeps its previous value (null on first load), and
            // org.json's put drops a key whose value is null, so "userid" is then left out of the
            // request.
            JSONObject userInfo = UserCommon.getUserInfo(context);
            if (userInfo != null) {
                try {
                    userId = userInfo.getString("userId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonObject.put("cmd", "classInfo");
            jsonObject.put("userid", userId);
            jsonObject.put("type", "getClassList");
            // OkHttp runs these callbacks on a background thread, which is why the list is built
            // inside runOnUiThread below.
            HttpCommunication.postBody("/app/mathAppCenterApi", MathMsgHeadUtils.createAppMsg("", "", "GeneralAddvalue", "", jsonObject).toString(), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e("onFailure: ", "失败");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String msg = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        // Any other result code, a missing "resultcode" or a parse error leaves
                        // the list empty, with only a log entry and no message to the user.
                        if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                            JSONArray jsonArray = jsonObject.getJSONObject("content").getJSONArray("data");
                            runOnUiThread(() -> {
                                // The adapter and the click handler share the same jsonArray, so a
                                // clicked position maps to the same JSON entry the row was drawn
                                // from.
                                ClassListAdapter adapter = new ClassListAdapter(getBaseContext(), jsonArray);
                                class_list.setAdapter(adapter);
                                class_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {
                                            String select_class_id = jsonArray.getJSONObject(position).getString("id");
                                            // This toggles the selection. Because the id is added
                                            // only when absent, the loop finds at most one match
                                            // to remove.
                                            if (classIdList.contains(select_class_id)) {
                                                for (int a = 0; a < classIdList.size(); a++) {
                                                    if (select_class_id.equals(classIdList.get(a))) {
                                                        classIdList.remove(a);
                                                    }
                                                }
                                            } else {
                                                classIdList.add(select_class_id);
                                            }
                                            // This redraws the rows so each switch's selected
                                            // state follows the updated classIdList.
                                            adapter.notifyDataSetChanged();
                                        } catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                        }
                                    }
                                });
                            });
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
     * Each time the deadline panel opens, this resets issue_time to now. The three- and seven-day
     * options are measured from that moment. issue_time (set to the screen's opening time in initview)
     * is sent as "starttime".
     */
    private void calculateTime() {
        issue_time = new Date().getTime();
        // Three days is 3L * 24 * 3600 * 1000 = 259,200,000 ms past the freshly reset issue_time;
        // the seven-day label uses 604,800,000 ms.
        after_three_days.setText(ActivityUtils.longToDate(issue_time + 3L * 24 * 3600 * 1000) + "(三天后)");
        after_seven_days.setText(ActivityUtils.longToDate(issue_time + 7L * 24 * 3600 * 1000) + "(七天后)");
    }

    /**
     * Builds a new picker dialog on each call and keeps only the latest one in the dialog field,
     * which onDestroy dismisses if it is still showing.
     */
    private void timeDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(ClassGradeWorkContextActivity.this);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_time_select);
                timePicker = dialog.findViewById(R.id.time_select);
                // The earliest selectable moment is six seconds (1000 * 6 ms) after the dialog
                // opens.
                timePicker.setMinMillisecond(new Date().getTime() + 1000 * 6);
                timePicker.setDisplayType(new int[]{1, 2, 3, 4});
                // Every change of the picker immediately overwrites dead_time and the label; there
                // is no confirm step, so closing the dialog keeps the last value picked.
                timePicker.setOnDateTimeChangedListener(new Function1<Long, Unit>() {
                    @Override
                    public Unit invoke(Long aLong) {
                        dead_time = aLong;
                        deadTime.setText(ActivityUtils.longToDate(aLong));
                        return null;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Posts the job from a new thread. A missing or non-array "textkey" extra or absent user info
     * throws inside the try, so nothing is sent and the user gets no message.
     */
    private void issueClassWork(String className) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject submitData = new JSONObject();
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    JSONArray classid = new JSONArray();
                    // The current selection is copied into a JSONArray here; selections made after
                    // this point do not reach this request.
                    for (int i = 0; i < classIdList.size(); i++) {
                        classid.put(classIdList.get(i));
                    }
                    JSONObject personalObj = new JSONObject();
                    personalObj.put("subcmd", "savePersonalClassJob");
                    personalObj.put("classid", classid);
                    personalObj.put("textkey", new JSONArray(getIntent().getStringExtra("textkey")));
                    personalObj.put("jobname", className);
                    personalObj.put("starttime", issue_time);
                    personalObj.put("endtime", dead_time);
                    JSONObject PersonalTeacher = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalTeacher", "", personalObj);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), PersonalTeacher.toString(), new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            Log.e("e", "processData:发布作业失败 ", e);
                            runOnUiThread(() -> Toast.makeText(context, "发布作业失败", Toast.LENGTH_SHORT).show());
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            try {
                                String msg = response.body().string();
                                JSONObject jsonObject = new JSONObject(msg);
                                // Success needs both resultcode "200" and a "content" key; any
                                // other reply is only logged and the user stays on this screen.
                                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode")) && jsonObject.has("content")) {
                                    Intent intent = new Intent(context, ClassGradeMainActivity.class);
                                    intent.putExtra("classWorkName", className);
                                    intent.putExtra("deadTime", dead_time);
                                    // This is the JSON text of the selected ids, for example
                                    // ["12","15"], and not a single id.
                                    intent.putExtra("classId", classid.toString());
                                    startActivity(intent);
                                } else {
                                    Log.e("e", "processData:发布作业失败 " + jsonObject);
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
     * A single listener handles every registered view by switching on its id. Ids with no case,
     * such as issueLayout and release_time, do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.class_work_back:
                    if (!ActivityUtils.isFastClick())
                        goBack();
                    break;
                case R.id.after_three_days:
                    // Each panel option hides the panel and re-enables the name field and class
                    // list, which the deadLayout case disabled.
                    label_dialog.setVisibility(View.GONE);
                    class_work_name.setEnabled(true);
                    class_list.setEnabled(true);
                    // The offset is added to issue_time, which calculateTime reset when the panel
                    // opened, so the saved deadline matches the label shown on the option.
                    dead_time = issue_time + 3L * 24 * 3600 * 1000;
                    deadTime.setText(ActivityUtils.longToDate(dead_time));
                    break;
                case R.id.after_seven_days:
                    label_dialog.setVisibility(View.GONE);
                    class_work_name.setEnabled(true);
                    class_list.setEnabled(true);
                    dead_time = issue_time + 7L * 24 * 3600 * 1000;
                    deadTime.setText(ActivityUtils.longToDate(dead_time));
                    break;
                case R.id.other_days:
                    label_dialog.setVisibility(View.GONE);
                    class_work_name.setEnabled(true);
                    class_list.setEnabled(true);
                    timeDialogShow();
                    break;
                case R.id.null_days:
                    label_dialog.setVisibility(View.GONE);
                    class_work_name.setEnabled(true);
                    class_list.setEnabled(true);
                    // This restores the 24-hour default, measured from the issue_time reset when
                    // the panel opened and not from the screen's opening time.
                    dead_time = issue_time + 1L * 24 * 3600 * 1000;
                    deadTime.setText(ActivityUtils.longToDate(dead_time) + "(默认24小时后)");
                    break;
                // Cancel closes the panel but leaves dead_time and its label as they were.
                case R.id.select_time_cancel:
                    class_work_name.setEnabled(true);
                    class_list.setEnabled(true);
                    label_dialog.setVisibility(View.GONE);
                    break;
                case R.id.bottomBtn:
                    if (!ActivityUtils.isFastClick()) {
                        String className = class_work_name.getText().toString();
                        // Class selection is checked before the name, and only an exactly empty
                        // name is refused, so a name made only of spaces is accepted.
                        if (classIdList.size() > 0) {
                            if ("".equals(className)) {
                                Toast.makeText(context, "作业名字不能为空！", Toast.LENGTH_SHORT).show();
                            } else {
                                issueClassWork(className);
                            }
                        } else {
                            Toast.makeText(context, "还未选择发布班级", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // While the panel is open, the name field and list are disabled so they cannot be
                // edited until an option or cancel closes it.
                case R.id.deadLayout:
                    if (!ActivityUtils.isFastClick()) {
                        label_dialog.setVisibility(View.VISIBLE);
                        class_work_name.setEnabled(false);
                        class_list.setEnabled(false);

                        calculateTime();
                    }
                    break;
            }
        }
    };

    /**
     * As an inner class it reads the activity's classIdList directly. getItem returns null, so the
     * click handler reads the JSON array itself instead of asking the adapter.
     */
    class ClassListAdapter extends BaseAdapter {
        private Context context;
        private JSONArray data;
        private TextView className;
        private RelativeLayout place;
        private RelativeLayout select_class_switch;

        public ClassListAdapter(Context context, JSONArray jsonArray) {
            this.context = context;
            this.data = jsonArray;
        }

        @Override
        public int getCount() {
            return data.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, which is why the selected state below is set explicitly in
            // both branches; otherwise a reused row could keep its old state.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_classwork_class, null);
            }
            // The child views are looked up again on every call and stored in fields, so after
            // drawing those fields point only at the most recently drawn row.
            className = convertView.findViewById(R.id.className);
            place = convertView.findViewById(R.id.place);
            select_class_switch = convertView.findViewById(R.id.select_class_switch);
            try {
                String class_id = data.getJSONObject(position).getString("id");

                if (classIdList.contains(class_id)) {
                    select_class_switch.setSelected(true);
                } else {
                    select_class_switch.setSelected(false);
                }
                className.setText(data.getJSONObject(position).getString("className"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * 返回处理
     */
    private void goBack() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press of Back finishes the screen through goBack and returns false; a repeat
        // from a held key goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing a picker dialog that is still showing before the activity is destroyed avoids
        // the window-leak error Android reports for it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
