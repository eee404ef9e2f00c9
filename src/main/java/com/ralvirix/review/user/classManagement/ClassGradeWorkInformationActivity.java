/*
 * Shows the students' submission status for one assigned job. It reads the job name, id and end
 * time from the launching intent into the header, then posts a request for the job's per-student
 * list. On success it fills a four-column grid, one card per student, on the UI thread. Tapping a
 * card opens that student's work, tapping the title opens the job itself, and back or the back key
 * closes the screen.
 */
package com.ralvirix.review.user.classManagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.user.prepare.PrepareLessonContextActivity;
import com.bumptech.glide.Glide;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassGradeWorkInformationActivity extends AppCompatActivity {


    private Context context;

    private RelativeLayout class_information_back,context_title,teacher_work_information;
     private RecyclerView  work_recyclerview;
     private RecyclerViewAdapter recyclerViewAdapter;
     private TextView text_title,className_text,deadtime_text;
     private  String userId;
  private String className,endtime,jobid,starttime;
      private LinearLayout classify;

     /**
      * Starts true, so initview leaves the classify layout at its layout-defined visibility; it is
      * made visible only when this is false.
      */
     Boolean identity= true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initview, or every findViewById returns null.
        setContentView(R.layout.activity_class_information);

        context = getBaseContext();
        initview();
        ActivityCollector.addActivity(this);
         // Runs after initview so the views the network callback fills already exist.
         TeacherSearchStudentList();
    }

    /*TODO 顶部题目信息*/
    private  void initview(){
        work_recyclerview=findViewById(R.id.work_recyclerview);
        class_information_back=findViewById(R.id.class_information_back);
        class_information_back.setOnClickListener(onClickListener);
        text_title=findViewById(R.id.text_title);
        className_text=findViewById(R.id.className_text);
        deadtime_text=findViewById(R.id.deadtime_text);
        classify = findViewById(R.id.classify);
        context_title=findViewById(R.id.context_title);
        context_title.setOnClickListener(onClickListener);
        teacher_work_information=findViewById(R.id.teacher_work_information);
        if(identity==false){
        classify.setVisibility(View.VISIBLE);
        }
        // Each extra is read only if present, so a missing one leaves both its view and its field
        // unset; className and endtime stay null and are forwarded as null by the title click.
        if(getIntent().hasExtra("jobname")){
            className = getIntent().getStringExtra("jobname");
            text_title.setText(className);
        }
        if(getIntent().hasExtra("jobid")){
            // The extra is read as a long and shown as text; if it was stored under another type,
            // getLongExtra returns the default and the view shows "0".
            jobid = String.valueOf(getIntent().getLongExtra("jobid",0));
            className_text.setText(jobid);
        }
        if(getIntent().hasExtra("endtime")){
            endtime = getIntent().getStringExtra("endtime");
            deadtime_text.setText(endtime);
        }

    }

    /**
     * Posts a request with subcmd getPersonalStudentJobList, the job id and the class id from the
     * intent. A failure is only logged, so the grid stays empty.
     */
    private void TeacherSearchStudentList() {

        JSONObject subContent = new JSONObject();
        try {
            JSONObject userInfo = UserCommon.getUserInfo(context);
            if (userInfo != null) {
                try {
                    userId = userInfo.getString("userId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            subContent.put("subcmd", "getPersonalStudentJobList");
            // Sent as a number, read again from the intent rather than from the jobid string
            // field.
            subContent.put("jobid",getIntent().getLongExtra("jobid",0));
            subContent.put("classid",getIntent().getStringExtra("classid"));

            HttpCommunication.postBody("/app/mathAppCenterApi",
                    MathMsgHeadUtils.createAppMsg("", "", "PersonalTeacher", "", subContent).toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure: ", "请求网络失败");
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body can be read only once, so it is kept in a local and parsed from
                    // there.
                    String body = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (jsonObject.has("resultcode")) {
                            String resultcode = jsonObject.getString("resultcode");
                           // The result code is compared as text, so only the string "200" counts
                           // as success; any other code, or a reply without resultcode, leaves the
                           // grid empty.
                           if ("200".equals(resultcode)) {
                                JSONArray result = jsonObject.getJSONObject("content").getJSONArray("result");
                               // OkHttp runs this callback on a background thread, and views may
                               // only be touched on the main thread.
                               runOnUiThread(()->{
                             recyclerViewAdapter=new RecyclerViewAdapter(getBaseContext(),result);
                               // Four cards per row; rows grow with the length of the result
                               // array.
                               GridLayoutManager gridLayoutManager=new GridLayoutManager(context,4);
                               work_recyclerview.setLayoutManager(gridLayoutManager);
                               work_recyclerview.setAdapter(recyclerViewAdapter);
                               });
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
     * Binds one student object from the server's result array to one grid card.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<MyViewHoder>{
          private JSONArray data =new JSONArray();
        public RecyclerViewAdapter(Context context, JSONArray data1) {
            data=data1;
        }

        @Override
        public MyViewHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so layout params in the card's root are not applied from
            // a parent.
            View view = View.inflate(ClassGradeWorkInformationActivity.this, R.layout.recyclerview_class_student, null);
            MyViewHoder myViewHoder=new MyViewHoder(view);
            return myViewHoder;
        }

        @Override
        public void onBindViewHolder(MyViewHoder myViewHoder, int position) {

            try {
                JSONObject onesData=data.getJSONObject(position);
                // Only 0 and 1 are handled: 0 shows the not-finished label on a red shadow, 1
                // shows the finished label on black. Any other value, or a missing key, leaves
                // whatever a recycled card showed before.
                if(onesData.has("finshstatus")){

                    int finshstatus = onesData.getInt("finshstatus");
                    if(finshstatus==0){
                        myViewHoder.accuracy.setText("未完成");
                        myViewHoder.textbackground.setBackgroundColor(getColor(R.color.shadowred));
                    }else if(finshstatus==1){
                        myViewHoder.accuracy.setText("已完成");
                        myViewHoder.textbackground.setBackgroundColor(getColor(R.color.black));
                    }

                }
                if (onesData.has("username")){
                    myViewHoder.student_name.setText(onesData.getString("username"));
                }
                    // Clears any image still loading into a recycled card, so a card never shows
                    // the previous student's portrait.
                    Glide.with(context).clear(myViewHoder.topic);
                    if(onesData.has("userHeadPortrait")){
                        String userHearId = onesData.getString("userHeadPortrait");
                        // Android's org.json getString returns the text "null" for a JSON null, so
                        // this skips students with no portrait.
                        if(!"null".equals(userHearId)){
                            Glide.with(context)
                                    .load(userHearId)
                                    .centerInside()
                                    .into(myViewHoder.topic);
                        }
                    }
                myViewHoder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isFastClick guards against repeated taps opening the screen twice.
                        if (!ActivityUtils.isFastClick()) {

                            try {
                                // The context here is the base context, not an Activity, so
                                // starting an activity from it needs FLAG_ACTIVITY_NEW_TASK. The
                                // row supplies jobid and userid, while classid comes from this
                                // screen's intent.
                                context.startActivity(new Intent(context, PrepareLessonContextActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra("jobid",onesData.getLong("jobid")).putExtra("type","teacherStudent").putExtra("classid",getIntent().getStringExtra("classid")).putExtra("studentuserid", onesData.getString("userid")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return data.length();
        }
    }
    /**
     * Caches the card's child views once so binding does not search the view tree again.
     */
    class MyViewHoder extends RecyclerView.ViewHolder {
          RelativeLayout head_img,textbackground;
          TextView accuracy;
          TextView student_name;
          ImageView topic;
        public MyViewHoder(View itemView) {
            super(itemView);
            accuracy=itemView.findViewById(R.id.accuracy);
            student_name=itemView.findViewById(R.id.student_name);
            head_img=itemView.findViewById(R.id.head_img);
            topic=itemView.findViewById(R.id.topic);
            textbackground=itemView.findViewById(R.id.textbackground);


        }
    }
    /*TODO 跳转 activity */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both cases check isFastClick first, so a quick second tap is ignored.
            switch (view.getId()){
                case R.id.class_information_back:
                    if (!ActivityUtils.isFastClick()) {
                        finish();}
                    break;

                case R.id.context_title:
                    if (!ActivityUtils.isFastClick()) {
                          // Opens the same screen as a student card, but with type "teacher" and
                          // without a student id, passing the header values captured in initview.
                          startActivity(new Intent(getBaseContext(), PrepareLessonContextActivity.class)
                                  .putExtra("jobid",getIntent().getLongExtra("jobid",0)).putExtra("type","teacher").putExtra("classid",getIntent().getStringExtra("classid"))
                                  .putExtra("className",className).putExtra("endtime",endtime)
                          );
                    }

            }

        }
    };


    private void goBack() {
        finish();
    }
    @Override
    public boolean onKeyDown(final int keyCode,final KeyEvent event) {
        //判断是否点击的是返回键,且是第一次点击
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);

    }
}
