/*
 * Exercises ErrorBookActivity and the screens it opens against the server that tourist() starts.
 * setUp reads the account's correction session from a /debug route. It then adds two questions
 * through ViewMethod.addErrorData: one rated 较差 in 几何 with a source and a reason, and one rated 良好
 * in 统计与函数 with neither. Every test that opens the book therefore expects two rows. Tests click
 * real views for filters, delete mode and download mode, then read the count label, the rows and
 * the started Intents. Two tests build ErrorBookDownloadActivity or ErrorBookAdapter directly to
 * check asynchronous image loading and row recycling.
 */
package com.ralvirix.review.error;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewAssemblyWebSocket;
import com.ralvirix.review.coreView.ViewMethod;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;

/** The error book: questions added by a correction listed, filtered, opened, deleted, downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorBookTest {
    /**
     * The session id read in setUp, which opening a question must send back unchanged.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        String uid = tourist();
        AndroidConfig.processType = "subTypeCorrect";
        session = get("/debug/history?userid=" + uid).getString("suitesessionid");
        Bitmap cut = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        cut.eraseColor(Color.LTGRAY);
        // Base64 of the 120x60 grey bitmap with its newlines stripped, so the image goes out as a
        // single-line string.
        String base64 = Base64Tools.bitmapToBase64(cut).replaceAll("\\n", "");
        ViewMethod correction = new ViewMethod(); // as the correction screen adds a question
        // The 0 here is the section index, which opening the row later sends back as sectionindex
        // "0".
        assertFalse(correction.addErrorData(session, uid, 0, base64, "较差", "几何", "日常作业", "审题不清").isEmpty());
        assertFalse(correction.addErrorData(session, uid, 0, base64, "良好", "统计与函数", "", "").isEmpty());
    }

    /**
     * Opens the book from the home screen's error_review card and waits until the count label
     * reads 共N题 with N equal to rows, so the list has loaded before the caller acts.
     */
    private ErrorBookActivity book(int rows) throws Exception {
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(home.findViewById(R.id.error_review));
        ErrorBookActivity book = start(ErrorBookActivity.class, next(ErrorBookActivity.class));
        TextView count = book.findViewById(R.id.question_number);
        await(() -> count.getText().toString().equals("共" + rows + "题"));
        return book;
    }

    /**
     * performItemClick needs a row view, so this passes one freshly built by the adapter rather
     * than depending on laid-out children, and uses the position as the row id too.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listsFiltersAndOpensAQuestion() throws Exception {
        ErrorBookActivity book = book(2);
        TextView count = book.findViewById(R.id.question_number);
        // Tapping the same module chip a second time clears the filter, which brings the count
        // back from 1 to 2.
        for (String rows : new String[]{"共1题", "共2题"}) { // the fourth knowledge module, then none
            click(book.findViewById(R.id.error_screen));
            click(book.findViewById(R.id.knowledgeModule_four));
            click(book.findViewById(R.id.label_dialog_confirm));
            await(() -> count.getText().toString().equals(rows));
        }
        // The mastery filter takes effect when the shadow view is tapped, not through a confirm
        // button; keeping only 较差 leaves the first question.
        click(book.findViewById(R.id.control_situation));
        click(book.findViewById(R.id.mastery_screen_one)); // 较差
        click(book.findViewById(R.id.shadow));
        await(() -> count.getText().toString().equals("共1题"));
        tapRow(book.findViewById(R.id.error_content_listview), 0);
        Intent open = next(ViewAssemblyWebSocket.class);
        // Opening a row reuses the correction screen in errorbook mode, pointed at the stored
        // session, section 0 and the server's URL for the question image.
        assertEquals("errorbook", open.getStringExtra("mark"));
        assertEquals(session, open.getStringExtra("suitesessionid"));
        assertEquals("0", open.getStringExtra("sectionindex"));
        assertTrue(open.getStringExtra("imgPath").startsWith("http"));
    }

    @Test
    public void deletesSelectedQuestionsDownToTheEmptyState() throws Exception {
        ErrorBookActivity book = book(2);
        click(book.findViewById(R.id.delete_manger));
        click(book.findViewById(R.id.btn_two)); // 删除 with nothing picked leaves delete mode
        click(book.findViewById(R.id.delete_manger)); // one tap enters it again
        assertEquals("取消", ((TextView) book.findViewById(R.id.delete_manger)).getText().toString());
        click(book.findViewById(R.id.delete_all));
        click(book.findViewById(R.id.btn_two));
        // After everything is deleted the book starts itself again, so the empty state is checked
        // on the newly started instance.
        ErrorBookActivity again = start(ErrorBookActivity.class, next(ErrorBookActivity.class));
        await(() -> again.findViewById(R.id.error_book_null).getVisibility() == View.VISIBLE);
        assertEquals("共0题", ((TextView) again.findViewById(R.id.question_number)).getText().toString());
    }

    @Test
    public void downloadStacksTheChosenQuestionsIntoOneImage() throws Exception {
        ErrorBookActivity book = book(2);
        click(book.findViewById(R.id.btn_two)); // 下载 mode
        ListView list = book.findViewById(R.id.error_content_listview);
        tapRow(list, 0);
        tapRow(list, 1);
        click(book.findViewById(R.id.btn_two));
        Intent download = next(ErrorBookDownloadActivity.class);
        // The picked rows travel as a JSON array in the data extra, one entry per tapped row.
        assertEquals(2, new JSONArray(download.getStringExtra("data")).length());
        ErrorBookDownloadActivity sheet = start(ErrorBookDownloadActivity.class, download);
        Bitmap stacked = ((BitmapDrawable) ((ImageView) sheet.findViewById(R.id.pdf)).getDrawable()).getBitmap();
        View title = sheet.findViewById(R.id.error_download_img_title);
        assertTrue(stacked.getHeight() > title.getMeasuredHeight() + 2 * 140);
        click(sheet.findViewById(R.id.error_download_answer)); // one tap leaves the answer areas out
        Bitmap without = ((BitmapDrawable) ((ImageView) sheet.findViewById(R.id.pdf)).getDrawable()).getBitmap();
        // Hiding the answer areas must shrink the stacked image, which shows the areas add height
        // when they are shown.
        assertTrue(without.getHeight() < stacked.getHeight());
        click(sheet.findViewById(R.id.wechat)); // no WeChat here: the SDK says so and nothing is shared
        assertFalse(sheet.isFinishing());
    }

    /**
     * Reads selection from a row freshly built by the adapter, so the result reflects the
     * adapter's state and not a recycled on-screen view.
     */
    private static boolean checked(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.img_select).isSelected();
    }

    @Test
    public void deleteModeShowsTheRowsItWillDelete() throws Exception {
        ErrorBookActivity book = book(2);
        ListView list = book.findViewById(R.id.error_content_listview);
        click(book.findViewById(R.id.delete_manger));
        tapRow(list, 0); // picked for deleting
        click(book.findViewById(R.id.delete_manger)); // 取消
        click(book.findViewById(R.id.btn_two)); // 下载 mode
        tapRow(list, 1); // picked for downloading
        click(book.findViewById(R.id.delete_manger)); // delete mode again
        // Returning to delete mode restores delete's own pick: row 0 is checked and counted, and
        // the download pick of row 1 is not carried over.
        assertEquals("删除(已选1题）", ((TextView) book.findViewById(R.id.btn_two_text)).getText().toString());
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 1));
    }

    /** The sheet opens at once and shows an entry's image when its download ends. */
    @Test
    public void downloadSheetOpensBeforeItsImagesArrive() throws Exception {
        // The red PNG is served by a one-connection loopback HTTP server. Its reply is held until
        // the test releases the latch, so the sheet can be observed before any image bytes arrive.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicBoolean answered = new AtomicBoolean();
        CountDownLatch opened = new CountDownLatch(1);
        try (ServerSocket images = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = images.accept()) {
                    // Holds the reply until the test has checked the sheet, bounded at 10 s so the
                    // thread cannot hang the run.
                    opened.await(10, TimeUnit.SECONDS);
                    answered.set(true);
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\n".getBytes());
                    s.getOutputStream().write(png.toByteArray());
                } catch (Exception ignored) {
                }
            }).start();
            // The only entry points at the server's ephemeral port.
            String data = "[{\"imgPath\":\"http://127.0.0.1:" + images.getLocalPort() + "/q.png\"}]";
            ErrorBookDownloadActivity sheet = start(ErrorBookDownloadActivity.class,
                    new Intent(app(), ErrorBookDownloadActivity.class).putExtra("data", data));
            // answered can turn true before countDown only if the latch timed out, which means
            // start() blocked the full 10 s waiting for the image.
            assertFalse("the sheet waited for the image", answered.get());
            opened.countDown();
            ImageView pdf = sheet.findViewById(R.id.pdf);
            // The drawable is replaced once the download completes, so finding a red pixel shows
            // the image was drawn into the sheet.
            await(() -> contains(((BitmapDrawable) pdf.getDrawable()).getBitmap(), Color.RED));
        }
    }

    private static boolean contains(Bitmap b, int color) {
        // Samples every fourth pixel in both directions, which still finds any solid block at
        // least 4 px across.
        for (int y = 0; y < b.getHeight(); y += 4) {
            for (int x = 0; x < b.getWidth(); x += 4) {
                if (b.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    @Test
    public void recycledRowsShowMasteryAgainAndHideAMissingTime() throws Exception {
        // Row 0 has a time but no mastery, and row 1 has a mastery but no time. Binding row 1 into
        // row 0's recycled view checks that both fields are reset rather than left over from the
        // earlier row.
        ErrorBookAdapter adapter = new ErrorBookAdapter(app(), new JSONArray(
                "[{\"imgPath\":\"null\",\"createTime\":\"2026-01-01 08:00\"},{\"imgPath\":\"null\",\"mastery\":\"较差\"}]"), "errorBook");
        FrameLayout parent = new FrameLayout(app());
        View row = adapter.getView(0, null, parent);
        assertEquals(View.GONE, row.findViewById(R.id.mastery).getVisibility());
        row = adapter.getView(1, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.mastery).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.error_question_time).getVisibility());
    }
}
