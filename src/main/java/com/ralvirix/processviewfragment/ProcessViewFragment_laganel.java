/*
 * Shows the procedures held in a JSON string under the "data" argument: each procedure's "step"
 * array becomes LaTeX-capable text, and its graph is drawn on a JtCanvasView after a server call
 * adds "nodes" to it. onCreateView runs initview, then loadData, then initpage; initpage relies on
 * both the bound widgets and the parsed processJson. For more than one procedure a row of tabs in
 * switchPage selects one; selecting it rebuilds the row and reloads that procedure. tupu2 and
 * wenben2 switch between the graph and text panels. A separate "param" argument is copied into
 * mParam in onCreate, while rendering reads only "data".
 */
package com.ralvirix.processviewfragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.processviewfragment.graph.JtCanvasView;
import com.ralvirix.processviewfragment.utils.ProcessTextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取步骤中的富文本数据和拓扑图数据
 */
public class ProcessViewFragment_laganel extends Fragment{
    Context context;
    private JSONObject processJson;
    private Bundle bundle;
    private ProcessTextUtils processTextUtils;
    private LaTexTextView textFigure;//显示步骤文本
    private RelativeLayout processFigure;//显示拓扑图
    private RelativeLayout processAll;//整个的布局
    private RelativeLayout permission;
    private RelativeLayout tupu1,tupu2,wenben1,wenben2;
    private LinearLayout switchPage;
    private ImageView getPermisson;
    /**
     * Null until the first successful drawAtlasApi; the click handler checks it before use.
     */
    private JtCanvasView jtCanvasView = null;
    private View view = null;//根布局
    /**
     * Set by loadStepData to the step array it last rendered.
     */
    private JSONArray showstep;
    /**
     * Gates the two panel toggles; it starts true and is only ever set to true.
     */
    private Boolean havePermisson = true;

    /**
     * The argument key used by newInstance(String) and read back in onCreate.
     */
    private static final String ARG_PARAM = "param";

    /**
     * Set by the one-argument constructor, then overwritten in onCreate whenever there are
     * arguments. After newInstance() it becomes null, because that Bundle has no "param" key.
     */
    private String mParam;

    public ProcessViewFragment_laganel() {
        // Required empty public constructor
    }

    /**
     * The value set here lives only on this instance. When the platform recreates a fragment it
     * uses the no-argument constructor, so mParam then comes only from the arguments.
     */
    public ProcessViewFragment_laganel(String param1) {
        mParam = param1;
    }

    /**
     *
     * @return A new instance of fragment ProcessViewFragment_laganel.
     */
    public static ProcessViewFragment_laganel newInstance() {
        // The Bundle is empty but not null, so getArguments() is non-null. Neither factory adds
        // "data", which loadData needs, so callers must put it in the arguments for anything to
        // show.
        ProcessViewFragment_laganel fragment = new ProcessViewFragment_laganel();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public static ProcessViewFragment_laganel newInstance(String param1) {
        ProcessViewFragment_laganel fragment = new ProcessViewFragment_laganel();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mParam keeps the constructor's value.
        if (getArguments() != null) {
            mParam = getArguments().getString(ARG_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tree is inflated once and reused, while the widgets are rebound and reset on every
        // call.
        if (view == null){//保证布局不被重复加载
            view = inflater.inflate(R.layout.fragment_process, container, false);//实现布局
        }
        context = this.getContext();
        processTextUtils = new ProcessTextUtils();
        initview();//初始化布局控件
        loadData();//读取参数
        initpage();
        return view;//返回布局
    }

    /**
     * With no arguments or no "data" string, processJson keeps its old value; a JSON parse failure
     * is logged and also leaves it unchanged.
     */
    private void loadData(){
        if (getArguments() != null) {//传递参数非空
            bundle = getArguments();
            String processString = bundle.getString("data");
            if (processString == null) {
                return;
            }
            try {
                processJson = new JSONObject(processString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The tab row is cleared here, before the data check, so it is empty whenever processJson is
     * null. Both panels are then made visible, and drawAtlasApi hides the new canvas because the
     * text is visible.
     */
    private void initpage(){
        switchPage.removeAllViews();
        if (processJson != null) {
            processAll.setVisibility(View.VISIBLE);
            loadMorePage(processJson);
        }
        permission.setVisibility(View.GONE);
        processFigure.setVisibility(View.VISIBLE);
        textFigure.setVisibility(View.VISIBLE);
    }

    /**
     * postion is a tab index. An index out of range, or a "procedures" value that is not an array,
     * raises JSONException, which is logged.
     */
    private void initProcess(int postion){
        try {
            if (processJson.has("procedures")){
                if (processJson.getJSONArray("procedures") != null){
                    if (processJson.getJSONArray("procedures").length() > 0){
                        // The same object feeds the text and the graph; the graph step writes
                        // "nodes" into it.
                        JSONObject processJson1 = (JSONObject)processJson.getJSONArray("procedures").get(postion);
                        opentext(processJson1);
                        drawAtlasApi(processJson1);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two or more procedures give a tab row with index 0 selected; one or zero call initProcess(0)
     * with no tabs. This version does not clear switchPage, which initpage and the tab click
     * handler do.
     */
    private void loadMorePage(JSONObject json){
        try {
            int plength = json.getJSONArray("procedures").length();
            if (plength > 1)
                loadLayout(plength, 0);
            else
                initProcess(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one tab per procedure and loads only the tab at index now; for example loadLayout(4,
     * 2) highlights the third tab and loads procedure 2.
     */
    private void loadLayout(int plengeh, int now){
        for (int i = 0; i < plengeh; i++){
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            final RelativeLayout rl = new RelativeLayout(context);
            TextView tv = new TextView(context);
            tv.setTextSize(12);
            rl.addView(tv);

            // The listener captures this tab's own index.
            addSignOnclick(rl, plengeh, i);

            if (i == now){
                initProcess(now);
                tv.setTextColor(getResources().getColor(R.color.textblue));
                rl.setBackground(getResources().getDrawable(R.drawable.blue_yuanjiao));

            }
            else{
                tv.setTextColor(getResources().getColor(R.color.textblack6));
                rl.setBackground(getResources().getDrawable(R.drawable.grey_yuanjiao));
            }

            // The label is 1-based, so index 0 reads 问题1.
            String p = "问题" + String.valueOf(i + 1);
            tv.setText(p);

            rParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The 15-unit margins are pixels.
            rParams.leftMargin = 15;
            rParams.rightMargin = 15;
            rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rl.setLayoutParams(rParams);
            tv.setLayoutParams(rParams1);
            switchPage.addView(rl);
        }
    }

    /**
     * Clicking any tab, including the selected one, clears the row, rebuilds it, reloads the text
     * and starts another graph thread.
     */
    private void addSignOnclick(RelativeLayout rl, final int iLength, final int now){
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchPage.removeAllViews();
                loadLayout(iLength, now);
            }
        });
    }

    /**
     * Attached to six views, but only the tupu2, wenben2 and getPermisson ids are handled; tupu1,
     * wenben1 and textFigure clicks do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.tupu2 && havePermisson){
                tupu1.setVisibility(View.VISIBLE);
                tupu2.setVisibility(View.GONE);
                wenben1.setVisibility(View.GONE);
                wenben2.setVisibility(View.VISIBLE);
                // Null if the graph thread has not yet returned.
                if (jtCanvasView != null)
                    jtCanvasView.setVisibility(View.VISIBLE);
                processFigure.setVisibility(View.VISIBLE);
                textFigure.setVisibility(View.GONE);
            }
            if (id == R.id.wenben2 && havePermisson){
                processFigure.setVisibility(View.GONE);
                textFigure.setVisibility(View.VISIBLE);
                wenben1.setVisibility(View.VISIBLE);
                wenben2.setVisibility(View.GONE);
                tupu1.setVisibility(View.GONE);
                tupu2.setVisibility(View.VISIBLE);
            }
            // This only sets the flag; the content is not reloaded here.
            if (id == R.id.getPermisson){
                havePermisson = true;
            }
        }
    };

    /**
     * Requires view to be inflated first. It leaves all panels hidden until initpage runs.
     */
    public void initview(){
        processAll = (RelativeLayout)view.findViewById(R.id.processAll);
        tupu1 = (RelativeLayout)view.findViewById(R.id.tupu1);
        tupu2 = (RelativeLayout)view.findViewById(R.id.tupu2);
        wenben1 = (RelativeLayout)view.findViewById(R.id.wenben1);
        wenben2 = (RelativeLayout)view.findViewById(R.id.wenben2);
        tupu1.setOnClickListener(onClickListener);
        tupu2.setOnClickListener(onClickListener);
        wenben1.setOnClickListener(onClickListener);
        wenben2.setOnClickListener(onClickListener);
        permission = (RelativeLayout)view.findViewById(R.id.permission);
        switchPage = (LinearLayout)view.findViewById(R.id.switchPage);
        processFigure = (RelativeLayout) view.findViewById(R.id.process_figure);
        ViewTreeObserver viewTreeObserver = processFigure.getViewTreeObserver();
        // Detaches itself on the first pre-draw pass and returns true so that the frame is still
        // drawn.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                processFigure.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        textFigure = (LaTexTextView)view.findViewById(R.id.text_figure);
        // A medium gray, RGB 135, 135, 135.
        textFigure.setTextColor(Color.rgb(135, 135, 135));
        textFigure.setOnClickListener(onClickListener);
        getPermisson = (ImageView)view.findViewById(R.id.getPermisson);
        getPermisson.setOnClickListener(onClickListener);

        processAll.setVisibility(View.GONE);
        permission.setVisibility(View.GONE);
        processFigure.setVisibility(View.GONE);
        textFigure.setVisibility(View.GONE);
    }

    /**
     * The server request runs on a new thread; the canvas is built and attached on the UI thread.
     * Each call replaces whatever processFigure held before. Exceptions, including those from
     * getActivity() returning null after detach, are caught and logged.
     */
    private void drawAtlasApi(final JSONObject processJson) {
        //开启线程,绘制拓扑图
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (androidCastLatexImg(processJson)){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int canvasWidth = getAndroidWidth();
                                int canvasHeight = processTextUtils.getJtCanvasHeight(processJson, canvasWidth);
                                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(canvasWidth, canvasHeight);
                                rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                // Sized to the full screen width, with a height computed by
                                // ProcessTextUtils from the procedure.
                                jtCanvasView = new JtCanvasView(getContext(), processJson, new JSONArray(), canvasWidth, canvasHeight);
                                processFigure.removeAllViews();
                                processFigure.addView(jtCanvasView, rlParams);
                                // The canvas is hidden while the text panel shows; tupu2 later
                                // makes it visible.
                                if (textFigure.getVisibility() == View.VISIBLE){
                                    jtCanvasView.setVisibility(View.GONE);
                                }else{
                                    jtCanvasView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }else{
                        Log.e("ProcessViewFragment", "绘制图谱错误");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A null procedure is ignored and exceptions are logged.
     */
    private void opentext(JSONObject json1){
        if (json1 != null){
            try {
                loadStepData(json1);//绘制文字
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //请求服务器将latex转为图片，成功时把返回的节点写入srcJson
    public boolean androidCastLatexImg(JSONObject srcJson) {
        // The result is true unless an exception occurs, so a response whose resultCode is not 200
        // still counts as success but adds no "nodes".
        try {
            String responseJsonString;
            responseJsonString = HttpCommunication.postBody("/core/castToImg", srcJson);
            JSONObject responseJson = new JSONObject(responseJsonString);
            if(responseJson.getInt("resultCode") == 200) {
                if (responseJson.getJSONArray("data") != null)
                    srcJson.put("nodes", responseJson.getJSONArray("data"));//写入返回的节点
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A procedure without "step" leaves the previous text in place. The width passed is the screen
     * width minus 200, for example 720 − 200 = 520.
     */
    public void loadStepData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("step")) {
                JSONArray stepArray = jsonObject.getJSONArray("step");
                String htmlString = processTextUtils.loadStepData(stepArray);
                SpannableString webViewString = new SpannableString(htmlString);
                textFigure.setLinketext(webViewString, Integer.valueOf(getAndroidWidth() - 200));
                textFigure.setMovementMethod(ScrollingMovementMethod.getInstance()); // 设置能够滚动
                showstep = stepArray;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the default display's size in pixels and returns its x.
     */
    private int getAndroidWidth(){
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.x;
    }
}
