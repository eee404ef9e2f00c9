/*
 * Lets the user pick a gender, shows the choice already stored in the cached user info, and sends
 * a changed choice to the server. The current selection lives only in which of the two check
 * images, genderMan or genderWoman, is visible: initUser sets it from the cache, the man and woman
 * rows toggle it, and the finish button reads it back. On a response with resultcode "200",
 * updateSex writes the new value into the cached user JSON, refreshes the checks and closes the
 * screen. Any other response, or a failed request, shows a popup and leaves the screen open.
 */
package com.ralvirix.review.user.persondetails;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class GenderActivity extends AppCompatActivity {
    private Context context;
    private RelativeLayout genderback,man,woman;
    private ImageView genderMan,genderWoman;
    private ImageView sex_finish;
    /**
     * Filled from the cached user info each time updateSex runs; if that info is null, the value
     * from an earlier call is sent, or null on the first call.
     */
    private String userId;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gender);
        context=getBaseContext();
        // initview must run before initUser, because initUser changes the visibility of the image
        // views that initview looks up.
        initview();
        initUser();
        ActivityCollector.addActivity(GenderActivity.this);

    }


    private void initview(){

        sex_finish=findViewById(R.id.sex_finish);
        sex_finish.setOnClickListener(onClickListener);
        genderback=findViewById(R.id.genderback);
        genderback.setOnClickListener(onClickListener);
        man=findViewById(R.id.man);
        man.setOnClickListener(onClickListener);
        woman=findViewById(R.id.woman);
        woman.setOnClickListener(onClickListener);
        genderMan=findViewById(R.id.gender_man);
        genderMan.setOnClickListener(onClickListener);
        genderWoman=findViewById(R.id.gender_woman);
        genderWoman.setOnClickListener(onClickListener);

    }

    /**
     * Only the two known sex values change the checks; a missing key, another value or null user
     * info leaves the visibility set by the layout.
     */
    private void initUser(){
        try {
            JSONObject userJson = UserCommon.getUserInfo(context);
            if(userJson != null) {
                if(userJson.has("sex")) {
                    if ("男".equals(userJson.getString("sex"))) {
                        genderMan.setVisibility(View.VISIBLE);
                        genderWoman.setVisibility(View.GONE);
                    } else if ("女".equals(userJson.getString("sex"))) {
                        genderMan.setVisibility(View.GONE);
                        genderWoman.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The two check images are registered with this listener but match no branch, so
            // tapping them does nothing.
            int viewId=v.getId();
            if(viewId==R.id.genderback){
                goBack();
            }else if(viewId==R.id.man){
                //男
                genderMan.setVisibility(View.VISIBLE);
                genderWoman.setVisibility(View.GONE);
            }else if(viewId==R.id.woman){
                //女
                genderMan.setVisibility(View.GONE);
                genderWoman.setVisibility(View.VISIBLE);
            }else if(viewId==R.id.sex_finish){
                //修改接口
             String sex = genderMan.getVisibility() == View.VISIBLE ? "男" : genderWoman.getVisibility() == View.VISIBLE ? "女" : "";
                // The man check wins if both are visible; if neither is visible, an empty string
                // is sent as the new sex.
                updateSex(sex);
            }
        }
    };

    /**
     * Builds the "userInfo"/"updateUserInfo" request body, wraps it with
     * MathMsgHeadUtils.createAppMsg and posts it to the app API path. The cached user info is only
     * updated after a successful reply.
     */
    private void updateSex(String sex){
        JSONObject updatequeryJson = new JSONObject();
        JSONObject userJson= UserCommon.getUserInfo(context);
        try {
            if(userJson != null) {
                // A user info object without "userId" throws JSONException here, which skips the
                // request entirely.
                userId=userJson.getString("userId");
            }
            updatequeryJson.put("cmd", "userInfo");
            updatequeryJson.put("userid",userId);
            updatequeryJson.put("type", "updateUserInfo");
            updatequeryJson.put("sex",sex);
            // The same userId is sent both inside the body and as the first argument of the
            // message header.
            HttpCommunication.postBody("/app/mathAppCenterApi", MathMsgHeadUtils.createAppMsg(userId,"", "GeneralAddvalue", "", updatequeryJson).toString(),new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure: ","失败" );
                    ActivityUtils.popupWindow("修改性别失败", GenderActivity.this);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseMsg = response.body().string();
                    try {
                        JSONObject responeObj = new JSONObject(responseMsg);
                        // Success is only a string resultcode equal to "200"; a missing key or any
                        // other code takes the failure branch.
                        if(responeObj.has("resultcode") && "200".equals(responeObj.getString("resultcode"))) {
                            // userJson is the object read at the start of updateSex, so any other
                            // fields changed in the cache since then are overwritten when it is
                            // saved back.
                            userJson.put("sex",sex);
                            UserCommon.addUserInfo(context,userJson.toString());
                            initUser();
                            finish();
                        } else {
                            ActivityUtils.popupWindow("修改性别失败", GenderActivity.this);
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
    private void goBack(){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here and it closes the screen; repeated back events
        // from a held key go to the default handling.
        if((keyCode == KeyEvent.KEYCODE_BACK)&&event.getRepeatCount()==0){
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
