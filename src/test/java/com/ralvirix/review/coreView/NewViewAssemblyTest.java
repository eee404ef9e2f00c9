package com.ralvirix.review.coreView;

import android.content.Intent;
import android.view.View;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLEncoder;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;

/** The other version of the correction screen, NewViewAssemblyWebSocket, against the stand-in's WebSocket. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewViewAssemblyTest {

    @Test
    public void opensOnTheCropExtrasAndShowsTheCorrectedPage() throws Exception {
        tourist();
        CameraImage.destroyData();
        AndroidConfig.control = false;
        get("/debug/correct?text=" + URLEncoder.encode("解方程：2x+3=7", "UTF-8") + "&answer=x=2");
        click(start(MainActivity.class, new Intent(app(), MainActivity.class)).findViewById(R.id.correct));
        CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
        click(start(CropActivity.class, shoot(camera, frame(120))).findViewById(R.id.save_button));
        // the extras CropActivity gives the correction screen, sent to this version instead
        Intent intent = next(ViewAssemblyWebSocket.class).setClass(app(), NewViewAssemblyWebSocket.class);
        NewViewAssemblyWebSocket nva = start(NewViewAssemblyWebSocket.class, intent);
        await(() -> nva.lastbtn.getVisibility() == View.VISIBLE && nva.loading.getVisibility() == View.GONE);
        assertEquals("OK", nva.allAppJson.getJSONObject("0").getString("matchresult"));
        // the recognition page of the pager shows the recognised stem
        LaTexEditView stem = nva.newIdentifyTextFragment.getView().findViewById(2);
        assertTrue(String.valueOf(stem.getText()).contains("2x+3=7"));
        nva.finish();
    }
}
