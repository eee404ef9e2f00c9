/*
 * Tests the phone's QR scan flow. Home's QR button opens CaptureActivity, and a camera frame with
 * a ZXing-encoded QR code is delivered through the shadow camera's preview callback. A JSON code
 * carrying uuid, userid and ip sends the user through CameraActivity and CropActivity and back
 * home, and the cropped photo reaches a WebSocket client registered under that uuid and userid.
 * The client must connect before scanning so that it is listening when the photo is sent. Any
 * other decoded text, or a frame without a code, leaves the scanner open.
 */
package com.ralvirix.review.pingceji.qrCode.QRActivity;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.connection.RequestAddress;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.customCamera.CameraActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The phone's QR scanner: a kiosk's code read from a camera frame, then the photo goes to that kiosk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    @Before
    public void setUp() throws Exception {
        tourist();
        AndroidConfig.haveUser = true;
    }

    /** A camera frame showing a QR code of text. */
    private static byte[] qrFrame(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] f = frame(255);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (m.get(x, y)) {
                    // The indexing treats the frame as rows of 640 bytes. The 400x400 code is
                    // pasted at x offset 120 and y offset 40, with dark modules set to 0 on a 255
                    // background: module (0,0) lands at 40*640+120 = 25720.
                    f[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        return f;
    }

    private CaptureActivity scanner() throws Exception {
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(home.findViewById(R.id.btn_QRCode));
        return start(CaptureActivity.class, next(CaptureActivity.class));
    }

    @Test
    public void scannedCodeSendsThePhotoToItsKiosk() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // The socket path ends in kiosk-1/k-user, the same uuid and userid the scanned code names
        // at 255, so the photo is routed to this client.
        WebSocketClient kiosk = new WebSocketClient(new URI("ws://" + RequestAddress.url + ":8041/websocket/kiosk-1/k-user")) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { received.set(m); }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(kiosk.connectBlocking());
        CaptureActivity scan = scanner();
        String code = new JSONObject().put("uuid", "kiosk-1").put("userid", "k-user").put("ip", RequestAddress.urlPath).toString();
        shadowOf(scan.camera).invokePreviewCallback(qrFrame(code));
        Intent toCamera = next(CameraActivity.class);
        assertEquals("qrcode", toCamera.getStringExtra("gotoType"));
        Intent crop = shoot(start(CameraActivity.class, toCamera), frame(120));
        // The ip from the code is carried through the camera into the crop intent.
        assertEquals(RequestAddress.urlPath, crop.getStringExtra("ip"));
        click(start(CropActivity.class, crop).findViewById(R.id.save_button));
        next(MainActivity.class);
        await(() -> received.get() != null);
        // The message that arrives is JSON whose content.img holds the photo and must be
        // non-empty.
        assertFalse(new JSONObject(received.get()).getJSONObject("content").getString("img").isEmpty());
        kiosk.closeBlocking();
    }

    @Test
    public void codeOfAnotherKindKeepsScanning() throws Exception {
        CaptureActivity scan = scanner();
        // A URL is not the expected JSON code. It is rejected with a toast, and the activity keeps
        // scanning instead of finishing.
        shadowOf(scan.camera).invokePreviewCallback(qrFrame("https://example.invalid/x"));
        assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
        shadowOf(scan.camera).invokePreviewCallback(frame(200)); // no code in the frame
        assertFalse(scan.isFinishing());
    }
}
