package com.ralvirix.review.coreView;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.connection.WebSocketEvent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
    private String uid;
    private ViewAssemblyWebSocket va;

    @Before
    public void setUp() throws Exception {
        uid = tourist();
        CameraImage.destroyData();
        AndroidConfig.control = false;
        AndroidConfig.enteringError = false;
    }

    @After
    public void tearDown() {
        if (va != null) {
            va.finish();
        }
    }

    /** The page the stand-in will read next: its stem and the student's answer. */
    private static void nextPage(String text, String answer) throws Exception {
        get("/debug/correct?text=" + URLEncoder.encode(text, "UTF-8") + "&answer=" + URLEncoder.encode(answer, "UTF-8"));
    }

    /** Home card → camera → crop → the correction screen, waiting until its result is shown. */
    private ViewAssemblyWebSocket photograph(int card) throws Exception {
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(home.findViewById(card));
        CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
        click(start(CropActivity.class, shoot(camera, frame(120))).findViewById(R.id.save_button));
        return open(next(ViewAssemblyWebSocket.class));
    }

    private ViewAssemblyWebSocket open(Intent intent) throws Exception {
        va = start(ViewAssemblyWebSocket.class, intent);
        await(() -> va.lastbtn.getVisibility() == View.VISIBLE && va.loading.getVisibility() == View.GONE);
        return va;
    }

    private static String match(ViewAssemblyWebSocket va, int i) throws Exception {
        return va.allAppJson.getJSONObject(String.valueOf(i)).getString("matchresult");
    }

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

    private static String texts(View root) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(root, TextView.class)) {
            b.append(t.getText()).append('\n');
        }
        return b.toString();
    }

    /** The soft keyboard opening (bottom inset) or closing, as the window reports it. */
    private static void keyboard(ViewAssemblyWebSocket va, int inset) throws Exception {
        View decor = va.getWindow().getDecorView();
        Field f = View.class.getDeclaredField("mAttachInfo");
        f.setAccessible(true);
        Object info = f.get(decor);
        Field v = info.getClass().getDeclaredField("mVisibleInsets");
        v.setAccessible(true);
        ((Rect) v.get(info)).set(0, 0, 0, inset);
        decor.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONArray wrongBook(String uid) throws Exception {
        return get("/debug/state?table=wrongBook&userid=" + uid).getJSONArray("rows");
    }

    @Test
    public void photographedPageIsCorrectedAndShownInTheThreeTabs() throws Exception {
        nextPage("解方程：2x+3=7", "x=2");
        ViewAssemblyWebSocket va = photograph(R.id.correct);
        assertEquals("OK", match(va, 0));
        click(va.title_1);
        assertTrue(texts(va.identifyView1).contains("2x+3=7"));
        click(va.title_2);
        assertFalse(all(va.identifyView1, ImageView.class).isEmpty());
        click(va.title_3); // the process needs a name and an ID number first
        assertEquals(View.VISIBLE, va.processDialog.getVisibility());
        va.name.setText("张三");
        va.identity_card.setText("11010519491231002X");
        click(va.findViewById(R.id.control_btn));
        assertEquals(View.VISIBLE, va.processView1.getVisibility());
        RecyclerView steps = va.findViewById(R.id.textRecyclerview);
        await(() -> steps.getAdapter() != null && steps.getAdapter().getItemCount() == 1);
    }

    @Test
    public void editedAnswerIsCorrectedAgain() throws Exception {
        nextPage("解方程：2x+3=7", "x=2");
        ViewAssemblyWebSocket va = photograph(R.id.correct);
        List<LaTexEditView> editors = all(va.identifyView1, LaTexEditView.class);
        editors.get(editors.size() - 1).setText("$x=3$"); // what the math keyboard writes back
        keyboard(va, 800);
        keyboard(va, 0);
        keyboard(va, 800);
        assertEquals("再次批改", va.white_frame_text.getText().toString());
        keyboard(va, 0);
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
    public void severalPagesPageThrough() throws Exception {
        nextPage("解方程：3x+2x=15", "x=3");
        nextPage("解方程：5x-4=3x+6", ""); // no answer written
        for (int side : new int[]{120, 120, 8}) { // the third is too small to read
            Bitmap page = Bitmap.createBitmap(side * 2, side, Bitmap.Config.ARGB_8888);
            page.eraseColor(0xFFDDDDDD);
            CameraImage.setCrop2Bitmap(page);
        }
        ViewAssemblyWebSocket va = open(new Intent(app(), ViewAssemblyWebSocket.class).putExtra("requestType", "camera"));
        assertEquals("多页切换（1/3)", va.more_question_text.getText().toString());
        assertEquals("OK", match(va, 0));
        assertEquals("ERROR_NOANSWER", match(va, 1));
        click(va.findViewById(R.id.more_question_title));
        RecyclerView pages = va.findViewById(R.id.more_correct_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        click(pages.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("多页切换（2/3)", va.more_question_text.getText().toString());
        await(() -> va.findViewById(R.id.again_photo).getVisibility() == View.VISIBLE); // page 2's question is unanswered: retake offered
        click(pages.findViewHolderForAdapterPosition(2).itemView);
        assertEquals("多页切换（3/3)", va.more_question_text.getText().toString());
        assertTrue(va.errorStore.containsKey(2));
    }
}
