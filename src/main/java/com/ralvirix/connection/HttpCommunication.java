/*
 * Sends POST requests through one lazily created OkHttp client shared by all methods. Most methods
 * build the URL from RequestAddress.urlPath plus a path, reading it at call time. One overload
 * takes an explicit base URL instead. Bodies are JSON or form fields, and calls run asynchronously
 * with a caller's Callback or synchronously with the body returned.
 */
package com.ralvirix.connection;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP通信：向 RequestAddress.urlPath + path 发送POST（每次调用时读取地址）
 * initClient之前也可使用（默认客户端）
 */
public class HttpCommunication {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient client;

    /**
     * 初始化客户端（连接10秒，读写60秒超时）
     */
    public static synchronized void initClient() {
        // Calling this again replaces the shared client. Calls already started keep the client
        // they were made with.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized with initClient, so concurrent first calls build only one client.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            initClient();
        }
        return client;
    }

    /**
     * 异步发送json
     */
    public static void postBody(String path, String json, Callback callback) {
        // The base address is read on each call, so changing urlPath affects later requests.
        postBody(RequestAddress.urlPath, path, json, callback);
    }

    /**
     * 异步发送json到指定服务器（baseUrl形如 http://host:8041）
     */
    public static void postBody(String baseUrl, String path, String json, Callback callback) {
        // The base and path are concatenated as given, so exactly one of them should supply the
        // joining '/'.
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(json, JSON))
                .build();
        getClient().newCall(request).enqueue(callback);
    }

    /**
     * 同步发送json，返回响应体
     */
    public static String postBody(String path, JSONObject json) throws IOException {
        Request request = new Request.Builder()
                .url(RequestAddress.urlPath + path)
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        // Blocks the calling thread until the response arrives, so it must not run on the Android
        // main thread. try-with-resources closes the response after its body is read.
        try (Response response = getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // Any HTTP status returns its body. A missing body gives "".
            return body != null ? body.string() : "";
        }
    }

    /**
     * 异步发送表单
     */
    public static void postParams(String path, Map<String, ?> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Every value is converted with String.valueOf, so a null value is sent as the text
            // "null".
            form.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Request request = new Request.Builder()
                .url(RequestAddress.urlPath + path)
                .post(form.build())
                .build();
        getClient().newCall(request).enqueue(callback);
    }
}
