/*
 * WeChat starts this screen with a result intent. onCreate, and onNewIntent when the screen is
 * reused, hand that intent to the shared Constant.iwxapi, which calls onReq or onResp on this
 * handler. Both callbacks end in finish, so the screen does no more than show a toast when needed.
 * When no API is registered, or handleIntent rejects the intent, it closes at once.
 */
package com.ralvirix.review.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ralvirix.review.wxapi.bean.Constant;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/** Receives WeChat's answers to the login (SendAuth) and share requests and shows their outcome. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constant.iwxapi == null || !Constant.iwxapi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent);
        if (Constant.iwxapi != null) {
            Constant.iwxapi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests sent from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Every non-OK code, such as a cancel, a refusal or a failure, gives a toast with WeChat's
        // errStr, or "操作已取消" when errStr is null. Success shows nothing.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            Toast.makeText(this, resp.errStr != null ? resp.errStr : "操作已取消", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
