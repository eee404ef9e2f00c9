/*
 * Runs a guided-study screen: it takes the JSON extra "produces", sends a guideThinking request on
 * a background thread, then makes a blocking castToImg request on the OkHttp callback thread. From
 * the castToImg reply it collects every node with a fillVacant entry into the shared fillVacant
 * array and seeds textMap with an empty answer for each index. The UI thread then builds the
 * numbered horizontal list, the atlas view and the text guide list. The tupu/wenben buttons switch
 * between atlas mode (atlas, numbered list, answer box) and text mode (guide list). Both modes
 * read and write answers through textMap, keyed by question index, and serial picks which index
 * answer_text writes to.
 */
package com.ralvirix.review.guide;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.identify.utils.KeyboardCursorUtils;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.MyBottomSheetBehavior;
import com.lanmerex.mathkeyboard.utils.DisplayUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideStudyActivity extends AppCompatActivity {

    Context context;
    private RelativeLayout all;
    private RelativeLayout bottomSheet;
    private RelativeLayout answer_area;
    private EditText answer_text;
    private MyBottomSheetBehavior<RelativeLayout> behavior;//底部弹出
    private Dialog dialog;//弹框
    /**
     * Base64 image string read by initview and decoded into initial_img when it is not the empty
     * string; it is static, so it must be set before this activity is created.
     */
    public static String imageView;
    private guideAtlasView guideAtlasView = null;
    private RelativeLayout guideContent;//引导文字内容
    private RecyclerView hlist;
    private ImageView initial_img;
    RecyclerView guideList;
    /**
     * Index of the question that answer_text writes into; it is changed by the numbered list's
     * selection and by clicks on atlas nodes.
     */
    int serial = 0;//用来区分是第几个表达式
    /**
     * Filled only by androidCastLatexImg with the castToImg nodes that carry a fillVacant object;
     * a position in this array is the question number used by textMap and both adapters.
     */
    JSONArray fillVacant = new JSONArray();//文字引导内容集合
    /**
     * Answers keyed 0..n-1, with one entry per fillVacant element seeded as "". The leave check
     * and refresh walk keys 0 to size-1 and depend on that contiguous layout.
     */
    private Map<Integer, String> textMap = new HashMap<>();//作答集合.
    private KeyboardCursorUtils keyboardCursorUtils = new KeyboardCursorUtils();//加载键盘
    RecyclerViewAdapter  recyclerViewAdapter;//横向列表
    GuideTextAdapter    guideTextAdapter;//文字引导内容列表
    private RelativeLayout tupu;//图谱
    private RelativeLayout wenben;//文本
    private RelativeLayout atlas;//人机交互图谱内容如果有的话
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getBaseContext();
        ActivityUtils.hideNavKey(getWindow());
        setContentView(R.layout.guide_study_activity);
        try {
            // If the extra cannot be parsed, the catch below only prints the trace, so no request
            // is sent but the views are still set up.
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("produces"));
            drawGuideAtlas(jsonObject);//作一下文字引导
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the request thread has started, but every UI update from that thread
        // goes through runOnUiThread, which queues onto the main thread and so runs only after
        // onCreate returns and these views are assigned.
        initview();
        setFragmentManager();
        ActivityCollector.addActivity(this);
    }
    private void setFragmentManager() {
        keyboardCursorUtils.setFragmentManager(getSupportFragmentManager());
    }
    private void initview() {
        all = findViewById(R.id.all);
        // Top padding equal to the status bar height keeps content from sitting under it.
        all.setPadding(0,ActivityUtils.getStatusBarHeight(getResources()),0,0);//边框顶部和状态栏对齐处理
        bottomSheet = findViewById(R.id.bottomSheet);
        atlas = findViewById(R.id.atlas);
        guideContent = findViewById(R.id.guideContent);
        guideList = findViewById(R.id.guideList);
        hlist = findViewById(R.id.hlist);
        initial_img = findViewById(R.id.initial_img);
        answer_text = findViewById(R.id.answer_text);
        answer_area = findViewById(R.id.answer_area);
        tupu = findViewById(R.id.tupu);
        wenben = findViewById(R.id.wenben);
        tupu.setOnClickListener(onClickListener);
        wenben.setOnClickListener(onClickListener);
        initial_img.setScaleType(ImageView.ScaleType.FIT_XY);//图片自动填充整个控件
        initial_img.setAdjustViewBounds(true);//尺寸自动
        if(!"".equals(imageView))
            initial_img.setImageBitmap(Base64Tools.stringToBitmap(imageView));
        findViewById(R.id.goBack).setOnClickListener(onClickListener);//返回结束页面
        findViewById(R.id.lastbtn).setOnClickListener(onClickListener);//返回结束页面
        loadDrawer();//底部抽屉
        //文本监听,每次改变改变答案
        answer_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Writes to whichever index serial holds at the moment, so serial must already
                // point at the new question before answer_text is refilled, or the old question's
                // slot would get the new text.
                textMap.put(serial, s.toString());//把答案添加进去
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    /**
     * tupu and wenben share one selected flag pair and both branches are identical, so either
     * button flips the mode. Selected means atlas mode, and unselected means text mode, which also
     * calls refresh to push answers typed in atlas mode into the text list.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.wenben:
                ActivityUtils.hideShowKeyboard(this);
                if (wenben.isSelected()) {
                    tupu.setSelected(false);
                    wenben.setSelected(false);
                    atlas.setVisibility(View.GONE);
                    guideContent.setVisibility(View.VISIBLE);
                    hlist.setVisibility(View.GONE);
                    answer_area.setVisibility(View.GONE);
                    refresh();
                } else {
                    tupu.setSelected(true);
                    wenben.setSelected(true);
                    atlas.setVisibility(View.VISIBLE);
                    guideContent.setVisibility(View.GONE);
                    hlist.setVisibility(View.VISIBLE);
                    answer_area.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tupu:
                ActivityUtils.hideShowKeyboard(this);
                if (tupu.isSelected()) {
                    tupu.setSelected(false);
                    wenben.setSelected(false);
                    atlas.setVisibility(View.GONE);
                    guideContent.setVisibility(View.VISIBLE);
                    hlist.setVisibility(View.GONE);
                    answer_area.setVisibility(View.GONE);
                    refresh();
                } else {
                    tupu.setSelected(true);
                    wenben.setSelected(true);
                    atlas.setVisibility(View.VISIBLE);
                    guideContent.setVisibility(View.GONE);
                    hlist.setVisibility(View.VISIBLE);
                    answer_area.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.goBack:
            case R.id.lastbtn:
                //如果有未填答案
                String text ="";
                // Collects the 1-based numbers of questions whose stored answer is "". For
                // example, with answers {0:"", 1:"2", 2:""} it builds "第1题、第3题", and the dialog
                // reads "还有第1题、第3题未完成,确认提交吗?". With textMap still empty (no reply yet), text stays
                // "" and the screen just finishes.
                for (int i = 0; i < textMap.size(); i++) {
                    if("".equals(textMap.get(i)))
                        if ("".equals(text))
                            text += "第" + (i + 1) + "题";
                        else
                            text += "、" + "第" + (i + 1) + "题";
                }
                if(!"".equals(text))
                    DialogShow("还有"+text+"未完成,确认提交吗?");
                else
                    finish();
                break;
        }
    };

    private void DialogShow(String resultMsg) {
        runOnUiThread(() -> {
            // Posted to the UI thread so the dialog is built on the main thread even if this is
            // called from elsewhere.
            dialog = new Dialog(GuideStudyActivity.this, R.style.mydialog);
            dialog.setContentView(R.layout.dialog_tips);
            dialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.dialogText)).setText(resultMsg);//做答缺漏
            ((TextView) dialog.findViewById(R.id.dialog_btn_text)).setText("确定提交");
            ((ImageView) dialog.findViewById(R.id.dialogImg)).setImageResource(R.drawable.img_show_nodata);
            // Either button dismisses the dialog; only dialogButton goes on to finish the
            // activity, while guanbi just closes it and keeps the user on the page.
            View.OnClickListener listener = view -> {
                dialog.dismiss();
                switch (view.getId()) {
                    case R.id.dialogButton:
                        finish();
                        break;
                    case R.id.guanbi:
                        break;
                }
            };
            dialog.findViewById(R.id.dialogButton).setOnClickListener(listener);
            dialog.findViewById(R.id.guanbi).setOnClickListener(listener);
            dialog.show();
        });
    }

    /**
     * Position currently highlighted in the numbered list, or -1 when none is. It starts at 0 to
     * match the item that first marks as selected during its first bind.
     */
    private int record = 0;
    /**
     * Cleared by the first full bind in RecyclerViewAdapter, so only one holder ever gets the
     * default selected style.
     */
    private boolean first = true;
    private void loadDrawer() {
        behavior = MyBottomSheetBehavior.from(bottomSheet);
        int height = getResources().getDisplayMetrics().heightPixels;//当前手机可显示内容最大高度(不是分辨率)
        // Peek height is a quarter of the display height; for example, 2000 px gives 500 px.
        int mPeekHeight = (int) (height * 0.25);
        behavior.setPeekHeight(mPeekHeight);
        behavior.setState(4);
        behavior.setBottomSheetCallback(new MyBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i, int finalTop) {

            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });
    }
    //切换回文本时刷新已作答的内容
    private void refresh(){
        // Notifies with a payload only for answered items, so GuideTextAdapter takes its payload
        // path and copies the text from textMap into the blank. Unanswered rows are left
        // untouched.
        for (int i = 0; i < textMap.size(); i++) {
            //只刷新已作答的
            if (!"".equals(textMap.get(i)))
                guideTextAdapter.notifyItemChanged(i, true);
        }
    }
    /**
     * 做图
     * 对思路内容做一个拆解,形成图谱
     * 思路展示
     * <p>
     * 透航图谱引导
     */

    private void drawGuideAtlas(JSONObject json) {
        //数据请求处理
        new Thread(() -> {
            try {
                // Runs on a plain background thread; any JSON or user-info failure lands in the
                // outer catch and no request is sent.
                String userId = UserCommon.getUserInfo(context).getString("userId");

                JSONObject info = new JSONObject();

                info.put("userid",userId);
                info.put("subcmd","guideThinking");
                info.put("sessionid","");
                info.put("sessionid","");
                // cellkey and lexerkey are forwarded only when present, while textkey and
                // questiontext are read with getString and so are required; a missing one throws
                // before the post.
                if(json.has("cellkey"))
                    info.put("cellkey",json.getJSONObject("cellkey"));
                if(json.has("lexerkey"))
                    info.put("lexerkey",json.getJSONObject("lexerkey"));
                info.put("textkey",json.getString("textkey"));
                info.put("questiontext",json.getString("questiontext"));
                JSONObject AppMsg = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalStudent", "", info);

                // Asynchronous post: the callbacks run on an OkHttp thread, not the UI thread, so
                // view work below must be posted with runOnUiThread.
                HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), AppMsg.toString(), new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Log.e("ContentValues", "网络出现异常!");
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try {
                            String body = response.body().string();
                            JSONObject jsonObject = new JSONObject(body);
                            // Anything but resultcode "200" is silently ignored, leaving the lists
                            // empty.
                            if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                                JSONArray ProceduresArray = jsonObject.getJSONObject("content").getJSONArray("procedures");
                                // Only the first procedure is used; an empty procedures array
                                // throws JSONException and is caught below.
                                JSONObject Procedures = ProceduresArray.getJSONObject(0);
                                if (Procedures.has("nodes")) {
                                    JSONArray jsonArray = Procedures.getJSONArray("nodes");
                                    for (int i =  0;i < jsonArray.length();i++){
                                        JSONObject nodes = jsonArray.getJSONObject(i);
                                        if(nodes.has("fillVacant")){
                                            JSONObject fillVacant = nodes.getJSONObject("fillVacant");
                                            // Stores the three fillVacant segments joined as the
                                            // node's name, e.g. "x+" + "\qquad" + "=5" becomes
                                            // "x+\qquad=5", before the procedure is sent on.
                                            String name = fillVacant.getString("firstData") + fillVacant.getString("secondData") + fillVacant.getString("thirdData");
                                            nodes.put("name",name);
                                        }
                                        if(nodes.has("attribute")) {
                                            JSONObject attribute = nodes.getJSONObject("attribute");
                                            if("kg".equals(attribute.getString("nodeType")))
                                                continue;
                                        }
                                    }
                                    // Blocks this callback thread on the second request. Because
                                    // it fills the fillVacant field before returning, the adapter
                                    // created just after sees the filled array.
                                    androidCastLatexImg(Procedures);
                                    // This local-free block uses the fillVacant field, not the
                                    // local of the same name inside the loop above.
                                    runOnUiThread(()->{
                                        guideTextAdapter = new GuideTextAdapter(context, fillVacant);//适配首页题目列表
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                                        guideList.setLayoutManager(layoutManager);
                                        guideList.setAdapter(guideTextAdapter);
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    //接口调用
    final void androidCastLatexImg(JSONObject startJson) {
        try {
            // Mutates the procedure object itself; after a successful reply its nodes are replaced
            // by the returned nodes, and this same object is handed to guideAtlasView.
            startJson.put("cmd", "castToImg");
            JSONObject appMsgCastImg = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", startJson);
            //阻塞获取casttoimg云端返回的结果
            String castImgRecv = HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), appMsgCastImg);
            JSONObject json = new JSONObject(castImgRecv);
            if (json.has("resultcode") && "200".equals(json.getString("resultcode"))) {
                JSONArray castNodes = json.getJSONObject("content").getJSONArray("nodes");
                startJson.put("nodes",castNodes);
                //置于本地集合中
                for (int i = 0; i < castNodes.length(); i++) {
                    JSONObject jsonObject = castNodes.getJSONObject(i);
                    // Appends, so the order of questions follows the order of returned nodes that
                    // have fillVacant; other nodes are drawn in the atlas but get no answer slot.
                    if(jsonObject.has("fillVacant"))
                        fillVacant.put(jsonObject);

                }
                // One empty answer per question, e.g. three fillVacant nodes give
                // {0:"",1:"",2:""}, which is what the leave check and refresh iterate over.
                for (int i = 0; i < fillVacant.length();i++){
                    textMap.put(i,"");
                }
                // UI work for atlas mode: the numbered list is sized from fillVacant, and the
                // atlas view gets full screen width and half the screen height.
                runOnUiThread(() -> {
                    loadHList();
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    double w = DisplayUtils.getScreenWidth(context);
                    double h = DisplayUtils.getScreenHeight(context);
                    guideAtlasView = new guideAtlasView(context, startJson, w, h * 0.5);
                    // Clearing atlas first means a repeated call replaces the old view instead of
                    // stacking a second one.
                    atlas.removeAllViews();
                    atlas.addView(guideAtlasView, layoutParams);
                    guideAtlasView.GuideViewClick( new guideAtlasView.onViewClick() {
                        @Override
                        public void onClick(JSONObject jsonObject) {
                            System.out.println("点的是：" + jsonObject);
                            try {
                                //如果有id
                                if (jsonObject.has("id")) {
                                    // Maps a clicked atlas node to a question by matching its id
                                    // against the fillVacant entries. Nodes without an id, or
                                    // whose id matches no entry, change nothing.
                                    int id = jsonObject.getInt("id");
                                    for (int j = 0; j < fillVacant.length(); j++) {
                                        if(fillVacant.getJSONObject(j).has("id") && fillVacant.getJSONObject(j).getInt("id") == id){
                                            // Sets serial before setPosition so the answer box
                                            // writes to the clicked question; clicking the already
                                            // selected question unselects it instead.
                                            serial = j;//获取第几题
                                            recyclerViewAdapter.setPosition(serial);
                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                });

            } else {
                Log.e("ContentValues", "casttoimg错误");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadHList() {
                // The item count is fixed at creation; later growth of fillVacant is not reflected
                // until a new adapter is made.
                recyclerViewAdapter = new RecyclerViewAdapter(context,fillVacant.length());
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                //设置布局管理器
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                hlist.setLayoutManager(linearLayoutManager);
                //设置为横着排列
                hlist.setAdapter(recyclerViewAdapter);
    }

    //横向滑动列表
    class RecyclerViewAdapter extends RecyclerView.Adapter<GuideViewHoder> {
        /**
         * Number of question chips; each chip stands for the fillVacant entry at the same
         * position.
         */
        private int num;
        private Context context;
        public RecyclerViewAdapter(Context context, Integer num) {
            this.context = context;
            this.num = num;
        }

        @NonNull
        @Override
        public GuideViewHoder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         View   view = LayoutInflater.from(context).inflate(R.layout.hlistview_guide_study, parent, false);
            return new GuideViewHoder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GuideViewHoder holder, int position, @NonNull List<Object> payloads) {
            // A true payload selects the item and a false payload unselects it. An empty payload
            // list means a full bind, which resets the chip to the unselected style.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                // Before selecting a new chip, the previously selected one is fully rebound
                // through recordholder, which restores its unselected blue style so that only one
                // chip looks selected.
                if (record != -1 && record != position)
                    onBindViewHolder(recordholder, record);
                if ((Boolean) payloads.get(0)) {
                    holder.background.setSelected(true);
                    holder.textView.setTextColor(getResources().getColor(R.color.white));
                    record = position;
                    // serial is updated before answer_text.setText below, because that setText
                    // fires the answer_text watcher, which stores the text under serial.
                    serial = position;
                    recordholder = holder;
                    answer_area.setVisibility(View.VISIBLE);
                    // Loads this question's saved answer into the shared answer box; the watcher
                    // writes it back to the same key unchanged.
                    answer_text.setText(textMap.get(position));
                } else {
                    holder.background.setSelected(false);
                    holder.textView.setTextColor(getResources().getColor(R.color.textblue));
                    // With record at -1, the next selection skips rebinding a previous chip.
                    record = -1;
                    answer_area.setVisibility(View.GONE);
                    // A visible but unselected select_img overrides the colour to red after
                    // deselection.
                    if (holder.select_img.getVisibility() == View.VISIBLE && !holder.select_img.isSelected())
                            holder.textView.setTextColor(getResources().getColor(R.color.textRed));
                }

            }
        }

        @Override
        public void onBindViewHolder(@NonNull GuideViewHoder holder, int position) {
            //设置题号
            holder.textView.setText("第" + (position + 1) + "题");
            //背景和字体颜色
            holder.background.setSelected(false);
            holder.textView.setTextColor(getResources().getColor(R.color.textblue));
            //如果是第一个题目,默认选中
            if (first) {
                // The first holder bound gets the selected look and becomes recordholder, pairing
                // with record's starting value 0.
                holder.background.setSelected(true);
                holder.textView.setTextColor(getResources().getColor(R.color.white));
                recordholder = holder;
                first = false;
            }

            //点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time; the click toggles by the chip's current
                    // background state, sending a false payload to unselect and a true payload to
                    // select.
                    if (holder.background.isSelected()) {
                        notifyItemChanged(position, false);
                    } else {
                        notifyItemChanged(position, true);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return num;
        }
        /**
         * Called from atlas clicks: selecting the current chip unselects it and clears record, and
         * any other position becomes selected.
         */
        public void setPosition(int position) {
            if(position == record) {
                record = -1;
                notifyItemChanged(position, false);//将数据变更传输一个false进行处理
            }else
                notifyItemChanged(position, true);//将数据变更传输一个true进行处理
        }
    }
    //底部文字列表
    class GuideTextAdapter extends RecyclerView.Adapter<GuideViewHoder> {
        /**
         * The same JSONArray instance as the fillVacant field, so each row's position lines up
         * with the textMap key and with the numbered list.
         */
        private JSONArray data;
        private Context context;

        public GuideTextAdapter(Context context, JSONArray data) {
            this.data = data;
            this.context = context;
        }

        @NonNull
        @Override
        public GuideViewHoder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the root's layout parameters from the XML are not
            // applied by the RecyclerView.
            View view = View.inflate(context, R.layout.recyclerview_guidetext, null);
            return new GuideViewHoder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GuideViewHoder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                    // A payload bind only copies the stored answer into the blank; the watcher
                    // still attached then stores the same text again and reruns judgeAnswer.
                    holder.blankText.setText(textMap.get(position));//每次刷新就去找内部作答数据
            }
        }
        @Override
        public void onBindViewHolder(@NonNull GuideViewHoder holder, int position) {
            try {
                //第多少步
                holder.question_num.setText("第" + (position+1) + "步");
                //引导文本
                if(data.getJSONObject(position).has("guidetext")) {
                    // guidetext is optional, and its block is hidden when absent so a recycled row
                    // does not keep an earlier step's hint.
                    holder.guide_know.setVisibility(View.VISIBLE);
                    holder.guide_know_text.setText(data.getJSONObject(position).getString("guidetext"));
                } else
                    holder.guide_know.setVisibility(View.GONE);
                //引导内容
                JSONObject fillVacant = data.getJSONObject(position).getJSONObject("fillVacant");
                // New text views are built on every full bind; removeAllViews below drops the ones
                // from the previous bind.
                LaTexTextView str1 = new LaTexTextView(context);
                LaTexTextView str2 = new LaTexTextView(context);
                LaTexTextView str3 = new LaTexTextView(context);
                str1.setTextSize(16f);
                str2.setTextSize(16f);
                str3.setTextSize(16f);
                holder.blankText.setTextSize(16f);//填空结果
                str1.setTextColor(getColor(R.color.textblack3));
                str2.setTextColor(getColor(R.color.textblack3));
                str3.setTextColor(getColor(R.color.textblack3));
                holder.blankText.setTextColor(getColor(R.color.textblue));
                holder.blankText.setMinWidth(100);
                holder.blankText.setGravity(Gravity.CENTER);
                //数据取出处理
                holder.text_content.removeAllViews();
                // A segment equal to the literal "\qquad" is where the blank goes. For example,
                // segments "x+", "\qquad", "=5" produce the row x+ [blank] =5.
                if ("\\qquad".equals(fillVacant.getString("firstData")))
                    holder.text_content.addView(holder.blankText);
                else {
                    str1.setLinketext(fillVacant.getString("firstData"));
                    holder.text_content.addView(str1);
                }
                // The getParent check lets the blank be placed only once per row. If a later
                // segment is also "\qquad", it is shown as plain LaTeX text instead, because a
                // view can have only one parent.
                if ("\\qquad".equals(fillVacant.getString("secondData")) && holder.blankText.getParent() == null)
                    holder.text_content.addView(holder.blankText);
                else {
                    str2.setLinketext(fillVacant.getString("secondData"));
                    holder.text_content.addView(str2);
                }
                if ("\\qquad".equals(fillVacant.getString("thirdData")) && holder.blankText.getParent() == null)
                    holder.text_content.addView(holder.blankText);
                else {
                    str3.setLinketext(fillVacant.getString("thirdData"));
                    holder.text_content.addView(str3);
                }
                if (holder.blankWatcher != null)
                    holder.blankText.removeTextChangedListener(holder.blankWatcher);
                // The earlier watcher was removed just above, so this setText cannot reach a
                // watcher still bound to the row's old position and write this text into another
                // question's slot.
                holder.blankText.setText(textMap.get(position));//根据集合保存进行回显
                // Tapping anywhere on the row focuses the blank and forces the soft keyboard open.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.blankText.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null)//弹出输入法
                        {
                            inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                        }
                    }
                });
                //用来记录用户做答情况
                holder.blankWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each keystroke stores the blank's text under this row's position and
                        // re-colours the row at once.
                        textMap.put(position, s.toString());//把答案添加进去
                        judgeAnswer(position, holder);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                holder.blankText.addTextChangedListener(holder.blankWatcher);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        @Override
        public int getItemCount() {
            return data.length();
        }
        //判定用户作答对错
        private void judgeAnswer(int position, GuideViewHoder holder) {
            try {
                // The answer is judged by exact string equality with rightAnswer, so "3" matches
                // but "3 " or "03" do not.
                String trueAnswer = data.getJSONObject(position).getJSONObject("fillVacant").getString("rightAnswer");
                // An empty answer gets the neutral white background, a match gets the blue border
                // and anything else gets the red border.
                if ("".equals(textMap.get(position)))
                    holder.guideTextBackground.setBackgroundResource(R.drawable.white_yuanjiao_20);
                else if (trueAnswer.equals(textMap.get(position)))
                    holder.guideTextBackground.setBackgroundResource(R.drawable.corner_20_blue_3_white);
                else
                    holder.guideTextBackground.setBackgroundResource(R.drawable.corner_20_red_3_white);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Holder of the chip currently styled as selected, used to restore that chip when another one
     * is picked.
     */
    private GuideViewHoder recordholder;

    /**
     * Shared by both adapters; each layout has only some of these ids, and any id missing from the
     * inflated layout leaves its field null.
     */
    class GuideViewHoder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView select_img;
        RelativeLayout background;
        TextView question_num;//题目编号
        LinearLayout text_content;//文本内容
        LinearLayout guide_know;
        TextView guide_know_text;//引导内容
        /**
         * Each holder owns one editable blank created with the activity's base context;
         * GuideTextAdapter moves it into text_content on each full bind.
         */
        LaTexEditView blankText = new LaTexEditView(context);
        TextWatcher blankWatcher;
        LinearLayout guideTextBackground;
        public GuideViewHoder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
            select_img = itemView.findViewById(R.id.select_img);
            background = itemView.findViewById(R.id.background);
            question_num = itemView.findViewById(R.id.question_num);
            text_content = itemView.findViewById(R.id.text_content);
            guide_know = itemView.findViewById(R.id.guide_know);
            guide_know_text = itemView.findViewById(R.id.guide_know_text);
            guideTextBackground = itemView.findViewById(R.id.guideTextBackground);
            // Only rows from the text-guide layout have this container; they get 20 px margins on
            // the left, top and right.
            if(guideTextBackground != null){
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(20, 20,20,0);
                guideTextBackground.setLayoutParams(layoutParams);
            }
        }
    }
}
