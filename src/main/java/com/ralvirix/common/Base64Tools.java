/*
 * Converts images to and from Base64 text using android.util.Base64. Strings go to bitmaps through
 * ImageBase64Utils, and bitmaps are PNG-encoded. Files and URLs are read fully through readAll.
 * The URL variant returns nothing and stores its result in the shared imageBase64 field, which
 * keeps its old value when the download fails.
 */
package com.ralvirix.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import com.ralvirix.common.fillColor.ImageBase64Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片与Base64互转
 */
public class Base64Tools {
    //http2Base64的结果
    public static String imageBase64 = "";

    /**
     * Base64（可带 data:image/...;base64, 前缀）转Bitmap
     */
    public static Bitmap stringToBitmap(String base64) {
        // A data URI prefix is cut at the first comma, so only the payload reaches the decoder.
        if (base64.startsWith("data:") && base64.contains(",")) {
            base64 = base64.substring(base64.indexOf(',') + 1);
        }
        return ImageBase64Utils.base64ToBitmap(base64);
    }

    /**
     * Bitmap转Base64（PNG，Base64.DEFAULT，含换行）
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // DEFAULT inserts line breaks into the output, whereas the download below uses NO_WRAP.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * 文件转Base64，读取失败返回""
     */
    public static String javaFilePathToBase64(String path) {
        // Try-with-resources closes the stream on both success and failure; any IOException gives
        // "".
        try (InputStream in = new FileInputStream(path)) {
            return Base64.encodeToString(readAll(in), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 同步下载网络图片，结果放在imageBase64中（失败时不变）
     */
    public static void http2Base64(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The connect and read steps each get up to 10 seconds, after which an IOException
            // ends the call.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // imageBase64 is assigned only after the whole body has been read.
                imageBase64 = Base64.encodeToString(readAll(in), Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including failures.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * 缩放到指定宽高
     */
    public static Bitmap scaleMatrix(Bitmap bitmap, float width, float height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Separate X and Y factors allow a change of aspect ratio: 200x100 scaled to 100x100 uses
        // factors 0.5 and 1.0.
        matrix.postScale(width / w, height / h);
        // true turns on bilinear filtering while scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Reads in 8 KB chunks until read returns -1, then returns every byte read. The stream is left
     * open for the caller to close.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
