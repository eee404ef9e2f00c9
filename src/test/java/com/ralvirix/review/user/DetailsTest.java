/*
 * Tests of the personal details screens reached from the profile. Each test first registers a
 * fresh phone number with a fixed password, and clearStatics runs afterwards. Each edit screen is
 * opened by clicking its row on DetailsActivity, filled in and finished, and the test waits until
 * it is finishing. The result is then checked in the user info stored on the device through
 * stored, and on the account fetched back with serverUser. The avatar and identity tests follow
 * the album-pick, crop, upload path and the identity-and-grade path through to home's panels.
 */
package com.ralvirix.review.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.UserCommon;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.MainUserActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.user.persondetails.GenderActivity;
import com.ralvirix.review.user.persondetails.HeadPortraitActivity;
import com.ralvirix.review.user.persondetails.SchoolActivity;
import com.ralvirix.review.user.persondetails.UserNameActivity;

import org.json.JSONObject;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.ralvirix.review.UserFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Personal details reached from the profile centre: name, gender, school, avatar, identity and grade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {
    private static final String PASSWORD = "Abcdef123";
    private String phone;

    @Before
    public void setUp() throws Exception {
        reset();
        phone = newPhone();
        registered(phone, PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        clearStatics();
    }

    private static String stored(String key) {
        // optString gives "" for a missing key, so an unsaved field fails the equality checks
        // instead of throwing.
        return UserCommon.getUserInfo(app()).optString(key);
    }

    @Test
    public void changesNameGenderAndSchool() throws Exception {
        MainUserActivity profile = start(MainUserActivity.class);
        click(profile.findViewById(R.id.myname));
        DetailsActivity details = start(DetailsActivity.class, next(DetailsActivity.class));

        click(details.findViewById(R.id.name));
        UserNameActivity name = start(UserNameActivity.class, next(UserNameActivity.class));
        ((EditText) name.findViewById(R.id.name_edit)).setText("小明");
        click(name.findViewById(R.id.name_finish));
        // Saving completes after the click, so the stored value is read only once the screen is
        // finishing.
        await(name::isFinishing);
        assertEquals("小明", stored("nickname"));

        click(details.findViewById(R.id.gender));
        GenderActivity gender = start(GenderActivity.class, next(GenderActivity.class));
        click(gender.findViewById(R.id.woman));
        click(gender.findViewById(R.id.sex_finish));
        await(gender::isFinishing);
        assertEquals("女", stored("sex"));

        click(details.findViewById(R.id.school));
        SchoolActivity school = start(SchoolActivity.class, next(SchoolActivity.class));
        ((EditText) school.findViewById(R.id.school_edit)).setText("第一中学");
        click(school.findViewById(R.id.school_finish));
        await(school::isFinishing);

        JSONObject server = serverUser(phone, PASSWORD);
        assertEquals("小明", server.getString("nickname"));
        assertEquals("女", server.getString("sex"));
        assertEquals("第一中学", server.getString("school"));
        assertEquals("第一中学", stored("school"));
    }

    @Test
    public void avatarFromTheAlbumIsCroppedAndUploaded() throws Exception {
        File photo = new File(app().getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 120x120 image is written as a PNG; for PNG, compress ignores the quality of
            // 100.
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(start(DetailsActivity.class).findViewById(R.id.head));
        HeadPortraitActivity head = start(HeadPortraitActivity.class, next(HeadPortraitActivity.class));
        click(head.findViewById(R.id.dialog_button));
        assertEquals(View.VISIBLE, head.findViewById(R.id.bottomwindow).getVisibility());
        click(head.findViewById(R.id.open_album));
        Intent pick = shadowOf(head).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file comes back as a RESULT_OK result whose data is its file URI. That result
        // starts CropActivity with flag "3".
        shadowOf(head).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = next(CropActivity.class);
        assertEquals("3", crop.getStringExtra("flag"));
        CropActivity cropper = start(CropActivity.class, crop);
        click(cropper.findViewById(R.id.save_button));
        await(cropper::isFinishing);
        // After cropping, the avatar is uploaded. The stored value is a URL starting with http,
        // and it must equal the one the account returns.
        assertTrue(stored("headPortrait").startsWith("http"));
        assertEquals(stored("headPortrait"), serverUser(phone, PASSWORD).getString("headPortrait"));
    }

    @Test
    public void identityAndGradeChangeTheHome() throws Exception {
        DetailsActivity details = start(DetailsActivity.class);
        click(details.findViewById(R.id.grade));
        SelectIdentityActivity select = start(SelectIdentityActivity.class, next(SelectIdentityActivity.class));
        click(select.findViewById(R.id.select_identity_confirm));
        // Confirming before choosing an identity only shows a toast and stays on the screen.
        assertEquals("请先选择用户身份", ShadowToast.getTextOfLatestToast());
        click(select.findViewById(R.id.eight_down));
        // Tapping a grade sets the static AndroidConfig.Grade at once, before confirming.
        assertEquals("八年级下册", AndroidConfig.Grade);
        click(select.findViewById(R.id.select_identity_teacher));
        click(select.findViewById(R.id.select_identity_confirm));
        next(MainActivity.class);
        // Choosing teacher is saved on the account as status "2" in the first userStatus entry,
        // and home then shows the teacher panel and hides the student one.
        assertEquals("2", serverUser(phone, PASSWORD).getJSONArray("userStatus").getJSONObject(0).getString("status"));
        MainActivity home = start(MainActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.teacher_model_1).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.student_model_1).getVisibility());
    }
}
