/*
 * Drives the knowledge-atlas screen end to end: opening it from a home card or directly with
 * AndroidConfig.AtlasType set, waiting for the graph JSON to load, tapping nodes, and following
 * the buttons to video, cards and practice. The tests then check that mastery, the up path and the
 * chosen textbook version reflect what was posted or stored. setUp resets UserFlow, clears
 * ClickCheck's static per-key click times and gets a fresh tourist user before each test, so no
 * clicks or account carry over from the previous test.
 */
package com.ralvirix.review;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.ClickCheck;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.knowledgefragment.R;
import com.ralvirix.knowledgefragment.customVideo.CustomPlayerActivity;
import com.ralvirix.knowledgefragment.customVideo.MyPlayerView;
import com.ralvirix.review.exercise.AnswerQuestionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import static com.ralvirix.review.UserFlow.*;
import static org.junit.Assert.*;

/** The knowledge atlas from the home cards: catalogue, graph with mastery, courseware, video, remembered path. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp") // a tablet: the graph's nodes (r 75 px) lie apart
public class AtlasTest {
    /**
     * CH3 is a chapter node. It is the way up from the first section graph and also the kguri that
     * chapter practice sends.
     */
    private static final String CH3 = "axskg:math/人教版/七年级上/第三章#301";
    private static final String POINT = "axskg:math/一元一次方程";
    /**
     * The tourist account; corrections and history posts are made for its userId.
     */
    private JSONObject user;

    @Before
    public void setUp() throws Exception {
        reset();
        // ClickCheck keeps its per-key times in a static map. Without this clear, clicks from a
        // previous test made within the last second would make the first clicks here count as fast
        // doubles and be dropped.
        Field f = ClickCheck.class.getDeclaredField("lastClickTimes");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        // Sets the default grade the catalogue starts from. The version test later changes it to
        // show that a remembered choice takes precedence.
        AndroidConfig.Grade = "七年级上册";
        user = tourist();
    }

    /** The atlas as the home card opens it. */
    private MainAtlasActivity openFromHome(int card) throws Exception {
        MainActivity home = start(MainActivity.class);
        // The card only starts the atlas through an intent. Building the activity from that
        // captured intent gives it exactly the extras the card set.
        click(home.findViewById(card));
        Intent i = next(MainAtlasActivity.class);
        return Robolectric.buildActivity(MainAtlasActivity.class, i).setup().get();
    }

    /** Waits until the graph on screen holds uri. */
    private static void awaitGraph(MainAtlasActivity a, String uri) throws InterruptedException {
        // kgJson writes '/' as "\/", so the uri is escaped the same way before the text search. A
        // non-null parent means the canvas is attached, not taken off screen for lack of data.
        await(() -> a.kgCanvasView != null && a.kgCanvasView.getParent() != null
                && a.kgCanvasView.kgJson.toString().contains(uri.replace("/", "\\/")));
    }

    private static JSONObject node(MainAtlasActivity a, String uri) {
        JSONArray nodes = a.kgCanvasView.kgJson.optJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (uri.equals(nodes.optJSONObject(i).optJSONObject("attribute").optString("ruleUri"))) return nodes.optJSONObject(i);
        }
        // A missing node fails at once with the uri as the message, rather than as a null pointer
        // later.
        throw new AssertionError(uri);
    }

    /** Touches the node dx px right of its centre. */
    private static void tap(MainAtlasActivity a, String uri, int dx) throws Exception {
        // The position is stored as a Java double array inside the JSONObject, not as a JSONArray,
        // hence the cast. A single ACTION_DOWN is enough for the view to act, and idle() then runs
        // whatever the tap posted to the main thread.
        double[] p = (double[]) node(a, uri).get("position");
        long t = SystemClock.uptimeMillis();
        a.kgCanvasView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p[0] + dx, (float) p[1], 0));
        idle();
    }

    private static String post(String service, JSONObject content) throws Exception {
        // The envelope's userid is taken from the content itself, with empty session id and
        // extend. The call blocks until the reply arrives.
        return HttpCommunication.postBody("/app/mathAppCenterApi", MathMsgHeadUtils.createAppMsg(
                content.optString("userid"), "", service, "", content));
    }

    @Test
    public void generalAtlasDrawsTheFirstSectionAndANodeOpensItsCoursewareVideoCardsAndPractice() throws Exception {
        // The textbook-analysis card opens the catalogue for the grade set in setUp, and its first
        // section graph holds POINT.
        MainAtlasActivity a = openFromHome(com.ralvirix.review.R.id.textbook_analysis);
        awaitGraph(a, POINT);
        assertEquals("人教版七年级上册", ((TextView) a.findViewById(com.ralvirix.review.R.id.prepare_record)).getText().toString());
        assertEquals(2, ((ListView) a.findViewById(com.ralvirix.review.R.id.aknowleage_list)).getAdapter().getCount());
        assertEquals("-2", node(a, POINT).getJSONObject("attribute").getString("averMastery")); // not studied yet: grey
        tap(a, POINT, 0);
        // A tap on a node's centre loads that node's lesson and makes it the current kguri; the
        // buttons used below depend on this lesson.
        await(() -> a.lesson != null && POINT.equals(a.kguri));
        View video = a.findViewById(com.ralvirix.review.R.id.videoButton);
        // The video button appears only after the lesson data has arrived, hence the wait before
        // clicking it.
        await(() -> video.getVisibility() == View.VISIBLE);
        click(video);
        assertTrue(next(CustomPlayerActivity.class).getStringExtra("videoURL").endsWith(".mp4"));
        click(a.findViewById(com.ralvirix.review.R.id.cardButton));
        // The card dialog is the most recent dialog shown. Its pager holds two cards for this
        // point, and knowledge_return closes it before the practice click.
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ViewPager2) card.findViewById(com.ralvirix.review.R.id.bannerViewPager)).getAdapter().getItemCount());
        click(card.findViewById(com.ralvirix.review.R.id.knowledge_return));
        click(a.findViewById(com.ralvirix.review.R.id.practiceButton));
        // Practice starts the exercise screen for the tapped point and passes its uri as kguri.
        assertEquals(POINT, next(AnswerQuestionActivity.class).getStringExtra("kguri"));
    }

    @Test
    public void upGoesBackThroughTheGraphsOpenedAndStopsAtTheFirst() throws Exception {
        AndroidConfig.AtlasType = "general";
        // The atlas is opened directly rather than from a card, with its type set beforehand
        // through AndroidConfig.
        MainAtlasActivity a = Robolectric.buildActivity(MainAtlasActivity.class).setup().get();
        awaitGraph(a, POINT);
        View up = a.findViewById(com.ralvirix.review.R.id.btn_up);
        click(up);
        // At the first graph opened there is nothing to go back to, so up only shows this toast.
        awaitToast("没有上一级了");
        // 60 px is inside the 75 px radius, so the touch still hits the node but away from its
        // centre.
        tap(a, CH3, 60);                               // the section graph's way up: its chapter (its right edge)
        awaitGraph(a, "3.2#303");
        click(up);
        awaitGraph(a, POINT);
        // enterUri holds the graphs opened, in order. Going up removed the chapter graph and left
        // only the first one.
        assertEquals(1, a.enterUri.size());
    }

    /** A correction the user made (the correction screen's re-correct message on the stand-in's socket). */
    private static void corrected(String uid, String stem, String answer) throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The session part of the path carries the current uptime, so each call opens its own
        // session under the same user id.
        org.java_websocket.client.WebSocketClient ws = new org.java_websocket.client.WebSocketClient(
                new java.net.URI("ws://" + com.ralvirix.connection.RequestAddress.url + ":8041/websocket/s" + SystemClock.uptimeMillis() + "/" + uid)) {
            @Override public void onOpen(org.java_websocket.handshake.ServerHandshake h) { }
            // A message containing suitejson is taken as the reply to the correction and releases
            // the latch.
            @Override public void onMessage(String m) { if (m.contains("suitejson")) done.countDown(); }
            @Override public void onClose(int c, String r, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        assertTrue(ws.connectBlocking(5, java.util.concurrent.TimeUnit.SECONDS));
        JSONObject section = new JSONObject().put("stem", new JSONObject().put("text", stem))
                .put("answer", new JSONArray().put(new JSONObject().put("askanswer", new JSONArray().put(new JSONObject().put("text", answer)))));
        // The stem also serves as the session id. The message carries one suite holding one
        // section with a stem text and a single answer.
        ws.send(MathMsgHeadUtils.createAppMsg(uid, stem, "CorrectExercise", "", new JSONObject()
                .put("suites", new JSONArray().put(new JSONObject().put("sections", new JSONArray().put(section))))).toString());
        // Waiting for the reply ensures the correction is stored before the atlas asks for
        // mastery.
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        ws.close();
    }

    @Test
    public void nodesAreColouredByTheMasteryOfTheCorrectionsMade() throws Exception {
        String uid = user.getString("userId");
        corrected(uid, "解方程：2x+3=7", "x=2");          // 一元一次方程: right
        corrected(uid, "解方程：5x-4=3x+6", "x=4");       // 移项: wrong
        AndroidConfig.AtlasType = "general";
        MainAtlasActivity a = Robolectric.buildActivity(MainAtlasActivity.class).setup().get();
        awaitGraph(a, POINT);
        assertEquals("100%", node(a, POINT).getJSONObject("attribute").getString("averMastery"));
        ((ListView) a.findViewById(com.ralvirix.review.R.id.aknowleage_list)).performItemClick(null, 1, 1);
        awaitGraph(a, "axskg:math/移项");
        assertEquals("0%", node(a, "axskg:math/移项").getJSONObject("attribute").getString("averMastery"));
        // 合并同类项 appears in neither correction, so it keeps the not-studied value.
        assertEquals("-2", node(a, "axskg:math/合并同类项").getJSONObject("attribute").getString("averMastery"));
    }

    @Test
    public void versionAndGradeChoiceReloadsTheCatalogueAndIsRememberedNextTime() throws Exception {
        AndroidConfig.AtlasType = "general";
        ActivityController<MainAtlasActivity> c = Robolectric.buildActivity(MainAtlasActivity.class).setup();
        MainAtlasActivity a = c.get();
        awaitGraph(a, POINT);
        click(a.findViewById(com.ralvirix.review.R.id.prepare_record));
        ListView versions = a.findViewById(com.ralvirix.review.R.id.first_level_list);
        ListView grades = a.findViewById(com.ralvirix.review.R.id.second_level_list);
        // The version list offers three entries. Picking the second entry and its first grade
        // redraws the catalogue and updates the title.
        assertEquals(3, versions.getAdapter().getCount());
        versions.performItemClick(null, 1, 1);
        grades.performItemClick(null, 0, 0);
        TextView record = a.findViewById(com.ralvirix.review.R.id.prepare_record);
        assertEquals("北师大版七年级上册", record.getText().toString());
        awaitGraph(a, "北师大版/七年级上/5.1");
        // The first activity is destroyed and AndroidConfig.Grade is changed before a new one
        // starts. This shows the choice comes from stored history, not from the config or the old
        // instance.
        c.pause().stop().destroy();
        AndroidConfig.Grade = "九年级下册";
        MainAtlasActivity again = Robolectric.buildActivity(MainAtlasActivity.class).setup().get();
        awaitGraph(again, "北师大版/七年级上/5.1");
        assertEquals("北师大版七年级上册", ((TextView) again.findViewById(com.ralvirix.review.R.id.prepare_record)).getText().toString());
    }

    @Test
    public void aRememberedGraphTheCatalogueNoLongerHasShowsNoData() throws Exception {
        String uid = user.getString("userId");
        // Stores a remembered path for the general atlas whose uri no catalogue section holds; the
        // next atlas opens from this path.
        post("GeneralAddvalue", new JSONObject().put("userid", uid).put("cmd", "userHistoryKnowledge").put("type", "add")
                .put("atlasType", "general").put("atlasPath", new JSONObject().put("banben", "人教版").put("grade", "七年级上册")
                        .put("title", 0).put("second_list", 0).put("uri", "axskg:math/人教版/七年级上/9.9#999")));
        AndroidConfig.AtlasType = "general";
        MainAtlasActivity a = Robolectric.buildActivity(MainAtlasActivity.class).setup().get();
        awaitToast("暂无相关图谱数据");
        // With no data the canvas is taken off screen, so a detached kgCanvasView marks the empty
        // state.
        assertNull(a.kgCanvasView.getParent());
    }

    @Test
    public void chapterPracticeDrawsTheChapterAndPractisesIt() throws Exception {
        MainAtlasActivity a = openFromHome(com.ralvirix.review.R.id.section_exercise);
        // The same activity opened from the chapter-practice card shows its own title and hides
        // the section heading.
        assertEquals("章节练习", ((TextView) a.findViewById(com.ralvirix.review.R.id.atlas_title)).getText().toString());
        assertEquals(View.GONE, a.findViewById(com.ralvirix.review.R.id.section_heading).getVisibility());
        awaitGraph(a, "3.2#303");
        View practice = a.findViewById(com.ralvirix.review.R.id.practiceButton);
        await(() -> practice.getVisibility() == View.VISIBLE);
        click(practice);
        // Here practice passes the chapter uri CH3 rather than a point uri.
        assertEquals(CH3, next(AnswerQuestionActivity.class).getStringExtra("kguri"));
    }

    @Test
    public void videoPlaysTheGivenFileWithItsNameAsTitleAndBackCloses() throws Exception {
        String url = "http://127.0.0.1/files/lesson_302.mp4";
        CustomPlayerActivity p = Robolectric.buildActivity(CustomPlayerActivity.class,
                new Intent(app(), CustomPlayerActivity.class).putExtra("videoURL", url)).setup().get();
        // The title is the last path segment of videoURL without its .mp4 extension.
        assertEquals("lesson_302", ((TextView) p.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(((MyPlayerView) p.findViewById(R.id.video_view)).getPlayer());
        p.findViewById(R.id.iv_back).performClick();
        // The back icon finishes the player activity.
        assertTrue(p.isFinishing());
    }
}
