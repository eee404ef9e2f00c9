/*
 * Compresses a string's UTF-8 bytes with GZIP and returns them as standard Base64 text.
 */
package com.ralvirix.review.customCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class CameraUtils {

    public static String gzipCompress(String unZipStr) {

        // Null or empty input yields null; if writing the GZIP stream fails, the input comes back
        // uncompressed, so the return type alone does not show which form the caller got.
        if (unZipStr == null || unZipStr.isEmpty()) {
            return null;
        }

        // 创建一个新的 byte 数组输出流
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // 使用默认缓冲区大小创建新的输出流
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            // 将字符串的 UTF-8 字节写入此输出流
            gzipOutputStream.write(unZipStr.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return unZipStr;
        }

        return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());

    }

}
