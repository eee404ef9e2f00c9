package com.ralvirix.review.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.Base64Tools;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.review.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;

/** Guided study of a wrong question ("错题深入学") against the stand-in's guideThinking and castToImg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideStudyTest {

    /** Opened as the correction screen's "错题深入学" opens it: the question's procedure keys and its cut image. */
    private static GuideStudyActivity open(String textkey, String question) throws Exception {
        tourist();
        Bitmap cut = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        cut.eraseColor(Color.LTGRAY);
        GuideStudyActivity.imageView = Base64Tools.bitmapToBase64(cut);
        String produces = new JSONObject().put("textkey", textkey).put("questiontext", question).toString();
        return start(GuideStudyActivity.class, new Intent(app(), GuideStudyActivity.class).putExtra("produces", produces));
    }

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
    private static int frame(View row) {
        return ((BitmapDrawable) row.findViewById(R.id.guideTextBackground).getBackground()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void showsTheProcedureGraphAndChecksBlanks() throws Exception {
        GuideStudyActivity g = open("axskg:math/全等三角形#2", "如图，AB=AC，BD=CD，求证：△ABD≌△ACD");
        RecyclerView steps = g.findViewById(R.id.guideList);
        await(() -> steps.getAdapter() != null && steps.getAdapter().getItemCount() == 4);
        View first = steps.findViewHolderForAdapterPosition(0).itemView;
        View second = steps.findViewHolderForAdapterPosition(1).itemView;
        blank(first).setText("AC");
        blank(second).setText("BC");
        assertEquals(0xFF1E88E5, frame(first));
        assertEquals(0xFFE53935, frame(second));

        click(g.findViewById(R.id.tupu)); // the procedure graph with the blank numbers
        ViewGroup atlas = g.findViewById(R.id.atlas);
        assertEquals(View.VISIBLE, atlas.getVisibility());
        assertTrue(atlas.getChildAt(0) instanceof guideAtlasView);
        assertEquals(View.VISIBLE, g.findViewById(R.id.hlist).getVisibility());

        click(g.findViewById(R.id.goBack)); // two blanks left empty
        assertEquals("还有第3题、第4题未完成,确认提交吗?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString());
    }

    @Test
    public void questionWithoutGuideIsGuidedByItsComputedSteps() throws Exception {
        GuideStudyActivity g = open("", "解方程：7x-3=4");
        RecyclerView steps = g.findViewById(R.id.guideList);
        await(() -> steps.getAdapter() != null && steps.getAdapter().getItemCount() == 3);
        View last = steps.findViewHolderForAdapterPosition(2).itemView;
        blank(last).setText("1"); // x=1
        assertEquals(0xFF1E88E5, frame(last));
    }
}
