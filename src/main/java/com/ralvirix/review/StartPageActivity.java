/*
 * Runs the splash flow. On create it posts an app-version request on a background thread, and the
 * reply sets the server address held in RequestAddress. The reply can also force an update through
 * an installed app market or UpdateAppManager. Every path that is not a forced update ends at the
 * same consent gate. A first launch shows the privacy-consent dialog; once consent is stored, the
 * tracking and push SDKs start and initUserInfo opens MainActivity. If no user info is stored, it
 * first creates a tourist account. The intent field is shared state: each path reassigns it, and
 * the policy links overwrite it too.
 */
package com.ralvirix.review;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.updateAndroid.UpdateAppManager;
import com.ralvirix.common.updateAndroid.Version;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.RequestAddress;
import com.ralvirix.review.user.ChildPrivacyPolicyActivity;
import com.ralvirix.review.user.PrivacyPolicyActivity;
import com.ralvirix.review.user.UserServiceAgreementActivity;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StartPageActivity extends AppCompatActivity {

    /**
     * Target of the next screen; it is reassigned before each use because the policy link clicks
     * in setTextView store their own intents in the same field.
     */
    Intent intent;
    private UpdateAppManager updateAppManager;
    private Context context;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AndroidReview);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = getBaseContext();
        // When the system only brings an existing task to the front with this activity, it closes
        // at once, so the version check and consent flow do not run a second time.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        ActivityUtils.hideNavKey(getWindow());
        String versionName = Version.getVersionName(context);
        Integer versionNumber = Version.getVersionNum(context);
        updateAppManager = new UpdateAppManager(this);
        // Everything after this point happens asynchronously from the network callback; onCreate
        // itself returns straight away.
        getNewAndroidVersion(versionName,versionNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * If user info is already stored, this opens the given intent and finishes. Otherwise it
     * requests a tourist account and opens the intent only once a 200 reply has been stored. It
     * can be called from the OkHttp callback thread as well as the UI thread.
     */
    private void initUserInfo(Intent intent){
        if (!UserCommon.haveUserInfo(context)){
            Log.e("initUserInfo: ","开始创建游客");
            // Used only to log how long the tourist request took.
            final long startTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject contnetJson = new JSONObject();
                        contnetJson.put("cmd", "userInfo");
                        contnetJson.put("type", "userTourist");
                        JSONObject requestJson = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", contnetJson);
                        HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), requestJson.toString(), new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                Log.e("生成游客账号失败", "");
                                onTouristFailed(intent);
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                String body = response.body().string();
                                try {
                                     long endTime = System.currentTimeMillis();
                                     Log.e("创建游客时间 ",(endTime - startTime) + body);
                                    JSONObject jsonObject = new JSONObject(body);
                                    // Success requires resultcode to be the string "200", and
                                    // content.data is persisted as the user info. A missing code,
                                    // any other code, or unparsable JSON goes to the retry path
                                    // instead.
                                    if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                                        UserCommon.addUserInfo(context,jsonObject.getJSONObject("content").getJSONObject("data").toString());
                                        startActivity(intent);
                                        finish();
                                    }else {
                                        onTouristFailed(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onTouristFailed(intent);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }else {
            startActivity(intent);
            finish();
        }
    }


    /**
     * Shows a toast, then calls initUserInfo again after 3000 ms on the main looper. This repeats
     * with no attempt limit until a request succeeds or the activity is finishing.
     */
    private void onTouristFailed(Intent next) {
        popupWindow("生成游客账号失败");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing()) initUserInfo(next);
        }, 3000);
    }

    /**
     * Builds the consent dialog on the UI thread, so callers on the network callback thread can
     * invoke it directly.
     */
    private void DialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(StartPageActivity.this, R.style.mydialog);
                // Not cancelable, so only its two buttons can close it, and the flow cannot
                // continue without a choice.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_limit);
                TextView text = dialog.findViewById(R.id.test);
                TextView text1 = dialog.findViewById(R.id.text);
                text1.setText("(1)《隐私政策》中关于个人设备用户信息的收集和使用的说明。\n" +
                        "(2)《隐私政策》中与第三方SDK类服务商数据共享、相关信息的收集和使用说明.");

                // The first string is what is displayed. The second is the same text with each
                // policy title wrapped in '#' markers that setTextView uses to locate the links.
                text.setText(setTextView("为保障您的个人信息安全，请您先阅读并同意《用户服务协议》《儿童隐私政策》及《隐私政策》。",
                        "为保障您的个人信息安全，请您先阅读并同意#《用户服务协议》#、#《儿童隐私政策》#及#《隐私政策》#。",text));
                // Hides the default highlight drawn over a link span while it is pressed.
                text.setHighlightColor(Color.TRANSPARENT);

                View.OnClickListener onClickListener = v ->{
                    if (v.getId() == R.id.lastBtn_one) {
                        dialog.dismiss();
                        // Declining closes every activity tracked by ActivityCollector and ends
                        // the process.
                        ActivityCollector.finishAll();
                        System.exit(0);
                    }else if (v.getId() == R.id.lastBtn_two) {
                        // Accepting starts the SDKs, stores the consent flag so later launches
                        // skip this dialog, then rebuilds the MainActivity intent. The rebuild is
                        // needed because a link click may have left a policy intent in the field.
                        initSDK();
                        dialog.dismiss();
                        setLimit();
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                        initUserInfo(intent);
                    }
                };
                dialog.findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
                dialog.findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);
                dialog.show();
            }
        });
    }

    /**
     * Uses commit rather than apply, so the flag is written synchronously before the flow moves
     * on.
     */
    private void setLimit() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("limit", "1");
        edit.commit();
    }

    /**
     * Returns true only when the stored value is exactly "1"; an absent key reads as "" and counts
     * as no consent.
     */
    private boolean getLimit() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String limit = sharedPreferences.getString("limit", "");
        if ("1".equals(limit)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns the display text with a colored, clickable span over each title marked in the
     * template, and enables link movement on the view when at least one marker exists.
     */
    private CharSequence setTextView(String string,String string1,TextView view) {
        // Captures text between two '#' characters that contains neither '#' nor '|'. For the
        // consent template this yields 《用户服务协议》, 《儿童隐私政策》 and 《隐私政策》 in that order.
        Pattern r = Pattern.compile("#([^\\#|]+)#");
        SpannableString strings = new SpannableString(string);

        Matcher m = r.matcher(string1);
        if (m.find()){
            view.setMovementMethod(LinkMovementMethod.getInstance());
            // The first find only decides whether links exist. Without the reset, the loop below
            // would begin after the first match and that title would get no span.
            m.reset();
        }
        while (m.find()){
            String group = m.group(1);
            // Span positions come from the first occurrence of the title in the display string, so
            // each full title must appear there, and appear once. 《隐私政策》 does not match inside
            // 《儿童隐私政策》 because of the 童 before the bracket.
            int groupStart = string.indexOf(group);
            int groupEnd = groupStart + group.length();
            int color = Color.BLUE;
            strings.setSpan(new ForegroundColorSpan(color), groupStart, groupEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    switch (group){
                        case "《隐私政策》":
                            if (!ActivityUtils.isFastClick()){
                                intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                                startActivity(intent);
                            }
                            break;
                        case "《用户服务协议》":
                            if (!ActivityUtils.isFastClick()){
                                intent = new Intent(getApplicationContext(), UserServiceAgreementActivity.class);
                                startActivity(intent);
                            }
                            break;
                        case "《儿童隐私政策》":
                            if (!ActivityUtils.isFastClick()){
                                intent = new Intent(getApplicationContext(), ChildPrivacyPolicyActivity.class);
                                startActivity(intent);
                            }
                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Applies the link color from resources and removes the underline that
                    // ClickableSpan draws by default.
                    ds.setColor(getColor(R.color.textblue));
                    ds.setUnderlineText(false);
                }
            };
            strings.setSpan(clickableSpan, groupStart, groupEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return strings;
    }


    //初始化三方sdk
    private void initSDK() {
        //初始化统计
        TalkingDataSDK.init(getApplicationContext(), "您的APP ID", "您的Channel ID", "您的自定义参数 Custom");
        // Uncaught exceptions are reported through the tracking SDK once it is initialised.
        TalkingDataSDK.setReportUncaughtExceptions(true);
        // Push registration is posted to the UI thread because initSDK is also called from the
        // OkHttp callback thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
            }
        });
    }
    /**
     * Asks the server for the latest version record and decides the next step from the reply. A
     * network failure, a non-200 code or malformed JSON all go straight to the consent gate.
     */
    private void getNewAndroidVersion(String versionName,Integer versionNum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject contnetJson = new JSONObject();
                    contnetJson.put("cmd", "androidVersion");
                    contnetJson.put("type", "get");
                    JSONObject jsonObject = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", contnetJson);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), jsonObject.toString(), new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // Without a reply the server address is left unchanged and the flow
                            // goes to the consent gate on the UI thread.
                            runOnUiThread(() -> {
                                if (!getLimit()){
                                    DialogShow();
                                }else {
                                    initSDK();
                                    intent = new Intent(getApplicationContext(), MainActivity.class);
                                    initUserInfo(intent);
                                }
                            });
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            String body = response.body().string();
                            try {
                                JSONObject object = new JSONObject(body);
                                // Set before branching so every path below hands MainActivity to
                                // initUserInfo or to the update dialog.
                                intent = new Intent(getApplicationContext(), MainActivity.class);
                                if (object.has("resultcode") && "200".equals(object.getString("resultcode"))) {
                                    JSONObject dataVersion = object.getJSONObject("content").getJSONObject("data");
                                    //更新版本信息
                                    String ausoplay = dataVersion.getString("content");
                                    String version = dataVersion.getString("versionName");
                                    // versionNum arrives as a string. A value of 2 marks a forced
                                    // update in the branch below, but only when the version names
                                    // differ.
                                    Integer type = Integer.parseInt(dataVersion.getString("versionNum"));
                                    String ip = dataVersion.getString("ip");
                                    String testIp = dataVersion.getString("testIp");
                                    // The installed build is newer than the server's published
                                    // version, so requests are pointed at testIp when one is
                                    // given. Port 8041 is appended for the full path.
                                    if (isVersionNumber(versionName, version)) {
                                        if (testIp != null && !"".equals(testIp)) {
                                        RequestAddress.url = testIp;
                                        RequestAddress.urlPath = "http" + "://" + testIp + ":8041";
                                        }
                                        if (!getLimit()){
                                            DialogShow();
                                        }else {
                                            initSDK();
                                            initUserInfo(intent);
                                        }
                                    } else {
                                        // Otherwise the production ip from the reply, when
                                        // present, replaces the request address.
                                        if (ip != null && !"".equals(ip)) {
                                            RequestAddress.url = ip;
                                            RequestAddress.urlPath = "http" + "://" + ip + ":8041";
                                        }
                                        // Forced update. If a known app market is installed, its
                                        // detail page opens for this package; if none is,
                                        // UpdateAppManager shows its dialog on the UI thread. This
                                        // branch never reaches the consent gate, so MainActivity
                                        // is not opened from here.
                                        if (!versionName.equals(version) && type == 2) {
                                            String isAvilible = isAvilible(context);
                                            if (!isAvilible.equals("")){
                                                launchAppDetail(context, "com.ralvirix.review", isAvilible);
                                            }else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateAppManager.no_button(version,type,ausoplay,intent);
                                                    }
                                                });
                                            }
                                        } else {
                                            if (!getLimit()){
                                                DialogShow();
                                            }else {
                                                initSDK();
                                                initUserInfo(intent);
                                            }
                                        }
                                    }
                                } else {
                                    // A reply without resultcode "200" is treated like a failed
                                    // request.
                                    if (!getLimit()){
                                        DialogShow();
                                    }else {
                                        initSDK();
                                        initUserInfo(intent);
                                    }
                                }
                            } catch (JSONException e) {
                                // Unparsable JSON, or a missing field inside data, falls back to
                                // the consent gate as well.
                                if (!getLimit()){
                                    DialogShow();
                                }else {
                                    initSDK();
                                    initUserInfo(intent);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Built once on first use and shared by all instances.
     */
    private static List<String> listpackages;

    private static List<String> makePackages() {
        if (listpackages == null) {
            listpackages = new ArrayList<>();
            // 应用宝
            listpackages.add("com.tencent.android.qqdownloader");
            // 360
            listpackages.add("com.qihoo.appstore");
            // 百度
            listpackages.add("com.baidu.appsearch");
            // 小米
            listpackages.add("com.xiaomi.market");
            // 豌豆荚
            listpackages.add("com.wandoujia.phoenix2");
            // 华为
            listpackages.add("com.huawei.appmarket");
        }

        return listpackages;
    }

    /**
     * 获取第一个已安装的应用市场包名，没有则返回空字符串
     */
    public static String isAvilible(Context context) {
        // Returns the first market, in list order, whose package appears among the installed
        // packages, or "" when none does. For example, if only the fourth and sixth entries are
        // installed, the fourth is returned.
        List<String> marketPackageNames = makePackages();
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                packageNames.add(packageInfos.get(i).packageName);
            }
        }
        String isMarketPackageName = "";
        for (int i = 0; i < marketPackageNames.size(); i++) {
            isMarketPackageName = marketPackageNames.get(i);

            // The candidate is cleared when it is not installed, so the value left after the loop
            // is "" unless a match stopped it early.
            isMarketPackageName = packageNames.contains(isMarketPackageName) ? isMarketPackageName : "";
            if (!"".equals(isMarketPackageName)) {
                break;
            }
        }
        return isMarketPackageName;
    }
    /**
     * 调用系统的应用市场，打开应用程序详情页面。
     * @param mContext                   上下文对象
     * @param targetAppPackageName       目标应用包名
     * @param supportMarketPackageName   支持应用市场包名
     */
    public static void launchAppDetail(Context mContext, String targetAppPackageName,
                                       String supportMarketPackageName) {
        try {
            if (TextUtils.isEmpty(targetAppPackageName))
                return;

            // An empty target package returns without doing anything. An empty market package
            // leaves the intent unrestricted, so the system picks any handler for the market
            // scheme.
            Uri uri = Uri.parse("market://details?id=" + targetAppPackageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(supportMarketPackageName))
                marketIntent.setPackage(supportMarketPackageName);
            // Needed because the caller passes a base context rather than an activity. Any failure
            // to start, such as no handler, is only printed.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(marketIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //本地版本号高于服务器版本号时返回true
    private static boolean isVersionNumber(String ocrVersion, String oracleVersion) {

        // Compares the dot-separated parts as integers, up to the length of the local version. For
        // example, "1.2.10" against "1.2.9" reaches 10 > 9 and returns true, while "1.3" against
        // "1.4" returns false at 3 < 4. Every part must parse as an int.
        String[] local = ocrVersion.split("\\.");
        String[] newStr = oracleVersion.split("\\.");
        for (int i = 0; i < local.length; i++) {
            if (i < newStr.length) {
                int currentVersion = Integer.parseInt(local[i]);
                int newVersion = Integer.parseInt(newStr[i]);
                if (currentVersion < newVersion) {
                    return false;
                } else if (currentVersion > newVersion) {
                    return true;
                }
            }
        }
        // All compared parts are equal: "1.3" against "1.3.1" returns false, because parts beyond
        // the local length are never examined.
        return false;
    }

    /**
     * Reads a string meta-data entry from this app's manifest, shows it as a toast and returns it.
     * It returns "" when there is no meta-data bundle or when the package lookup throws.
     */
    public String getApplicationPlaceholders(Context context, String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo == null || appInfo.metaData == null) return "";
            value = appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        popupWindow(value);
        return value;
    }


    public void popupWindow(String value) {
        // Posts the toast to the UI thread so network callbacks can call this directly.
        StartPageActivity.this.runOnUiThread(() -> Toast.makeText(context, value, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before destruction so its window does not outlive
        // the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
