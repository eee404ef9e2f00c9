/*
 * Runs the camera screen's lifecycle: the camera is opened on resume once the permission is held,
 * its preview starts only when both the camera and the surface exist, and it is released on pause.
 * A shutter press takes the next preview frame, converts it from NV21, turns it by angle and
 * stores it in CameraImage; an album pick is resolved to a file path instead. Both paths end in
 * gotoCrop, which forwards the incoming extras and closes this screen. AndroidConfig.oneOrTwo and
 * CameraImage's crop list live outside this activity and are reset here when a session starts or
 * is left.
 */
package com.ralvirix.review.customCamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.exampleListView.ExampleImg;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.review.R;
import com.ralvirix.review.crop.CropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo entry of every photo job: takes a shot with the device camera (the next preview frame)
 * or picks one from the album, and hands it to CropActivity with every extra its caller passed.
 * Mode: flag (none = correct/solve/analysis by AndroidConfig.processType, "2" retake, "3" avatar,
 * "4" exercise answer, "5" classwork under textkey), gotoType "qrcode" (upload to the kiosk),
 * number "two" (a further page of a multi-page session, AndroidConfig.oneOrTwo == false).
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * REQUEST_ALBUM matches the pick result in onActivityResult, REQUEST_CAMERA the permission
     * answer.
     */
    private static final int REQUEST_ALBUM = 1;
    private static final int REQUEST_CAMERA = 2;

    /** The open camera (null while paused or when none could be opened). */
    Camera camera;
    private boolean surfaceReady;
    /** The camera permission was refused; it is not asked for again on this screen. */
    private boolean cameraDenied;
    /** Degrees the frame is turned so that it stands as the screen shows it. */
    private int angle;
    private SurfaceView preview;
    private TextView camera_mode, camera_finish;
    private String flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ActivityCollector.addActivity(this);
        flag = getIntent().getStringExtra("flag");
        if (getIntent().getStringExtra("number") == null) {
            // A new session: one page, and no crops left over from an earlier one.
            AndroidConfig.oneOrTwo = true;
            // Classwork (flag "5") keeps the crop list, since its photo goes to CameraImage's
            // classwork store instead.
            if (!"5".equals(flag)) {
                CameraImage.getCrop2Bitmap().clear();
            }
        }
        preview = findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.camera_shutter).setOnClickListener(onClickListener);
        findViewById(R.id.camera_album).setOnClickListener(onClickListener);
        findViewById(R.id.camera_back).setOnClickListener(onClickListener);
        camera_mode = findViewById(R.id.camera_mode);
        camera_mode.setOnClickListener(onClickListener);
        camera_finish = findViewById(R.id.camera_finish);
        camera_finish.setOnClickListener(onClickListener);
        // Several pages only make sense for a correction or an exam analysis.
        boolean pages = (flag == null || "2".equals(flag)) && getIntent().getStringExtra("gotoType") == null
                && !"subTypeSolve".equals(AndroidConfig.processType);
        camera_mode.setVisibility(pages ? View.VISIBLE : View.GONE);
        // Called after both TextViews are found, since showMode writes to them.
        showMode();

        List<ExampleImg> examples = new ArrayList<>();
        examples.add(new ExampleImg(R.drawable.camera_example_1));
        examples.add(new ExampleImg(R.drawable.camera_example_2));
        examples.add(new ExampleImg(R.drawable.camera_example_3));
        HorizontalListView exampleList = findViewById(R.id.example_list);
        exampleList.setAdapter(new HorizontalAdapter(examples, this));
    }

    private void showMode() {
        camera_mode.setText(AndroidConfig.oneOrTwo ? "单页" : "多页");
        // The finish button shows only in multi-page mode with at least one stored crop, and its
        // label carries the count, e.g. two crops give a count of 2.
        int n = CameraImage.getCrop2Bitmap().size();
        if (!AndroidConfig.oneOrTwo && n > 0) {
            camera_finish.setText("完成(" + n + ")");
            camera_finish.setVisibility(View.VISIBLE);
        } else {
            camera_finish.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // After a refusal, the resume that follows the permission dialog does not ask again,
            // and the screen stays without a camera.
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
        // Only the first result is read, as only one permission is requested; an empty result
        // counts as a refusal.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (requestCode == REQUEST_CAMERA) {
            cameraDenied = true;
        }
    }

    private void openCamera() {
        // Already open: both onResume and the permission answer can call this.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera is busy or unavailable; both end in the toast.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // With no camera listed, info.orientation stays 0.
        if (Camera.getNumberOfCameras() > 0) {
            Camera.getCameraInfo(0, info);
        }
        // getRotation gives 0 to 3 quarter turns, so rotation is 0, 90, 180 or 270 degrees.
        int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Adding 360 keeps the difference non-negative before the modulo; e.g. a sensor
        // orientation of 90 gives 90 in portrait and (90 - 90 + 360) % 360 = 0 with the screen
        // turned 90.
        angle = (info.orientation - rotation + 360) % 360;
        camera.setDisplayOrientation(angle);
        // If the surface is not created yet, surfaceCreated starts the preview instead.
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // Needs a created surface; a failure here only leaves the screen without a preview.
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing frees the camera for other apps; null lets the next onResume open it again and
        // makes the shutter show the toast meanwhile.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Covers the case where the camera opens after the surface.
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
        // The preview is not restarted until a new surface is created.
        surfaceReady = false;
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.camera_shutter) {
                // With no open camera (refused, busy or paused) the shutter only shows the toast.
                if (camera == null) {
                    Toast.makeText(CameraActivity.this, "无法打开相机", Toast.LENGTH_SHORT).show();
                } else {
                    // The photo is the next frame the camera delivers.
                    camera.setOneShotPreviewCallback((data, cam) -> onFrame(data, cam));
                }
            } else if (id == R.id.camera_album) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picked Uri comes back in onActivityResult under REQUEST_ALBUM.
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_ALBUM);
            } else if (id == R.id.camera_mode) {
                // Flips the shared mode; the crop list is kept, so switching back and forth loses
                // no pages.
                AndroidConfig.oneOrTwo = !AndroidConfig.oneOrTwo;
                showMode();
            } else if (id == R.id.camera_finish) {
                // Leaves for the multi-page result with the crops still in CameraImage.
                startActivity(new Intent(CameraActivity.this, MulCorrectResult.class));
                finish();
            } else if (id == R.id.camera_back) {
                goBack();
            }
        }
    };

    private void onFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // NV21 carries width*height luma bytes plus half as many chroma bytes, e.g. 640x480 needs
        // 460800; a shorter buffer is dropped and no photo is taken.
        if (data == null || data.length < size.width * size.height * 3 / 2) {
            return;
        }
        Bitmap bitmap = nv21ToBitmap(data, size.width, size.height);
        // createBitmap with a rotation matrix builds a turned copy; at 90 or 270 width and height
        // swap.
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // Classwork keeps the photo as Base64 text keyed by textkey, with newlines removed; any
        // other mode stores the Bitmap itself.
        if ("5".equals(flag)) {
            CameraImage.setClassworkBitmap(getIntent().getStringExtra("textkey"),
                    Base64Tools.bitmapToBase64(bitmap).replaceAll("\\n", ""));
        } else {
            CameraImage.setCamera2Bitmap(bitmap);
        }
        // The image travels through CameraImage, not a file, so the path is empty.
        gotoCrop("", "camera");
    }

    /** NV21 (the camera's default preview format) to an ARGB bitmap. */
    static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        // One opaque ARGB int per pixel, row by row.
        int[] argb = new int[width * height];
        int frame = width * height;
        for (int j = 0; j < height; j++) {
            // The interleaved chroma plane follows the frame's luma bytes; each chroma row serves
            // two image rows, so row j reads chroma row j>>1.
            int uvp = frame + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = (0xff & data[j * width + i]);
                // i & ~1 rounds down to even: pixels 2m and 2m+1 share one V,U pair, V first as
                // NV21 orders it; e.g. width 640 and height 480, pixel (5,3) reads k = 307200 +
                // 640 + 4.
                int k = uvp + (i & ~1);
                int v = (0xff & data[k]) - 128;
                int u = (0xff & data[k + 1]) - 128;
                // Chroma is centred on 128; e.g. y 100 with u = v = 0 gives grey 100,100,100,
                // while y 200 and v 60 gives r = 200 + 84 = 284, clamped to 255.
                int r = clamp(y + (int) (1.402f * v));
                int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                int b = clamp(y + (int) (1.772f * u));
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        // Keeps a channel in 0 to 255 when the conversion overshoots or undershoots.
        return c < 0 ? 0 : Math.min(c, 255);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a Uri, is ignored silently.
        if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = albumPath(data.getData());
            if (path != null) {
                gotoCrop(path, "album");
            } else {
                Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** A file path for the picked image: a file Uri's own path, else a copy in the cache folder. */
    private String albumPath(Uri uri) {
        // A file Uri already names a path, so no copy is made.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Always the same name, so each pick overwrites the previous copy.
        File file = new File(getCacheDir(), "album.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end; both streams close on every way out of the try.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void gotoCrop(String imagePath, String type) {
        Intent intent = new Intent(getApplicationContext(), CropActivity.class);
        // flag, textkey, number, the exercise extras and the QR extras go on unchanged.
        intent.putExtras(getIntent());
        // Put after putExtras, so these three override any incoming extras of the same name.
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("type", type);
        // angle goes as a String, for the camera and the album path alike.
        intent.putExtra("angle", String.valueOf(angle));
        startActivity(intent);
        finish();
    }

    private void goBack() {
        // Mirrors the new-session reset in onCreate, so the next visit starts in single-page mode
        // with no leftover crops.
        AndroidConfig.oneOrTwo = true;
        if (!"5".equals(flag)) {
            CameraImage.getCrop2Bitmap().clear();
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 acts once for a held key; returning true stops the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
