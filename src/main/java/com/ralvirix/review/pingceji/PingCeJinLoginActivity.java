/*
 * Logs a user in with a phone number and a password. The button handler rejects an empty field,
 * then userLogin sends a "userInfo"/"userLogin" request on a background thread. When the result
 * code is "200", the response's content.data object is saved through UserCommon.addUserInfo,
 * ViewPingcejiStart is started with the raw response, and this screen finishes. Any other code
 * shows the server's content.cause. Toasts go through popupWindow, so they are shown on the UI
 * thread from the HTTP callback.
 */
package com.ralvirix.review.pingceji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class PingCeJinLoginActivity extends AppCompatActivity {
    private Context context;
    private EditText phone_number;
    private EditText passwrod;
    private RelativeLayout btn_login;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingceji_login_view);
        // Stored for the background callback, which uses it to read the user id and to save the
        // returned user info.
        context = this;
        initview();
    }
    public void initview(){
        btn_login = (RelativeLayout) findViewById(R.id.btn_login);
        phone_number = (EditText) findViewById(R.id.phone_number);
        passwrod = (EditText) findViewById(R.id.password);
        btn_login.setOnClickListener(onClickListener);
    }
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_login) {
                String phone = phone_number.getText().toString();
                String passwro = passwrod.getText().toString();
                // If either field is empty, a prompt toast is shown and no request is sent;
                // whitespace-only input still passes.
                if (null == phone || "".equals(phone) || null == passwro || "".equals(passwro))
                    popupWindow("请输入账号和密码");
                else {
                    // Button logins always use login type "password" and send an empty
                    // verification code.
                    userLogin("password", phone, passwro, "");
                }
            }

        }
    };
    /**
     * Runs the request on a new thread, so it may be called from the UI thread; every parameter is
     * copied into the JSON request as given.
     */
    public void userLogin(final String loginType, final String phoneNumber,final String passWord, final String verifyCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prints the login type to standard output before the request is built.
                System.out.println(loginType);
                try {
                    JSONObject params = new JSONObject();
                    params.put("loginType", loginType);
                    params.put("phoneNumber", phoneNumber);
                    params.put("password", passWord);
                    params.put("verifyCode", verifyCode);
                    params.put("type","userLogin");
                    params.put("cmd","userInfo");

                    // The parameters are wrapped by MathMsgHeadUtils.createAppMsg under
                    // "GeneralAddvalue".
                    JSONObject acmdObject = MathMsgHeadUtils.createAppMsg("GeneralAddvalue",params);

                    // The query string carries whatever user id UserCommon holds before this login
                    // completes.
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context),
                            acmdObject.toString(), new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // The body is read once into s, which is both logged and
                                    // passed on to the next screen.
                                    String s = response.body().string();
                                    try {
                                        Log.e("onResponse: ", s);

                                        JSONObject resultObject = new JSONObject(s);
                                        if (resultObject.has("resultcode") && "200".equals(resultObject.getString("resultcode"))) {
                                            //成功
                                            UserCommon.addUserInfo(context, resultObject .getJSONObject("content").getJSONObject("data").toString());
                                            Intent intent = new Intent(getApplicationContext(),
                                                    ViewPingcejiStart.class);
                                            intent.putExtra("type","user");
                                            // The full raw response is handed to ViewPingcejiStart
                                            // under "res", with "type" set to "user".
                                            intent.putExtra("res",s);
                                            popupWindow("登录成功！");
                                            startActivity(intent);
                                            // Finishing removes the login screen, so going back
                                            // from the next screen does not return here.
                                            finish();
                                        } else {
                                            // If content or its "cause" is missing, a
                                            // JSONException is thrown and caught below, so no
                                            // toast appears.
                                            popupWindow(resultObject.getJSONObject("content").getString("cause"));
                                        }
                                    } catch (JSONException e) {
                                        // Parse errors are only printed; the user sees no message
                                        // and stays on this screen.
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                    // Only transport failures reach this branch; server-side
                                    // rejections arrive in onResponse.
                                    popupWindow("登录失败，请检查网络连接");
                                }
                            });
                } catch (JSONException e) {
                    // Errors while building the request are only printed, and no request is sent.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Builds and shows the toast inside runOnUiThread, so callers on any thread can use it; the
     * toast is centered on screen.
     */
    public void popupWindow(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), string, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }
}
