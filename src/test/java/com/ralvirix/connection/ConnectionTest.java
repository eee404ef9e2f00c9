/*
 * Sends real HTTP posts and WebSocket frames to the server that StandIn.start() brings up at
 * RequestAddress before each test. Every result lands in one bounded queue: the OkHttp callback
 * adds response bodies or IOExceptions, and the EventBus subscriber adds WebSocket event messages.
 * Each test polls the queue with a timeout and tells outcomes apart by their type. One test points
 * RequestAddress.urlPath at a closed port and puts it back afterwards.
 */
package com.ralvirix.connection;

import com.ralvirix.StandIn;
import com.ralvirix.common.MathMsgHeadUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static org.junit.Assert.*;

/** HTTP and WebSocket against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * If the queue ever fills, add throws IllegalStateException rather than blocking the sender.
     */
    private final BlockingQueue<Object> got = new ArrayBlockingQueue<>(32);
    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            got.add(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read to a string on the callback's own thread, so the test thread only
            // ever handles plain strings.
            got.add(response.body().string());
        }
    };

    @Before
    public void setUp() {
        StandIn.start();
        // Events reach registered subscribers only, so each new test instance registers itself.
        // tearDown unregisters it so that finished instances stop receiving events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(WebSocketEvent event) {
        got.add(event.getMessage());
    }

    /**
     * Builds the androidVersion get request with empty userid and extend. The reply echoes the
     * session id, which lets a test match each reply to its request.
     */
    private static JSONObject version(String sessionid) throws Exception {
        return MathMsgHeadUtils.createAppMsg("", sessionid, "GeneralAddvalue", "", new JSONObject().put("cmd", "androidVersion").put("type", "get"));
    }

    @Test
    public void postsReachTheStandInBlockingAndAsync() throws Exception {
        // The JSONObject overload blocks and returns the body. The reply echoes the session id and
        // reports the server address as content.data.ip.
        JSONObject reply = new JSONObject(HttpCommunication.postBody("/app/mathAppCenterApi", version("s-1")));
        assertEquals("200", reply.getString("resultcode"));
        assertEquals("s-1", reply.getString("sessionid"));
        assertEquals(RequestAddress.url, reply.getJSONObject("content").getJSONObject("data").getString("ip"));

        HttpCommunication.postBody("/app/mathAppCenterApi", version("s-2").toString(), callback);
        // If onFailure had delivered an IOException, the cast would fail the test. A timeout gives
        // null, which fails as well.
        reply = new JSONObject((String) got.poll(10, TimeUnit.SECONDS));
        assertEquals("s-2", reply.getString("sessionid"));
        assertEquals("1.0.56.9", reply.getJSONObject("content").getJSONObject("data").getString("versionName"));
    }

    @Test
    public void failedCalls() throws Exception {
        // a request no handler takes: a "500" reply with its cause, through onResponse
        HttpCommunication.postBody(RequestAddress.urlPath, "/app/mathAppCenterApi",
                MathMsgHeadUtils.createAppMsg("GeneralAddvalue", new JSONObject().put("cmd", "noSuchCmd")).toString(), callback);
        // Even a request no handler takes arrives through onResponse; the failure shows only as
        // resultcode "500" with a non-empty cause in the body.
        JSONObject reply = new JSONObject((String) got.poll(10, TimeUnit.SECONDS));
        assertEquals("500", reply.getString("resultcode"));
        assertNotEquals("", reply.getJSONObject("content").getString("cause"));
        // nothing listening: onFailure, and the blocking form throws
        String saved = RequestAddress.urlPath;
        // Nothing listens on port 1, so the connection is refused and both forms of the call fail.
        RequestAddress.urlPath = "http://" + RequestAddress.url + ":1";
        try {
            HttpCommunication.postBody("/app/mathAppCenterApi", version("").toString(), callback);
            assertTrue(got.poll(10, TimeUnit.SECONDS) instanceof IOException);
            try {
                HttpCommunication.postBody("/app/mathAppCenterApi", version(""));
                fail("no server, no reply");
            } catch (IOException expected) {
            }
        } finally {
            // urlPath is static, so it is restored even when an assertion fails; otherwise later
            // tests would post to the closed port.
            RequestAddress.urlPath = saved;
        }
    }

    @Test
    public void webSocketFramesComeBackAsEvents() throws Exception {
        SocketCommunication idle = new SocketCommunication();
        // A client that was never given init reports failure twice: by returning false and by
        // posting an event carrying the text 消息发送失败.
        assertFalse(idle.sendReq("{}"));                              // not connected
        assertEquals("消息发送失败", got.poll(5, TimeUnit.SECONDS));

        SocketCommunication socket = new SocketCommunication();
        socket.init(RuntimeEnvironment.getApplication(), "u-ws", "");
        // Waits up to 200 × 25 ms = 5 s for the socket to open before sending.
        for (int i = 0; i < 200 && !socket.isWebClientOpen(); i++) Thread.sleep(25);
        String frame = new JSONObject().put("cmd", "commontestEcho").put("n", 7).toString();
        assertTrue(socket.sendReq(frame));
        // The server sends the commontestEcho frame back unchanged, and it reaches the test as a
        // WebSocketEvent message.
        assertEquals(frame, got.poll(10, TimeUnit.SECONDS));
        socket.close();
    }
}
