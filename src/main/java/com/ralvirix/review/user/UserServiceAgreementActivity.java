package com.ralvirix.review.user;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.review.R;

/** Text page showing the user service agreement (opened from the start dialog, the login page and the profile centre). */
public class UserServiceAgreementActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        ((TextView) findViewById(R.id.policy_title)).setText("用户服务协议");
        ((TextView) findViewById(R.id.policy_text)).setText(R.string.user_service_agreement_text);
        findViewById(R.id.policy_back).setOnClickListener(v -> finish());
    }
}
