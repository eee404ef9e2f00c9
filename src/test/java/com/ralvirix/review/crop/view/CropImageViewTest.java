/*
 * Checks getCroppedImage on a blank 400x200 bitmap: with no sections it returns the whole image,
 * and after setSections it returns the scaled sub-rectangle.
 */
package com.ralvirix.review.crop.view;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The crop frame: the whole image until a section (in its own width x height space) is given. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageViewTest {
    @Test
    public void cropsTheWholeImageOrTheScaledSection() throws Exception {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        assertEquals(400, view.getCroppedImage().getWidth());
        // The last pair gives the space the box is measured in, 200x100, which is half the image.
        // Scaled by 2, the box from 10,20 to 110,70 becomes 20,40 to 220,140, which is 200 wide
        // and 100 high.
        view.setSections(new JSONArray("[10,20,110,70,200,100]"));
        Bitmap part = view.getCroppedImage();
        assertEquals(200, part.getWidth());
        assertEquals(100, part.getHeight());
    }
}
