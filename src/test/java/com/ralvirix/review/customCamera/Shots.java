package com.ralvirix.review.customCamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralvirix.StandIn;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.RequestAddress;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the photo, error-book and history tests: account, camera frames, clicks, waits. */
public final class Shots {
    private Shots() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in and stores a fresh tourist account of it as the app stores its user. */
    public static String tourist() throws Exception {
        StandIn.start();
        JSONObject body = new JSONObject().put("cmd", "userInfo").put("type", "userTourist");
        String reply = HttpCommunication.postBody("/app/mathAppCenterApi", MathMsgHeadUtils.createAppMsg("GeneralAddvalue", body));
        JSONObject user = new JSONObject(reply).getJSONObject("content").getJSONObject("data");
        UserCommon.addUserInfo(app(), user.toString());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // ActivityUtils.isFastClick keeps the last click's time across tests, whose clocks start anew.
        java.lang.reflect.Field last = ActivityUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1000);
        return user.getString("userId");
    }

    /** GET on the stand-in (its /debug routes). */
    public static JSONObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(RequestAddress.urlPath + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** An NV21 preview frame of the camera's 640x480 preview size, every pixel of luminance y. */
    public static byte[] frame(int y) {
        byte[] f = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(f, 0, 640 * 480, (byte) y);
        java.util.Arrays.fill(f, 640 * 480, f.length, (byte) 128);
        return f;
    }

    /** Presses the shutter and lets the camera stand-in deliver the frame; returns the crop screen's Intent. */
    public static Intent shoot(CameraActivity camera, byte[] frame) throws Exception {
        click(camera.findViewById(com.ralvirix.review.R.id.camera_shutter));
        shadowOf(camera.camera).invokePreviewCallback(frame);
        return next(com.ralvirix.review.crop.CropActivity.class);
    }

    public static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // past ActivityUtils.isFastClick
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits (up to 20 s, idling the main looper) until cond holds. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits until EventBus's threads have handled every socket message delivered so far, then runs on the
     * main looper what they posted: a screen's results are complete, not only their first signs.
     */
    public static void settle() throws Exception {
        java.lang.reflect.Field pool = org.greenrobot.eventbus.EventBus.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor handlers = (java.util.concurrent.ThreadPoolExecutor) pool.get(org.greenrobot.eventbus.EventBus.getDefault());
        await(() -> handlers.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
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
