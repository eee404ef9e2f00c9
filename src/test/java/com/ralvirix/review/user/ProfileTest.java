/*
 * Exercises MainUserActivity and the pages it opens, for a registered user and for a tourist, plus
 * the privacy, settings, account-security and feedback pages started on their own. Each test
 * begins with reset() and ends with clearStatics(); users come from registered(phone, PASSWORD) or
 * tourist(), activities from start, and next checks which activity a click launched.
 */
package com.ralvirix.review.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvirix.common.UserCommon;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.MainUserActivity;
import com.ralvirix.review.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.ralvirix.review.UserFlow.*;
import static org.junit.Assert.*;

/** The profile centre: the user, its pages, the invitation share, logging out back to a tourist. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Meets the password rule of length, digits and both letter cases, so registered() can use it.
     */
    private static final String PASSWORD = "Abcdef123";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        clearStatics();
    }

    /**
     * Takes the activity as a parameter because these tests read views from several different
     * activities.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserOpensItsPagesSharesAndLogsOut() throws Exception {
        String phone = newPhone();
        JSONObject user = registered(phone, PASSWORD);
        MainUserActivity profile = start(MainUserActivity.class);
        // The header shows the nickname and the userId after an "ID: " prefix, both taken from the
        // registered user's info.
        assertEquals(user.getString("nickname"), text(profile, R.id.user_name));
        assertEquals("ID: " + user.getString("userId"), text(profile, R.id.user_id));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.accout_security).getVisibility());
        // rows and pages are parallel arrays: the row at index i must open the page class at the
        // same index, so a new row needs its page added at the same position.
        int[] rows = {R.id.yinsizhengce, R.id.childyinsi, R.id.userservice, R.id.about_axs, R.id.system_settings,
                R.id.problem_feedback, R.id.accout_security};
        Class<?>[] pages = {PrivacyPolicyActivity.class, ChildPrivacyPolicyActivity.class, UserServiceAgreementActivity.class,
                AboutAXSActivity.class, SystemSettingsActivity.class, ProblemFeedbackActivity.class, AccoutSecurityActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(profile.findViewById(rows[i]));
            next(pages[i]);
        }
        click(profile.findViewById(R.id.invite));
        // The invite button shows the share panel; with no WeChat in the test environment the
        // WeChat button answers with the upgrade toast.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.share).getVisibility());
        click(profile.findViewById(R.id.btn_weixin));
        assertEquals("请升级最新版微信，该版本不支持分享", ShadowToast.getTextOfLatestToast());

        click(profile.findViewById(R.id.quit));
        // quit opens the logout choice and log_out confirms it, which returns to MainActivity.
        click(profile.findViewById(R.id.log_out));
        next(MainActivity.class);
        await(() -> UserCommon.getIsTourist(app()));
        // After logout the app holds a tourist with a different userId, not the registered user's.
        assertNotEquals(user.getString("userId"), UserCommon.getUserId(app()));
    }

    @Test
    public void touristGetsNoAccountSecurityNorLogoutAndHisNameOpensLogin() throws Exception {
        tourist();
        MainUserActivity profile = start(MainUserActivity.class);
        // A tourist sees neither account security nor the logout entry, and tapping the name area
        // opens LoginActivity.
        assertEquals(View.GONE, profile.findViewById(R.id.accout_security).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.quit).getVisibility());
        click(profile.findViewById(R.id.myname));
        next(LoginActivity.class);
    }

    @Test
    public void pagesShowTheirContentAndFeedbackIsSent() throws Exception {
        String phone = newPhone();
        registered(phone, PASSWORD);
        PrivacyPolicyActivity policy = start(PrivacyPolicyActivity.class);
        assertEquals("隐私政策", text(policy, R.id.policy_title));
        assertFalse(text(policy, R.id.policy_text).isEmpty());
        // The expected version text is written into the test, so it must change with the app's
        // version.
        assertEquals("当前版本：1.0.56.9", text(start(SystemSettingsActivity.class), R.id.settings_version));

        AccoutSecurityActivity security = start(AccoutSecurityActivity.class);
        // The number is masked as its first three digits, four stars and the rest from the eighth
        // digit, so 13800001111 shows as 138****1111.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(security, R.id.security_phone));
        click(security.findViewById(R.id.change_password));
        // Changing the password opens LoginActivity with logintype "recode", and started with that
        // Intent the page title reads 修改密码.
        Intent recode = next(LoginActivity.class);
        assertEquals("recode", recode.getStringExtra("logintype"));
        assertEquals("修改密码", text(start(LoginActivity.class, recode), R.id.logintype));

        ProblemFeedbackActivity feedback = start(ProblemFeedbackActivity.class);
        // An empty description is refused with a toast before anything is sent.
        click(feedback.findViewById(R.id.feedback_submit));
        assertEquals("请填写问题描述", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("拍照后没有结果");
        click(feedback.findViewById(R.id.feedback_submit));
        // Once filled in, the feedback is sent, a success toast appears and the activity finishes.
        awaitToast("提交成功，感谢您的反馈");
        await(feedback::isFinishing);
    }
}
