/*
 * Runs the lesson-preparation flow as one Robolectric test. The home screen opens the
 * knowledge-point picker, and one chosen point opens the lesson-content screen. Its download
 * produces a PDF, and the test checks the preview page, the PDF.js files and the font's CMap. The
 * records screen must then list the lesson and reopen it. Each screen is built from the Intent
 * that next(...) captured from the one before, so the steps only work in this order. Helpers such
 * as reset, start, click, await and awaitToast come from the statically imported UserFlow.
 */
package com.ralvirix.review.user.prepare;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.UserCommon;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static com.ralvirix.review.UserFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A teacher prepares a lesson: catalogue → knowledge points → lesson content → lesson file; then the records. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class PrepareLessonTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test begins from reset() and then has this user, whose
        // userStatus holds one entry with status "2", stored through UserCommon.
        reset();
        JSONObject user = tourist().put("userStatus", new JSONArray().put(new JSONObject().put("status", "2")));
        UserCommon.addUserInfo(app(), user.toString());
    }

    @Test
    public void teacherPreparesALessonDownloadsItAndFindsItInTheRecords() throws Exception {
        MainActivity home = start(MainActivity.class);
        click(home.findViewById(R.id.teacher_prepare));
        // next(...) yields the Intent the click asked to start; building the activity from it with
        // setup() takes it through create, start and resume with the extras the app sent.
        PrepareLessonsActivity p = Robolectric.buildActivity(PrepareLessonsActivity.class, next(PrepareLessonsActivity.class)).setup().get();
        // 人教版 八年级上册: the first section, 12.1, with its one knowledge point
        ListView points = p.findViewById(R.id.knowledge_prepare);
        // Waits until the canvas exists and the knowledge list holds exactly one row; a section
        // with more points would keep this wait from ending.
        await(() -> p.kgCanvasView != null && points.getAdapter() != null && points.getAdapter().getCount() == 1);
        click(p.findViewById(R.id.createCourseware));
        // With nothing chosen yet, asking for courseware must be refused with this toast.
        awaitToast("请先选择题目内容");
        click(p.findViewById(R.id.prepare_lessons));
        // Passing a null view still selects row 0; the counter then reads chosen over total, here
        // "1/1".
        points.performItemClick(null, 0, 0);
        assertEquals("1/1", ((TextView) p.findViewById(R.id.precent)).getText().toString());
        click(p.findViewById(R.id.createCourseware));
        Intent lesson = next(PrepareLessonContextActivity.class);
        // The chosen point leaves as a JSON array string with its slash escaped as "\/", whereas
        // reopening it from the records later passes it unescaped.
        assertEquals("[\"axskg:math\\/全等三角形\"]", lesson.getStringExtra("kgnodes"));

        PrepareLessonContextActivity c = Robolectric.buildActivity(PrepareLessonContextActivity.class, lesson).setup().get();
        ListView content = c.findViewById(R.id.lesson_context);
        await(() -> content.getAdapter() != null && content.getAdapter().getCount() == 1);
        View download = c.findViewById(R.id.bottomBtn);
        await(() -> {
            // await re-runs this lambda, so download is clicked again on every round while
            // displayAll is hidden; the wait ends only once the button has also been disabled.
            if (c.findViewById(R.id.displayAll).getVisibility() != View.VISIBLE) click(download); // past the click window
            return c.findViewById(R.id.displayAll).getVisibility() == View.VISIBLE && !download.isEnabled();
        });
        // Exactly one PDF may appear in the app's data directory; a second download would keep the
        // count at two and the wait from ending.
        await(() -> app().getDataDir().listFiles(f -> f.getName().endsWith(".pdf")).length == 1);
        // the preview: the packaged page, given the lesson's address, and the PDF.js files it loads
        String page = shadowOf((WebView) c.findViewById(R.id.display)).getLastLoadedUrl();
        // The WebView loads the packaged index.html with the lesson's loopback address on port
        // 8041 as its query string.
        assertTrue(page, page.matches("file:///android_asset/index\\.html\\?http://127\\.0\\.0\\.1:8041/\\S+"));
        String html = new String(app().getAssets().open("index.html").readAllBytes(), "UTF-8");
        for (String js : new String[]{"pdfjs/pdf.min.js", "pdfjs/pdf.worker.min.js"}) {
            assertTrue(js, html.contains("\"" + js + "\"") && app().getAssets().open(js).available() > 0);
        }
        // the CMap that the lesson's font names, where the page tells PDF.js to find it
        String pdf = new String(new URL(page.substring(page.indexOf('?') + 1)).openStream().readAllBytes(), "ISO-8859-1");
        // Reading the PDF as ISO-8859-1 maps each byte to one char, so the regex can scan raw PDF
        // syntax; the name after "/Encoding /" picks the file pdfjs/cmaps/<name>.bcmap checked
        // below.
        Matcher cmap = Pattern.compile("/Encoding /(\\S+)").matcher(pdf);
        assertTrue(pdf, cmap.find() && pdf.contains("/FontDescriptor") && html.contains("cMapUrl: \"pdfjs/cmaps/\", cMapPacked: true"));
        assertTrue(app().getAssets().open("pdfjs/cmaps/" + cmap.group(1) + ".bcmap").available() > 0);

        // The records button belongs to p, the preparation activity built earlier, which is still
        // alive.
        click(p.findViewById(R.id.prepare_record));
        PrepareLessonRecordActivity r = Robolectric.buildActivity(PrepareLessonRecordActivity.class, next(PrepareLessonRecordActivity.class)).setup().get();
        ListView records = r.findViewById(R.id.record_list);
        await(() -> records.getAdapter() != null && records.getAdapter().getCount() == 1);
        // Building the row directly lets its title be read and the same view be handed to
        // performItemClick.
        View row = records.getAdapter().getView(0, null, records);
        assertEquals("全等三角形", ((TextView) row.findViewById(R.id.record_title)).getText().toString());
        records.performItemClick(row, 0, 0);
        assertEquals("[\"axskg:math/全等三角形\"]", next(PrepareLessonContextActivity.class).getStringExtra("kgnodes"));
        assertEquals("prepare", AndroidConfig.prepare);
    }
}
