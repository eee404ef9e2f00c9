/*
 * Shows the grading of photographed math exercises. In live mode it sends the cropped page images
 * over a WebSocket; in history and error-book mode it loads a stored session over HTTP. Replies
 * arrive as WebSocketEvent messages on onMessageEvent, which passes each JSON reply to
 * errorMessage for per-question messages and then to visionHandler. visionHandler merges layout,
 * correction and process results into allAppJson and allProcessJson, keyed by global question
 * index. makeLayoutTopic maps each page image to its global question indices in thisPage, while
 * question_number stays the index within the page. makeOnesPageData slices the results for the
 * current page, and the drawing methods render them into the recognition, correction and process
 * tabs and a whole-page view, mostly from background threads via runOnUiThread.
 */
package com.ralvirix.review.coreView;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.KeyboardStateObserver;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.SendMessageCommunitor;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.common.fillColor.CutImage;
import com.ralvirix.common.fillColor.DrawCorrectResult;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.SocketCommunication;
import com.ralvirix.connection.WebSocketEvent;
import com.ralvirix.geometryFragment.GeometryFragment;
import com.ralvirix.geometryFragment.utils.UserAnswerGeometry;
import com.ralvirix.identify.IdentifyFragment;
import com.ralvirix.processviewfragment.ProcessViewFragment;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.MainAtlasActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.error.ErrorBookActivity;
import com.ralvirix.review.history.HistoryActivity;
import com.ralvirix.review.selfStart.CrashHandler;
import com.ralvirix.review.user.prepare.method.PrepareHListAdapter;
import com.bumptech.glide.Glide;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.lanmerex.mathkeyboard.KeyboardFragment;
import com.lanmerex.mathkeyboard.utils.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * sendMessage handles the "number", "kg" and "guide" messages of SendMessageCommunitor. Most
 * fields below are shared between the UI thread, the EventBus delivery thread and the worker
 * threads this class starts.
 */
public class ViewAssemblyWebSocket extends AppCompatActivity implements SendMessageCommunitor {
    /**
     * Shown in place of the process fragment container when AndroidConfig.control is false.
     */
    View processDialog;
    /**
     * Summary of the finished correction: drawOKERROR as a string in history mode, otherwise the
     * array built by makeAllAppJson from suitejson.
     */
    String warning_text = "";
    private RelativeLayout all;
    RelativeLayout back;
    private RelativeLayout again_photo;
    private LinearLayout again_correct;
    private RelativeLayout warning;
    //进度条对话框
    RelativeLayout correctdialog;
    RelativeLayout dialog_label_other;
    private Dialog dialog;
    Context context;
    final ViewMethod viewMethod = new ViewMethod();
    /**
     * While correctAgain is true, each correctSendReq toggles correctType, and getAppMap and
     * getProcessMap keep the first result stored per question. While correctAgain2 is true,
     * makeLayoutTopic updates correct_question_number_all instead of question_number_all, and
     * visionHandler takes its per-section history and error-book branch.
     */
    boolean correctAgain = true, correctAgain2 = false;
    /**
     * Set from the intent's "suitesessionid" when a history or error-book entry is opened.
     */
    public static String uuid;
    /**
     * True while the layout listener from keyboardShow sees the soft keyboard open.
     */
    private boolean keyboard = false;
    /**
     * Ensures keyboardShow adds its global layout listener only once, however often it is called.
     */
    private boolean keyboardListenerAdded = false;
    /**
     * Set once correction ends, fails or times out. Afterwards errorDialogShow is skipped for send
     * failures, showProcess hides the loading view, and focus changes install the keyboard
     * listener.
     */
    boolean isfinish = false;
    /**
     * Lets the first "reconnect" message start the 20 second watchdog. Cleared after that and when
     * a suitejson result arrives.
     */
    private boolean reconnection = true;
    /**
     * Correction result per question, keyed by the global section index as a string ("0", "1",
     * ...).
     */
    JSONObject allAppJson = new JSONObject();
    /**
     * Solution-process JSON per question, keyed like allAppJson. A key that is present, even with
     * an empty object, counts as "process received".
     */
    JSONObject allProcessJson = new JSONObject();
    /**
     * True when the intent carries a "mark" extra (history or error book). No WebSocket is opened
     * in that case.
     */
    private boolean history_mark = false;
    /**
     * Heartbeat counter since the last JSON reply. -1 stops counting once the session is over.
     */
    private int sign_connection = 1;
    /**
     * Remaining uses for a tourist account, filled asynchronously by getTouristNum. It stays 0
     * until the reply arrives.
     */
    int touristNum;
    String userId;
    private RelativeLayout bottom_sheet;
    private RelativeLayout slicer;
    private MyBottomSheetBehavior<RelativeLayout> behavior;
    private HorizontalListView horizontalList;
    RelativeLayout identifyView1, processView1;

    //fragment&页面初始数据
    private final InitFragment initFragment = new InitFragment();
    /**
     * Platform fragment manager handed to InitFragment. It is obtained in the field initializer,
     * at construction time, and gotoPhoto sets it to null before leaving.
     */
    private FragmentManager fragmentManager = getFragmentManager();
    /**
     * Shared static connection. correctExercise and subscribeSocket replace it, and closeWebsocket
     * nulls it. It is volatile because the sender thread in correctSendReq reads it while other
     * threads replace it.
     */
    public static volatile SocketCommunication socketCommunication;
    /**
     * Static reference to the latest instance, set in onCreate.
     */
    public static Activity viewactivity;
    final WholePageFragment wholePageView = new WholePageFragment();
    final ProcessViewFragment processView = new ProcessViewFragment();

    final IdentifyFragment identifyView = new IdentifyFragment();
    private final GeometryFragment geometryFragment = new GeometryFragment();

    /**
     * Renderer created most recently by one of the drawing methods.
     */
    DrawCorrectResult drawCorrectResult = null;
    /**
     * Size of the loading animation: full screen width, with the height scaled from the drawable's
     * aspect ratio in initview.
     */
    int gifHeight, gifWidth;
    /**
     * Results of the current page only, sliced from allAppJson and allProcessJson by
     * makeOnesPageData.
     */
    JSONObject thisAppJson = new JSONObject(), thisProcessJson = new JSONObject();
    TextView white_frame_text;
    EditText identity_card, name;
    //所有公用数据
    private JSONObject suitejson;
    private final static String TAG = "ContentValues";
    /**
     * Server-side original image paths, one per page, indexed by page_number.
     */
    JSONArray originalImgArray = new JSONArray();
    /**
     * Session id sent with each request. It is updated from socket replies and from the intent in
     * history mode.
     */
    String sessionid = "";
    /**
     * Original image path of the current page, shown as text in the whole-page fragment.
     */
    String originalImg = "";
    /**
     * Also replaced by loadImg and by page switches. getCutImg crops the question images from it.
     */
    String initial_imagePath = "";// 原图的base64
    LinearLayout loading;
    ImageView loadImg, error_book;
    int question_number = 0;//当前题号
    int question_number_all = 1;//总共多少题
    TextView allappjson_text, correct_title_text, more_question_text;
    LinearLayout more_question_title;
    /**
     * Question count used when correctAgain2 is set, in place of question_number_all.
     */
    private int correct_question_number_all = 1;
    /**
     * Index of the current page within imageList and layoutJson's "suites".
     */
    int page_number = 0;
    /**
     * Correction type sent to the server. correctSendReq toggles it between "correctAnswer" and
     * "correctImportantStep".
     */
    String correctType = "correctAnswer";
    View more_correct_dialog;
    private RecyclerView more_correct_recyclerview;
    MoreRecyclerviewAdapter recyclerViewAdapter;
    RelativeLayout arrow_1, arrow_2, arrow_3;
    RelativeLayout title_1, title_2, title_3;
    TextView text_1, text_2, text_3;
    RelativeLayout lastbtn;
    private RelativeLayout control_btn;
    /**
     * Copy of the current page's "sections", one entry per question on that page. It is indexed by
     * question_number.
     */
    JSONArray layout_topics = null;
    ClipboardManager cm = null;

    //识别切图数据
    JSONObject cutimagepath = new JSONObject();

    //页面验证以及服务返回状态
    Map<Integer, Boolean> layoutFinishMap = new HashMap<>();

    private PrepareHListAdapter perpareHListAdapter;

    JSONArray adderrorList = new JSONArray();
    /**
     * Guide data per question, stored at its sectionindex by makeGuideJson.
     */
    JSONArray stemProcedureJson = new JSONArray();
    /**
     * History sections placed at their sectionindex. makedrawOKERROR paints them on the whole
     * page.
     */
    JSONArray drawOKERROR = new JSONArray();
    /**
     * Layout of all pages as received from the server: "suites" has one entry per page, and each
     * page has "sections" for its questions.
     */
    JSONObject layoutJson = new JSONObject();
    /**
     * Base64 of every cropped page, in page order. It is empty when a session is loaded from
     * history.
     */
    JSONArray imageList = new JSONArray();
    /**
     * Error-book labels. loaderrorstate resets them to these defaults, and getOneError overwrites
     * them from a stored entry.
     */
    String mastery = "较差", knowledgemodule = "综合", errorreason = "不限", errorsource = "不限";
    RelativeLayout mastery_one, mastery_two, mastery_three;
    TextView mastery_one_text, mastery_two_text, mastery_three_text;
    RelativeLayout knowledgeModule_one, knowledgeModule_two, knowledgeModule_three, knowledgeModule_four, knowledgeModule_five;
    TextView knowledgeModule_one_text, knowledgeModule_two_text, knowledgeModule_three_text, knowledgeModule_four_text, knowledgeModule_five_text;
    RelativeLayout errorSource_one, errorSource_two, errorSource_three, errorSource_four;
    TextView errorSource_one_text, errorSource_two_text, errorSource_three_text, errorSource_four_text;
    RelativeLayout errorReason_one, errorReason_two, errorReason_three, errorReason_four, errorReason_five, errorReason_six;
    TextView errorReason_one_text, errorReason_two_text, errorReason_three_text, errorReason_four_text, errorReason_five_text, errorReason_six_text;
    RelativeLayout geometryView;
    /**
     * Page index to (question index to error-book status text). makeLayoutTopic fills it with
     * empty strings, and the add-success text marks the error-book button as selected.
     */
    Map<Integer, Map<Integer, String>> errorStore = new HashMap<>();

    /**
     * Requests the window feature and sets fullscreen before super.onCreate and setContentView,
     * because a window feature cannot be requested after content is set. Views are bound before
     * loaderrorstate and the socket start, which both touch them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        context = getBaseContext();
        viewactivity = this;
        ActivityUtils.hideNavKey(getWindow());
        setContentView(R.layout.activity_view_assembly);
        AjLatexMath.init(context);
        CrashHandler.getInstance().init(this);
        // Registered before subscribeSocket so replies posted as WebSocketEvent reach
        // onMessageEvent. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        initview();
        // Each time the keyboard hides, keyboardShow is called. It only installs the layout
        // listener the first time.
        KeyboardStateObserver observer = KeyboardStateObserver.getKeyboardStateObserver(this);
        observer.setKeyboardVisibilityListener(new KeyboardStateObserver.OnKeyboardVisibilityListener() {
            @Override
            public void onKeyboardShow() {

            }

            @Override
            public void onKeyboardHide() {
                keyboardShow();
            }
        });
        // Needs the selector views bound by initview. It resets the four error-book label groups
        // to their first option.
        loaderrorstate();

        //是否是游客,获取用户总次数
        getTouristNum();
        if (getIntent().hasExtra("mark")) {   //判断标签，是否是查看历史或者错题本的页面
            history_mark = true;
            // History loads the whole stored session. Error book loads one stored question and
            // hides the add-to-error-book button.
            if ("history".equals(getIntent().getStringExtra("mark"))) {
                histroy();
            } else if ("errorbook".equals(getIntent().getStringExtra("mark"))) {
                runOnUiThread(() -> error_book.setVisibility(View.GONE));
                getOneError();
            }
        }
        cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // A live correction opens the WebSocket. History and error-book views get their data over
        // HTTP instead.
        if (!history_mark) {
            subscribeSocket();
        }
        // Registers this activity with the shared activity list.
        ActivityCollector.addActivity(this);
    }

    /**
     * Clears the bundle after the superclass fills it, so a recreated activity restores no saved
     * view or fragment state.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    /**
     * Opens a new socket and converts the camera crops to base64. The first crop, passed through
     * viewMethod.makePhone, becomes the whole-page image, and every crop is added to imageList.
     * One crop is sent with recognitionCorrect; several are sent together with
     * recognitionCorrectList and enable the page switcher. With no crops nothing is sent, but the
     * fragments are still initialised with an empty image path.
     */
    private void subscribeSocket() {
        socketCommunication = new SocketCommunication();
        socketCommunication.init(this);
        userId = socketCommunication.getUserid();
        List<Bitmap> crop2Bitmap = CameraImage.getCrop2Bitmap();
        allAppJson = new JSONObject();
        allProcessJson = new JSONObject();
        if (crop2Bitmap.size() > 0) {
            // Line breaks from the base64 encoder are stripped so the string can travel inside
            // JSON and be compared as a map key.
            initial_imagePath = Base64Tools.bitmapToBase64(viewMethod.makePhone(crop2Bitmap.get(0))).replaceAll("\\n", "");
            imageList = new JSONArray();
            for (int i = 0; i < crop2Bitmap.size(); i++) {
                imageList.put(Base64Tools.bitmapToBase64(crop2Bitmap.get(i)).replaceAll("\\n", ""));
            }
            // Built after imageList is filled, because the grid adapter receives that array.
            loadMoreCorrectDialog();
            if (crop2Bitmap.size() == 1) {
                runOnUiThread(() -> {
                    more_question_title.setVisibility(View.GONE);
                    correct_title_text.setVisibility(View.VISIBLE);
                });
                viewMethod.recognitionCorrect(initial_imagePath, socketCommunication, userId, sessionid);
            } else {
                viewMethod.recognitionCorrectList(imageList, socketCommunication);
                // Several pages: the page-switch title replaces the plain title and starts at page
                // 1, e.g. "1/3" for three crops.
                runOnUiThread(() -> {
                    more_question_title.setVisibility(View.VISIBLE);
                    correct_title_text.setVisibility(View.GONE);
                    String length = String.valueOf(imageList.length());
                    more_question_text.setText("多页切换（1/" + length + ")");
                });
            }
        }
        // Fragments are created whether or not an image was sent, so later result handlers always
        // have views to draw into.
        initFragment.initWholePageFragment(initial_imagePath, fragmentManager, wholePageView);
        initFragment.initGeometryFragment(null, fragmentManager, geometryFragment, R.id.geometryView);
        initFragment.initProcessFragment(fragmentManager, processView);
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView, getSupportFragmentManager());
    }

    /**
     * Binds every view this activity uses. Clickable views share onClickListener, which exists
     * already because field initializers run at construction, before onCreate.
     */
    private void initview() {
        findViewById(R.id.warnback).setOnClickListener(onClickListener);
        findViewById(R.id.more_correct_back).setOnClickListener(onClickListener);
        findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
        findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);
        findViewById(R.id.exit).setOnClickListener(onClickListener);
        findViewById(R.id.label_dialog_confirm).setOnClickListener(onClickListener);
        all = findViewById(R.id.all);
        // 获取状态栏高度
        int statusBarHeight = ActivityUtils.getStatusBarHeight(getResources());
        // Pushes the content below the status bar, since the window is fullscreen.
        all.setPadding(0, statusBarHeight, 0, 0);
        identifyView1 = findViewById(R.id.identifyView1);
        processView1 = findViewById(R.id.processView1);
        back = findViewById(R.id.back);
        back.setOnClickListener(onClickListener);
        more_correct_dialog = findViewById(R.id.more_correct_dialog);
        more_correct_recyclerview = findViewById(R.id.more_correct_recyclerview);
        correct_title_text = findViewById(R.id.correct_title_text);
        more_question_text = findViewById(R.id.more_question_text);
        more_question_title = findViewById(R.id.more_question_title);
        more_question_title.setOnClickListener(onClickListener);
        loading = findViewById(R.id.loading);
        loading.setOnClickListener(onClickListener);
        loadImg = findViewById(R.id.loadImg);
        int screenWidth = DisplayUtils.getScreenWidth(context);  //GifView所在父布局总宽度
        int height = getDrawable(R.drawable.gif_correct).getIntrinsicHeight();
        int drawableWidth = getDrawable(R.drawable.gif_correct).getIntrinsicWidth();
        gifWidth = screenWidth;
        // Keeps the drawable's aspect ratio at full width. For example, a 1080 px screen and a 540
        // x 300 drawable give 1080 * 300 / 540 = 600 px.
        gifHeight = gifWidth * height / drawableWidth;
        // The recognition animation is shown first. Other steps swap in the correction or process
        // animation at the same size.
        Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
        allappjson_text = findViewById(R.id.allappjson_text);
        allappjson_text.setOnClickListener(onClickListener);
        again_correct = findViewById(R.id.again_correct);
        again_photo = findViewById(R.id.again_photo);
        again_photo.setOnClickListener(onClickListener);
        lastbtn = findViewById(R.id.lastbtn);
        // The bottom button row stays hidden until results or a timeout make it visible.
        lastbtn.setVisibility(View.GONE);
        warndialog = findViewById(R.id.warndialog);
        white_frame_text = findViewById(R.id.white_frame_text1);
        white_frame_text.setText("详细批改");
        correctdialog = findViewById(R.id.correctdialog);
        correctdialog.setOnClickListener(onClickListener);
        bottom_sheet = findViewById(R.id.bottom_sheet);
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
        // The first (recognition) tab starts selected. togrey clears this before another tab is
        // selected.
        text_1.setTextColor(getColor(R.color.white));
        title_1.setSelected(true);
        arrow_1.setVisibility(View.VISIBLE);
        error_book = findViewById(R.id.error_book);
        error_book.setOnClickListener(onClickListener);
        gotoError = findViewById(R.id.gotoError);
        gotoError.setOnClickListener(onClickListener);

        dialog_label_other = findViewById(R.id.dialog_label_other);
        label_dialog = findViewById(R.id.label_dialog);
        dialog_label_other.setOnClickListener(onClickListener);
        mastery_one = findViewById(R.id.mastery_one);
        mastery_one_text = findViewById(R.id.mastery_one_text);
        mastery_one.setOnClickListener(onClickListener);
        mastery_two = findViewById(R.id.mastery_two);
        mastery_two_text = findViewById(R.id.mastery_two_text);
        mastery_two.setOnClickListener(onClickListener);
        mastery_three = findViewById(R.id.mastery_three);
        mastery_three_text = findViewById(R.id.mastery_three_text);
        mastery_three.setOnClickListener(onClickListener);
        //knowledgeModule
        knowledgeModule_one = findViewById(R.id.knowledgeModule_one);
        knowledgeModule_one_text = findViewById(R.id.knowledgeModule_one_text);
        knowledgeModule_one.setOnClickListener(onClickListener);
        knowledgeModule_two = findViewById(R.id.knowledgeModule_two);
        knowledgeModule_two_text = findViewById(R.id.knowledgeModule_two_text);
        knowledgeModule_two.setOnClickListener(onClickListener);
        knowledgeModule_three = findViewById(R.id.knowledgeModule_three);
        knowledgeModule_three_text = findViewById(R.id.knowledgeModule_three_text);
        knowledgeModule_three.setOnClickListener(onClickListener);
        knowledgeModule_four = findViewById(R.id.knowledgeModule_four);
        knowledgeModule_four_text = findViewById(R.id.knowledgeModule_four_text);
        knowledgeModule_four.setOnClickListener(onClickListener);
        knowledgeModule_five = findViewById(R.id.knowledgeModule_five);
        knowledgeModule_five_text = findViewById(R.id.knowledgeModule_five_text);
        knowledgeModule_five.setOnClickListener(onClickListener);
        //errorSource
        errorSource_one = findViewById(R.id.errorSource_one);
        errorSource_one_text = findViewById(R.id.errorSource_one_text);
        errorSource_one.setOnClickListener(onClickListener);
        errorSource_two = findViewById(R.id.errorSource_two);
        errorSource_two_text = findViewById(R.id.errorSource_two_text);
        errorSource_two.setOnClickListener(onClickListener);
        errorSource_three = findViewById(R.id.errorSource_three);
        errorSource_three_text = findViewById(R.id.errorSource_three_text);
        errorSource_three.setOnClickListener(onClickListener);
        errorSource_four = findViewById(R.id.errorSource_four);
        errorSource_four_text = findViewById(R.id.errorSource_four_text);
        errorSource_four.setOnClickListener(onClickListener);
        //errorReason
        errorReason_one = findViewById(R.id.errorReason_one);
        errorReason_one_text = findViewById(R.id.errorReason_one_text);
        errorReason_one.setOnClickListener(onClickListener);
        errorReason_two = findViewById(R.id.errorReason_two);
        errorReason_two_text = findViewById(R.id.errorReason_two_text);
        errorReason_two.setOnClickListener(onClickListener);
        errorReason_three = findViewById(R.id.errorReason_three);
        errorReason_three_text = findViewById(R.id.errorReason_three_text);
        errorReason_three.setOnClickListener(onClickListener);
        errorReason_four = findViewById(R.id.errorReason_four);
        errorReason_four_text = findViewById(R.id.errorReason_four_text);
        errorReason_four.setOnClickListener(onClickListener);
        errorReason_five = findViewById(R.id.errorReason_five);
        errorReason_five_text = findViewById(R.id.errorReason_five_text);
        errorReason_five.setOnClickListener(onClickListener);
        errorReason_six = findViewById(R.id.errorReason_six);
        errorReason_six_text = findViewById(R.id.errorReason_six_text);
        errorReason_six.setOnClickListener(onClickListener);

        warning = findViewById(R.id.warning);
        warning.setOnClickListener(onClickListener);
        warning.setVisibility(View.GONE);
        // Needs bottom_sheet, which is bound above.
        loadDrawer();

        // The geometry container stays hidden until drawGeometry finds a geometry figure while the
        // process tab is selected.
        geometryView = findViewById(R.id.geometryView);
        geometryView.setVisibility(View.GONE);
        control_btn = findViewById(R.id.control_btn);
        control_btn.setOnClickListener(onClickListener);
        processDialog = findViewById(R.id.processDialog);
        identity_card = findViewById(R.id.identity_card);
        name = findViewById(R.id.name);
    }

    RelativeLayout gotoError;
    View label_dialog, warndialog;

    /**
     * One shared handler for all clicks, given this activity so it can call back into the
     * package-visible methods.
     */
    private View.OnClickListener onClickListener = new ViewAssemblyClickListener(this);
    /**
     * True until the user picks a question. While true, arriving results switch the view to their
     * tab; afterwards they only raise red dots.
     */
    boolean ButtonClick = true;
    /**
     * Set once a layout has been processed, so later layout messages are ignored until
     * correctExercise clears it.
     */
    private boolean getLayout = false;
    /**
     * Watchdog started on the first reconnect message; heartbeats and data replies interrupt it.
     * geometryThread steps through the geometry highlight animation and is interrupted by
     * showProcess.
     */
    Thread mThread = null;
    Thread geometryThread = null;


    /**
     * On each touch-down, hides the soft keyboard if an EditText has focus and the touch lies
     * outside it. The event is then dispatched normally, so the touched view still receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {//监听点击空白的位置隐藏键盘
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the touch point with the focused view's bounds in window coordinates. For example,
     * an EditText at (100, 400) of size 300 x 80 keeps the keyboard only for 100 < x < 400 and 400
     * < y < 480; its border counts as outside. A null or non-EditText view returns false.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing happens without a window token.
     */
    private void hideKeyboard(IBinder token) {//隐藏键盘
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //底部抽屉
    private void loadDrawer() {
        behavior = MyBottomSheetBehavior.from(bottom_sheet);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int initialOffset = (int) (height * 0.25);
        // The custom behavior starts in state 6. The callback reacts only to state 2 and picks a
        // new state from the reported top.
        behavior.setPeekHeight(initialOffset);
        behavior.setState(6);
        behavior.setBottomSheetCallback(new MyBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState, int top) {
                if (newState == 2) {
                    int fiveDivide = 5;
                    if ((top <= fiveDivide * 0) && (top > 3 * (fiveDivide / 4))) {
                        behavior.setState(4);
                    } else if ((top <= fiveDivide * (3 / 4)) && (top > fiveDivide * (2 / 4))) {
                        behavior.setState(6);
                    } else if ((top <= fiveDivide * (2 / 4)) && (top > fiveDivide * (1 / 4))) {
                        behavior.setState(6);
                    } else if ((top <= fiveDivide * (1 / 4))) {
                        behavior.setState(3);
                    }
                }
            }

        });

    }

    /**
     * Replaces initial_imagePath with a base64 image taken from a local file or a URL. Any other
     * string, such as a base64 image, leaves it unchanged. A local file is scaled down so its
     * longer side is 1500 px, keeping the ratio.
     */
    final void loadImg(final String imagePath) {

        Boolean isHead = false;
        if (imagePath.startsWith("/sdcard/") || imagePath.startsWith("/storage/")) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap.getWidth() > 1500 || bitmap.getHeight() > 1500) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    // Wider than tall: for example, 3000 x 2000 becomes 1500 x 2000 * 1500 / 3000
                    // = 1500 x 1000.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 1500, bitmap.getHeight() * 1500 / bitmap.getWidth(), true);
                } else {
                    // Taller or square: for example, 1000 x 3000 becomes 1000 * 1500 / 3000 = 500
                    // x 1500.
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 1500 / bitmap.getHeight(), 1500, true);
                }
            }
            initial_imagePath = Base64Tools.bitmapToBase64(bitmap);
        } else if (imagePath.startsWith("http")) {
            // The download runs on its own thread and returns false on any exception.
            // initial_imagePath is set only after a successful decode.
            final FutureTask<Boolean> future = new FutureTask<>(() -> {
                HttpURLConnection url = null;
                Bitmap bmp;
                try {
                    url = (HttpURLConnection) new URL(imagePath).openConnection();
                    url.setDoInput(true);
                    url.connect();
                    InputStream is = url.getInputStream();
                    try {
                        bmp = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (url != null) {
                        url.disconnect();
                    }
                }
                initial_imagePath = Base64Tools.bitmapToBase64(bmp);
                return true;
            });
            new Thread(future).start();
            try {
                // Blocks the calling thread until the download task finishes. Interruption or
                // failure leaves isHead false.
                isHead = future.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            // A failed download keeps the previous image and shows a toast.
            if (!isHead) {
                ViewAssemblyWebSocket.this.popupWindow("无法加载图片");
            }
        }
    }

    /**
     * Page image (base64 from imageList) to the global question indices on that page, built by
     * makeLayoutTopic.
     */
    private Map<String, List<Integer>> mapping = new HashMap<>();
    /**
     * Global question indices of the current page, e.g. [3, 4] for the second of two pages holding
     * 3 and 2 questions. It is empty when there are no page images, and then local and global
     * indices coincide.
     */
    List<Integer> thisPage = new ArrayList<>();

    /**
     * Shows the horizontal question list with which entries and wires its clicks. Only
     * makeLayoutTopic calls this, and only for two or more questions, so perpareHListAdapter is
     * set only in that case.
     */
    final void hlist(final int which) {
        runOnUiThread(() -> {
            horizontalList.setVisibility(View.VISIBLE);
            slicer.setVisibility(View.VISIBLE);
            perpareHListAdapter = new PrepareHListAdapter(context, which, "land_correct");
            horizontalList.setAdapter(perpareHListAdapter);
            horizontalList.setOnItemClickListener((parent, view, position, id) -> {
                // In history view (and not correctAgain2), a question whose correction or process
                // result is not yet on this page is fetched from the server. Otherwise the
                // question is shown from data already held. The position itself is the key tested.
                if (!correctAgain2 && history_mark && (!thisAppJson.has(String.valueOf(position)) || !thisProcessJson.has(String.valueOf(position)))) {
                    // The clicked position is local to the page; thisPage turns it into the global
                    // index the server expects, e.g. position 1 with thisPage [3, 4] asks for 4.
                    if (thisPage != null && thisPage.size() > 0) {
                        getOtherHistory(thisPage.get(position));
                    } else {
                        getOtherHistory(position);
                    }
                } else {
                    showProcess(position);//点击题号
                }
                // Moves the list highlight to the clicked question in either case.
                perpareHListAdapter.setPosition(position);
                perpareHListAdapter.notifyDataSetChanged();
            });
            perpareHListAdapter.notifyDataSetChanged();
        });

    }

    /**
     * Sends the current layout for correction again on a fresh socket. The old socket is closed
     * before the static field is replaced, so no reply from it is mixed in. The heartbeat count
     * restarts at 0, and ButtonClick is set false so results raise red dots instead of switching
     * tabs. getLayout and question_click are reset so the next layout and question visits are
     * handled anew, and the error-book labels go back to their defaults.
     */
    final void correctExercise() {
        //继续批改链接
        getTouristNum();
        closeWebsocket();
        socketCommunication = new SocketCommunication();
        socketCommunication.init(context);
        sign_connection = 0;
        isfinish = false;
        processView.NullData(false);
        ButtonClick = false;
        runOnUiThread(() -> {
            lastbtn.setVisibility(View.GONE);
            // The loading animation matches the selected tab: recognition, correction or process.
            if (arrow_1.getVisibility() == View.VISIBLE) {
                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            } else if (arrow_2.getVisibility() == View.VISIBLE) {
                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_correct).into(loadImg);
            } else if (arrow_3.getVisibility() == View.VISIBLE) {
                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_question).into(loadImg);
            }
            loading.setVisibility(View.VISIBLE);
            red_point_1.setVisibility(View.GONE);
            red_point_2.setVisibility(View.GONE);
            red_point_3.setVisibility(View.GONE);
        });
        getLayout = false;
        question_click = new HashSet<>();
        correctSendReq();//发送批改请求
        loaderrorstate();
    }

    /**
     * Switches to another page chosen in the page grid. It rebuilds the page's question mapping,
     * image, crops and result slice, then redraws and selects the correction tab. In history mode
     * a page with sections is drawn from drawOKERROR and its first question is fetched; a page the
     * server marked with code 500 shows the raw image.
     */
    MoreRecyclerviewAdapter.OnItemClickLitener onItemClickLitener = new MoreRecyclerviewAdapter.OnItemClickLitener() {
        @Override
        public void onItemClick(View view, int position) {
            try {
                geometryView.setVisibility(View.GONE);
                page_number = position;
                // A new page always starts at its first question.
                question_number = 0;
                makeLayoutTopic();
                // makeLayoutTopic, called just before, has refreshed thisPage. A page holding 3
                // sections gives 3.
                question_number_all = thisPage.size();
                if (originalImgArray != null && originalImgArray.length() > 0) {
                    originalImg = originalImgArray.getString(position);
                }
                // The page image comes from imageList; loadImg only changes it for a file path or
                // URL.
                initial_imagePath = imageList.getString(position);
                loadImg(initial_imagePath);
                // Crops of the previous page are dropped before disposeLayout crops the new one.
                cutimagepath = new JSONObject();
                makeOnesPageData();
                if (layoutJson != null && layoutJson.length() > 0) {
                    disposeLayout(layoutJson);
                }
                if (history_mark) {
                    if (layoutJson.has("suites")) {
                        JSONArray suite = layoutJson.getJSONArray("suites");
                        if (suite.getJSONObject(page_number).has("sections")) {
                            wholePageView.showImg(makedrawOKERROR(drawOKERROR));
                            wholePageView.loadProfile(layout_topics);
                            getOtherHistory(thisPage.get(0));
                        } else if (suite.getJSONObject(page_number).has("code") && 500 == suite.getJSONObject(page_number).getInt("code")) {
                            wholePageView.showImg(initial_imagePath);
                        }
                    }
                } else {
                    drawWholepageError();//画整页题目
                }
                // With a correction result for this page the current question is drawn with its
                // marks; without one, the plain image and any error message are shown.
                if (thisAppJson != null && thisAppJson.length() > 0) {
                    drawAllOkAndERROR();
                } else {
                    identifyView.showImg(initial_imagePath, error_msg.get(question_number));
                }
                more_correct_dialog.setVisibility(View.GONE);
                String number = String.valueOf(imageList.length());
                String number_now = String.valueOf(page_number + 1);
                // The counter is one-based, e.g. page_number 1 of 3 pages shows 2/3.
                more_question_text.setText("多页切换（" + number_now + "/" + number + ")");
                // The error-book button reflects whether the current question on this page was
                // already added. If the page itself has no errorStore entry, the button keeps its
                // previous state.
                if (errorStore != null && errorStore.size() > 0) {
                    if (errorStore.containsKey(page_number)) {
                        if (errorStore.get(page_number).containsKey(question_number)) {
                            if ("添加成功".equals(errorStore.get(page_number).get(question_number))) {
                                error_book.setSelected(true);
                            } else {
                                error_book.setSelected(false);
                            }
                        } else {
                            error_book.setSelected(false);
                        }
                    }
                }
                // With an error message for the page's first question, retaking the photo is
                // offered; otherwise correcting again is offered.
                if (thisPage != null && thisPage.size() > 0) {
                    if (error_msg.get(thisPage.get(0)) != null) {
                        again_photo.setVisibility(View.VISIBLE);
                        again_correct.setVisibility(View.GONE);
                    } else {
                        again_correct.setVisibility(View.VISIBLE);
                        again_photo.setVisibility(View.GONE);
                    }
                }
                runOnUiThread(() -> {
                    ViewAssemblyWebSocket.this.togrey();
                    processDialog.setVisibility(View.GONE);
                    text_2.setTextColor(getColor(R.color.white));
                    arrow_2.setVisibility(View.VISIBLE);
                    title_2.setSelected(true);
                    identifyView.switchImg(true);
                    processView1.setVisibility(View.GONE);
                    identifyView1.setVisibility(View.VISIBLE);
                    wholePageView.setUriText(originalImg);
                    try {
                        // The process view is refreshed only when the process tab is selected and
                        // this page has process data.
                        if (thisProcessJson != null && thisProcessJson.length() > 0 && arrow_3.getVisibility() == View.VISIBLE) {
                            if (AndroidConfig.control) {
                                if (thisProcessJson.length() > 0) {
                                    processView.loadErrorCause(thisAppJson.getJSONObject(String.valueOf(question_number)));
                                    processView.initProcess(thisProcessJson.getJSONObject(String.valueOf(question_number)));
                                } else {
                                    processView.NullData(true);
                                }
                                processView1.setVisibility(View.VISIBLE);
                            } else {
                                processDialog.setVisibility(View.VISIBLE);
                                processView1.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on a background thread. It merges the user's edited sections from the identify fragment
     * into the first page of layoutJson, clears previous results, numbers the sections and sends a
     * CorrectExercise request on the current socket. Reading socketCommunication here assumes the
     * caller replaced it first, as correctExercise does.
     */
    private void correctSendReq() {
        new Thread(() -> {
            try {
                JSONArray correctJson = identifyView.getCorrectJson();
                JSONArray userGroup = new JSONArray();
                if(correctJson!=null && correctJson.length()>0){
                    // Copied through a string so later edits in the fragment do not change the
                    // array being merged.
                    userGroup = new JSONArray(identifyView.getCorrectJson().toString());
                }
                for (int i = 0; i < userGroup.length(); i++) {//用修改后的题目替换layout中的对应题
                    // Null entries and JSON-null strings are skipped, so a question the user did
                    // not edit keeps its layout section.
                    if (userGroup.get(i) != null && !"null".equals(userGroup.getString(i))) {
                        layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections").put(i, userGroup.getJSONObject(i));
                    }
                }
                // Results of the previous correction are discarded before the new request goes
                // out.
                allAppJson = new JSONObject();
                allProcessJson = new JSONObject();
                layoutJson.put("mku", true);
                // For example, "correctAnswer" is sent as "correctImportantStep" on the next
                // resend and back again after that. Any other value is left as it is.
                if (correctAgain) {//再次批改时切换批改类型
                    switch (correctType) {
                        case "correctImportantStep":
                            correctType = "correctAnswer";
                            break;
                        case "correctAnswer":
                            correctType = "correctImportantStep";
                            break;
                    }
                }
                JSONArray sectionJson = layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections");
                // Sections are numbered by position, 0 to n-1, so replies can be matched by
                // sectionindex.
                for (int i = 0; i < sectionJson.length(); i++) {
                    layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections").getJSONObject(i).put("sectionindex", i);
                }
                layoutJson.put("originalimgpath", originalImgArray);//原图路径
                layoutJson.put("correcttype", correctType);//批改类型
                userId = socketCommunication.getUserid();
                // The user and session ids come from the socket created by the caller.
                sessionid = socketCommunication.getUuid();
                JSONObject appMsg = MathMsgHeadUtils.createAppMsg(userId, sessionid, "CorrectExercise", "", layoutJson);
                long startTimeMillis = System.currentTimeMillis();
                while (true) {//等待连接打开后发送，超过4秒视为发送失败
                    if (socketCommunication != null && socketCommunication.isWebClientOpen()) {
                        socketCommunication.sendReq(appMsg.toString());
                        break;
                    } else if (System.currentTimeMillis() - startTimeMillis > 4 * 1000) {
                        // A timeout is reported through EventBus as the same event the socket
                        // layer posts, so onMessageEvent shows the send-failure dialog.
                        EventBus.getDefault().post(new WebSocketEvent("消息发送失败"));
                        break;
                    }
                }
                runOnUiThread(() -> {
                    switch (correctType) {
                        case "correctAnswer":
                            white_frame_text.setText("详细批改");
                            break;
                        case "correctImportantStep":
                            white_frame_text.setText("答案批改");
                            break;
                    }
                });//不同批改方式显示问题
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isfinish) {
            keyboardShow();
        }
    }

    /**
     * Adds, once, a layout listener that treats a gap of more than 100 px between the window and its
     * visible area as an open keyboard. Example: a 2400 px window with a visible bottom at 1500
     * gives 900 px, so the keyboard is open. On the first layout after closing, the edits are
     * committed and the topics are refreshed from the identify fragment.
     */
    private void keyboardShow() {
        if (keyboardListenerAdded) {
            return;
        }
        keyboardListenerAdded = true;
        all.getViewTreeObserver().addOnGlobalLayoutListener(() -> {//可见区域与窗口高度相差超过100像素视为键盘弹出
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int screenHeight = getWindow().getDecorView().getHeight();
            // Every layout pass forces the "correct again" button visible and hides "retake
            // photo".
            again_correct.setVisibility(View.VISIBLE);
            again_photo.setVisibility(View.GONE);
            int keypadHeight = screenHeight - rect.bottom;
            if (keypadHeight > 100) {
                white_frame_text.setText("再次批改");
                keyboard = true;
            } else if (keyboard) {
                identifyView.clearEditsFocus(question_number);
                layout_topics = identifyView.layout_topics;
                keyboard = false;
            }
        });
    }

    /**
     * User-facing error message per global question index; a null value means no error.
     * disposeNoneData and disposeError replace the whole map.
     */
    private Map<Integer, String> error_msg = new HashMap<>();
    JSONObject history_again_correct = new JSONObject();
    /**
     * Local question indices already visited. A visited question shows no red dots.
     */
    private Set<Integer> question_click = new HashSet<>(0);
    /**
     * Question count across all pages, computed by makeLayoutTopic. For pages with 3 and 2
     * questions it is 5.
     */
    private int more_question_number = 0;

    /**
     * ASYNC delivery runs this on a background thread, so it may sleep or parse freely and sends
     * view changes through runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)//处理返回消息的逻辑，根据各种条件进行判断
    public void onMessageEvent(WebSocketEvent event) {
        boolean warning;
        String message = event.getMessage();
        try {
            // A send failure opens the error dialog unless the correction already ended.
            if ("消息发送失败".equals(message)) {
                if (!isfinish) {
                    errorDialogShow(message);
                }
            } else if ("开启重连".equals(message)) {
                // Only the first reconnect starts a watchdog. If no heartbeat or data reply
                // interrupts its 20 second sleep, the "service disconnected" dialog appears. An
                // interrupt makes sleep throw, which is caught, so no dialog is shown.
                if (reconnection) {
                    popupWindow("开启重连");
                    mThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            {
                                try {
                                    sleep(20000);
                                    errorDialogShow("服务已断开，请重试");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    mThread.start();
                    reconnection = false;
                }
            } else {
                // Each JSON reply resets the count to 0, so 36 heartbeats in a row without data
                // end the session. For example, right after correctExercise sets 0, the 36th
                // heartbeat closes the socket, shows the bottom buttons and the dialog, and sets
                // -1 so counting stops.
                if ("心跳包检测WebSocket连接状态：已连接".equals(message) && sign_connection != -1) {//心跳计数，达到36次视为服务无响应
                    sign_connection += 1;
                    if (mThread != null) {
                        try {
                            mThread.interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.e(TAG, "心跳计时: " + sign_connection);
                    if (sign_connection == 36) {
                        isfinish = true;
                        closeWebsocket();
                        runOnUiThread(() -> lastbtn.setVisibility(View.VISIBLE));
                        errorDialogShow("服务器开小差了");
                        sign_connection = -1;
                    }
                    // Heartbeats carry no data, so nothing else is done for them.
                    return;
                }
                // Only text framed by braces is parsed as JSON. Other status strings are ignored.
                if (message.startsWith("{") && message.endsWith("}")) {
                    JSONObject res = new JSONObject(message);
                    sign_connection = 0;
                    if (mThread != null) {
                        try {
                            mThread.interrupt();
                            mThread = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs before the handlers below, so error_msg is filled by the time they
                    // draw.
                    errorMessage(res);
                    if (res.has("resultcode") && "200".equals(res.getString("resultcode")) && res.has("content")) {//返回正常消息
                        JSONObject content = res.getJSONObject("content");
                        // Later requests, such as history fetches, reuse the id from the latest
                        // reply.
                        if (res.has("sessionid")) {
                            sessionid = res.getString("sessionid");
                        }
                        // Messages with "stemnum" are skipped. A layoutjson without suitejson is a
                        // layout-only message; everything else is a result message.
                        if (!content.has("stemnum")) {
                            if (!content.has("layoutjson") || content.has("suitejson")) {
                                visionHandler(false, content);
                            } else {
                                visionHandler(true, content);
                            }
                        }
                        if (content.has("finish")) {//批改结束
                            // Finishing uses up one tourist use, stops heartbeat counting and
                            // closes the socket when socketFinish returns true.
                            viewMethod.reduceTouristNum(context);
                            sign_connection = -1;
                            isfinish = true;
                            warning = viewMethod.socketFinish(userId, sessionid, socketCommunication);
                            if (warning) {
                                closeWebsocket();
                            }
                            if (history_mark) {//根据不同情况得到最终的答案json
                                warning_text = drawOKERROR.toString();
                            } else {
                                if (suitejson != null) {
                                    warning_text = makeAllAppJson(suitejson);
                                }
                            }
                        }
                    } else if (res.has("resultcode") && "500".equals(res.getString("resultcode"))) {//服务端返回系统异常信息
                        JSONObject content = res.getJSONObject("content");
                        String cause = content.getString("cause");
                        // Unknown causes are shown as sent. The three known causes are mapped to
                        // the texts chosen below.
                        String errorInfo = cause;
                        int number;
                        drawWholepageError();
                        if (content.has("originalimgpath")) {
                            JSONArray originalimgpath = content.getJSONArray("originalimgpath");
                            runOnUiThread(() -> {
                                try {
                                    wholePageView.setUriText(originalimgpath.getString(page_number));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                        // A 500 reply is acted on only when it marks the end or reports that the
                        // server is overloaded; other 500 replies are ignored apart from redrawing
                        // the page.
                        if (content.has("finish") || "当前访问量过大,请稍后再试!".equals(cause)) {
                            isfinish = true;
                            if (content.optBoolean("finish") && viewMethod.socketFinish(userId, sessionid, socketCommunication)) {
                                closeWebsocket();
                                runOnUiThread(() -> loading.setVisibility(View.GONE));
                            }
                            if (correctAgain2) {
                                runOnUiThread(() -> {
                                    correctdialog.setVisibility(View.GONE);
                                    lastbtn.setVisibility(View.GONE);
                                });
                            }
                            // Two layout-parsing causes show "no valid content" and empty the
                            // recognition view. An unsupported question shows a busy message
                            // instead.
                            switch (cause) {
                                case "识别或layout解析数据为null":
                                    number = 1;
                                    break;
                                case "识别或layout解析数据异常":
                                    number = 2;
                                    break;
                                case "当前题暂不支持,换个题试试吧!":
                                    number = 0;
                                    break;
                                default:
                                    number = -1;
                                    break;
                            }
                            switch (number) {
                                case 0:
                                    errorInfo = "系统繁忙，请稍后再试!";
                                    break;
                                case 1:
                                case 2:
                                    errorInfo = "无有效识别内容，请重新上传图片";
                                    runOnUiThread(() -> {
                                        identifyView1.setVisibility(View.VISIBLE);
                                        identifyView.NullData(true);
                                    });
                                    break;
                                default:
                                    break;
                            }
                            errorDialogShow(errorInfo);
                            closeWebsocket();
                        }
                    } else if (res.has("resultCode") && "500".equals(res.getString("resultCode")) && res.has("resultMsg")) {//验证其他错误信息
                        // The error ends the session, so heartbeat counting stops. Only two
                        // resultMsg values close the socket.
                        sign_connection = -1;
                        if (correctAgain2) {
                            runOnUiThread(() -> {
                                correctdialog.setVisibility(View.GONE);
                                lastbtn.setVisibility(View.GONE);
                            });
                        }
                        if ("当前题暂不支持,换个题试试吧!".equals(res.getString("resultMsg"))) {
                            errorDialogShow("系统繁忙，请稍后再试!");
                            closeWebsocket();
                        } else if ("识别或layout解析数据为null".equals(res.getString("resultMsg"))) {
                            errorDialogShow("无有效识别内容，请重新上传图片");
                            closeWebsocket();
                        }
                    } else if (res.has("content")) {
                        // Any other reply with content is treated as fatal: its cause is shown and
                        // the socket closed.
                        sign_connection = -1;
                        runOnUiThread(() -> {
                            correctdialog.setVisibility(View.GONE);
                            lastbtn.setVisibility(View.GONE);
                        });
                        JSONObject content = res.getJSONObject("content");
                        String cause = content.getString("cause");
                        errorDialogShow(cause);
                        closeWebsocket();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取出当前页各题的批改结果和过程数据
     */
    final void makeOnesPageData() {
        // Copies the results for this page's global indices, e.g. thisPage [3, 4] copies keys "3"
        // and "4". With an empty thisPage the full maps are used by reference, so later puts into
        // allAppJson also appear in thisAppJson. A page the server marked with code 500 gets empty
        // maps.
        try {
            thisAppJson = new JSONObject();
            thisProcessJson = new JSONObject();
            if (layoutJson.has("suites")) {
                JSONArray suite = layoutJson.getJSONArray("suites");
                if (suite.getJSONObject(page_number).has("sections")) {
                    if (thisPage != null && thisPage.size() > 0) {
                        for (int i = 0; i < thisPage.size(); i++) {
                            if (allAppJson.has(String.valueOf(thisPage.get(i)))) {
                                thisAppJson.put(String.valueOf(thisPage.get(i)), allAppJson.getJSONObject(String.valueOf(thisPage.get(i))));
                            }
                            if (allProcessJson.has(String.valueOf(thisPage.get(i)))) {
                                thisProcessJson.put(String.valueOf(thisPage.get(i)), allProcessJson.getJSONObject(String.valueOf(thisPage.get(i))));
                            }
                        }
                    } else {
                        thisAppJson = allAppJson;
                        thisProcessJson = allProcessJson;
                    }
                } else if (suite.getJSONObject(page_number).has("code") && 500 == suite.getJSONObject(page_number).getInt("code")) {
                    thisAppJson = new JSONObject();
                    thisProcessJson = new JSONObject();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-column grid of the page images. A tap goes to onItemClickLitener, which switches the
     * page.
     */
    public void loadMoreCorrectDialog() {
        recyclerViewAdapter = new MoreRecyclerviewAdapter(context, imageList);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        more_correct_recyclerview.setLayoutManager(layoutManager);
        more_correct_recyclerview.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickLitener(onItemClickLitener);
    }


    /**
     * The first matching key decides how the message is handled. Layout messages build the
     * question views, process and step messages update one question, and a suitejson message
     * carries the final results of all questions and triggers the full redraw.
     */
    private void visionHandler(boolean isVision, JSONObject content) throws JSONException {//vison消息处理
        if (isVision) {
            if (content.has("originalimgpath")) {
                // The first original path belongs to the first page, which is the page shown
                // first.
                originalImgArray = content.getJSONArray("originalimgpath");
                originalImg = originalImgArray.getString(0);
                runOnUiThread(() -> wholePageView.setUriText(originalImg));
            }
            // A layout is processed only once per correction; correctExercise clears getLayout for
            // a resend.
            if (!getLayout) {
                disposeLayout(content.getJSONObject("layoutjson"));
            }
        } else if (content.has("visionjson") || content.has("stemmkujson")) {
            //题干信息不做处理
        } else if (content.has("sectionprocedurejson")) { //系统发送过程信息
            getProcessMap(content.getJSONObject("sectionprocedurejson"));
        } else if (content.has("answermkujson") || content.has("answercorrectjson") || content.has("importstepmkujson")) {
            //答案信息不做处理
        } else if (content.has("sectionstepcorrectjson")) {//系统发送关键步骤信息
            getAppMap(content.getJSONObject("sectionstepcorrectjson"));
        } else if (content.has("sectionjson")) {
            JSONObject sectionjson = content.getJSONObject("sectionjson");
            getAppMap(sectionjson);
            getProcessMap(sectionjson);
        } else if (content.has("suitejson")) {
            // Final results arrived, so a later reconnect message no longer starts the watchdog.
            reconnection = false;
            suitejson = content.getJSONObject("suitejson");
            if (!getLayout) {
                disposeLayout(content.getJSONObject("layoutjson"));
            }
            if (!correctAgain2) {
                // Results are keyed "0" to n-1. A missing key throws a JSONException that ends
                // this whole handler, and onMessageEvent catches it.
                for (int number = 0; number < question_number_all; number++) {
                    JSONObject Ones_json = suitejson.getJSONObject(String.valueOf(number));
                    if (suitejson.getJSONObject(String.valueOf(number)).has("sectionjson")) {
                        JSONObject section_json = Ones_json.getJSONObject("sectionjson");
                        makeGuideJson(section_json);
                        if (section_json.has("stepresult") || section_json.has("answerresult")) {
                            getAppMap(section_json);
                        }
                        getProcessMap(section_json);
                    }
                }
            } else {
                // Here each result is stored under its own sectionindex. In history view the
                // section is also placed in drawOKERROR and the whole page is redrawn; in
                // error-book view it is drawn on crop "0".
                for (int number = 0; number < correct_question_number_all; number++) {
                    JSONObject Ones_json = suitejson.getJSONObject(String.valueOf(number));
                    if (Ones_json.has("sectionjson")) {
                        JSONObject section_json = Ones_json.getJSONObject("sectionjson");
                        makeGuideJson(section_json);
                        if (section_json.has("stepresult") || section_json.has("answerresult")) {
                            getAppMap(section_json);
                        }
                        int index = section_json.getInt("sectionindex");
                        if ("history".equals(getIntent().getStringExtra("mark"))) {
                            drawOKERROR.put(section_json.getInt("sectionindex"), section_json);
                            wholePageView.showImg(makedrawOKERROR(drawOKERROR));
                            wholePageView.loadProfile(layout_topics);
                        } else if ("errorbook".equals(getIntent().getStringExtra("mark"))) {
                            List<JSONArray> locs = new ArrayList<>();
                            locs.add(section_json.getJSONArray("sectionloc"));
                            List<String> matchs = new ArrayList<>();
                            matchs.add(section_json.getString("matchresult"));
                            DrawCorrectResult resultDarw = new DrawCorrectResult(context);
                            drawCorrectResult = resultDarw;
                            String issuess = resultDarw.drawAllOkAndERROR(locs, matchs, cutimagepath.getString("0"));
                            wholePageView.showImg(issuess);
                        }
                        allAppJson.put(String.valueOf(index), section_json);//index是题号
                        if (section_json.has("solveprocedure")) {
                            allProcessJson.put(String.valueOf(index), section_json.getJSONObject("solveprocedure"));
                        } else {
                            // With org.json, putting null removes the key, so this question is
                            // treated as having no process result.
                            allProcessJson.put(String.valueOf(index), null);
                        }
                    } else {
                        // A section without sectionjson has its index inside "content", and both
                        // results are dropped for it.
                        int index = Ones_json.getJSONObject("content").getInt("sectionindex");
                        allAppJson.put(String.valueOf(index), null);
                        allProcessJson.put(String.valueOf(index), null);
                    }
                }
            }
            // With page images the count covers every page (more_question_number); otherwise it is
            // this page's question count.
            if (imageList != null && imageList.length() > 0) {
                disPoseMapData(suitejson, more_question_number);
            }else {
                disPoseMapData(suitejson, question_number_all);
            }

            // Slices the page data first, because both drawing calls read thisAppJson and
            // thisPage.
            makeOnesPageData();
            drawAllOkAndERROR();
            drawWholepageError();
            runOnUiThread(() -> {
                try {
                    // The process view is refreshed only when its tab is selected. Loading ends
                    // and the bottom buttons appear in any case.
                    if (arrow_3.getVisibility() == View.VISIBLE) {
                        if (AndroidConfig.control) {
                            if (thisProcessJson.length() > 0) {
                                processView.loadErrorCause(thisAppJson.getJSONObject(String.valueOf(question_number)));
                                processView.initProcess(thisProcessJson.getJSONObject(String.valueOf(question_number)));
                            } else {
                                processView.NullData(true);
                            }
                            processView1.setVisibility(View.VISIBLE);
                        } else {
                            processDialog.setVisibility(View.VISIBLE);
                            processView1.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                lastbtn.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            });

        }
    }

    /**
     * For questions 0 to number-1 of the suitejson, registers the question in layoutFinishMap and
     * fills missing results. The process defaults to an empty object; the correction result is
     * taken from stepresult, then answerresult, or left empty. The loop stops at the first
     * question whose entry is missing.
     */
    private void disPoseMapData(JSONObject suitejson, int number) {
        for (int i = 0; i < number; i++) {
            JSONObject suby = null;
            try {
                suby = suitejson.getJSONObject(String.valueOf(i)).getJSONObject("sectionjson");
                if (!layoutFinishMap.containsKey(i)) {
                    // A null value is enough, since readers test only whether the key exists.
                    layoutFinishMap.put(i, null);
                }
                if (!suby.has("solveprocedure")) {//没有过程
                    // A question without a process gets an empty object, replacing any process
                    // stored before.
                    allProcessJson.put(String.valueOf(i), new JSONObject());
                }
                if (!allProcessJson.has(String.valueOf(i))) {//没有键
                    allProcessJson.put(String.valueOf(i), new JSONObject());
                }
                if (!allAppJson.has(String.valueOf(i))) {
                    if (suby.has("stepresult")) {
                        allAppJson.put(String.valueOf(i), suby.getJSONObject("stepresult"));
                    } else if (suby.has("answerresult")) {
                        allAppJson.put(String.valueOf(i), suby.getJSONObject("answerresult"));
                    } else {
                        allAppJson.put(String.valueOf(i), new JSONObject());
                    }
                }
                // Runs only while the correction tab is not selected. Before the user picks a
                // question the view switches to it; after that a red dot is raised instead.
                if (arrow_2.getVisibility() == View.INVISIBLE) {
                    runOnUiThread(() -> {
                        if (ButtonClick) {
                            togrey();
                            if (red_point_2.getVisibility() == View.VISIBLE) {
                                red_point_2.setVisibility(View.GONE);
                            }
                            text_2.setTextColor(getColor(R.color.white));
                            title_2.setSelected(true);
                            arrow_2.setVisibility(View.VISIBLE);
                            identifyView1.setVisibility(View.VISIBLE);
                            identifyView.switchImg(true);
                            processView1.setVisibility(View.GONE);
                            geometryView.setVisibility(View.GONE);
                        } else if (arrow_2.getVisibility() == View.INVISIBLE) {
                            red_point_2.setVisibility(View.VISIBLE);
                        } else {
                            red_point_2.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * 切换显示相关
     *
     * @param appjson
     */
    private void getAppMap(JSONObject appjson) {
        //从批改好的json里面获取，然后放进给当前界面用的json里面(App)
        try {
            // Stores the result under its sectionindex. While correctAgain is true an existing
            // result is kept, so the first reply per question wins. If the current question then
            // has a result, the view switches to the correction tab (or raises a red dot) and the
            // question is redrawn. The lookup uses question_number, the index within the page.
            if (appjson.has("sectionindex")) {
                int index = appjson.getInt("sectionindex");
                if (!allAppJson.has(String.valueOf(index)) || !correctAgain) {
                    allAppJson.put(String.valueOf(index), appjson);
                }
                makeOnesPageData();
            }

            if (allAppJson.has(String.valueOf(question_number))) {
                // During a history resend (correctAgain2) tabs are left as they are.
                if (!correctAgain2) {
                    runOnUiThread(() -> {
                        if (ButtonClick) {
                            togrey();
                            if (red_point_2.getVisibility() == View.VISIBLE) {
                                red_point_2.setVisibility(View.GONE);
                            }
                            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_correct).into(loadImg);
                            loading.setVisibility(View.GONE);
                            text_2.setTextColor(getColor(R.color.white));
                            title_2.setSelected(true);
                            arrow_2.setVisibility(View.VISIBLE);
                            identifyView1.setVisibility(View.VISIBLE);
                            identifyView.switchImg(true);
                            processView1.setVisibility(View.GONE);
                            geometryView.setVisibility(View.GONE);
                        } else if (arrow_2.getVisibility() == View.INVISIBLE) {
                            red_point_2.setVisibility(View.VISIBLE);
                        } else {
                            red_point_2.setVisibility(View.GONE);
                        }
                    });
                }
                drawAllOkAndERROR();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 过程步骤相关
     *
     * @param processjson
     */
    private void getProcessMap(JSONObject processjson) {
        //从推理批改好的json里面获取，然后放进给当前界面用的json里面(Process)
        try {
            // Only a message carrying both sectionindex and solveprocedure is used, and an
            // existing process is kept while correctAgain is true. After storing it, the current
            // question's process view is updated. When the process tab is not selected, its red
            // dot is raised instead.
            if (processjson.has("sectionindex") && processjson.has("solveprocedure")) {
                int index = processjson.getInt("sectionindex");
                if (!allProcessJson.has(String.valueOf(index)) || !correctAgain) {
                    allProcessJson.put(String.valueOf(index), processjson.getJSONObject("solveprocedure"));
                    makeOnesPageData();
                    runOnUiThread(() -> {
                        try {
                            if (allProcessJson.has(String.valueOf(question_number))) {
                                if (arrow_3.getVisibility() == View.INVISIBLE) {
                                    red_point_3.setVisibility(View.VISIBLE);
                                } else {
                                    processView1.setVisibility(View.VISIBLE);
                                    drawGeometry(question_number, -1);
                                }
                                if (AndroidConfig.control) {
                                    if (arrow_3.getVisibility() == View.VISIBLE) {
                                        processView1.setVisibility(View.VISIBLE);
                                    }
                                    processView.initProcess(allProcessJson.getJSONObject(String.valueOf(question_number)));
                                } else {
                                    if (arrow_3.getVisibility() == View.VISIBLE) {
                                        processDialog.setVisibility(View.VISIBLE);
                                        processView1.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Crops each question of the current page from the given bitmap using its sectionloc. Crops
     * are keyed by global index when thisPage is filled; a section without a location gets the
     * whole image under its local index. A page without sections stores the whole image under "0"
     * and hides the error-book button.
     */
    final void getCutImg(JSONObject layoutjson, Bitmap bitmap) {
        //切图
        try {
            // Crops of another page or an earlier layout are dropped first.
            if (cutimagepath != null) {
                cutimagepath = new JSONObject();
            }
            if (layoutjson.has("suites")) {
                JSONArray suites = layoutjson.getJSONArray("suites");
                JSONObject suite = suites.getJSONObject(page_number);
                if (suite.has("sections")) {

                    // Adding to the error book is offered only outside error-book view.
                    if (!"errorbook".equals(getIntent().getStringExtra("mark"))) {
                        runOnUiThread(() -> error_book.setVisibility(View.VISIBLE));
                    }
                    JSONArray sections = suite.getJSONArray("sections");
                    int i = 0;
                    for (int size = sections.length(); i < size; i++) {
                        JSONObject sub = sections.getJSONObject(i);
                        if (sub.has("sectionloc") && sub.getJSONArray("sectionloc") != null && sub.getJSONArray("sectionloc").length() > 0) {
                            JSONArray array = sub.getJSONArray("sectionloc");
                            if (thisPage != null && thisPage.size() > 0) {
                                cutimagepath.put(String.valueOf(thisPage.get(i)), CutImage.cutImageByLoc(array, bitmap));
                            } else {
                                cutimagepath.put(String.valueOf(i), CutImage.cutImageByLoc(array, bitmap));
                            }
                        } else {
                            cutimagepath.put(String.valueOf(i), Base64Tools.bitmapToBase64(bitmap).replaceAll("\\n", ""));
                        }
                    }
                } else {
                    runOnUiThread(() -> error_book.setVisibility(View.GONE));
                    cutimagepath.put(String.valueOf(0), Base64Tools.bitmapToBase64(bitmap));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the layout as handled, crops the questions, marks them as laid out and shows the
     * current question in the recognition tab. The crop is used when one exists, otherwise the
     * whole image. The view switches to the recognition tab only before the user picks a question,
     * and a red dot flags new recognition data while another tab is selected.
     */
    private void disposeLayout(JSONObject json) {
        getLayout = true;
        if (json.length() > 0 && initial_imagePath != null) {
            getCutImg(json, Base64Tools.stringToBitmap(initial_imagePath));//根据layout分割图片
        }
        // For example, 3 questions mark keys 0, 1 and 2; a count of 0 still marks key 0.
        if (question_number_all != 0) {
            for (int r = 0; r < question_number_all; r++) {
                layoutFinishMap.put(r, true);
            }
        } else {
            layoutFinishMap.put(0, true);
        }

        runOnUiThread(() -> {
            identifyView.showVisionView(layout_topics, question_number);

            try {
                if (thisPage != null && thisPage.size() > 0) {
                    // thisPage maps the local question number to the crop key, e.g. question 1 of
                    // thisPage [3, 4] uses crop "4".
                    if (cutimagepath.has(String.valueOf(thisPage.get(question_number)))) {
                        identifyView.showImg(cutimagepath.getString(String.valueOf(thisPage.get(question_number))), error_msg.get(thisPage.get(question_number)));
                    } else {
                        identifyView.showImg(initial_imagePath, error_msg.get(thisPage.get(question_number)));
                    }
                } else {
                    identifyView.showImg(initial_imagePath, error_msg.get(question_number));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ButtonClick) {
                loading.setVisibility(View.GONE);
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

    private void makeGuideJson(JSONObject guidejson) {
        //按题号保存题干引导信息
        try {
            // Sections without "textkey" carry no guide and are skipped.
            if (!guidejson.has("textkey")) {
                return;
            } else {
                JSONObject newguidejson = new JSONObject();
                if (guidejson.has("cellkey")) {
                    newguidejson.put("cellkey", guidejson.getJSONObject("cellkey"));
                }
                if (guidejson.has("lexerkey")) {
                    newguidejson.put("lexerkey", guidejson.getJSONObject("lexerkey"));
                }
                newguidejson.put("textkey", guidejson.getString("textkey"));
                if (guidejson.has("solveprocedure")) {
                    JSONObject solveprocedure = guidejson.getJSONObject("solveprocedure");
                    // The question text is read from the first procedure step.
                    String questiontext = solveprocedure.getJSONArray("procedures").getJSONObject(0).getString("question");
                    newguidejson.put("questiontext", questiontext);
                }
                // Placed at the section's index; org.json pads any gap before it with nulls.
                stemProcedureJson.put(guidejson.getInt("sectionindex"), newguidejson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 每一个消息返回之后判断是否错误
     *
     * @param json
     */
    private void errorMessage(JSONObject json) {
        // Fills error_msg from a reply before it is handled. The first layout (while getLayout is
        // false) is stored in layoutJson and its unrecognised questions are flagged. A final
        // suitejson maps each question's matchresult to a message.
        try {
            if (json.has("resultcode") && json.has("content")) {
                JSONObject content = json.getJSONObject("content");
                if (content.has("layoutjson") && !getLayout) {
                    layoutJson = content.getJSONObject("layoutjson");
                    makeLayoutTopic();
                    int i = 0;

                    // A section whose recognizeresult is false gets the recognition-failed
                    // message. A missing flag throws, which ends the scan.
                    for (int size = layout_topics.length(); i < size; i++) {
                        if (!layout_topics.getJSONObject(i).getBoolean("recognizeresult") && i != -1) {
                            error_msg.put(i, "图片识别失败,请重试");
                        }
                    }
                } else if (content.has("suitejson")) {
                    JSONObject sub = null;
                    // With several pages the total across them is used, e.g. 5 for pages of 3 and
                    // 2 questions. Otherwise the current count is used, chosen by correctAgain.
                    int max = more_question_number != 0 ? more_question_number : (correctAgain ? question_number_all : correct_question_number_all);
                    JSONObject richuan = content.getJSONObject("suitejson");
                    for (int i = 0; i < max; i++) {
                        int thisSectionIndex = -1;
                        String sectionMatchResult = null;
                        String guideJsonCause = null;
                        JSONObject theJson = content.getJSONObject("suitejson").getJSONObject(String.valueOf(i));
                        // The section data may sit in sectionjson, in sectionjson.content, or
                        // directly in content, and is read from whichever is present.
                        if (theJson.has("sectionjson")) {
                            sub = theJson.getJSONObject("sectionjson");
                            thisSectionIndex = sub.getInt("sectionindex");
                            if (sub.has("matchresult")) {
                                sectionMatchResult = sub.getString("matchresult");
                                if (sub.has("cause")) {
                                    guideJsonCause = sub.getString("cause");
                                }
                            } else if (sub.has("content")) {
                                sub = sub.getJSONObject("content");
                                thisSectionIndex = sub.getInt("sectionindex");
                                sectionMatchResult = sub.getString("matchresult");
                                if (sub.has("cause")) {
                                    guideJsonCause = sub.getString("cause");
                                }
                            }
                        } else if (theJson.has("content")) {
                            sub = theJson.getJSONObject("content");
                            thisSectionIndex = sub.getInt("sectionindex");
                            if (sub.has("matchresult")) {
                                sectionMatchResult = sub.getString("matchresult");
                                if (sub.has("cause")) {
                                    guideJsonCause = sub.getString("cause");
                                }
                            }
                        }
                        int type;
                        // A missing matchresult counts as the empty string and falls to the
                        // default case.
                        switch (sectionMatchResult == null ? "" : sectionMatchResult) {
                            case "DOUBT_VISION_RESULT_ERROR":
                                type = 1;
                                break;
                            case "ERROR_NOANSWER":
                                type = 0;
                                break;
                            case "DOUBT_CORRECT_STEP_ERROR":
                                type = 3;
                                break;
                            case "DOUBT_NOSUPPORT":
                                type = 2;
                                break;
                            default: {
                                type = -1;
                            }
                        }
                        String errMsg = null;
                        switch (type) {
                            case 0:
                                errMsg = "题目未作答";
                                break;
                            case 1:
                                errMsg = "图片识别失败,请重试";
                                break;
                            case 2:
                                // Only the text after the last "---" of the lower-cased cause is
                                // tested. For example, "x---MKU failed" gives "mku failed", which
                                // yields the understanding-failure message. An empty cause leaves
                                // no message.
                                if (guideJsonCause != null && !guideJsonCause.isEmpty()) {
                                    String[] t = guideJsonCause.toLowerCase().split("---");
                                    String cause = t[t.length - 1];
                                    if (cause.indexOf("mku") >= 0 || cause.indexOf("理解") >= 0) {
                                        errMsg = "批改失败：题目理解失败，请更换题目进行检查";
                                    } else if (cause.indexOf("interpreter") >= 0 || cause.indexOf("推理") >= 0) {
                                        errMsg = "批改失败：题目推理失败，请更换题目进行检查";
                                    } else if (cause.indexOf("cip") >= 0 || cause.indexOf("过程") >= 0) {
                                        errMsg = "数据库请求失败，请重试";
                                    } else {
                                        errMsg = "批改失败，请更换题目进行检查";
                                    }
                                }
                                break;
                            case 3:
                                errMsg = "批改失败：题目理解失败，请更换题目进行检查";
                                break;
                            default:
                                break;
                        }
                        // A section without a readable index is stored under -1 with no message.
                        if (thisSectionIndex != -1) {
                            error_msg.put(thisSectionIndex, errMsg);
                        } else {
                            error_msg.put(thisSectionIndex, null);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds the page-to-question mapping for every page and the question list for the current
     * one. Questions are numbered across pages: pages with 3 and 2 sections map to [0, 1, 2] and
     * [3, 4]. layout_topics, the question count and thisPage then describe the current page, and
     * the question list is shown only for two or more questions.
     */
    final void makeLayoutTopic() {//根据layoutJson内容生成题目列表
        try {
            more_question_number = 0;
            if (layoutJson.has("suites")) {
                JSONArray suites = layoutJson.getJSONArray("suites");
                JSONObject suite = suites.getJSONObject(page_number);
                for (int y = 0; y < suites.length(); y++) {
                    List<Integer> integers = new ArrayList<>();
                    if (suites.getJSONObject(y).has("sections")) {
                        JSONArray sections = suites.getJSONObject(y).getJSONArray("sections");
                        for (int u = 0; u < sections.length(); u++) {
                            integers.add(more_question_number);
                            more_question_number++;
                        }
                        // An empty sections array maps its page to [0].
                        if (sections.length() == 0) {
                            integers.add(0);
                        }
                        // Pages are keyed by their image string, so mapping stays empty when there
                        // are no page images.
                        if (imageList.length() > 0) {
                            mapping.put(imageList.getString(y), integers);
                        }
                    } else {
                        integers.add(0);
                        if (imageList.length() > 0) {
                            mapping.put(imageList.getString(y), integers);
                        }
                    }
                }
                // Filled once, on the first layout: one empty status per question of each page, so
                // later layouts keep the statuses added so far.
                if (errorStore.size() == 0) {
                    for (int y = 0; y < suites.length(); y++) {
                        Map<Integer, String> error = new HashMap<>();
                        if (suites.getJSONObject(y).has("sections")) {
                            JSONArray sections = suites.getJSONObject(y).getJSONArray("sections");
                            for (int u = 0; u < sections.length(); u++) {
                                error.put(u, "");
                            }
                            errorStore.put(y, error);
                        } else {
                            error.put(0, "");
                            errorStore.put(y, error);
                        }
                    }
                }
                if (imageList.length() > 0) {
                    thisPage = mapping.get(imageList.getString(page_number));

                } else {
                    thisPage = new ArrayList<>();
                }

                if (!correctAgain2) {
                    if (suite.has("sections")) {
                        // Copied through a string so edits to layout_topics do not change
                        // layoutJson.
                        layout_topics = new JSONArray(suite.getJSONArray("sections").toString());
                    } else {
                        layout_topics = new JSONArray();
                    }
                    question_number_all = layout_topics.length();
                } else {
                    if (suite.has("sections")) {
                        for (int it = 0; it < suite.getJSONArray("sections").length(); it++) {
                            layout_topics = new JSONArray(suite.getJSONArray("sections").toString());
                        }
                    }
                    correct_question_number_all = layout_topics.length();
                }
                if (layout_topics.length() > 1) {
                    hlist(layout_topics.length());
                } else {
                    horizontalList.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the current page's final results and paints them one after another on the
     * whole-page image. Without page images the whole suitejson is used. A page with sections but
     * no thisPage or suitejson yet, or a page marked with code 500, shows the raw image.
     */
    private void drawWholepageError() {//在整页图上绘制各题对错
        drawCorrectResult = new DrawCorrectResult(context);
        JSONArray aa = new JSONArray();
        JSONObject bb = new JSONObject();
        try {
            if (imageList.length() <= 0) {
                bb = suitejson;
            } else {
                if (layoutJson.has("suites")) {
                    JSONArray suites = layoutJson.getJSONArray("suites");
                    if (suites.getJSONObject(page_number).has("sections")) {
                        if (thisPage == null || suitejson == null) {
                            wholePageView.showImg(initial_imagePath);
                            return;
                        } else {
                            // Only results whose key is one of this page's global indices are
                            // kept, e.g. keys "3" and "4" for thisPage [3, 4].
                            for (int i = 0; i < suitejson.length(); i++) {
                                if (thisPage.contains(i)) {
                                    bb.put(String.valueOf(i), suitejson.getJSONObject(String.valueOf(i)));
                                }
                            }
                        }
                    } else if (suites.getJSONObject(page_number).has("code") && 500 == suites.getJSONObject(page_number).getInt("code")) {
                        wholePageView.showImg(initial_imagePath);
                        return;
                    }
                }
            }
            String re11 = "";
            JSONObject alljson = null;
            if (bb != null) {
                if (question_number_all > 1) {
                    for (int u = 0; u < question_number_all; u++) {
                        JSONObject kk = new JSONObject();
                        if (thisPage != null && thisPage.size() > 0) {
                            if (bb.has(String.valueOf(thisPage.get(u)))) {
                                kk = bb.getJSONObject(String.valueOf(thisPage.get(u)));
                            } else {
                                Log.e(TAG, "drawWholepageError: 绘制多页对错数据错误:题目" + u);
                            }
                        } else {
                            if (bb.has(String.valueOf(u))) {
                                kk = bb.getJSONObject(String.valueOf(u));
                            } else {
                                Log.e(TAG, "drawWholepageError: 绘制整页对错数据错误:题目" + u);
                            }
                        }
                        if (kk.has("content") || kk.has("sectionjson")) {
                            if (kk.has("content")) {
                                alljson = kk.getJSONObject("content");
                            } else if (kk.has("sectionjson")) {
                                alljson = kk.getJSONObject("sectionjson");
                            }
                            // Each drawing starts from the previous result. The first uses
                            // ["null", original]; later ones drop the front entry and append the
                            // last result, so the newest image is always at the end.
                            if ("".equals(re11)) {
                                aa.put("null");
                                aa.put(initial_imagePath);
                            } else {
                                if (aa.length() > 1) {
                                    aa.remove(0);
                                    aa.put(re11);
                                } else {
                                    aa.put("null");
                                    aa.put(re11);
                                }

                            }
                            re11 = drawCorrectResult.drawImgCorrectQuestion(aa, alljson);
                        }
                    }
                } else {
                    // With one question its key comes from the first page index, else 0. A result
                    // wrapped only in "content" is accepted as well.
                    int index;
                    if (thisPage != null && thisPage.size() > 0) {
                        index = thisPage.get(0);
                    } else {
                        index = 0;
                    }
                    if (bb.has(String.valueOf(index))) {
                        JSONObject suby = bb.getJSONObject(String.valueOf(index));
                        if (suby.has("content")) {
                            alljson = suby.getJSONObject("content");
                        } else if (suby.has("sectionjson")) {
                            alljson = suby.getJSONObject("sectionjson");
                        }
                    } else if (bb.has("content")) {
                        alljson = bb.getJSONObject("content");
                    }
                }
                aa.put("null");
                aa.put(initial_imagePath);
                if (alljson != null) {
                    re11 = drawCorrectResult.drawImgCorrectQuestion(aa, alljson);
                }
            }
            // The page image and question outlines are replaced only when something was drawn.
            if (!"".equals(re11)) {
                if (re11 != null) {
                    wholePageView.showImg(re11);
                }
                if (layout_topics != null && layout_topics.length() > 0) {
                    wholePageView.loadProfile(layout_topics);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 把各题的批改结果汇总成json字符串
     *
     * @param alljson
     */

    private String makeAllAppJson(JSONObject alljson) {
        // Gathers the result keys and emits the entries for "0" up to the key count minus one, in
        // order. A sectionjson entry is reduced to its session id, index and match result; other
        // entries are copied as they are. Any failure returns an empty string.
        try {
            JSONArray jsonArray = new JSONArray();
            List<String> issuenum = new ArrayList<>();
            Iterator<String> iterator = alljson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                issuenum.add(key);
            }
            int size = issuenum.size();
            for (int o = 0; o < size; o++) {
                if (issuenum.contains("" + o)) {
                    JSONObject sub = alljson.getJSONObject("" + o);
                    if (sub.has("sectionjson")) {
                        JSONObject sectionjson = sub.getJSONObject("sectionjson");
                        JSONObject suby = new JSONObject();
                        suby.put("sessionid", sectionjson.getString("sessionid"));
                        suby.put("sectionindex", sectionjson.getInt("sectionindex"));
                        suby.put("matchresult", sectionjson.getString("matchresult"));
                        jsonArray.put(suby);
                    } else {
                        jsonArray.put(sub);
                    }
                }
            }
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 切换题目
     *
     * @param which
     */
    final void showProcess(int which) {
        // A running geometry animation is stopped first, so it cannot draw for the previous
        // question.
        if (geometryThread != null) {
            geometryThread.interrupt();
            geometryThread = null;
        }
        // Maps the local position to the global index used by the result maps, e.g. position 1
        // with thisPage [3, 4] gives 4.
        int index = which;
        if (thisPage != null && thisPage.size() > 0) {
            index = thisPage.get(index);
        }
        int finalIndex = index;
        runOnUiThread(() -> {
            try {
                ButtonClick = false;
                if (isfinish) {
                    loading.setVisibility(View.GONE);
                } else {
                    // While correction is still running, switching to another question shows the
                    // selected tab's animation until that tab's data for the question exists.
                    if (question_number != which) {
                        if (arrow_1.getVisibility() == View.VISIBLE) {
                            if (!layoutFinishMap.containsKey(finalIndex)) {
                                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
                                loading.setVisibility(View.VISIBLE);
                            } else {
                                loading.setVisibility(View.GONE);
                            }
                        } else if (arrow_2.getVisibility() == View.VISIBLE) {
                            if (!allAppJson.has(String.valueOf(finalIndex))) {
                                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_correct).into(loadImg);
                                loading.setVisibility(View.VISIBLE);
                            } else {
                                loading.setVisibility(View.GONE);
                            }
                        } else if (arrow_3.getVisibility() == View.VISIBLE) {
                            if (!allProcessJson.has(String.valueOf(finalIndex))) {
                                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_question).into(loadImg);
                                loading.setVisibility(View.VISIBLE);
                            } else {
                                loading.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                // A question seen before shows no red dots. On the first visit a dot marks each
                // tab that already has data for it, except the selected tab.
                if (question_click.contains(which)) {
                    red_point_1.setVisibility(View.GONE);
                    red_point_2.setVisibility(View.GONE);
                    red_point_3.setVisibility(View.GONE);
                } else {
                    if (getLayout) {
                        red_point_1.setVisibility(View.VISIBLE);
                    }
                    if (allAppJson.has(String.valueOf(finalIndex))) {
                        red_point_2.setVisibility(View.VISIBLE);
                    }
                    if (allProcessJson.has(String.valueOf(finalIndex))) {
                        red_point_3.setVisibility(View.VISIBLE);
                    }
                    if ((arrow_1.getVisibility() == View.VISIBLE)) {
                        red_point_1.setVisibility(View.GONE);
                    } else if (arrow_2.getVisibility() == View.VISIBLE) {
                        red_point_2.setVisibility(View.GONE);
                    } else if (arrow_3.getVisibility() == View.VISIBLE) {
                        red_point_3.setVisibility(View.GONE);
                    }
                }
                // question_number and question_click keep the local position, while the result
                // maps use finalIndex.
                question_number = which;
                question_click.add(which);
                // A process with at least one procedure is shown (or the fallback dialog when
                // AndroidConfig.control is false) and its geometry highlight starts on the process
                // tab. Otherwise the process view shows its empty state.
                if (allProcessJson.has(String.valueOf(finalIndex))) {
                    JSONObject allprocessjson = allProcessJson.getJSONObject(String.valueOf(finalIndex));
                    if (allprocessjson.has("procedures") && allprocessjson.getJSONArray("procedures").length() > 0) {
                        if (AndroidConfig.control) {
                            if (arrow_3.getVisibility() == View.VISIBLE) {
                                processView1.setVisibility(View.VISIBLE);
                            }
                            processView.loadErrorCause(allAppJson.getJSONObject(String.valueOf(finalIndex)));
                            processView.initProcess(allprocessjson);

                        } else {
                            if (arrow_3.getVisibility() == View.VISIBLE) {
                                processDialog.setVisibility(View.VISIBLE);
                                processView1.setVisibility(View.GONE);
                            }
                        }
                        if (arrow_3.getVisibility() == View.VISIBLE) {
                            drawHighligtGeometry(finalIndex);
                        }
                    } else {
                        processView.NullData(true);//在处理过程界面显示失败图标
                    }
                } else {
                    processView.NullData(true);//在处理过程界面显示失败图标
                }
                // Without a layout entry for this position nothing is redrawn.
                if (!layout_topics.isNull(question_number) && layout_topics.getJSONObject(question_number) != null) {
                    drawGeometry(question_number, -1);
                    if (arrow_3.getVisibility() != View.VISIBLE) {
                        geometryView.setVisibility(View.GONE);
                    }
                    identifyView.showVisionView(layout_topics, question_number);
                    if (allAppJson.has(String.valueOf(finalIndex))) {
                        drawAllOkAndERROR();
                    } else {
                        if (error_msg.get(finalIndex) != null) {
                            again_photo.setVisibility(View.VISIBLE);
                            again_correct.setVisibility(View.GONE);
                        } else {
                            again_correct.setVisibility(View.VISIBLE);
                            again_photo.setVisibility(View.GONE);
                        }
                        Log.e(TAG, "run: 无绘制对错数据");
                        if (cutimagepath.has(String.valueOf(finalIndex))) {
                            identifyView.showImg(cutimagepath.getString(String.valueOf(finalIndex)), error_msg.get(finalIndex));
                        } else {
                            identifyView.showImg(initial_imagePath, error_msg.get(finalIndex));
                        }
                    }
                } else {
                    Log.e(TAG, "暂无相关识别数据");
                }
                // Assumes errorStore has an entry for the current page, which makeLayoutTopic
                // creates for every page.
                if (errorStore.get(page_number).containsKey(question_number)) {
                    if ("添加成功".equals(errorStore.get(page_number).get(question_number))) {
                        error_book.setSelected(true);
                    } else {
                        error_book.setSelected(false);
                    }
                } else {
                    error_book.setSelected(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 把当前题的步骤对错画到切图上并显示
     */
    final void drawAllOkAndERROR() {
        List<JSONArray> locs = new ArrayList<>();//各步骤在切图中的位置
        List<String> matchs = new ArrayList<>();
        // The results are keyed by global index, so the local question number goes through
        // thisPage first.
        int num = question_number;
        if (thisPage != null && thisPage.size() > 0) {
            num = thisPage.get(question_number);
        }
        try {
            JSONObject acjson = null;
            // A missing result becomes an empty object, which skips the drawing below and falls
            // back to the plain image.
            if (thisAppJson.has(String.valueOf(num))) {
                acjson = thisAppJson.getJSONObject(String.valueOf(num));
            } else {
                acjson = new JSONObject();
            }
            String issues = null, issuesERROR = null;
            // Waits 500 ms before drawing, off the UI thread only.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Thread.sleep(500);
            }
            int finalNum0 = num;
            // Retaking the photo is offered when this question has an error message; otherwise
            // correcting again is offered.
            runOnUiThread(() -> {
                if (error_msg.get(finalNum0) != null) {
                    again_photo.setVisibility(View.VISIBLE);
                    again_correct.setVisibility(View.GONE);
                }else {
                    again_correct.setVisibility(View.VISIBLE);
                    again_photo.setVisibility(View.GONE);
                }
            });
            if (acjson == null) {
                if (cutimagepath.length() > 0) {
                    int finalNum1 = num;
                    runOnUiThread(() -> {
                        try {
                            identifyView.showImg(cutimagepath.getString(String.valueOf(finalNum1)), error_msg.get(finalNum1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } else {
                // Only a result with stepresult or answerresult is drawn; stepresult wins when
                // both exist.
                if (acjson.has("stepresult") || acjson.has("answerresult")) {
                    issuesERROR = error_msg.get(acjson.getInt("sectionindex"));
                    JSONObject resultjson = acjson.has("stepresult") ? acjson.getJSONObject("stepresult") : (acjson.has("answerresult") ? acjson.getJSONObject("answerresult") : null);
                    int first = 0;
                    int end = 0;
                    // Step locations are made relative to the section's first two coordinates,
                    // because the marks are drawn on the section's crop.
                    if (acjson.has("sectionloc")) {
                        JSONArray truesloc = acjson.getJSONArray("sectionloc");
                        first = truesloc.getInt(0);
                        end = truesloc.getInt(1);
                    }
                    if (resultjson.has("userstepresult") && resultjson.getJSONArray("userstepresult").length() > 0) {
                        JSONArray allAppJsons = resultjson.getJSONArray("userstepresult");
                        int l = 0;
                        for (int t = allAppJsons.length(); l < t; l++) {
                            JSONObject add = allAppJsons.getJSONObject(l);
                            if (add.has("usersteploc") && add.has("userstepmatch")) {
                                JSONArray maker = new JSONArray();
                                JSONArray array = add.getJSONArray("usersteploc");
                                int o = 0;
                                for (int pp = array.length(); o < pp; o++) {
                                    // Even entries are shifted by the first value, odd ones by the
                                    // second. For example, sectionloc starting [100, 200] turns
                                    // step [150, 260, 300, 280] into [50, 60, 200, 80].
                                    maker.put(o % 2 == 0 ? array.getInt(o) - first : array.getInt(o) - end);
                                }
                                locs.add(maker);
                                matchs.add(add.getString("userstepmatch"));
                            }
                        }
                        DrawCorrectResult resultDarw = new DrawCorrectResult(context);
                        drawCorrectResult = resultDarw;
                        // Without crops the plain image is shown and no marks are drawn.
                        if (cutimagepath.length() == 0) {
                            issues = initial_imagePath;
                        } else {
                            issues = resultDarw.drawAllOkAndERROR(locs, matchs, cutimagepath.getString(String.valueOf(num)));
                        }
                    } else {
                        // A result with no user steps is reported as a process-recognition
                        // failure.
                        error_msg.put(num, "过程识别存在错误,理解失败,请重新上传。");
                        int finalNum2 = num;
                        runOnUiThread(() -> identifyView.showImg(initial_imagePath, error_msg.get(finalNum2)));
                    }
                }
            }
            String finalIssues = issues;
            String finalIssuesERROR = issuesERROR;
            int finalNum4 = num;
            // Shows the marked crop with the result's message when drawing happened; otherwise the
            // crop or the whole image with this question's message.
            runOnUiThread(() -> {
                if (finalIssues != null) {
                    identifyView.showImg(finalIssues, finalIssuesERROR);
                } else {
                    if(cutimagepath!=null) {
                        if (cutimagepath.has(String.valueOf(finalNum4)) ) {
                            try {
                                identifyView.showImg(cutimagepath.getString(String.valueOf(finalNum4)), error_msg.get(finalNum4));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            identifyView.showImg(initial_imagePath, error_msg.get(finalNum4));
                        }
                    }else {
                        identifyView.showImg(initial_imagePath, error_msg.get(finalNum4));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示错误提示框
     *
     * @param content
     */
    final void errorDialogShow(final String content) {
        // At most one error dialog is built while one is showing; later calls only hide the
        // loading view. The dialog's button leaves for the camera through gotoPhoto, and its close
        // icon just dismisses it.
        runOnUiThread(() -> {
            // The retry panel is shown only while correctAgain is false.
            if (!correctAgain) {
                correctdialog.setVisibility(View.VISIBLE);
            }
            loading.setVisibility(View.GONE);
            if (dialog == null || !dialog.isShowing()) {
                dialog = new Dialog(this, R.style.mydialog);
                dialog.setContentView(R.layout.dialog_tips);
                dialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
                ((TextView) dialog.findViewById(R.id.dialogText)).setText(content);
                ((ImageView) dialog.findViewById(R.id.dialogImg)).setImageResource(R.drawable.img_shibie_temp);
                View.OnClickListener orginal = (View.OnClickListener) v -> {
                    int id = v.getId();
                    if (id == R.id.dialogButton) {
                        gotoPhoto();
                        dialog.dismiss();
                    } else if (id == R.id.guanbi) {
                        Log.e(TAG, "关闭");
                        dialog.dismiss();
                    }
                };
                dialog.findViewById(R.id.dialogButton).setOnClickListener(orginal);
                dialog.findViewById(R.id.guanbi).setOnClickListener(orginal);
                dialog.show();
            }

        });
    }

    /**
     * 点击返回弹出对话框
     */
    final void showBackDialog() {
        // A non-cancelable confirm dialog; the listener on the confirm button picks where to go
        // back to.
        runOnUiThread(() -> {
            dialog = new Dialog(ViewAssemblyWebSocket.this, R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_hint);
            TextView dialog_hint = dialog.findViewById(R.id.dialogText);
            TextView text1 = dialog.findViewById(R.id.text_one);
            TextView text2 = dialog.findViewById(R.id.text_two);
            dialog_hint.setText("确认退出吗");
            text1.setText("取消");
            text2.setText("确认返回");
            dialog.findViewById(R.id.btn_one).setOnClickListener((View.OnClickListener) v -> {
                int id = v.getId();
                dialog.dismiss();
                if (id == R.id.btn_two) {
                    Intent intent = null;
                    if (history_mark) {
                        if ("history".equals(getIntent().getStringExtra("mark"))) {
                            intent = new Intent(getApplicationContext(), HistoryActivity.class);
                        } else if ("errorbook".equals(getIntent().getStringExtra("mark"))) {
                            intent = new Intent(getApplicationContext(), ErrorBookActivity.class);
                            intent.putExtra("isCorrect", touristNum - 1 > 0 || !UserCommon.getIsTourist(context));
                        }
                    } else if (AndroidConfig.enteringError) {
                        AndroidConfig.enteringError = false;
                        intent = new Intent(getApplicationContext(), ErrorBookActivity.class);
                    } else if (touristNum - 1 > 0 && UserCommon.getIsTourist(context)) {
                        intent = new Intent(getApplicationContext(), CameraActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            });
            // History returns to the history list and error book to the error book. After an
            // error-book entry flow the flag is cleared and the error book opens. A tourist with
            // more than one use left returns to the camera, and anyone else goes to the main
            // screen.
            dialog.findViewById(R.id.btn_two).setOnClickListener((View.OnClickListener) v -> {
                int id = v.getId();
                dialog.dismiss();
                if (id == R.id.btn_two) {
                    Intent intent = null;
                    if (history_mark) {
                        if ("history".equals(getIntent().getStringExtra("mark"))) {
                            intent = new Intent(getApplicationContext(), HistoryActivity.class);
                        } else if ("errorbook".equals(getIntent().getStringExtra("mark"))) {
                            intent = new Intent(getApplicationContext(), ErrorBookActivity.class);
                            // For example, a tourist with touristNum 1 gets false, because 1 - 1
                            // is not above 0; a registered user always gets true.
                            intent.putExtra("isCorrect", touristNum - 1 > 0 || !UserCommon.getIsTourist(context));
                        }
                    } else if (AndroidConfig.enteringError) {
                        AndroidConfig.enteringError = false;
                        intent = new Intent(getApplicationContext(), ErrorBookActivity.class);
                    } else if (touristNum - 1 > 0 && UserCommon.getIsTourist(context)) {
                        intent = new Intent(getApplicationContext(), CameraActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            });
            dialog.show();
        });
    }


    /**
     * 关闭websocket连接
     */

    private void closeWebsocket() {
        // Closes the shared connection and sets the static field to null. A second call finds null
        // and does nothing.
        if (socketCommunication != null) {
            socketCommunication.close();
            if (socketCommunication != null) {
                socketCommunication.webClient = null;
            }
            socketCommunication = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the camera crops. subscribeSocket reads them only in onCreate, so returning to
        // this activity does not resend them.
        AndroidConfig.oneOrTwo = true;
        CameraImage.destroyData();
        TalkingDataSDK.onPageBegin(context, "ViewAssemblyWebSocket");

    }

    @Override
    protected void onResume() {
        super.onResume();
        TalkingDataSDK.onPageEnd(context, "ViewAssemblyWebSocket");
    }

    @Override
    protected void onDestroy() {
        // Stops EventBus delivery and closes the socket, so replies can no longer reach a
        // destroyed activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        closeWebsocket();
    }

    /**
     * Fetches one stored section of a history session; SectionResultCallback feeds it through the
     * same handlers as live results. Network failures are ignored.
     */
    private void getOtherHistory(final int which) {
        // Runs on a background thread. The user id is read from the stored user info, and `which`
        // is the global question index requested.
        new Thread(() -> {
            try {
                JSONObject postBody = new JSONObject();
                userId = UserCommon.getUserInfo(context).getString("userId");
                postBody.put("userid", userId);
                postBody.put("suitesessionid", getIntent().getStringExtra("suitesessionid"));
                postBody.put("type", "getOne");
                postBody.put("cmd", "StudyHistory");
                postBody.put("sectionindex", which);
                JSONObject appMsg = MathMsgHeadUtils.createAppMsg(userId, sessionid, "GeneralAddvalue", "", postBody);
                String url = "/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context);
                HttpCommunication.postBody(url, appMsg.toString(), new SectionResultCallback(ViewAssemblyWebSocket.this, which));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Loads a whole history session over HTTP; HistoryResultCallback builds the pages and results
     * from it. The session id from the intent is used as both uuid and sessionid.
     */
    private void histroy() {
        // Shows the loading view, then initialises the fragments with the original image path from
        // the intent's "imagePath" extra. The request runs on a background thread, and results are
        // cleared before it is sent.
        runOnUiThread(() -> {
            correctdialog.setVisibility(View.VISIBLE);
            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            loading.setVisibility(View.VISIBLE);
        });
        uuid = getIntent().getStringExtra("suitesessionid");
        if (getIntent().hasExtra("imagePath")) {
            originalImg = getIntent().getStringExtra("imagePath");
        }
        initFragment.initWholePageFragment(originalImg, fragmentManager, wholePageView);
        initFragment.initProcessFragment(fragmentManager, processView);
        initFragment.initGeometryFragment(null, fragmentManager, geometryFragment, R.id.geometryView);
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView, getSupportFragmentManager());
        sessionid = getIntent().getStringExtra("suitesessionid");
        new Thread(() -> {
            try {
                allAppJson = new JSONObject();
                allProcessJson = new JSONObject();
                JSONObject postBody = new JSONObject();
                userId = UserCommon.getUserInfo(context).getString("userId");
                postBody.put("userid", userId);
                postBody.put("suitesessionid", sessionid);
                postBody.put("type", "getOne");
                postBody.put("cmd", "StudyHistory");
                JSONObject appMsg = MathMsgHeadUtils.createAppMsg(userId, sessionid, "GeneralAddvalue", "", postBody);
                String url = "/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context);
                HttpCommunication.postBody(url, appMsg.toString(), new HistoryResultCallback(ViewAssemblyWebSocket.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Loads one stored error-book question. It rebuilds the error-book labels, the question's
     * correction and process results, and a one-entry suitejson, then runs them through getAppMap
     * and getProcessMap. The original image path comes from the intent's "imgPath" extra. On
     * failure, loading is hidden and a toast is shown.
     */
    private void getOneError() {
        runOnUiThread(() -> {
            correctdialog.setVisibility(View.VISIBLE);
            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            loading.setVisibility(View.VISIBLE);
        });
        uuid = getIntent().getStringExtra("suitesessionid");
        if (getIntent().hasExtra("imgPath")) {
            originalImg = getIntent().getStringExtra("imgPath");
        }
        initFragment.initWholePageFragment(originalImg, fragmentManager, wholePageView);
        initFragment.initProcessFragment(fragmentManager, processView);
        initFragment.initGeometryFragment(null, fragmentManager, geometryFragment, R.id.geometryView);
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView, getSupportFragmentManager());
        new Thread(() -> {
            try {
                allAppJson = new JSONObject();
                allProcessJson = new JSONObject();
                JSONObject postBody = new JSONObject();
                userId = UserCommon.getUserInfo(context).getString("userId");
                postBody.put("userid", userId);
                postBody.put("suitesessionid", getIntent().getStringExtra("suitesessionid"));
                postBody.put("sectionindex", getIntent().getStringExtra("sectionindex"));
                postBody.put("id", getIntent().getStringExtra("id"));
                postBody.put("type", "getOne");
                postBody.put("cmd", "wrongBook");
                HttpCommunication.postBody("/app/mathAppCenterApi", MathMsgHeadUtils.createAppMsg(userId, sessionid, "GeneralAddvalue", "", postBody).toString(), new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        runOnUiThread(() -> {
                            loading.setVisibility(View.GONE);
                            correctdialog.setVisibility(View.GONE);
                        });
                        popupWindow("网络出现异常!");
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String string = response.body().string();
                        try {
                            JSONObject jb = new JSONObject(string);
                            if (jb.has("resultcode")) {
                                if ("200".equals(jb.getString("resultcode"))) {
                                    JSONObject suite_json = jb.getJSONObject("histroy");
                                    int index = suite_json.getInt("sectionIndex");
                                    JSONObject sectionJson = new JSONObject(suite_json.getString("json"));
                                    JSONArray originalimgpath = suite_json.getJSONArray("imagePath");
                                    // The error-book labels are taken from the entry only when it
                                    // lists image paths.
                                    if (originalimgpath != null && originalimgpath.length() > 0) {
                                        mastery = suite_json.getString("proficiencyRateName");
                                        knowledgemodule = suite_json.getString("categoryName");
                                        errorsource = suite_json.getString("orignWay");
                                        errorreason = suite_json.getString("errorReason");
                                    }
                                    if (sectionJson.has("imgpath")) {
                                        JSONArray imagPath = sectionJson.getJSONArray("imgpath");
                                        if (imagPath != null && imagPath.length() > 0) {
                                            originalImgArray = imagPath;
                                            originalImg = imagPath.getString(0);
                                            runOnUiThread(() -> wholePageView.setUriText(originalImg));
                                        }
                                    }

                                    JSONObject sectionstepresult = sectionJson.getJSONObject("sectionresult");
                                    JSONObject sectionstepjson = sectionstepresult.getJSONObject("guidjson");
                                    String json = sectionstepresult.getString("sectionProcedure");
                                    // The stored procedure is a JSON string that is parsed and
                                    // then unwrapped from its "sectionProcedure" key.
                                    JSONObject processjson = new JSONObject(json).getJSONObject("sectionProcedure");
                                    if (sectionstepresult.has("solveprocedure")) {
                                        sectionstepjson.put("solveprocedure", processjson.getJSONObject("procedure"));
                                    }
                                    // Without a stored result a placeholder stepresult with a null
                                    // step list is added, so getAppMap still stores an entry for
                                    // the question.
                                    if (!sectionstepresult.has("stepresult") && !sectionstepresult.has("answerresult")) {
                                        JSONObject logic = new JSONObject();
                                        logic.put("cause", "");
                                        logic.put("userstepresult", JSONObject.NULL);
                                        sectionstepjson.put("stepresult", logic);
                                    }
                                    if (sectionstepjson != null && sectionstepjson.length() > 0) {
                                        getAppMap(sectionstepjson);
                                    }
                                    if (processjson != null) {
                                        getProcessMap(processjson);
                                    }
                                    // The entry is wrapped as suitejson key "0", the same shape a
                                    // live final result has.
                                    JSONObject suite_sectionjson = new JSONObject();
                                    suite_sectionjson.put("sectionindex", index);
                                    suite_sectionjson.put("sectionjson", sectionJson);
                                    suitejson = new JSONObject();
                                    suitejson.put("0", suite_sectionjson);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Stores an empty correction result for the question and replaces error_msg with a map holding
     * only this question's message. An unknown match result stores null.
     */
    final void disposeNoneData(int which, String matchResult) {
        try {
            allAppJson.put(String.valueOf(which), new JSONObject());
            makeOnesPageData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String cause = null;
        error_msg = new HashMap<>();
        switch (matchResult) {
            case "DOUBT_VISION_RESULT_ERROR":
                cause = "图片识别失败,请重试";
                break;
            case "ERROR_NOANSWER":
                cause = "题目未作答";
                break;
            case "DOUBT_CORRECT_STEP_ERROR":
                cause = "批改失败：题目理解失败，请更换题目进行检查";
                break;
            case "DOUBT_NOSUPPORT":
                cause = "批改失败，请更换题目进行检查";
                break;
        }
        error_msg.put(which, cause);
    }

    /**
     * Like disposeNoneData, but for DOUBT_NOSUPPORT the message depends on the last "---" part of
     * errorCause. For example, "a---Interpreter error" yields the reasoning-failure message, and
     * an empty or missing cause gives null. Other unknown codes give null too.
     */
    final void disposeError(int which, JSONObject object, String matchResult) {
        int errorcode = -1;
        try {
            allAppJson.put(String.valueOf(which), new JSONObject());
            makeOnesPageData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String cause = null, c1 = null;
        try {
            cause = object.getString("errorCause");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        error_msg = new HashMap<>();
        switch (matchResult) {
            case "DOUBT_VISION_RESULT_ERROR":
                errorcode = 1;
                break;
            case "ERROR_NOANSWER":
                errorcode = 0;
                break;
            case "DOUBT_CORRECT_STEP_ERROR":
                errorcode = 3;
                break;
            case "DOUBT_NOSUPPORT":
                errorcode = 2;
                break;
        }
        switch (errorcode) {
            case 0:
                cause = "题目未作答";
                break;
            case 1:
                cause = "图片识别失败,请重试";
                break;
            case 2:
                if (cause != null && !cause.isEmpty()) {
                    String[] t = cause.toLowerCase().split("---");
                    c1 = t[t.length - 1];

                    if (c1.indexOf("mku") >= 0 || c1.indexOf("理解") >= 0) {
                        cause = "批改失败：题目理解失败，请更换题目进行检查";
                    } else if (c1.indexOf("interpreter") >= 0 || c1.indexOf("推理") >= 0) {
                        cause = "批改失败：题目推理失败，请更换题目进行检查";
                    } else if (c1.indexOf("cip") >= 0 || c1.indexOf("过程") >= 0) {
                        cause = "数据库请求失败，请重试";
                    } else {
                        cause = "批改失败，请更换题目进行检查";
                    }
                } else {
                    cause = null;
                }
                break;
            case 3:
                cause = "批改失败：题目理解失败，请更换题目进行检查";
                break;
            default:
                cause = null;
                break;
        }
        error_msg.put(which, cause);
    }

    /**
     * Paints the history sections held in drawOKERROR on the whole-page image. With thisPage
     * filled, only sections whose index is on this page are painted; otherwise only sections with
     * a non-empty location are. On any exception the unmarked image is returned.
     */
    public String makedrawOKERROR(JSONArray array) {
        try {
            List<JSONArray> locs = new ArrayList<>();
            List<String> matchs = new ArrayList<>();
            for (int t = 0; t < array.length(); t++) {
                JSONObject acjson = array.getJSONObject(t);
                if (acjson.has("sectionindex")) {
                    if (thisPage != null && thisPage.size() > 0) {
                        if (thisPage.contains(array.getJSONObject(t).getInt("sectionindex"))) {
                            locs.add(acjson.getJSONArray("sectionloc"));
                            matchs.add(acjson.getString("matchresult"));
                        }
                    } else if (acjson.has("sectionloc") && acjson.getJSONArray("sectionloc") != null && acjson.getJSONArray("sectionloc").length() > 0) {
                        locs.add(acjson.getJSONArray("sectionloc"));
                        matchs.add(acjson.getString("matchresult"));
                    }
                }
            }
            DrawCorrectResult resultDarw = new DrawCorrectResult(context);
            String issues = resultDarw.drawAllOkAndERROR(locs, matchs, initial_imagePath);
            return issues;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return initial_imagePath;
    }

    /**
     * Resets all three tabs to unselected; callers then select one tab.
     */
    final void togrey() {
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

    ImageView red_point_1, red_point_2, red_point_3;
    private RelativeLayout label_dialog_confirm;

    /**
     * Clears every selector group, then selects the first option of each and restores the default
     * label values.
     */
    private void loaderrorstate() {
        restore("mastery");
        restore("knowledgeModule");
        restore("errorSource");
        restore("errorReason");
        mastery = "较差";
        knowledgemodule = "综合";
        errorreason = "不限";
        errorsource = "不限";
        mastery_one.setSelected(true);
        mastery_one_text.setTextColor(getColor(R.color.textblue));
        knowledgeModule_one.setSelected(true);
        knowledgeModule_one_text.setTextColor(getColor(R.color.textblue));
        errorSource_one.setSelected(true);
        errorSource_one_text.setTextColor(getColor(R.color.textblue));
        errorReason_one_text.setTextColor(getColor(R.color.textblue));
        errorReason_one.setSelected(true);

    }

    /**
     * Unselects one label group, greys its texts and blanks its value. An unknown group name does
     * nothing.
     */
    final void restore(String string) {
        switch (string) {
            case "mastery": {
                mastery = "";
                mastery_one.setSelected(false);
                mastery_two.setSelected(false);
                mastery_three.setSelected(false);
                mastery_one_text.setTextColor(getColor(R.color.textblack3));
                mastery_two_text.setTextColor(getColor(R.color.textblack3));
                mastery_three_text.setTextColor(getColor(R.color.textblack3));
                break;
            }
            case "knowledgeModule": {
                knowledgemodule = "";
                knowledgeModule_one.setSelected(false);
                knowledgeModule_two.setSelected(false);
                knowledgeModule_three.setSelected(false);
                knowledgeModule_four.setSelected(false);
                knowledgeModule_five.setSelected(false);
                knowledgeModule_one_text.setTextColor(getColor(R.color.textblack3));
                knowledgeModule_two_text.setTextColor(getColor(R.color.textblack3));
                knowledgeModule_three_text.setTextColor(getColor(R.color.textblack3));
                knowledgeModule_four_text.setTextColor(getColor(R.color.textblack3));
                knowledgeModule_five_text.setTextColor(getColor(R.color.textblack3));
                break;
            }
            case "errorSource": {
                errorsource = "";
                errorSource_one.setSelected(false);
                errorSource_two.setSelected(false);
                errorSource_three.setSelected(false);
                errorSource_four.setSelected(false);
                errorSource_one_text.setTextColor(getColor(R.color.textblack3));
                errorSource_two_text.setTextColor(getColor(R.color.textblack3));
                errorSource_three_text.setTextColor(getColor(R.color.textblack3));
                errorSource_four_text.setTextColor(getColor(R.color.textblack3));
                break;
            }
            case "errorReason": {
                errorreason = "";
                errorReason_one.setSelected(false);
                errorReason_two.setSelected(false);
                errorReason_three.setSelected(false);
                errorReason_four.setSelected(false);
                errorReason_five.setSelected(false);
                errorReason_six.setSelected(false);
                errorReason_one_text.setTextColor(getColor(R.color.textblack3));
                errorReason_two_text.setTextColor(getColor(R.color.textblack3));
                errorReason_three_text.setTextColor(getColor(R.color.textblack3));
                errorReason_four_text.setTextColor(getColor(R.color.textblack3));
                errorReason_five_text.setTextColor(getColor(R.color.textblack3));
                errorReason_six_text.setTextColor(getColor(R.color.textblack3));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Wraps a question's user steps as {sectionloc, stepresult: {userstepresult}, sectionindex}.
     * It returns null when the source has no "userstepresult".
     */
    final JSONObject makeAppJson(JSONArray array, JSONObject superjson, int sectionindex) {
        JSONObject subjson = new JSONObject();
        try {
            if (array != null) {
                subjson.put("sectionloc", array);
            }
            if (!superjson.has("userstepresult")) {
                return null;
            }
            JSONArray jsonArray = superjson.getJSONArray("userstepresult");
            JSONObject logic = new JSONObject();
            logic.put("userstepresult", jsonArray);
            subjson.put("stepresult", logic);
            subjson.put("sectionindex", sectionindex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subjson;
    }

    /**
     * Draws the geometry figures of question `number` on the current page. With index -1 the
     * figures are drawn plain; otherwise step `index` of the question's first solve procedure is
     * highlighted. The geometry view is shown only when a geometry figure exists and the process
     * tab is selected.
     */
    final void drawGeometry(int number, int index) {
        boolean annotation = false;
        try {
            if (layoutJson.has("suites") && layoutJson.get("suites") != null) {
                JSONArray suite = layoutJson.getJSONArray("suites");
                if (suite.get(page_number) != null) {
                    JSONObject juans = suite.getJSONObject(page_number);
                    if (juans.has("sections") && juans.get("sections") != null) {
                        JSONArray sections = juans.getJSONArray("sections");
                        if (sections.length() > number) {
                            JSONObject shuat = sections.getJSONObject(number);
                            if (shuat.has("stem")) {
                                JSONObject stem = shuat.getJSONObject("stem");
                                if (stem.has("figure")) {
                                    JSONArray figure = stem.getJSONArray("figure");
                                    JSONArray array = new JSONArray();
                                    for (int o = 0; o < figure.length(); o++) {
                                        JSONObject beijing = figure.getJSONObject(o);
                                        // Only figures of type "geometry" are drawn; each is
                                        // passed with its content and location.
                                        if (beijing.has("type") && "geometry".equals(beijing.getString("type"))) {
                                            annotation = true;
                                            JSONObject json = new JSONObject();
                                            json.put("content", beijing.getJSONObject("content"));
                                            json.put("figureloc", beijing.getJSONArray("figureloc"));
                                            array.put(json);
                                        }
                                    }
                                    // Step `index` of the first procedure group, as returned by
                                    // UserAnswerGeometry; a missing process throws and is caught
                                    // below.
                                    JSONObject lineJson = index != -1
                                            ? new UserAnswerGeometry().wholesolveprocedure(allProcessJson.getJSONObject(String.valueOf(number))).getJSONArray(0).getJSONObject(index)
                                            : null;
                                    if (annotation) {
                                        final JSONArray answerjson = array;
                                        final JSONObject definite = lineJson;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (index != -1) {
                                                    geometryFragment.drawGeometry(answerjson, definite);
                                                } else {
                                                    geometryFragment.drawGeometry(answerjson);
                                                }
                                            }
                                        });
                                    } else {
                                        geometryView.setVisibility(View.GONE);
                                    }
                                } else {
                                    Log.e(TAG, "无几何图");
                                    geometryView.setVisibility(View.GONE);
                                }
                            } else {
                                Log.e(TAG, "不存在题干");
                                geometryView.setVisibility(View.GONE);
                            }
                        } else {
                            Log.e(TAG, "不存在该题");
                            geometryView.setVisibility(View.GONE);
                        }
                    } else {
                        geometryView.setVisibility(View.GONE);
                    }
                } else {
                    Log.e(TAG, "不存在该页");
                    geometryView.setVisibility(View.GONE);
                }
            } else {
                Log.e(TAG, "layoutjson不存在");
                geometryView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Applied after every path, so the view ends hidden unless the process tab shows a
        // geometry figure.
        if (annotation && arrow_3.getVisibility() == View.VISIBLE) {
            geometryView.setVisibility(View.VISIBLE);
        } else {
            geometryView.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights the steps of a question's first procedure one after another, two seconds apart,
     * on a worker thread. For example, 3 steps are drawn at 0, 2 and 4 seconds. No second
     * animation starts while geometryThread is set; showProcess interrupts and clears it, which
     * ends the loop at its next sleep.
     */
    final void drawHighligtGeometry(int number) {
        UserAnswerGeometry geometry = new UserAnswerGeometry();
        try {
            if (allProcessJson.has(String.valueOf(number))) {
                JSONArray solveprocedure = geometry.wholesolveprocedure(allProcessJson.getJSONObject(String.valueOf(number)));
                if (geometryThread == null && solveprocedure.length() > 0) {
                    geometryThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (int t = 0; t < solveprocedure.getJSONArray(0).length(); t++) {
                                    final int get = t;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawGeometry(number, get);
                                        }
                                    });
                                    Thread.sleep(2 * 1000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    geometryThread.start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the fragment manager and whole-page fragment, then opens the camera with flag "2" and
     * finishes this activity.
     */
    public void gotoPhoto() {
        fragmentManager = null;
        wholePageView.onDestroy();
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("flag", "2");
        startActivity(intent);
        finish();
    }

    /**
     * Callable from any thread; the toast is posted to the UI thread.
     */
    public void popupWindow(final String content) {
        runOnUiThread(() -> Toast.makeText(getBaseContext(), content, Toast.LENGTH_SHORT).show());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the exit dialog. The superclass is not called, so this activity does
        // not close directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog();
        }
        return false;
    }

    private void gotoGuide() {
        runOnUiThread(() -> white_frame_text.setText("错题深入学"));
    }


    /**
     * "number" switches to a local question index and keeps the question list highlight in step;
     * "kg" opens the knowledge map for a URI.
     */
    @Override
    public void sendMessage(String type, JSONObject jsonObject) {
        switch (type) {
            case "number":
                try {
                    int sign = jsonObject.getInt("number");//切换题目
                    // The list adapter exists only after hlist ran, which happens for two or more
                    // questions.
                    if (question_number_all > 1) {
                        perpareHListAdapter.setPosition(sign);
                        perpareHListAdapter.notifyDataSetChanged();
                    }
                    showProcess(sign);//过程界面切换
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "kg":
                try {
                    String kguri = jsonObject.getString("uri");
                    loadMapByKguri(kguri);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "guide":
                // A step of the process graph offers guided study of this question.
                gotoGuide();
                break;
        }
    }

    /**
     * Asks the server on a worker thread where the knowledge point sits in the personal map. A
     * reply with a "message" is shown as a toast, and non-empty content opens the map activity
     * with that content. Network failures are only logged.
     */
    public void loadMapByKguri(String kguri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    JSONObject content = new JSONObject();
                    content.put("superioruri", kguri);
                    content.put("subcmd", "personalKnoOrderInfo");
                    JSONObject appMsg = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalStudent", "", content);
                    String url = "/app/mathAppCenterApi" + "?userid=" + UserCommon.getUserId(context);
                    HttpCommunication.postBody(url, appMsg.toString(), new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            Log.e(KeyboardFragment.TAG, "网络出现异常!");
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            String result = response.body().string();
                            try {
                                JSONObject object = new JSONObject(result);
                                // With org.json, JSONObject.NULL.equals(null) is true, so a JSON
                                // null content is treated as absent.
                                if (object.has("resultcode") && object.getInt("resultcode") == 200 && !object.get("content").equals(null)) {
                                    JSONObject content = object.getJSONObject("content");
                                    if (content.has("message")) {
                                        popupWindow(content.getString("message"));
                                    } else if (content != null && content.length() > 0) {
                                        // The map type is blanked before the map activity starts.
                                        AndroidConfig.AtlasType = "";//在最初我们先把值设为空,
                                        Intent intent = new Intent(context, MainAtlasActivity.class);
                                        intent.putExtra("kgcontent", content.toString());
                                        startActivity(intent);
                                    } else {
                                        popupWindow("根据该知识点获取图谱位置失败!");
                                    }
                                } else if (object.has("resultcode") && object.getInt("resultcode") != 200 && object.has("resultMsg")) {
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
     * Only tourist accounts ask the server for their remaining uses. touristNum is set when a 200
     * reply arrives and stays unchanged on failure.
     */
    private void getTouristNum() {
        if (UserCommon.getIsTourist(context)){
        new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject array = new JSONObject();
                        array.put("cmd", "userInfo");
                        array.put("type", "getUserTouristNum");
                        array.put("userid", UserCommon.getUserId(context));
                        JSONObject appMsg = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", array);
                        HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), appMsg.toString(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e("获取用户次数失败","");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String string = response.body().string();
                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    if ((jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode")))) {
                                        JSONObject content = jsonObject.getJSONObject("content");
                                        touristNum = content.getInt("data");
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
    }
}
