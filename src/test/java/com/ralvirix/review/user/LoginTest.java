/*
 * Drives LoginActivity under Robolectric through registration, login by password and by code,
 * password reset, input checks and the code cooldown, reading each issued code back with codeFor.
 * Every test starts from setUp: reset, a tourist user, a phone number from newPhone, and a
 * LoginActivity held in login, which the helpers type, text, agree and requestCode all act on. The
 * successful flows end in awaitHome, which checks the launch of MainActivity and returns the
 * stored user info. clearStatics runs after every test.
 */
package com.ralvirix.review.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.UserCommon;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.ralvirix.review.UserFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Register with a verification code, log in by password and by code, reset the password, and the checks that refuse. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Nine characters with digits, lower and upper case, so it passes the password rule that
     * checksRefuseBadInputBeforeAnyRequest trips with "abcdefgh1", which has no upper-case letter.
     */
    private static final String PASSWORD = "Abcdef123";
    /**
     * Replaced when a test needs a fresh page, as after registered() in the reset test; the
     * helpers always read the current value.
     */
    private LoginActivity login;
    private String phone;

    @Before
    public void setUp() throws Exception {
        // The activity is started last, only after the reset, the tourist setup and the new phone
        // number.
        reset();
        tourist();
        phone = newPhone();
        login = start(LoginActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        clearStatics();
    }

    /**
     * Casts without a check, so id must name an EditText in the current login activity.
     */
    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * The assertion makes sure the agreement is really ticked, since without it the login button
     * stops at a toast instead of sending anything.
     */
    private void agree() {
        click(login.findViewById(R.id.select_agree));
        assertTrue(login.findViewById(R.id.agree).isSelected());
    }

    /** Asks for a code on the register/reset page and returns it as the stand-in issued it. */
    private String requestCode() throws Exception {
        // The phone goes into the register/reset field here, so callers don't type it themselves.
        type(R.id.zhucephone, phone);
        click(login.findViewById(R.id.zhucehuoquyzm));
        // Exceptions are caught and answered with false, so a codeFor lookup that fails before the
        // code exists counts as not yet rather than ending the test.
        await(() -> {
            try {
                return !codeFor(phone).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // Read again after the wait, because the condition can only hand back a boolean.
        return codeFor(phone);
    }

    private JSONObject awaitHome() throws Exception {
        // next(...) yields the Intent that launched MainActivity; its type extra must be "user"
        // before the stored user info is read from the app context.
        assertEquals("user", next(MainActivity.class).getStringExtra("type"));
        return UserCommon.getUserInfo(app());
    }

    @Test
    public void registerWithCodeThenLogInByPassword() throws Exception {
        // Switches the page to register mode, whose title must read 注册登录 before the form is
        // filled.
        click(login.findViewById(R.id.zhucelogin));
        assertEquals("注册登录", text(R.id.logintype));
        type(R.id.zhuceyanzhengma, requestCode());
        type(R.id.zhucecode, PASSWORD);
        agree();
        click(login.findViewById(R.id.btn_register));
        // Registering doesn't go home: the password-login panel appears with the phone already
        // filled in, and only logging in from there reaches MainActivity.
        await(() -> login.findViewById(R.id.loginphone).getVisibility() == View.VISIBLE);
        assertEquals(phone, text(R.id.phoneloginNumber));
        type(R.id.phoneloginCode, PASSWORD);
        click(login.findViewById(R.id.btn_login));
        JSONObject user = awaitHome();
        assertEquals("User", user.getString("permissions"));
        assertEquals(phone, user.getString("phoneNumber"));
    }

    @Test
    public void logInByCode() throws Exception {
        // Here no submit button is pressed: typing the whole code into verifyCodeEdit is enough to
        // reach the home screen.
        click(login.findViewById(R.id.phone));
        agree();
        type(R.id.yzmphoneNumber, phone);
        click(login.findViewById(R.id.btn_yanzhengma));
        assertEquals(View.VISIBLE, login.findViewById(R.id.verifycodeing).getVisibility());
        await(() -> {
            try {
                return !codeFor(phone).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        String code = codeFor(phone);
        type(R.id.verifyCodeEdit, code);
        // substring(5) is the code from its sixth character on; with a six-character code that is
        // the last character, which the sixth box ed6 must show.
        assertEquals(code.substring(5), text(R.id.ed6));
        assertEquals(phone, awaitHome().getString("phoneNumber"));
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        registered(phone, PASSWORD);
        // A new activity is started after registered(...) so the reset begins on a fresh page.
        login = start(LoginActivity.class);
        click(login.findViewById(R.id.forgetcode));
        assertEquals("忘记密码", text(R.id.logintype));
        type(R.id.zhuceyanzhengma, requestCode());
        type(R.id.zhucecode, "Newpass456");
        type(R.id.zhucerecode, "Newpass456");
        agree();
        click(login.findViewById(R.id.btn_queding));
        await(() -> login.findViewById(R.id.loginphone).getVisibility() == View.VISIBLE);
        // The old password must now be refused with a toast before the new one gets in, showing
        // the reset replaced it.
        type(R.id.phoneloginCode, PASSWORD);
        click(login.findViewById(R.id.btn_login));
        awaitToast("手机号或密码错误");
        type(R.id.phoneloginCode, "Newpass456");
        click(login.findViewById(R.id.btn_login));
        assertEquals(phone, awaitHome().getString("phoneNumber"));
    }

    @Test
    public void checksRefuseBadInputBeforeAnyRequest() throws Exception {
        // Each step clears one error and hits the next check, so the toasts pin the order: phone
        // format ("12345" is too short), then the password rule, then the agreement.
        type(R.id.phoneloginNumber, "12345");
        type(R.id.phoneloginCode, PASSWORD);
        click(login.findViewById(R.id.btn_login));
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        type(R.id.phoneloginNumber, phone);
        type(R.id.phoneloginCode, "abcdefgh1");
        click(login.findViewById(R.id.btn_login));
        assertEquals("密码长度在8-20位,应包含数字、大小字母", ShadowToast.getTextOfLatestToast());
        type(R.id.phoneloginCode, PASSWORD);
        click(login.findViewById(R.id.btn_login));
        assertEquals("请仔细阅读协议并勾选", ShadowToast.getTextOfLatestToast());

        // The reset page checks that both passwords match; appending "x" makes them differ by one
        // character.
        click(login.findViewById(R.id.forgetcode));
        type(R.id.zhucephone, phone);
        type(R.id.zhucecode, PASSWORD);
        type(R.id.zhucerecode, PASSWORD + "x");
        click(login.findViewById(R.id.btn_queding));
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        // No activity was launched by any of the refused attempts above.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aNewCodeWaitsForTheCooldown() throws Exception {
        // The first code starts a countdown; a second click only toasts, and the button label ends
        // in s后重新获取 while it runs.
        click(login.findViewById(R.id.zhucelogin));
        requestCode();
        click(login.findViewById(R.id.zhucehuoquyzm));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请求太频繁，请等待"));
        assertTrue(text(R.id.zhucehuoquyzm).endsWith("s后重新获取"));
        // Sixty-one seconds of main-looper time run the countdown out, bringing verifyCodeTime to
        // 0 and the label back to 获取验证码.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, AndroidConfig.verifyCodeTime);
        assertEquals("获取验证码", text(R.id.zhucehuoquyzm));
    }
}
