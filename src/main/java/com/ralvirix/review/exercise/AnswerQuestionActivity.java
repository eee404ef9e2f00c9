/*
 * Runs an exercise session. It fetches the exercise list over HTTP and shows one question at a
 * time with a timer and a progress bar. The answer can be a photo, a drawing-pad image, an option
 * letter or a typed formula, and it is sent over a socket for correction. Socket replies arrive as
 * EventBus events on background threads. onMessageEvent routes them to layout, process and result
 * handlers, which post view updates to three result tabs. Each question's text, figure, time,
 * image and result are cached in SessionContext.allCorrectResult under its index, which the report
 * and review navigation read. submitButtonState decides what the submit button does next.
 */
package com.ralvirix.review.exercise;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.SendMessageCommunitor;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.common.fillColor.DrawCorrectResult;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.SocketCommunication;
import com.ralvirix.connection.WebSocketEvent;
import com.ralvirix.geometryFragment.GeometryFragment;
import com.ralvirix.identify.IdentifyFragment;
import com.ralvirix.identify.utils.KeyboardCursorUtils;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.latexview.latex.StringLaTeXUtil;
import com.ralvirix.processviewfragment.ProcessViewFragment;
import com.ralvirix.review.MainAtlasActivity;
import com.ralvirix.review.R;
import com.ralvirix.common.MscrollView;
import com.ralvirix.review.coreView.InitFragment;
import com.ralvirix.review.coreView.MyBottomSheetBehavior;
import com.ralvirix.review.coreView.ViewMethod;
import com.ralvirix.review.coreView.WholePageFragment;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.selfStart.CrashHandler;
import com.bumptech.glide.Glide;
import com.lanmerex.mathkeyboard.KeyboardFragment;
import com.lanmerex.mathkeyboard.utils.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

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
 * Implements SendMessageCommunitor so embedded views can pass this screen typed messages. Only the
 * "kg" type is acted on, in sendMessage.
 */
public class AnswerQuestionActivity extends AppCompatActivity implements SendMessageCommunitor {
    /**
     * Static and volatile, so the worker threads spinning in subscribeSocket,
     * choiceSubscribeSocket and tempSubscribeSocket see both the instance assigned on the calling
     * thread and the null written by closeWebsocket. Each correction run replaces it with a new
     * SocketCommunication. Being static, it is shared by every instance of this activity.
     */
    public static volatile SocketCommunication socketCommunication;
    String TAG = "AnswerQuestionActivity";
    private Context context;                                                        //上下文
    private LinearLayout user_img;                                                  //用户头部
    private LaTexTextView topicContent;                                             //公式
    private TextView topicNumber;                                                   //进度
    private LinearLayout paizhao_huabn;
    private RelativeLayout paizhao_btn;                                             //拍照
    private RelativeLayout huaban_btn;                                              //画板
    private RelativeLayout drawview_place;                                          //画板区域
    /**
     * Exercise list of the session, read by index in initExercises and showExerciseContent. Each
     * element carries TextDescription and may carry stemtype and graphjson. It is static, so its
     * contents outlive a single activity instance within the process.
     */
    public static JSONArray exercises = new JSONArray();
    private String initial_imagePath = "";                                          //图片路径
    private TextView atlas_title;                                                   //图谱标题
    private TextView topic;                                                         //导航编号
    private TextView timerView;                                                     //运行时间
    private ImageView img_shipin;                                                   //视频引导
    private ImageView img_wenzi;                                                    //文字引导
    private ImageView img_shipin_relative;                                          //视频引导
    private TextView answer_text;                                                   //答案文字
    private TextView answer_explain;                                                //解析文字
    private TextView correct_text;                                                  //标题
    private View warndialog;
    private RelativeLayout back;
    private RelativeLayout all;
    /**
     * Decides what tijiao and the back key do. "未开始" holds before submission. "下一题" holds once a
     * result is shown and more questions remain. "重试" is set after an error dialog closes. "结束" is
     * set once the last question is done, and then back leaves without a prompt.
     */
    private String submitButtonState = "未开始";                                      //提交按钮
    private MscrollView MycrollView;
    private RelativeLayout exerciseGeometryView;                                    //习题几何图
    private RelativeLayout geometryView;
    private HorizontalListView horizontalList;
    /**
     * Progress view rebuilt for every question in showExerciseContent. The previous one is removed
     * from jindu first, so only one is attached at a time.
     */
    private DrawProgress drawProgress = null;                                       //进度条
    private FrameLayout imgAnswer;                                                  //作答图片
    private ImageView imgRemove;                                                    //图片移除
    private String kguri = "";                                                      //习题知识节点
    private LinearLayout loading;
    private ImageView loadImg;
    private RelativeLayout correctdialog;                                           //浏览蒙版
    private String userid = "";                                                     //用户id
    private String sessionid = "";                                                  //会话id
    private String cameraImgPath = "";                                              //习题图片路径
    /**
     * True when the current answer is an image, either from the intent or from the drawing pad.
     * eventExecutionCorrect uses it to decide whether the answer image is visible and, in chapter
     * tests, whether the cached paper carries base64 data.
     */
    private boolean haveImg;                                                       //是否有图片
    private final ViewMethod viewMethod = new ViewMethod();
    private int gifWidth;                                                          //循环图片宽
    private int gifHeight;                                                         //循环图片高
    /**
     * Stays true in this class. As a result, getAppMap and getProcessMap take a new JSON only when
     * the stored one is null or empty, which keeps the first result that arrives in a run.
     */
    private boolean correctAgain = true;                                            //重试判断
    private boolean correctAgain2 = false;                                            //重试判断
    private RelativeLayout slicer;                                                  //分割线
    private LinearLayout bottom_sheet;
    private RelativeLayout submit_button_view;
    private RelativeLayout jindu;
    private MyBottomSheetBehavior<RelativeLayout> behavior;
    private RelativeLayout identifyView1;
    private RelativeLayout processView1;
    private ImageView red_point_1;
    private ImageView red_point_2;
    private ImageView red_point_3;
    private RelativeLayout arrow_1;
    private RelativeLayout arrow_2;
    private RelativeLayout arrow_3;
    private TextView text_1;
    private TextView text_2;
    private TextView text_3;
    private RelativeLayout title_1;
    private RelativeLayout title_2;
    private RelativeLayout title_3;
    private boolean keyboard = false;
    /**
     * Answer form of the current question, taken from the exercise's stemtype. 2 is option choice
     * and 3 is a typed fill-in. 1, or any other value, uses the camera and drawing-pad buttons. It
     * keeps its previous value when an exercise has no stemtype key.
     */
    private int stemtype = 1;
    /**
     * Selected result tab, from 1 to 3. initview and eventExecutionCorrect choose views and the
     * loading gif from it. tijiao and errorDialogClose re-derive it from whichever tab arrow is
     * visible.
     */
    private int sign = 1;
    /**
     * Set true when a correction run starts, so the first layout or result reply switches the
     * panel by itself. It is cleared as soon as the user taps a tab or setDefaultselect opens tab
     * 2. After that, replies only raise red dots.
     */
    private boolean ButtonClick = true;

    private ImageView img_zhengque_anwser;
    private RelativeLayout anwser_explain_relative;
    private RelativeLayout correct_text_relative;
    private RelativeLayout answer_text_relative;
    private RelativeLayout delete;
    private RelativeLayout preserve;
    private DrawView drawview;
    private LinearLayout choice_question;
    private RelativeLayout btn_answer_A;
    private RelativeLayout btn_answer_B;
    private RelativeLayout btn_answer_C;
    private RelativeLayout btn_answer_D;
    private TextView answer_A;
    private TextView answer_B;
    private TextView answer_C;
    private TextView answer_D;
    private ImageView answer_A_img;
    private ImageView answer_B_img;
    private ImageView answer_C_img;
    private ImageView answer_D_img;
    private ImageView img_chiose;
    private ImageView submitButton;
    /**
     * Set once a reply carries finish, and reset at each run. While it is true, a "消息发送失败" event
     * is not reported as an error.
     */
    private boolean isfinish = false;                                               //完成标识
    /**
     * Lets the reconnect notice and its 20-second watchdog start once. It is set false after the
     * first "开启重连" event and when a full result arrives, and nothing in this class sets it back to
     * true.
     */
    private boolean reconnection = true;
    private boolean history_mark = false;
    private boolean connection = false;
    Thread mThread = null;
    /**
     * Heartbeat counter. Each connected heartbeat adds one, and any JSON reply resets it to 0.
     * Reaching 36 closes the socket with an error. The value -1 stops counting, and is set after
     * finish, after an error or on that timeout.
     */
    private int sign_connection = 1;
    /**
     * Platform FragmentManager used for the InitFragment setup and the whole-page fragment.
     * getSupportFragmentManager is passed separately where the keyboard and vision code need the
     * support manager.
     */
    private FragmentManager fragmentManager = getFragmentManager();
    private final InitFragment initFragment = new InitFragment();
    private final WholePageFragment wholePageView = new WholePageFragment();
    private final ProcessViewFragment processView = new ProcessViewFragment();
    private final IdentifyFragment identifyView = new IdentifyFragment();
    private final GeometryFragment geometryFragment = new GeometryFragment();
    DrawCorrectResult drawCorrectResult = null;
    private String originalImg = "";
    private LinearLayout pack_linear;//填空题view
    /**
     * Section index used for error_msg lookups and the vision view. Nothing in this class changes
     * it from 0, so those lookups address the first section.
     */
    private int question_number = 0;
    /**
     * Copy of the chosen suite's sections, filled by disposeLayout or makeLayoutTopic and reset to
     * null at each correction run. drawWholepageError loads the layout profile only when this is
     * non-empty.
     */
    private JSONArray layout_topics = null;
    ClipboardManager cm = null;
    private TextView allappjson_text;
    /**
     * Selected option letter, A to D, or empty when nothing is chosen. tijiao refuses to correct a
     * choice question while it is empty.
     */
    private String choiceAnswer = "";
    private LaTexEditView pack_question;
    private ImageView edit_latex;                              //公式编辑
    /**
     * Becomes true once disposeLayout has drawn the recognition layout. Until then, tab 1 shows
     * the recognition loading gif.
     */
    private Boolean layoutFinish = false;
    /**
     * Section result shown on tab 2 and read by drawAllOkAndERROR. Null means no correction result
     * yet, which makes tab 2 show its loading gif when tapped.
     */
    private JSONObject appJson = null;
    private TextView white_frame_text;
    /**
     * Solve-procedure JSON shown on tab 3. It is null until a sectionprocedurejson or final
     * sectionjson reply provides one. It is an empty object when that reply has no solveprocedure.
     */
    private JSONObject processJson = null;
    /**
     * Message per section index, filled by errorMessage and read when the identify view is drawn.
     * A null value means the section has nothing to show. The map is recreated for every
     * correction run and every reviewed question.
     */
    private Map<Integer, String> error_msg = new HashMap<>();
    private String correctType = "correctAnswer";
    /**
     * Question shown in review mode after the session ends, moved between 0 and globalIndex by the
     * arrow buttons. Chapter-test parsing also uses it to choose which suite or result key to
     * read.
     */
    private int switchIndex;
    private ImageView last_problem;
    private RelativeLayout last_problem_view;
    private ImageView next_problem;
    private RelativeLayout next_problem_view;
    private ImageView last_problem2;
    private RelativeLayout last_problem2_view;
    private ImageView next_problem2;
    private RelativeLayout next_problem2_view;
    public Integer
            kgCanvasWidth = 0, kgCanvasHeight = 0;
    public static String uuid;
    private JSONArray stemProcedureJson = new JSONArray();
    private JSONArray drawOKERROR = new JSONArray();
    private JSONObject layoutJson = new JSONObject();
    private JSONObject suitejson;
    private ImageView baogao;
    private int globalExerciseLength;
    private int globalIndex;
    private String globalExerciseText;
    private JSONArray globalExerciseFigure;
    private RelativeLayout warning;
    private String packAnswer = "";
    /**
     * Shared click handler for every clickable view. Both switches run on each click: the first
     * handles answering actions and the second handles navigation and the result tabs. Their ids
     * do not overlap. correctdialog and bottom_sheet are registered but match no case, so taps on
     * them are absorbed with no effect.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.paizhao_btn:                                              //拍照按钮
                    gotoPhoto();
                    break;
                case R.id.huaban_btn:                                               //画板按钮
                    drawview_place.setVisibility(View.VISIBLE);
                    break;
                case R.id.submit_button:                                            //提交按钮
                    tijiao();
                    break;
                case R.id.img_remove:                                               //删除图片
                    removeImg();
                    break;
                case R.id.last_problem:
                case R.id.last_problem2:
                    showLastProblem();
                    break;
                case R.id.next_problem:
                case R.id.next_problem2:
                    showNextProblem();
                    break;
                case R.id.baogao:                                                       //报告
                    exerciseResultDialogShow();
                    break;
                case R.id.delete:                                                         //清屏
                    // Clearing the pad also drops the image flag, so a later correction treats the
                    // question as having no image answer.
                    drawview.clear();
                    drawview_place.setVisibility(View.GONE);
                    haveImg = false;
                    break;
                case R.id.preserve:                                                       //提交画板
                    // recordTime runs first so the time spent drawing is stored before correction
                    // starts. The bitmap is captured before drawview.clear; clearing first would
                    // lose the strokes.
                    recordTime();
                    drawview_place.setVisibility(View.GONE);
                    Bitmap bitmap = getDrawViewBitmap(drawview);
                    drawview.clear();
                    haveImg = true;
                    eventExecutionByImg(bitmap);
                    break;
                case R.id.btn_answer_A:                                                 //ABCD选项
                case R.id.btn_answer_B:
                case R.id.btn_answer_C:
                case R.id.btn_answer_D:
                    changeChoice(v.getId());
                    break;
            }

            switch (v.getId()) {
                case R.id.back:  //返回
                    // Only a finished session leaves without confirmation. The shared session
                    // caches are dropped first so the next session starts empty. The atlas screen
                    // is reopened with CLEAR_TOP except in the two chapter modes, which just
                    // finish.
                    if (submitButtonState.equals("结束")) {
                        CameraImage.destroyData();
                        com.ralvirix.review.exercise.SessionContext.papers = null;
                        com.ralvirix.review.exercise.SessionContext.allCorrectResult = null;
                        socketFinish();
                        if (!"chapterexercise".equals(AndroidConfig.AtlasType) && !"chaptertest".equals(AndroidConfig.AtlasType)) {
                            Intent intent1 = new Intent(context, MainAtlasActivity.class);
                            intent1.putExtra("uri", kguri);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent1);
                        }
                        finish();
                    } else {
                        showBackDialog();
                    }
                    break;
                case R.id.warning:
                    // Back stays disabled while the warning overlay is up and is re-enabled by
                    // warnback, so these two cases must stay paired.
                    back.setEnabled(false);
                    warndialog.setVisibility(View.VISIBLE);
                    break;
                case R.id.warnback:
                    back.setEnabled(true);
                    warndialog.setVisibility(View.GONE);
                    break;
                case R.id.allappjson_text:
                    // Copies the text of allappjson_text into the clipboard held in cm and toasts
                    // a confirmation.
                    cm.setText(allappjson_text.getText());
                    popupWindow("复制成功");
                    break;
                case R.id.title_1: //点击第一个标题
                    // Tab 1 shows the recognized image without correction marks, which is what
                    // switchImg(false) selects. The recognition gif covers it until disposeLayout
                    // sets layoutFinish. Clearing ButtonClick stops later replies from overriding
                    // the user's choice of tab.
                    togrey();                                                           //颜色初始化
                    sign = 1;
                    ButtonClick = false;
                    identifyView.switchImg(false);
                    if (!layoutFinish) {
                        Glide.with(context).asGif().override(gifWidth, gifHeight)
                                .load(R.drawable.gif_recogn).into(loadImg);
                        loading.setVisibility(View.VISIBLE);
                    } else {
                        loading.setVisibility(View.GONE);
                    }
                    text_1.setTextColor(getColor(R.color.white));
                    title_1.setSelected(true);
                    if (red_point_1.getVisibility() == View.VISIBLE) {
                        red_point_1.setVisibility(View.GONE);
                    }
                    arrow_1.setVisibility(View.VISIBLE);
                    processView1.setVisibility(View.GONE);
                    identifyView1.setVisibility(View.VISIBLE);
                    geometryView.setVisibility(View.GONE);
                    break;
                case R.id.title_2: //点击第二个标题
                    // Tab 2 shows the same identify view with correction marks. Its loading gif
                    // stays until a result sets appJson.
                    sign = 2;
                    togrey();
                    if (red_point_2.getVisibility() == View.VISIBLE) {
                        red_point_2.setVisibility(View.GONE);
                    }
                    if (appJson == null) {                                              //数据未返回时，显示动画
                        Glide.with(context).asGif().override(gifWidth, gifHeight)
                                .load(R.drawable.gif_correct).into(loadImg);
                        loading.setVisibility(View.VISIBLE);
                    } else {
                        loading.setVisibility(View.GONE);
                    }
                    identifyView.switchImg(true);
                    ButtonClick = false;
                    text_2.setTextColor(getColor(R.color.white));
                    title_2.setSelected(true);
                    arrow_2.setVisibility(View.VISIBLE);
                    processView1.setVisibility(View.GONE);
                    identifyView1.setVisibility(View.VISIBLE);
                    geometryView.setVisibility(View.GONE);
                    break;
                case R.id.title_3: //点击第三个标题
                    // Tab 3 swaps to the process view and shows its loading gif until processJson
                    // arrives. Unlike the other two tabs, it leaves geometryView as it is.
                    sign = 3;
                    togrey();
                    if (red_point_3.getVisibility() == View.VISIBLE) {
                        red_point_3.setVisibility(View.GONE);
                    }
                    if (processJson == null) {
                        Glide.with(context).asGif().override(gifWidth, gifHeight)
                                .load(R.drawable.gif_question).into(loadImg);
                        loading.setVisibility(View.VISIBLE);
                    } else {
                        loading.setVisibility(View.GONE);
                    }
                    ButtonClick = false;
                    text_3.setTextColor(getColor(R.color.white));
                    title_3.setSelected(true);
                    arrow_3.setVisibility(View.VISIBLE);
                    processView1.setVisibility(View.VISIBLE);
                    identifyView1.setVisibility(View.GONE);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_question);
        context = this;
        initview();                                                                 //初始化空件
        // 注册异常捕获
        CrashHandler.getInstance().init(context);
        // Registers this screen for WebSocketEvent delivery to onMessageEvent. onDestroy
        // unregisters it, so replies stop once the screen is gone.
        EventBus.getDefault().register(context);
        AjLatexMath.init(context);
        keyboardCursorUtils = new KeyboardCursorUtils();
        keyboardCursorUtils.setContext(context);
        keyboardCursorUtils.setFragmentManager(getSupportFragmentManager());

        // The geometry, process and vision fragments are attached before any data flows, because
        // showExerciseContent, getProcessMap and disposeLayout call into them.
        initFragment.initGeometryFragment(null, fragmentManager, geometryFragment, R.id.exercise_geometryView);
        initFragment.initProcessFragment(fragmentManager, processView);
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView
                , getSupportFragmentManager());

        // userid and sessionid are read from the intent here. When no image is pending, initData
        // overwrites them and takes a fresh session id from SocketCommunication.getUUID.
        userid = getIntent().getStringExtra("userid");
        sessionid = getIntent().getStringExtra("sessionid");
        haveImg = getIntent().getBooleanExtra("haveImg", false);
        user_img.setVisibility(View.VISIBLE);
        if (AndroidConfig.AtlasType.equals("chaptertest")) {
            atlas_title.setText("章节测验");
        } else if (AndroidConfig.AtlasType.equals("chapterexercise")) {
            atlas_title.setText("章节练习");
        }
        // An intent with haveImg true carries an image answer. The question is rebuilt from the
        // same extras that gotoPhoto sends to the camera, corrected at once, and the existing
        // result cache is kept. Otherwise a new session starts with an empty result cache and
        // fetches the exercise list.
        if (haveImg) {
            eventExecutionByImg(null);
        } else {
            com.ralvirix.review.exercise.SessionContext.allCorrectResult = new JSONObject();
            initData();
        }
        ActivityCollector.addActivity(this);
    }

    /**
     * Looks up every view and wires the shared click listener. It only touches layout resources
     * and is called once from onCreate, before any data or network work.
     */
    private void initview() {
        user_img = findViewById(R.id.user_img);
        topic = findViewById(R.id.topic);
        timerView = findViewById(R.id.timerView);
        topicContent = findViewById(R.id.topic_content);
        topicNumber = findViewById(R.id.topic_number);
        paizhao_btn = findViewById(R.id.paizhao_btn);
        paizhao_btn.setOnClickListener(onClickListener);
        huaban_btn = findViewById(R.id.huaban_btn);
        huaban_btn.setOnClickListener(onClickListener);
        imgAnswer = findViewById(R.id.page_correct);                //作答图片
        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(onClickListener);
        submit_button_view = findViewById(R.id.submit_button_view);
        jindu = findViewById(R.id.jindu);
        exerciseGeometryView = findViewById(R.id.exercise_geometryView);
        exerciseGeometryView.setVisibility(View.GONE);
        MycrollView = findViewById(R.id.MycrollView);
        paizhao_huabn = findViewById(R.id.paizhao_huabn);
        imgRemove = findViewById(R.id.img_remove);                  //图片移除
        imgRemove.setOnClickListener(onClickListener);

        last_problem = findViewById(R.id.last_problem);
        last_problem.setOnClickListener(onClickListener);
        last_problem_view = findViewById(R.id.last_problem_view);
        next_problem = findViewById(R.id.next_problem);
        next_problem.setOnClickListener(onClickListener);
        next_problem_view = findViewById(R.id.next_problem_view);

        last_problem2 = findViewById(R.id.last_problem2);
        last_problem2.setOnClickListener(onClickListener);
        last_problem2_view = findViewById(R.id.last_problem2_view);
        next_problem2 = findViewById(R.id.next_problem2);
        next_problem2.setOnClickListener(onClickListener);
        next_problem2_view = findViewById(R.id.next_problem2_view);

        baogao = findViewById(R.id.baogao);
        baogao.setOnClickListener(onClickListener);
        atlas_title = findViewById(R.id.atlas_title);

        identifyView1 = findViewById(R.id.identifyView1);
        processView1 = findViewById(R.id.processView1);
        back = findViewById(R.id.back);
        back.setOnClickListener(onClickListener);

        loading = findViewById(R.id.loading);
        loadImg = findViewById(R.id.loadImg);
        // The loading gif spans the screen width and keeps the aspect ratio of gif_correct. For
        // example, a 1080-pixel screen and a 540x300 drawable give gifHeight = 1080*300/540 = 600.
        // Multiplying before dividing keeps integer division from truncating the ratio to 0.
        gifWidth = DisplayUtils.getScreenWidth(context);
        gifHeight = gifWidth * getDrawable(R.drawable.gif_correct).getIntrinsicHeight()
                / getDrawable(R.drawable.gif_correct).getIntrinsicWidth();
        Glide.with(context).asGif().override(gifWidth, gifHeight)
                .load(R.drawable.gif_recogn).into(loadImg);

        warndialog = findViewById(R.id.warndialog);

        correctdialog = findViewById(R.id.correctdialog);
        // The correction overlay asks its parents not to intercept touches. Together with its
        // click listener, which matches no case, it absorbs taps while it is shown.
        correctdialog.requestDisallowInterceptTouchEvent(true);
        correctdialog.setOnClickListener(onClickListener);

        bottom_sheet = findViewById(R.id.bottom_sheet);
        bottom_sheet.setOnClickListener(onClickListener);
        slicer = findViewById(R.id.slicer);
        horizontalList = findViewById(R.id.horizontalList);
        horizontalList.setVisibility(View.GONE);

        red_point_1 = findViewById(R.id.red_point_1);
        red_point_2 = findViewById(R.id.red_point_2);
        red_point_3 = findViewById(R.id.red_point_3);
        arrow_1 = findViewById(R.id.arrow_1);
        arrow_2 = findViewById(R.id.arrow_2);
        arrow_3 = findViewById(R.id.arrow_3);
        text_1 = findViewById(R.id.text_1);
        text_2 = findViewById(R.id.text_2);
        text_3 = findViewById(R.id.text_3);
        title_1 = findViewById(R.id.title_1);
        title_1.setOnClickListener(onClickListener);
        title_2 = findViewById(R.id.title_2);
        title_2.setOnClickListener(onClickListener);
        title_3 = findViewById(R.id.title_3);
        title_3.setOnClickListener(onClickListener);

        text_1.setTextColor(getColor(R.color.white));
        title_1.setSelected(true);
        arrow_1.setVisibility(View.VISIBLE);

        geometryView = findViewById(R.id.geometryView); //几何图层
        geometryView.setVisibility(View.GONE);
        // sign is still 1 at this point, so the identify view without marks is what shows at
        // start.
        switch (sign) {
            case 1:
                identifyView1.setVisibility(View.VISIBLE);
                identifyView.switchImg(false);
                break;
            case 2:
                identifyView1.setVisibility(View.VISIBLE);
                identifyView.switchImg(true);
                break;
            case 3:
                processView1.setVisibility(View.VISIBLE);
                break;
        }

        drawview_place = (RelativeLayout) findViewById(R.id.drawview_place);
        drawview = (DrawView) findViewById(R.id.drawview);
        delete = (RelativeLayout) findViewById(R.id.delete);
        delete.setOnClickListener(onClickListener);
        preserve = (RelativeLayout) findViewById(R.id.preserve);
        preserve.setOnClickListener(onClickListener);

        choice_question = (LinearLayout) findViewById(R.id.choice_question);//选择
        choice_question.setVisibility(View.GONE);
        btn_answer_A = (RelativeLayout) findViewById(R.id.btn_answer_A);
        btn_answer_A.setOnClickListener(onClickListener);
        answer_A = (TextView) findViewById(R.id.answer_A);
        btn_answer_B = (RelativeLayout) findViewById(R.id.btn_answer_B);
        btn_answer_B.setOnClickListener(onClickListener);
        answer_B = (TextView) findViewById(R.id.answer_B);
        btn_answer_C = (RelativeLayout) findViewById(R.id.btn_answer_C);
        btn_answer_C.setOnClickListener(onClickListener);
        answer_C = (TextView) findViewById(R.id.answer_C);
        btn_answer_D = (RelativeLayout) findViewById(R.id.btn_answer_D);
        btn_answer_D.setOnClickListener(onClickListener);
        answer_D = (TextView) findViewById(R.id.answer_D);

        answer_A_img = (ImageView) findViewById(R.id.answer_A_img);
        answer_A_img.setVisibility(View.GONE);
        answer_B_img = (ImageView) findViewById(R.id.answer_B_img);
        answer_B_img.setVisibility(View.GONE);
        answer_C_img = (ImageView) findViewById(R.id.answer_C_img);
        answer_C_img.setVisibility(View.GONE);
        answer_D_img = (ImageView) findViewById(R.id.answer_D_img);
        answer_D_img.setVisibility(View.GONE);

        correct_text = (TextView) findViewById(R.id.correct_text);
        answer_text = findViewById(R.id.answer_text);
        answer_explain = findViewById(R.id.answer_explain);
        img_wenzi = (ImageView) findViewById(R.id.img_wenzi);
        img_zhengque_anwser = (ImageView) findViewById(R.id.img_zhengque_anwser);
        anwser_explain_relative = (RelativeLayout) findViewById(R.id.anwser_explain_relative);
        answer_text_relative = (RelativeLayout) findViewById(R.id.answer_text_relative);
        correct_text_relative = (RelativeLayout) findViewById(R.id.correct_text_relative);
        img_chiose = (ImageView) findViewById(R.id.img_chiose);
        img_chiose.setVisibility(View.GONE);

        pack_linear = (LinearLayout) findViewById(R.id.pack_linear);
        pack_linear.setVisibility(View.GONE);
        pack_question = findViewById(R.id.pack_question);
        edit_latex = findViewById(R.id.edit_latex);

    }

    /**
     * Posts to the UI thread because it is called right after choiceSubscribeSocket. The wait gif
     * over the options stays until a result or a 500 reply hides img_chiose.
     */
    private void openGifCorrect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(context).asGif().override(gifWidth, gifHeight)
                        .load(R.drawable.wait).into(img_chiose);
                img_chiose.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Exactly one option gets the selected background and the other three are reset, so the screen
     * always matches choiceAnswer. An id outside A to D changes nothing.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void changeChoice(int id) {

        if (id == R.id.btn_answer_A) {
            btn_answer_A.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze_s));
            btn_answer_B.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_C.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_D.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            choiceAnswer = "A";
        }
        if (id == R.id.btn_answer_B) {
            btn_answer_A.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_B.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze_s));
            btn_answer_C.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_D.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            choiceAnswer = "B";
        }
        if (id == R.id.btn_answer_C) {
            btn_answer_A.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_B.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_C.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze_s));
            btn_answer_D.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            choiceAnswer = "C";
        }
        if (id == R.id.btn_answer_D) {
            btn_answer_A.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_B.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_C.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
            btn_answer_D.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze_s));
            choiceAnswer = "D";
        }
    }

    /**
     * Splits the option text at the first "A.", "B.", "C." and "D.", so each button keeps its
     * label. For example, "x+1=2? A.1 B.2 C.3 D.4" gives "A.1 ", "B.2 ", "C.3 " and "D.4". The
     * four labels must be present in A-to-D order; otherwise substring throws.
     */
    private void loadChoiceAnswer(String choice) {
        int A = choice.indexOf("A.");
        int B = choice.indexOf("B.");
        int C = choice.indexOf("C.");
        int D = choice.indexOf("D.");
        answer_A.setText(choice.substring(A, B));
        answer_B.setText(choice.substring(B, C));
        answer_C.setText(choice.substring(C, D));
        answer_D.setText(choice.substring(D));
    }

    /**
     * When open is true it prepares a fresh question: it clears choiceAnswer and hides all result
     * marks. When false it reveals the explanation rows for a result. Both paths re-enable the
     * four options, reset their backgrounds and reload their text from exerciseText. Callers that
     * show a result must disable the buttons afterwards, as loadChoiceCorrect does.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initChoice(boolean open) {
        paizhao_huabn.setVisibility(View.GONE);
        identifyView1.setVisibility(View.GONE);
        if (open) {
            choiceAnswer = "";
            img_wenzi.setVisibility(View.GONE);
            img_zhengque_anwser.setVisibility(View.GONE);
            anwser_explain_relative.setVisibility(View.GONE);
            answer_text_relative.setVisibility(View.GONE);
            correct_text_relative.setVisibility(View.GONE);

            answer_A_img.setVisibility(View.GONE);
            answer_B_img.setVisibility(View.GONE);
            answer_C_img.setVisibility(View.GONE);
            answer_D_img.setVisibility(View.GONE);
        } else {
            img_wenzi.setVisibility(View.VISIBLE);
            img_zhengque_anwser.setVisibility(View.VISIBLE);
            anwser_explain_relative.setVisibility(View.VISIBLE);
            answer_text_relative.setVisibility(View.VISIBLE);
            correct_text_relative.setVisibility(View.VISIBLE);
        }
        btn_answer_A.setEnabled(true);
        btn_answer_B.setEnabled(true);
        btn_answer_C.setEnabled(true);
        btn_answer_D.setEnabled(true);
        choice_question.setVisibility(View.VISIBLE);

        btn_answer_A.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
        btn_answer_B.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
        btn_answer_C.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
        btn_answer_D.setBackground(getBaseContext().getDrawable(R.drawable.img_xuanze));
        loadChoiceAnswer(exerciseText);
    }

    /**
     * Shows a fill-in result through the border colour alone, and hides the other answer areas.
     */
    private void loadPackCorrect(JSONObject appjson) {
        user_img.setVisibility(View.GONE);
        paizhao_huabn.setVisibility(View.GONE);
        choice_question.setVisibility(View.GONE);
        identifyView1.setVisibility(View.GONE);
        String matchResult = "";
        String packAnswer = "";
        try {
            if (appjson.has("sectionjson")) {
                JSONObject sectionjson = appjson.getJSONObject("sectionjson");
                matchResult = sectionjson.getString("matchresult");
                JSONArray proceduresList = sectionjson.getJSONObject("solveprocedure")
                        .getJSONArray("procedures");
                JSONObject procedure = proceduresList.getJSONObject(0);
                JSONArray sequenceJson = procedure.getJSONArray("step");
                for (int i = 0; i < sequenceJson.length(); i++) {
                    packAnswer = packAnswer + sequenceJson.getJSONObject(i).getString("name") + "\n";
                }
            }

            // A blue border means matchresult is "OK". Any other value, or a missing sectionjson
            // that leaves matchResult empty, gives the red border. A JSON error skips both and
            // leaves pack_linear as it was.
            if ("OK".equals(matchResult)) {
                pack_linear.setBackground(getBaseContext().getDrawable(R.drawable.corner_5_blue_1_transparent));
            } else {
                pack_linear.setBackground(getBaseContext().getDrawable(R.drawable.corner_5_red_1_transparent));
            }
            pack_linear.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The correct letter is the first character of the procedure's answer. The user's letter is
     * the last character of the final userstepanswer: for example, "选项B" yields "B", which matches
     * the "选项" plus letter text that makeChoiceLayout sends. stepresult is read when present,
     * otherwise answerresult. If parsing fails, the letter picked on screen is kept.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void loadChoiceCorrect(JSONObject appjson) {
        user_img.setVisibility(View.GONE);
        String sequence = "";
        String myChoice = choiceAnswer;
        String answer = "";
        try {
            if (appjson.has("sectionjson")) {
                JSONObject section = appjson.getJSONObject("sectionjson");
                if (section.has("solveprocedure")) {
                    JSONArray proceduresList = section.getJSONObject("solveprocedure").getJSONArray("procedures");
                    JSONObject procedure = proceduresList.getJSONObject(0);
                    JSONArray sequenceJson = procedure.getJSONArray("step");
                    answer = procedure.getString("answer").substring(0, 1);
                    for (int i = 0; i < sequenceJson.length(); i++) {
                        sequence = sequence + sequenceJson.getJSONObject(i).getString("name") + "\n";
                    }

                    if (section.has("stepresult")) {
                        JSONObject stepresult = section.getJSONObject("stepresult");
                        JSONArray userRets = stepresult.getJSONArray("userstepresult");
                        JSONObject userRet = userRets.getJSONObject(userRets.length() - 1);
                        String mychoiceStr = userRet.getString("userstepanswer");
                        myChoice = mychoiceStr.substring(mychoiceStr.length() - 1);
                    } else {
                        JSONObject stepresult = section.getJSONObject("answerresult");
                        JSONArray userRets = stepresult.getJSONArray("userstepresult");
                        JSONObject userRet = userRets.getJSONObject(userRets.length() - 1);
                        String mychoiceStr = userRet.getString("userstepanswer");
                        myChoice = mychoiceStr.substring(mychoiceStr.length() - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ("".equals(myChoice)) {
            myChoice = choiceAnswer;
        }

        // initChoice(false) re-enables the buttons, so they are disabled again right after to keep
        // a result read-only.
        initChoice(false);
        btn_answer_A.setEnabled(false);
        btn_answer_B.setEnabled(false);
        btn_answer_C.setEnabled(false);
        btn_answer_D.setEnabled(false);
        choice_question.setVisibility(View.VISIBLE);
        answer_A_img.setVisibility(View.GONE);
        answer_B_img.setVisibility(View.GONE);
        answer_C_img.setVisibility(View.GONE);
        answer_D_img.setVisibility(View.GONE);

        // The correct option is always marked. The user's option also gets the error mark and the
        // error verdict when it differs. For example, answer "C" with choice "A" marks C correct
        // and A wrong. When the letters match, only the success verdict is set.
        Drawable correctImg = getBaseContext().getDrawable(R.drawable.img_zhengque);
        Drawable errorImg = getBaseContext().getDrawable(R.drawable.img_cuowu_cha);
        Drawable buttonCorrectImg = getBaseContext().getDrawable(R.drawable.img_zhengque_1);
        Drawable buttonErrorImg = getBaseContext().getDrawable(R.drawable.img_cuowu_1);
        if (answer.equals("A")) {
            answer_A_img.setImageDrawable(correctImg);
            answer_A_img.setVisibility(View.VISIBLE);
            btn_answer_A.setBackground(buttonCorrectImg);
        } else if (answer.equals("B")) {
            answer_B_img.setImageDrawable(correctImg);
            answer_B_img.setVisibility(View.VISIBLE);
            btn_answer_B.setBackground(buttonCorrectImg);
        } else if (answer.equals("C")) {
            answer_C_img.setImageDrawable(correctImg);
            answer_C_img.setVisibility(View.VISIBLE);
            btn_answer_C.setBackground(buttonCorrectImg);
        } else if (answer.equals("D")) {
            answer_D_img.setImageDrawable(correctImg);
            answer_D_img.setVisibility(View.VISIBLE);
            btn_answer_D.setBackground(buttonCorrectImg);
        }

        if (!myChoice.equals(answer)) {
            if (myChoice.equals("A")) {
                answer_A_img.setImageDrawable(errorImg);
                answer_A_img.setVisibility(View.VISIBLE);
                btn_answer_A.setBackground(buttonErrorImg);
            } else if (myChoice.equals("B")) {
                answer_B_img.setImageDrawable(errorImg);
                answer_B_img.setVisibility(View.VISIBLE);
                btn_answer_B.setBackground(buttonErrorImg);
            } else if (myChoice.equals("C")) {
                answer_C_img.setImageDrawable(errorImg);
                answer_C_img.setVisibility(View.VISIBLE);
                btn_answer_C.setBackground(buttonErrorImg);
            } else if (myChoice.equals("D")) {
                answer_D_img.setImageDrawable(errorImg);
                answer_D_img.setVisibility(View.VISIBLE);
                btn_answer_D.setBackground(buttonErrorImg);
            }
            correct_text.setTextColor(getColor(R.color.choice_error));
            correct_text.setText("很遗憾答错了！快来看看解析吧~");
        } else {
            correct_text.setTextColor(getColor(R.color.choice_ok));
            correct_text.setText("恭喜你答对了！快来看看解析吧~");
        }

        // Without both the step text and an answer letter, the whole explanation area is hidden,
        // including the verdict row.
        if (!"".equals(sequence) && !"".equals(answer)) {
            answer_text.setText(answer);
            answer_explain.setText(sequence);
        } else {
            img_zhengque_anwser.setVisibility(View.GONE);
            img_wenzi.setVisibility(View.GONE);
            answer_text.setVisibility(View.GONE);
            answer_explain.setVisibility(View.GONE);
            anwser_explain_relative.setVisibility(View.GONE);
            answer_text_relative.setVisibility(View.GONE);
            correct_text_relative.setVisibility(View.GONE);
        }
    }

    /**
     * 功能：加载图片的方法
     */
    private void loadImg(String imagePath) {
        // Turns imagePath into base64 in initial_imagePath. Paths under /sdcard/ or /storage/ are
        // decoded from file and scaled; http URLs are downloaded. Any other path only makes
        // imgAnswer visible.
        imgAnswer.setVisibility(View.VISIBLE);
        Boolean check = false;
        if (imagePath.startsWith("/sdcard/") || imagePath.startsWith("/storage/")) {
            //本地图片压缩
            Bitmap loadBitmap = BitmapFactory.decodeFile(imagePath);
            // Scaling keeps the aspect ratio and caps the longer side at 1500 pixels. For example,
            // 3000x2000 becomes 1500x1000 (1500*2000/3000) and 1200x1800 becomes 1000x1500. Images
            // within 1500 on both sides are encoded as they are.
            if (loadBitmap.getWidth() > 1500 || loadBitmap.getHeight() > 1500) {
                if (loadBitmap.getWidth() > loadBitmap.getHeight()) {
                    loadBitmap = Bitmap.createScaledBitmap(loadBitmap, 1500, 1500 * loadBitmap.getHeight() / loadBitmap.getWidth(), true);
                } else {
                    loadBitmap = Bitmap.createScaledBitmap(loadBitmap, 1500 * loadBitmap.getWidth() / loadBitmap.getHeight(), 1500, true);
                }
            }
            initial_imagePath = Base64Tools.bitmapToBase64(loadBitmap);
        } else if (imagePath.startsWith("http")) {
            //需要从网络加载图片
            FutureTask futureTask = new FutureTask<>(() -> {
                Bitmap loadBitmap;
                InputStream input = null;
                try {
                    URL url = new URL(imagePath);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoInput(true);
                    con.connect();
                    input = con.getInputStream();
                    loadBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                initial_imagePath = Base64Tools.bitmapToBase64(loadBitmap);
                return true;
            });
            // The download runs on its own thread, but futureTask.get() blocks the caller until it
            // finishes. The method therefore returns only after initial_imagePath is set or the
            // load has failed; a failure returns false and shows a toast.
            new Thread(futureTask).start();
            try {
                check = (Boolean) futureTask.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            if (!check) {
                popupWindow("无法加载图片");
            }
        }
    }

    //初始化数据
    private void initData() {
        // Starts a new session. The session id comes from SocketCommunication.getUUID. The single
        // knowledge node is sent as a JSON array string under kgnodes, and chapter tests add
        // isChapterTest. The reply is handed to ExercisesResponseCallback, built with this
        // activity.
        kguri = getIntent().getStringExtra("kguri");
        userid = getIntent().getStringExtra("userid");
        sessionid = SocketCommunication.getUUID() + "";
        JSONArray kgArray = new JSONArray();
        kgArray.put(kguri);
        new Thread(() -> {
            try {
                JSONObject subject = new JSONObject();
                subject.put("subcmd", "personalPractice");
                subject.put("kgnodes", kgArray.toString());
                if ("chaptertest".equals(AndroidConfig.AtlasType)) { //正式测验增加参数
                    subject.put("isChapterTest", true);
                }
                JSONObject initData = MathMsgHeadUtils.createAppMsg(userid, sessionid, "PersonalStudent", "", subject);
                Log.e(TAG, "初始化数据请求参数:" + initData.toString());
                // The request is built and posted from the worker thread started above, not the UI
                // thread. The user id in the query string comes from UserCommon, not from the
                // intent.
                HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context),
                        initData.toString(), new ExercisesResponseCallback(AnswerQuestionActivity.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * 初始化加载第一道习题内容，只有一道题时标记为最后一题
     */
    public void initExercises() {
        // Shows the first exercise. Its figure comes from graphjson when present and not JSON
        // null. With exactly one exercise, isNext is set before rendering, so the first correction
        // already ends the session. A missing element 0 is caught and only logged.
        try {
            JSONObject exercise = exercises.getJSONObject(0);
            //题干内容
            if (exercise.has("TextDescription")) {
                // Only the presence of TextDescription is checked here; showExerciseContent reads
                // the text itself.
                exercise.getString("TextDescription");
            } else {
                Log.e(TAG, "缺少textDescription字段!");
            }
            //题干几何图：
            JSONArray figure = null;
            // Objects.equals against null is true for a JSON null, because JSONObject.NULL equals
            // null. A JSON null graphjson therefore leaves figure null.
            if (exercise.has("graphjson") && !Objects.equals(exercise.get("graphjson"), null)) {
                figure = exercise.getJSONArray("graphjson");
            }
            if (1 == exercises.length()) {
                isNext = true;
            }
            showExerciseContent(0, figure);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * elapsedRealtime at the moment the clock started, and 0 after the clock stops. recordTime
     * must run before that reset, or the stored time would be counted from boot.
     */
    private long baseTimer;
    private TimerTask timerTask = null;
    private Timer timer = null;

    /**
     * Restarts the per-question clock from now and updates timerView once a second as mm:ss. It is
     * called inside the runnable that showExerciseContent posts to the UI thread. The Handler
     * created here therefore binds to the main looper, and the Timer thread passes each text to
     * it.
     */
    private void timing() {
        baseTimer = SystemClock.elapsedRealtime();//获取系统当前时间
        //2.用handler更新UI
        Handler startTimehandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (timerView != null) {
                    //3.设置底部标题显示的时间
                    timerView.setText((String) message.obj);
                }
            }

        };

        //1.定时器,每秒执行一次(类似handler的消息机制)
        timerTask = new TimerTask() {
            @Override
            public void run() {
                //计算秒数
                int baseTime = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000);
                // For example, 125 elapsed seconds give seconds 5 and minutes 2, shown as "02:05".
                // Minutes are not folded into hours, so 3725 seconds show "62:05".
                int seconds = baseTime % 60;
                int minutes = (baseTime - seconds) / 60;
                String sec = "";
                String min = "";
                if (seconds < 10) {
                    sec = "0" + seconds;
                } else {
                    sec = String.valueOf(seconds);
                }
                if (minutes < 10) {
                    min = "0" + minutes;
                } else {
                    min = String.valueOf(minutes);
                }
                String displayTime = new String(min + ":" + sec);

                //4.消息传递
                Message message = new Message();
                message.obj = displayTime;
                startTimehandler.sendMessage(message);
            }
        };

        //5.执行定时器(使用计时器的线程名称为:计时器)
        if (timer != null) {
            // Any running Timer is cancelled before a new one is made, so only one clock thread
            // updates the view.
            timer.cancel();
        }
        timer = new Timer("计时器");
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * True when the current question is the last one. It is set from the server's islast, from an
     * exercise count of one, or from the intent. While it is true, nextProblem refuses to advance
     * and a finished result switches to review mode.
     */
    boolean isNext = false;
    private String exerciseText = "";
    private int length = 0;

    /**
     * 初始化下一个习题函数
     */
    private void nextProblem() {
        // Asks the server for the next question with checkTopic set to next. The reply may update
        // sessionid, exerciseText and isNext before showExerciseContent renders the returned
        // index. Network and JSON failures only show a toast and leave the current question on
        // screen.
        if (isNext) {
            Log.e(TAG, "当前已经是最后一题!");
            popupWindow("当前已经是最后一题!");
        } else {
            new Thread(() -> {
                try {
                    JSONObject nextRequest = new JSONObject();
                    nextRequest.put("subcmd", "checkTopic");
                    nextRequest.put("checktopic", "next");
                    JSONObject initData = MathMsgHeadUtils.createAppMsg(userid, sessionid, "PersonalStudent", "", nextRequest);
                    System.err.println("下一题请求参数:" + initData.toString());
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context),
                            initData.toString(), new Callback() {
                                @Override
                                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                    popupWindow("网络出现异常!");
                                }

                                @Override
                                public void onResponse(@NonNull Call call, @NonNull Response response) {
                                    try {
                                        assert response.body() != null;
                                        String spx = response.body().string();

                                        JSONObject allData = new JSONObject(spx);
                                        //获取话题id
                                        if (allData.has("sessionid")) {
                                            // A session id in the reply replaces the current one,
                                            // so later requests continue that session.
                                            String jsonContent = allData.getString("sessionid");
                                            sessionid = jsonContent;
                                        }
                                        //获取题目相关信息
                                        JSONObject content;
                                        if (allData.has("content")) {
                                            content = allData.getJSONObject("content");
                                            if (content.has("exercisetext")) {
                                                String exercisetext = content.getString("exercisetext");
                                                exerciseText = exercisetext;
                                            }
                                            JSONArray figure = null;
                                            if (content.has("figure") && !Objects.equals(content.get("figure"), null)) {
                                                figure = content.getJSONArray("figure");
                                            }
                                            if (content.has("islast")) {
                                                // islast is read through its string form, so only
                                                // "true", in any letter case, sets isNext; any other
                                                // value clears it.
                                                isNext = Boolean.parseBoolean(content.getString("islast"));
                                            }
                                            // index is required. A reply without it throws, and
                                            // the catch reports the request as failed.
                                            showExerciseContent(content.getInt("index"), figure);
                                        } else {
                                            Log.e(TAG, "获取题目页面文字没有包含content字段!");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        popupWindow("请求下一题失败!");
                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Clearing the bundle after super discards the saved view and fragment state. A recreated
     * screen therefore rebuilds from its intent in onCreate instead of restoring partial UI.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.clear();                                                     //不存储状态信息
    }

    /**
     * 页面显示相关内容
     */
    final void showExerciseContent(int index, JSONArray figure) {
        // Renders question index and can be called from any thread, because all view work is
        // posted. It hides the answer areas and then takes text and stemtype from exercises[index]
        // when the list is non-empty; otherwise it keeps the exerciseText set by nextProblem. On
        // the UI thread it then lays out the answer area, progress, title and timer, and records
        // the global fields.
        runOnUiThread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                anwser_explain_relative.setVisibility(View.GONE);
                choice_question.setVisibility(View.GONE);
                pack_linear.setVisibility(View.GONE);
            }
        });
        // Text and stemtype are read on the calling thread, before the posted runnable. Callers
        // that check stemtype right after this call, such as eventExecutionCorrect, therefore see
        // the new value.
        if (exercises.length() > 0) {
            length = exercises.length();
            try {
                JSONObject exercise = exercises.getJSONObject(index);
                exerciseText = exercise.getString("TextDescription");
                if (exercise.has("stemtype")) {
                    stemtype = exercise.getInt("stemtype");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(() -> {

            String showText = exerciseText;
            // For a choice question, the stem is cut before "A." so the options appear only in the
            // buttons, and the braced placeholder becomes "()". A stem ending in a bracket gets a
            // "（ ）" blank: for example, "2+3=()A.5 B.6 C.7 D.8" shows "2+3=()（ ）". The text must
            // contain "A." with something before it; otherwise substring or charAt throws.
            if (stemtype == 2) { //选择题
                paizhao_huabn.setVisibility(View.GONE);
                pack_linear.setVisibility(View.GONE);
                initChoice(true);
                showText = exerciseText.replace("{\u9f17}", "()");
                showText = showText.substring(0, showText.indexOf("A."));
                char tail = showText.charAt(showText.length() - 1);
                if (tail == ')' || tail == '）') {
                    showText = showText + "（ ）";
                }
            } else if (stemtype == 3) {
                paizhao_huabn.setVisibility(View.GONE);
                pack_linear.setVisibility(View.VISIBLE);
                choice_question.setVisibility(View.GONE);
                packAnswer = "";
                // The fill-in editor is the screen width less 100 pixels wide and starts empty.
                // The braced placeholder in the stem becomes an underline.
                int allWidth = DisplayUtils.getScreenWidth(context) - 100;
                pack_question.setLinketext(packAnswer, allWidth);
                showText = exerciseText.replace("{\u9f17}", "_______");

                addImageOnclick(pack_question, allWidth);
                addbianjiOnclick(edit_latex, pack_question, allWidth);
                edit_latex.setEnabled(true);
                pack_linear.setBackground(getBaseContext().getDrawable(R.drawable.back_border));
            } else {
                choice_question.setVisibility(View.GONE);
                pack_linear.setVisibility(View.GONE);
                paizhao_huabn.setVisibility(View.VISIBLE);
            }
            if (drawProgress != null) {
                jindu.removeView(drawProgress);
            }
            // A fresh DrawProgress with the total count and the current index. The old one was
            // removed above, so jindu holds only one.
            drawProgress = new com.ralvirix.review.exercise.DrawProgress(context, length, index);
            drawProgress.setMinimumHeight(20);
            drawProgress.setMinimumWidth(200);
            drawProgress.invalidate();
            jindu.addView(drawProgress);
            topicNumber.setText((index + 1) + "/" + length);

            topicContent.setDrawLine(false);
            topicContent.setLinketext(StringLaTeXUtil.makeLaTeX(showText, 0));
            topicContent.setTextSize(20);
            String str = "题目 ";
            // Labels are padded to two digits: index 0 gives "题目 01" and index 9 gives "题目 10".
            if (index + 1 > 9) {
                str = str + (index + 1);
            } else {
                str = str + "0" + (index + 1);
            }

            topic.setText(str); //设置导航名称
            submitButtonState = "未开始";
            imgRemove.setVisibility(View.GONE);

            // These fields hand the question over to gotoPhoto, recordTime, makePapers and review
            // navigation. They change only when this posted runnable runs, not when
            // showExerciseContent returns.
            globalExerciseLength = length;
            globalIndex = index;
            globalExerciseText = exerciseText;
            globalExerciseFigure = figure;

            try {
                // A cached entry with time means the question was already answered, so the stored
                // time is shown and no clock starts. Otherwise the clock starts and an entry is
                // created with text, figure and stemtype, which recordTime, the report and
                // showCorrectResult later extend. An entry without time leaves timerView
                // unchanged.
                if (SessionContext.allCorrectResult.has(String.valueOf(index))) {
                    JSONObject currentTime = SessionContext.allCorrectResult.getJSONObject(String.valueOf(index));
                    if (currentTime.has("time")) {
                        int showTime = currentTime.getInt("time");
                        timerView.setText(timeConvert(showTime));
                    }
                } else {
                    timing();
                    String indexStr = String.valueOf(globalIndex);
                    JSONObject cacheExerciseInfo = new JSONObject();
                    cacheExerciseInfo.put("exercisetext", exerciseText);
                    cacheExerciseInfo.put("figure", figure);
                    cacheExerciseInfo.put("stemtype", stemtype);
                    com.ralvirix.review.exercise.SessionContext.allCorrectResult.put(indexStr, cacheExerciseInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });


        Thread thread = null;
        // The thread only posts back to the UI thread, so drawing happens there. The figure is
        // drawn in a box half the fragment's width and a sixth of its height, and a null figure
        // hides the geometry area.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (figure != null) {
                            Log.e(TAG, "几何图数据:" + figure.toString());
                            exerciseGeometryView.setVisibility(View.VISIBLE);
                            geometryFragment.drawGeometry(figure, geometryFragment.getAndroidWidth() / 2, geometryFragment.getAndroidHeight() / 6);
                        } else {
                            exerciseGeometryView.setVisibility(View.GONE);
                        }

                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Starts correction of an image answer. A null bitmap means the image comes from the intent:
     * index, figure, isNext and kguri are read from the extras, and the image is CameraImage's
     * first crop. A non-null bitmap comes from the drawing pad and reuses globalIndex and
     * globalExerciseFigure. In both cases the image is processed, encoded, shown, cached under the
     * index and sent through eventExecutionCorrect.
     */
    public void eventExecutionByImg(Bitmap bitmap) {
        JSONArray image_figure = null;
        try {
            int index;
            if (bitmap == null) {
                Integer.parseInt(getIntent().getStringExtra("exerciselength"));
                index = Integer.parseInt(getIntent().getStringExtra("index"));
                String fig = getIntent().getStringExtra("exercisefigure");
                String isNext_str = getIntent().getStringExtra("isNext");
                kguri = getIntent().getStringExtra("kguri");
                if (null != isNext_str && !isNext_str.equals("")) {
                    isNext = Boolean.parseBoolean(isNext_str);
                }

                if (null != fig && !fig.equals("")) {
                    image_figure = new JSONArray(fig);
                }
                // Only the first cropped image is used.
                bitmap = CameraImage.getCrop2Bitmap().get(0);
            } else {
                index = globalIndex;
                String isNext_str = isNext + "";
                // The figure is copied through its string form, so the copy used here is a
                // separate array from globalExerciseFigure.
                if (null != globalExerciseFigure && !"".equals(globalExerciseFigure.toString()) && !isNext_str.equals("")) {
                    image_figure = new JSONArray(globalExerciseFigure.toString());
                }
            }
            //加载图片
            bitmap = viewMethod.makePhone(bitmap);
            // Newlines are stripped from the base64 once here. The whole-page view, the cache and
            // later requests all use this single-line form.
            initial_imagePath = Base64Tools.bitmapToBase64(bitmap).replaceAll("\\n", "");
            initFragment.initWholePageFragment(initial_imagePath, fragmentManager, wholePageView);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgAnswer.setVisibility(View.VISIBLE);
                }
            });
            wholePageView.showImg(initial_imagePath);

            // Re-rendering the question before correction sets stemtype for this index.
            // eventExecutionCorrect reads stemtype to pick the request type.
            showExerciseContent(index, image_figure);

            try {
                //记录图片
                String indexStr = String.valueOf(index);
                JSONObject cacheImg;
                // imagepath and initial_imagePath both get the same base64 string.
                // showCorrectResult needs both keys present to restore the image in review.
                if (!SessionContext.allCorrectResult.has(indexStr)) {
                    cacheImg = new JSONObject();
                } else {
                    cacheImg = SessionContext.allCorrectResult.getJSONObject(indexStr);
                }
                cacheImg.put("imagepath", initial_imagePath);
                cacheImg.put("initial_imagePath", initial_imagePath);
                com.ralvirix.review.exercise.SessionContext.allCorrectResult.put(indexStr, cacheImg);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventExecutionCorrect();                            //批改请求

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //批改流程开始
    public void eventExecutionCorrect() {
        // Begins correcting the current answer. Outside chapter tests it resets the process view,
        // ends any open socket, and opens a new one through subscribeSocket for stemtype 1 or
        // choiceSubscribeSocket for 2 and 3. In chapter tests nothing is corrected per question:
        // the answer is stored as a paper, and only the last question sends all papers in one
        // request.
        if (!"chaptertest".equals(AndroidConfig.AtlasType)) {
            clearFragmentCache();
            // The previous run's open socket gets its finish message and is closed before a new
            // instance replaces the static reference.
            socketFinish();
            if (stemtype == 1) {
                if (haveImg) {
                    imgAnswer.setVisibility(View.VISIBLE);
                } else {
                    imgAnswer.setVisibility(View.GONE);
                }

                // An image answer opens the result sheet on tab 1 with the recognition gif. The
                // heartbeat and layout flags are reset before the socket worker starts.
                bottom_sheet.setVisibility(View.VISIBLE);
                correctdialog.setVisibility(View.VISIBLE);
                togrey();                                                               //颜色初始化
                sign = 1;
                identifyView.switchImg(false);
                text_1.setTextColor(getColor(R.color.white));
                title_1.setSelected(true);
                red_point_1.setVisibility(View.GONE);
                arrow_1.setVisibility(View.VISIBLE);
                processView1.setVisibility(View.GONE);
                identifyView1.setVisibility(View.VISIBLE);
                geometryView.setVisibility(View.GONE);
                ButtonClick = true;                                                        //标识切换识别框
                // sign was set to 1 just above, so this switch loads the recognition gif; the
                // other cases matter only if that assignment changes.
                switch (sign) {
                    case 1:
                        Glide.with(context).asGif().override(gifWidth, gifHeight)
                                .load(R.drawable.gif_recogn).into(loadImg);
                        break;
                    case 2:
                        Glide.with(context).asGif().override(gifWidth, gifHeight)
                                .load(R.drawable.gif_correct).into(loadImg);
                        break;
                    case 3:
                        Glide.with(context).asGif().override(gifWidth, gifHeight)
                                .load(R.drawable.gif_question).into(loadImg);
                        break;
                }
                loading.setVisibility(View.VISIBLE);
                sign_connection = 0;
                isfinish = false;
                getLayout = false;
                isLoadCorrectError = false;
                red_point_1.setVisibility(View.GONE);
                red_point_2.setVisibility(View.GONE);
                red_point_3.setVisibility(View.GONE);
                subscribeSocket();
            } else if (stemtype == 2 || stemtype == 3) {
                // Choice and fill-in answers are sent as a synthetic layout, and the wait gif
                // covers the options instead of opening the result sheet.
                choiceSubscribeSocket();
                openGifCorrect();
            }
            // Result state is cleared for every answer form so the tab loading states and error
            // lookups start fresh. The submit button stays disabled until a result or an error
            // dialog re-enables it.
            layoutFinish = false;
            layout_topics = null;
            processJson = null;
            appJson = null;
            error_msg = new HashMap<>();
            paizhao_huabn.setVisibility(View.GONE);
            submit_button_view.setVisibility(View.GONE);
            submitButton.setEnabled(false);

        } else {
            // makePapers stores this question's paper in SessionContext.papers at globalIndex.
            // base64img is empty when there is no image.
            String img = "";
            if (haveImg) {
                imgAnswer.setVisibility(View.VISIBLE);
                img = initial_imagePath;
                imgRemove.setVisibility(View.VISIBLE);
            } else {
                imgAnswer.setVisibility(View.GONE);
                img = "";
                imgRemove.setVisibility(View.GONE);
            }
            makePapers(img);

            // On the last question, the whole cached paper list goes out in one vision request and
            // the button switches to the report image with state "结束". On other questions, the
            // button simply offers the next question.
            if (isNext) {
                submitButton.setImageResource(R.drawable.btn_baogao);
                submitButtonState = "结束";
                String tempRequust = makeVision(com.ralvirix.review.exercise.SessionContext.papers);
                submit_button_view.setVisibility(View.GONE);
                submitButton.setEnabled(false);
                imgRemove.setVisibility(View.GONE);
                paizhao_huabn.setVisibility(View.GONE);
                tempSubscribeSocket(tempRequust);
            } else {
                submit_button_view.setVisibility(View.VISIBLE);
                submitButton.setImageResource(R.drawable.btn_tijiao_s);
                submitButton.setEnabled(true);
                submitButtonState = "下一题";
            }
        }
    }

    /**
     * Submit handler, debounced by ActivityUtils.isFastClick and driven by submitButtonState.
     * "下一题" clears the image state and stops the clock, then fetches the next question. "重试"
     * re-runs correction and "结束" does nothing. Any other state checks the answer by stemtype. An
     * empty choice or fill-in answer opens the exit dialog instead of correcting.
     */
    public void tijiao() {
        if (!ActivityUtils.isFastClick()) {
            if (submitButtonState.equals("下一题")) {
                // The open tab is remembered from its visible arrow before the result sheet is
                // hidden.
                if (arrow_1.getVisibility() == View.VISIBLE) {
                    sign = 1;
                } else if (arrow_2.getVisibility() == View.VISIBLE) {
                    sign = 2;
                } else if (arrow_3.getVisibility() == View.VISIBLE) {
                    sign = 3;
                }
                bottom_sheet.setVisibility(View.GONE);
                cameraImgPath = "";
                haveImg = false;
                initial_imagePath = "";
                imgAnswer.setVisibility(View.GONE);
                if (timerTask != null) {
                    timerTask.cancel();
                    baseTimer = 0;
                }
                nextProblem();
            } else if (submitButtonState.equals("重试")) {
                eventExecutionCorrect();
            } else if (!submitButtonState.equals("结束")) {
                if (stemtype == 1) {
                    showSubmitDialog();
                } else if (stemtype == 2) {
                    if (choiceAnswer.equals("")) {
                        showBackDialog();
                    } else {
                        // recordTime must run before baseTimer is reset to 0; otherwise the stored
                        // time would be measured from boot.
                        recordTime();
                        if (timerTask != null) {
                            timerTask.cancel();
                            baseTimer = 0;
                        }
                        eventExecutionCorrect();
                    }
                } else if (stemtype == 3) {
                    // The typed formula is captured at submit time, so makeChoiceLayout sends what
                    // the field holds now.
                    packAnswer = pack_question.getText().toString();
                    if ("".equals(packAnswer)) {
                        showBackDialog();
                    } else {
                        recordTime();
                        if (timerTask != null) {
                            timerTask.cancel();
                            baseTimer = 0;
                        }
                        eventExecutionCorrect();
                    }
                }
            }
        }
    }


    /**
     * Confirmation dialog before correcting a camera or drawing answer. On confirm it stores the
     * time and stops the clock. In chapter tests it also requests the next question when one
     * remains, or disables submit on the last one, and then calls eventExecutionCorrect. The
     * cancel button only dismisses.
     */
    @SuppressLint("DefaultLocale")
    private void showSubmitDialog() {
        runOnUiThread(() -> {
            Dialog dialog = new Dialog(context, R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_hint);
            TextView dialogText = dialog.findViewById(R.id.dialogText);               //无结果提示弹窗
            TextView btn_one = dialog.findViewById(R.id.text_one);
            TextView btn_two = dialog.findViewById(R.id.text_two);
            dialogText.setText("当前题未作答,确定提交批改嘛");
            btn_one.setText("取消");
            btn_two.setText("确认提交");

            View.OnClickListener myClickListener = v -> {
                int id = v.getId();
                dialog.dismiss();
                if (id == R.id.btn_two) {
                    recordTime();
                    if (timerTask != null) {
                        timerTask.cancel();
                        baseTimer = 0;
                    }
                    if ("chaptertest".equals(AndroidConfig.AtlasType)) {
                        // nextProblem only starts a thread, and globalIndex changes inside a
                        // runnable posted to the UI thread, which cannot run before this handler
                        // returns. eventExecutionCorrect below therefore files the paper under the
                        // question just answered.
                        if (!isNext) {
                            nextProblem();
                        } else {
                            submit_button_view.setVisibility(View.GONE);
                            submitButton.setEnabled(false);
                        }
                        eventExecutionCorrect();
                    } else {
                        eventExecutionCorrect();
                    }
                }
            };
            dialog.findViewById(R.id.btn_one).setOnClickListener(myClickListener);
            dialog.findViewById(R.id.btn_two).setOnClickListener(myClickListener);
            dialog.show();
        });
    }

    /**
     * Wraps a papers array in a vision doExercise request through MathMsgHeadUtils.createAppMsg.
     * If building fails it returns an empty string, which tempSubscribeSocket declines to send.
     */
    private String makeVision(JSONArray papers) {
        JSONObject content = new JSONObject();
        String makeVision = "";
        try {
            content.put("vision", true);
            content.put("papers", papers);
            content.put("subcmd", "doExercise");
            JSONObject amk = MathMsgHeadUtils.createAppMsg(userid, sessionid, "PersonalStudent", "", content);
            makeVision = amk.toString();
            System.err.println("请求批改格式:" + makeVision.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("makeVision: ", makeVision);
        return makeVision;
    }

    //有图片 无图片
    private JSONArray makePapers(String initial_imagePath) {
        // Builds a one-element papers array for the current image, named after sessionid, with
        // empty base64img when there is none. Newlines are stripped first so the base64 stays on a
        // single line.
        initial_imagePath = initial_imagePath.replaceAll("\\n", "");
        JSONArray papers = new JSONArray();
        try {
            JSONObject josnFigure;
            josnFigure = new JSONObject();
            if (!"".equals(initial_imagePath)) {
                josnFigure.put("base64img", initial_imagePath);
            } else {
                josnFigure.put("base64img", "");
            }
            josnFigure.put("imagetype", "jpg");
            if ("chaptertest".equals(AndroidConfig.AtlasType)) {
                josnFigure.put("papertype", "A4");
            } else {
                josnFigure.put("papertype", "A4");
            }
            josnFigure.put("filename", sessionid + ".jpg");
            papers.put(josnFigure);

            // In chapter tests the same paper also goes into SessionContext.papers. It replaces
            // the entry at globalIndex when the list already reaches that index and is appended
            // otherwise. For example, with two cached papers, index 1 is overwritten and index 2
            // is appended.
            if ("chaptertest".equals(AndroidConfig.AtlasType)) {
                JSONArray cachePapers = SessionContext.papers;

                if (null == cachePapers) {
                    cachePapers = new JSONArray();
                }

                if (cachePapers.length() > globalIndex) {
                    JSONObject thisObject = cachePapers.getJSONObject(globalIndex);
                    if (null != thisObject) {
                        cachePapers.put(globalIndex, josnFigure);
                    } else {
                        cachePapers.put(josnFigure);
                    }
                } else {
                    cachePapers.put(josnFigure);
                }

                SessionContext.papers = cachePapers;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return papers;
    }

    /**
     * Builds a doExercise request marked mku with one empty suite, an empty paper name and empty
     * user info. It is sent when the answer has no image.
     */
    private String makeMku(String type) {
        JSONObject amk = new JSONObject();
        String mku = "";
        try {
            JSONArray suites = new JSONArray();
            JSONObject suite = new JSONObject();
            JSONArray sections = new JSONArray(); //题目存放的位置
            JSONArray paperloc = new JSONArray();
            suite.put("paperloc", paperloc);
            suite.put("sections", sections);
            JSONObject testpaperinfo = new JSONObject();
            testpaperinfo.put("PaperName", "");

            JSONObject organizeStudent = new JSONObject(); //学生信息参数
            suites.put(suite);
            amk.put("suites", suites);
            amk.put("testpaperinfo", testpaperinfo);
            amk.put("userinfo", organizeStudent);

            amk.put("mku", true);
            amk.put("subcmd", "doExercise");

            JSONObject amk1 = MathMsgHeadUtils.createAppMsg(userid, sessionid, "PersonalStudent", "", amk);
            mku = amk1.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("makeMku: ", mku);
        return mku;
    }

    /**
     * Stores the seconds spent on the current question once. time is written only when a cached
     * entry exists and has no time yet, so later calls keep the first value. For example,
     * baseTimer 10,000 ms and now 85,000 ms store 75.
     */
    public void recordTime() {
        try {
            String indexStr = String.valueOf(globalIndex);
            JSONObject cacheTime;
            if (com.ralvirix.review.exercise.SessionContext.allCorrectResult.has(indexStr)) {
                cacheTime = com.ralvirix.review.exercise.SessionContext.allCorrectResult.getJSONObject(indexStr);
                if (!cacheTime.has("time")) {
                    int exerciseTime = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000);
                    cacheTime.put("time", exerciseTime);
                    com.ralvirix.review.exercise.SessionContext.allCorrectResult.put(indexStr, cacheTime);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves matchresult for the current question as correctresult. The section comes from key "0"
     * through its content or sectionjson, as in a suitejson, or from the top-level content, as in
     * an error reply. A missing matchresult stores an empty string, which the report counts as
     * wrong.
     */
    public void recordCorrectResult(JSONObject content) {
        try {
            String result = "";
            JSONObject sectionjson = null;
            if (content.has("0")) {
                JSONObject number = content.getJSONObject("0");
                if (number.has("content")) {
                    sectionjson = number.getJSONObject("content");
                } else if (number.has("sectionjson")) {
                    sectionjson = number.getJSONObject("sectionjson");
                }
            } else if (content.has("content")) {
                sectionjson = content.getJSONObject("content");
            }
            if (sectionjson.has("matchresult") && !(sectionjson.get("matchresult") == null)) {
                result = sectionjson.getString("matchresult");

            }
            String indexStr = String.valueOf(globalIndex);
            JSONObject cacheResult;
            if (com.ralvirix.review.exercise.SessionContext.allCorrectResult.has(indexStr)) {
                cacheResult = com.ralvirix.review.exercise.SessionContext.allCorrectResult.getJSONObject(indexStr);
            } else {
                cacheResult = new JSONObject();
            }
            cacheResult.put("correctresult", result);
            com.ralvirix.review.exercise.SessionContext.allCorrectResult.put(indexStr, cacheResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Dialog exerciseResultDialog;

    /**
     * Builds the end-of-session report from SessionContext.allCorrectResult. It shows one row per
     * question with a tick for "OK" and a cross otherwise, the number of non-OK answers, the
     * percentage correct and the summed time. Keys must run from "0" to length-1; a missing key
     * throws a JSONException, and then the dialog is not shown.
     */
    @SuppressLint({"InflateParams", "DefaultLocale"})
    private void exerciseResultDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    imgRemove.setVisibility(View.GONE);
                    exerciseResultDialog = new Dialog(context, R.style.mydialog);
                    exerciseResultDialog.setCancelable(false);
                    exerciseResultDialog.setContentView(R.layout.dialog_exercise_result);
                    final ImageView head = exerciseResultDialog.findViewById(R.id.head);
                    final TextView user_name = exerciseResultDialog.findViewById(R.id.user_name);
                    final TextView topic = exerciseResultDialog.findViewById(R.id.topic);
                    final TextView accuracy = exerciseResultDialog.findViewById(R.id.accuracy);
                    final TextView time = exerciseResultDialog.findViewById(R.id.time);
                    final TextView error_number = exerciseResultDialog.findViewById(R.id.error_number);


                    LinearLayout linear = exerciseResultDialog.findViewById(R.id.exercise_result);
                    LinearLayout linear2 = exerciseResultDialog.findViewById(R.id.exercise_result2);
                    LinearLayout linear3 = exerciseResultDialog.findViewById(R.id.exercise_result3);

                    String kguri_s = "";
                    // The title is the last path segment of kguri, cut before its last "#". For
                    // example, "a/b/angles#2" gives "angles".
                    if (kguri != null && !kguri.equals("")) {
                        kguri_s = kguri.substring(kguri.lastIndexOf("/") + 1);
                        if (kguri_s.contains("#")) {
                            kguri_s = kguri_s.substring(0, kguri_s.lastIndexOf("#"));
                        }
                    }
                    topic.setText(kguri_s);

                    int Accuracy = 0;
                    int allTime = 0;
                    for (int i = 0; i < com.ralvirix.review.exercise.SessionContext.allCorrectResult.length(); i++) {
                        // Row ids are (i+1)*100, that is 100, 200, 300 and so on, so each row gets
                        // a distinct id.
                        int id = (i + 1) * 100;
                        JSONObject cacheResult = com.ralvirix.review.exercise.SessionContext.allCorrectResult.getJSONObject(String.valueOf(i));
                        if (cacheResult.has("time")) {
                            allTime = allTime + cacheResult.getInt("time");
                        }

                        RelativeLayout relative = new RelativeLayout(context);
                        LinearLayout.LayoutParams params_5 =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                        /* 创建对号或错号,默认为错号*/
                        RelativeLayout.LayoutParams params_53 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        ImageView gif = new ImageView(context);
                        if (cacheResult.has("correctresult")) {
                            if ("OK".equals(cacheResult.getString("correctresult"))) {
                                gif.setImageResource(R.drawable.img_exercise_zhengque);
                            } else {
                                // Accuracy counts wrong answers: any result other than "OK", and
                                // also no result at all.
                                Accuracy = Accuracy + 1;
                                gif.setImageResource(R.drawable.img_exercise_cuowu);
                            }
                        } else {
                            Accuracy = Accuracy + 1;
                            gif.setImageResource(R.drawable.img_exercise_cuowu);
                        }
                        gif.setLayoutParams(params_53);
                        relative.addView(gif);

                        /* 第一题文字 */
                        RelativeLayout.LayoutParams params_51 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params_51.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params_51.addRule(RelativeLayout.CENTER_VERTICAL);
                        TextView point_text = new TextView(context);
                        point_text.setText("第" + numberConvert(i + 1) + "题");
                        point_text.setTextSize(12);
                        point_text.setLayoutParams(params_51);
                        relative.addView(point_text);

                        relative.setId(id);
                        relative.setLayoutParams(params_5);
                        linear.addView(relative);
                    }
                    error_number.setText(String.valueOf(Accuracy));

                    NumberFormat numberFormat = NumberFormat.getInstance();
                    // 设置精确到小数点后2位
                    numberFormat.setMaximumFractionDigits(2);
                    // Percentage correct as (total - wrong) / total * 100, with at most two
                    // decimals. For example, 5 questions with 2 wrong give "60%", and 3 with 1
                    // wrong give "66.67%". The float division gives NaN instead of throwing when
                    // the cache is empty.
                    accuracy.setText(numberFormat.format((float) (com.ralvirix.review.exercise.SessionContext.allCorrectResult.length() - Accuracy) / (float) com.ralvirix.review.exercise.SessionContext.allCorrectResult.length() * 100) + "%");

                    time.setText(timeConvert(allTime));

                    View.OnClickListener onClickListener = v -> {
                        switch (v.getId()) {
                            case R.id.tuichu:
                                exerciseResultDialog.dismiss();
                                break;
                        }
                    };

                    exerciseResultDialog.findViewById(R.id.tuichu).setOnClickListener(onClickListener);
                    exerciseResultDialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Formats seconds as mm:ss with two-digit padding and no hours. For example, 5 gives "00:05"
     * and 754 gives "12:34".
     */
    private String timeConvert(int allTime) {
        int second = allTime % 60;
        int minute = (allTime - second) / 60;
        String str = "";
        String str2 = "";
        if (second < 10) {
            str = "0" + second;
        } else {
            str = String.valueOf(second);
        }
        if (minute < 10) {
            str2 = "0" + minute;
        } else {
            str2 = String.valueOf(minute);
        }
        return new String(str2 + ":" + str);
    }

    /**
     * Writes a positive number in Chinese numerals digit by digit, each digit followed by its
     * place unit, with zero digits skipped. For example, 3 gives "三", 12 gives "一十二", 20 gives
     * "二十" and 101 gives "一百一".
     */
    public String numberConvert(int number) {

        String[] chineseNum = new String[]{"一", "二", "三", "四", "五", "六", "七", "八", "九"};
        String[] chineseUnit = new String[]{"", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千", "万亿"};
        String temp = String.valueOf(number);
        char[] chars = temp.toCharArray();
        String chineseStr = "";
        for (int i = 0, length = chars.length; i < length; i++) {
            int index = chars[i] - 48;
            if (index != 0) {
                chineseStr += chineseNum[index - 1] + chineseUnit[length - i - 1];
            }
        }
        return chineseStr;
    }

    /**
     * 移除裁剪（上传）的图片。
     */
    private void removeImg() {
        //防双击。
        if (!ActivityUtils.isFastClick()) {
            // In chapter tests the cached paper at globalIndex keeps its slot but loses its
            // base64img, so the final all-papers request sends it without an image. That paper
            // must already exist; otherwise the JSONException is only logged. The local image
            // state and views are cleared in every mode.
            if ("chaptertest".equals(AndroidConfig.AtlasType)) {
                try {
                    JSONArray cachePapers = SessionContext.papers;
                    JSONObject paper = cachePapers.getJSONObject(globalIndex);
                    paper.put("base64img", "");
                    cachePapers.put(globalIndex, paper);
                    SessionContext.papers = cachePapers;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            cameraImgPath = "";
            haveImg = false;
            initial_imagePath = "";
            imgAnswer.setVisibility(View.GONE);
            imgRemove.setVisibility(View.GONE);
        }
    }


    /**
     * 功能：批改请求
     */
    private void subscribeSocket() {
        // Opens a fresh socket, then a worker sends either the mku request when there is no image
        // or a vision request built from the image.
        if (!cameraImgPath.equals("")) {
            Base64Tools.javaFilePathToBase64(cameraImgPath);
        }
        socketCommunication = new SocketCommunication();
        socketCommunication.init(context, userid, sessionid);
        appJson = null;
        processJson = null;
        // The image is captured before the thread starts, so later changes to initial_imagePath do
        // not alter this request.
        String base64 = initial_imagePath;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker spins with no timeout, re-reading the volatile field on each pass,
                // until an instance exists and reports its web client open. Only then does it
                // send.
                SocketCommunication openSocket;
                while ((openSocket = socketCommunication) == null || !openSocket.isWebClientOpen()) ;
                // 等待连接。
                if (base64.equals("")) {
                    openSocket.sendReq(makeMku(correctType));        //没有图片
                } else {
                    JSONArray papers = makePapers(base64);
                    String make_visiton = makeVision(papers);                     //有图片
                    openSocket.sendReq(make_visiton);
                }
            }
        });
        thread.start();
    }

    /**
     * Same connect-then-send pattern as subscribeSocket. The synthetic layout from
     * makeChoiceLayout carries the chosen letter or the fill-in text.
     */
    private void choiceSubscribeSocket() {
        socketCommunication = new SocketCommunication();
        socketCommunication.init(context, userid, sessionid);
        appJson = null;
        processJson = null;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // makeChoiceLayout runs on the worker after the connection opens, so it reads
                // choiceAnswer and packAnswer at send time.
                SocketCommunication openSocket;
                while ((openSocket = socketCommunication) == null || !openSocket.isWebClientOpen()) ;
                // 等待连接。
                JSONObject jsonObject = makeChoiceLayout();
                openSocket.sendReq(jsonObject.toString());
            }
        });
        thread.start();
    }

    /**
     * Chapter-test sender. It shows the result sheet, opens a socket and sends the prebuilt
     * request once connected.
     */
    private void tempSubscribeSocket(String makePapers) {
        bottom_sheet.setVisibility(View.VISIBLE);
        socketCommunication = new SocketCommunication();
        socketCommunication.init(context, userid, sessionid);
        appJson = null;
        processJson = null;
        System.err.println("章节测验传入参数+++++++++++++++" + makePapers);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty request, which makeVision returns when building failed, is never sent.
                SocketCommunication openSocket;
                while ((openSocket = socketCommunication) == null || !openSocket.isWebClientOpen()) ;
                // 等待连接。
                if (!makePapers.equals("")) {
                    openSocket.sendReq(makePapers);
                }
            }
        });
        thread.start();
    }

    /**
     * Receives every socket event on an EventBus background thread (ThreadMode.ASYNC), so all view
     * changes are posted with runOnUiThread. Plain-text events track connection health. A JSON
     * object is a server reply, routed by AtlasType: practice handles streaming partial results
     * for one question, while chapter tests act only on the final suitejson covering every
     * question. Any exception is logged and the event dropped.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(WebSocketEvent webSocketEvent) {
        String message = webSocketEvent.getMessage();
        try {
            // A send failure is reported only while the run is unfinished.
            if ("消息发送失败".equals(message) && !isfinish) {
                errorDispose(message);
            } else if ("开启重连".equals(message)) {
                // The watchdog sleeps 20 seconds and then reports the connection as lost. A
                // heartbeat or a JSON reply interrupts it, which ends the sleep with an exception
                // that is only logged, so no error shows.
                if (reconnection) {
                    popupWindow("开启重连");
                    mThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(20 * 1000);   //20秒内未恢复则提示断开
                                errorDispose("服务已断开，请重试");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    mThread.start();
                    reconnection = false;
                }
            } else if ("心跳包检测WebSocket连接状态：已连接".equals(message)) {
                // -1 means the run is already over, so heartbeats are ignored.
                if (sign_connection == -1) {
                    return;
                }
                sign_connection++;
                connection = true;
                if (mThread != null) {
                    try {
                        mThread.interrupt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.e(TAG, "心跳计时: " + sign_connection);
                // 36 heartbeats with no JSON reply in between count as a stalled server.
                if (sign_connection == 36) {
                    closeWebsocket();
                    errorDispose("服务器开小差了");
                    sign_connection = -1;
                }
            } else if (message.startsWith("{") && message.endsWith("}")) {
                JSONObject allData = new JSONObject(message);
                // Any JSON reply shows the server is alive, so the heartbeat count restarts and
                // the reconnect watchdog is stopped.
                sign_connection = 0;
                if (mThread != null) {
                    try {
                        mThread.interrupt();
                        mThread = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!"chaptertest".equals(AndroidConfig.AtlasType)) {    //习题批改

                    // errorMessage runs before the dispatch below, so error_msg is filled before
                    // disposeLayout, getAppMap or the final result read it.
                    if (allData.has("resultcode") && allData.has("content")) {
                        errorMessage(allData.getJSONObject("content"));
                    }

                    if (allData.has("resultcode") && "200".equals(allData.getString("resultcode"))
                            && allData.has("content")) {                  // 200
                        JSONObject content = allData.getJSONObject("content");
                        // A sessionid in the reply is adopted only when the screen already holds a
                        // non-empty one.
                        if (allData.has("sessionid") && !"".equals(sessionid)) {
                            sessionid = allData.getString("sessionid");
                        }
                        /*
                         * 响应逻辑：
                         *   1、检查是否有 stemnum 字段 整题识别
                         *   2、检查是否有 layoutjson 字段且不含 suitejson 字段 版面识别
                         *   3、检查是否有 visionjson、stemmkujson 字段 过程识别
                         *   4、检查是否有 sectionprocedurejson 字段 程序请求
                         *   5、检查是否有 answermkujson 字段，answercorrectjson 字段 结果请求
                         *   6、检查是否有 importstepmkujson 字段 步骤匹配过程
                         *   7、检查是否包含 sectionstepcorrectjson 字段 doubt反馈过程
                         *   8、检查是否包含 sectionjson 字段 结果返回过程
                         *   9、检查是否包含 suitejson 字段 整套批改结果
                         *   10、检查是否有 finish 字段 识别完成
                         */
                        if (content.has("stemnum")) {
                            // 整题识别结果无需处理
                        } else if (content.has("layoutjson") && !content.has("suitejson")) {
                            // The first original image path is kept. The layout is applied once
                            // per run, because disposeLayout sets getLayout.
                            if (content.has("originalimgpath")) {
                                JSONArray originalimgpath = content.getJSONArray("originalimgpath");
                                originalImg = originalimgpath.getString(0);
                            }
                            if (!getLayout) {
                                disposeLayout(content.getJSONObject("layoutjson"));
                            }
                        } else if (content.has("visionjson") || content.has("stemmkujson")) {
                            // 中间识别结果无需处理
                        } else if (content.has("sectionprocedurejson")) {
                            // Process data can arrive before the final result. getProcessMap keeps
                            // it unless one is already stored.
                            JSONObject sectionprocedurejson = content.getJSONObject("sectionprocedurejson");
                            if (sectionprocedurejson.has("solveprocedure")) {
                                processJson = sectionprocedurejson.getJSONObject("solveprocedure");
                            } else {
                                processJson = new JSONObject();
                            }

                            getProcessMap(sectionprocedurejson);
                        } else if (content.has("answermkujson")
                                || content.has("answercorrectjson") || content.has("importstepmkujson")) {
                            // 中间批改结果无需处理
                        } else if (content.has("sectionstepcorrectjson")) {
                            // Both step-correction and section replies update tab 2 through
                            // getAppMap.
                            getAppMap(content.getJSONObject("sectionstepcorrectjson"));
                        } else if (content.has("sectionjson")) {
                            getAppMap(content.getJSONObject("sectionjson"));
                        } else if (content.has("suitejson")) {
                            // The full reply is cached under the current index so review
                            // navigation can replay it through showCorrectResult.
                            String indexStr = String.valueOf(globalIndex);
                            JSONObject cacheContent;
                            if (!SessionContext.allCorrectResult.has(indexStr)) {
                                cacheContent = new JSONObject();
                            } else {
                                cacheContent = SessionContext.allCorrectResult.getJSONObject(indexStr);
                            }
                            cacheContent.put("content", content);
                            SessionContext.allCorrectResult.put(indexStr, cacheContent);
                            connection = false;
                            reconnection = false;
                            suitejson = content.getJSONObject("suitejson");
                            JSONObject appjson;
                            // Practice corrects one question at a time, so its result sits under
                            // key "0".
                            appjson = suitejson.getJSONObject(String.valueOf(0));       // 单题批改
                            // Every answer type records its result, which the report counts.
                            recordCorrectResult(suitejson);

                            if (stemtype == 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        img_chiose.setVisibility(View.GONE);
                                        loadChoiceCorrect(appjson);
                                    }
                                });
                            } else if (stemtype == 3) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        img_chiose.setVisibility(View.GONE);
                                        pack_question.setOnClickListener(null);
                                        edit_latex.setEnabled(false);
                                        loadPackCorrect(appjson);
                                    }
                                });
                            } else {
                                // When no layoutjson reply came earlier in the run, the layout is
                                // taken from this final reply.
                                if (!getLayout) {
                                    disposeLayout(content.getJSONObject("layoutjson"));
                                }
                                runOnUiThread(() -> {
                                    if (null != error_msg) {
                                        identifyView.showImg(initial_imagePath, error_msg.get(question_number));
                                    } else {
                                        identifyView.showImg(initial_imagePath, null);
                                    }
                                });

                                if (appjson.has("sectionjson")) {
                                    JSONObject sectionJson = appjson.getJSONObject("sectionjson");
                                    if ((sectionJson.has("stepresult") || sectionJson.has("answerresult")) && 1 == stemtype) {
                                        getAppMap(sectionJson);
                                    }

                                    int sectionIndex = sectionJson.getInt("sectionindex");
                                    // The section is also stored under its own sectionindex key,
                                    // so lookups by section index find it.
                                    suitejson.put(String.valueOf(sectionIndex), appjson);

                                    appJson = sectionJson;
                                    if (sectionJson.has("solveprocedure")) {
                                        processJson = sectionJson.getJSONObject("solveprocedure");
                                    } else {
                                        processJson = new JSONObject();
                                    }
                                }

                                getProcessMap(processJson);
                                drawWholepageError(suitejson);
                                runOnUiThread(() -> {
                                    setDefaultselect();
                                });
                            }
                            runOnUiThread(() -> {
                                submit_button_view.setVisibility(View.VISIBLE);
                                submitButton.setEnabled(true);
                                // On the last question the screen enters review mode. Only
                                // last_problem2 stays active, switchIndex starts at this question,
                                // the state becomes "结束" and the report opens. Otherwise the
                                // button shows the continue image with state "下一题".
                                if (isNext) {
                                    baogao.setVisibility(View.VISIBLE);
                                    switchIndex = globalIndex;
                                    submit_button_view.setVisibility(View.GONE);
                                    submitButton.setEnabled(false);
                                    next_problem_view.setVisibility(View.GONE);
                                    next_problem.setEnabled(false);
                                    last_problem_view.setVisibility(View.GONE);
                                    last_problem.setEnabled(false);
                                    last_problem2_view.setVisibility(View.VISIBLE);
                                    last_problem2.setEnabled(true);
                                    submitButtonState = "结束";
                                    exerciseResultDialogShow();
                                } else {
                                    submitButton.setImageResource(R.drawable.btn_jixu);
                                    submitButtonState = "下一题";
                                }

                                loading.setVisibility(View.GONE);
                            });
                            // The finish message is sent and the socket closed once the final
                            // result is handled.
                            socketFinish();
                        }
                        // A finish flag stops heartbeat counting and marks the run complete, which
                        // silences later send-failure events.
                        if (content.has("finish")) {
                            sign_connection = -1;
                            socketFinish();
                            isfinish = true;
                        }
                    } else if (allData.has("resultcode") && "500".equals(allData.getString("resultcode"))) {  // 500
                        // A 500 reply still draws whatever it holds and records its result, so the
                        // report counts the question. The dialog and socket close only when the
                        // reply is final or the cause is the busy-server text. Two known causes
                        // are replaced by other wording before display.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                img_chiose.setVisibility(View.GONE);
                            }
                        });
                        JSONObject content = allData.getJSONObject("content");
                        String cause = content.getString("cause");
                        drawWholepageError(allData);
                        recordCorrectResult(allData);
                        if (content.has("finish") || "当前访问量过大,请稍后再试!".equals(cause)) {
                            if (content.optBoolean("finish")) {
                                socketFinish();
                            }
                            if (correctAgain2) {
                                runOnUiThread(() -> correctdialog.setVisibility(View.GONE));
                            }
                            errorDispose("当前题暂不支持,换个题试试吧!".equals(cause) ? "系统繁忙，请稍后再试!" :
                                    "识别或layout解析数据为null".equals(cause) ? "无有效识别内容，请重新上传图片" : cause);
                            closeWebsocket();
                        }
                    } else if (allData.has("content")) {
                        // Any other reply with content is treated as an error: heartbeat counting
                        // stops, the overlay hides and the cause is shown.
                        sign_connection = -1;
                        runOnUiThread(() -> {                                                     //子线程操作UI
                            correctdialog.setVisibility(View.GONE);
                        });
                        JSONObject content = allData.getJSONObject("content");
                        String cause = content.getString("cause");
                        errorDispose(cause);
                        closeWebsocket();
                    }
                } else {
                    if (allData.has("resultcode") && allData.has("content")) {
                        errorMessage(allData.getJSONObject("content"));
                    }

                    if (allData.has("resultcode") && "200".equals(allData.getString("resultcode"))
                            && allData.has("content")) {
                        JSONObject content = allData.getJSONObject("content");
                        // The combined result must have one entry per cached question. For each
                        // index i, suitejson[i].sectionjson.matchresult becomes its correctresult
                        // and the whole reply is cached for replay. A missing index throws, and
                        // the event is dropped.
                        if (content.has("suitejson")) {
                            JSONObject suitejson = content.getJSONObject("suitejson");
                            JSONObject layoutjson = content.getJSONObject("layoutjson");
                            for (int i = 0; i < com.ralvirix.review.exercise.SessionContext.allCorrectResult.length(); i++) {
                                JSONObject cache_allCorrectResult = com.ralvirix.review.exercise.SessionContext.allCorrectResult.getJSONObject(String.valueOf(i));
                                cache_allCorrectResult.put("correctresult", suitejson.getJSONObject(String.valueOf(i)).getJSONObject("sectionjson").getString("matchresult"));
                                cache_allCorrectResult.put("content", content);
                                com.ralvirix.review.exercise.SessionContext.allCorrectResult.put(String.valueOf(i), cache_allCorrectResult);
                            }
                            // Review starts on the last question. For example, with 5 cached
                            // questions, globalIndex and switchIndex both become 4.
                            globalIndex = com.ralvirix.review.exercise.SessionContext.allCorrectResult.length() - 1;
                            String lastIndexStr = String.valueOf(com.ralvirix.review.exercise.SessionContext.allCorrectResult.length() - 1);
                            Log.e(TAG, "章节测验默认呈现题:" + lastIndexStr);
                            runOnUiThread(() -> {
                                try {
                                    baogao.setVisibility(View.VISIBLE);
                                    switchIndex = globalIndex;
                                    submit_button_view.setVisibility(View.GONE);
                                    submitButton.setEnabled(false);
                                    next_problem_view.setVisibility(View.GONE);
                                    next_problem.setEnabled(false);
                                    last_problem_view.setVisibility(View.GONE);
                                    last_problem.setEnabled(false);
                                    last_problem2_view.setVisibility(View.VISIBLE);
                                    last_problem2.setEnabled(true);
                                    submitButtonState = "结束";
                                    showCorrectResult(com.ralvirix.review.exercise.SessionContext.allCorrectResult.getJSONObject(lastIndexStr));
                                    exerciseResultDialogShow();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            socketFinish();
                        }
                        if (content.has("finish")) {
                            sign_connection = -1;
                            socketFinish();
                            isfinish = true;
                        }
                    } else if (allData.has("resultcode") && "500".equals(allData.getString("resultcode"))) {  // 500
                        // Same 500 handling as in practice, except that the socket is ended with
                        // socketFinish and only the unsupported-question cause is reworded.
                        JSONObject content = allData.getJSONObject("content");
                        String cause = content.getString("cause");
                        drawWholepageError(allData);
                        recordCorrectResult(allData);
                        if (content.has("finish") || "当前访问量过大,请稍后再试!".equals(cause)) {
                            if (content.optBoolean("finish")) {
                                socketFinish();
                            }
                            if (correctAgain2) {
                                runOnUiThread(() -> correctdialog.setVisibility(View.GONE));
                            }
                            errorDispose("当前题暂不支持,换个题试试吧!".equals(cause) ? "系统繁忙，请稍后再试!" : cause);
                            socketFinish();
                        }
                    } else if (allData.has("resultCode") && "500".equals(allData.getString("resultCode"))
                            && allData.has("resultMsg")) {
                        // This branch checks the camel-case resultCode and resultMsg keys. Only
                        // the unsupported-question message leads to a dialog and socketFinish.
                        sign_connection = -1;
                        if (correctAgain2) {
                            runOnUiThread(() -> correctdialog.setVisibility(View.GONE));
                        }
                        String resultMsg = allData.getString("resultMsg");
                        if ("当前题暂不支持,换个题试试吧!".equals(resultMsg)) {
                            errorDispose("系统繁忙，请稍后再试!");
                            socketFinish();
                        }
                    } else if (allData.has("content")) {
                        sign_connection = -1;
                        runOnUiThread(() -> {                                                     //子线程操作UI
                            correctdialog.setVisibility(View.GONE);
                        });
                        JSONObject content = allData.getJSONObject("content");
                        String cause = content.getString("cause");
                        errorDispose(cause);
                        socketFinish();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a layout. getLayout is set first, so later layout replies in the run are ignored. It
     * copies the sections of suite 0, or of suite switchIndex in chapter tests, into
     * layout_topics, then draws the recognition view with any error message on the UI thread and
     * marks layoutFinish. Malformed JSON throws to the caller.
     */
    private void disposeLayout(JSONObject layoutjson) throws Exception {
        getLayout = true;
        if (layoutjson.has("suites")) {
            JSONArray suites = layoutjson.getJSONArray("suites");
            JSONObject layoutJson;
            if (!"chaptertest".equals(AndroidConfig.AtlasType)) {
                layoutJson = suites.getJSONObject(0);
            } else {
                layoutJson = suites.getJSONObject(switchIndex);
            }
            if (layoutJson.has("sections")) {
                // Copying through the string form gives layout_topics its own objects, separate
                // from the reply.
                layout_topics = new JSONArray(layoutJson.getJSONArray("sections").toString());
            }
        }
        runOnUiThread(() -> {
            identifyView.showVisionView(layout_topics, question_number);
            if (null != error_msg && error_msg.size() > 0) {
                isLoadCorrectError = true;
                identifyView.showImg(initial_imagePath, error_msg.get(question_number));
            } else {
                identifyView.showImg(initial_imagePath, null);
            }
            layoutFinish = true;
            // Only an untouched tab selection switches to the recognition view. After a tab tap,
            // tab 1 gets a red dot instead when tab 2 or 3 is open.
            if (ButtonClick) {
                processView1.setVisibility(View.GONE);
                identifyView1.setVisibility(View.VISIBLE);
                identifyView.switchImg(false);
                geometryView.setVisibility(View.GONE);
            }
            if (arrow_2.getVisibility() == View.VISIBLE || arrow_3.getVisibility() == View.VISIBLE) {
                red_point_1.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * 功能：发送批改完成标识，发送成功后关闭长连接
     */
    private void socketFinish() {
        // Sends a finish message for the current user and session, then closes the socket only
        // when the send reports success. With no socket, or a closed one, it does nothing, so
        // repeated calls have no effect once the socket is gone.
        try {
            JSONObject endObj = new JSONObject();
            endObj.put("userid", userid);
            endObj.put("sessionid", sessionid);
            JSONObject endContent = new JSONObject();
            endContent.put("msgtype", "finishtype");
            endContent.put("finish", true);
            endObj.put("content", endContent);
            if (socketCommunication != null) {
                if (socketCommunication.isWebClientOpen()) {
                    Log.e(TAG, "发送完成标识信息!");
                    if (socketCommunication.sendReq(endObj.toString())) {
                        closeWebsocket();
                        Log.e(TAG, "socketFinish: 完成标识断开连接");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JsonObject解析方法
     */
    private void getAppMap(JSONObject jsonObject) {
        // Takes a section result for tab 2. One with sectionindex replaces appJson only when none
        // is stored yet, since correctAgain stays true. It then opens tab 2 while ButtonClick is
        // set, or raises tab 2's red dot when the user is elsewhere, and redraws the step marks.
        // drawAllOkAndERROR runs on the calling thread, including its 500 ms pause.
        if (jsonObject.has("sectionindex")) {
            if (null == appJson || appJson.length() == 0 || !correctAgain) {
                appJson = jsonObject;
            }
        }
        if (null != appJson) {
            runOnUiThread(() -> {
                if (ButtonClick) {
                    setDefaultselect();
                } else if (arrow_2.getVisibility() == View.INVISIBLE) {
                    red_point_2.setVisibility(View.VISIBLE);
                } else {
                    red_point_2.setVisibility(View.GONE);
                }
            });
            drawAllOkAndERROR();                                                    //绘制过程识别反馈
        }
    }

    /**
     * Selects tab 2 with correction marks and hides the loading gif. Clearing ButtonClick means
     * later replies no longer change the tab. It touches views directly, so callers post it to the
     * UI thread.
     */
    private void setDefaultselect() {
        if (red_point_2.getVisibility() == View.VISIBLE) {
            red_point_2.setVisibility(View.GONE);
        }
        togrey();                                                               //颜色初始化
        Glide.with(context).asGif().override(gifWidth, gifHeight)
                .load(R.drawable.gif_correct).into(loadImg);
        loading.setVisibility(View.GONE);
        text_2.setTextColor(getColor(R.color.white));
        title_2.setSelected(true);
        arrow_2.setVisibility(View.VISIBLE);
        identifyView1.setVisibility(View.VISIBLE);
        identifyView.switchImg(true);
        processView1.setVisibility(View.GONE);
        geometryView.setVisibility(View.GONE);
        ButtonClick = false;
    }

    /**
     * True once a layout has been applied in the current run. It blocks duplicate layout handling
     * and is reset for each run and each replay.
     */
    private boolean getLayout = false;
    /**
     * Set when disposeLayout has drawn an error message, so showCorrectResult does not draw it a
     * second time.
     */
    private boolean isLoadCorrectError = false;

    /**
     * Keeps the given process JSON when none is held, then fills tab 3 on the UI thread from its
     * procedures, or shows the empty state when there are none. A red dot is raised on tab 3 while
     * it is not selected. A null processJson throws inside the runnable and is only logged.
     */
    private void getProcessMap(JSONObject jsonObject) {
        if (null == processJson || processJson.length() == 0 || !correctAgain) {
            processJson = jsonObject;
        }
        runOnUiThread(() -> {
            try {
                long numStartTime = System.currentTimeMillis();
                if (processJson.has("procedures") && processJson.getJSONArray("procedures").length() > 0) {
                    processView.initProcess(processJson);
                } else {
                    processView.NullData(true);
                }
                long numEndTime = System.currentTimeMillis();
                long time = numEndTime - numStartTime;
                System.err.println("程序运行的时间为：" + time + "ms");
                if (arrow_3.getVisibility() == View.INVISIBLE) {
                    red_point_3.setVisibility(View.VISIBLE);
                } else {
                    processView1.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Turns a reply into per-section messages in error_msg. A first layout reply marks every
     * section whose recognizeresult is false, but only when the answer is an image. A suitejson
     * reply maps matchresult: ERROR_NOANSWER gives the unanswered text, DOUBT_VISION_RESULT_ERROR
     * keeps the recognition-failure text, DOUBT_NOSUPPORT depends on the cause,
     * DOUBT_CORRECT_STEP_ERROR gives the understanding-failure text, and anything else gives null.
     */
    private void errorMessage(JSONObject content) {
        try {
            String message = "图片识别失败,请重试";
            if (content.has("layoutjson") && !getLayout) {
                layoutJson = content.getJSONObject("layoutjson");
                makeLayoutTopic();
                int sectionindex;
                if (haveImg) {
                    if (null != layout_topics && layout_topics.length() > 0) {
                        for (int i = 0; i < layout_topics.length(); i++) {
                            // getBoolean throws when a section lacks recognizeresult, which ends
                            // the scan at that section.
                            if (layout_topics.getJSONObject(i).getBoolean("recognizeresult") == false) {
                                if (i == -1) {
                                    continue;
                                }
                                sectionindex = i;
                                error_msg.put(sectionindex, "图片识别失败,请重试");
                            }
                        }
                    }
                }
            } else if (content.has("suitejson")) {
                JSONObject appJson;
                JSONObject suitejson = content.getJSONObject("suitejson");
                // The section is read from key "0" in practice or from switchIndex in chapter
                // tests. Its data comes from sectionjson, from a content nested inside it, or from
                // the suite-level content.
                if (!"chaptertest".equals(AndroidConfig.AtlasType)) {
                    appJson = content.getJSONObject("suitejson").getJSONObject(String.valueOf(0));
                } else {
                    appJson = content.getJSONObject("suitejson").getJSONObject(String.valueOf(switchIndex));
                }
                String matchresult = null;
                String doubt = null;
                int sectionindex = 0;
                if (appJson.has("sectionjson")) {
                    JSONObject sectionJson = appJson.getJSONObject("sectionjson");
                    sectionindex = sectionJson.getInt("sectionindex");
                    if (sectionJson.has("matchresult")) {
                        matchresult = sectionJson.getString("matchresult");
                        if (sectionJson.has("cause")) {
                            doubt = sectionJson.getString("cause");
                        }
                    } else if (sectionJson.has("content")) {
                        JSONObject appJsonCotent = sectionJson.getJSONObject("content");
                        sectionindex = appJsonCotent.getInt("sectionindex");
                        matchresult = appJsonCotent.getString("matchresult");
                        if (appJsonCotent.has("cause")) {
                            doubt = appJsonCotent.getString("cause");
                        }
                    }
                } else if (suitejson.has("content")) {
                    JSONObject contentJson = suitejson.getJSONObject("content");
                    sectionindex = contentJson.getInt("sectionindex");
                    if (contentJson.has("matchresult")) {
                        matchresult = contentJson.getString("matchresult");
                        if (contentJson.has("cause")) {
                            doubt = contentJson.getString("cause");
                        }
                    }
                }
                int errorcase = -1;

                switch (matchresult == null ? "" : matchresult) {
                    case "ERROR_NOANSWER":
                        errorcase = 0;
                        break;
                    case "DOUBT_VISION_RESULT_ERROR":
                        errorcase = 1;
                        break;
                    case "DOUBT_NOSUPPORT":
                        errorcase = 2;
                        break;
                    case "DOUBT_CORRECT_STEP_ERROR":
                        errorcase = 3;
                        break;
                    default:
                        break;
                }
                switch (errorcase) {
                    case 0:
                        message = "题目未作答";
                        break;
                    case 1:
                        // 视觉识别存疑时沿用图片识别失败的提示
                        break;
                    case 2:
                        if (null != doubt && !doubt.isEmpty()) {
                            // Only the text before the first "---" is checked, after lowercasing.
                            // For example, "Interpreter timeout---trace" contains "interpreter"
                            // and gives the reasoning-failure text. An empty or missing cause
                            // leaves no message.
                            doubt = doubt.toLowerCase();
                            String[] doubtStr = doubt.split("---");
                            doubt = doubtStr[0];
                            if (doubt.indexOf("mku") >= 0 || doubt.indexOf("理解") >= 0) {
                                message = "批改失败：题目理解失败，请更换题目进行检查";
                            } else if (doubt.indexOf("interpreter") >= 0 || doubt.indexOf("推理") >= 0) {
                                message = "批改失败：题目推理失败，请更换题目进行检查";
                            } else if (doubt.indexOf("cip") >= 0 || doubt.indexOf("过程") >= 0) {
                                message = "数据库请求失败，请重试";
                            } else {
                                message = "批改失败，请更换题目进行检查";
                            }
                        } else {
                            message = null;
                        }
                        break;
                    case 3:
                        message = "批改失败：题目理解失败，请更换题目进行检查";
                        break;
                    default:
                        message = null;
                        break;
                }
                // Index -1 is always stored with null, so that key never carries a message.
                if (sectionindex != -1) {
                    error_msg.put(sectionindex, message);
                } else {
                    error_msg.put(sectionindex, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same suite choice and section copy as disposeLayout, but read from the layoutJson field and
     * without touching views or getLayout.
     */
    private void makeLayoutTopic() {
        try {
            if (layoutJson.has("suites")) {
                JSONArray suites = layoutJson.getJSONArray("suites");
                JSONObject layoutJson;
                if (!"chaptertest".equals(AndroidConfig.AtlasType)) {
                    layoutJson = suites.getJSONObject(0);
                } else {
                    layoutJson = suites.getJSONObject(switchIndex);
                }
                if (layoutJson.has("sections")) {
                    layout_topics = new JSONArray(layoutJson.getJSONArray("sections").toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws correction marks on the whole-page image. It picks the section under key "0"
     * (switchIndex in chapter tests) through its content or sectionjson, or the top-level content
     * of an error reply, and passes it with initial_imagePath to DrawCorrectResult. The marked
     * image replaces the whole-page view only when it comes back non-empty, and then the layout
     * profile is added if sections are known.
     */
    private void drawWholepageError(JSONObject allAppJson) {
        drawCorrectResult = new DrawCorrectResult(context);
        JSONArray dataArray = new JSONArray();
        try {
            JSONObject content = null;

            if (!"chaptertest".equals(AndroidConfig.AtlasType)) {
                if (allAppJson.has("0")) {
                    JSONObject number = allAppJson.getJSONObject("0");
                    if (number.has("content")) {
                        content = number.getJSONObject("content");
                    } else if (number.has("sectionjson")) {
                        content = number.getJSONObject("sectionjson");
                    }
                } else if (allAppJson.has("content")) {
                    content = allAppJson.getJSONObject("content");
                }
            } else {
                if (allAppJson.has(String.valueOf(switchIndex))) {

                    JSONObject number = allAppJson.getJSONObject(String.valueOf(switchIndex));
                    if (number.has("content")) {
                        content = number.getJSONObject("content");
                    } else if (number.has("sectionjson")) {
                        content = number.getJSONObject("sectionjson");
                    }
                } else if (allAppJson.has("content")) {
                    content = allAppJson.getJSONObject("content");
                }

            }
            // drawImgCorrectQuestion receives a pair: the string "null" first, then the base64
            // answer image.
            dataArray.put("null");
            dataArray.put(initial_imagePath);

            String imgPath = "";

            if (null != content) {
                imgPath = drawCorrectResult.drawImgCorrectQuestion(dataArray, content);
            } else {
                imgPath = "";
            }
            if (!"".equals(imgPath)) {
                if (imgPath != null) {
                    wholePageView.showImg(imgPath);
                }
                if (null != layout_topics && layout_topics.length() > 0) {
                    wholePageView.loadProfile(layout_topics);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 函数：通过解析解题过程获取所有知识点名称
     *
     * @param procedure 每小题解析的数据
     * @return JSONArray 返回知识点列表
     */
    public JSONArray disposeKgnodes(JSONObject procedure) {
        // Collects knowledge-node names across all procedures. A node counts only when its
        // attribute has nodeType "kg" and a factUri. Each node is re-parsed from its string form,
        // so nodes stored as JSON text are read as well. A JSON error ends the scan and returns
        // the names gathered so far.
        JSONArray kgNames = new JSONArray();
        JSONArray kgUrl = new JSONArray();
        try {
            if (procedure.has("procedures")) {
                JSONArray stepslist = procedure.getJSONArray("procedures");
                int step_len = stepslist.length();
                for (int i = 0; i < step_len; i++) {
                    JSONObject step_json = stepslist.getJSONObject(i);
                    if (step_json.has("nodes")) {
                        JSONArray nodes = step_json.getJSONArray("nodes");
                        int len = nodes.length();
                        for (int j = 0; j < len; j++) {
                            JSONObject node = new JSONObject(nodes.get(j).toString());
                            String name;
                            if (node.has("attribute")) {
                                JSONObject attribute = node.getJSONObject("attribute");
                                if ("kg".equals(attribute.getString("nodeType")) && attribute.has("factUri")) {
                                    kgUrl.put(attribute.getString("factUri"));
                                    name = node.getString("name");
                                    kgNames.put(name);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return kgNames;
    }

    /**
     * Draws a tick or a cross on the answer image for every user step of appJson. The step
     * locations are made relative to the section and passed with their userstepmatch values to
     * DrawCorrectResult. The marked image is shown with that section's message. Without a marked
     * image, the plain image is shown with the first section's message.
     */
    private void drawAllOkAndERROR() {
        List<JSONArray> loctions = new ArrayList<>();
        List<String> images_type = new ArrayList<>();

        JSONObject step = appJson;
        try {
            // The 500 ms pause runs on the calling thread, which is the EventBus thread for
            // replies and the UI thread during review.
            Thread.sleep(500);
            int startX = 0;
            int startY = 0;
            String stringBase64 = null;
            String message = null;
            if (null == step) {
                runOnUiThread(() -> {
                    identifyView.showImg(initial_imagePath, error_msg.get(question_number));
                });
            } else if (step.has("stepresult") || step.has("answerresult")) {

                message = error_msg.get(step.getInt("sectionindex"));
                JSONObject matchResult = null;
                if (step.has("stepresult")) {
                    matchResult = step.getJSONObject("stepresult");
                } else if (step.has("answerresult")) {
                    matchResult = step.getJSONObject("answerresult");
                }
                if (step.has("sectionloc")) {
                    JSONArray sectionloc = step.getJSONArray("sectionloc");
                    startX = sectionloc.getInt(0);
                    startY = sectionloc.getInt(1);
                }
                if (matchResult.has("userstepresult") && matchResult.getJSONArray("userstepresult").length() > 0) {
                    JSONArray userstepresults = matchResult.getJSONArray("userstepresult");
                    int len = userstepresults.length();
                    JSONObject firstResult;
                    for (int n = 0; n < len; n++) {
                        firstResult = userstepresults.getJSONObject(n);
                        JSONArray usersteploc = null;
                        // Steps missing a location or a match value are skipped, so the location
                        // list and the type list stay aligned.
                        if (!firstResult.has("usersteploc") || !firstResult.has("userstepmatch")) {
                            continue;
                        }
                        usersteploc = new JSONArray();
                        JSONArray usersteploc_array = firstResult.getJSONArray("usersteploc");
                        int loc_len = usersteploc_array.length();
                        // 坐标转换为相对题目区域的位置
                        for (int j = 0; j < loc_len; j++) {
                            int loc = usersteploc_array.getInt(j);
                            // Even positions are x values and odd positions are y values. For
                            // example, a sectionloc starting [100,200] turns usersteploc
                            // [150,260,300,280] into [50,60,200,80].
                            if (j % 2 == 0) {
                                loc = loc - startX;
                            } else {
                                loc = loc - startY;
                            }
                            usersteploc.put(loc);
                        }
                        loctions.add(usersteploc);
                        images_type.add(firstResult.getString("userstepmatch"));
                    }
                    drawCorrectResult = new DrawCorrectResult(AnswerQuestionActivity.this);
                    stringBase64 = drawCorrectResult.drawAllOkAndERROR(loctions, images_type, initial_imagePath);
                } else {
                    // No user steps means the process could not be understood. The message is
                    // stored for the first section and shown on the plain image.
                    error_msg.put(question_number, "过程识别存在错误,理解失败,请重新上传。");
                    runOnUiThread(() -> identifyView.showImg(initial_imagePath, error_msg.get(question_number)));
                }
            }

            final String stringBase641 = stringBase64;
            final String message1 = message;
            runOnUiThread(() -> {
                if (stringBase641 != null) {
                    identifyView.showImg(stringBase641, message1);
                } else {
                    identifyView.showImg(initial_imagePath, error_msg.get(question_number));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the vision-failure text gets the retake button; every other message gets the exit
     * button.
     */
    private void errorDispose(String errorMsg) {
        if ("视觉识别失败！".equals(errorMsg)) {
            errorDialogShow(R.drawable.img_shibie_temp, R.drawable.btn_exercise_zaipai, errorMsg);
        } else {
            errorDialogShow(R.drawable.img_shibie_temp, R.drawable.btn_dialog_tuichu, errorMsg);
        }
    }

    private Dialog errorDialog = null;

    /**
     * Shows at most one error dialog: while one is open, further calls are only logged. Either
     * dialog control closes it through errorDialogClose and clears errorDialog, so the next error
     * can show. The retake button also reopens the camera.
     */
    private void errorDialogShow(final int image, final int button, final String msg) {
        //子线程中不能直接操作 View/Control
        runOnUiThread(() -> {
            if (null == errorDialog) {
                if (!correctAgain) {
                    correctdialog.setVisibility(View.VISIBLE);
                }
                // The result sheet and loading gif are hidden so the dialog stands alone.
                bottom_sheet.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                errorDialog = new Dialog(context, R.style.mydialog);
                errorDialog.setContentView(R.layout.dialog_tips2);
                errorDialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
                ((TextView) errorDialog.findViewById(R.id.dialogText)).setText(msg);
                errorDialog.findViewById(R.id.dialogImg).setBackgroundResource(image);
                errorDialog.findViewById(R.id.dialogButton).setBackgroundResource(button);
                View.OnClickListener listener = v -> {
                    int id = v.getId();
                    if (id == R.id.dialogButton) {
                        if (button == R.drawable.btn_dialog_tuichu) {                //返回
                            errorDialogClose(true);
                        } else if (button == R.drawable.btn_exercise_zaipai) {               // 重拍
                            errorDialogClose(false);
                            gotoPhoto();
                        } else {
                            errorDialogClose(true);
                        }
                        errorDialog.cancel();
                        errorDialog = null;
                    } else if (id == R.id.guanbi) {
                        Log.e(TAG, "关闭");
                        if (button == R.drawable.btn_exercise_zaipai) {               // 重拍
                            errorDialogClose(false);
                        } else {
                            errorDialogClose(true);
                        }
                        errorDialog.cancel();
                        errorDialog = null;
                    }
                };
                errorDialog.findViewById(R.id.dialogButton).setOnClickListener(listener);
                errorDialog.findViewById(R.id.guanbi).setOnClickListener(listener);
                errorDialog.show();
            } else {
                Log.e(TAG, "++++++++++++++++8888888888888888888888");
            }

        });
    }

    /**
     * Puts the screen into a retry state after an error. Submit is re-enabled with state "重试",
     * every question arrow is hidden, and the open tab is remembered. Outside chapter tests it
     * also restores the image controls and stops the clock.
     */
    private void errorDialogClose(boolean returntype) {
        if (!"chaptertest".equals(AndroidConfig.AtlasType)) {
            if (!initial_imagePath.equals("")) {
                paizhao_huabn.setVisibility(View.VISIBLE);
                imgRemove.setVisibility(View.VISIBLE);
            }
            if (!haveImg) {
                imgAnswer.setVisibility(View.GONE);
            } else {
                imgAnswer.setVisibility(View.VISIBLE);
            }
            if (timerTask != null) {
                timerTask.cancel();
                baseTimer = 0;
            }
        }
        submit_button_view.setVisibility(View.VISIBLE);
        submitButton.setEnabled(true);
        last_problem_view.setVisibility(View.GONE);
        last_problem.setEnabled(false);
        next_problem_view.setVisibility(View.GONE);
        next_problem.setEnabled(false);
        last_problem2_view.setVisibility(View.GONE);
        last_problem2.setEnabled(false);
        next_problem2_view.setVisibility(View.GONE);
        next_problem2.setEnabled(false);
        submitButtonState = "重试";
        if (arrow_1.getVisibility() == View.VISIBLE) {
            sign = 1;
        } else if (arrow_2.getVisibility() == View.VISIBLE) {
            sign = 2;
        } else if (arrow_3.getVisibility() == View.VISIBLE) {
            sign = 3;
        }
        bottom_sheet.setVisibility(View.GONE);
    }

    /**
     * Exit confirmation. On confirm it drops the shared session caches and sends the finish
     * message. Outside the chapter modes it reopens the atlas screen, and in all modes it releases
     * the camera data and finishes.
     */
    private void showBackDialog() {
        runOnUiThread(() -> {
            Dialog dialog = new Dialog(context, R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_hint);
            TextView dialogText = dialog.findViewById(R.id.dialogText);               //无结果提示弹窗
            TextView btn_one = dialog.findViewById(R.id.text_one);
            TextView btn_two = dialog.findViewById(R.id.text_two);
            dialogText.setText("确认退出吗");
            btn_one.setText("取消");
            btn_two.setText("确认返回");

            View.OnClickListener myClickListener = v -> {
                int id = v.getId();
                dialog.dismiss();
                if (id == R.id.btn_two) {
                    com.ralvirix.review.exercise.SessionContext.papers = null;
                    com.ralvirix.review.exercise.SessionContext.allCorrectResult = null;
                    socketFinish();
                    if (!"chapterexercise".equals(AndroidConfig.AtlasType) && !"chaptertest".equals(AndroidConfig.AtlasType)) {
                        Intent intent = new Intent(context, MainAtlasActivity.class);
                        intent.putExtra("uri", kguri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    CameraImage.destroyData();
                    finish();
                }
            };

            dialog.findViewById(R.id.btn_one).setOnClickListener(myClickListener);
            dialog.findViewById(R.id.btn_two).setOnClickListener(myClickListener);
            dialog.show();
        });
    }

    /**
     * 功能：关闭长连接
     */
    private void closeWebsocket() {

        // Closes the shared socket and forgets it. Setting the static field to null makes any
        // subscribe worker that is still spinning wait for a new instance.
        Log.e(TAG, "关闭长连接!");
        if (socketCommunication != null) {
            socketCommunication.close();
            if (socketCommunication != null) {
                socketCommunication.webClient = null;
            }
            socketCommunication = null;
        }

    }

    /**
     * Unregisters from EventBus, stops the clock thread and sends the finish message, so an open
     * correction run is closed together with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (timer != null) {
            timer.cancel();
        }
        socketFinish();
    }

    /**
     * Deselects all three tabs. Callers then highlight the one they want.
     */
    private void togrey() {
        title_1.setSelected(false);
        title_2.setSelected(false);
        title_3.setSelected(false);
        arrow_1.setVisibility(View.INVISIBLE);
        arrow_2.setVisibility(View.INVISIBLE);
        arrow_3.setVisibility(View.INVISIBLE);
        text_1.setTextColor(getColor(R.color.title_text));
        text_2.setTextColor(getColor(R.color.title_text));
        text_3.setTextColor(getColor(R.color.title_text));
    }

    /**
     * Opens the camera screen with everything eventExecutionByImg reads on return: question count,
     * index, text, figure (an empty string when there is none), user and session ids, isNext and
     * kguri, all as strings. recordTime runs first, so time spent before the photo is kept.
     */
    public void gotoPhoto() {
        if (!ActivityUtils.isFastClick()) {
            recordTime();
            Intent intent = new Intent(context, CameraActivity.class);
            intent.putExtra("flag", "4");
            intent.putExtra("exerciselength", String.valueOf(globalExerciseLength));
            intent.putExtra("index", String.valueOf(globalIndex));
            intent.putExtra("exercisetext", String.valueOf(globalExerciseText));
            if (null != globalExerciseFigure) {
                intent.putExtra("exercisefigure", globalExerciseFigure.toString());
            } else {
                intent.putExtra("exercisefigure", "");
            }
            intent.putExtra("userid", userid);
            intent.putExtra("sessionid", sessionid);
            intent.putExtra("isNext", String.valueOf(isNext));
            intent.putExtra("kguri", kguri);
            startActivity(intent);
            CameraImage.destroyData();
        }
    }

    /**
     * Posts a short toast to the UI thread, so network callbacks and worker threads can call it
     * directly.
     */
    public void popupWindow(String msg) {
        runOnUiThread(() -> Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * The back key behaves like the on-screen back: a finished session leaves at once, otherwise
     * the exit dialog appears. The method returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (submitButtonState.equals("结束")) {
                com.ralvirix.review.exercise.SessionContext.papers = null;
                com.ralvirix.review.exercise.SessionContext.allCorrectResult = null;
                socketFinish();
                if (!"chapterexercise".equals(AndroidConfig.AtlasType) && !"chaptertest".equals(AndroidConfig.AtlasType)) {
                    Intent intent = new Intent(context, MainAtlasActivity.class);
                    intent.putExtra("uri", kguri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                CameraImage.destroyData();
                finish();
            } else {
                showBackDialog();
            }

        }

        return false;
    }

    private void gotoGuide() {
        runOnUiThread(() -> white_frame_text.setText("错题深入学"));
    }

    /**
     * Only "kg" messages are handled: their uri opens the knowledge map through loadMapByKguri.
     * Other types are ignored.
     */
    @Override
    public void sendMessage(String type, JSONObject object) {
        switch (type) {
            case "kg": {
                try {
                    loadMapByKguri(object.getString("uri"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Looks up the map position of a knowledge uri on a background thread with
     * personalKnoOrderInfo. A 200 reply whose content has a message toasts that message. A
     * non-empty content opens MainAtlasActivity with it as kgcontent. Other replies toast a
     * failure.
     */
    public void loadMapByKguri(final String uri) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("superioruri", uri);
                    jsonObject.put("subcmd", "personalKnoOrderInfo");
                    HttpCommunication.postBody("/app/mathAppCenterApi",
                            MathMsgHeadUtils.createAppMsg(userId, "", "PersonalStudent", "", jsonObject).toString(), new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.e(KeyboardFragment.TAG, "网络出现异常!");
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String spx;
                                    spx = response.body().string();
                                    try {
                                        JSONObject allData = new JSONObject(spx);
                                        // equals(null) is true for JSONObject.NULL, so this
                                        // rejects a JSON null content. A missing content throws,
                                        // and the exception is only logged.
                                        if (allData.has("resultcode") && allData.getInt("resultcode") == 200 && !allData.get("content").equals(null)) {
                                            JSONObject content = allData.getJSONObject("content");
                                            if (content.has("message")) {
                                                popupWindow(content.getString("message"));
                                            } else if (null != content && content.length() > 0) {
                                                Intent intent = new Intent(context, MainAtlasActivity.class);
                                                intent.putExtra("kgcontent", content.toString());
                                                startActivity(intent);
                                            } else {
                                                popupWindow("根据该知识点获取图谱位置失败!");
                                            }
                                        } else if (allData.has("resultcode") && allData.getInt("resultcode") != 200 && allData.has("resultMsg")) {
                                            popupWindow("根据该知识点获取图谱位置失败!");
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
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
     * Resets the process fragment before each new correction run.
     */
    private void clearFragmentCache() {
        processView.initProcessView();
    }

    /**
     * Review navigation backward. For example, with globalIndex 4 and switchIndex 4, one tap shows
     * question 3 with both middle arrows, and reaching 0 leaves only next_problem2. The cached
     * entry is replayed through showCorrectResult, and a replay error is only logged.
     */
    private void showLastProblem() {
        if (!ActivityUtils.isFastClick()) {
            if (switchIndex > 0) {
                next_problem_view.setVisibility(View.VISIBLE);
                next_problem.setEnabled(true);
                last_problem_view.setVisibility(View.VISIBLE);
                last_problem.setEnabled(true);
                last_problem2_view.setVisibility(View.GONE);
                last_problem2.setEnabled(false);
                try {
                    // switchIndex is decremented before the lookup, so the position moves even
                    // when no cache entry exists.
                    String indexStr = String.valueOf(--switchIndex);
                    if (com.ralvirix.review.exercise.SessionContext.allCorrectResult.has(indexStr)) {
                        JSONObject cacheResult = com.ralvirix.review.exercise.SessionContext.allCorrectResult.getJSONObject(indexStr);
                        showCorrectResult(cacheResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (switchIndex == 0) {
                    last_problem_view.setVisibility(View.GONE);
                    last_problem.setEnabled(false);
                    next_problem_view.setVisibility(View.GONE);
                    next_problem.setEnabled(false);
                    next_problem2_view.setVisibility(View.VISIBLE);
                    next_problem2.setEnabled(true);
                }

            } else {
                popupWindow("当前已经是第一题");
            }

        }
    }

    /**
     * Mirror of showLastProblem, moving toward globalIndex. Reaching it leaves only last_problem2
     * active.
     */
    private void showNextProblem() {
        if (!ActivityUtils.isFastClick()) {
            if (switchIndex < globalIndex) {
                last_problem_view.setVisibility(View.VISIBLE);
                last_problem.setEnabled(true);
                next_problem_view.setVisibility(View.VISIBLE);
                next_problem.setEnabled(true);
                next_problem2_view.setVisibility(View.GONE);
                next_problem2.setEnabled(false);

                try {
                    String indexStr = String.valueOf(++switchIndex);
                    if (com.ralvirix.review.exercise.SessionContext.allCorrectResult.has(indexStr)) {
                        JSONObject cacheResult = com.ralvirix.review.exercise.SessionContext.allCorrectResult.getJSONObject(indexStr);
                        showCorrectResult(cacheResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (switchIndex == globalIndex) {
                    next_problem_view.setVisibility(View.GONE);
                    next_problem.setEnabled(false);
                    last_problem_view.setVisibility(View.GONE);
                    last_problem.setEnabled(false);
                    last_problem2_view.setVisibility(View.VISIBLE);
                    last_problem2.setEnabled(true);
                }
            } else {
                popupWindow("当前已经是最后一题");
            }

        }
    }

    /**
     * Replays a cached question in review mode: stem, figure, number label, stored time, then the
     * result according to the entry's own stemtype. Per-run state is cleared first, so the replay
     * behaves like a fresh result. Image answers restore the image, layout, messages, both result
     * tabs and the whole-page marks. Choice and fill-in answers redraw their options or border.
     */
    @SuppressLint("DefaultLocale")
    private void showCorrectResult(JSONObject cacheResult) throws Exception {
        user_img.setVisibility(View.VISIBLE);
        identifyView1.setVisibility(View.VISIBLE);
        if (com.ralvirix.review.exercise.SessionContext.allCorrectResult.has("aa")) {
            System.out.println(11);
        }
        if (cacheResult.has("exercisetext")) {
            String exercisetext = cacheResult.getString("exercisetext");
            topicContent.setDrawLine(false);
            topicContent.setLinketext(StringLaTeXUtil.makeLaTeX(exercisetext, 0));
            topicContent.setTextSize(20);
        }

        if (cacheResult.has("figure") && cacheResult.getJSONArray("figure").length() > 0) {
            JSONArray figure = cacheResult.getJSONArray("figure");
            exerciseGeometryView.setVisibility(View.VISIBLE);
            geometryFragment.drawGeometry(figure, geometryFragment.getAndroidWidth() / 2, geometryFragment.getAndroidHeight() / 6);
        } else {
            exerciseGeometryView.setVisibility(View.GONE);
        }

        String str = "题目 ";
        if (switchIndex + 1 > 9) {
            str = str + (switchIndex + 1);
        } else {
            str = str + "0" + (switchIndex + 1);
        }

        topic.setText(str); //设置导航名称
        // The total shown is globalIndex + 1, the number of questions reached, not the exercise
        // count.
        topicNumber.setText((switchIndex + 1) + "/" + (globalIndex + 1));

        if (cacheResult.has("time")) {
            // time is read as a string and parsed, which also accepts the integer that recordTime
            // stores.
            int showTime = Integer.parseInt(cacheResult.getString("time"));
            timerView.setText(timeConvert(showTime));
        }

        cameraImgPath = "";
        initial_imagePath = "";
        appJson = null;
        processJson = null;
        error_msg = new HashMap<>(); //切换批改的时候需要清空错误信息
        getLayout = false;
        isLoadCorrectError = false;
        anwser_explain_relative.setVisibility(View.GONE);
        choice_question.setVisibility(View.GONE);
        pack_linear.setVisibility(View.GONE);


        // A local stemtype shadows the field, so a replay does not change the answer form of the
        // live question.
        int stemtype = cacheResult.getInt("stemtype");
        if (stemtype == 2) {
            bottom_sheet.setVisibility(View.GONE);
            img_chiose.setVisibility(View.GONE);
            if (cacheResult.has("content")) {
                JSONObject content = cacheResult.getJSONObject("content");
                JSONObject suitejson = content.getJSONObject("suitejson");
                JSONObject appjson = suitejson.getJSONObject("0");
                loadChoiceCorrect(appjson);
            }
        } else if (stemtype == 3) {
            bottom_sheet.setVisibility(View.GONE);
            img_chiose.setVisibility(View.GONE);
            if (cacheResult.has("content")) {
                JSONObject content = cacheResult.getJSONObject("content");
                JSONObject suitejson = content.getJSONObject("suitejson");
                JSONObject appjson = suitejson.getJSONObject("0");
                loadPackCorrect(appjson);
            }
        } else {
            bottom_sheet.setVisibility(View.VISIBLE);
            // 切换背景图
            if (cacheResult.has("imagepath") && cacheResult.has("initial_imagePath")) {
                cameraImgPath = cacheResult.getString("imagepath");
                initial_imagePath = cacheResult.getString("initial_imagePath");
                imgAnswer.setVisibility(View.VISIBLE);
            } else {
                imgAnswer.setVisibility(View.GONE);
            }
            if (cacheResult.has("content")) {
                JSONObject content = cacheResult.getJSONObject("content");
                // disposeLayout runs first and sets getLayout, so errorMessage can only add
                // messages through its suitejson branch here.
                disposeLayout(content.getJSONObject("layoutjson"));
                errorMessage(content);
                JSONObject suitejson = content.getJSONObject("suitejson");
                JSONObject appjson;
                if (!"chaptertest".equals(AndroidConfig.AtlasType)) {
                    appjson = suitejson.getJSONObject(String.valueOf(0));
                } else {
                    appjson = suitejson.getJSONObject(String.valueOf(switchIndex));
                }
                if (appjson.has("sectionjson")) {
                    JSONObject sectionJson = appjson.getJSONObject("sectionjson");
                    getAppMap(sectionJson);
                    suitejson.put(String.valueOf(sectionJson.getInt("sectionindex")), appjson);

                    appJson = sectionJson;
                    if (sectionJson.has("solveprocedure")) {
                        processJson = sectionJson.getJSONObject("solveprocedure");
                    } else {
                        processJson = new JSONObject();
                    }

                    getProcessMap(processJson);

                    // A message is drawn over the plain image only when the layout was shown and
                    // disposeLayout did not already draw one.
                    if (getLayout && !isLoadCorrectError) {
                        runOnUiThread(() -> {
                            if (!"chaptertest".equals(AndroidConfig.AtlasType)) {
                                if (error_msg.get(question_number) != null) {
                                    identifyView.showImg(initial_imagePath, error_msg.get(question_number));
                                }
                            } else {
                                if (error_msg.get(switchIndex) != null) {
                                    identifyView.showImg(initial_imagePath, error_msg.get(switchIndex));
                                }
                            }
                        });

                    }
                }
                drawWholepageError(suitejson);
            }
        }
    }

    /**
     * Allocates an ARGB_8888 bitmap the size of the pad. The pad must be laid out, since a zero
     * width or height makes createBitmap throw.
     */
    private Bitmap getDrawViewBitmap(View view) {
        Bitmap cacheBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The pad's strokes are drawn into the bitmap here, so it is filled when returned.
        ((SurfaceView) view).draw(new Canvas(cacheBitmap));

        return cacheBitmap;
    }

    /**
     * A new intent carrying FLAG_ACTIVITY_CLEAR_TOP finishes this screen instead of reusing it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("a Test is onNewIntent().............");
        super.onNewIntent(intent);

        int flags = intent.getFlags();
        if ((Intent.FLAG_ACTIVITY_CLEAR_TOP & flags) != 0) {
            finish();
        }
    }

    /**
     * Builds a synthetic layout so choice and fill-in answers can be corrected without an image.
     * It has one suite and one section, whose stem, section and answer all share the [0,0,100,100]
     * box, plus the stem text and the user's answer. A choice sends "选项" plus the letter and also
     * lists the letter under useranswer. A fill-in sends the typed text with every "$" removed:
     * for example, "$x=2$" becomes "x=2".
     */
    private JSONObject makeChoiceLayout() {
        JSONObject mku = new JSONObject();
        try {
            JSONObject content = new JSONObject();
            JSONArray suites = new JSONArray();
            content.put("suites", suites);
            JSONObject suite = new JSONObject();
            suites.put(suite);

            JSONArray paperloc = new JSONArray();
            paperloc.put(0);
            paperloc.put(0);
            paperloc.put(100);
            paperloc.put(100);
            suite.put("paperloc", paperloc);

            JSONArray sections = new JSONArray();
            suite.put("sections", sections);
            JSONObject section = new JSONObject();
            sections.put(section);
            JSONObject stem = new JSONObject();
            section.put("stem", stem);
            stem.put("text", exerciseText);
            stem.put("stemloc", paperloc);
            if (stemtype == 2) {
                JSONArray useranswer = new JSONArray();
                stem.put("useranswer", useranswer);
                useranswer.put(choiceAnswer);
            }

            section.put("sectionloc", paperloc);
            JSONArray steps = new JSONArray();
            JSONObject step = new JSONObject();
            JSONArray askanswer = new JSONArray();
            JSONObject answerValue = new JSONObject();
            step.put("askanswer", askanswer);
            askanswer.put(answerValue);
            steps.put(step);
            section.put("answer", steps);
            answerValue.put("answerloc", paperloc);
            answerValue.put("type", "conclusion");
            String text_a = "";
            if (stemtype == 3) {
                text_a = packAnswer.replace("$", "");
            } else if (stemtype == 2) {
                text_a = "选项" + choiceAnswer;
            }
            answerValue.put("text", text_a);

            JSONObject type = new JSONObject();
            section.put("type", type);
            type.put("replaceindex", new JSONObject());
            type.put("content", "select");

            section.put("paperindex", 1);
            section.put("recognizeresult", true);

            content.put("mku", true);

            // Sent under the CorrectExercise message type rather than the PersonalStudent type the
            // other requests use.
            mku = MathMsgHeadUtils.createAppMsg(userid, sessionid, "CorrectExercise", "", content);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mku;
    }

    /**
     * Created in onCreate with this context and the support FragmentManager; the fill-in click
     * handlers use it.
     */
    private KeyboardCursorUtils keyboardCursorUtils;

    /**
     * Tapping the fill-in field opens the formula editor through keyboardCursorUtils, with a new
     * LaTexEditView on each tap.
     */
    private void addImageOnclick(final LaTexEditView pack_question, final Integer allWidth) {
        pack_question.setOnClickListener(v -> {
            keyboardCursorUtils.editLatex(pack_question, new LaTexEditView(context), allWidth);
        });
    }

    /**
     * The edit icon focuses the field first, then opens direct formula editing. onMessageEvent
     * disables the icon once a fill-in result arrives.
     */
    private void addbianjiOnclick(ImageView label, LaTexEditView pack_question, final Integer allWidth) {
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pack_question.requestFocus();
                keyboardCursorUtils.directEditLateX(pack_question, new LaTexEditView(context), allWidth);
            }
        });
    }

}
