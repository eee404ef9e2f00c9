/*
 * Drives one full correction through NewViewAssemblyWebSocket. It signs in a tourist account and
 * registers a question and its answer on the server's /debug/correct route. It then goes home, to
 * the camera and to the crop screen, and reroutes the Intent that cropping aimed at
 * ViewAssemblyWebSocket. After the results load it checks the first question's matchresult and the
 * pager, then opens ReCorrectActivity from the result screen and waits for the second correction.
 * Both controllers are taken through pause, stop and destroy, the same lifecycle order a device
 * runs.
 */
package com.ralvirix.review.coreView;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLEncoder;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;

/** The other version of the correction screen, NewViewAssemblyWebSocket, against the stand-in's WebSocket. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewViewAssemblyTest {

    @Test
    public void opensOnTheCropExtrasAndReCorrects() throws Exception {
        tourist();
        // Clears crops that an earlier test left in the static CameraImage store, so this
        // correction sees only the one shot taken below.
        CameraImage.destroyData();
        AndroidConfig.control = false;
        get("/debug/correct?text=" + URLEncoder.encode("解方程：2x+3=7", "UTF-8") + "&answer=x=2");
        click(start(MainActivity.class, new Intent(app(), MainActivity.class)).findViewById(R.id.correct));
        CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
        click(start(CropActivity.class, shoot(camera, frame(120))).findViewById(R.id.save_button));
        // the extras CropActivity gives the correction screen, sent to this version instead
        Intent intent = next(ViewAssemblyWebSocket.class).setClass(app(), NewViewAssemblyWebSocket.class);
        ActivityController<NewViewAssemblyWebSocket> screen = Robolectric.buildActivity(NewViewAssemblyWebSocket.class, intent).setup();
        NewViewAssemblyWebSocket nva = screen.get();
        // A visible last button together with a hidden loading view marks that results have
        // arrived; await idles the main looper between checks for up to 20 s.
        await(() -> nva.lastbtn.getVisibility() == View.VISIBLE && nva.loading.getVisibility() == View.GONE);
        assertEquals("OK", nva.allAppJson.getJSONObject("0").getString("matchresult"));
        ViewPager2 pager = nva.findViewById(R.id.bottomSheetViewpager);
        assertEquals(3, pager.getAdapter().getItemCount());
        // 再次批改 opens the re-correct screen on this session's layout and results, which corrects it again
        click(nva.findViewById(R.id.lastBtn_one));
        // ReCorrectActivity is built from the Intent the click actually started, so it receives
        // exactly the extras the result screen attached.
        ActivityController<ReCorrectActivity> again = Robolectric.buildActivity(ReCorrectActivity.class, next(ReCorrectActivity.class)).setup();
        ReCorrectActivity re = again.get();
        // trim() drops any surrounding whitespace, so only the question line and the result line
        // are compared.
        assertEquals("第1题：解方程：2x+3=7\n批改结果：OK", ((TextView) re.findViewById(R.id.recorrect_result)).getText().toString().trim());
        click(re.findViewById(R.id.recorrect_btn));
        TextView status = re.findViewById(R.id.recorrect_status);
        // contentEquals compares directly against the CharSequence that TextView returns, and the
        // status changes only after the second correction round trip completes.
        await(() -> "批改完成".contentEquals(status.getText()));
        // both leave the socket's events and close their sockets, as on a device
        again.pause().stop().destroy();
        screen.pause().stop().destroy();
    }
}
