/*
 * Walks each way a photo enters the app. A shutter press in CameraActivity delivers a synthetic
 * NV21 frame, CropActivity's save button stores or forwards the cut, and the test checks which
 * activity the next Intent targets and with which extras. The flag extra picks the job: 2 retakes
 * from the album, 3 sets the avatar, 4 answers an exercise and 5 stores classwork. The static
 * CameraImage store carries crops between screens, so setUp clears it before each test.
 */
package com.ralvirix.review.customCamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.UserCommon;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewAssemblyWebSocket;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.exercise.AnswerQuestionActivity;
import com.ralvirix.review.solve.SolveWebSocket;
import com.ralvirix.review.user.persondetails.HeadPortraitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The photo entry of every photo job: camera → crop → the screen the job goes on to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPhotoJobsTest {

    @Before
    public void setUp() throws Exception {
        tourist();
        CameraImage.destroyData();
        AndroidConfig.processType = "subTypeCorrect";
    }

    /**
     * Writes a solid-colour PNG into the app cache so album picks and direct crops have a real
     * file. The colour is part of the name, so files of different colours do not overwrite each
     * other.
     */
    private static File png(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        File f = new File(app().getCacheDir(), "page" + color + ".png");
        Files.write(f.toPath(), bytes.toByteArray());
        return f;
    }

    @Test
    public void photoFromEachHomeCardReachesItsScreen() throws Exception {
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        // cards and screens are parallel arrays: the correct and examination_analysis cards both
        // end on ViewAssemblyWebSocket, and capacity_analysis ends on SolveWebSocket.
        int[] cards = {R.id.correct, R.id.capacity_analysis, R.id.examination_analysis};
        Class<?>[] screens = {ViewAssemblyWebSocket.class, SolveWebSocket.class, ViewAssemblyWebSocket.class};
        for (int i = 0; i < cards.length; i++) {
            click(home.findViewById(cards[i]));
            CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
            Intent crop = shoot(camera, frame(100));
            // A camera shot carries an empty imagePath, type camera and angle 0; an album pick
            // instead passes the picked file's path, as retakeFromTheAlbum checks.
            assertEquals("", crop.getStringExtra("imagePath"));
            assertEquals("camera", crop.getStringExtra("type"));
            assertEquals("0", crop.getStringExtra("angle"));
            click(start(CropActivity.class, crop).findViewById(R.id.save_button));
            assertEquals("camera", next(screens[i]).getStringExtra("requestType"));
            // Each save adds one crop to the static list. Without the destroyData call below, the
            // second pass would count two.
            assertEquals(1, CameraImage.getCrop2Bitmap().size());
            CameraImage.destroyData(); // as the screen does when it is left
        }
    }

    /**
     * In multi-page mode each save returns to CameraActivity with number set to two instead of
     * moving on, and the finish button shows how many pages have been taken.
     */
    @Test
    public void severalPagesAreReviewedThenCorrected() throws Exception {
        CameraActivity camera = start(CameraActivity.class, new Intent(app(), CameraActivity.class));
        click(camera.findViewById(R.id.camera_mode)); // 多页
        // The two frames differ in luminance, 60 and 220, so the surviving page can later be
        // identified by its brightness.
        for (int y : new int[]{60, 220}) {
            click(start(CropActivity.class, shoot(camera, frame(y))).findViewById(R.id.save_button));
            Intent again = next(CameraActivity.class);
            assertEquals("two", again.getStringExtra("number"));
            camera = start(CameraActivity.class, again);
        }
        TextView finish = camera.findViewById(R.id.camera_finish);
        assertEquals("完成(2)", finish.getText().toString());
        click(finish);
        MulCorrectResult review = start(MulCorrectResult.class, next(MulCorrectResult.class));
        click(review.findViewById(R.id.finish_text)); // 编辑
        RecyclerView grid = review.findViewById(R.id.correct_result_recyclerview);
        click(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.topic)); // leave page 1 out
        click(review.findViewById(R.id.finish_text)); // 完成
        // Leaving edit mode commits the deselection, which drops the first page's crop and leaves
        // one.
        assertEquals(1, CameraImage.getCrop2Bitmap().size());
        // Luminance 220 with neutral chroma (128) decodes to a light pixel, so a red channel above
        // 150 shows the second page was kept; the first page, at 60, would be dark.
        assertTrue(Color.red(CameraImage.getCrop2Bitmap().get(0).getPixel(5, 5)) > 150); // page 2 kept
        click(review.findViewById(R.id.more_result_finish));
        // next times out with an AssertionError unless the review's finish starts the correction
        // screen.
        next(ViewAssemblyWebSocket.class);
    }

    @Test
    public void retakeFromTheAlbum() throws Exception {
        File page = png(300, 200, Color.GRAY);
        CameraActivity camera = start(CameraActivity.class, new Intent(app(), CameraActivity.class).putExtra("flag", "2"));
        click(camera.findViewById(R.id.camera_album));
        // Robolectric records startActivityForResult calls, and the album button must have asked
        // for ACTION_PICK.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeds a file Uri back as the pick result, and the camera must then open the crop screen
        // on that file's path.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(page)));
        Intent crop = next(CropActivity.class);
        assertEquals(page.getPath(), crop.getStringExtra("imagePath"));
        assertEquals("album", crop.getStringExtra("type"));
        // The flag is carried from the camera to the crop screen, so the album retake still knows
        // which job it belongs to.
        assertEquals("2", crop.getStringExtra("flag"));
        click(start(CropActivity.class, crop).findViewById(R.id.save_button));
        next(ViewAssemblyWebSocket.class);
    }

    @Test
    public void avatarIsCroppedAndUploaded() throws Exception {
        HeadPortraitActivity head = start(HeadPortraitActivity.class, new Intent(app(), HeadPortraitActivity.class));
        click(head.findViewById(R.id.open_camera));
        Intent crop = shoot(start(CameraActivity.class, next(CameraActivity.class)), frame(150));
        // The test never sets flag 3 itself, so it must come from HeadPortraitActivity through the
        // camera.
        assertEquals("3", crop.getStringExtra("flag"));
        CropActivity cropper = start(CropActivity.class, crop);
        click(cropper.findViewById(R.id.save_button));
        // Waits, idling the main looper, until the crop screen finishes; the stored user's
        // headPortrait must then hold an http URL.
        await(cropper::isFinishing);
        assertTrue(UserCommon.getUserInfo(app()).getString("headPortrait").startsWith("http"));
    }

    @Test
    public void avatarUploadFailureSaysSo() throws Exception {
        // Replaces the stored user with userId nobody, for which the avatar upload is expected to
        // fail.
        UserCommon.addUserInfo(app(), "{\"userId\":\"nobody\",\"permissions\":\"Tourist\"}");
        // Starts CropActivity directly on an album-type file, skipping the camera.
        CropActivity cropper = start(CropActivity.class, new Intent(app(), CropActivity.class)
                .putExtra("imagePath", png(200, 200, Color.BLUE).getPath()).putExtra("type", "album").putExtra("flag", "3"));
        click(cropper.findViewById(R.id.save_button));
        await(cropper::isFinishing);
        assertEquals("修改头像失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exerciseAnswerPhotoGoesBackWithItsExtras() throws Exception {
        // Each key gets the value v-<key>, so a dropped or swapped extra on the way back to
        // AnswerQuestionActivity is caught.
        String[] keys = {"exerciselength", "index", "exercisetext", "exercisefigure", "userid", "sessionid", "isNext", "kguri"};
        Intent ask = new Intent(app(), CameraActivity.class).putExtra("flag", "4");
        for (String k : keys) {
            ask.putExtra(k, "v-" + k);
        }
        CropActivity cropper = start(CropActivity.class, shoot(start(CameraActivity.class, ask), frame(90)));
        click(cropper.findViewById(R.id.save_button));
        Intent back = next(AnswerQuestionActivity.class);
        assertTrue(back.getBooleanExtra("haveImg", false));
        // With CLEAR_TOP, going back reaches an AnswerQuestionActivity already in the stack and
        // drops the camera and crop screens above it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        for (String k : keys) {
            assertEquals("v-" + k, back.getStringExtra(k));
        }
        assertEquals(1, CameraImage.getCrop2Bitmap().size());
    }

    @Test
    public void classworkPhotoIsKeptUnderItsTextkey() throws Exception {
        // A photo already kept under k0 must survive the new one saved under k1.
        CameraImage.setClassworkBitmap("k0", "earlier");
        CameraActivity camera = start(CameraActivity.class, new Intent(app(), CameraActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("flag", "5").putExtra("textkey", "k1"));
        Intent crop = shoot(camera, frame(180));
        assertEquals("k1", crop.getStringExtra("textkey"));
        CropActivity cropper = start(CropActivity.class, crop);
        click(cropper.findViewById(R.id.save_button));
        assertTrue(cropper.isFinishing());
        // The classwork store keeps Base64 strings per textkey. Decoding proves an image was
        // stored, while crop2Bitmap stays empty because classwork photos do not go there.
        assertNotNull(Base64Tools.stringToBitmap(CameraImage.getClassworkBitmap().get("k1").get(0)));
        assertEquals("earlier", CameraImage.getClassworkBitmap().get("k0").get(0));
        assertTrue(CameraImage.getCrop2Bitmap().isEmpty());
    }

    /**
     * destroyData must both recycle each stored bitmap and empty the list.
     */
    @Test
    public void destroyDataReleasesTheCrops() {
        Bitmap crop = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        CameraImage.setCrop2Bitmap(crop);
        CameraImage.destroyData();
        assertTrue(crop.isRecycled());
        assertTrue(CameraImage.getCrop2Bitmap().isEmpty());
    }
}
