/*
 * Sets up an activity with hidden navigation keys, initialises the shared HTTP client and
 * registers the activity with ActivityCollector. This registration is what lets the start page's
 * decline button close it through finishAll.
 */
package com.ralvirix.review;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.connection.HttpCommunication;

public class TestActivity extends AppCompatActivity {
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       context = getBaseContext();
       ActivityUtils.hideNavKey(getWindow());
       setContentView(R.layout.test_activity);
       HttpCommunication.initClient();
       initview();
       ActivityCollector.addActivity(TestActivity.this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void initview() {

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The switch has only an empty default branch, so a click does nothing but call the
            // fast-click check, whose result is discarded.
            switch (v.getId()) {
                default: {
                }
                break;
            }
            ActivityUtils.isFastClick();
        }
    };
}
