/*
 * Shows a single page image in a MoveImageView, draws an outline for each topic's region on it,
 * and passes taps back to the host activity. The order of calls matters: onAttach stores the host
 * as the message receiver, and onCreateView reads the "imagePath" argument, finds the views and
 * shows the image. After that, loadProfile supplies the topic JSON and redraws the page with
 * outlines on the UI thread. The fields initial_imagePath and topics are shared between these
 * steps and hold the input for every redraw.
 */
package com.ralvirix.review;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.MoveImageView;
import com.ralvirix.common.SendMessageCommunitor;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WholePageFragment extends Fragment {

    private String TAG = "WholePage";

    private View view;
    private Context context;
    private Activity activity;
    private Bundle bundle;
    public MoveImageView move_image = null;
    private RelativeLayout whole_all;
    /**
     * Source string for the page image. loadClickArea decodes it again as Base64 on every redraw.
     */
    private String initial_imagePath;
    private Bitmap bitmap;
    private Bitmap bitmapcopy;
    private SendMessageCommunitor sendMessage;
    private HorizontalListView hlist;
    private List<Integer> profile_id = new ArrayList<>();
    /**
     * Each element must hold a "sectionloc" array of four ints: left, top, right, bottom.
     */
    private JSONArray topics;
    private RelativeLayout whole;

    //提供创建时返回视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.whole_page, container, false);
        context = this.getContext();
        activity = this.getActivity();
        bundle = getArguments();
        // Views are looked up only when arguments are present, so move_image stays null without
        // them and loadProfile cannot be used.
        if (this.getArguments()!=null && getArguments().size() != 0){
            //获取bundle中存放的数据
            initview();
            bundle = getArguments();
            initial_imagePath = bundle.getString("imagePath");
            // URL images are not shown from here.
            if (initial_imagePath!=null && !initial_imagePath.startsWith("http")) {
                showImg(initial_imagePath);
                bitmap = Base64Tools.stringToBitmap(initial_imagePath);
            }
        }
        view.setClickable(true);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SendMessageCommunitor, otherwise this cast throws
        // ClassCastException.
        sendMessage = (SendMessageCommunitor) activity;
    }

    /**
     * Needs move_image to be set, which onCreateView does only when it was given arguments.
     */
    public void loadProfile(JSONArray topics){
        this.topics = topics;
        move_image.setTopics(this.topics);
        loadClickArea();
    }

    //绘制点击域
    public void loadClickArea() {
        if (activity != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(3);
            paint.setColor(getResources().getColor(R.color.textblue));
            activity.runOnUiThread(() -> {
                if (initial_imagePath == null)
                    return;
                try {
                    bitmap = Base64Tools.stringToBitmap(initial_imagePath);
                    if (bitmap != null) {
                        //复制bitmap准备绘制点击区域
                        bitmapcopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (bitmap!=null && !bitmap.isRecycled()) {
                            //回收并且置为null
                            bitmap.recycle();
                            bitmap = null;
                        }
                        int srcWidth = bitmapcopy.getWidth();
                        int srcHeight = bitmapcopy.getHeight();
                        Matrix matrix = new Matrix();
                        Bitmap resultBitmap = Bitmap.createBitmap(bitmapcopy, 0, 0, srcWidth, srcHeight, matrix, false);
                        if (bitmapcopy != null && !bitmapcopy.isRecycled()) {
                            bitmapcopy.recycle();
                            bitmapcopy = null;
                        }
                        //按每个题目的sectionloc绘制矩形边框
                        for (int i = 0; i < topics.length(); i++) {
                            JSONObject obj = topics.getJSONObject(i);
                            JSONArray array2 = obj.getJSONArray("sectionloc");
                            int left = array2.getInt(0);
                            int top = array2.getInt(1);
                            int right = array2.getInt(2);
                            int bottom = array2.getInt(3);
                            if (!initial_imagePath.startsWith("http") && !initial_imagePath.startsWith("/sdcard/")) {
                                Canvas canvas = new Canvas(resultBitmap);
                                // The floats are read as four line segments in pairs of points.
                                // For sectionloc [10,20,110,70] this gives (10,20)-(110,20),
                                // (110,20)-(110,70), (110,70)-(10,70) and (10,70)-(10,20), which
                                // together make a closed rectangle.
                                canvas.drawLines(new float[]{left,top,right,top,right,top,right,bottom,right,bottom,left,bottom,left,bottom,left,top},paint);
                            }
                        }
                        // This is reached only when the whole loop finishes; a JSONException
                        // leaves the view showing its previous image.
                        move_image.setImageBitmap(resultBitmap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    public void showImg(String imagePath){
        if (activity != null) {
            activity.runOnUiThread(() -> {
                //首先删除所有View移除
                if (whole != null)
                    whole.removeAllViews();
                String readUrl = imagePath;
                try {
                    // The prefix picks the loader: "http" loads through Glide, "/sdcard/" decodes
                    // a local file, and anything else is treated as Base64.
                    if(readUrl.startsWith("http")) {
                        Glide.with(context).load(readUrl).centerInside().into(move_image);
                    } else if (readUrl.startsWith("/sdcard/")) {
                        bitmap = BitmapFactory.decodeFile(readUrl);
                        move_image.setImageBitmap(bitmap);
                    } else {
                        bitmap = Base64Tools.stringToBitmap(readUrl);
                        move_image.setImageBitmap(bitmap);
                        // Only Base64 input is remembered, since only that form can be redrawn
                        // with outlines.
                        initial_imagePath = readUrl;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

            //MoveImageView添加点击监听器
            move_image.moveImageClick(position -> {
                Log.e(TAG, "点的是: " + String.valueOf(position));
                sendMessage.sendMessage("number",position);
            });

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the arguments means a later onCreateView on this instance sees an empty bundle
        // and skips loading.
        if (this.getArguments()!=null)
            this.getArguments().clear(); //清空参数
    }

    private void initview() {
        whole = view.findViewById(R.id.whole);
        move_image = view.findViewById(R.id.move_image);
        whole_all = view.findViewById(R.id.whole_all);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Keeps the bundle field in step with the arguments that were last set.
        bundle = args;
    }
}
