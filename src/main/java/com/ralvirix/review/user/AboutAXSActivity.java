/*
 * Shows an about screen with three actions handled by one shared click listener: back closes the
 * activity, the evaluate row shows a coming-soon toast, and the aptitude row opens a dialog with
 * an image that closes when tapped. The dialog field is shared with the back-key handler and
 * onDestroy, which dismiss it if it is still showing.
 */
package com.ralvirix.review.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.review.R;

public class AboutAXSActivity extends AppCompatActivity {
    private RelativeLayout usback;
    private Dialog dialog;
    /**
     * One listener serves all three views and dispatches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {//OnClickListener点击事件监听
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.usback) {//返回按钮
                goBack();
            } else if (id == R.id.evaluate) {//评估功能按钮
                // Taps that ActivityUtils.isFastClick reports as too quick are ignored.
                if (!ActivityUtils.isFastClick()) {
                    popupWindow("敬请期待");
                }
            } else if (id == R.id.aptitude) {//有资质的按钮
                DialogShow();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_about_us);
        initview();
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before the activity goes away, so its window is not
        // leaked.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void initview() {
        usback = findViewById(R.id.usback);
        findViewById(R.id.evaluate).setOnClickListener(onClickListener);//设置点击事件监听
        findViewById(R.id.aptitude).setOnClickListener(onClickListener);//设置点击事件监听
        usback.setOnClickListener(onClickListener);//设置点击事件监听
    }

    /**
     * 返回前一个页面
     */
    private void goBack() {
        finish();
    }

    /**
     * 资质dialog对话框
     */
    private void DialogShow() {
        // runOnUiThread runs the block at once when already on the main thread, as it is from the
        // click listener; each call builds a new Dialog and overwrites the field.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(AboutAXSActivity.this, R.style.mydialog);
                dialog.setCancelable(true);//可否取消
                dialog.setContentView(R.layout.dialog_img);
                View.OnClickListener onClickListener = view -> {
                    if (view.getId() == R.id.dialogImg) {
                        dialog.dismiss();
                    }
                };
                dialog.findViewById(R.id.dialogImg).setOnClickListener(onClickListener);//点击图片则消失
                dialog.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event acts, so holding the key does not repeat; a showing dialog
        // is closed first, otherwise the activity finishes, and super is skipped for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {//返回按钮
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();//关闭dialog对话框
            } else {
                goBack();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 子线程弹框
     *
     * @param string 显示文字信息
     */
    public void popupWindow(final String string) {
        // Posting to the main thread lets the toast be raised from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), string, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
