/*
 * Each test either passes a page array of recognized elements through
 * CallKgLayout.callKgLayoutForCorrect and reads the first section of the JSON it returns, or calls
 * MathKgLayout.mathKgLayoutForSplitSection directly on a page layout. Input is built with org.json
 * and output is read with fastjson, which is why one of the two is always fully qualified. The
 * assertions fix the exact text left after labels and markers are stripped.
 */
package Api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvirix.common.fillColor.CallKgLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Layout analysis: CallKgLayout → MathKgLayout → SectionSplitter / StemExtractor / MarkerClassifier. */
@RunWith(RobolectricTestRunner.class)
public class MathKgLayoutTest {

    /**
     * Builds one text element with a fixed loc and a non-empty imagedata, so the first test can
     * check that imagedata does not appear in the output.
     */
    private static org.json.JSONObject text(String content, String font) throws Exception {
        return new org.json.JSONObject().put("type", "text").put("content", content).put("font", font)
                .put("loc", new org.json.JSONArray("[10,20,300,40]")).put("imagedata", "AAAA");
    }

    @Test
    public void pagesSplitIntoStemAndAnswer() throws Exception {
        // Four elements: a printed line with a number label, a geometry element, a handwritten
        // line opening with 解：, and a printed line opening with ∴ and ending in (AB).
        org.json.JSONArray pages = new org.json.JSONArray()
                .put(text("1.解方程 x+1=3", "printed"))
                .put(new org.json.JSONObject().put("type", "geometry").put("content", "triangle"))
                .put(text("解：原式移项得x=2", "handwriting"))
                .put(text("∴x=2(AB).", "printed"));
        String result = CallKgLayout.callKgLayoutForCorrect(pages);
        assertFalse(result.contains("imagedata"));
        JSONObject section = JSON.parseObject(result).getJSONArray("sectionlist").getJSONObject(0);
        JSONArray stem = section.getJSONArray("sectionstem");
        JSONArray answer = section.getJSONArray("sectionanswer");
        // The stem keeps the numbered line and the geometry element; the two later lines go to the
        // answer.
        assertEquals(2, stem.size());
        assertEquals("解方程 x+1=3", stem.getJSONObject(0).getString("content")); // number label stripped
        assertEquals("geometry", stem.getJSONObject(1).getString("type"));
        assertEquals(2, answer.size());
        // answer marker stripped, 原式 replaced by the stem's first formula
        assertEquals(" x+1=3移项得x=2", answer.getJSONObject(0).getString("content"));
        // consequence marker and trailing (AB) label dropped
        assertEquals("x=2.", answer.getJSONObject(1).getString("content"));
    }

    @Test
    public void labelOfOnlySpacesIsNoLabel() throws Exception {
        // the spaces before "." are no numeral label, so nothing is stripped (".5" stays ".5")
        String result = CallKgLayout.callKgLayoutForCorrect(new org.json.JSONArray().put(text("  .5x=2", "printed")));
        JSONObject section = JSON.parseObject(result).getJSONArray("sectionlist").getJSONObject(0);
        assertEquals("  .5x=2", section.getJSONArray("sectionstem").getJSONObject(0).getString("content"));
    }

    @Test
    public void splitSectionDropsEdgeLinesAndPicksTheCentralGroup() {
        // A 400×300 page. The printed line at y 3..7 touches the top edge. The rest form two
        // groups, each opened by a printed line: y 20..60 and y 120..190.
        JSONObject layout = JSON.parseObject("{\"height\":300,\"width\":400,\"texts\":["
                + "{\"loc\":[40,3,239,7],\"font\":\"printed\"},"
                + "{\"loc\":[50,20,350,35],\"font\":\"printed\"},{\"loc\":[60,45,200,60],\"font\":\"handwriting\"},"
                + "{\"loc\":[80,120,320,135],\"font\":\"printed\"},{\"loc\":[90,170,250,190],\"font\":\"handwriting\"}]}");
        JSONObject result = new MathKgLayout().mathKgLayoutForSplitSection(layout);
        // The box is the union of the second group: min x 80, min y 120, max x max(320,250)=320,
        // max y 190. This group spans the page's middle height, 150.
        assertEquals("[80,120,320,190]", result.getJSONArray("section").toJSONString());
        // Five texts went in and four remain, so the edge line is removed from the passed layout
        // object itself.
        assertEquals(4, layout.getJSONArray("texts").size());
    }

    @Test
    public void splitSectionWithoutPrintedLinesGivesNull() {
        // handwriting alone opens no group, so there is no section to pick
        JSONObject layout = JSON.parseObject("{\"height\":300,\"width\":400,\"texts\":["
                + "{\"loc\":[60,45,200,60],\"font\":\"handwriting\"}]}");
        assertNull(new MathKgLayout().mathKgLayoutForSplitSection(layout));
    }
}
