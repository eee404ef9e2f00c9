/*
 * Lists a class's students as groups in an expandable list and loads each student's evaluation
 * history on demand. onCreate reads the class id from the intent and starts a background request.
 * On success the result array is kept in userInfos, its entries become the group labels, and the
 * adapter and click listeners are installed on the UI thread. A group click requests that
 * student's history, caches the returned array in suiteSessionids under the group position and
 * hands the map to the adapter. A child click shows that entry's suiteSessionid in a toast.
 */
package com.ralvirix.review.pingceji;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.expandableListView.ExpandableListviewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewDetailActivity extends AppCompatActivity{
    private Context context;
    private ExpandableListView personal_expand;
    private String examinationName,classid;
    private String className;
    private JSONArray userInfos;
    /**
     * Maps a group position to the history array returned for that student. Entries are written
     * only on the UI thread and read by the group and child click listeners; a position with no
     * entry has not been fetched yet.
     */
    private Map<Integer,JSONArray> suiteSessionids=new HashMap<>();
    private ExpandableListviewAdapter expandableListviewAdapter;
    private RelativeLayout btn_back;
    private TextView text_class_name;
    private ImageView img_left,img_right,image_shijuan;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        context=this;
        // Views must be bound before the class name is set on text_class_name below, or setText
        // would hit a null field.
        initview();
        ActivityCollector.addActivity(this);
        examinationName=getIntent().getStringExtra("examinationName");
        classid= getIntent().getStringExtra("classid");
        // Runs on a background thread and returns at once, so the list is still empty when
        // onCreate finishes.
        evaluationQueryClassStudent(classid);
        className= getIntent().getStringExtra("className");
        text_class_name.setText(className);
    }
    //初始化
    public void initview(){
        personal_expand=findViewById(R.id.personal_expand);
        btn_back=findViewById(R.id.btn_back);
        img_left=findViewById(R.id.img_left);
        img_right=findViewById(R.id.img_right);
        image_shijuan=findViewById(R.id.image_shijuan);
        text_class_name=findViewById(R.id.text_class_name);
        btn_back.setOnClickListener(onClickListener);
        img_left.setOnClickListener(onClickListener);
        img_right.setOnClickListener(onClickListener);
        image_shijuan.setOnClickListener(onClickListener);
    }
    //初始化组V
    private void initExpandListView(final Context context, final String[] groupsDemo){
        // The caller is a network callback, so the adapter and listeners are posted to the UI
        // thread, the only thread allowed to touch the ExpandableListView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                expandableListviewAdapter=new ExpandableListviewAdapter(context, groupsDemo);
                personal_expand.setAdapter(expandableListviewAdapter);
                personal_expand.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // A position with no readable userid in userInfos gets no request, and
                        // returning false lets the list handle the click as usual.
                        if (getUserInfo(groupPosition)!=null) {
                            // Passing -1 selects the branch that caches the whole history array
                            // instead of looking up a single entry.
                            getUserEvaluationInfo(groupPosition,-1);
                            if(suiteSessionids.get(groupPosition)!=null){
                                // The first click on a group finds no cached array and returns
                                // true, so the group stays closed while the request runs. Once the
                                // response stores, say, 3 entries, the next click reaches this
                                // check, returns false and the list expands. An empty history
                                // keeps the group closed.
                                if(suiteSessionids.get(groupPosition).length()>0){
                                    return false;
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
                personal_expand.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Reads from the array cached when the group was clicked, so childPosition
                        // indexes that same array.
                        String suiteSessionid=getSuiteSessionid(groupPosition,childPosition);
                        // The session id is routed through the toast helper, so it is shown on
                        // screen rather than opened.
                        popupWindow(suiteSessionid);
                        return false;
                    }
                });
                personal_expand.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                    @Override
                    public void onGroupCollapse(int groupPosition) {

                    }
                });
                personal_expand.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                    }
                });
            }
        });
    }
    //获取班级学员信息
    public void evaluationQueryClassStudent(final String classId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject obj = new JSONObject();
                    // The request body carries the class id and a subcmd naming the server
                    // operation; the same endpoint serves every call in this activity.
                    obj.put("classId",classId);
                    obj.put("subcmd","evaluationQueryClassStudent");
                    JSONObject request = MathMsgHeadUtils.createAppMsg("","", "PersonalTeacher", "",obj);
                    // The logged-in user's id goes in the query string, while the operation and
                    // its arguments travel in the JSON body.
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" +  UserCommon.getUserId(context), request.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // popupWindow posts to the UI thread, so it can be called from this
                            // callback.
                            popupWindow("学生信息查询错误");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body can be read only once, so it is kept in result before
                            // parsing.
                            String result = response.body().string();
                            try {
                                JSONObject jsonobject = new JSONObject(result);
                                // Only the string "200" counts as success. Any other code, a
                                // missing content field, or malformed JSON shows the error toast.
                                if(jsonobject.has("resultcode") && "200".equals(jsonobject.getString("resultcode"))&&jsonobject.has("content")&&jsonobject.get("content")!=null){
                                    JSONObject content=jsonobject.getJSONObject("content");
                                    if(content.has("results")&&content.get("results")!=null){
                                        JSONArray results=content.getJSONArray("results");
                                        // Assigned before initExpandListView posts its work, so
                                        // userInfos is already set when the listeners can first
                                        // run and look up positions in it.
                                        userInfos=results;
                                        List<String> groupsList = new ArrayList<>();
                                        int length=results.length();
                                        for (int i=0;i<length;i++){
                                            JSONObject myJsonObject=results.getJSONObject(i);
                                            String studentName=myJsonObject.getString("studentName");
                                            // Each group label is the studentId and studentName
                                            // joined by a space, so id "17" with name "N" gives
                                            // "17 N". Group positions therefore match indexes into
                                            // results and userInfos.
                                            groupsList.add(myJsonObject.getString("studentId") +" "+studentName);
                                        }
                                        String[] groups = groupsList.toArray(new String[groupsList.size()]);
                                        // Group order follows the server's result order, which is
                                        // what lets group positions index userInfos.
                                        initExpandListView(context,groups);
                                    }else{
                                        popupWindow("没有学生");
                                    }
                                }else{
                                    popupWindow("学生信息查询错误");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                popupWindow("学生信息查询错误");
                            }
                        }
                    });
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //下载学生的某一次评测信息
    public void evaluationStudyDownload(final String suiteSessionid){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject obj = new JSONObject();
                    // The session id selects one evaluation; the subcmd names the download
                    // operation on the shared endpoint.
                    obj.put("suiteSessionid",suiteSessionid);
                    obj.put("subcmd","evaluationStudyDownload");
                    JSONObject request = MathMsgHeadUtils.createAppMsg("","", "PersonalStudent", "",obj);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" +  UserCommon.getUserId(context), request.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            // The raw response is written to the error log before parsing.
                            Log.e("evaluationStudyDownload: ", result);
                            try {
                                JSONObject jsonobject = new JSONObject(result);
                                if(jsonobject.has("resultcode") && "200".equals(jsonobject.getString("resultcode"))){
                                    JSONObject content=jsonobject.getJSONObject("content");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //获取用户的评测信息
    private void getUserEvaluationInfo(final int userid, final int num){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject account = new JSONObject();
                try {
                    // The student's own "userid" field, not the studentId shown in the label, is
                    // what the history request sends.
                    account.put("userid",userInfos.getJSONObject(userid).getString("userid"));
                    account.put("subcmd","evaluationHistory");
                    JSONObject pack = MathMsgHeadUtils.createAppMsg("PersonalStudent",account);
                    // put replaces any existing key, so the packet carries empty userid and
                    // sessionid fields whatever createAppMsg set.
                    pack.put("userid","");
                    pack.put("sessionid","");
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" +  UserCommon.getUserId(context), pack.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("onResponse: ", "错误");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String result = response.body().string();
                            Log.e("用户评测信息: ", result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode")) && jsonObject.has("content") && jsonObject.get("content") != null) {
                                    JSONObject content = jsonObject.getJSONObject("content");
                                    // A content object without contextInfo throws JSONException
                                    // here and is caught below without a toast.
                                    final JSONArray contextInfos = content.getJSONArray("contextInfo");
                                    if(num==-1){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Written on the UI thread, so the click listeners,
                                                // which also run there, always see a complete entry.
                                                suiteSessionids.put(userid,contextInfos);
                                                // The whole map is handed over each time, so the
                                                // adapter sees every group fetched so far.
                                                expandableListviewAdapter.setChilds(suiteSessionids);
                                            }
                                        });
                                    }else {
                                        // Bounds check on the history index: with 3 entries, num 2
                                        // reads the last one and num 3 shows the not-found toast.
                                        if(contextInfos.length()>num) {
                                            JSONObject myJSONObject = contextInfos.getJSONObject(num);
                                            if (myJSONObject.has("suiteSessionid")) {
                                                String suiteSessionid = myJSONObject.getString("suiteSessionid");
                                            }
                                        }else {
                                            popupWindow("该数据不存在");
                                        }
                                    }
                                }else{
                                    // A non-"200" code or missing content ends here with a toast,
                                    // and nothing is cached, so the group stays closed.
                                    popupWindow("该数据不存在");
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
    //获取用户ID
    private String getUserInfo(int Index){
        // Null is the signal for "no user here": it is returned when the index is past the end of
        // userInfos or the entry has no readable "userid".
        String userId=null;
        try {
            if (userInfos.length()>Index){
                userId=userInfos.getJSONObject(Index).getString("userid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userId;
    }
    //获取评测ID
    private String getSuiteSessionid(int num,int twonum){
        String suiteSessionid;
        try {
            // Reads from the array cached for group num. A missing suiteSessionid field, or a
            // child index outside the array, throws JSONException, which is caught and turns the
            // result into null.
            suiteSessionid=suiteSessionids.get(num).getJSONObject(twonum).getString("suiteSessionid");
        } catch (JSONException e) {
            e.printStackTrace();
            suiteSessionid=null;
        }
        return suiteSessionid;
    }
    //提示窗口
    public void popupWindow(final String string){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getBaseContext is used for the toast, and the toast is centred on screen rather
                // than shown at the default bottom position.
                Toast popToast = Toast.makeText(getBaseContext(), string, Toast.LENGTH_SHORT);
                popToast.setGravity(Gravity.CENTER, 0, 0);
                popToast.show();
            }
        });
    }
    //点击事件
    private View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id=view.getId();
            // The first two checks stand apart from the if/else chain below. A tap on img_left
            // shows its toast, then matches neither image_shijuan nor btn_back, so nothing else
            // runs.
            if(id==R.id.img_left){
                popupWindow("向左");
            }
            if(id==R.id.img_right){
                popupWindow("向右");
            }
            if(id==R.id.image_shijuan){
                popupWindow("点击图片");
            }else if(id==R.id.btn_back){
                // Closes only this screen; the activity was registered with ActivityCollector in
                // onCreate.
                finish();
            }
        }
    };
}
