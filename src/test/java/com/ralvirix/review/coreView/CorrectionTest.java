/*
 * Tests ViewAssemblyWebSocket, the screen that shows photo correction and exam analysis results.
 * It is reached either through the real home, camera and crop screens or through intents built in
 * the test. Before a photo is taken the server is told through /debug/correct which stem and
 * answer the next page holds. The screen receives its results over the WebSocket and keeps them in
 * allAppJson, keyed by section index as a string. Every screen opened is recorded in screens, and
 * tearDown destroys each one so none stays subscribed to socket events. The helpers tourist, get,
 * start, click, await, next, settle, shoot and frame come from Shots. NATIVE graphics mode gives
 * drawn bitmaps real pixels for the figure check.
 */
package com.ralvirix.review.coreView;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.connection.WebSocketEvent;
import com.ralvirix.geometryFragment.graph.GeometryCanvasView;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.MainAtlasActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.crop.CropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Photo correction and exam analysis on ViewAssemblyWebSocket, against the stand-in's WebSocket. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CorrectionTest {
    /**
     * The tourist's id; ga sends it both in the query and in the message head.
     */
    private String uid;
    /**
     * The screen most recently opened by screen(); the wait lambdas read this field, not a local.
     */
    private ViewAssemblyWebSocket va;
    /**
     * Every controller created, in order, so tearDown can destroy each one.
     */
    private final List<ActivityController<ViewAssemblyWebSocket>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        uid = tourist();
        // CameraImage holds the cropped pages statically; clearing them keeps pages from a
        // previous test out of this one's request.
        CameraImage.destroyData();
        // With control false the process tab first asks for a name and an ID number; the knowledge
        // point test sets it to true to skip that.
        AndroidConfig.control = false;
        AndroidConfig.enteringError = false;
    }

    @After
    public void tearDown() {
        for (ActivityController<ViewAssemblyWebSocket> c : screens) {
            c.pause().stop().destroy(); // unregisters it from the socket's events
        }
    }

    private ViewAssemblyWebSocket screen(Intent intent) {
        // setup() runs create through resume, so the screen has already started its request when
        // this returns.
        ActivityController<ViewAssemblyWebSocket> c = Robolectric.buildActivity(ViewAssemblyWebSocket.class, intent).setup();
        screens.add(c);
        return va = c.get();
    }

    /** The page the stand-in will read next: its stem and the student's answer. */
    private static void nextPage(String text, String answer) throws Exception {
        get("/debug/correct?text=" + URLEncoder.encode(text, "UTF-8") + "&answer=" + URLEncoder.encode(answer, "UTF-8"));
    }

    /** Home card → camera → crop → the correction screen, waiting until its result is shown. */
    private ViewAssemblyWebSocket photograph(int card) throws Exception {
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(home.findViewById(card));
        // Started with the very intent the home card sent, so the card's extras reach the camera.
        CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
        // Saving the crop of the shot is what starts ViewAssemblyWebSocket, whose intent open then
        // replays.
        click(start(CropActivity.class, shoot(camera, frame(120))).findViewById(R.id.save_button));
        return open(next(ViewAssemblyWebSocket.class));
    }

    private ViewAssemblyWebSocket open(Intent intent) throws Exception {
        screen(intent);
        // lastbtn visible and loading gone together mark the result as shown; settle then lets the
        // remaining work run.
        await(() -> va.lastbtn.getVisibility() == View.VISIBLE && va.loading.getVisibility() == View.GONE);
        settle();
        return va;
    }

    private static String match(ViewAssemblyWebSocket va, int i) throws Exception {
        // Section indexes are string keys ("0", "1", ...). The tests see matchresult values of OK,
        // ERROR and ERROR_NOANSWER.
        return va.allAppJson.getJSONObject(String.valueOf(i)).getString("matchresult");
    }

    /**
     * Depth-first, including root itself when it matches; the results keep layout order, so the
     * last editor is the last one in the tree.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    /**
     * Joins the text of every TextView under root, one per line, so a test can check for an
     * expression without knowing which view shows it.
     */
    private static String texts(View root) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(root, TextView.class)) {
            b.append(t.getText()).append('\n');
        }
        return b.toString();
    }

    /** The window laid out with the soft keyboard taking inset px below it (0: closed). */
    private static void keyboard(ViewAssemblyWebSocket va, int inset) {
        // The visible frame is the window size without a keyboard; laying out the decor inset px
        // taller than that makes the gap read as a keyboard, e.g. inset 800 gives a height of
        // frame height + 800.
        View decor = va.getWindow().getDecorView();
        Rect frame = new Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        decor.layout(0, 0, frame.width(), frame.height() + inset);
        // Fires the global-layout event by hand so the screen's listener sees the new size at
        // once.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photographedPageIsCorrectedAndShownInTheThreeTabs() throws Exception {
        // 2x+3=7 gives x=2, so the written answer is right and section 0 is marked OK.
        nextPage("解方程：2x+3=7", "x=2");
        ViewAssemblyWebSocket va = photograph(R.id.correct);
        assertEquals("OK", match(va, 0));
        // The first tab shows the recognized text, where the stem's equation must appear.
        click(va.title_1);
        assertTrue(texts(va.identifyView1).contains("2x+3=7"));
        click(va.title_2); // the question cut from the page, with its mark
        ViewGroup marked = va.identifyView1.findViewById(R.id.img);
        assertEquals(View.VISIBLE, marked.getVisibility());
        assertFalse(all(marked, ImageView.class).isEmpty());
        assertNotNull(((ImageView) va.findViewById(R.id.move_image)).getDrawable()); // the whole page
        click(va.title_3); // the process needs a name and an ID number first
        // Before the name and ID number are given only the prompt shows; the steps appear after
        // control_btn.
        assertEquals(View.VISIBLE, va.processDialog.getVisibility());
        va.name.setText("张三");
        va.identity_card.setText("11010519491231002X");
        click(va.findViewById(R.id.control_btn));
        assertEquals(View.VISIBLE, va.processView1.getVisibility());
        RecyclerView steps = va.findViewById(R.id.textRecyclerview);
        // The single equation yields one step, which the adapter fills in asynchronously.
        await(() -> steps.getAdapter() != null && steps.getAdapter().getItemCount() == 1);
    }

    @Test
    public void editedAnswerIsCorrectedAgain() throws Exception {
        nextPage("解方程：2x+3=7", "x=2");
        ViewAssemblyWebSocket va = photograph(R.id.correct);
        List<LaTexEditView> editors = all(va.identifyView1, LaTexEditView.class);
        editors.get(editors.size() - 1).setText("$x=3$"); // what the math keyboard writes back
        va.onWindowFocusChanged(true); // the keyboard dialog closed
        // With the keyboard open the lower button reads "再次批改"; it is closed again below before
        // the button is pressed.
        keyboard(va, 800);
        assertEquals("再次批改", va.white_frame_text.getText().toString());
        keyboard(va, 0);
        // Sends the edited answer again; x=3 does not solve 2x+3=7, so section 0 must turn to
        // ERROR.
        click(va.findViewById(R.id.lastBtn_one));
        await(() -> {
            try {
                return "ERROR".equals(match(va, 0));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void touristOnHisLastUseCannotCorrectAgain() throws Exception {
        for (int i = 0; i < 2; i++) { // two of the day's three uses spent
            ga(new JSONObject().put("cmd", "userInfo").put("type", "reduceTouristNum").put("userid", uid));
        }
        nextPage("解方程：2x+3=7", "x=2");
        ViewAssemblyWebSocket va = photograph(R.id.correct);
        // The session id before the refused resend; it must not change.
        String sid = va.sessionid;
        click(va.findViewById(R.id.lastBtn_one));
        // On the last use the resend is refused with a toast, and no new session starts.
        assertEquals("体验次数用完，请登录后获取次数", ShadowToast.getTextOfLatestToast());
        assertEquals(sid, va.sessionid);
        assertEquals(View.VISIBLE, va.lastbtn.getVisibility());
    }

    @Test
    public void severalPagesPageThrough() throws Exception {
        nextPage("解方程：3x+2x=15", "x=3");
        nextPage("解方程：5x-4=3x+6", ""); // no answer written
        // Each page is twice as wide as high, e.g. side 120 gives 240×120; only two pages were
        // queued on the server, and the 8-pixel page is the unreadable one.
        for (int side : new int[]{120, 120, 8}) { // the third is too small to read
            Bitmap page = Bitmap.createBitmap(side * 2, side, Bitmap.Config.ARGB_8888);
            page.eraseColor(0xFFDDDDDD);
            // Each call adds one page to CameraImage, so three pages are sent together.
            CameraImage.setCrop2Bitmap(page);
        }
        // Opened directly with requestType camera, which makes the screen send the queued pages
        // without going through the camera.
        ViewAssemblyWebSocket va = open(new Intent(app(), ViewAssemblyWebSocket.class).putExtra("requestType", "camera"));
        assertEquals("多页切换（1/3)", va.more_question_text.getText().toString());
        assertEquals("OK", match(va, 0));
        // The second page has no answer written, so it comes back as ERROR_NOANSWER.
        assertEquals("ERROR_NOANSWER", match(va, 1));
        click(va.findViewById(R.id.more_question_title));
        RecyclerView pages = va.findViewById(R.id.more_correct_recyclerview);
        // Lets the page list lay out so its view holders exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        click(pages.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("多页切换（2/3)", va.more_question_text.getText().toString());
        await(() -> va.findViewById(R.id.again_photo).getVisibility() == View.VISIBLE); // page 2's question is unanswered: retake offered
        click(pages.findViewHolderForAdapterPosition(2).itemView);
        assertEquals("多页切换（3/3)", va.more_question_text.getText().toString());
        // The unreadable third page gets an entry in errorStore under its index 2.
        assertTrue(va.errorStore.containsKey(2));
    }

    @Test
    public void examAnalysisRunsThroughTheSameScreen() throws Exception {
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        // The exam analysis card leads to the same camera, this time in analysis mode.
        click(home.findViewById(R.id.examination_analysis));
        CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
        click(camera.findViewById(R.id.camera_mode)); // 多页
        // Two shots in multi-page mode; after each crop is saved the camera is started again, and
        // that new instance takes the next shot.
        for (int y : new int[]{60, 220}) {
            click(start(CropActivity.class, shoot(camera, frame(y))).findViewById(R.id.save_button));
            camera = start(CameraActivity.class, next(CameraActivity.class));
        }
        // Finishing in multi-page mode opens MulCorrectResult to review the pages before they are
        // sent.
        click(camera.findViewById(R.id.camera_finish));
        com.ralvirix.review.customCamera.MulCorrectResult review =
                start(com.ralvirix.review.customCamera.MulCorrectResult.class, next(com.ralvirix.review.customCamera.MulCorrectResult.class));
        click(review.findViewById(R.id.more_result_finish));
        ViewAssemblyWebSocket va = open(next(ViewAssemblyWebSocket.class));
        assertEquals("多页切换（1/2)", va.more_question_text.getText().toString());
        String pages = va.sessionid;
        // Destroys the multi-page screen so it stops listening before the next photo; clearing the
        // list keeps the final tearDown from destroying it twice.
        tearDown(); // left before the next photo
        screens.clear();
        String one = photograph(R.id.examination_analysis).sessionid; // one page: the single-page request
        JSONArray analyses = ga(new JSONObject().put("cmd", "StudyHistory").put("type", "getList")
                .put("userid", uid).put("subtypecmd", "subTypeAnalysis")).getJSONArray("results");
        // Both the multi-page and the single-page analysis are stored as separate history rows
        // under subTypeAnalysis.
        assertEquals(2, analyses.length());
        assertTrue(analyses.toString().contains(pages) && analyses.toString().contains(one));
    }

    /** A GeneralAddvalue request to the stand-in as the app sends it; its content. */
    private JSONObject ga(JSONObject body) throws Exception {
        // Unlike UserFlow.call, this adds no cmd and returns the whole content object, so callers
        // pick data or results themselves.
        String reply = com.ralvirix.connection.HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + uid,
                com.ralvirix.common.MathMsgHeadUtils.createAppMsg(uid, "", "GeneralAddvalue", "", body));
        return new JSONObject(reply).getJSONObject("content");
    }

    @Test
    public void wrongQuestionGoesToTheErrorBookWithItsLabelsAndOut() throws Exception {
        // x=5 does not solve 2x+3=7, so the section is marked ERROR and can go into the error
        // book.
        nextPage("解方程：2x+3=7", "x=5");
        ViewAssemblyWebSocket va = photograph(R.id.correct);
        assertEquals("ERROR", match(va, 0));
        // Adding a question to the error book first opens the label dialog for mastery and error
        // reason.
        click(va.error_book);
        assertEquals(View.VISIBLE, va.label_dialog.getVisibility());
        // The entry checked below shows that mastery_two is stored as "一般" and errorReason_five as
        // "粗心大意".
        click(va.findViewById(R.id.mastery_two));
        click(va.findViewById(R.id.errorReason_five));
        click(va.findViewById(R.id.label_dialog_confirm));
        // error_book becomes selected only after the save has completed.
        await(va.error_book::isSelected);
        JSONArray book = ga(new JSONObject().put("cmd", "wrongBook").put("type", "getList").put("userid", uid)).getJSONArray("data");
        assertEquals("一般", book.getJSONObject(0).getString("mastery"));
        assertEquals("粗心大意", book.getJSONObject(0).getString("errorReason"));
        assertEquals(va.sessionid, book.getJSONObject(0).getString("suiteSessionId"));
        click(va.error_book); // selected: takes it out again
        await(() -> !va.error_book.isSelected());
        // Removing the question empties the user's error book on the server.
        assertEquals(0, ga(new JSONObject().put("cmd", "wrongBook").put("type", "getList").put("userid", uid)).getJSONArray("data").length());
    }

    @Test
    public void knowledgePointOfTheProcessOpensTheAtlas() throws Exception {
        nextPage("解方程：2x+3=7", "x=2");
        ViewAssemblyWebSocket va = photograph(R.id.correct);
        AndroidConfig.control = true; // name and ID number given before
        click(va.title_3);
        RecyclerView steps = va.findViewById(R.id.textRecyclerview);
        // The step list fills asynchronously; the first holder carries the step's related
        // knowledge points.
        await(() -> steps.getAdapter() != null && steps.findViewHolderForAdapterPosition(0) != null);
        RecyclerView kgs = steps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relevancy_know_list);
        await(() -> kgs.findViewHolderForAdapterPosition(0) != null);
        View point = kgs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relevancy_text);
        assertEquals("一元一次方程", ((TextView) point).getText().toString());
        click(point);
        // The atlas receives the point's place as a JSON string in the kgcontent extra.
        JSONObject where = new JSONObject(next(MainAtlasActivity.class).getStringExtra("kgcontent"));
        assertEquals("七年级上", where.getString("grade"));
        assertTrue(where.getString("chapter").startsWith("axskg:math/人教版/七年级上/第三章"));
    }

    @Test
    public void storedCorrectionReopensFromHistoryAndErrorBookWithoutTheSocket() throws Exception {
        // 5x-4=3x+6 gives 2x=10, so x=5; the written x=4 makes the stored result ERROR.
        nextPage("解方程：5x-4=3x+6", "x=4");
        String sid = photograph(R.id.correct).sessionid;
        JSONObject row = ga(new JSONObject().put("cmd", "StudyHistory").put("type", "getList").put("userid", uid)
                .put("subtypecmd", "subTypeCorrect")).getJSONArray("results").getJSONObject(0);
        assertEquals(sid, row.getString("suitesessionid"));
        // Cleared here so the null check below shows that opening from history created no socket.
        ViewAssemblyWebSocket.socketCommunication = null;
        ViewAssemblyWebSocket history = open(new Intent(app(), ViewAssemblyWebSocket.class)
                .putExtra("imagePath", row.getString("originalimgpaths")).putExtra("suitesessionid", sid)
                .putExtra("stemindex", 0).putExtra("mark", "history"));
        assertNull(ViewAssemblyWebSocket.socketCommunication);
        assertEquals("ERROR", history.drawOKERROR.getJSONObject(0).getString("matchresult"));
        assertTrue(history.allAppJson.getJSONObject("0").has("stepresult"));
        // In history mode the lower button reads "详细批改" instead of offering to correct again.
        assertEquals("详细批改", history.white_frame_text.getText().toString());

        // A blank 40×30 bitmap is used as the question's crop image for the error book entry.
        String crop = com.ralvirix.common.Base64Tools.bitmapToBase64(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        String id = ga(new JSONObject().put("cmd", "wrongBook").put("type", "add").put("userid", uid).put("base64", crop)
                .put("subtypecmd", "subTypeCorrect").put("sectionindex", "0").put("suitesessionid", sid).put("mastery", "良好")).getString("id");
        JSONObject entry = ga(new JSONObject().put("cmd", "wrongBook").put("type", "getList").put("userid", uid)).getJSONArray("data").getJSONObject(0);
        // screen, not open, because in error book mode the wait is for section "0" to be loaded
        // rather than for lastbtn.
        screen(new Intent(app(), ViewAssemblyWebSocket.class)
                .putExtra("imagePath", entry.getString("imgPath")).putExtra("imgPath", entry.getString("imgPath"))
                .putExtra("suitesessionid", sid).putExtra("sectionindex", "0").putExtra("id", id).putExtra("mark", "errorbook"));
        await(() -> va.allAppJson.has("0"));
        assertNull(ViewAssemblyWebSocket.socketCommunication);
        // The mastery given when the entry was added is read back into the screen.
        assertEquals("良好", va.mastery);
        assertEquals(View.GONE, va.error_book.getVisibility());
    }

    @Test
    public void unreadablePaperShowsTheErrorDialog() throws Exception {
        // An 8×8 page is too small to read, so the server returns no content.
        CameraImage.setCrop2Bitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        screen(new Intent(app(), ViewAssemblyWebSocket.class).putExtra("requestType", "camera"));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("无有效识别内容，请重新上传图片", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        click(dialog.findViewById(R.id.dialogButton)); // 重新拍照
        // Retaking from the error dialog opens the camera with flag "2".
        assertEquals("2", next(CameraActivity.class).getStringExtra("flag"));
    }

    /** A screen that waits for results (any "mark" opens no socket), fed messages as the socket would. */
    private ViewAssemblyWebSocket fed(String... messages) throws Exception {
        // Any mark keeps the screen from opening a socket, so the messages below are its only
        // input.
        screen(new Intent(app(), ViewAssemblyWebSocket.class).putExtra("mark", "test"));
        for (String m : messages) {
            // Delivered straight to the event handler, as the socket's event bus would deliver
            // them.
            va.onMessageEvent(new WebSocketEvent(m));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return va;
    }

    @SuppressWarnings("unchecked")
    private static String errorOf(ViewAssemblyWebSocket va, int section) throws Exception {
        // error_msg is private and maps a section index to the message shown for it, so it is read
        // by reflection.
        Field f = ViewAssemblyWebSocket.class.getDeclaredField("error_msg");
        f.setAccessible(true);
        return ((java.util.Map<Integer, String>) f.get(va)).get(section);
    }

    @Test
    public void suiteEntriesWithoutAMatchResultOrUnderContentAreRead() throws Exception {
        // A minimal section; the layout message carries two of them, so indexes 0 and 1 both
        // exist.
        String section = "{\"sectionloc\":[0,0,10,10],\"recognizeresult\":true,\"stem\":{\"text\":\"a\",\"ask\":[]},\"answer\":[]}";
        ViewAssemblyWebSocket va = fed(
                "{\"resultcode\":\"200\",\"content\":{\"layoutjson\":{\"suites\":[{\"sections\":[" + section + "," + section + "]}]}}}",
                "{\"resultcode\":\"200\",\"content\":{\"suitejson\":{\"0\":{\"sectionjson\":{\"sectionindex\":0}},"
                        + "\"1\":{\"content\":{\"sectionindex\":1,\"matchresult\":\"ERROR_NOANSWER\"}}}}}");
        // Entry 1's result sits under content rather than sectionjson, yet ERROR_NOANSWER is still
        // read and mapped to its message.
        assertEquals("题目未作答", errorOf(va, 1));
    }

    @Test
    public void busyServerShowsItsCauseAndEndsTheSession() throws Exception {
        // Resultcode 500 sets isfinish and shows the server's cause in the error dialog.
        ViewAssemblyWebSocket va = fed("{\"resultcode\":\"500\",\"content\":{\"cause\":\"当前访问量过大,请稍后再试!\"}}");
        assertTrue(va.isfinish);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("当前访问量过大,请稍后再试!", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
    }

    @Test
    public void queuedFigureQuestionShowsItsLabelledFigure() throws Exception {
        nextPage("如图，AB=AC，BD=CD，求证：△ABD≌△ACD", "△ABD≌△ACD");
        ViewAssemblyWebSocket va = photograph(R.id.correct);
        click(va.title_3);
        va.name.setText("张三");
        va.identity_card.setText("11010519491231002X");
        click(va.findViewById(R.id.control_btn));
        // The figure view appears only once the process for the geometry question has been loaded.
        await(() -> va.geometryView.getVisibility() == View.VISIBLE);
        va.drawGeometry(va.question_number, 1); // the animation's step BD=CD: the figure has no such line, only the labels B, C and D are red
        GeometryCanvasView figure = all(va.geometryView, GeometryCanvasView.class).get(0);
        // The figure is drawn into a bitmap of its own width and height so its pixels can be
        // counted.
        Bitmap drawn = Bitmap.createBitmap((int) figure.width, (int) figure.height, Bitmap.Config.ARGB_8888);
        figure.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        int red = 0;
        for (int c : pixels) {
            // A pixel counts as red when its red channel is above 200 and its green and blue
            // channels are below 80.
            red += Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80 ? 1 : 0;
        }
        assertTrue(red > 0);
    }
}
