/*
 * Shows a photographed or picked image for cropping and rotating, then passes the cropped result
 * to the next step of the app. initView loads the source bitmap from a file path or from the
 * shared CameraImage store, caps its width at the screen width and displays it. The three buttons
 * rotate the image, ask before returning to the camera, or crop it and call save. save stores the
 * crop back into CameraImage, then uses the intent extras flag and gotoType and the AndroidConfig
 * settings to upload it, change the user's head portrait, or open the next activity and finish.
 * The field bitmap keeps the width-capped original, so every rotation starts from it, while
 * selectBitmap holds what is shown.
 */
package com.ralvirix.review.crop;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewAssemblyWebSocket;
import com.ralvirix.review.crop.view.CropImageView;
import com.ralvirix.review.crop.view.PolygonView;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.exercise.AnswerQuestionActivity;
import com.ralvirix.review.solve.SolveWebSocket;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own IScanner; both callbacks only write the Uri to the log.
 */
public class CropActivity extends AppCompatActivity implements ComponentCallbacks2, IScanner {

    private final String TAG = CropActivity.class.getSimpleName();
    private IScanner scanner;
    private PolygonView polygonView;
    private ImageView saveButton, rotateButton, cancelSaveButton;
    private Context context;
    /**
     * selectBitmap is the loaded source and later the rotated image on screen; bitmap is the
     * width-capped copy that rotations are computed from.
     */
    private Bitmap selectBitmap, bitmap;
    private CropImageView cropImageView;
    private String imagePath2 = null, userId;
    /**
     * Copy of the "flag" extra, read in onCreate; the values "3", "4" and "5" choose branches in
     * save and in the back dialog.
     */
    private String flag = "";
    private String type;
    private List<Bitmap> firstBitmap = new ArrayList<>();
    private Dialog dialog;
    /**
     * Absolute rotation applied to bitmap, stepping 90, 180, 270, 360 and then back to 90.
     */
    private float degrees = 0;


    private String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.hideNavKey(getWindow());
        setContentView(R.layout.activity_crop);
        ActivityCollector.addActivity(this);
        // This context is what the UserCommon lookups and TalkingData events below receive.
        context = getBaseContext();
        // initView runs before flag and type are assigned, which is why it reads the "flag" extra
        // straight from the intent instead of the field.
        initView();
        flag = getIntent().getStringExtra("flag");
        type = getIntent().getStringExtra("type");
    }

    private void initView() {
       String imagePath = getIntent().getStringExtra("imagePath");
        // An empty path means the image is kept in memory by CameraImage rather than stored in a
        // file.
        if ("".equals(imagePath)) {
            if (getIntent().hasExtra("type")) {
                // Flag "5" takes the string list stored under the "textkey" extra and decodes its
                // first Base64 entry; other flags use the camera's second bitmap.
                if ("5".equals(getIntent().getStringExtra("flag"))) {
                    //作业流程拍照数据
                    List<String> stringList = (List<String>) CameraImage.getClassworkBitmap().get(getIntent().getStringExtra("textkey"));

                    selectBitmap= Base64Tools.stringToBitmap(stringList.get(0));
                } else {
                    selectBitmap = CameraImage.getCamera2Bitmap();
                }
            }
        } else {
            selectBitmap = BitmapFactory.decodeFile(imagePath);
        }
        // Both fields point to the same bitmap until the scaling below replaces bitmap with a
        // smaller copy.
        bitmap = selectBitmap;

        cropImageView = findViewById(R.id.cropImageView);
        polygonView = findViewById(R.id.polygonView);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        //宽度超过设备宽度时等比压缩成设备宽度
        if (bitmap.getWidth() > screenWidth) {
            // Multiplying before dividing keeps integer precision; e.g. 2160x3840 on a
            // 1080-pixel-wide screen gives 3840*1080/2160 = 1920.
            int screenHeight = bitmap.getHeight() * screenWidth / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
        }

        cropImageView.setImageBitmap(bitmap);

        saveButton = findViewById(R.id.save_button);
        cancelSaveButton = findViewById(R.id.cancle_save_button);
        rotateButton = findViewById(R.id.rotate_button);

        saveButton.setOnClickListener(onClickListener);
        cancelSaveButton.setOnClickListener(onClickListener);
        rotateButton.setOnClickListener(onClickListener);
    }

    /**
     * 设置并产生顶点
     */
    private void setBitmap(Bitmap bitmap, int screenWidth, int screenHeight) {
        // Places the polygon overlay at the computed corners, makes it visible and centres it at
        // the given size.
        Map<Integer, PointF> pointFMap = getEdgePoints(bitmap);
        polygonView.setPoints(pointFMap);
        polygonView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
    }

    /**
     * 初始化定位轮廓边缘
     */
    private Map<Integer, PointF> getEdgePoints(Bitmap tempBitmap) {
        // Raw corner guesses are ordered by the polygon view and replaced by the full image
        // outline when the view rejects their shape.
        List<PointF> pointFS = getContourEdgePoints(tempBitmap);
        Map<Integer, PointF> orderedPoints = orderedValidEdgePoints(tempBitmap, pointFS);
        return orderedPoints;
    }

    private List<PointF> getContourEdgePoints(Bitmap tempBitmap) {
        List<PointF> pointFS  = new ArrayList<PointF>();
        try {
            // The "papers" extra is a JSON array whose first element carries four "textloc" points
            // in a coordinate space of size "weight" by "height".
            String papers = getIntent().getStringExtra("papers");
            if(papers!=null && !"".equals(papers)){
                JSONArray paperJson = new JSONArray(getIntent().getStringExtra("papers"));
                if (paperJson.length() > 0) {
                    JSONObject jsonObject = paperJson.getJSONObject(0);//第一个标识
                    JSONArray textLoc = jsonObject.getJSONArray("textloc");
                    int width = tempBitmap.getWidth();
                    int height = tempBitmap.getHeight();
                    // Read as ints but kept as floats, so the divisions below are done in floating
                    // point.
                    float weight = jsonObject.getInt("weight");
                    float height2 = jsonObject.getInt("height");

                    // Maps a point into bitmap pixels, e.g. x 500 in a weight of 1000 on a
                    // 1080-wide bitmap gives 500*1080/1000 = 540.
                    float p1X = textLoc.getJSONArray(0).getInt(0) * width / weight;
                    float p1Y = textLoc.getJSONArray(0).getInt(1) * height / height2;

                    float p2X = textLoc.getJSONArray(1).getInt(0) * width / weight;
                    float p2Y = textLoc.getJSONArray(1).getInt(1) * height / height2;

                    float p3X = textLoc.getJSONArray(2).getInt(0) * width / weight;
                    float p3Y = textLoc.getJSONArray(2).getInt(1) * height / height2;

                    float p4X = textLoc.getJSONArray(3).getInt(0) * width / weight;
                    float p4Y = textLoc.getJSONArray(3).getInt(1) * height / height2;

                    pointFS.add(new PointF(p1X, p1Y));
                    pointFS.add(new PointF(p2X, p2Y));
                    pointFS.add(new PointF(p3X, p3Y));
                    pointFS.add(new PointF(p4X, p4Y));
                }
            }else{
                // Without paper data the corners sit a quarter of the way in from each edge, e.g.
                // 270 and 810 for a width of 1080; the order is top-left, top-right, bottom-left,
                // bottom-right.
                pointFS.add(new PointF(tempBitmap.getWidth()/4, tempBitmap.getHeight()/4));
                pointFS.add(new PointF((tempBitmap.getWidth()/4)*3, tempBitmap.getHeight()/4));
                pointFS.add(new PointF(tempBitmap.getWidth()/4, (tempBitmap.getHeight()/4)*3));
                pointFS.add(new PointF((tempBitmap.getWidth()/4)*3, (tempBitmap.getHeight()/4)*3));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pointFS;
    }

    /**
     * 创建描边点
     *
     * @param tempBitmap 原始图像
     */
    private Map<Integer, PointF> getOutlinePoints(Bitmap tempBitmap) {
        // Corners of the whole image, keyed 0 to 3 in the same order as the default quarter
        // points.
        Map<Integer, PointF> outlinePoints = new HashMap<>();
        outlinePoints.put(0, new PointF(0, 0));
        outlinePoints.put(1, new PointF(tempBitmap.getWidth(), 0));
        outlinePoints.put(2, new PointF(0, tempBitmap.getHeight()));
        outlinePoints.put(3, new PointF(tempBitmap.getWidth(), tempBitmap.getHeight()));
        return outlinePoints;
    }

    /**
     * 排列并校验顶点有效性
     */
    private Map<Integer, PointF> orderedValidEdgePoints(Bitmap tempBitmap, List<PointF> pointFList) {
        Map<Integer, PointF> pointFMap = polygonView.getOrderedPoints(pointFList);
        // Falls back to the full image outline so the overlay always gets four corners.
        if (!polygonView.isValidShape(pointFMap)) {
            pointFMap = getOutlinePoints(tempBitmap);
        }
        return pointFMap;
    }

    private void setSections() {
        try {
            // Sends the crop view the bounding box of the first paper's four "textloc" points,
            // left, top, right and bottom, taken unscaled in the paper's own coordinates.
            String papers = getIntent().getStringExtra("papers");
            if(papers!=null && !"".equals(papers)){
                JSONArray paperJson = new JSONArray(getIntent().getStringExtra("papers"));
                if (paperJson.length() > 0) {
                    JSONObject jsonObject = paperJson.getJSONObject(0);//第一个标识
                    JSONArray textLoc = jsonObject.getJSONArray("textloc");
                    JSONArray sections = new JSONArray();

                    int p1X = textLoc.getJSONArray(0).getInt(0);
                    int p1Y = textLoc.getJSONArray(0).getInt(1);

                    int p2X = textLoc.getJSONArray(1).getInt(0);
                    int p2Y = textLoc.getJSONArray(1).getInt(1);

                    int p3X = textLoc.getJSONArray(2).getInt(0);
                    int p3Y = textLoc.getJSONArray(2).getInt(1);

                    int p4X = textLoc.getJSONArray(3).getInt(0);
                    int p4Y = textLoc.getJSONArray(3).getInt(1);

                    // e.g. points (100,50), (900,60), (90,1200) and (910,1190) give left 90, top
                    // 50, right 910 and bottom 1200.
                    sections.put(Math.min(Math.min(p1X, p2X), Math.min(p3X, p4X)));//left
                    sections.put(Math.min(Math.min(p1Y, p2Y), Math.min(p3Y, p4Y)));//top
                    sections.put(Math.max(Math.max(p1X, p2X), Math.max(p3X, p4X)));//right
                    sections.put(Math.max(Math.max(p1Y, p2Y), Math.max(p3Y, p4Y)));//bottom
                    // The coordinate space's weight and height follow, so the array always holds
                    // six values in this order.
                    sections.put(jsonObject.getInt("weight"));
                    sections.put(jsonObject.getInt("height"));
                    cropImageView.setSections(sections);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBitmapSelect(Uri uri) {
        // Only logs; no other handling is done for either callback.
        Log.e("onBitmapSelect: ", uri.toString());
    }

    @Override
    public void onScanFinish(Uri uri) {
        Log.e("onBitmapSelect: ", uri.toString());
    }

    /**
     * 保存图片
     *
     * @param srcbitmap 图片
     */

    private void save(Bitmap srcbitmap) {
        // The local copy shadows the field, so the thread below uploads the cropped image and not
        // the screen-sized original.
        Bitmap bitmap = srcbitmap;
        // Classwork photos are stored as a single-line Base64 string under their text key; other
        // flows store the makePhone result as the second crop bitmap.
        if ("5".equals(flag)) {
            CameraImage.setClassworkBitmap(getIntent().getStringExtra("textkey"),
                    //对整张图像压缩
                    Base64Tools.bitmapToBase64(bitmap).replaceAll("\\n", ""));
        } else {
            //设置第二张图像
            CameraImage.setCrop2Bitmap(CameraImage.makePhone(bitmap));
        }

        Intent intent = null;
        final Map<String, Object> map = new HashMap<>();
        // Parameter map sent with each TalkingData event in this method.
        map.put("userid", UserCommon.getUserId(context));
        // A QR code flow uploads the crop to the address from the "ip" extra and goes straight on
        // to MainActivity.
        if ("qrcode".equals(getIntent().getStringExtra("gotoType"))) {
            intent = new Intent(getApplicationContext(), MainActivity.class);

            // The upload runs on its own thread and the activity switch below does not wait for
            // it; the reply is only logged.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        TalkingDataSDK.onEvent(context, "进入扫描上传图片功能", map);
                        final String url = getIntent().getStringExtra("ip");
                        //生成json消息
                        JSONObject json = new JSONObject();
                        json.put("cmd", "userUploadImg");
                        json.put("img", Base64Tools.bitmapToBase64(bitmap));
                        json.put("uuid", getIntent().getStringExtra("uuid"));
                        json.put("userid", getIntent().getStringExtra("userid"));
                        // Wraps the command body in the app's message header before it is posted.
                        JSONObject jsonObject = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", json);
                        HttpCommunication.postBody(url, "/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), jsonObject.toString(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e("onFailure: ", "发送失败");
                            }

                            @Override
                            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                                final String returnValue = response.body().string();
                                Log.e("onResponse: ", returnValue);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            startActivity(intent);
            finish();
        } else {
            // Classwork returns to its caller, which can read the image stored above under the
            // text key.
            if ("5".equals(flag)) {
                finish();

            } else if ("3".equals(flag)) {
                // Depends on setCrop2Bitmap having run above, because the upload reads the first
                // bitmap back from CameraImage.
                gotoHeadProtrait();
            } else if (!AndroidConfig.oneOrTwo) {
                intent = new Intent(getApplicationContext(), CameraActivity.class);
                intent.putExtra("number", "two");
                startActivity(intent);
                finish();
            } else {
                // Flag "4" returns to the exercise with its extras passed through and haveImg set;
                // otherwise AndroidConfig.processType chooses the solve or the correction view.
                if ("4".equals(flag)) {
                    TalkingDataSDK.onEvent(context, "进入练习题拍照上传功能", map);
                    intent = new Intent(getApplicationContext(), AnswerQuestionActivity.class);
                    intent.putExtra("exerciselength", getIntent().getStringExtra("exerciselength"));
                    intent.putExtra("index", getIntent().getStringExtra("index"));
                    intent.putExtra("exercisetext", getIntent().getStringExtra("exercisetext"));
                    intent.putExtra("exercisefigure", getIntent().getStringExtra("exercisefigure"));
                    intent.putExtra("userid", getIntent().getStringExtra("userid"));
                    intent.putExtra("haveImg", true);
                    intent.putExtra("sessionid", getIntent().getStringExtra("sessionid"));
                    intent.putExtra("isNext", getIntent().getStringExtra("isNext"));
                    intent.putExtra("kguri", getIntent().getStringExtra("kguri"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if ("subTypeSolve".equals(AndroidConfig.processType)) {
                    TalkingDataSDK.onEvent(context, "进入解题流程", map);
                    intent = new Intent(getApplicationContext(), SolveWebSocket.class);

                } else if ("subTypeCorrect".equals(AndroidConfig.processType) || "subTypeAnalysis".equals(AndroidConfig.processType)) {
                    TalkingDataSDK.onEvent(context, "进入批改流程", map);
                    intent = new Intent(getApplicationContext(), ViewAssemblyWebSocket.class);
                }


                intent.putExtra("requestType", "camera");
                if ("camera".equals(type)) {
                    String angle = getIntent().getStringExtra("angle");

                    Log.e(TAG, String.valueOf(angle));
                    int anInt = Integer.valueOf(angle);
                    Matrix matrix = new Matrix();
                    Log.e(TAG, "裁剪偏移角度："+anInt);
                    if (90 == anInt) {
                        matrix.setRotate(anInt);
                    } else if (180 == anInt) {
                        matrix.setRotate(anInt);
                    } else if (270 == anInt) {
                        matrix.setRotate(anInt);
                    }

                }
                // Each branch that opens a new screen also finishes this one, so no crop screen
                // stays on the back stack.
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * 上传修改后的用户头像
     */
    private void gotoHeadProtrait() {
        // Uploads the first stored crop as the user's new head portrait and saves the returned
        // value into the locally stored user info.
        JSONObject jsonObject2 = new JSONObject();
        JSONObject jsonObject = UserCommon.getUserInfo(context);
        List<Bitmap> bitmapData = CameraImage.getCrop2Bitmap();
        try {
            // Without stored user info, userId keeps its earlier value, which starts as null.
            if (jsonObject != null) {
                userId = jsonObject.getString("userId");
            }
            jsonObject2.put("cmd", "userInfo");
            jsonObject2.put("userid", userId);
            jsonObject2.put("type", "changeHeadPortraitByUser");
            jsonObject2.put("headPortrait", Base64Tools.bitmapToBase64(bitmapData.get(0)).replaceAll("\\n", ""));

            JSONObject jsonObject1 = MathMsgHeadUtils.createAppMsg(userId, "", "GeneralAddvalue", "", jsonObject2);

            // The request runs asynchronously; the results are handled in OkHttp's callback, not
            // on the calling thread.
            HttpCommunication.postBody("/app/mathAppCenterApi", jsonObject1.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure: ", "失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String backStr = response.body().string();
                    try {
                        JSONObject resultJson = new JSONObject(backStr);
                        // Success requires a "resultcode" of exactly the string "200".
                        if (resultJson.has("resultcode") && "200".equals(resultJson.getString("resultcode"))) {

                            JSONObject object = resultJson.getJSONObject("content");
                            // Updates the user info already loaded, so other stored fields are
                            // written back unchanged.
                            jsonObject.put("headPortrait", object.getString("data"));
                            UserCommon.addUserInfo(context, jsonObject.toString());
                            // Shared camera data is cleared only after a successful change.
                            CameraImage.destroyData();
                        } else {
                            ActivityUtils.popupWindow("修改头像失败", CropActivity.this);
                        }
                        // The activity finishes on success and on an error code alike; the failure
                        // popup is the only sign of a failure.
                        CropActivity.this.finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ActivityUtils.popupWindow("修改头像失败", CropActivity.this);
                        CropActivity.this.finish();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAlterDialog() {
        // Posting to the UI thread lets the dialog be built even when this method is called from
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog = new Dialog(CropActivity.this, R.style.mydialog);
                // Not cancelable, so the dialog closes only through its two buttons.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_hint);
                TextView content = dialog.findViewById(R.id.dialogText);
                TextView button_one = dialog.findViewById(R.id.text_one);
                TextView button_two = dialog.findViewById(R.id.text_two);
                content.setText("确认返回吗？");
                button_one.setText("取消");
                button_two.setText("确认返回");
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        switch (id) {
                            case R.id.btn_one:
                                dialog.dismiss();
                                break;
                            case R.id.btn_two:
                                dialog.dismiss();
                                //本地相册返回
                                if ("3".equals(flag) && "album".equals(type)) {
                                    finish();
                                    return;
                                }
                                // A "number" extra marks a second shot, so the camera is reopened
                                // with that number and the same uuid and flag.
                                if (getIntent().getStringExtra("number") != null) {
                                    //二次拍照处理
                                    Intent intent = new Intent(CropActivity.this, CameraActivity.class);
                                    String fl = getIntent().getStringExtra("flag");
                                    intent.putExtra("uuid", getIntent().getStringExtra("uuid"));
                                    intent.putExtra("flag", fl);
                                    intent.putExtra("number", getIntent().getStringExtra("number"));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(CropActivity.this, CameraActivity.class);
                                    String fl = getIntent().getStringExtra("flag");
                                    intent.putExtra("uuid", getIntent().getStringExtra("uuid"));
                                    intent.putExtra("flag", fl);
                                    // The exercise flow needs its extras passed back to the camera
                                    // so it can return to the same question afterwards.
                                    if ("4".equals(fl)) {
                                        intent.putExtra("exerciselength", getIntent().getStringExtra("exerciselength"));
                                        intent.putExtra("index", getIntent().getStringExtra("index"));
                                        intent.putExtra("exercisetext", getIntent().getStringExtra("exercisetext"));
                                        intent.putExtra("exercisefigure", getIntent().getStringExtra("exercisefigure"));
                                        intent.putExtra("userid", getIntent().getStringExtra("userid"));
                                        intent.putExtra("sessionid", getIntent().getStringExtra("sessionid"));
                                        intent.putExtra("isNext", getIntent().getStringExtra("isNext"));
                                        intent.putExtra("kguri", getIntent().getStringExtra("kguri"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                                break;
                        }

                    }
                };

                // Listeners go on the btn_one and btn_two views, while the labels above are set on
                // text_one and text_two.
                dialog.findViewById(R.id.btn_one).setOnClickListener(clickListener);
                dialog.findViewById(R.id.btn_two).setOnClickListener(clickListener);
                dialog.show();
            }
        });
    }

    /**
     * 返回上一界面处理
     */
    private void goBack() {
        // Going back always asks first; the dialog decides where to go.
        showAlterDialog();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("a Test is onNewIntent().............");
        super.onNewIntent(intent);
        // A new intent carrying FLAG_ACTIVITY_CLEAR_TOP closes this activity instead of reusing
        // it.
        int mask = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        if ((intent.getFlags() & mask) != 0) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling the superclass, so this activity's default
        // key handling is never reached.
        return false;
    }


    /**
     * Scales both axes by sale and rotates by degrees about the image centre; createBitmap sizes
     * the result to fit the transformed bounds.
     */
    private Bitmap resizeBitmap(Bitmap bm, float sale, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postScale(sale, sale); //长和宽放大缩小的比例
        matrix.postRotate(degrees,bm.getWidth()/2,bm.getHeight()/2);
        Bitmap resizeBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return resizeBitmap;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.save_button:
                    // isFastClick filters quick repeated taps, so one crop is saved only once.
                    if (!ActivityUtils.isFastClick()) {
                        Bitmap croppedImage = cropImageView.getCroppedImage();
                        save(croppedImage);
                    }
                    break;

                case R.id.cancle_save_button:
                    goBack();
                    break;
                case R.id.rotate_button:
                    // The reset comes before the increment, so the angle after 360 is 90 and never
                    // 450.
                    if (degrees >= 360){
                        degrees = 0;
                    }
                    degrees += 90;
                    // Both axes use the view's width-to-height ratio, e.g. 1080/1600 = 0.675.
                    float scale = (float) cropImageView.getWidth() / cropImageView.getHeight();
                    // Always transforms the unrotated bitmap with the absolute angle, so rotations
                    // do not accumulate scaling or rounding.
                    selectBitmap = resizeBitmap(bitmap, scale, degrees);
                    cropImageView.setImageBitmap(selectBitmap);
                    break;
            }
        }
    };
}
