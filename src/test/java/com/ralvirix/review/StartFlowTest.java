/*
 * Robolectric tests of what happens when the app is launched through StartPageActivity. The
 * server's /debug/version route controls the version check. On a first run a consent dialog
 * appears; agreeing creates and stores a tourist, opens MainActivity and finishes the start page.
 * A later launch skips the dialog and keeps the stored account. Setting versionNum 2 makes the app
 * show a forced update dialog whose download is rejected before install. Because the version route
 * keeps its state on the server, tearDown sets it back after each test. A boot broadcast must also
 * bring up the start page.
 */
package com.ralvirix.review;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ralvirix.common.UserCommon;
import com.ralvirix.review.selfStart.SelfStartReceiver;
import com.ralvirix.review.user.ChildPrivacyPolicyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.ralvirix.review.UserFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start flow from the launcher: version check, consent dialog, tourist account, home; forced update; boot start. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    @Before
    public void setUp() throws Exception {
        // Starts the server and clears the shared statics before the launch.
        reset();
    }

    @After
    public void tearDown() throws Exception {
        clearStatics();
        get("/debug/version?versionName=1.0.56.9&versionNum=1");
    }

    /**
     * Builds the same MAIN/LAUNCHER intent the launcher sends; setClass makes it explicit so
     * Robolectric resolves StartPageActivity.
     */
    private static StartPageActivity launch() {
        return start(StartPageActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), StartPageActivity.class));
    }

    /**
     * Looking for lastBtn_two tells the consent dialog apart from any other dialog that may be the
     * latest one.
     */
    private static Dialog awaitConsent() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.lastBtn_two) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstRunAgreeCreatesAndStoresATouristAndOpensHome() throws Exception {
        StartPageActivity start = launch();
        Dialog consent = awaitConsent();
        TextView links = consent.findViewById(R.id.test);
        Spanned text = (Spanned) links.getText();
        // at is the index where the policy title starts; the span covering its first character is
        // the link for that title.
        int at = text.toString().indexOf("《儿童隐私政策》");
        // Calling the ClickableSpan's onClick works as a tap on that link inside the dialog text.
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(links);
        next(ChildPrivacyPolicyActivity.class);
        // The privacy page opened but the consent dialog is still there; agreeing continues the
        // flow to home.
        click(consent.findViewById(R.id.lastBtn_two));
        next(MainActivity.class);
        JSONObject user = UserCommon.getUserInfo(app());
        assertEquals("Tourist", user.getString("permissions"));
        // The start page finishes itself once home is started, so Back does not return to it.
        assertTrue(start.isFinishing());

        // the next start asks no consent and keeps the stored account
        StartPageActivity again = launch();
        next(MainActivity.class);
        assertTrue(again.isFinishing());
        // The same userId shows the second launch created no new tourist.
        assertEquals(user.getString("userId"), UserCommon.getUserId(app()));
        assertFalse(consent.isShowing());
    }

    @Test
    public void onlyVersionNum2WithAnotherNameForcesTheUpdateDialog() throws Exception {
        get("/debug/version?versionName=1.0.57.0&versionNum=1");
        // A different versionName with versionNum 1 is not forced: the flow goes on to the consent
        // dialog and no alert appears.
        launch();
        awaitConsent();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        get("/debug/version?versionName=1.0.57.0&versionNum=2");
        // Forgets the first launch's dialogs so the wait below only sees what the second launch
        // shows.
        ShadowDialog.reset();
        launch();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("软件更新", shadowOf(update).getTitle().toString());
        assertTrue(shadowOf(update).getMessage().toString().contains("发现新版本：1.0.57.0"));
        // Not cancelable, and with no activity started the app cannot get past this dialog without
        // updating.
        assertFalse(shadowOf(update).isCancelable());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // 更新 downloads the stand-in's package (update.host) with its progress (whole MiB); it isn't signed
        // like the app, so the signature check deletes it and no installer starts
        click(update.getButton(AlertDialog.BUTTON_POSITIVE));
        // Clicking the update button replaces the alert with a ProgressDialog for the download.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        File apk = new File(app().getCacheDir(), "update.apk");
        // The progress reaching its maximum of 1 marks the download as done, and the file at
        // cacheDir/update.apk being gone shows the signature check has run.
        await(() -> progress.getMax() == 1 && progress.getProgress() == 1 && !apk.exists());
        // Runs any remaining posted work before checking that no installer activity was started.
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void bootCompletedStartsTheApp() throws Exception {
        // The explicit class sends the broadcast to SelfStartReceiver even though Robolectric
        // registers no system boot.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), SelfStartReceiver.class));
        Intent started = next(StartPageActivity.class);
        // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK, so the
        // test checks it is set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
