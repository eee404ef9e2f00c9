package com.ralvirix.review.user;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;

/**
 * 60 s cooldown after a verification code is requested: counts AndroidConfig.verifyCodeTime down
 * on the given button text, then sets it back to 0 so a new code may be asked for.
 */
public class TimeCount extends CountDownTimer {
    private static final int SECONDS = 60;
    private final TextView button;

    public TimeCount(TextView button) {
        super(SECONDS * 1000L, 1000L);
        this.button = button;
        AndroidConfig.verifyCodeTime = SECONDS;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        AndroidConfig.verifyCodeTime = (int) Math.ceil(millisUntilFinished / 1000.0);
        button.setText(AndroidConfig.verifyCodeTime + "s后重新获取");
    }

    @Override
    public void onFinish() {
        AndroidConfig.verifyCodeTime = 0;
        button.setText("获取验证码");
    }
}
