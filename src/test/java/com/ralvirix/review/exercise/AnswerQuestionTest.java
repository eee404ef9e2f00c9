/*
 * Drives AnswerQuestionActivity under Robolectric through practice sessions and a chapter test,
 * and checks how each answer is recorded in SessionContext.allCorrectResult under its exercise
 * index. An answer can be a tapped choice, a LaTeX fill-in, a pad drawing or a photo. setUp resets
 * the shared static state before each test, launch records every screen so tearDown can destroy
 * it, and open waits until the exercises and the first stem are shown. The tests then submit and
 * wait on result(index). drawStroke replaces the pad's surface holder with a proxy so the stroke
 * lands on a real bitmap.
 */
package com.ralvirix.review.exercise;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.review.R;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;

/** Practice and chapter tests on AnswerQuestionActivity against the stand-in's exercises. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerQuestionTest {
    /**
     * Id of the user logged in by tourist(); practise and the no-exercise test pass it as the
     * userid extra.
     */
    private String uid;
    /**
     * Controllers of the screens built by launch; tearDown destroys each one so no screen outlives
     * its test.
     */
    private final List<ActivityController<AnswerQuestionActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // These fields are static and outlive a screen. Clearing exercises matters because open
        // waits for its length to be above 0, so a leftover array would let open return before the
        // new exercises load.
        uid = tourist();
        AndroidConfig.AtlasType = "general";
        AnswerQuestionActivity.exercises = new JSONArray();
        SessionContext.papers = null;
        CameraImage.destroyData();
    }

    @After
    public void tearDown() {
        for (ActivityController<AnswerQuestionActivity> c : opened) {
            close(c);
        }
    }

    /** Ends the screen as the system does (its socket and EventBus subscription go with it). */
    private static void close(ActivityController<AnswerQuestionActivity> c) {
        // Errors are swallowed so one failing screen does not stop the rest of the list from
        // closing. The photo test already closes its first screen, and closing that controller
        // again here may throw.
        try {
            c.pause().stop().destroy();
        } catch (RuntimeException ignored) {
        }
    }

    private AnswerQuestionActivity launch(Intent intent) {
        // setup() carries the activity through create, start and resume and makes it visible, so
        // its views exist and can be found and clicked.
        ActivityController<AnswerQuestionActivity> c = Robolectric.buildActivity(AnswerQuestionActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The practice of a courseware node, as the atlas's practice button opens it. */
    private AnswerQuestionActivity practise(String kguri) throws Exception {
        return open(new Intent(app(), AnswerQuestionActivity.class).putExtra("kguri", kguri).putExtra("userid", uid));
    }

    private AnswerQuestionActivity open(Intent intent) throws Exception {
        AnswerQuestionActivity a = launch(intent);
        // Both conditions are needed: a filled exercises array shows the data arrived, and a
        // non-empty topic_content shows the first exercise has been put on screen.
        await(() -> AnswerQuestionActivity.exercises.length() > 0 && stem(a).length() > 0);
        return a;
    }

    private static String stem(AnswerQuestionActivity a) {
        return ((TextView) a.findViewById(R.id.topic_content)).getText().toString();
    }

    private static String topic(AnswerQuestionActivity a) {
        return ((TextView) a.findViewById(R.id.topic)).getText().toString();
    }

    private static String result(int index) {
        // Results are keyed by the index as a string, so the third exercise is "2". The method
        // returns null both when the entry is missing and when it has no correctresult, meaning
        // "not corrected yet".
        JSONObject cached = SessionContext.allCorrectResult.optJSONObject(String.valueOf(index));
        return cached == null ? null : cached.optString("correctresult", null);
    }

    private static void awaitResult(int index) throws InterruptedException {
        await(() -> result(index) != null);
    }

    private static void submit(AnswerQuestionActivity a) {
        click(a.findViewById(R.id.submit_button));
    }

    /** "下一题": the next exercise is shown. */
    private static void nextExercise(AnswerQuestionActivity a, String topic) throws InterruptedException {
        // The submit button also moves to the next exercise. Waiting for the topic text to equal
        // the given title shows that the next exercise is displayed.
        submit(a);
        await(() -> topic.equals(topic(a)));
    }

    private static int visible(AnswerQuestionActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** The pad draws on a canvas of its own (Robolectric's surface gives none) and gets one stroke. */
    private static void drawStroke(AnswerQuestionActivity a) throws Exception {
        DrawView pad = a.findViewById(R.id.drawview);
        // The bitmap has the pad's laid-out size. The proxy answers lockCanvas with a Canvas over
        // it and returns null for every other SurfaceHolder call, so whatever the pad draws ends
        // up in this bitmap.
        Bitmap screen = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        // surfaceHolder is private, so reflection swaps it after setup.
        Field holder = DrawView.class.getDeclaredField("surfaceHolder");
        holder.setAccessible(true);
        holder.set(pad, Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, m, args) -> m.getName().equals("lockCanvas") ? new Canvas(screen) : null));
        // One horizontal stroke across the middle: down 20 px from the left, a move to the centre,
        // then up 20 px from the right, 10 ms apart. All three events share the down time t.
        long t = SystemClock.uptimeMillis();
        float y = pad.getHeight() / 2f;
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, pad.getWidth() / 2f, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, pad.getWidth() - 20, y, 0));
    }

    /**
     * Samples every second pixel in each direction and returns true at the first pixel whose red
     * channel is below 100, which detects a dark stroke on a lighter image.
     */
    private static boolean hasDarkPixel(String base64) {
        Bitmap b = Base64Tools.stringToBitmap(base64);
        for (int x = 0; x < b.getWidth(); x += 2) {
            for (int y = 0; y < b.getHeight(); y += 2) {
                if (Color.red(b.getPixel(x, y)) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void practiceCorrectsChoiceFillInAndDrawingThenReports() throws Exception {
        // This node gives three exercises in a fixed order: a choice, a fill-in and one answered
        // on the pad.
        AnswerQuestionActivity a = practise("axskg:math/全等三角形");
        assertEquals(3, AnswerQuestionActivity.exercises.length());
        assertEquals(View.VISIBLE, visible(a, R.id.choice_question));
        click(a.findViewById(R.id.btn_answer_B)); // wrong: the answer is A
        submit(a);
        awaitResult(0);
        // Once the wrong choice B is corrected, both B's mark and the right answer A's mark are
        // shown.
        assertEquals("ERROR", result(0));
        await(() -> visible(a, R.id.answer_B_img) == View.VISIBLE);
        assertEquals(View.VISIBLE, visible(a, R.id.answer_A_img)); // the right one is marked too

        nextExercise(a, "题目 02");
        assertEquals(View.VISIBLE, visible(a, R.id.pack_linear));
        ((LaTexEditView) a.findViewById(R.id.pack_question)).setText("$5$");
        submit(a);
        awaitResult(1);
        assertEquals("OK", result(1));

        nextExercise(a, "题目 03");
        // isNext is set on the third exercise. Saving the pad submits it, which leads to the
        // report dialog.
        assertTrue(a.isNext); // the last one
        click(a.findViewById(R.id.huaban_btn));
        drawStroke(a);
        click(a.findViewById(R.id.preserve));
        awaitResult(2);
        assertEquals("OK", result(2));
        assertTrue(hasDarkPixel(SessionContext.allCorrectResult.getJSONObject("2").getString("imagepath")));
        await(() -> visible(a, R.id.baogao) == View.VISIBLE);
        Dialog report = ShadowDialog.getLatestDialog();
        // The report counts one error, the wrong choice, because the fill-in and the drawing were
        // both OK.
        assertEquals("1", ((TextView) report.findViewById(R.id.error_number)).getText().toString());
    }

    @Test
    public void rightChoiceAndWrongFillIn() throws Exception {
        // On this node B is the right choice, so only B's mark appears and A's stays GONE. The
        // fill-in 8 is then corrected as wrong.
        AnswerQuestionActivity a = practise("axskg:math/移项");
        click(a.findViewById(R.id.btn_answer_B));
        submit(a);
        awaitResult(0);
        assertEquals("OK", result(0));
        await(() -> visible(a, R.id.answer_B_img) == View.VISIBLE);
        assertEquals(View.GONE, visible(a, R.id.answer_A_img));
        nextExercise(a, "题目 02");
        ((LaTexEditView) a.findViewById(R.id.pack_question)).setText("$8$");
        submit(a);
        awaitResult(1);
        assertEquals("ERROR", result(1));
    }

    @Test
    public void photoAnswerGoesThroughTheCameraAndIsCorrected() throws Exception {
        // The debug correct call below sets what the photo will be read as, x=3. That does not
        // solve 2x+3=7, so the first result is ERROR.
        AnswerQuestionActivity a = practise("axskg:math/一元一次方程"); // 解方程：2x+3=7
        get("/debug/correct?answer=x%3D3"); // what the photo shows: a wrong result
        click(a.findViewById(R.id.paizhao_btn));
        // The camera starts from the Intent the photo button sent. Shooting a frame opens the crop
        // screen, and saving there sends an Intent back to AnswerQuestionActivity.
        CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
        click(start(CropActivity.class, shoot(camera, frame(90))).findViewById(R.id.save_button));
        Intent answered = next(AnswerQuestionActivity.class);
        close(opened.get(0)); // CLEAR_TOP: the asking screen goes, a new one takes the photo
        // launch adds the new screen to opened, so tearDown destroys it as well.
        AnswerQuestionActivity back = launch(answered);
        awaitResult(0);
        assertEquals("ERROR", result(0));
        await(() -> visible(back, R.id.submit_button_view) == View.VISIBLE);
    }

    @Test
    public void chapterTestSendsAllPagesAtTheEndAndReports() throws Exception {
        // "chaptertest" puts the screen in chapter-test mode, which the atlas title confirms.
        AndroidConfig.AtlasType = "chaptertest";
        AnswerQuestionActivity a = practise("axskg:math/人教版/八年级上/12.1#305");
        assertEquals("章节测验", ((TextView) a.findViewById(R.id.atlas_title)).getText().toString());
        click(a.findViewById(R.id.btn_answer_A));
        submit(a);
        // Checked right after submitting, with no wait: chapter-test answers are held until the
        // last one is given.
        assertNull(result(0)); // nothing is corrected before the end
        nextExercise(a, "题目 02");
        ((LaTexEditView) a.findViewById(R.id.pack_question)).setText("$5$");
        submit(a);
        nextExercise(a, "题目 03");
        click(a.findViewById(R.id.huaban_btn)); // the worked question, answered on the pad: the end
        get("/debug/correct?answer=" + URLEncoder.encode("△ABD≌△ACD", "UTF-8")); // what the pad shows: the right result
        // The URL-encoded answer is the congruence the proof asks for, so this page is corrected
        // as OK.
        drawStroke(a);
        click(a.findViewById(R.id.preserve));
        await(() -> visible(a, R.id.baogao) == View.VISIBLE);
        assertEquals(3, SessionContext.papers.length());
        assertEquals("ERROR_NOANSWER", result(0)); // only the photographed pages are read
        assertEquals("ERROR_NOANSWER", result(1));
        assertEquals("OK", result(2));
        // The two unread answers count as errors, so the report shows 2.
        assertEquals("2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_number)).getText().toString());
    }

    @Test
    public void nodeWithoutExercisesSaysSo() throws Exception {
        launch(new Intent(app(), AnswerQuestionActivity.class).putExtra("kguri", "axskg:math/没有的知识点").putExtra("userid", uid));
        // String.valueOf turns the toast text into a String, or "null" when there is no toast yet;
        // comparing a String literal directly with a CharSequence that is not a String would never
        // match.
        await(() -> "该知识点暂无习题".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, AnswerQuestionActivity.exercises.length());
    }
}
