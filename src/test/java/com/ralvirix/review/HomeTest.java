/*
 * Robolectric tests of MainActivity, the home screen, run against the server that UserFlow.reset
 * starts through StandIn. Each test stores a user, either a tourist from UserFlow.tourist or a
 * JSON object changed and saved with UserCommon.addUserInfo, then starts the home screen. It
 * clicks cards and checks which activity each click starts and which static AndroidConfig field it
 * sets. The stored user's permissions and userStatus decide which card groups are visible. The
 * tourist quota arrives asynchronously, so tests read its badge only after awaitQuota has waited
 * for it. Static click and login state is cleared both before and after each test.
 */
package com.ralvirix.review;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.UserCommon;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.error.ErrorBookActivity;
import com.ralvirix.review.history.HistoryActivity;
import com.ralvirix.review.user.LoginActivity;
import com.ralvirix.review.user.classManagement.ClassGradeMainActivity;
import com.ralvirix.review.user.prepare.PrepareLessonsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.ralvirix.review.UserFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home: the cards of the user's role, a tourist's quota, each card's screen, the login dialog once the quota is used up. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() throws Exception {
        // Restarts the server and clears the static click throttle, SMS cooldown, logged-in flag
        // and SelectIdentityActivity.userStatus, which would otherwise carry over between tests in
        // the same JVM.
        reset();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the statics again so a later test class never meets this test's last click time,
        // which would make its first click look too fast.
        clearStatics();
    }

    /**
     * Reads the badge only after experience_img turns visible, which the tests take as the sign
     * that the quota reply has been applied; await fails with "timed out" after 10 s.
     */
    private static TextView awaitQuota(MainActivity home) throws InterruptedException {
        TextView badge = home.findViewById(R.id.experience_text);
        await(() -> home.findViewById(R.id.experience_img).getVisibility() == View.VISIBLE);
        return badge;
    }

    @Test
    public void touristSeesStudentCardsAndQuotaAndEachCardOpensItsScreen() throws Exception {
        // A new tourist starts with three uses, as the badge text checked below shows.
        tourist();
        MainActivity home = start(MainActivity.class);
        assertEquals("本日剩余体验\n次数:3次", awaitQuota(home).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.student_model_1).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.teacher_model_1).getVisibility());
        // next drains started intents until one for CameraActivity, so the earlier intents from
        // this same home instance never pile up and break later checks.
        click(home.findViewById(R.id.correct));
        next(CameraActivity.class);
        assertEquals("subTypeCorrect", AndroidConfig.processType);
        click(home.findViewById(R.id.capacity_analysis));
        next(CameraActivity.class);
        assertEquals("subTypeSolve", AndroidConfig.processType);
        click(home.findViewById(R.id.history));
        next(HistoryActivity.class);
        click(home.findViewById(R.id.error_review));
        // With uses left the error book opens with isCorrect false; the used-up test expects true
        // from the same card.
        assertFalse(next(ErrorBookActivity.class).getBooleanExtra("isCorrect", true));
        click(home.findViewById(R.id.section_exercise));
        next(MainAtlasActivity.class);
        assertEquals("chapterexercise", AndroidConfig.AtlasType);
        // The login card opens MainUserActivity for a tourist too.
        click(home.findViewById(R.id.login));
        next(MainUserActivity.class);
    }

    @Test
    public void teacherAndParentSeeTheirOwnCards() throws Exception {
        // Permissions "User" with status "2" in the first userStatus entry is the combination that
        // shows the teacher cards here; status "3" is used below for the parent cards.
        JSONObject user = tourist().put("permissions", "User").put("userStatus", new JSONArray().put(new JSONObject().put("status", "2")));
        // Overwrites the tourist stored by tourist() so the next MainActivity reads the teacher.
        UserCommon.addUserInfo(app(), user.toString());
        MainActivity teacher = start(MainActivity.class);
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.teacher_model_2).getVisibility());
        // INVISIBLE, not GONE: the analysis card keeps its place in the teacher layout.
        assertEquals(View.INVISIBLE, teacher.findViewById(R.id.textbook_analysis).getVisibility());
        assertEquals(View.GONE, teacher.findViewById(R.id.student_model_1).getVisibility());
        // No quota badge is shown for a non-tourist.
        assertEquals(View.GONE, teacher.findViewById(R.id.experience_img).getVisibility());
        click(teacher.findViewById(R.id.teacher_classwork));
        assertEquals("课后作业", next(ClassGradeMainActivity.class).getStringExtra("initiateType"));
        click(teacher.findViewById(R.id.teacher_prepare));
        next(PrepareLessonsActivity.class);
        assertEquals("prepare", AndroidConfig.prepare);

        // Changes the same JSON object in place and stores it again; only the newly started
        // MainActivity sees the parent status.
        user.getJSONArray("userStatus").getJSONObject(0).put("status", "3");
        UserCommon.addUserInfo(app(), user.toString());
        MainActivity parent = start(MainActivity.class);
        assertEquals(View.VISIBLE, parent.findViewById(R.id.parent_main).getVisibility());
        assertEquals(View.GONE, parent.findViewById(R.id.correct).getVisibility());
        assertEquals(View.GONE, parent.findViewById(R.id.teacher_model_1).getVisibility());
    }

    @Test
    public void quotaUsedUpShowsTheLoginDialogOnTheCameraCards() throws Exception {
        String uid = tourist().getString("userId");
        // Spends all three of the day's uses on the server before the home screen asks for the
        // quota, so the badge reads 0.
        for (int i = 0; i < 3; i++) {
            call(new JSONObject().put("type", "reduceTouristNum").put("userid", uid));
        }
        MainActivity home = start(MainActivity.class);
        assertEquals("本日剩余体验\n次数:0次", awaitQuota(home).getText().toString());
        // A camera card with no uses left opens a dialog instead of CameraActivity.
        click(home.findViewById(R.id.examination_analysis));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("体验次数已用完，请登录注册获取免费次数", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        // peekNextStartedActivity does not consume the intent, and null proves the blocked click
        // started nothing.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // The dialog's button both opens LoginActivity and dismisses the dialog, as the next two
        // checks show.
        click(dialog.findViewById(R.id.dialogButton));
        next(LoginActivity.class);
        assertFalse(dialog.isShowing());
        click(home.findViewById(R.id.error_review));
        // The error book card stays open with no uses left, now passing isCorrect true.
        assertTrue(next(ErrorBookActivity.class).getBooleanExtra("isCorrect", false));
    }

    @Test
    public void loggingInAfterTheQuotaIsUsedUpUnblocksTheCameraCardsOnComingBack() throws Exception {
        String uid = tourist().getString("userId");
        for (int i = 0; i < 3; i++) {
            call(new JSONObject().put("type", "reduceTouristNum").put("userid", uid));
        }
        // Built by hand instead of start() so the controller stays available to replay the
        // lifecycle below.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = c.get();
        assertEquals("本日剩余体验\n次数:0次", awaitQuota(home).getText().toString());
        // registered() creates another tourist, registers it with a server-issued code and stores
        // the registered user in place of the tourist.
        registered(newPhone(), "Abcdef123"); // logged in
        // Coming back through restart and resume is what lets the home screen reread the stored
        // user; the camera card then opens CameraActivity with the analysis type.
        c.pause().stop().restart().resume();  // back home
        click(home.findViewById(R.id.examination_analysis));
        next(CameraActivity.class);
        assertEquals("subTypeAnalysis", AndroidConfig.processType);
    }
}
