/*
 * Shows one page image inside a MoveImageView and outlines topic sections on it. The image comes
 * from an "imagePath" argument, which may be an http URL, an /sdcard/ or /storage/ file path, or a
 * Base64 string. onAttach stores the host activity as the message sink along with the clipboard
 * service, and onCreateView binds the views and shows the image. loadProfile then supplies the
 * topics, and loadClickArea decodes the image again from initial_imagePath and draws each
 * section's rectangle on it. showImg and loadClickArea post their image work to the activity's UI
 * thread, and taps on the image reach the host as "number" messages.
 */
package com.ralvirix.review.coreView;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.MoveImageView;
import com.ralvirix.common.SendMessageCommunitor;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.review.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WholePageFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; it receives each tapped position from move_image.
     */
    private SendMessageCommunitor sendMessage;
    private Activity activity;
    private Context context;
    private View view;

    private Bundle bundle;
    private String TAG = "WholePage";

    private TextView uriText;
    private RelativeLayout whole_all;
    private HorizontalListView hlist;

    private List<Integer> profile_id = new ArrayList<>();
    private JSONArray topics;
    /**
     * Bound in initview; every image and topic update goes to this view, so callers need
     * onCreateView to have run with non-empty arguments.
     */
    public MoveImageView move_image;
    private RelativeLayout whole;
    /**
     * bitmap holds the latest decoded image and is written by onCreateView, showImg and
     * loadClickArea; bitmapcopy is the mutable ARGB_8888 copy used only inside loadClickArea.
     */
    private Bitmap bitmap,bitmapcopy;
    /**
     * Source string that loadClickArea decodes again on each redraw; it is replaced whenever
     * showImg shows a Base64 image.
     */
    private String initial_imagePath ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.whole_page, container, false);
        context = this.getContext();
        activity = this.getActivity();
        bundle = this.getArguments();

        // With no arguments, or an empty bundle such as one cleared in onDestroy, no views are
        // bound and no image is shown, but the view is still returned.
        if (this.getArguments() != null && this.getArguments().size() != 0) {
            // Must come before showImg, which writes into move_image.
            initview();
            bundle = this.getArguments();
            String imagePath = bundle.getString("imagePath");
            initial_imagePath = imagePath;
            if (imagePath != null) {
                showImg(imagePath);
                if(initial_imagePath.startsWith("data:image"))
                    bitmap = Base64Tools.stringToBitmap(initial_imagePath);
            }
        }

        view.setClickable(true);

        return view;
    }

    /**
     * Set in onAttach and used by the uriText click handler.
     */
    ClipboardManager cm = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The host activity must implement SendMessageCommunitor, or this cast throws
        // ClassCastException.
        sendMessage = (SendMessageCommunitor) activity;
    }


    /**
     * Keeps the topic array for loadClickArea, hands it to move_image and redraws the outlines at
     * once.
     */
    public void loadProfile(JSONArray topics) {

        this.topics = topics;
        move_image.setTopics(this.topics);
        loadClickArea();

    }


    /**
     * Draws every section rectangle onto one copy of the page image. Returns silently until
     * onCreateView has set activity, or while initial_imagePath is null. Only paths starting with
     * /sdcard/ or /storage/ are read as files, and anything else is decoded as Base64.
     */
    public void loadClickArea() {
        if (null == activity)
            return;

        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setColor(getResources().getColor(R.color.textblue));

        // The closure reads initial_imagePath and topics when it runs, not when it is posted.
        activity.runOnUiThread(() -> {
            if (null == initial_imagePath)
                return;
            try {
                if(initial_imagePath.startsWith("/sdcard/") || initial_imagePath.startsWith("/storage/"))
                    bitmap = BitmapFactory.decodeFile(initial_imagePath);
                else
                    bitmap = Base64Tools.stringToBitmap(initial_imagePath);
                if (bitmap != null) {
                    // The copy is mutable so a Canvas can draw on it, and the decoded original is
                    // recycled right after to free its pixels.
                    bitmapcopy = bitmap.copy(Bitmap.Config.ARGB_8888,true);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    int imgWidth = bitmapcopy.getWidth();
                    int imgHeght = bitmapcopy.getHeight();
                    Matrix matrix = new Matrix();
                    Bitmap bMap = Bitmap.createBitmap(bitmapcopy, 0, 0, imgWidth, imgHeght, matrix, false);
                    if (bitmapcopy != null && !bitmapcopy.isRecycled()) {
                        bitmapcopy.recycle();
                        bitmapcopy = null;
                    }
                    // Each topic with a non-empty sectionloc gets its own Canvas on the same bMap,
                    // so the outlines accumulate. For sectionloc [10, 20, 110, 70], read as left,
                    // top, right, bottom, the segments run (10,20)-(110,20), (110,20)-(110,70),
                    // (110,70)-(10,70) and (10,70)-(10,20).
                    for (int i = 0; i < topics.length(); i++) {
                        JSONObject jsonObject = topics.getJSONObject(i);
                        if(jsonObject.has("sectionloc") && jsonObject.getJSONArray("sectionloc")!=null && jsonObject.getJSONArray("sectionloc").length()> 0){
                            JSONArray jsonArray = jsonObject.getJSONArray("sectionloc");

                            int leftTopx = jsonArray.getInt(0);
                            int leftTopy = jsonArray.getInt(1);
                            int rightBottomx = jsonArray.getInt(2);
                            int rightBottomy = jsonArray.getInt(3);
                            // the four edges of the section rectangle as line segments
                            float[] a = new float[]{
                                    leftTopx, leftTopy, rightBottomx, leftTopy,
                                    rightBottomx, leftTopy, rightBottomx, rightBottomy,
                                    rightBottomx, rightBottomy, leftTopx, rightBottomy,
                                    leftTopx, rightBottomy, leftTopx, leftTopy
                            };
                            Canvas mcanvas = new Canvas(bMap);
                            mcanvas.drawLines(a, paint);
                         }
                    }

                    move_image.setImageBitmap(bMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Chooses the loader by prefix: http goes to Glide, /sdcard/ and /storage/ paths are decoded
     * as files, and anything else is decoded as Base64.
     */
    public void showImg(String wholePageImg) {
        if (null == activity)
            return;
        activity.runOnUiThread(() -> {
            // Removes the current children of the whole container before the new image is shown.
            if (whole != null)
                whole.removeAllViews();
            try {
                if (wholePageImg.startsWith("http")) {
                    Glide.with(context).load(wholePageImg).centerInside().into(move_image);
                } else {
                    try {
                        if(wholePageImg.startsWith("/sdcard/") || wholePageImg.startsWith("/storage/")) {
                            bitmap = BitmapFactory.decodeFile(wholePageImg);
                            move_image.setImageBitmap(bitmap);
                        } else {
                            bitmap = Base64Tools.stringToBitmap(wholePageImg);
                            move_image.setImageBitmap(bitmap);
                            // Recorded so a later loadClickArea redraws on this image; file paths
                            // and URLs leave initial_imagePath unchanged.
                            initial_imagePath = wholePageImg;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //MoveImageView添加点击监听器
        move_image.moveImageClick(position -> sendMessage.sendMessage("number", position));
    }

    /**
     * Needs initview to have bound uriText; makes the text visible so it can be tapped and copied.
     */
    public void setUriText(String str) {
        uriText.setVisibility(View.VISIBLE);
        uriText.setText(str);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leaves the bundle empty, so a later onCreateView that reads it takes the no-arguments
        // branch.
        if(this.getArguments()!=null)
        {
            this.getArguments().clear();
        }
    }

    private void initview() {
        whole = (RelativeLayout) view.findViewById(R.id.whole);
        uriText = view.findViewById(R.id.uriText);
        uriText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the shown text to the clipboard, then shows a short popup.
                cm.setText(uriText.getText());
                ActivityUtils.popupWindow("复制成功",activity);
            }
        });
        move_image = view.findViewById(R.id.move_image);
        whole_all = view.findViewById(R.id.whole_all);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Keeps the bundle field in step with arguments set before the view is created.
        this.bundle = args;

    }
}
