/*
 * Starts StandIn first so the app's network calls reach the local server, then resolves the
 * launcher activity by its name suffix and builds it. The loop settles the main looper for 3 s,
 * prints and saves the screen, then handles any new showing dialog: it saves the dialog, clicks
 * lastBtn_two if present, and looks at the same screen again without counting it. Otherwise it
 * waits up to 10 s for the next started activity and builds that. The run stops after six such
 * moves or when nothing is started.
 */
package com.ralvirix;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (not a test; the build's test run leaves it out): starts the backend
 * stand-in, launches the manifest's LAUNCHER activity (-Dentry=kiosk: the kiosk's), lets the start flow run,
 * prints what each screen shows and saves a PNG of it under target/screens/.
 * mvn test -Dtest=AppLauncher [-Dentry=kiosk]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * A relative path, so the folder is resolved from the working directory.
     */
    private final File dir = new File("target/screens");
    /**
     * Numbers the PNG files in the order they are taken.
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        String kiosk = "kiosk".equals(System.getProperty("entry")) ? "ViewPingcejiStart" : "StartPageActivity";
        String name = null;
        // The last entry ending in the suffix wins; if none matches, name stays null and the
        // launch fails at Class.forName.
        for (ResolveInfo r : entries) {
            if (r.activityInfo.name.endsWith(kiosk)) name = r.activityInfo.name;
        }
        dir.mkdirs();
        Intent intent = new Intent(main).setClassName(app, name);
        Activity current = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        Dialog seen = null;
        for (int screens = 0; screens < 6 && current != null; ) {
            settle(3000);
            show(current.getClass().getSimpleName(), current.getWindow().getDecorView());
            Dialog d = ShadowDialog.getLatestDialog();
            // getLatestDialog keeps returning the last dialog even after it is dismissed. seen and
            // isShowing make each dialog be handled only once.
            if (d != null && d != seen && d.isShowing()) {
                seen = d;
                show("dialog on " + current.getClass().getSimpleName(), d.getWindow().getDecorView());
                // The id is looked up by name at run time. When the layout has no such button,
                // getIdentifier gives 0, no view matches, and the dialog is only recorded.
                View agree = d.findViewById(app.getResources().getIdentifier("lastBtn_two", "id", app.getPackageName()));
                if (agree != null) {
                    System.out.println("  (the person taps: " + text(agree) + ")");
                    agree.performClick();
                }
                // The loop goes back without counting a screen, so the screen is settled and saved
                // again after the click.
                continue;
            }
            Intent next = waitForNext(current, 10000);
            if (next == null) break;
            current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            screens++;
        }
        System.out.println("screens saved under " + dir.getAbsolutePath());
    }

    /**
     * Polls about every 200 ms until the deadline. getNextStartedActivity takes each intent off
     * Robolectric's queue, so intents without a component are dropped and the wait goes on.
     */
    private Intent waitForNext(Activity a, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle(200);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
        }
        return null;
    }

    /**
     * Uses wall-clock time: drains the main looper every 50 ms until ms have passed.
     */
    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void show(String title, View root) throws Exception {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        System.out.println("== " + title + ":" + sb);
        // A view that was never laid out has size 0, and createBitmap rejects 0, so each side is
        // at least 1 pixel.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // For example, the third picture of a dialog on StartPageActivity is saved as
        // "03-dialog_on_StartPageActivity.png".
        File f = new File(dir, String.format("%02d-%s.png", ++shot, title.replace(' ', '_')));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, StringBuilder sb) {
        // Invisible and gone views are skipped together with their children.
        if (v.getVisibility() != View.VISIBLE) return;
        String t = text(v);
        if (!t.isEmpty()) sb.append("\n  ").append(t);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static String text(View v) {
        // Buttons and edit fields are TextView subclasses, so their captions are printed too.
        return v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
    }
}
