/*
 * Tests GuideStudyActivity, reached either straight from a hand-built Intent (open) or through the
 * whole home, camera, crop and correction path (fromCorrection). Each test waits until the step
 * list's adapter holds the expected number of steps. It then types into a step's LaTeX blank and
 * reads the frame colour from the row's background bitmap. An empty textkey makes the screen work
 * from the question text alone.
 */
package com.ralvirix.review.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.Base64Tools;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewAssemblyWebSocket;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.customCamera.CameraActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Guided study of a wrong question ("错题深入学") against the stand-in's guideThinking and castToImg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideStudyTest {

    /** Opened with the Intent the correction screen's "错题深入学" builds: the question's procedure keys and its cut image. */
    private static GuideStudyActivity open(String textkey, String question) throws Exception {
        // The static GuideStudyActivity.imageView gets the Base64 of a plain light-grey 120x60
        // bitmap before the screen starts.
        tourist();
        Bitmap cut = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        cut.eraseColor(Color.LTGRAY);
        GuideStudyActivity.imageView = Base64Tools.bitmapToBase64(cut);
        // produces is passed as one JSON string holding the textkey and the question text.
        String produces = new JSONObject().put("textkey", textkey).put("questiontext", question).toString();
        return start(GuideStudyActivity.class, new Intent(app(), GuideStudyActivity.class).putExtra("produces", produces));
    }

    /** Home "批改" → camera → crop → the correction of a wrong answer → a step of its process graph → "错题深入学". */
    private static GuideStudyActivity fromCorrection(String question, String wrongAnswer) throws Exception {
        tourist();
        get("/debug/correct?text=" + URLEncoder.encode(question, "UTF-8") + "&answer=" + URLEncoder.encode(wrongAnswer, "UTF-8"));
        // The debug call above makes the next photo read as this question with this wrong answer,
        // so its correction offers guided study.
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(home.findViewById(R.id.correct));
        CameraActivity camera = start(CameraActivity.class, next(CameraActivity.class));
        click(start(CropActivity.class, shoot(camera, frame(120))).findViewById(R.id.save_button));
        // The controller is built here rather than through start, so it can be destroyed before
        // the guide screen opens.
        ActivityController<ViewAssemblyWebSocket> c = Robolectric.buildActivity(ViewAssemblyWebSocket.class, next(ViewAssemblyWebSocket.class)).setup();
        ViewAssemblyWebSocket va = c.get();
        // Loading is over and lastbtn is shown, so the correction screen is ready for the message.
        await(() -> va.findViewById(R.id.lastbtn).getVisibility() == View.VISIBLE
                && va.findViewById(R.id.loading).getVisibility() == View.GONE);
        va.sendMessage("guide", null); // what the process graph sends for a tapped step
        // Runs the work queued on the main looper so the message's changes reach the views before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("错题深入学", ((TextView) va.findViewById(R.id.white_frame_text1)).getText().toString());
        click(va.findViewById(R.id.lastBtn_one));
        Intent guide = next(GuideStudyActivity.class);
        c.pause().stop().destroy(); // its socket and EventBus subscription go
        return start(GuideStudyActivity.class, guide);
    }

    /**
     * Returns the first LaTeX edit view among the row's text_content children; a row without one
     * fails the test.
     */
    private static LaTexEditView blank(View row) {
        ViewGroup content = row.findViewById(R.id.text_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof LaTexEditView) {
                return (LaTexEditView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no blank");
    }

    /** The frame colour of a step: blue when its blank is right, red when wrong. */
    private static int frameColour(View row) {
        // Pixel (1,1) of the background bitmap stands for the whole frame's colour.
        return ((BitmapDrawable) row.findViewById(R.id.guideTextBackground).getBackground()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void wrongQuestionIsStudiedOnItsProcedureGraphWithBlanksChecked() throws Exception {
        GuideStudyActivity g = fromCorrection("如图，AB=AC，BD=CD，求证：△ABD≌△ACD", "AD=AD");
        RecyclerView steps = g.findViewById(R.id.guideList);
        await(() -> steps.getAdapter() != null && steps.getAdapter().getItemCount() == 4);
        View first = steps.findViewHolderForAdapterPosition(0).itemView;
        View second = steps.findViewHolderForAdapterPosition(1).itemView;
        blank(first).setText("AC");
        blank(second).setText("BC");
        // AC is accepted for the first blank (0xFF1E88E5) and BC is rejected for the second
        // (0xFFE53935).
        assertEquals(0xFF1E88E5, frameColour(first));
        assertEquals(0xFFE53935, frameColour(second));

        click(g.findViewById(R.id.tupu)); // the procedure graph with the blank numbers
        ViewGroup atlas = g.findViewById(R.id.atlas);
        assertEquals(View.VISIBLE, atlas.getVisibility());
        assertTrue(atlas.getChildAt(0) instanceof guideAtlasView);
        assertEquals(View.VISIBLE, g.findViewById(R.id.hlist).getVisibility());

        // Steps 3 and 4 are still empty, so going back asks for confirmation and names them.
        click(g.findViewById(R.id.goBack)); // two blanks left empty
        assertEquals("还有第3题、第4题未完成,确认提交吗?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString());
    }

    @Test
    public void questionWithoutGuideIsGuidedByItsComputedSteps() throws Exception {
        // 7x-3=4 yields three steps, and the last one's blank takes the value of x.
        GuideStudyActivity g = open("", "解方程：7x-3=4");
        RecyclerView steps = g.findViewById(R.id.guideList);
        await(() -> steps.getAdapter() != null && steps.getAdapter().getItemCount() == 3);
        View last = steps.findViewHolderForAdapterPosition(2).itemView;
        blank(last).setText("1"); // x=1
        assertEquals(0xFF1E88E5, frameColour(last));
    }

    @Test
    public void stepsScrolledIntoViewReuseRowsOfStepsScrolledAway() throws Exception {
        GuideStudyActivity g = open("", "如图，AB=AC，BD=CD，AE=AF，BE=CF，DE=DF，AG=AH，BG=CH，求证：DG=DH");
        RecyclerView steps = g.findViewById(R.id.guideList);
        await(() -> steps.getAdapter() != null && steps.getAdapter().getItemCount() == 8);
        // Scrolling far past the end brings the eighth step into view in a recycled row. Its step
        // number and its blank's check must therefore follow the new position, not the old row's.
        steps.scrollBy(0, 100000);
        View last = steps.findViewHolderForAdapterPosition(7).itemView;
        assertEquals("第8步", ((TextView) last.findViewById(R.id.question_num)).getText().toString());
        blank(last).setText("DH");
        assertEquals(0xFF1E88E5, frameColour(last));
    }
}
