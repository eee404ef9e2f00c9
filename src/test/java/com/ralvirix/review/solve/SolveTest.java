/*
 * Robolectric tests of the photo-solve screen SolveWebSocket. photograph first sends the page text
 * to /debug/solve; that text is what the screen later shows as recognised. It then goes home,
 * camera, crop and solve screen, and open waits until the last button is visible, loading is
 * hidden and processMap holds the current question. Every controller that open builds is kept in
 * opened and torn down after the test, with errors from screens already closed ignored. Tests read
 * answers out of processMap, gather view text with the texts and first walkers, fake the soft
 * keyboard by shrinking the display, render the figure to count red pixels, and query the
 * wrong-book list over HTTP.
 */
package com.ralvirix.review.solve;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.geometryFragment.graph.GeometryCanvasView;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewMethod;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.error.ErrorBookActivity;
import com.ralvirix.review.history.HistoryActivity;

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
import org.robolectric.shadows.ShadowDisplay;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Photo solve on SolveWebSocket against the stand-in: solution, re-solve, error book, history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolveTest {
    private static final String PROOF = "如图，AB=AC，BD=CD，求证：△ABD≌△ACD";
    private String uid;
    private final List<ActivityController<SolveWebSocket>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        uid = tourist();
        CameraImage.destroyData();
        // These AndroidConfig flags are static and outlive a test, so each test resets them.
        // unsupportedQuestionShowsNoProcess sets control to true.
        AndroidConfig.control = false;
        AndroidConfig.enteringError = false;
    }

    @After
    public void tearDown() {
        for (ActivityController<SolveWebSocket> c : opened) {
            close(c);
        }
    }

    /** Ends the screen as the system does (its socket and EventBus subscription go with it). */
    private static void close(ActivityController<SolveWebSocket> c) {
        try {
            // A screen can already be destroyed, for example the one reopenedFromHistory closes
            // itself, and tearDown closes it again. The RuntimeException from that second call is
            // swallowed.
            c.pause().stop().destroy();
        } catch (RuntimeException ignored) {
        }
    }

    /** Home "解题" → camera → crop → the solve screen, waiting until the solution has come. */
    private SolveWebSocket photograph(String page) throws Exception {
        get("/debug/solve?text=" + URLEncoder.encode(page, "UTF-8"));
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(home.findViewById(R.id.capacity_analysis));
        CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
        click(start(CropActivity.class, shoot(camera, frame(120))).findViewById(R.id.save_button));
        return open(next(SolveWebSocket.class));
    }

    private SolveWebSocket open(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible before the test
        // waits on it.
        ActivityController<SolveWebSocket> c = Robolectric.buildActivity(SolveWebSocket.class, intent).setup();
        opened.add(c);
        SolveWebSocket s = c.get();
        await(() -> s.lastbtn.getVisibility() == View.VISIBLE && s.loading.getVisibility() == View.GONE
                && s.processMap.containsKey(s.question_number));
        settle();
        return s;
    }

    private static String answer(SolveWebSocket s, int question) throws Exception {
        // Reads procedures[0].answer of a question's process. It throws if the question has no
        // entry or its JSON lacks these keys, which is why the polling lambda in
        // editedQuestionIsSolvedAgain catches Exception.
        return s.processMap.get(question).getJSONArray("procedures").getJSONObject(0).getString("answer");
    }

    /**
     * Depth-first concatenation of the text of every TextView under root, one per line, with a
     * parent's text before its children's.
     */
    private static String texts(View root) {
        StringBuilder b = new StringBuilder();
        if (root instanceof TextView) {
            b.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                b.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The first view of that type under root, depth first. */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The soft keyboard taking height px of the window (0: closed), as the window's visible frame reports it. */
    private static void keyboard(SolveWebSocket s, int full, int height) {
        // Lowering the display height by height px shrinks the visible frame as an open keyboard
        // would. The relayout and the looper idle let the screen's layout listeners run before the
        // call returns.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(full - height);
        s.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The figure as the step animation draws it at that step, drawn into a Bitmap. */
    private static Bitmap figureAt(SolveWebSocket s, int step) {
        s.drawGeometry(s.question_number, step);
        GeometryCanvasView f = first(s.geometryView, GeometryCanvasView.class);
        // The bitmap's size comes from the view's width and height fields, truncated to int.
        Bitmap b = Bitmap.createBitmap((int) f.width, (int) f.height, Bitmap.Config.ARGB_8888);
        f.draw(new Canvas(b));
        return b;
    }

    /** Pixels drawn red (a highlighted line or point). */
    private static int red(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // A pixel counts as red only if red > 200 and green and blue are both < 80. Pure
                // red (255,0,0) counts; a grey such as (210,210,210) does not.
                n += Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80 ? 1 : 0;
            }
        }
        return n;
    }

    private JSONArray wrongBook() throws Exception {
        // Asks for this user's getList of the wrong book. The body is wrapped by createAppMsg, and
        // the rows are read from content.data.
        JSONObject body = new JSONObject().put("cmd", "wrongBook").put("type", "getList").put("userid", uid);
        return new JSONObject(HttpCommunication.postBody("/app/mathAppCenterApi",
                MathMsgHeadUtils.createAppMsg(uid, "", "GeneralAddvalue", "", body))).getJSONObject("content").getJSONArray("data");
    }

    private static void tapRow(ListView list, int position) {
        // Builds a fresh row view for the position and passes the position as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void photographedQuestionIsSolvedWithItsStepsAndFigure() throws Exception {
        SolveWebSocket s = photograph(PROOF);
        assertTrue(texts(s.identifyView1).contains("AB=AC"));
        click(s.title_3); // the process needs a name and an ID number first
        assertEquals(View.VISIBLE, s.processDialog.getVisibility());
        s.name.setText("张三");
        // An 18-character ID number, the form the process dialog asks for.
        s.identity_card.setText("11010519491231002X");
        click(s.findViewById(R.id.control_btn));
        assertEquals(View.VISIBLE, s.processView1.getVisibility());
        assertTrue(texts(s.processView1).contains("解题过程"));
        assertEquals(View.GONE, s.processView1.findViewById(R.id.null_content).getVisibility());
        assertEquals("△ABD≌△ACD", answer(s, 0));
        assertNotNull(s.geometryThread); // the step animation of the figure
        await(() -> s.geometryView.getVisibility() == View.VISIBLE);
        Bitmap first = figureAt(s, 0), second = figureAt(s, 1); // AB=AC, then BD=CD
        assertFalse(first.sameAs(second));
        assertTrue(red(second) > 0); // the figure has no line BD or CD: only the labels B, C and D are red
        assertTrue(red(first) > red(second)); // lines AB and AC red besides the labels A, B and C
    }

    @Test
    public void editedQuestionIsSolvedAgain() throws Exception {
        SolveWebSocket s = photograph("解方程：2x+3=7");
        // 2x+3=7 gives 2x=4, so x=2.
        assertEquals("x=2", answer(s, 0));
        first(s.identifyView1, LaTexEditView.class).setText("解方程：$4x-1=11$"); // what the math keyboard writes back
        int full = s.getWindow().getDecorView().getHeight();
        // Each call changes the display height and runs the looper, so the screen goes through two
        // open and close cycles of the keyboard after the question was edited.
        keyboard(s, full, full / 2);
        keyboard(s, full, 0);
        keyboard(s, full, full / 2);
        keyboard(s, full, 0);
        assertEquals("再次解题", s.lastbtn_text.getText().toString());
        click(s.findViewById(R.id.again_photo));
        // The re-solve is polled until the answer changes. The edited 4x-1=11 gives 4x=12, so x=3.
        await(() -> {
            try {
                return s.processMap.get(0) != null && "x=3".equals(answer(s, 0));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void shownQuestionIsAddedToAndRemovedFromTheErrorBook() throws Exception {
        SolveWebSocket s = photograph("解方程：2x+3=7\n解方程：5x-4=3x+6");
        assertEquals(View.VISIBLE, s.horizontalList.getVisibility());
        // A null view is enough for this list's item click. Position 1 is the second question, and
        // question_number is zero-based.
        s.horizontalList.performItemClick(null, 1, 1); // the second question
        assertEquals(1, s.question_number);
        click(s.error_book);
        assertEquals(View.VISIBLE, s.label_dialog.getVisibility());
        click(s.findViewById(R.id.label_dialog_confirm));
        // The button is polled until it becomes selected after confirming, rather than checked
        // straight after the click.
        await(s.error_book::isSelected);
        JSONArray rows = wrongBook();
        assertEquals(1, rows.length());
        // sectionIndex records the question's zero-based index, "1" for the second question.
        assertEquals("1", rows.getJSONObject(0).getString("sectionIndex"));
        assertEquals("subTypeSolve", rows.getJSONObject(0).getString("subTypeCmd"));
        // Clicking the selected button again removes the entry, and the list goes back to empty.
        click(s.error_book);
        await(() -> !s.error_book.isSelected());
        assertEquals(0, wrongBook().length());
    }

    @Test
    public void reopenedFromHistoryAndErrorBookShowsTheStoredSolution() throws Exception {
        SolveWebSocket first = photograph("解方程：2x+3=7\n解方程：5x-4=3x+6");
        // The session id is kept so the error-book entry added below belongs to this photographed
        // record.
        String session = first.sessionid;
        // The first screen is closed so that the next SolveWebSocket comes from the history row.
        // tearDown will close it again.
        close(opened.get(0));
        AndroidConfig.processType = "subTypeSolve";
        HistoryActivity history = start(HistoryActivity.class, new Intent(app(), HistoryActivity.class));
        ListView list = history.findViewById(R.id.historyList);
        // This test's user was created fresh by tourist, so history holds just the one record
        // photographed above.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        SolveWebSocket again = open(next(SolveWebSocket.class));
        assertEquals("x=2", answer(again, 0));
        again.horizontalList.performItemClick(null, 1, 1); // loads question 2 of the record
        await(() -> again.processMap.get(1) != null && again.question_number == 1);
        // 5x-4=3x+6 gives 2x=10, so x=5.
        assertEquals("x=5", answer(again, 1));

        // Stores question index 1 of that session in the error book. The image argument is a short
        // base64 string, followed by the labels.
        new ViewMethod().addErrorData(session, uid, 1, "aGVsbG8=", "较差", "代数", "不限", "不限");
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(home.findViewById(R.id.error_review));
        ErrorBookActivity book = start(ErrorBookActivity.class, next(ErrorBookActivity.class));
        ListView rows = book.findViewById(R.id.error_content_listview);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        tapRow(rows, 0);
        SolveWebSocket stored = open(next(SolveWebSocket.class));
        assertEquals(View.GONE, stored.error_book.getVisibility());
        // When opened from the error book, the screen hides the error-book button and shows the
        // stored question as question 0.
        assertEquals("x=5", answer(stored, 0));
    }

    @Test
    public void unsupportedQuestionShowsNoProcess() throws Exception {
        SolveWebSocket s = photograph("今天是星期几");
        // control is set only after the photograph. With it true, clicking title_3 shows the
        // process view directly, where the first test needed a name and ID number first.
        AndroidConfig.control = true;
        // open waited for key 0 to be present, so for this non-math page the key exists but maps
        // to null.
        assertNull(s.processMap.get(0));
        click(s.title_3);
        assertEquals(View.VISIBLE, s.processView1.findViewById(R.id.null_content).getVisibility());
    }
}
