/*
 * Scans for the kiosk's QR code. Once the permission is held, the camera opens on resume with a
 * callback on every preview frame, and the preview starts when both the camera and the surface
 * exist. Each frame's luminance goes to a QR reader; frames without a code are skipped, and the
 * first code that parses as JSON with ip, uuid and userid starts CameraActivity with those extras
 * and closes this screen. Pausing removes the callback and releases the camera.
 */
package com.ralvirix.review.pingceji.qrCode.QRActivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralvirix.common.ActivityCollector;
import com.ralvirix.review.R;
import com.ralvirix.review.customCamera.CameraActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's QR scanner: decodes the kiosk's code ({"uuid","userid","ip"}) in the camera's
 * preview frames and goes on to the camera with gotoType "qrcode", so that CropActivity uploads
 * the photo (userUploadImg) to that address for that kiosk socket.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Matches the permission answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 2;
    /** The open camera (null while paused). */
    Camera camera;
    private boolean surfaceReady;
    private SurfaceView preview;
    /**
     * One reader serves every frame and is reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * The last text that was not valid kiosk JSON, kept so its toast shows once rather than on
     * every frame.
     */
    private String lastBadText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ActivityCollector.addActivity(this);
        preview = findViewById(R.id.capture_preview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.capture_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.capture_hint)).setText("将二维码放入框内，即可自动扫描");
    }

    /** The camera permission was refused; it is not asked for again on this screen. */
    private boolean cameraDenied;

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // After a refusal, the resume that follows the permission dialog does not ask again.
            if (!cameraDenied) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (requestCode == REQUEST_CAMERA) {
            cameraDenied = true;
        }
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fixed quarter turn for the portrait preview; decoding uses the unturned frame, which a
        // QR reader handles in any orientation.
        camera.setDisplayOrientation(90);
        // Unlike a one-shot callback, this delivers every frame until it is cleared.
        camera.setPreviewCallback((data, cam) -> onFrame(data, cam));
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Cleared before release, so no frame is delivered for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private void onFrame(byte[] data, Camera cam) {
        // Frames can still arrive after finish() follows a match and before onPause; dropping them
        // starts CameraActivity only once.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Only the Y plane, the first width*height bytes, is needed, e.g. 307200 for 640x480.
        if (data == null || data.length < size.width * size.height) {
            return;
        }
        String text;
        try {
            // The source covers the whole frame (left 0, top 0, full width and height), not
            // mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            text = result.getText();
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            // Runs on both outcomes, clearing the reader's state before the next frame.
            reader.reset();
        }
        try {
            // getString throws JSONException for a missing key, so text that is not JSON and JSON
            // lacking any of the three keys both go to the catch.
            JSONObject json = new JSONObject(text);
            // Only these extras are sent: without a number extra CameraActivity starts a new
            // session, and gotoType hides its page-mode button.
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("gotoType", "qrcode");
            intent.putExtra("ip", json.getString("ip"));
            intent.putExtra("uuid", json.getString("uuid"));
            intent.putExtra("userid", json.getString("userid"));
            startActivity(intent);
            finish();
        } catch (JSONException e) {
            // The same bad code seen frame after frame shows one toast; a different one shows its
            // own.
            if (!text.equals(lastBadText)) {
                lastBadText = text;
                Toast.makeText(this, "无法识别的二维码", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
