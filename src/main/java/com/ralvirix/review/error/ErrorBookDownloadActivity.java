/*
 * Builds one shareable image of the error-book entries passed in the "data" intent extra and shows
 * it in an ImageView. getRecyclerItemsToBitmap inflates the list row layout for every entry, fills
 * it by hand, lays it out at screen width and takes its drawing cache. It then stacks all these
 * snapshots under a title strip on one white bitmap. Toggle buttons edit errorShowList, and each
 * toggle, like each network picture that finishes loading, rebuilds the whole image. The share
 * buttons pass a copy of the finished image to WeChatShareUtils, using the Constant.iwxapi object
 * that regToWX set up.
 */
package com.ralvirix.review.error;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.wxapi.bean.Constant;
import com.ralvirix.review.wxapi.utils.WeChatShareUtils;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.lanmerex.mathkeyboard.utils.DisplayUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorBookDownloadActivity extends AppCompatActivity {

    private RelativeLayout error_download_back;
    /**
     * getRecyclerItemsToBitmap reassigns these row views for each inflated row, so outside it they
     * refer to the last row drawn.
     */
    private TextView error_download_title, error_question_time,
            error_download_time, masteryText, knowledgeModuleText, errorSourceText, errorReasonText;

    private RelativeLayout answer_area;

    private ImageView error_book_img, error_download_answer_img, error_download_question_img, error_download_label_img;

    private TextView error_download_label_text, error_download_question_text, error_download_answer_text;

    private RelativeLayout error_book_img_area;

    private LinearLayout error_download_label, error_download_question, error_download_answer, error_label, wechat, tencent;
    private RelativeLayout mastery;
    private ListView  error_download_content_listview;
    private Context context;
    private RelativeLayout error_download_img_title;
    private ErrorBookAdapter errorBookAdapter;
    /**
     * One listener serves every clickable view on this screen and branches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            WeChatShareUtils weChatShareUtils;
            switch (v.getId())
            {
                case R.id.error_download_back:
                    finish();
                    break;
                case R.id.wechat:
                case R.id.tencent:
                    // Both share buttons take this same path, which reads Constant.iwxapi as set
                    // by regToWX during onCreate.
                    weChatShareUtils = new WeChatShareUtils(Constant.iwxapi, context);
                    if(weChatShareUtils.isSupportWX()){
                        // The copy is mutable ARGB_8888 and is recycled right after sharePic
                        // returns, so the displayed shareBitmap itself stays intact.
                        Bitmap bitmap = shareBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        boolean sharePic = weChatShareUtils.sharePic(bitmap, 0);
                        bitmap.recycle();
                        if(sharePic){
                            // The share is recorded with the user id only when sharePic reports
                            // success.
                            TalkingDataSDK.onShare(UserCommon.getUserId(context), "微信好友分享");
                        }
                    }
                    break;
                case R.id.error_download_label:
                    // The icon's selected state is the toggle's state and the set is edited to
                    // match; key 1 is the label section, 2 the picture and 3 the answer area.
                    if(error_download_label_img.isSelected()){
                        error_download_label_img.setSelected(false);
                        // Set has no remove(int), so 1 is boxed and removed as an element, not as
                        // an index.
                        if(errorShowList.contains(1)){
                            errorShowList.remove(1);
                        }
                    }else{
                        error_download_label_img.setSelected(true);
                        errorShowList.add(1);
                    }
                    // Every toggle rebuilds the whole bitmap from data, with the network images
                    // fetched so far. Called from a click handler, this runs at once on the UI
                    // thread.
                    runOnUiThread(() -> {
                        getRecyclerItemsToBitmap();
                        pdf.setImageBitmap(shareBitmap);
                    });
                    break;
                case R.id.error_download_question:
                    if(error_download_question_img.isSelected()){
                        error_download_question_img.setSelected(false);
                        if(errorShowList.contains(2)){
                            errorShowList.remove(2);
                        }
                    }else{
                        error_download_question_img.setSelected(true);
                        errorShowList.add(2);
                    }
                    runOnUiThread(() -> {
                        getRecyclerItemsToBitmap();
                        pdf.setImageBitmap(shareBitmap);
                    });
                    break;
                case R.id.error_download_answer:
                    if(error_download_answer_img.isSelected()){
                        error_download_answer_img.setSelected(false);
                        if(errorShowList.contains(3)){
                            errorShowList.remove(3);
                        }
                    }else{
                        error_download_answer_img.setSelected(true);
                        errorShowList.add(3);
                    }
                    runOnUiThread(() -> {
                        getRecyclerItemsToBitmap();
                        pdf.setImageBitmap(shareBitmap);
                    });
                    break;
            }
        }
    };
    /**
     * Sections drawn into the sheet: 1 labels, 2 the question picture, 3 the answer area; all
     * start on, matching the selected toggle icons.
     */
    public Set<Integer> errorShowList = new HashSet<Integer>() {
        { add(1); add(2); add(3); }
    };

     /**
      * Entries to draw; it stays empty when the extra is missing or fails to parse, so the sheet
      * then holds only the title strip.
      */
     JSONArray data = new JSONArray();
    private ImageView pdf;
    /**
     * The sheet drawn last; each rebuild replaces it with a new bitmap, and the share copy is
     * taken from it.
     */
    private Bitmap shareBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the screen width used in drawing, WeChat registration, the share helper and
        // toasts.
        context = getBaseContext();
        ActivityUtils.hideNavKey(getWindow());
        setContentView(R.layout.error_download_activity);
        HttpCommunication.initClient();
        if(getIntent().hasExtra("data")){
            try {
                // The extra is parsed as is; the JSON parser resolves escapes such as escaped
                // slashes in URLs.
                String replace = getIntent().getStringExtra("data");
                data = new JSONArray(replace);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Order matters: data must be parsed, and initview must have found pdf and the title
        // strip, before the first rebuild, which reads all three.
        regToWX();
        initview();
        getRecyclerItemsToBitmap();
        // onCreate runs on the UI thread, so this block runs at once; the title strip is hidden
        // because the sheet already contains its snapshot.
        runOnUiThread(() -> {
            pdf.setImageBitmap(shareBitmap);
            pdf.setVisibility(View.VISIBLE);
            error_download_img_title.setVisibility(View.GONE);
        });
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
        //内存回收
    }

    /**
     * Finds the toggle and share views, wires them to the shared listener and writes today's date
     * into the title strip, which every sheet then includes.
     */
    private void initview(){
        pdf = findViewById(R.id.pdf);
        error_download_img_title = findViewById(R.id.error_download_img_title);
        error_download_back = findViewById(R.id.error_download_back);
        error_download_back.setOnClickListener(onClickListener);

        error_download_label = findViewById(R.id.error_download_label);
        // The listener reads the icons' selected state (the *_img views) to decide whether a toggle
        // is on, so the icons start selected like the sections they stand for.
        error_download_label.setSelected(true);
        error_download_label_img = findViewById(R.id.error_download_label_img);
        error_download_label_img.setSelected(true);
        error_download_label_text = findViewById(R.id.error_download_label_text);
        error_download_label.setOnClickListener(onClickListener);

        error_download_question = findViewById(R.id.error_download_question);
        error_download_question.setSelected(true);
        error_download_question_img = findViewById(R.id.error_download_question_img);
        error_download_question_img.setSelected(true);
        error_download_question_text = findViewById(R.id.error_download_question_text);
        error_download_question.setOnClickListener(onClickListener);

        error_download_answer = findViewById(R.id.error_download_answer);
        error_download_answer.setSelected(true);
        // The question toggle is hidden from the start, so the user cannot remove key 2 and the
        // picture section stays in the sheet.
        error_download_question.setVisibility(View.GONE);
        error_download_answer_img = findViewById(R.id.error_download_answer_img);
        error_download_answer_img.setSelected(true);
        error_download_answer_text = findViewById(R.id.error_download_answer_text);
        error_download_answer.setOnClickListener(onClickListener);
        //shareList
        wechat = findViewById(R.id.wechat);
        wechat.setOnClickListener(onClickListener);
        tencent = findViewById(R.id.tencent);
        tencent.setOnClickListener(onClickListener);

        error_download_time = findViewById(R.id.error_download_time);
        // The pattern gives a four-digit year, two-digit month and two-digit day, each followed by
        // a literal character.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        Date date = new Date(System.currentTimeMillis());
        error_download_time.setText("下载时间："+simpleDateFormat.format(date));
    }

    /**
     * Creates the WeChat API object shared through the static Constant.iwxapi and registers the
     * app; the share path reads that field.
     */
    private void regToWX(){
        Constant.iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        Constant.iwxapi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Result of produceHttpImg for the path passed last; null when no picture is ready for it.
     */
    private Bitmap bitmapImg = null;
    /** Images fetched so far, by path. A path still loading, or that failed, maps to null. */
    private final Map<String, Bitmap> httpImgs = new HashMap<>();
    /**
     * Returns at once. A path met before gives the image fetched for it; a new one is fetched on
     * another thread, and the sheet is drawn again when it arrives. Paths not starting with "http"
     * load nothing and show no toast.
     */
    private void produceHttpImg(String httpArg){
        // Drop the previous item's image so a failed load doesn't reuse it
        bitmapImg = null;
        // Paths without an http prefix, including the text "null" that getString gives for a JSON
        // null, leave bitmapImg null.
        if(httpArg.startsWith("http")){
            if(httpImgs.containsKey(httpArg)){
                bitmapImg = httpImgs.get(httpArg);
                return;
            }
            // The null placeholder marks the fetch as started, so rebuilds during the download
            // start no second fetch; after a failure the path stays null and is not fetched again.
            httpImgs.put(httpArg, null);
            new Thread(() -> {
                try {
                    URL fileurl = new URL(httpArg);
                    HttpURLConnection conn = (HttpURLConnection) fileurl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    // A stream that does not decode still counts as done, leaving the image null
                    // with no toast.
                    runOnUiThread(() -> {
                        // The map is written here on the UI thread, the same thread that reads it
                        // during rebuilds, so all access to it stays on one thread.
                        httpImgs.put(httpArg, bitmap);
                        // The redraw now finds this path cached and puts the picture into its row;
                        // e.g. with three new pictures, the sheet is rebuilt once more for each of
                        // them after the first pass.
                        getRecyclerItemsToBitmap();
                        pdf.setImageBitmap(shareBitmap);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(context, "无法加载图片", Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }

    /**
     * All snapshots are collected first so the total height is known before the bitmap is created;
     * e.g. a 120 px title and rows of 400 and 350 px give an 870 px tall bitmap at screen width.
     */
    private void getRecyclerItemsToBitmap() {
        int width = DisplayUtils.getScreenWidth(context);
        int height = 0;
        List<Bitmap> bitmaps = new ArrayList<>();
        // An EXACTLY width with an UNSPECIFIED height lets each view take the height its content
        // needs at full screen width.
        error_download_img_title.measure(View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        error_download_img_title.layout(0,0,error_download_img_title.getMeasuredWidth(),
                error_download_img_title.getMeasuredHeight());
        error_download_img_title.setDrawingCacheEnabled(true);
        // Each pass recycles the snapshots after drawing them, so the title's cache is destroyed
        // first to get a fresh bitmap rather than the recycled one; the rows are newly inflated
        // and need no such step.
        error_download_img_title.destroyDrawingCache();
        error_download_img_title.buildDrawingCache();
        height+=error_download_img_title.getMeasuredHeight();
        bitmaps.add(error_download_img_title.getDrawingCache());

        for(int i=0; i<data.length(); i++){
        // A fresh row is inflated for each entry and never attached to a window; it is only
        // measured, laid out and snapshotted.
        View view = LayoutInflater.from(this).inflate(R.layout.listview_error_book, null);
        answer_area = view.findViewById(R.id.answer_area);
        error_download_title = view.findViewById(R.id.error_download_title);
        error_book_img = view.findViewById(R.id.error_book_img);
        masteryText = view.findViewById(R.id.masteryText);
        knowledgeModuleText = view.findViewById(R.id.knowledgeModuleText);
        errorSourceText = view.findViewById(R.id.errorSourceText);
        errorReasonText = view.findViewById(R.id.errorReasonText);
        error_book_img_area = view.findViewById(R.id.error_book_img_area);
        error_label = view.findViewById(R.id.error_label);
        if(errorShowList.contains(3)){
            answer_area.setVisibility(View.VISIBLE);
        }else {
            answer_area.setVisibility(View.GONE);
        }
        // Every row gets the numbered title (i + 1) and the placeholder area with the time hidden,
        // as the adapter does in download mode.
        error_download_title.setVisibility(View.VISIBLE);
        error_download_title.setText("第"+(i+1)+"题");
        view.findViewById(R.id.place).setVisibility(View.VISIBLE);
        view.findViewById(R.id.error_question_time).setVisibility(View.GONE);
        try {
            JSONObject jsonObject = data.getJSONObject(i);
            if(errorShowList.contains(2)){
                error_book_img_area.setVisibility(View.VISIBLE);
                // With has() checked, getString does not return null here; a JSON null arrives as
                // "null" and fails the http check in produceHttpImg.
                if(jsonObject.has("imgPath") && null != jsonObject.getString("imgPath")){
                    String imgPath = jsonObject.getString("imgPath");
                    produceHttpImg(imgPath);
                    // On the first sight of a network path bitmapImg is still null, so the row is
                    // drawn without its picture until the download brings another rebuild.
                    if(null != bitmapImg){
                        error_book_img.setImageBitmap(bitmapImg);
                         }
                    }
                }else {
                    error_book_img_area.setVisibility(View.GONE);
                }
            if(errorShowList.contains(1)){
                // A missing value hides only its own text view; the whole label strip is hidden
                // only when key 1 is off.
                if (jsonObject.has("mastery") && !"null".equals(jsonObject.getString("mastery"))) {
                    String mastery = jsonObject.getString("mastery");
                    masteryText.setText(mastery);}else{
                    masteryText.setVisibility(View.GONE);
                }
                if (jsonObject.has("knowledgeModule") && !"null".equals(jsonObject.getString("knowledgeModule"))) {
                    String knowledgeModule = jsonObject.getString("knowledgeModule");
                    knowledgeModuleText.setText(knowledgeModule);}else{
                    knowledgeModuleText.setVisibility(View.GONE);
                }
                if (jsonObject.has("errorSource") && !"null".equals(jsonObject.getString("errorSource"))) {
                    String errorSource = jsonObject.getString("errorSource");
                    errorSourceText.setText(errorSource);}else{
                    errorSourceText.setVisibility(View.GONE);
                }
                if (jsonObject.has("errorReason") && !"null".equals(jsonObject.getString("errorReason"))) {
                    String errorReason = jsonObject.getString("errorReason");
                    errorReasonText.setText(errorReason);}else{
                    errorReasonText.setVisibility(View.GONE);
                }
            }else{
                error_label.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        view.layout(0,0,view.getMeasuredWidth(),
                view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        height+=view.getMeasuredHeight();
        bitmaps.add(view.getDrawingCache());}
        // ARGB_4444 takes 2 bytes per pixel, half of ARGB_8888; e.g. 1080 by 5000 px comes to
        // about 10.8 MB.
        shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(shareBitmap);
        // White fills the canvas under the snapshots, so any transparent areas in them come out
        // white.
        canvas.drawColor(Color.parseColor("#FFFFFF"));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int top = 0;
        // Snapshots are drawn top to bottom at x 0, each starting where the previous one ended,
        // and then recycled; a null or already recycled one is skipped and adds no offset.
        for (int i = 0; i < bitmaps.size(); i++) {
            if (i == 0) {
                Bitmap bitmap = bitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, 0f, top, paint);
                    top+=bitmap.getHeight();
                    bitmap.recycle();
                    }
            } else {
                Bitmap bitmap = bitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, 0f, top, paint);
                    top+=bitmap.getHeight();
                    bitmap.recycle();
                    }
                }
            }
        }
}
