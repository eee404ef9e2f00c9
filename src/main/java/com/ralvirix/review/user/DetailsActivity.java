/*
 * Shows the user's profile screen. The avatar is loaded from stored user info, and each row
 * (avatar, name, gender, school, grade) opens its own editing activity. onCreate runs only once,
 * so onRestart reloads the avatar and a change made in an editing screen appears when the user
 * returns. The back button and the back key both finish the activity.
 */
package com.ralvirix.review.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.user.persondetails.GenderActivity;
import com.ralvirix.review.user.persondetails.HeadPortraitActivity;
import com.ralvirix.review.user.persondetails.SchoolActivity;
import com.ralvirix.review.user.persondetails.UserNameActivity;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailsActivity extends AppCompatActivity {
    private RelativeLayout detailsback;
    private HeadImageView headportrait;//当前头像
    private RelativeLayout head, name, gender, school, grade;//头像 用户名  性别 学校 所在年级
    /**
     * Reused by every row click; it holds only the most recent intent.
     */
    private Intent intent = null;
    /**
     * Base context taken in onCreate, used to read user info and to load the avatar with Glide.
     */
    private Context context;//上下文

    private View.OnClickListener onClickListener = new View.OnClickListener() {//OnClickListener点击事件监听
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.head) {//头像->跳转头像
                intent = new Intent(getApplicationContext(), HeadPortraitActivity.class);
                startActivity(intent);
            } else if (id == R.id.name) {//姓名->跳转修改姓名
                intent = new Intent(getApplicationContext(), UserNameActivity.class);
                startActivity(intent);
            } else if (id == R.id.gender) {//性别->跳转修改性别
                intent = new Intent(getApplicationContext(), GenderActivity.class);
                startActivity(intent);
            } else if (id == R.id.school) {//学校->跳转修改学校
                intent = new Intent(getApplicationContext(), SchoolActivity.class);
                startActivity(intent);
            } else if (id == R.id.grade) {//所在年级->跳转修改所在年级
                // Only the grade row is guarded against rapid repeat taps.
                if (!ActivityUtils.isFastClick()) {
                    intent = new Intent(getApplicationContext(), SelectIdentityActivity.class);
                    startActivity(intent);
                }
            } else if (id == R.id.detailsback) {//返回按钮
                goBack();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_details);
        context = getBaseContext();
        initview();
        // The avatar is loaded after initview so that headportrait is already bound.
        loadhead();
        ActivityCollector.addActivity(this);

    }

    private void initview() {
        detailsback = findViewById(R.id.detailsback);
        detailsback.setOnClickListener(onClickListener);//设置点击事件监听
        headportrait = findViewById(R.id.headportrait);
        head = findViewById(R.id.head);
        head.setOnClickListener(onClickListener);//设置点击事件监听
        name = findViewById(R.id.name);
        name.setOnClickListener(onClickListener);//设置点击事件监听
        gender = findViewById(R.id.gender);
        gender.setOnClickListener(onClickListener);//设置点击事件监听
        school = findViewById(R.id.school);
        school.setOnClickListener(onClickListener);//设置点击事件监听
        grade = findViewById(R.id.grade);
        grade.setOnClickListener(onClickListener);//设置点击事件监听
    }

    /**
     * 当下面的Activity显示出来并准备进入运行状态时，onReStart()方法被调用，
     * 用来重新加载数据，否则onCreate()方法不会被再次执行
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the avatar each time the activity comes back from another screen.
        loadhead();
    }

    // 网络加载当前头像图片
    private void loadhead() {
        try {
            JSONObject jsonObject = UserCommon.getUserInfo(context);
            // Android's org.json getString returns the text null for a JSON null, so this check
            // catches both an explicit null and that literal string; in either case the default
            // drawable is set as background instead of loading a URL.
            if (!jsonObject.getString("headPortrait").equals("null")) {
                Glide.with(context).load(jsonObject.getString("headPortrait")).into(headportrait);
            } else {
                headportrait.setBackgroundResource(R.drawable.img_touxiang);
            }
        } catch (JSONException e) {
            // A missing headPortrait key throws; the exception is printed and the avatar view is
            // left as it was.
            e.printStackTrace();
        }
    }


    /**
     * 返回前一个页面
     */
    private void goBack() {
        finish();
    }

    /**
     * 子线程弹框
     *
     * @param string 显示文字信息
     */
    public void popupWindow(final String string) {
        // Posting to the main thread lets the toast be requested from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), string, Toast.LENGTH_SHORT);
                toast.show();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event finishes the activity, so a held key does not repeat, and
        // super is skipped for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {//返回按钮
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }



}
