package com.ralvirix.review.pingceji;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ralvirix.StandIn;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.ralvirix.review.customCamera.Shots.app;
import static com.ralvirix.review.customCamera.Shots.await;

/** Test helpers of the kiosk tests: a teacher, scanner pages, screens that are destroyed afterwards, stored exams. */
final class Kiosk {
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static int pages;

    private Kiosk() {
    }

    /** Starts the stand-in and logs a new teacher in (as the app stores its user); returns the id. */
    static String teacher() throws Exception {
        StandIn.start();
        String id = "teacher" + System.nanoTime();
        UserCommon.addUserInfo(app(), new JSONObject().put("userId", id).put("headPortrait", "null").toString());
        return id;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Destroys the screens a test opened (they leave the socket events and close their sockets); empties the scanner. */
    static void closeAll() {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        screens.clear();
        File[] left = scanner().listFiles();
        for (File f : left == null ? new File[0] : left) {
            f.delete();
        }
    }

    private static File scanner() {
        return new File(System.getProperty("basedir", System.getProperty("user.dir")), "target/scanner");
    }

    /** Puts n scanned page images of size w x h, each of its own colour, in the stand-in's scanner folder. */
    static void feed(int n, int w, int h) throws Exception {
        File dir = scanner();
        dir.mkdirs();
        String batch = "K" + System.nanoTime() + "_";
        for (int i = 0; i < n; i++) {
            Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.rgb(255 - ++pages % 200, 250, 240));
            try (FileOutputStream out = new FileOutputStream(new File(dir, batch + i + ".png"))) {
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Posts a request to the stand-in and returns its reply's content. */
    static JSONObject post(String userid, String sessionid, String servicetype, JSONObject content) throws Exception {
        String reply = HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + userid,
                MathMsgHeadUtils.createAppMsg(userid, sessionid, servicetype, "", content));
        return new JSONObject(reply).getJSONObject("content");
    }

    /** Stores a graded exam of a student as the kiosk does after grading; percents: earned per question (worth 50). */
    static void exam(String teacher, String session, String classid, String examName, String student, int... percents) throws Exception {
        JSONObject correct = new JSONObject().put("imgPath", "page-of-" + session).put("teacherid", teacher)
                .put("testpaperinfo", new JSONObject().put("examinationName", examName).put("classid", classid).put("className", "班" + classid))
                .put("userinfo", new JSONObject().put("userid", student).put("studentName", "名" + student).put("studentId", student));
        for (int i = 0; i < percents.length; i++) {
            correct.put("" + i, new JSONObject().put("sectionjson", new JSONObject().put("sectionindex", i)
                    .put("matchresult", percents[i] == 100 ? "OK" : "ERROR").put("sectionscore", 50)
                    .put("correctscore", percents[i]).put("textkey", "解方程：3x+2x=15")));
        }
        post(teacher, session, "PersonalStudent", new JSONObject().put("subcmd", "addInfoToExamination").put("correctJson", correct));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void awaitText(Activity a, int id, String text) throws InterruptedException {
        await(() -> text.equals(text(a, id)));
    }

    static void awaitShown(Activity a, int id) throws InterruptedException {
        await(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }
}
