package com.ralvirix.common.fillColor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ralvirix.common.Base64Tools;

/**
 * Joins two base64 images side by side (the first on the left) into one base64 image.
 */
public class StemAnswerStitching {

    /**
     * An empty or undecodable image adds nothing: the other one is returned as it is.
     */
    public static String stemAnswerStitching(String left, String right) {
        Bitmap a = decode(left);
        Bitmap b = decode(right);
        if (a == null) {
            return right;
        }
        if (b == null) {
            return left;
        }
        Bitmap joined = Bitmap.createBitmap(a.getWidth() + b.getWidth(), Math.max(a.getHeight(), b.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(joined);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(a, 0, 0, null);
        canvas.drawBitmap(b, a.getWidth(), 0, null);
        return Base64Tools.bitmapToBase64(joined).replaceAll("\\n", "");
    }

    private static Bitmap decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            return ImageBase64Utils.base64ToBitmap(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
