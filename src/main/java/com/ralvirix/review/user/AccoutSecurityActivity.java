/*
 * Shows the signed-in user's phone number with its middle digits masked. The back button closes
 * the page, and the change-password button opens LoginActivity with the extra logintype set to
 * "recode".
 */
package com.ralvirix.review.user;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.review.R;

import org.json.JSONObject;

/** Account security: shows the bound phone number and opens the change-password page of LoginActivity. */
public class AccoutSecurityActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accout_security);
        JSONObject user = UserCommon.getUserInfo(getBaseContext());
        // A missing user record or a missing key gives an empty string, so the length check below
        // fails and an empty label is shown.
        String phone = user == null ? "" : user.optString("phoneNumber");
        // Only 11-character values are masked. For example, "13812345678" keeps its first three
        // and last four characters and becomes "138****5678"; any other length is shown unchanged.
        if (phone.length() == 11) {
            phone = phone.substring(0, 3) + "****" + phone.substring(7);
        }
        ((TextView) findViewById(R.id.security_phone)).setText(phone);
        findViewById(R.id.securityback).setOnClickListener(v -> finish());
        findViewById(R.id.change_password).setOnClickListener(v -> {
            // Taps that ActivityUtils.isFastClick flags are dropped, so a quick double tap does
            // not open the login page twice.
            if (!ActivityUtils.isFastClick()) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("logintype", "recode");
                startActivity(intent);
            }
        });
        ActivityCollector.addActivity(this);
    }
}
