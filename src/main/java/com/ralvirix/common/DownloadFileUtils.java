/*
 * Downloads a URL asynchronously with one shared OkHttp client and streams the body into a file
 * under saveDir. The file is named from the URL's last path segment. Progress, success and failure
 * go to a DownloadListener, called on OkHttp's background thread rather than the UI thread.
 */
package com.ralvirix.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载：保存到saveDir下，文件名取url最后一段
 */
public class DownloadFileUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static void download(String url, String saveDir, DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures, such as no connection or a timeout, end here without
                // touching the file system.
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body counts as failure. The response is closed
                // first so the connection is released.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    listener.onDownloadFailed();
                    return;
                }
                File dir = new File(saveDir);
                dir.mkdirs();
                // An existing file with the same name is overwritten.
                File file = new File(dir, getNameFromUrl(url));
                // This is -1 when the server sends no length, and then no progress is reported.
                long total = body.contentLength();
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    long sum = 0;
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Percent of bytes written. For example, 4096 of 8192 bytes gives
                            // 4096*100/8192 = 50. Multiplying before dividing keeps the result
                            // from rounding down to 0.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                    out.flush();
                    listener.onDownloadSuccess(file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onDownloadFailed();
                } finally {
                    // Closes the response on both success and IO failure.
                    response.close();
                }
            }
        });
    }

    private static String getNameFromUrl(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "download" : name;
    }

    public interface DownloadListener {
        void onDownloadSuccess(String savedPath);

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
