/*
 * Drives a scan-and-grade screen: it asks a scanning service over HTTP for page images, sends each
 * page (or each group of answer-sheet sheets) as base64 over a shared WebSocket, and turns the
 * asynchronous results delivered through EventBus into per-page maps that are drawn onto the
 * images. onCreate picks one of three flows from the intent, which fixes how many file paths make
 * up a page and how pages advance. pageNum tracks the page being graded and imgNum the page on
 * screen; both index bitmapMap and appJsonMap. A side panel loads grading history filtered by
 * class and date range.
 */
package com.ralvirix.review.pingceji;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.ImageTouchView;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.SendMessageCommunitor;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.fillColor.PDrawCorrectResult;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.SocketCommunication;
import com.ralvirix.connection.WebSocketEvent;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.latexview.latex.StringLaTeXUtil;
import com.ralvirix.processviewfragment.EvaluatProcessViewFragment;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.InitFragment;
import com.ralvirix.review.pingceji.datePicker.TwoDataPickerDialog;
import com.ralvirix.review.pingceji.recycler.HistoryData;
import com.ralvirix.review.pingceji.recycler.HistoryRecyclerAdapter;
import com.ralvirix.review.pingceji.spinner.ClassAdapter;
import com.ralvirix.review.pingceji.spinner.ClassInfo;
import com.ralvirix.review.user.HeadImageView;
import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

/**
 * Registered with EventBus in initWebSocket and unregistered in onDestroy; the
 * SendMessageCommunitor callback is left empty, so grading results reach this screen through
 * onMessageEvent instead.
 */
public class ViewPingCeJiActivity extends AppCompatActivity implements SendMessageCommunitor {

    //二维码方式传入的图片base64
    public static String img;

    private Context context;
    private RelativeLayout pigaizuoye;
    private RelativeLayout pigaijilu;
    private RelativeLayout pingcejindu;
    private RelativeLayout pingcejilu;
    private RelativeLayout login;
    /**
     * Null until loadhead runs on the UI thread; the login click opens the login screen only when
     * this is false, and clearUserInfo sets it back to false.
     */
    private Boolean isLogin;
    private RelativeLayout btn_chakan;
    private RelativeLayout btn_zaici;
    private RelativeLayout btn_shop_pingce;
    private TextView head_text;
    private RelativeLayout pigai_right_view;
    private RelativeLayout histroy_right_view;
    private RelativeLayout btn_xiazai;
    private RelativeLayout start_pingce;
    private RelativeLayout wenben1;
    private RelativeLayout wenben2;
    private RelativeLayout tupu1;
    private RelativeLayout tupu2;
    private RelativeLayout fragment_process;
    private JSONObject layoutjson;
    private RelativeLayout warnback;
    private RelativeLayout no_data;
    private RelativeLayout have_data;
    private LinearLayout line_left;
    private ImageView dongtaitu;
    private HeadImageView headportrait;
    private ImageView choice_date;
    private ImageView image_shijuan;
    private ImageView image_answer_shijuan;
    //扫描试卷数量
    private TextView saomiao_num;

    //批改卷子数量
    private TextView pigai_num;

    //查找按钮
    private Button choice;

    //显示时间
    private TextView time_show;
    //说明的View
    private View warndialog;

    //班级id
    private String classid;

    //开始和结束的时间
    private String startTime;
    private String endTime;

    private Spinner spinner_class_name;

    private ImageView img_left;
    private ImageView img_right;
    private ImageView img_answer_left;
    private ImageView img_answer_right;

    //所有结果按钮
    private RelativeLayout btn_goto_all;

    //总的分数
    private TextView allappjson_text;

    //任务接口返回数据
    private List<HistoryData> historyDataList = new ArrayList<>();

    //筛选日期
    private Calendar calendar_start = Calendar.getInstance();
    private Calendar calendar_end = Calendar.getInstance();

    //选择按钮
    private LinearLayout choice_head;

    /**
     * Base64 images in the order they were sent: both makeVision overloads append here, while the
     * no-argument makedrawOKERROR and drawOKAndERROR remove the first entry and append its
     * annotated copy, so those two keep the list length the same.
     */
    private List<String> bitmaps = new ArrayList<>();
    /**
     * Result objects handed together with bitmaps to PDrawCorrectResult by the no-argument
     * makedrawOKERROR.
     */
    private List<JSONObject> appJsons = new ArrayList<>();
    //步骤全局变量按照页码显示
    private List<JSONObject> stemprocedurejsons = new ArrayList<>();

    /**
     * Page number to the base64 image sent for it, written by makeVision under the current
     * pageNum; a key here is what the view handlers test to decide whether a page can be shown
     * with marks.
     */
    private Map<Integer, String> bitmapMap = new HashMap<>();
    /**
     * Page number to the result content that carried layoutjson; onMessageEvent reads it back when
     * a suite finishes so saveAllAppJson can attach the original image path, paper info and
     * student info.
     */
    private Map<Integer, JSONObject> visionMap = new HashMap<>();
    /**
     * Page number to (section or stem index to result object). onMessageEvent fills it per section
     * in the default flow and makeSuitejsonToMap fills it per sheet in answer-sheet mode; the
     * drawing methods read one inner map for the page on screen.
     */
    private Map<Integer, Map<Integer, JSONObject>> appJsonMap = new HashMap<>();
    private Map<Integer, Map<Integer, JSONObject>> stemprocedureJsonMap = new HashMap<>();
    //评测意见相关
    private EvaluatProcessViewFragment processView = new EvaluatProcessViewFragment();
    private FragmentManager fragmentManager = getFragmentManager();
    private InitFragment initFragment = new InitFragment();
    private View processView1;
    private LaTexTextView latex_text_view;

    private HistoryRecyclerAdapter historyRecyclerAdapter;

    //按任务的recyclerView
    private RecyclerView history_recyclerview;

    //ScrollView
    private ScrollView scroll_view;

    private TextView text;
    private RelativeLayout shadow;
    //图片切换
    private int pageNum = 1;
    /**
     * imgNum is the page on screen, kept apart from pageNum, the page being graded and the key
     * under which incoming results are filed. Navigation changes only imgNum, so finished pages
     * can be browsed while later ones are still being graded.
     */
    private int imgNum = 1;

    /**
     * Set by the history callbacks and read in their finally block to choose between the list and
     * the empty-state view.
     */
    private boolean hitoryHaveData = true;

    //答题卡模式图片
    private String answerSheetData = null;

    /**
     * Count of sections graded in the current answer-sheet group; with subjectNum it forms the
     * progress text, e.g. 3 sections done out of 12 shows as 3/12.
     */
    private int accomplishNum = 0;

    //每页对应的图片数量
    private int singleAndDouble = 2;
    /**
     * True only in answer-sheet mode; it selects one path per page, the grouped send in
     * renderImageAnswerSheet, suite-based result filing, the wider image size and the touch view
     * in the result dialog.
     */
    private boolean isAnswerSheet = false;
    /**
     * Summed by answerSheetPage(JSONObject) from the section counts of each layoutjson and reset
     * per group, so it becomes the denominator shown next to accomplishNum.
     */
    private int subjectNum = 0;//总的题数

    //跳转类型
    String gotoType;

    private int stemunm;
    private String typeCorrection;//批改处理方式
    private String templatename;//输入的套卷id
    private LinearLayout answer_place;
    private RelativeLayout place;

    //覆盖的页码数量
    private int coverPage;
    //覆盖每页的题目数量
    private List<Integer> coverPageNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pingceji_view);
        context = ViewPingCeJiActivity.this;
        // initview must run first: loadhead and every later handler use the views it looks up.
        initview();
        loadhead();
        // Creating the socket and registering with EventBus before any scan starts means this
        // instance is subscribed before any result event can arrive.
        initWebSocket();
        AjLatexMath.init(this);
        ActivityCollector.addActivity(this);

        // gotoType chooses among the qrcode, answerSheet and default scan flows below; data
        // carries the paper set whose papers count becomes coverPage, and templatename becomes the
        // papertype of answer-sheet uploads.
        gotoType = getIntent().getStringExtra("gotoType");
        typeCorrection = getIntent().getStringExtra("typeCorrection");//批改方式
        answerSheetData = getIntent().getStringExtra("data");//套卷信息
        templatename = getIntent().getStringExtra("templatename");

        //答案批改
        typeCorrection = "answerType";
        // typeCorrection has just been overwritten with answerType whatever the intent carried, so
        // both makeVision overloads see answerType and the single-image request sends correctAll
        // as false.
        if ("qrcode".equals(gotoType)) {
            //长链接二维码图片查看
            renderImageQrcode(img);
            place.setVisibility(View.VISIBLE);
            answer_place.setVisibility(View.GONE);
        } else if ("answerSheet".equals(gotoType)) {
            // One path per page here, so page N reads path index N-1; answerSheetPage runs before
            // scan so coverPage, the number of sheets sent together, is known when the first group
            // is uploaded.
            singleAndDouble = 1;
            isAnswerSheet = true;
            answerSheetPage(answerSheetData);
            scan(typeCorrection);//扫描客户端
            place.setVisibility(View.GONE);
            answer_place.setVisibility(View.VISIBLE);
        } else {
            // Two paths per page in the default flow; page N is sent using path index 2N-1, the
            // second of its pair, e.g. page 1 uses index 1 and page 2 uses index 3.
            singleAndDouble = 2;
            isAnswerSheet = false;
            scan(typeCorrection);//扫描客户端
            place.setVisibility(View.VISIBLE);
            answer_place.setVisibility(View.GONE);
        }
    }

    /**
     * Paths reported by the scanner, or the two entries added by renderImageQrcode; its length
     * divided by singleAndDouble is the page count used by every end-of-run check, the navigation
     * bounds and the page labels.
     */
    private JSONArray filePaths;
    //模拟数据
    private String mockScanResult = " {\n" +
            "        \"filePaths\": [\n" +
            "            \"D:\\\\scanService\\\\image\\\\FROM_SCANNER_000004N.jpg\",\n" +
            "            \"D:\\\\scanService\\\\image\\\\FROM_SCANNER_000008N.jpg\",\n" +
            "            \"D:\\\\scanService\\\\image\\\\FROM_SCANNER_000004N.jpg\",\n" +
            "            \"D:\\\\scanService\\\\image\\\\FROM_SCANNER_000008N.jpg\"" +
            "        ]\n" +
            "    }";

    /**
     * Parses mockScanResult and assigns its four paths to filePaths; if parsing fails, filePaths
     * keeps its previous value.
     */
    private void loadMockFilePaths() {
        try {
            JSONObject mock = new JSONObject(mockScanResult);
            filePaths = mock.getJSONArray("filePaths");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化控件
     */
    public void initview() {
        // Looks up every view once and sets the starting visibility: result buttons, navigation
        // arrows, the history panel and the avatar stay hidden until grading finishes or loadhead
        // shows them.
        processView1 = findViewById(R.id.processView1);
        place = findViewById(R.id.place);
        answer_place = findViewById(R.id.answer_place);
        text = findViewById(R.id.text);
        shadow = findViewById(R.id.shadow);

        pingcejindu = findViewById(R.id.pingcejindu);
        // The progress tab starts highlighted; the click handlers swap the little_blue and white
        // backgrounds within each tab pair to mark the selected one.
        pingcejindu.setBackgroundColor(getColor(R.color.little_blue));
        pingcejilu = findViewById(R.id.pingcejilu);

        //右边展示
        pigaizuoye = findViewById(R.id.pigaizuoye);
        pigaizuoye.setBackgroundColor(getColor(R.color.little_blue));
        pigaizuoye.setVisibility(View.GONE);

        pigaijilu = findViewById(R.id.pigaijilu);
        pigaijilu.setVisibility(View.GONE);

        login = findViewById(R.id.login);
        login.setVisibility(View.GONE);
        btn_chakan = findViewById(R.id.btn_chakan);
        btn_chakan.setVisibility(View.GONE);
        btn_zaici = findViewById(R.id.btn_zaici);
        btn_zaici.setVisibility(View.GONE);

        btn_shop_pingce = findViewById(R.id.btn_shop_pingce);

        //提示文字
        head_text = findViewById(R.id.head_text);
        head_text.setVisibility(View.GONE);

        saomiao_num = findViewById(R.id.saomiao_num);
        pigai_num = findViewById(R.id.pigai_num);

        pigai_right_view = findViewById(R.id.pigai_right_view);
        histroy_right_view = findViewById(R.id.histroy_right_view);
        histroy_right_view.setVisibility(View.GONE);

        image_shijuan = findViewById(R.id.image_shijuan);
        image_answer_shijuan = findViewById(R.id.image_answer_shijuan);

        btn_xiazai = findViewById(R.id.btn_xiazai);
        btn_xiazai.setVisibility(View.GONE);

        start_pingce = findViewById(R.id.start_pingce);

        wenben1 = findViewById(R.id.wenben1);
        wenben2 = findViewById(R.id.wenben2);
        tupu1 = findViewById(R.id.tupu1);
        tupu2 = findViewById(R.id.tupu2);
        fragment_process = findViewById(R.id.fragment_process);
        fragment_process.setVisibility(View.GONE);//图谱
        latex_text_view = findViewById(R.id.latex_text_view);
        // Text mode is the starting state of the steps panel: the LaTeX text inside scroll_view is
        // visible and the graph container hidden, matching what the wenben2 handler restores.
        latex_text_view.setVisibility(View.VISIBLE);//文本描述

        scroll_view = findViewById(R.id.scroll_view);
        scroll_view.setVisibility(View.VISIBLE);

        warndialog = findViewById(R.id.warndialog);
        warnback = findViewById(R.id.warnback);

        allappjson_text = findViewById(R.id.allappjson_text);

        btn_goto_all = findViewById(R.id.btn_goto_all);
        btn_goto_all.setVisibility(View.GONE);

        img_left = findViewById(R.id.img_left);
        img_left.setVisibility(View.GONE);
        img_right = findViewById(R.id.img_right);
        img_right.setVisibility(View.GONE);

        img_answer_left = findViewById(R.id.img_answer_left);
        img_answer_left.setVisibility(View.GONE);
        img_answer_right = findViewById(R.id.img_answer_right);
        img_answer_right.setVisibility(View.GONE);

        no_data = findViewById(R.id.no_data);
        no_data.setVisibility(View.GONE);
        have_data = findViewById(R.id.have_data);
        have_data.setVisibility(View.GONE);

        dongtaitu = findViewById(R.id.dongtaitu);
        line_left = findViewById(R.id.line_left);

        headportrait = findViewById(R.id.headportrait);
        headportrait.setVisibility(View.GONE);

        //界面
        choice_date = findViewById(R.id.choice_date);
        spinner_class_name = findViewById(R.id.spinner_class_name);
        choice = findViewById(R.id.choice);
        time_show = findViewById(R.id.time_show);
        choice_head = findViewById(R.id.choice_head);

        //切换文字和图谱的控件
        control_wenben_tupu = findViewById(R.id.control_wenben_tupu);
        //控件添加点击监听事件
        pingcejindu.setOnClickListener(onClickListener);
        // Every clickable view shares one listener that dispatches on the view id, so a new button
        // needs both a registration here and a branch in onClickListener.
        pingcejilu.setOnClickListener(onClickListener);
        pigaizuoye.setOnClickListener(onClickListener);
        pigaijilu.setOnClickListener(onClickListener);
        login.setOnClickListener(onClickListener);
        btn_chakan.setOnClickListener(onClickListener);
        btn_zaici.setOnClickListener(onClickListener);
        btn_shop_pingce.setOnClickListener(onClickListener);
        head_text.setOnClickListener(onClickListener);
        image_shijuan.setOnClickListener(onClickListener);
        image_answer_shijuan.setOnClickListener(onClickListener);
        btn_xiazai.setOnClickListener(onClickListener);
        start_pingce.setOnClickListener(onClickListener);
        tupu1.setOnClickListener((onClickListener));
        tupu2.setOnClickListener(onClickListener);
        wenben1.setOnClickListener(onClickListener);
        wenben2.setOnClickListener(onClickListener);

        warnback.setOnClickListener(onClickListener);

        btn_goto_all.setOnClickListener(onClickListener);

        img_left.setOnClickListener(onClickListener);
        img_right.setOnClickListener(onClickListener);

        img_answer_left.setOnClickListener(onClickListener);
        img_answer_right.setOnClickListener(onClickListener);

        choice_date.setOnClickListener(onClickListener);
        choice.setOnClickListener(onClickListener);

    }

    /**
     * View类的点击时间响应方式
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tab clicks only swap highlights and panels; the result-viewing and page-navigation
            // branches depend on imgNum, bitmapMap and appJsonMap describing the page being looked
            // at.
            int view_id = v.getId();

            if (view_id == R.id.login) {
                //登录按钮
                if (!isLogin) {
                    // Opens the login screen only when loadhead or clearUserInfo left isLogin
                    // false.
                    Intent intent = new Intent(context, PingCeJinLoginActivity.class);
                    context.startActivity(intent);
                }
            } else if (view_id == R.id.pigaijilu) {
                //批改记录
                pigaizuoye.setBackgroundColor(getColor(R.color.white));
                pigaijilu.setBackgroundColor(getColor(R.color.little_blue));
                // Both history tabs show the history panel and reload it through gethistoryData
                // with the current class and date filters.
                makeHisroryBtn();
            } else if (view_id == R.id.pigaizuoye) {
                //批改作业
                pigaizuoye.setBackgroundColor(getColor(R.color.little_blue));
                pigaijilu.setBackgroundColor(getColor(R.color.white));

                histroy_right_view.setVisibility(View.GONE);
                pigai_right_view.setVisibility(View.VISIBLE);

            } else if (view_id == R.id.pingcejindu) {
                //评测进度
                pingcejindu.setBackgroundColor(getColor(R.color.little_blue));
                pingcejilu.setBackgroundColor(getColor(R.color.white));
                histroy_right_view.setVisibility(View.GONE);
                pigai_right_view.setVisibility(View.VISIBLE);
            } else if (view_id == R.id.pingcejilu) {
                //评测记录
                pingcejindu.setBackgroundColor(getColor(R.color.white));
                pingcejilu.setBackgroundColor(getColor(R.color.little_blue));
                makeHisroryBtn();

            } else if (view_id == R.id.btn_chakan) {
                //查看原图批改
                if (bitmapMap.containsKey(imgNum)) {
                    // Draws every step or section result of the page on screen onto its sent image
                    // and opens it in a dialog; a page with no image in bitmapMap yet gets a toast
                    // instead.
                    String bit = drawAllOkAndERROR(appJsonMap.get(imgNum), bitmapMap.get(imgNum));
                    showCorrectImg(bit);
                    shadow.setVisibility(View.GONE);
                } else {
                    popupWindow("该页还未批改完成");
                }
            } else if (view_id == R.id.image_shijuan || view_id == R.id.image_answer_shijuan) {
                //查看原图批改
                if (bitmapMap.containsKey(imgNum)) {
                    String bit = drawAllOkAndERROR(appJsonMap.get(imgNum), bitmapMap.get(imgNum));
                    showCorrectImg(bit);
                    shadow.setVisibility(View.GONE);
                } else {
                    popupWindow("该页还未批改完成");
                }
            } else if (view_id == R.id.btn_zaici) {
                //重新评测
                gotoPingceStart();
            } else if (view_id == R.id.btn_shop_pingce) {
                //停止评测
                showAlterDialog();
            } else if (view_id == R.id.head_text) {
                //请重新放纸扫描
                gotoPingceStart();
            } else if (view_id == R.id.btn_xiazai) {
                //批量下载，功能暂不支持
                popupWindow("功能暂不支持");
            } else if (view_id == R.id.start_pingce) {
                gotoPingceStart();
            } else if (view_id == R.id.tupu2) {
                //显示图谱
                tupu1.setVisibility(View.VISIBLE);
                tupu2.setVisibility(View.GONE);
                wenben1.setVisibility(View.GONE);
                wenben2.setVisibility(View.VISIBLE);
                fragment_process.setVisibility(View.VISIBLE);
                scroll_view.setVisibility(View.GONE);

            } else if (view_id == R.id.wenben2) {
                //显示文字
                wenben1.setVisibility(View.VISIBLE);
                wenben2.setVisibility(View.GONE);
                tupu1.setVisibility(View.GONE);
                tupu2.setVisibility(View.VISIBLE);
                fragment_process.setVisibility(View.GONE);
                scroll_view.setVisibility(View.VISIBLE);
            } else if (view_id == R.id.warning) {
                //惊叹号说明
                warndialog.setVisibility(View.VISIBLE);
            } else if (view_id == R.id.warnback) {
                //说明返回
                warndialog.setVisibility(View.GONE);
            } else if (view_id == R.id.btn_goto_all) {
                if (bitmapMap.containsKey(imgNum)) {
                    // Draws the page's marks into the small image view, then reveals the view,
                    // retry and navigation buttons; the returned bitmap is not used further here.
                    Bitmap bit = makedrawOKERROR(imgNum, appJsonMap.get(imgNum), bitmapMap.get(imgNum));
                    btn_chakan.setVisibility(View.VISIBLE);
                    btn_zaici.setVisibility(View.VISIBLE);
                    btn_xiazai.setVisibility(View.GONE);
                    btn_goto_all.setVisibility(View.GONE);

                    img_left.setVisibility(View.VISIBLE);
                    img_right.setVisibility(View.VISIBLE);

                    img_answer_left.setVisibility(View.VISIBLE);
                    img_answer_right.setVisibility(View.VISIBLE);
                } else {
                    popupWindow("该页还未批改完成");
                }
            } else if (view_id == R.id.img_left || view_id == R.id.img_answer_left) {
                //上一张
                shadow.setVisibility(View.GONE);
                // The overlay is hidden first so the newly shown page is not covered by the status
                // text.
                try {
                    // Page numbers start at 1, so on page 1 the user only gets a toast.
                    if (imgNum - 1 <= 0) {
                        popupWindow("不能切换已经是第一个图片了");
                    } else {
                        imgNum = imgNum - 1;
                        // A page without results yet shows its raw scan from the download folder;
                        // a page with results is redrawn with marks. At two paths per page, going
                        // back to page 2 shows path index 3.
                        if (!appJsonMap.containsKey(imgNum)) {
                            showImage(filePaths.getString(imgNum * singleAndDouble - 1));
                        } else {
                            makedrawOKERROR(imgNum, appJsonMap.get(imgNum), bitmapMap.get(imgNum));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (view_id == R.id.img_right || view_id == R.id.img_answer_right) {
                //下一张
                shadow.setVisibility(View.GONE);
                try {
                    // The last page is filePaths.length()/singleAndDouble; e.g. 6 paths at 2 per
                    // page give 3 pages, so on page 3 the next click only shows a toast. Integer
                    // division drops an unpaired trailing path.
                    if (imgNum + 1 > filePaths.length() / singleAndDouble) {
                        popupWindow("不能切换已经到最后了");
                    } else {
                        imgNum = imgNum + 1;
                        if (!appJsonMap.containsKey(imgNum)) {
                            showImage(filePaths.getString(imgNum * singleAndDouble - 1));
                        } else {
                            makedrawOKERROR(imgNum, appJsonMap.get(imgNum), bitmapMap.get(imgNum));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (view_id == R.id.headportrait) {
                //强制退出监听
                clearUserInfo();
            } else if (view_id == R.id.choice_date) {
                //选择日期监听
                choiceDate();
            } else if (view_id == R.id.choice) {
                //寻找
                makeHisroryBtn();
            }

        }
    };

    /**
     * 头像加载,加载人物的图片
     */
    private void loadhead() {
        // Posted to the UI thread because it changes visibility. A missing user record or one
        // particular userId counts as logged out and shows the login button; otherwise the avatar
        // is loaded with Glide, or a default drawable is used when the stored headPortrait is the
        // text "null".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject userInfo = UserCommon.getUserInfo(context);
                try {
                    if (userInfo == null || "axs".equals(userInfo.getString("userId"))) {
                        isLogin = false;
                        login.setVisibility(View.VISIBLE);
                    } else {
                        isLogin = true;
                        if (!"null".equals(userInfo.getString("headPortrait"))) {
                            Glide.with(context.getApplicationContext()).load(userInfo.getString("headPortrait")).into(headportrait);
                        } else {
                            headportrait.setBackground(getDrawable(R.drawable.img_touxiang));
                        }
                        headportrait.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加载任务显示
     *
     * @param result
     */
    private void makeHistoryData(JSONArray result) {
        // Called from the OkHttp callback thread; the list is replaced rather than appended to so
        // a repeated search does not keep earlier rows.
        if (historyDataList.size() > 0) {
            historyDataList = new ArrayList<>();
        }
        List<ClassInfo> classInfoList = new ArrayList<>();
        // The first spinner entry has an empty class id, which gethistoryData treats as no class
        // filter.
        classInfoList.add(new ClassInfo("", "请选择班级"));

        int len = result.length();
        // A record missing any of the five fields throws and is skipped; the other records are
        // still added.
        for (int i = 0; i < len; i++) {
            try {
                JSONObject jsonObject = result.getJSONObject(i);
                String examinationName = jsonObject.getString("examinationName");
                String classid = jsonObject.getString("classid");
                String creatTime = jsonObject.getString("creatTime");
                String className = jsonObject.getString("className");
                String studentNum = jsonObject.getString("studentNum");
                HistoryData historyData = new HistoryData(className, studentNum, creatTime);
                historyData.setClassid(classid);
                historyData.setExaminationName(examinationName);
                historyDataList.add(historyData);
                classInfoList.add(new ClassInfo(classid, className));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //按班级id去重
        List<ClassInfo> classInfos = classInfoList.stream().
                collect(Collectors.collectingAndThen(Collectors
                        .toCollection(() -> new TreeSet<>(Comparator.comparing(ClassInfo::getClassid))), ArrayList::new));

        // The TreeSet above keeps one entry per classid, the first seen, ordered by id, so the
        // empty-id prompt sorts first. The spinner is rebuilt only when more distinct classes are
        // found than it holds, so a narrower search never shrinks the class list.
        if (classInfos.size() > spinner_class_name.getCount()) {
            loadClassSpinner(classInfos);
        }

        // A new adapter is bound on the UI thread each time, laid out as a five-column grid.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                history_recyclerview = findViewById(R.id.history_recyclerview);
                GridLayoutManager layoutManager = new GridLayoutManager(getBaseContext(), 5);
                historyRecyclerAdapter = new HistoryRecyclerAdapter(context);
                historyRecyclerAdapter.setData(historyDataList);
                history_recyclerview.setLayoutManager(layoutManager);
                history_recyclerview.setAdapter(historyRecyclerAdapter);
            }
        });

    }

    //websocket
    private static volatile SocketCommunication socketCommunication;

    //初始化webSocket，评测过程
    private void initWebSocket() {
        // The socket lives in a static volatile field shared by every instance; initWebSockets
        // writes it on the UI thread while background threads poll it, and volatile makes that
        // write visible to them.
        socketCommunication = new SocketCommunication();
        socketCommunication.init(this);
        // Routes WebSocketEvent posts to onMessageEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    private void choiceDate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The two-range picker opens on the last chosen start and end days, or on today
                // for both on first use.
                TwoDataPickerDialog twoDatePickerDialog = new TwoDataPickerDialog(context,
                        calendar_start.get(Calendar.YEAR),
                        calendar_start.get(Calendar.MONTH),
                        calendar_start.get(Calendar.DAY_OF_MONTH),
                        calendar_end.get(Calendar.YEAR),
                        calendar_end.get(Calendar.MONTH),
                        calendar_end.get(Calendar.DAY_OF_MONTH));
                twoDatePickerDialog.setOnDateSetListener(new TwoDataPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int start_year, int start_monthOfYear, int start_dayOfMonth,
                                          int end_year, int end_monthOfYear, int end_dayOfMonth) {
                        // Two formats: yyyy.MM.dd for the label and yyyy-MM-dd for the query,
                        // where the start is widened to 00:00:00 and the end to 23:59:59 so both
                        // whole days are included.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
                        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");

                        calendar_start.set(Calendar.YEAR, start_year);
                        calendar_start.set(Calendar.MONTH, start_monthOfYear);
                        calendar_start.set(Calendar.DAY_OF_MONTH, start_dayOfMonth);

                        calendar_end.set(Calendar.YEAR, end_year);
                        calendar_end.set(Calendar.MONTH, end_monthOfYear);
                        calendar_end.set(Calendar.DAY_OF_MONTH, end_dayOfMonth);
                        //查询数据时的时间
                        startTime = simpleDateFormat1.format(calendar_start.getTime()) + " 00:00:00";
                        endTime = simpleDateFormat1.format(calendar_end.getTime()) + " 23:59:59";

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //显示的时间
                                time_show.setText(simpleDateFormat.format(calendar_start.getTime()) + "-" + simpleDateFormat.format(calendar_end.getTime()));
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling clears both bounds to empty strings, which gethistoryData
                        // leaves out of the request; the calendars keep their last values and
                        // still seed the next picker.
                        startTime = "";
                        endTime = "";
                    }
                });

                twoDatePickerDialog.show();
            }
        });
    }

    /**
     * 显示提示遮罩
     */
    private void openTips(String string) {
        // Shows the overlay with a status text; callable from any thread since it posts to the UI
        // thread. Handlers that show a page hide the overlay again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text.setText(string);
                shadow.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * 历史记录
     */

    private void makeHisroryBtn() {
        // Switches to the history panel and starts a fetch; gethistoryData runs on its own thread,
        // so the UI thread does not wait for the request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                histroy_right_view.setVisibility(View.VISIBLE);
                pigai_right_view.setVisibility(View.GONE);
                gethistoryData();
            }
        });
    }

    /**
     * 批改完成
     */
    private void reviewCompleted() {
        // If imgNum is past the last page it is pulled back by one, e.g. 3 pages with imgNum at 4
        // gives 3.
        if (imgNum > (filePaths.length() / singleAndDouble)) {
            imgNum = imgNum - 1;
        }
        // The shown page is drawn with marks only when results were filed for it.
        if (appJsonMap.get(imgNum) != null) {
            makedrawOKERROR(imgNum, appJsonMap.get(imgNum), bitmapMap.get(imgNum));
        }

        // Swaps the progress tabs for the result tabs and shows the view, retry and navigation
        // controls; the page total uses the same integer division as the navigation bounds.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pingcejindu.setVisibility(View.GONE);
                pingcejilu.setVisibility(View.GONE);
                pigaizuoye.setVisibility(View.VISIBLE);
                pigaijilu.setVisibility(View.VISIBLE);
                btn_shop_pingce.setVisibility(View.GONE);
                btn_chakan.setVisibility(View.VISIBLE);
                btn_zaici.setVisibility(View.VISIBLE);
                head_text.setVisibility(View.VISIBLE);

                img_left.setVisibility(View.VISIBLE);
                img_right.setVisibility(View.VISIBLE);

                img_answer_left.setVisibility(View.VISIBLE);
                img_answer_right.setVisibility(View.VISIBLE);

                setTextValue(pigai_num, "" + (filePaths.length() / singleAndDouble) + "页");
                openTips("已完成批改");
            }
        });
    }

    /**
     * 全部都画出来方便返回评测意见
     *
     * @param
     */


    private String drawAllOkAndERROR(Map<Integer, JSONObject> appjsonList, String img) {
        // Builds two parallel lists, one location array and one match result per mark, that
        // PDrawCorrectResult draws onto img and returns as a base64 string.
        List<JSONArray> loclist = new ArrayList<>();
        List<String> matchresultlist = new ArrayList<>();
        try {
            // subjectionFlag marks a page whose map may also hold sections of later sheets, where
            // only the first coverPageNum.get(0) sections belong. In answer-sheet mode that is the
            // first sheet of each group: with coverPage 2, imgNum 1, 3 and 5 qualify since
            // (imgNum-1)%2 is 0. In other modes every page qualifies.
            boolean subjectionFlag = false;
            int coverLimit = -1;//限制的题目

            if (isAnswerSheet) {
                if (coverPage <= 1) {//单面
                    subjectionFlag = true;
                } else {//多面
                    if (imgNum == 1) {
                        subjectionFlag = true;
                    } else {
                        if ((imgNum - 1) % coverPage == 0) {
                            subjectionFlag = true;
                        }
                    }
                }
            } else {
                subjectionFlag = true;
            }
            // Without section counts from a layoutjson the limit stays -1, which the loop treats
            // as no limit.
            if (coverPageNum != null && coverPageNum.size() > 0) {
                coverLimit = coverPageNum.get(0);
            }

            // Sections are read by keys 0 to size-1; any exception, such as a missing key, ends
            // collection and the marks gathered so far are still drawn.
            int length = appjsonList.size();
            for (int j = 0; j < length; j++) {
                //首页只画限制数量内的题目，其余页全部画出
                if (!subjectionFlag || coverLimit == -1 || coverLimit > j) {
                    // A section is drawn when the page has no limit or its index is below the
                    // limit; e.g. with a limit of 3, indexes 0 to 2 are drawn and 3 onward
                    // skipped.
                    JSONObject appjson = appjsonList.get(j);
                    // Sections with a location and step or answer results are marked step by step;
                    // all others get one mark over the whole section from matchresult.
                    if (appjson.has("sectionloc") && null != appjson.getJSONArray("sectionloc") &&
                            ((appjson.has("stepresult") && null != appjson.getJSONObject("stepresult")) ||
                                    (appjson.has("answerresult") && null != appjson.getJSONObject("answerresult")))) {
                        JSONObject allstepresult = null;
                        // stepresult wins when both are present; answerresult is the fallback.
                        if (appjson.has("stepresult")) {
                            allstepresult = appjson.getJSONObject("stepresult");
                        } else {
                            allstepresult = appjson.getJSONObject("answerresult");
                        }

                        JSONArray sectionloc = appjson.getJSONArray("sectionloc");
                        if (allstepresult.has("userstepresult") && null != allstepresult.getJSONArray("userstepresult")
                                && allstepresult.getJSONArray("userstepresult").length() > 0) {
                            JSONArray userstepresult = allstepresult.getJSONArray("userstepresult");
                            int len = userstepresult.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject jsonObject = userstepresult.getJSONObject(i);
                                // A step with its own location gets its own mark; a step without
                                // one is drawn over the whole section using its own match value.
                                if (jsonObject.has("usersteploc") && null != jsonObject.getJSONArray("usersteploc") &&
                                        jsonObject.getJSONArray("usersteploc").length() > 0 &&
                                        jsonObject.has("userstepmatch") && null != jsonObject.getString("userstepmatch")) {
                                    loclist.add(jsonObject.getJSONArray("usersteploc"));
                                    matchresultlist.add(jsonObject.getString("userstepmatch"));
                                } else {
                                    loclist.add(sectionloc);
                                    matchresultlist.add(jsonObject.getString("userstepmatch"));
                                }
                            }
                        } else {
                            // With no step list, the whole section is marked with its overall
                            // matchresult.
                            loclist.add(sectionloc);
                            matchresultlist.add(appjson.getString("matchresult"));
                        }
                    } else {
                        loclist.add(appjson.getJSONArray("sectionloc"));
                        matchresultlist.add(appjson.getString("matchresult"));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        PDrawCorrectResult pDrawCorrectResult = new PDrawCorrectResult(context);
        String msg = pDrawCorrectResult.drawAllOkAndERROR(loclist, matchresultlist, img);
        return msg;
    }


    /**
     * WebSocket事件监听
     *
     * @param webSocketEvent
     */

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onMessageEvent(WebSocketEvent webSocketEvent) {
        // Runs on an EventBus background thread; synchronized keeps two messages from updating
        // pageNum and the result maps at the same time. Text that does not start with an opening
        // brace and end with a closing one is ignored.
        String msg = webSocketEvent.getMessage();
        try {
            if (msg.startsWith("{") && msg.endsWith("}")) {
                JSONObject jsonObject = new JSONObject(msg);
                // Three shapes are handled: resultcode 200 carries progress and suite results, any
                // other resultcode carries per-stem results or a finish notice, and a message with
                // content but no resultcode is handled like the non-200 case.
                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                    if (jsonObject.has("content") && null != jsonObject.getJSONObject("content")) {
                        JSONObject content = jsonObject.getJSONObject("content");
                        // layoutjson is stored under the page being graded and, via
                        // answerSheetPage, refreshes coverPage, the per-sheet section counts and
                        // subjectNum.
                        if (content.has("layoutjson")) {
                            visionMap.put(pageNum, content);
                            answerSheetPage(content.getJSONObject("layoutjson"));
                        }
                        // A section result outside a finished suite is filed under pageNum and its
                        // sectionindex in the default flow; in answer-sheet mode sections only
                        // advance the progress text, since the whole suite is filed later by
                        // makeSuitejsonToMap.
                        if (content.has("sectionjson") && !content.has("suitejson")) {
                            JSONObject appjson = content.getJSONObject("sectionjson");
                            int len = appjson.getInt("sectionindex");
                            if (!isAnswerSheet) {
                                if (appJsonMap.containsKey(pageNum)) {
                                    Map<Integer, JSONObject> stringJSONObjectMap = appJsonMap.get(pageNum);
                                    stringJSONObjectMap.put(len, appjson);
                                } else {
                                    Map<Integer, JSONObject> stringJSONObjectMap = new HashMap<>();
                                    appJsonMap.put(pageNum, stringJSONObjectMap);
                                    stringJSONObjectMap.put(len, appjson);
                                }
                            } else {
                                accomplishNum = accomplishNum + 1;
                                openTips("正在评测中... 当前进度 " + accomplishNum + "/" + subjectNum + "");
                            }
                        }
                        //步骤解析
                        if (content.has("sectionprocedurejson") && null != content.getJSONObject("sectionprocedurejson")) {
                            JSONObject sectionprocedurejson = content.getJSONObject("sectionprocedurejson");
                            // Only the first usable solving procedure is shown: the list must be
                            // empty to accept one, and an entry without procedures is removed
                            // again so a later message can fill the panel. Its first procedure's
                            // steps become LaTeX text.
                            if (stemprocedurejsons.size() == 0 && sectionprocedurejson.has("solveprocedure")
                                    && null != sectionprocedurejson.getJSONObject("solveprocedure")) {
                                JSONObject solveprocedure = sectionprocedurejson.getJSONObject("solveprocedure");
                                stemprocedurejsons.add(solveprocedure);
                                if (solveprocedure.has("procedures") &&
                                        null != solveprocedure.getJSONArray("procedures") && solveprocedure.getJSONArray("procedures").length() > 0) {
                                    JSONArray step = solveprocedure.getJSONArray("procedures").getJSONObject(0).getJSONArray("step");
                                    drawLatexView(step);
                                } else {
                                    stemprocedurejsons.remove(solveprocedure);
                                }
                            }
                        }
                        // suitejson ends the current page or sheet group.
                        if (content.has("suitejson")) {
                            if (isAnswerSheet) {
                                // Filed first so the suite's sections land under the group
                                // makeVision(JSONArray) just sent, whose first page is pageNum
                                // minus coverPage.
                                makeSuitejsonToMap(content, pageNum);//开始提取答案卡答案;
                            }

                            Thread.sleep(500);
                            // The finish message goes out on the still-open socket, and the
                            // session uuid and vision are read before closeWebsocket clears the
                            // socket and before pageNum moves on, so the save below belongs to the
                            // page just finished.
                            socketFinish(socketCommunication.getUserid(), socketCommunication.getUuid(), socketCommunication);
                            JSONObject suitejson = content.getJSONObject("suitejson");
                            String uuid = socketCommunication.getUuid();
                            JSONObject vision = visionMap.get(pageNum);
                            //得判断是不是最后一页。如果是就是直接结束
                            setTextValue(pigai_num, pageNum + "页");
                            Log.e("数目", pageNum + "---" + filePaths.length() / 2);
                            // End test. For example, 4 paths at 2 per page give 2 pages, and
                            // finishing page 2 gives 3 > 2, so grading completes. In answer-sheet
                            // mode pageNum has already moved past the group just graded.
                            if ((isAnswerSheet ? pageNum : pageNum + 1) > filePaths.length() / singleAndDouble) {
                                // The last page ends the run: results are shown and the socket
                                // closed. Otherwise the socket is closed and renderImage or
                                // renderImageAnswerSheet opens a new one for the next page.
                                reviewCompleted();
                                closeWebsocket();
                            } else {
                                //重新继续输送图片继续读取信息
                                closeWebsocket();
                                // No pageNum increment here: makeVision(JSONArray) already
                                // advanced it by coverPage while sending the previous group, so
                                // pageNum already names the next group's first page; e.g. after
                                // pages 1 and 2, page 3 reads path index 2.
                                if (isAnswerSheet) {
                                    //答案卡模式
                                    renderImageAnswerSheet(filePaths.getString(pageNum * singleAndDouble - 1), typeCorrection);
                                } else {
                                    // The default flow advances one page before sending, e.g. from
                                    // page 1 to page 2, which uploads path index 3.
                                    pageNum = pageNum + 1;
                                    renderImage(filePaths.getString(pageNum * singleAndDouble - 1), typeCorrection);
                                }
                            }
                            // Runs on its own thread after the next page has been started, using
                            // the vision and uuid captured above.
                            saveAllAppJson(vision, suitejson, uuid);
                        }
                    }
                } else if (jsonObject.has("resultcode") && !"200".equals(jsonObject.getString("resultcode"))) {
                    if (jsonObject.has("content") && null != jsonObject.getJSONObject("content")) {
                        JSONObject content = jsonObject.getJSONObject("content");
                        // A per-stem result is filed under the current page by its stemindex,
                        // replacing an earlier result for the same stem.
                        if (content.has("matchresult") && content.has("stemloc") && content.has("paperindex")) {
                            if (appJsonMap.containsKey(pageNum)) {
                                Map<Integer, JSONObject> stringJSONObjectMap = appJsonMap.get(pageNum);
                                stringJSONObjectMap.put(content.getInt("stemindex"), content);
                            } else {
                                Map<Integer, JSONObject> stringJSONObjectMap = new HashMap<>();
                                appJsonMap.put(pageNum, stringJSONObjectMap);
                                stringJSONObjectMap.put(content.getInt("stemindex"), content);
                            }
                        } else if (content.has("finish")) {
                            Boolean finish = content.getBoolean("finish");
                            // A finish notice with no scanned paths returns to the scan start with
                            // the server's cause. With more than two paths the run moves on or
                            // ends as after a finished suite; with two or fewer, at most one page
                            // in the default flow, the cause is shown and the scan restarts. A
                            // finish flag of false changes nothing.
                            if (finish && filePaths == null) {
                                //直接返回到扫描页面
                                popupWindow(content.getString("cause"));
                                gotoPingceStart();
                            } else if (finish && filePaths.length() > 2) {
                                setTextValue(pigai_num, pageNum + "页");
                                if ((isAnswerSheet ? pageNum : pageNum + 1) > filePaths.length() / singleAndDouble) {
                                    reviewCompleted();
                                    closeWebsocket();
                                } else {
                                    //重新继续输送图片继续读取信息
                                    closeWebsocket();
                                    if (isAnswerSheet) {
                                        //答案卡模式
                                        renderImageAnswerSheet(filePaths.getString(pageNum * singleAndDouble - 1), typeCorrection);
                                    } else {
                                        pageNum = pageNum + 1;
                                        renderImage(filePaths.getString(pageNum * singleAndDouble - 1), typeCorrection);
                                    }
                                }
                            } else if (finish && filePaths.length() <= 2) {
                                popupWindow(content.getString("cause") + "请重新扫描");
                                gotoPingceStart();
                            }
                        }
                    }
                } else if (!jsonObject.has("resultcode") && jsonObject.has("content") && null != jsonObject.getJSONObject("content")) {
                    // Same handling as the non-200 branch above, for messages that carry content
                    // but no resultcode.
                    JSONObject content = jsonObject.getJSONObject("content");
                    if (content.has("matchresult") && content.has("stemloc") && content.has("paperindex")) {
                        if (appJsonMap.containsKey(pageNum)) {
                            Map<Integer, JSONObject> stringJSONObjectMap = appJsonMap.get(pageNum);
                            stringJSONObjectMap.put(content.getInt("stemindex"), content);
                        } else {
                            Map<Integer, JSONObject> stringJSONObjectMap = new HashMap<>();
                            appJsonMap.put(pageNum, stringJSONObjectMap);
                            stringJSONObjectMap.put(content.getInt("stemindex"), content);
                        }
                    } else if (content.has("finish")) {
                        Boolean finish = content.getBoolean("finish");
                        if (finish && filePaths == null) {
                            //直接返回到扫描页面
                            popupWindow(content.getString("cause"));
                            gotoPingceStart();
                        } else if (finish && filePaths.length() > 2) {
                            setTextValue(pigai_num, pageNum + "页");

                            if ((isAnswerSheet ? pageNum : pageNum + 1) > filePaths.length() / singleAndDouble) {
                                reviewCompleted();
                                closeWebsocket();
                            } else {
                                //重新继续输送图片继续读取信息
                                closeWebsocket();
                                if (isAnswerSheet) {
                                    //答案卡模式
                                    renderImageAnswerSheet(filePaths.getString(pageNum * singleAndDouble - 1), typeCorrection);
                                } else {
                                    pageNum = pageNum + 1;
                                    renderImage(filePaths.getString(pageNum * singleAndDouble - 1), typeCorrection);
                                }
                            }
                        } else if (finish && filePaths.length() <= 2) {
                            popupWindow(content.getString("cause") + "请重新扫描");
                            gotoPingceStart();

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while handling a message, including a JSON error or a path index out of
            // range, abandons the run: a toast asks for a rescan and the start screen opens.
            e.printStackTrace();
            popupWindow("请重新放纸扫描");
            gotoPingceStart();
        }
    }


    /**
     * 发送结束表示到服务器
     */

    public boolean socketFinish(String userid, String sessionid, SocketCommunication socketCommunication) {
        // Builds a finishtype message with the user and session ids; returns true only when the
        // socket is open and sendReq reports success, false otherwise, including on a JSON error.
        try {
            JSONObject head = new JSONObject();
            head.put("userid", userid);
            head.put("sessionid", sessionid);
            JSONObject content = new JSONObject();
            content.put("msgtype", "finishtype");
            content.put("finish", true);
            head.put("content", content);
            if (socketCommunication != null && socketCommunication.isWebClientOpen()) {
                if (socketCommunication.sendReq(head.toString())) {
                    Log.e("ContentValues", "socketFinish: 完成标识断开连接");
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 整理全部批改结果
     *
     */

    private String makeAllAppJson(String allappjson) {
        // Flattens a keyed object of results into an array in key order 0, 1, 2 and so on, keeping
        // only paperindex, sessionid, stemindex and matchresult from each appjson; entries without
        // appjson are copied whole.
        try {
            JSONObject jsonObject = new JSONObject(allappjson);
            JSONArray array = new JSONArray();
            List<String> keys = new ArrayList<>();
            Iterator it = jsonObject.keys();
            while (it.hasNext()) {
                // 获得key
                String key = (String) it.next();
                keys.add(key);
            }
            // Only keys numbered below the key count are read: keys 0, 1 and 5 give a count of 3,
            // so 5 is skipped and the array holds two entries.
            int length = keys.size();
            for (int j = 0; j < length; j++) {
                if (keys.contains("" + j)) {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("" + j);
                    if (jsonObject1.has("appjson")) {
                        JSONObject appjson = jsonObject1.getJSONObject("appjson");
                        JSONObject appjsonl = new JSONObject();
                        appjsonl.put("paperindex", appjson.getInt("paperindex"));
                        appjsonl.put("sessionid", appjson.getString("sessionid"));
                        appjsonl.put("stemindex", appjson.getInt("stemindex"));
                        appjsonl.put("matchresult", appjson.getString("matchresult"));
                        array.put(appjsonl);
                    } else {
                        array.put(jsonObject1);
                    }

                }
            }
            return array.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as a missing field in an appjson, returns an empty string instead of a
        // partial array.
        return "";
    }

    /**
     * 绘制
     *
     * @param
     */
    private void drawLatexView(JSONArray procedures) {
        // Converts each step name to LaTeX markup and joins them with line breaks, one step per
        // line, then updates the view on the UI thread. A step without a name stops the conversion
        // and the view keeps its old text.
        try {
            int length = procedures.length();
            String stepsHtml = "";
            for (int i = 0; i < length; i++) {
                JSONObject step = procedures.getJSONObject(i);
                stepsHtml = stepsHtml + StringLaTeXUtil.makeLaTeX(step.getString("name"), 0) + "<br />";

            }
            // Copied into an effectively final local so the Runnable can capture it.
            String finalStepsHtml = stepsHtml;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    latex_text_view.setLinketext(finalStepsHtml);
                    latex_text_view.setDrawLine(false);
                    latex_text_view.setTextSize(12f);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载步骤视图控件
     *
     * @param stemprocedurejson
     */
    private void drawProcessFragment(JSONObject stemprocedurejson) {
        // Hands the procedure JSON to InitFragment to fill the process fragment, then sizes its
        // container to 43% of the screen width and 63% of its height, offset 43% from the left and
        // 15 px from the top; on a 1920 px wide screen width and left margin are both 825 px.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initFragment.initProcessFragment(stemprocedurejson.toString(), fragmentManager, processView);
                Context mContext = context;
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                // width和height是组件想要的宽和高
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (dm.widthPixels * 0.43), (int) (dm.heightPixels * 0.63));
                // 设置边距
                params.topMargin = 15;
                params.leftMargin = (int) (dm.widthPixels * 0.43);
                processView1.setLayoutParams(params);
            }
        });

    }

    /**
     * 设置文本内容
     *
     * @param content
     * @param msg
     */
    private void setTextValue(TextView content, String msg) {
        // Posts the text change to the UI thread so socket and HTTP callbacks can update labels.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                content.setText(msg);
            }
        });
    }

    /**
     * 查看初始化&扫描
     *
     * @param typeCorrection
     */
    private void scan(String typeCorrection) {
        // Shows the waiting overlay, then asks the server on a background thread to fetch scanner
        // images. On a 200 reply with filePaths the first page or sheet group is sent for grading;
        // a network error, any other reply or a parse failure returns to the start screen.
        openTips("扫描中...请稍等！请将试卷放入左侧进纸口");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("cmd", "scannerImg");
                    JSONObject head = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", json);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), head.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("请检查网络连接");
                            gotoPingceStart();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            try {
                                Log.e("onResponse: ", result);
                                JSONObject json = new JSONObject(result);
                                if ((json.has("resultcode") && json.getInt("resultcode") == 200) &&
                                        json.has("content")) {
                                    JSONObject content = json.getJSONObject("content");
                                    if (null != content && content.has("filePaths")) {
                                        if (isAnswerSheet) {
                                            // Answer-sheet paths are reordered pairwise by
                                            // makeFilePaths before page 1 reads index 0.
                                            filePaths = makeFilePaths(content.getJSONArray("filePaths"));
                                            //加入答案卡模式生成答案卡提交的模块
                                            renderImageAnswerSheet(filePaths.getString(pageNum * singleAndDouble - 1), typeCorrection);
                                        } else {
                                            filePaths = content.getJSONArray("filePaths");
                                            // Page 1 in the default flow uses index 1, the second
                                            // path of the first pair.
                                            renderImage(filePaths.getString(pageNum * singleAndDouble - 1), typeCorrection);
                                        }
                                        //开始连接评测，显示跑动的界面
                                        openTips("正在评测中...");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The total uses the same division as the navigation
                                                // and completion checks: 8 paths give 4 pages at two
                                                // per page, or 8 in answer-sheet mode.
                                                setTextValue(saomiao_num, "共" + filePaths.length() / singleAndDouble + "页");
                                            }
                                        });
                                    } else {
                                        popupWindow("请重新放纸扫描");
                                        gotoPingceStart();
                                    }
                                } else {
                                    popupWindow("请重新放纸扫描");
                                    gotoPingceStart();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                popupWindow("请重新放纸扫描");
                                gotoPingceStart();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 两两交换图片路径的顺序
     *
     * @param filePathsold
     */
    private JSONArray makeFilePaths(JSONArray filePathsold) {
        // Swaps each pair of paths: [a, b, c, d] becomes [b, a, d, c]. A last path without a
        // partner is not copied, and a read error returns the input array unchanged.
        JSONArray jsonArray = new JSONArray();
        String path1 = null;
        try {
            for (int i = 0; i < filePathsold.length(); i++) {
                if (i % 2 == 0) {
                    path1 = filePathsold.getString(i);
                } else {
                    jsonArray.put(filePathsold.getString(i));
                    jsonArray.put(path1);
                }
            }
            return jsonArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filePathsold;
    }


    /**
     * 抽离result的命令取出里面正确错误的信息
     *
     * @param allappjson
     */
    private JSONObject makeResultJson(JSONObject allappjson) {
        // Produces an object whose results array holds one text per numbered key, read from 0 up
        // to the key count; an entry wrapped in content is unwrapped first, and each text comes
        // from judgeSingleErrorOrOk with the key as index.
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        List<String> keys = new ArrayList<>();
        Iterator it = allappjson.keys();
        while (it.hasNext()) {
            // 获得key
            String key = (String) it.next();
            keys.add(key);
        }
        try {
            int length = keys.size();
            for (int j = 0; j < length; j++) {
                if (keys.contains("" + j)) {
                    JSONObject jsonObject1 = allappjson.getJSONObject("" + j);
                    if (jsonObject1.has("content")) {
                        jsonObject1 = jsonObject1.getJSONObject("content");
                    }
                    array.put(judgeSingleErrorOrOk(jsonObject1, j));
                }
            }
            jsonObject.put("results", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Maps one result to a numbered message counting from 1, so index 0 reads as question 1. A
     * cause field wins over any match value; DOUBT_NOSUPPORT and DOUBT_CORRECT_STEP_ERROR share
     * one message, and an unknown or absent match value yields an empty string.
     */
    private String judgeSingleErrorOrOk(JSONObject appjson, int index) {
        try {
            if (appjson.has("cause")) {
                return "第" + (index + 1) + "题:当前题型不支持或识别错误！";
            }
            if (appjson.has("appjson") && null != appjson.getJSONObject("appjson")
                    && appjson.getJSONObject("appjson").has("matchresult")) {
                String matchresult = appjson.getJSONObject("appjson").getString("matchresult");
                if ("OK".equals(matchresult)) {
                    return "第" + (index + 1) + "题:正确！";
                } else if ("ERROR".equals(matchresult)) {
                    return "第" + (index + 1) + "题:全错！";
                } else if ("ERROR_NOANSWER".equals(matchresult)) {
                    return "第" + (index + 1) + "题:未作答！";
                } else if ("DOUBT_NOSUPPORT".equals(matchresult)) {
                    return "第" + (index + 1) + "题:题型存疑！";
                } else if ("DOUBT_CORRECT_STEP_ERROR".equals(matchresult)) {
                    return "第" + (index + 1) + "题:题型存疑！";
                } else if ("OKANDERROR".equals(matchresult)) {
                    return "第" + (index + 1) + "题:有部分错误！";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    //打印小票
    private void printReceipt(String result) {
        // Adds the printSmallTicket command to the given result JSON and posts it on a background
        // thread; any reply shows a wait toast and closes the socket, while a failure only shows a
        // retry toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(result);
                    json.put("cmd", "printSmallTicket");
                    JSONObject head = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", json);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), head.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("请稍后在试");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            popupWindow("请等待小票的打印");
                            //在关闭
                            closeWebsocket();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 全画批改结果
     */
    private Bitmap makedrawOKERROR() {
        // Draws appJsons over the images in bitmaps, drops the first stored image and appends the
        // annotated one, then shows it through scaleImage.
        PDrawCorrectResult pDrawCorrectResult = new PDrawCorrectResult(context);
        String img = pDrawCorrectResult.drawImgCorrectQuestionBitmap(bitmaps, appJsons);
        bitmaps.remove(0);//删掉原来的图片
        bitmaps.add(img);//加入带有批的图片
        Bitmap bitmap = Base64Tools.stringToBitmap(img);
        return scaleImage(bitmap);
    }

    /**
     * 重载makedrawOKERROR
     *
     * @return
     */

    private Bitmap makedrawOKERROR(Integer imgNum, Map<Integer, JSONObject> appjsonList, String bitmapstr) {
        // Draws one page's results from appjsonList onto bitmapstr. The subjectionFlag and
        // coverLimit rules match drawAllOkAndERROR, so the first sheet of a group shows only its
        // own coverPageNum.get(0) sections. scaleImage shows the result and returns the full-size
        // bitmap.
        PDrawCorrectResult pDrawCorrectResult = new PDrawCorrectResult(context);
        boolean subjectionFlag = false;
        int coverLimit = -1;//限制的题目

        if (isAnswerSheet) {
            if (coverPage <= 1) {//单面
                subjectionFlag = true;
            } else {//多面
                if (imgNum == 1) {
                    subjectionFlag = true;
                } else {
                    if ((imgNum - 1) % coverPage == 0) {
                        subjectionFlag = true;
                    }
                }
            }
        } else {
            subjectionFlag = true;
        }
        if (coverPageNum != null && coverPageNum.size() > 0) {
            coverLimit = coverPageNum.get(0);
        }

        String img = pDrawCorrectResult.drawImgCorrectQuestionBitmap(bitmapstr, appjsonList, subjectionFlag, coverLimit);
        Bitmap bitmap = Base64Tools.stringToBitmap(img);
        return scaleImage(bitmap);
    }

    /**
     * 画出正确错误信息
     *
     * @param
     */

    private Bitmap drawOKAndERROR(JSONObject appJson) {
        // Like the no-argument makedrawOKERROR but for one result object: marks it onto the images
        // in bitmaps, replaces the first stored image with the annotated copy at the end, and
        // shows it.
        PDrawCorrectResult pDrawCorrectResult = new PDrawCorrectResult(context);
        String img = pDrawCorrectResult.drawImgCorrectQuestionBitmap(bitmaps, appJson);
        bitmaps.remove(0);//删掉原来的图片
        bitmaps.add(img);//加入带有批的图片
        Bitmap bitmap = Base64Tools.stringToBitmap(img);
        return scaleImage(bitmap);
    }


    /**
     * 缩小图片大小
     *
     * @param
     */
    private Bitmap scaleImage(Bitmap bitmap) {
        // Fits the bitmap to the image area of the current mode and shows it there; the scaled
        // copy is only displayed, and the bitmap passed in is returned as given.
        Context mContext = context;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        Bitmap scaleMatrix = null;


        // Answer-sheet pages get 86% of screen width; other pages get 0.86/2*0.6, about 26%. On a
        // 1920x1080 screen that is about 1651 or 495 px wide, each with 680 px of height.
        if (isAnswerSheet) {//答案模式

            scaleMatrix = Base64Tools.scaleMatrix(bitmap, (float) (dm.widthPixels * 0.86), (float) (dm.heightPixels * 0.63));
        } else {
            scaleMatrix = Base64Tools.scaleMatrix(bitmap, (float) (dm.widthPixels * 0.86 / 2.0 * 0.6), (float) (dm.heightPixels * 0.63));
        }
        // Copied to a final local for the Runnable; the text/graph switch is hidden in
        // answer-sheet mode and shown otherwise.
        Bitmap finalScaleMatrix = scaleMatrix;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAnswerSheet) {
                    image_answer_shijuan.setImageBitmap(finalScaleMatrix);
                    answer_place.setVisibility(View.VISIBLE);
                    place.setVisibility(View.GONE);
                    control_wenben_tupu.setVisibility(View.GONE);
                } else {
                    image_shijuan.setImageBitmap(finalScaleMatrix);
                    answer_place.setVisibility(View.GONE);
                    place.setVisibility(View.VISIBLE);
                    control_wenben_tupu.setVisibility(View.VISIBLE);

                }
            }
        });
        return bitmap;
    }

    /**
     * 展示图片
     *
     * @param filePathold
     */
    private Bitmap showImage(String filePathold) {
        // Decodes the local copy of a scanned page and shows it; if the file cannot be decoded,
        // BitmapFactory returns null and that null goes on to scaleImage.
        String filePath = getPhoneFilePath(filePathold);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        Bitmap bitmapResult = scaleImage(bitmap);
        return bitmapResult;
    }

    //把扫描端的路径换成本机下载目录里的同名文件
    private String getPhoneFilePath(String filePathold) {
        // Keeps only the text after the last backslash and places it in the device Download
        // folder, e.g. C:\scans\p1.jpg becomes /mnt/sdcard/Download/p1.jpg; a path with no
        // backslash is used whole as the file name.
        String[] split = filePathold.split("\\\\");
        String filePath = "/mnt/sdcard/Download/" + split[split.length - 1];
        return filePath;
    }

    /**
     * 显示图片并发送评测请求
     *
     * @param filePathold
     */

    private void renderImage(String filePathold, String typeCorrection) {
        // Shows the page locally, makes sure a socket is being created, then on a new thread waits
        // for it to open before reading the file as base64 and sending it with newlines stripped.
        Bitmap bitmap = showImage(filePathold);
        //表示正在状态
        openTips("正在评测中...");
        initWebSockets();
        // initWebSockets only posts the socket creation to the UI thread, so this thread keeps
        // polling the static field until it is set and open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //等到长链接建立起来再执行，否则可能空指针
                while (socketCommunication == null || !socketCommunication.isWebClientOpen()) {
                }
                String base64img = Base64Tools.javaFilePathToBase64(getPhoneFilePath(filePathold));
                socketCommunication.sendReq(makeVision(base64img.replaceAll("\\n", ""), typeCorrection));
            }
        }).start();
    }

    /**
     * 答案卡的评测
     *
     * @param filePathold
     * @param typeCorrection
     */

    private void renderImageAnswerSheet(String filePathold, String typeCorrection) {
        // Progress restarts for each sheet group, because accomplishNum and subjectNum count
        // sections of the group being graded now.
        accomplishNum = 0;
        subjectNum = 0;
        // imgNum moves ahead by one group per send, e.g. from 1 to 3 when coverPage is 2.
        imgNum = imgNum + coverPage;

        Bitmap bitmap = showImage(filePathold);
        //表示正在状态
        openTips("正在评测中...");
        initWebSockets();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //等到长链接建立起来再执行，否则可能空指针
                while (socketCommunication == null || !socketCommunication.isWebClientOpen()) {
                }
                // The whole path list is passed; makeVision(JSONArray) reads coverPage files
                // starting at pageNum and advances pageNum past them.
                socketCommunication.sendReq(makeVision(filePaths, typeCorrection));
            }
        }).start();
    }

    /**
     * Records the image under pageNum before building the request, so the view handlers can find
     * the sent image for that page. The request holds a single A4 jpg named after the session uuid
     * and is wrapped by MathMsgHeadUtils with the socket's user and session ids.
     */
    private String makeVision(String base64img, String typeCorrection) {
        bitmaps.add(base64img);
        bitmapMap.put(pageNum, base64img);
        JSONObject jsonObject = new JSONObject();
        String visionContent = "";
        try {
            Boolean correctAll;
            // correctAll is false only for answerType, which onCreate always sets, and true for
            // any other value.
            if ("answerType".equals(typeCorrection)) {
                correctAll = false;
            } else {
                correctAll = true;
            }
            jsonObject.put("vision", true);
            jsonObject.put("correctAll", correctAll);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("base64img", base64img);
            jsonObject1.put("imagetype", "jpg");
            jsonObject1.put("papertype", "A4");
            jsonObject1.put("filename", socketCommunication.getUuid() + ".jpg");
            jsonArray.put(jsonObject1);
            jsonObject.put("papers", jsonArray);
            JSONObject visionReq = MathMsgHeadUtils.createAppMsg(socketCommunication.getUserid(), socketCommunication.getUuid(), "CorrectExercise", "1212", jsonObject);
            visionContent = visionReq.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return visionContent;
    }

    /**
     * 答题卡模式
     *
     * @param filePathold
     * @param typeCorrection
     */
    private String makeVision(JSONArray filePathold, String typeCorrection) {
        // Packs one answer-sheet group into a single request: coverPage consecutive files from
        // path index pageNum-1, each stored in bitmaps and in bitmapMap under its own page. With
        // coverPage 2 and pageNum 1, indexes 0 and 1 go out as pages 1 and 2 and pageNum ends at
        // 3. This runs on the sending thread, so it changes pageNum outside onMessageEvent.
        JSONObject jsonObject = new JSONObject();
        String visionContent = "";
        try {
            Boolean correctAll;
            if ("answerType".equals(typeCorrection)) {
                correctAll = false;
            } else {
                correctAll = true;
            }
            JSONArray papers = new JSONArray();
            //加入答案卡集合
            for (int i = 0; i < coverPage; i++) {
                String base64img = Base64Tools.javaFilePathToBase64(getPhoneFilePath(filePathold.getString(pageNum - 1))).replaceAll("\\n", "");
                bitmaps.add(base64img);
                bitmapMap.put(pageNum, base64img);
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("imagetype", "jpg");
                jsonObject1.put("filename", socketCommunication.getUuid() + ".jpg");
                // papertype is templatename from the intent when given, otherwise the fixed
                // template name.
                jsonObject1.put("papertype", templatename != null ? templatename : "19-20-青海-西宁-城东-希望小学-七年级下-期末");
                jsonObject1.put("base64img", base64img);
                papers.put(i, jsonObject1);
                pageNum = pageNum + 1;
            }
            jsonObject.put("papers", papers);
            jsonObject.put("vision", true);
            // subtypecmd comes from AndroidConfig.processType and tells the server how to process
            // this grouped request.
            jsonObject.put("subtypecmd", AndroidConfig.processType);
            JSONObject visionReq = MathMsgHeadUtils.createAppMsg(socketCommunication.getUserid(), socketCommunication.getUuid(), "CorrectExercise", "1212", jsonObject);
            visionContent = visionReq.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return visionContent;
    }


    /**
     * 长链接二维码图片放开
     *
     * @param img
     */
    private void renderImageQrcode(String img) {
        // Shows the image from the static img field, then gives filePaths two entries, which makes
        // the page count filePaths.length()/2 equal 1 so the finish checks end the run after this
        // image. The sending thread polls every 300 ms until the socket is open, and a failed send
        // returns to the start screen.
        imgNum = imgNum + 1;
        scaleImage(Base64Tools.stringToBitmap(img));
        filePaths = new JSONArray();
        filePaths.put("null");
        filePaths.put("null");
        //表示正在状态
        openTips("正在评测中...");
        initWebSockets();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits until the socket exists and its connection is open.
                while (socketCommunication == null || !socketCommunication.isWebClientOpen()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                Boolean aBoolean = socketCommunication.sendReq(makeVision(img.replaceAll("\\n", ""), typeCorrection));
                if (!aBoolean) {
                    popupWindow("网络连接异常，请检查网络");
                    gotoPingceStart();
                } else {
                    Log.i("run: ", "长链接图片发送成功");
                }
            }
        }).start();
    }


    /**
     * 初始化webSocket
     */
    private void initWebSockets() {
        // Creates a socket only when none exists, and does so on the UI thread; callers cannot
        // assume it is ready on return and poll isWebClientOpen instead.
        if (socketCommunication == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    socketCommunication = new SocketCommunication();
                    socketCommunication.init(context);
                }
            });
        }
    }

    /**
     * 班级spinner
     */
    private void loadClassSpinner(List<ClassInfo> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClassAdapter classAdapter = new ClassAdapter(list, context);
                spinner_class_name.setAdapter(classAdapter);

                spinner_class_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the chosen class id for the next history search; the first entry
                        // stores the empty id, meaning no class filter.
                        classid = list.get(position).getClassid();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });
    }

    /**
     * 弹窗--提示停止评测
     *
     */

    private void showAlterDialog() {
        // Non-cancelable confirmation: btn_one dismisses and returns to the scan start, closing
        // the socket; btn_two only dismisses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(ViewPingCeJiActivity.this, R.style.mydialog);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_hint);
                TextView dialogText = (TextView) dialog.findViewById(R.id.dialogText);
                TextView text_one = (TextView) dialog.findViewById(R.id.text_one);
                TextView text_two = (TextView) dialog.findViewById(R.id.text_two);
                dialogText.setText("是否确定停止评测？");
                text_one.setText("确认");
                text_two.setText("取消");
                View.OnClickListener dialogOrderOnclickly = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int vid = v.getId();
                        if (vid == R.id.btn_one) {
                            dialog.dismiss();
                            //直接返回到开始页面
                            gotoPingceStart();
                        } else if (vid == R.id.btn_two) {
                            dialog.dismiss();
                        }
                    }
                };
                dialog.findViewById(R.id.btn_one).setOnClickListener(dialogOrderOnclickly);
                dialog.findViewById(R.id.btn_two).setOnClickListener(dialogOrderOnclickly);
                dialog.show();
            }
        });

    }

    /**
     * 显示批改后的图片
     *
     * @param msg
     */
    private void showCorrectImg(String msg) {
        // Decodes the annotated base64 image into both dialog views and shows only the one for the
        // current mode: the touch view with a 900 px high copy in answer-sheet mode, the plain
        // view otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(ViewPingCeJiActivity.this);
                dialog.setContentView(R.layout.show_img_dialog);
                ImageView showImg = dialog.findViewById(R.id.showImg);
                ImageTouchView showAnswerImg = dialog.findViewById(R.id.showAnswerImg);

                Bitmap bitmap = Base64Tools.stringToBitmap(msg);
                showImg.setImageBitmap(bitmap);
                showAnswerImg.setImageBitmap(makeBitmapSize(bitmap));

                if (isAnswerSheet) {
                    showImg.setVisibility(View.GONE);
                    showAnswerImg.setVisibility(View.VISIBLE);
                } else {
                    showImg.setVisibility(View.VISIBLE);
                    showAnswerImg.setVisibility(View.GONE);
                }
                View.OnClickListener dialogOrderOnclickly = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int vid = v.getId();
                    }
                };
                dialog.show();
            }
        });
    }

    /**
     * 答题卡图片拉伸
     *
     * @param bitmap
     */
    private Bitmap makeBitmapSize(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int height1 = 900;
        // Width keeps the aspect ratio by integer division: a 2480x3508 image becomes
        // 900*2480/3508 = 636 px wide by 900 high.
        int width1 = height1 * width / height;
        return Bitmap.createScaledBitmap(bitmap, width1, height1, true);
    }

    /**
     * 保存批改结果到服务器
     */

    private void saveAllAppJson(JSONObject vision, JSONObject appJson, String sessionid) {
        // Adds the first original image path, the teacher id and the paper and student info from
        // the layoutjson to the suite result, then posts it as addInfoToExamination; the reply is
        // only logged. If vision is null or lacks these fields, the exception is caught and
        // nothing is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject msgcontent = new JSONObject();
                try {
                    appJson.put("imgPath", vision.getJSONArray("originalimgpath").getString(0));
                    appJson.put("teacherid", UserCommon.getUserInfo(context).getString("userId"));
                    appJson.put("testpaperinfo", vision.getJSONObject("layoutjson").getJSONObject("testpaperinfo"));
                    appJson.put("userinfo", vision.getJSONObject("layoutjson").getJSONObject("userinfo"));
                    msgcontent.put("correctJson", appJson);
                    msgcontent.put("subcmd", "addInfoToExamination");
                    JSONObject head = MathMsgHeadUtils.createAppMsg(("PersonalStudent"), msgcontent);
                    head.put("userid", UserCommon.getUserInfo(context).getString("userId"));
                    // sessionid is the uuid captured before the socket was closed, so the save
                    // matches the graded session.
                    head.put("sessionid", sessionid);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), head.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("onResponse: ", "错误");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            Log.e("onResponse:维护 ", result);
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 历史记录
     *
     * @param
     */
    private void gethistoryData() {
        // Runs the history query off the UI thread. A filter equal to the empty string is left
        // out, and a null one is dropped too because JSONObject.put removes a key given null, so
        // before any choice only the teacher id and subcmd are sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    if (!("").equals(classid)) {
                        jsonObject.put("classid", classid);
                    }
                    if (!("").equals(startTime)) {
                        jsonObject.put("startTime", startTime);
                    }
                    if (!("").equals(endTime)) {
                        jsonObject.put("endTime", endTime);
                    }
                    jsonObject.put("teacherid", UserCommon.getUserInfo(context).getString("userId"));
                    jsonObject.put("subcmd", "evaluationClassCorrectHistory");
                    JSONObject head = MathMsgHeadUtils.createAppMsg(("PersonalTeacher"), jsonObject);
                    head.put("userid", UserCommon.getUserInfo(context).getString("userId"));
                    head.put("sessionid", "");
                    Log.e("run: ", head.toString());
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), head.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            //没记录
                            Log.e("记录: ", "");
                            // A network failure shows the empty-state view directly.
                            hitoryHaveData = false;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    no_data.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            Log.e("记录: ", result);
                            try {
                                JSONObject object = new JSONObject(result);
                                // Only a 200 reply with a non-empty result array counts as data;
                                // every other outcome, including a parse error, leaves the flag
                                // false, and the finally block shows the matching view either way.
                                if (object.has("resultcode") && "200".equals(object.getString("resultcode"))) {
                                    if (object.has("content") && null != object.get("content")) {
                                        JSONObject contentJson = object.getJSONObject("content");
                                        if (contentJson.has("result") && null != contentJson.getJSONArray("result") && contentJson.getJSONArray("result").length() > 0) {
                                            hitoryHaveData = true;
                                            JSONArray contentarray = contentJson.getJSONArray("result");
                                            // makeHistoryData posts its own UI updates, since this
                                            // callback runs on an OkHttp thread.
                                            makeHistoryData(contentarray);
                                        } else {
                                            hitoryHaveData = false;
                                        }
                                    } else {
                                        hitoryHaveData = false;
                                    }
                                } else {
                                    hitoryHaveData = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hitoryHaveData = false;
                            } finally {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (hitoryHaveData) {
                                            have_data.setVisibility(View.VISIBLE);
                                            no_data.setVisibility(View.GONE);
                                        } else {
                                            no_data.setVisibility(View.VISIBLE);
                                            have_data.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 再次进入评测
     *
     * @param
     */
    private void gotoPingceStart() {
        // Closes the socket before leaving so the next screen starts without an open connection,
        // then opens the start screen and finishes this one on the UI thread; callable from any
        // thread.
        closeWebsocket();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, ViewPingcejiStart.class);
                context.startActivity(intent);
                finish();
            }
        });
    }

    //关闭webSoket
    private void closeWebsocket() {
        // Clears both the client and the static reference, so the next send creates a fresh socket
        // through initWebSockets; the static qrcode image is cleared as well so it is not sent
        // again.
        if (socketCommunication != null) {
            socketCommunication.close();
            if (socketCommunication != null) {
                socketCommunication.webClient = null;
            }
            socketCommunication = null;
        }
        img = null;
    }

    //当界面关闭销毁
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters first so no result event reaches a destroyed screen, then closes the shared
        // socket.
        EventBus.getDefault().unregister(this);
        //关闭链接
        closeWebsocket();
    }

    /**
     * 弹窗
     *
     * @param msg
     */
    public void popupWindow(String msg) {
        // Centered long toast, posted to the UI thread so socket and HTTP callbacks can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    public void sendMessage(String point, JSONObject content) {

    }

    /**
     * 把套卷结果按页放入appJsonMap
     *
     * @param
     */
    private void makeSuitejsonToMap(JSONObject appjson, int pageNum) {
        // Files a finished suite under the pages of the group just sent. pageNum has already moved
        // past the group, so pageNum - coverPage is its first page. The first loop puts every
        // section into that first page's map; the second assigns each section to its own sheet by
        // the per-sheet counts in coverPageNum.
        try {
            JSONObject content = appjson.getJSONObject("suitejson");
            // Keys are read as "0" up to the key count, each holding a sectionjson.
            int len2 = content.length();

            for (int i = 0; i < len2; i++) {
                if (content.has("" + i)) {
                    JSONObject sectionobj = content.getJSONObject("" + i).getJSONObject("sectionjson");
                    if (appJsonMap.containsKey(pageNum - (coverPage))) {
                        Map<Integer, JSONObject> stringJSONObjectMap = appJsonMap.get(pageNum - (coverPage));
                        stringJSONObjectMap.put(i, sectionobj);
                    } else {
                        Map<Integer, JSONObject> stringJSONObjectMap = new HashMap<>();
                        appJsonMap.put(pageNum - (coverPage), stringJSONObjectMap);
                        stringJSONObjectMap.put(i, sectionobj);
                    }
                }
            }
            //开始计算多页面题的累计
            for (int i = 0; i < len2; i++) {
                // The first page thus also holds later sheets' sections under their overall index;
                // the drawing methods cut those off with coverLimit.
                if (content.has("" + i)) {
                    JSONObject sectionobj = content.getJSONObject("" + i).getJSONObject("sectionjson");
                    int validIndex = i;
                    //多页面数据处理
                    //取出总共的第几页
                    int allPageCount = coverPageNum.size();
                    for (int z = 0; z < allPageCount; z++) {
                        // Subtracts each sheet's section count until the index fits. With counts
                        // [3, 2] and a group starting at page 1, section 4 is not below 3, becomes
                        // index 1, and lands on page 2 as index 1; section 1 stays on page 1 as
                        // index 1.
                        if ((validIndex - coverPageNum.get(z) + 1) <= 0) {
                            if (appJsonMap.containsKey(pageNum - (coverPage) + z)) {
                                Map<Integer, JSONObject> stringJSONObjectMap = appJsonMap.get(pageNum - (coverPage) + z);
                                stringJSONObjectMap.put(validIndex, sectionobj);
                            } else {
                                Map<Integer, JSONObject> stringJSONObjectMap = new HashMap<>();
                                appJsonMap.put(pageNum - (coverPage) + z, stringJSONObjectMap);
                                stringJSONObjectMap.put(validIndex, sectionobj);
                            }
                            break;
                        } else {
                            validIndex = validIndex - coverPageNum.get(z);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置多页面答案卡的方法(第一次的时候获取答案卡页数)
     *
     * @param contentJson
     */
    private void answerSheetPage(JSONObject contentJson) {
        // Reads a layoutjson: coverPage becomes the number of suites and coverPageNum their
        // section counts in order, which makeSuitejsonToMap and the draw limits rely on.
        // subjectNum keeps adding, so renderImageAnswerSheet resets it per group. A missing suites
        // array leaves the previous values.
        String msg = "" + contentJson;
        Logger.e(msg);
        try {
            JSONArray suites = contentJson.getJSONArray("suites");
            if (suites != null) {
                coverPage = suites.length();
            }
            coverPageNum = new ArrayList<>();
            for (int i = 0; i < suites.length(); i++) {
                int length = suites.getJSONObject(i).getJSONArray("sections").length();
                coverPageNum.add(length);
                // Each layoutjson adds its sections to the group's total shown in the progress text.
                subjectNum += length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从套卷信息中读取答案卡页数
     *
     * @param img
     */
    private void answerSheetPage(String img) {
        // Reads only the paper count from the intent's paper set, patterndata.papers, into
        // coverPage so the first grouped upload knows how many sheets to send; section counts come
        // later from layoutjson. Unparseable data leaves coverPage unchanged.
        try {
            JSONObject jsonObject = new JSONObject(img);
            JSONObject patterndata = jsonObject.getJSONObject("patterndata");
            JSONArray suites = patterndata.getJSONArray("papers");
            if (suites != null) {
                coverPage = suites.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //清除用户登录信息
    private void clearUserInfo() {
        // Forgets the stored user and returns the header to the logged-out state loadhead shows
        // for a missing user.
        UserCommon.clearUserInfo(context);
        headportrait.setVisibility(View.GONE);
        login.setVisibility(View.VISIBLE);
        isLogin = false;
    }


    /**
     * Text/graph switch bar; scaleImage shows it for default pages and hides it for answer sheets.
     */
    private RelativeLayout control_wenben_tupu;
}
