/*
 * Checks several static helpers by what they return: the exact text of the JSON message envelope,
 * the mobile, password and ID-card validators against accepted and refused samples, base64 image
 * decoding from several input forms, and the one-second click throttles. Each test builds its own
 * input. The only shared state is the static last-click time, which the throttle test resets by
 * reflection before it starts. Native graphics mode lets real bitmaps be encoded and decoded.
 */
package com.ralvirix.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the common helpers: the message envelope, input validation, base64 images, click throttling. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonRulesTest {

    @Test
    public void envelopeCarriesUserSessionServiceExtendAndContent() throws Exception {
        JSONObject content = new JSONObject().put("cmd", "androidVersion");
        JSONObject full = MathMsgHeadUtils.createAppMsg("u1", "s1", "GeneralKg", "x", content);
        // The whole serialized string is compared, so the key order (userid, sessionid,
        // servicetype, extend, content) is fixed as well as the values, because Android's
        // JSONObject writes keys in insertion order.
        assertEquals("{\"userid\":\"u1\",\"sessionid\":\"s1\",\"servicetype\":\"GeneralKg\",\"extend\":\"x\",\"content\":{\"cmd\":\"androidVersion\"}}",
                full.toString());
        // The two-argument form takes the service type first and fills userid, sessionid and
        // extend with empty strings.
        JSONObject shortForm = MathMsgHeadUtils.createAppMsg("PersonalStudent", content);
        assertEquals("{\"userid\":\"\",\"sessionid\":\"\",\"servicetype\":\"PersonalStudent\",\"extend\":\"\",\"content\":{\"cmd\":\"androidVersion\"}}",
                shortForm.toString());
    }

    @Test
    public void validatorRules() {
        // By these samples a mobile number needs exactly 11 digits: 139... passes but 129...
        // fails, and 10 or 12 digits, a letter, empty or null all fail.
        assertTrue(Validator.isMobile("13912345678"));
        for (String bad : new String[]{"12912345678", "1391234567", "139123456789", "1391234567a", "", null}) {
            assertFalse(bad, Validator.isMobile(bad));
        }
        // Upper case, lower case and a digit must all be present, since dropping any one class
        // fails. An inner space, null, 7 characters and 21 characters also fail, while 8
        // characters pass.
        assertTrue(Validator.isPassword("Abcdef12"));
        for (String bad : new String[]{"abcdef12", "ABCDEF12", "Abcdefgh", "Abcde12", "Abcdef12Abcdef12Abcde", "Abcd ef12", null}) {
            assertFalse(bad, Validator.isPassword(bad));
        }
        // The final check letter X passes in either case. Each failing sample breaks one rule and
        // keeps the others valid: the check digit, a real calendar date, a date not in the future,
        // a non-zero first digit, and a length of 15 or 18 only.
        assertTrue(Validator.isIDCard("11010519491231002X"));
        assertTrue(Validator.isIDCard("11010519491231002x"));
        assertTrue(Validator.isIDCard("110105491231002"));               // 15-digit old number
        for (String bad : new String[]{
                "110105194912310021",   // wrong check digit
                "110105194902290010",   // 29 Feb of a common year, check digit right
                "110105209901010012",   // born in the future, check digit right
                "010105194912310020",   // leading zero
                "110105490231002",      // 15 digits, 31 Feb
                "11010519491231002", null}) {
            assertFalse(bad, Validator.isIDCard(bad));
        }
    }

    @Test
    public void base64RoundTripsABitmapWithOrWithoutADataPrefix() throws Exception {
        // A 7 by 5 red image with a single blue pixel exposes width, height and orientation
        // mistakes, because a transposed or flipped decode would move the blue pixel away from (3,
        // 2).
        Bitmap b = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        b.setPixel(3, 2, Color.BLUE);
        String base64 = Base64Tools.bitmapToBase64(b);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The inputs are the raw encoding, a PNG data prefix, a JPEG data prefix in front of PNG
        // bytes with line breaks removed, and text read back from a file. All must decode alike,
        // so the prefix is stripped whatever format it names. PNG is lossless, so exact colours
        // can be asserted.
        for (String s : new String[]{base64, "data:image/png;base64," + base64, "data:image/jpeg;base64," + base64.replaceAll("\\n", ""),
                Base64Tools.javaFilePathToBase64(png.getPath())}) {
            Bitmap back = Base64Tools.stringToBitmap(s);
            assertEquals(7, back.getWidth());
            assertEquals(5, back.getHeight());
            assertEquals(Color.BLUE, back.getPixel(3, 2));
            assertEquals(Color.RED, back.getPixel(0, 0));
        }
        // A path that does not exist yields an empty string rather than an exception.
        assertEquals("", Base64Tools.javaFilePathToBase64(png.getPath() + ".missing"));
    }

    @Test
    public void fastClicksWithinASecondAreRefused() throws Exception {
        // isFastClick keeps the last click's time across tests, whose clocks start anew.
        java.lang.reflect.Field last = ActivityUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Setting -1000 puts the last accepted click a full second before the clock starts, so the
        // first call is at least 1000 ms later and is accepted.
        last.setLong(null, -1000);
        assertFalse(ActivityUtils.isFastClick());
        assertFalse(ClickCheck.isFastDoubleClick("commontest-a"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // At 900 ms after the accepted click both throttles refuse.
        assertTrue(ActivityUtils.isFastClick());
        assertTrue(ClickCheck.isFastDoubleClick("commontest-a"));
        assertFalse(ClickCheck.isFastDoubleClick("commontest-b"));      // per key
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // 1100 ms after the accepted click
        // Acceptance at 1100 ms shows that the refused calls at 900 ms did not move the reference
        // time; had they moved it, only 200 ms would have passed.
        assertFalse(ActivityUtils.isFastClick());
        assertFalse(ClickCheck.isFastDoubleClick("commontest-a"));
    }
}
