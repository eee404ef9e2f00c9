package com.ralvirix.review;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralvirix.StandIn;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.RequestAddress;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the start, home, login and profile tests: accounts on the stand-in, clicks, waits. */
public final class UserFlow {
    private static final Random RANDOM = new Random();

    private UserFlow() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in and clears the app's static state that outlives a test (the click
     * throttle's last click, the SMS cooldown, the logged-in flag).
     */
    public static void reset() throws Exception {
        StandIn.start();
        clearStatics();
    }

    /** Called after each test too, so no later test meets this one's last click or cooldown. */
    public static void clearStatics() throws Exception {
        Field last = ActivityUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -10000);
        AndroidConfig.verifyCodeTime = 0;
        AndroidConfig.haveUser = false;
        SelectIdentityActivity.userStatus = -1;
    }

    /** A GeneralAddvalue request of the content given (cmd userInfo) to the stand-in; its content.data. */
    public static Object call(JSONObject content) throws Exception {
        JSONObject reply = new JSONObject(HttpCommunication.postBody("/app/mathAppCenterApi",
                MathMsgHeadUtils.createAppMsg(content.optString("userid"), "", "GeneralAddvalue", "", content.put("cmd", content.optString("cmd", "userInfo")))));
        return reply.getJSONObject("content").get("data");
    }

    /** GET on the stand-in (its /debug routes); the body as text. */
    public static String get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(RequestAddress.urlPath + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    public static String newPhone() {
        return "139" + String.format("%08d", RANDOM.nextInt(100000000));
    }

    /** The verification code the stand-in last issued for phone (it sends no SMS). */
    public static String codeFor(String phone) throws Exception {
        return get("/debug/code?phone=" + phone).trim();
    }

    /** A new tourist account of the stand-in, stored as the app stores its user. */
    public static JSONObject tourist() throws Exception {
        JSONObject user = (JSONObject) call(new JSONObject().put("type", "userTourist"));
        UserCommon.addUserInfo(app(), user.toString());
        return user;
    }

    /** A registered account (phone, password) of the stand-in, stored as the app stores its user. */
    public static JSONObject registered(String phone, String password) throws Exception {
        JSONObject tourist = tourist();
        call(new JSONObject().put("type", "getVerificationCode").put("phoneNumber", phone));
        JSONObject user = (JSONObject) call(new JSONObject().put("type", "register").put("phoneNumber", phone)
                .put("password", password).put("verifyCode", codeFor(phone)).put("userid", tourist.getString("userId")));
        UserCommon.addUserInfo(app(), user.toString());
        return user;
    }

    /** The stand-in's record of the account (a password login). */
    public static JSONObject serverUser(String phone, String password) throws Exception {
        return (JSONObject) call(new JSONObject().put("type", "userLogin").put("loginType", "password")
                .put("phoneNumber", phone).put("password", password));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // past ActivityUtils.isFastClick
        assertTrue(v.performClick());
        idle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    /** Waits (up to 10 s, idling the main looper) until cond holds. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the latest toast reads text. */
    public static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next started Intent of an activity of cls (waiting for it; others started before it are skipped). */
    public static Intent next(Class<?> cls) throws InterruptedException {
        Intent[] got = new Intent[1];
        await(() -> {
            Intent i;
            while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    got[0] = i;
                    return true;
                }
            }
            return false;
        });
        return got[0];
    }
}
