package com.ralvirix.review.pingceji;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.answerSheet.AnswerSheetActivity;
import com.ralvirix.review.pingceji.answerSheet.AnswerSheetStartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static com.ralvirix.review.customCamera.Shots.*;
import static com.ralvirix.review.pingceji.Kiosk.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TmpShotTest {
    @After public void tearDown() { closeAll(); }
    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/kshot-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test public void shots() throws Exception {
        String t = teacher();
        shot(open(ViewPingcejiStart.class, new Intent(app(), ViewPingcejiStart.class)), "start");
        shot(open(PingCeJinLoginActivity.class, new Intent(app(), PingCeJinLoginActivity.class)), "login");
        feed(4, 600, 800);
        ViewPingCeJiActivity k = open(ViewPingCeJiActivity.class, new Intent(app(), ViewPingCeJiActivity.class));
        awaitText(k, R.id.text, "已完成批改");
        shot(k, "graded");
        exam(t, "x" + System.nanoTime(), "Z1", "期中", "s1", 100, 0);
        click(k.findViewById(R.id.pigaijilu));
        awaitShown(k, R.id.have_data);
        Thread.sleep(500); await(() -> true);
        shot(k, "history");
        shot(open(AnswerSheetStartActivity.class, new Intent(app(), AnswerSheetStartActivity.class)), "sheetstart");
        shot(open(AnswerSheetActivity.class, new Intent(app(), AnswerSheetActivity.class)), "sheet");
        ViewPersonalLearnActivity p = open(ViewPersonalLearnActivity.class, new Intent(app(), ViewPersonalLearnActivity.class).putExtra("classid", "Z1").putExtra("examinationName", "期中").putExtra("className", "班Z1"));
        awaitText(p, R.id.text_score, "50");
        shot(p, "personal");
    }
}
