/*
 * Runs the answer-checking screen: it takes the first cropped camera photo, or a record opened
 * from history or the error book, gets it recognized and corrected by the server, and shows the
 * layout, each question's solving process and any geometry figure. For a live photo,
 * subscribeSocket encodes the image, opens the static SocketCommunication and sends the
 * recognition request. Replies come back as EventBus WebSocketEvents to onMessageEvent, which runs
 * errorMessage first and then routes by content key to disposeLayout, getProcessMap,
 * disPoseMapData and socketFinish. Those methods share layoutJson, layout_topics, processMap,
 * layoutFinishMap and error_msg, all keyed by question index, plus question_number for the
 * question on screen. Re-correction runs correctExercise, which replaces the connection and
 * resends the edited layout through correctSendReq, while history and error-book entries fetch
 * their data by HTTP and hand it to callback classes.
 */
package com.ralvirix.review.solve;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.ralvirix.processviewfragment.SolveProcessViewFragment;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.MainAtlasActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.InitFragment;
import com.ralvirix.review.coreView.MyBottomSheetBehavior;
import com.ralvirix.review.coreView.ViewMethod;
import com.ralvirix.review.coreView.WholePageFragment;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.error.ErrorBookActivity;
import com.ralvirix.review.history.HistoryActivity;
import com.ralvirix.review.selfStart.CrashHandler;
import com.ralvirix.review.user.prepare.method.PrepareHListAdapter;
import com.bumptech.glide.Glide;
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

import static android.content.ContentValues.TAG;

/**
 * Implements SendMessageCommunitor so child views can call sendMessage with "number" to switch
 * question or with "kg" to open the knowledge graph for a uri.
 */
public class SolveWebSocket extends AppCompatActivity implements SendMessageCommunitor {
    private RelativeLayout all;
    HorizontalListView horizontalList;
    TextView allappjson_text;//识别结果数据
    private Dialog dialog;
    /**
     * Filled in asynchronously by the HTTP callback in getTouristNum and left at 0 for
     * non-tourists or before a reply; showBackDialog compares touristNum - 1 against zero to pick
     * the next screen.
     */
    int touristNum;
    /**
     * Fetched while the object is being constructed, before onCreate; gotoPhoto sets it to null
     * just before the activity finishes.
     */
    private FragmentManager fragmentManager = getFragmentManager();
    /**
     * The fragment objects are created once per activity instance; subscribeSocket, histroy and
     * getOneError attach them through initFragment with this fragmentManager.
     */
    private final InitFragment initFragment = new InitFragment();
    final WholePageFragment wholePageView = new WholePageFragment();
    final SolveProcessViewFragment processView = new SolveProcessViewFragment();
    final IdentifyFragment identifyView = new IdentifyFragment();
    final ViewMethod viewMethod = new ViewMethod();
    private RelativeLayout control_btn;//“再拍一张”控件
    Context context;
    String warning_text = "";//错误消息内容
    private RelativeLayout again_photo,warning;//“下一张”按钮
    //启动时先向服务器发的图片的base64编码，用于验证是否导入正确图片
    String initial_imagePath = "";

    //相关页面控件
    RelativeLayout back;
    TextView lastbtn_text;
    RelativeLayout lastbtn;

    RelativeLayout correctdialog;
    RelativeLayout dialog_label_other;
    View label_dialog,   warndialog,  processDialog;
    RelativeLayout  identifyView1,  processView1;


    //错题集标签
    RelativeLayout mastery_one;
    RelativeLayout mastery_two;
    RelativeLayout  mastery_three;
    RelativeLayout knowledgeModule_one;
    RelativeLayout knowledgeModule_two;
    RelativeLayout knowledgeModule_three;
    RelativeLayout knowledgeModule_four;
    RelativeLayout knowledgeModule_five;
    RelativeLayout errorSource_one;
    RelativeLayout  errorSource_two;
    RelativeLayout errorSource_three;
    RelativeLayout errorSource_four;
    RelativeLayout errorReason_one;
    RelativeLayout errorReason_two;
    RelativeLayout errorReason_three;
    RelativeLayout errorReason_four;
    RelativeLayout errorReason_five;
    RelativeLayout errorReason_six;
    TextView mastery_one_text;
    TextView  mastery_two_text;
    TextView  mastery_three_text;
    TextView knowledgeModule_one_text;
    TextView knowledgeModule_two_text;
    TextView  knowledgeModule_three_text;
    TextView  knowledgeModule_four_text;
    TextView   knowledgeModule_five_text;
    TextView errorSource_one_text;
    TextView  errorSource_two_text;
    TextView    errorSource_three_text;
    TextView errorSource_four_text;
    TextView    errorReason_one_text;
    TextView   errorReason_two_text;
    TextView  errorReason_three_text;
    TextView  errorReason_four_text;
    TextView  errorReason_five_text;
    TextView    errorReason_six_text;




    private RelativeLayout slicer;//排除底部高度

    //底部抽屉
    private RelativeLayout bottom_sheet;
    private MyBottomSheetBehavior<RelativeLayout> behavior;

    RelativeLayout gotoError;
    /**
     * Static and volatile because it is replaced from several threads: subscribeSocket and
     * correctExercise create a new instance, and closeWebsocket closes it and sets it to null, so
     * every sender checks it for null before use.
     */
    public static volatile SocketCommunication socketCommunication;
    /**
     * Set from the intent's "suitesessionid" extra when the screen is opened from history or the
     * error book.
     */
    public static String uuid;//错题本uuid
    private PrepareHListAdapter perpareHListAdapter;
    /**
     * Points at the most recently created instance; onCreate assigns it.
     */
    public static Activity solveactivity;

    //获取sessionid用
    String userId;
    String sessionid = "";


    //卷子拍照批改
    private JSONObject suitejson;
    /**
     * Only set by its initializer in this class; while it is true, getProcessMap keeps the first
     * process stored per question, errorMessage sizes its suitejson loop by question_number_all,
     * and errorDialogShow leaves correctdialog hidden.
     */
    private boolean correctAgain=true;//再次批改用
    /**
     * When true, layout replies are merged into layout_topics instead of replacing it, the
     * suitejson branch skips per-question process extraction, and error replies hide correctdialog
     * and lastbtn.
     */
    boolean correctAgain2=false;   //从错题本查看返回的重新批改
    private boolean keyboard=false;  //判断键盘是否收起
    private boolean isfinish=false; //判断是否完成数据传输
    /**
     * The first reconnect notice starts a 20-second timeout thread and sets this to false, so
     * later notices are ignored; it is also cleared once a suitejson result arrives.
     */
    private boolean reconnection=true;//判断手机断网后的自动重连

    // 判断是否是从错题本/历史记录进入的批改
    private boolean history_mark = false;

    //获取base64图片路径
    String originalImg = "";
    //获取识别的布局（题目属性）
    int question_number_all;  //题目个数
    /**
     * Index of the question on screen; only showProcess changes it, and the UI refreshes in
     * getProcessMap, disposeLayout and disPoseMapData read it to decide what to redraw.
     */
    int question_number = 0;   //当前题目


    /**
     * Counts heartbeat confirmations since the last JSON reply; a JSON reply or correctExercise
     * sets it to 0, and -1 stops the counting; reaching 36 closes the socket.
     */
    private int sign_connection = 1;//心跳计时

    //存错题本提交的数据
    EditText identity_card;
    EditText name;


    /**
     * Number of sections in the layout of a re-correction reply; errorMessage uses it as the
     * suitejson loop bound when correctAgain is false.
     */
    private int correct_question_number_all = 0; //再次批改的题目个数
    //存布局数据（题目属性）
    JSONArray layout_topics = null;


    //存裁剪的图片的本地路径
    Map<Integer,String> cutimagepath =new HashMap<>();
    ClipboardManager cm = null;
    JSONArray adderrorList = new JSONArray();//重新批改组装题目属性用


    //判断题目是否有布局数据，有题目属性数据
    Map<Integer, Boolean> layoutFinishMap = new HashMap<>();

    //按题目序号存放作答过程数据
    Map<Integer,JSONObject> processMap =new HashMap<>();
    //存放错误原因和错误类型
    private Map<Integer,String> error_msg = new HashMap<>();

    private String correctType = "correctAnswer";

    //存放题干和题干作答过程
    JSONArray stemProcedureJson = new JSONArray();
    // 再次批改的记录对象
    JSONObject history_again_correct = new JSONObject();
    //画出对错的图片
    private JSONArray drawOKERROR = new JSONArray();
    // layout数据
    JSONObject layoutJson = new JSONObject();

    /**
     * Set once by drawHighligtGeometry; that method only starts a step animation while this is
     * still null.
     */
    Thread geometryThread= null;

    //获取标签
    String mastery = "较差";
    /**
     * Default tag values; loaderrorstate restores these four strings and the matching first-option
     * selection.
     */
    String knowledgemodule = "综合";
    String errorreason = "不限";
    String errorsource = "不限";
    ImageView error_book;
    /**
     * Set true by disposeLayout so the layout of one connection is processed only once;
     * correctExercise sets it back to false before resending.
     */
    private boolean getLayout=false;   //是否获得题目列表

    //重连等待线程
    Thread mThread = null;

    /**
     * gifWidth is the screen width and gifHeight is derived from it in initview; every Glide load
     * of the loading animation uses both.
     */
    float gifWidth ;
    float gifHeight;
    ImageView loadImg;
    LinearLayout loading;

    //题目列表滚动
    RelativeLayout title_1;
    RelativeLayout title_3;
    RelativeLayout arrow_1;
    RelativeLayout arrow_3;
    TextView text_1;
    TextView text_3;
    ImageView red_point_1;
    ImageView red_point_3;

    /**
     * Indices of questions the user has opened through showProcess; their red dots stay hidden,
     * and correctExercise empties the set.
     */
    private Set<Integer> question_click =new HashSet<>(0);//存放点击题目

    /**
     * 1.启动线程获取识别结果：布局
     * 2.根据识别结果生成编辑界面
     * 3.获取数据的信号,点击编辑页面的再拍一张重新连接socket
     * 4.发送编辑更改后的数据
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去掉输入框占不全屏
        Window window = getWindow();
        // Window features have to be requested before setContentView, so this and the fullscreen
        // flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // The base context, not the activity, is what Glide, toasts, SocketCommunication.init in
        // correctExercise and the HTTP helpers receive.
        context = this.getBaseContext();
        solveactivity = this;

        ActivityUtils.hideNavKey(getWindow());
        setContentView(R.layout.activity_solve);
        AjLatexMath.init(context);
        CrashHandler.getInstance().init(SolveWebSocket.this);
        // Registered before any socket is opened so onMessageEvent sees every reply; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        // Must run before loaderrorstate and the history branches, which use the views it looks
        // up.
        initview();

        // When the soft keyboard closes, keyboardShow adds a layout listener that reads edits back
        // from identifyView.
        KeyboardStateObserver.getKeyboardStateObserver(SolveWebSocket.this).
                setKeyboardVisibilityListener(new KeyboardStateObserver.OnKeyboardVisibilityListener() {
                    @Override
                    public void onKeyboardShow() {

                    }

                    @Override
                    public void onKeyboardHide() {
                        //执行键盘收起后的操作
                        keyboardShow();

                    }
                });
        // Resets the four error-book tag groups to their default first option.
        loaderrorstate();
        // Any "mark" extra marks this as a stored record; only "history" and "errorbook" start a
        // data fetch.
        if(getIntent().hasExtra("mark")){
            //从历史记录或错题本进入
            history_mark = true;
            if ("history".equals(getIntent().getStringExtra("mark"))) {
                //从历史记录进入
                histroy();
            } else if ("errorbook".equals(getIntent().getStringExtra("mark"))) {
                //从错题本进入
                runOnUiThread(() -> error_book.setVisibility(View.GONE));     //从错题本进入则禁用去纠错本操作
                getOneError();
            }
         }
        cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Runs after the history branch so history_mark is already set and no socket is opened for
        // a stored record.
        subscribeSocket();
        // Runs on every entry; non-tourists make no request.
        getTouristNum();
        // Registered with ActivityCollector after the screen is fully set up.
        ActivityCollector.addActivity(SolveWebSocket.this);
    }

    /**
     * 得到base64图片和启动socket
     */
    private void subscribeSocket(){
        // Only the first cropped bitmap is used; with an empty list nothing below runs, so no
        // fragment is attached here.
        List<Bitmap> bitmapList = CameraImage.getCrop2Bitmap();
        if(bitmapList.size()>0){
            Bitmap bitmap = bitmapList.get(0);
            bitmap = viewMethod.makePhone(bitmap);
            String base64_String = Base64Tools.bitmapToBase64(bitmap);
            // Newline characters are stripped so the base64 text is one line before it is stored
            // and sent.
            base64_String = base64_String.replaceAll("\\n","");
            // Kept for later: disposeLayout decodes it again to crop each question, and
            // makedrawOKERROR draws the results on it.
            initial_imagePath = base64_String;
            if(!history_mark){
                // A new connection is made only for a live photo; the user id is read back after
                // init and processMap is emptied before the recognition request goes out.
                socketCommunication = new SocketCommunication();

                socketCommunication.init(SolveWebSocket.this);
                userId = socketCommunication.getUserid();
                processMap=new HashMap<>();
                viewMethod.recognitionSolve(base64_String,socketCommunication);
            }
            //初始化所有的Fragments
            initFragment.initWholePageFragment(base64_String,fragmentManager,wholePageView);
            // The geometry fragment gets null data here; drawGeometry fills it once a layout with
            // a geometry figure is known.
            initFragment.initGeometryFragment(null,fragmentManager,geometryFragment,R.id.geometryView);
            initFragment.initSolveProcessFragment(fragmentManager,processView);
            initFragment.initVisionFragment(null,null, true,fragmentManager,identifyView, getSupportFragmentManager());

        }
    }




    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super drops everything super saved, fragment state included, so a
        // recreated activity gets an empty bundle.
        outState.clear();
    }


    /**
     * 数据传输，通过线程设置 initial_imagePath 的值为传图片的 base64 编码值，用于验证是否是正确传入的图片
     *
     * @param imagePath 传入的图片
     */
    final void loadImg(String imagePath) {
        // Local files are decoded and the longer side is capped at 1500 pixels with the aspect
        // ratio kept; for example 3000x2000 becomes 1500x1000 (2000*1500/3000), and 2000x4000
        // becomes 750x1500.
        if (imagePath.startsWith("/sdcard/") || imagePath.startsWith("/storage/")) {
            Bitmap vBitmap = BitmapFactory.decodeFile(imagePath);
            if (vBitmap.getWidth() > 1500 || vBitmap.getHeight() > 1500) {
                if (vBitmap.getWidth() > vBitmap.getHeight()) {
                    vBitmap = Bitmap.createScaledBitmap(vBitmap, 1500, (vBitmap.getHeight() * 1500 / vBitmap.getWidth()), true);
                } else {
                    vBitmap = Bitmap.createScaledBitmap(vBitmap, (vBitmap.getWidth() * 1500 / vBitmap.getHeight()), 1500, true);
                }
            }
            initial_imagePath = Base64Tools.bitmapToBase64(vBitmap);
        } else if (imagePath.startsWith("http")) {
            // The download runs on its own thread, but futureTask.get below blocks the caller
            // until it ends; any exception inside makes the task return false.
            FutureTask<Boolean> futureTask = new FutureTask<>(() -> {
                Bitmap bitmap;
                try {
                    URL url = new URL(imagePath);
                    HttpURLConnection httpURLConnection =(HttpURLConnection) url.openConnection();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.connect();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                initial_imagePath = Base64Tools.bitmapToBase64(bitmap);
                return true;
            });
            // Exceptions from get are only logged, leaving result false.
            new Thread(futureTask).start();
            boolean result = false;
            try {
                result = futureTask.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            // A failed download shows a toast; initial_imagePath keeps its previous value in that
            // case.
            if (!result) {
                popupWindow("无法加载图片");
            }
        }
    }

    //初始化控件
    private void initview(){
        // Looks up the views and wires them to the shared onClickListener; loadDrawer at the end
        // needs bottom_sheet to be found first.
        all = findViewById(R.id.all);//事件界面

        //解决实体手机padding不吃状态栏
        all.setPadding(0, ActivityUtils.getStatusBarHeight(getResources()), 0, 0);
        // identifyView1 and processView1 are the recognition and process panels; the tab logic
        // shows one and hides the other.
        identifyView1 = findViewById(R.id.identifyView1);
        processView1 = findViewById(R.id.processView1);
        back= findViewById(R.id.back);
        // onClickListener is a field initialized during construction, before onCreate, so it is
        // already non-null when these listeners are set.
        back.setOnClickListener(onClickListener);



        lastbtn_text= findViewById(R.id.lastbtn_text);
        loading = findViewById(R.id.loading);
        loadImg=  findViewById(R.id.loadImg);
        gifWidth = DisplayUtils.getScreenWidth(context);
        // The height follows gif_correct's aspect ratio; for example a 1080-pixel-wide screen and
        // a 400x300 drawable give 1080*300/400 = 810.
        gifHeight = gifWidth*getDrawable(R.drawable.gif_correct).getIntrinsicHeight()/getDrawable(R.drawable.gif_correct).getIntrinsicWidth();
        Glide.with(context).asGif().override((int) gifWidth, (int) gifHeight).load(R.drawable.gif_recogn).into(loadImg);
        allappjson_text = findViewById(R.id.allappjson_text);
        allappjson_text.setOnClickListener(onClickListener);
        again_photo= findViewById(R.id.again_photo);
        again_photo.setOnClickListener(onClickListener);
        label_dialog =  findViewById(R.id.label_dialog);
        error_book= findViewById(R.id.error_book);
        error_book.setOnClickListener(onClickListener);
        control_btn= findViewById(R.id.control_btn);
        control_btn.setOnClickListener(onClickListener);
        lastbtn= findViewById(R.id.lastbtn);
        // Hidden until a suitejson result arrives, or until a heartbeat timeout during
        // re-correction.
        lastbtn.setVisibility(View.GONE);
        warndialog =  findViewById(R.id.warndialog); //导图弹框
        processDialog =  findViewById(R.id.processDialog); //作答弹框
        correctdialog = findViewById(R.id.correctdialog);
        // Stops parent views from intercepting touches on correctdialog.
        correctdialog.requestDisallowInterceptTouchEvent(true);    //禁止RelativeLayout的滑动事件
        correctdialog.setOnClickListener(onClickListener);

        bottom_sheet= findViewById(R.id.bottom_sheet);
        bottom_sheet.setOnClickListener(onClickListener);
        slicer= findViewById(R.id.slicer);
        horizontalList= findViewById(R.id.horizontalList);
        // Shown by hlist only when a layout has more than one question.
        horizontalList.setVisibility(View.GONE);
        //题目列表滚动
        red_point_1 = findViewById(R.id.red_point_1);
        red_point_3 = findViewById(R.id.red_point_3);
        arrow_1 = findViewById(R.id.arrow_1);
        arrow_3 = findViewById(R.id.arrow_3);
        text_1 = findViewById(R.id.text_1);
        text_3 = findViewById(R.id.text_3);
        title_1=findViewById(R.id.title_1);
        title_1.setOnClickListener(onClickListener);
        title_3=findViewById(R.id.title_3);
        title_3.setOnClickListener(onClickListener);
        // The first tab starts selected; elsewhere the arrow visibility serves as the tab state,
        // with arrow_1 visible meaning recognition and arrow_3 visible meaning process.
        text_1.setTextColor(getColor(R.color.white));
        title_1.setSelected(true);
        arrow_1.setVisibility(View.VISIBLE);
        //弹出窗口返回
        findViewById(R.id.warnback).setOnClickListener(onClickListener);
        warning = findViewById(R.id.warning);   //题目理解失败弹出框
        warning.setOnClickListener(onClickListener);
        warning.setVisibility(View.GONE);

        // Must follow the bottom_sheet lookup above.
        loadDrawer();

        // Hidden until drawGeometry finds a figure of type "geometry".
        geometryView= findViewById(R.id.geometryView);
        geometryView.setVisibility(View.GONE);

        //错题集提交
        identity_card= findViewById(R.id.identity_card);
        name= findViewById(R.id.name);
        gotoError=  findViewById(R.id.gotoError);
        gotoError.setOnClickListener(onClickListener);
        findViewById(R.id.exit).setOnClickListener(onClickListener);
        findViewById(R.id.label_dialog_confirm).setOnClickListener(onClickListener);

        dialog_label_other = findViewById(R.id.dialog_label_other);
        label_dialog = findViewById(R.id.label_dialog);
        dialog_label_other.setOnClickListener(onClickListener);

        //错题集标签
        mastery_one = findViewById(R.id.mastery_one);
        mastery_one_text = findViewById(R.id.mastery_one_text);

        // Each tag option uses the shared click listener; restore and loaderrorstate own their
        // selected state and text colour.
        mastery_one.setOnClickListener(onClickListener);
        mastery_two = findViewById(R.id.mastery_two);
        mastery_two_text = findViewById(R.id.mastery_two_text);

        mastery_two.setOnClickListener(onClickListener);
        mastery_three = findViewById(R.id.mastery_three);
        mastery_three_text = findViewById(R.id.mastery_three_text);

        mastery_three.setOnClickListener(onClickListener);

        knowledgeModule_one= findViewById(R.id.knowledgeModule_one);
        knowledgeModule_one_text=findViewById(R.id.knowledgeModule_one_text);

        knowledgeModule_one.setOnClickListener(onClickListener);
        knowledgeModule_two= findViewById(R.id.knowledgeModule_two);
        knowledgeModule_two_text =  findViewById(R.id.knowledgeModule_two_text);
        knowledgeModule_two.setOnClickListener(onClickListener);
        knowledgeModule_three= findViewById(R.id.knowledgeModule_three);
        knowledgeModule_three_text= findViewById(R.id.knowledgeModule_three_text);

        knowledgeModule_three.setOnClickListener(onClickListener);
        knowledgeModule_four= findViewById(R.id.knowledgeModule_four);
        knowledgeModule_four_text= findViewById(R.id.knowledgeModule_four_text);

        knowledgeModule_four.setOnClickListener(onClickListener);
        knowledgeModule_five= findViewById(R.id.knowledgeModule_five);
        knowledgeModule_five_text =  findViewById(R.id.knowledgeModule_five_text);
        knowledgeModule_five.setOnClickListener(onClickListener);


        errorSource_one= findViewById(R.id.errorSource_one);
        errorSource_one_text=findViewById(R.id.errorSource_one_text);

        errorSource_one.setOnClickListener(onClickListener);
        errorSource_two= findViewById(R.id.errorSource_two);
        errorSource_two_text= findViewById(R.id.errorSource_two_text);
        errorSource_two.setOnClickListener(onClickListener);
        errorSource_three= findViewById(R.id.errorSource_three);
        errorSource_three_text= findViewById(R.id.errorSource_three_text);

        errorSource_three.setOnClickListener(onClickListener);
        errorSource_four= findViewById(R.id.errorSource_four);
        errorSource_four_text= findViewById(R.id.errorSource_four_text);
        errorSource_four.setOnClickListener(onClickListener);

        errorReason_one= findViewById(R.id.errorReason_one);
        errorReason_one_text= findViewById(R.id.errorReason_one_text);

        errorReason_one.setOnClickListener(onClickListener);
        errorReason_two= findViewById(R.id.errorReason_two);
        errorReason_two_text= findViewById(R.id.errorReason_two_text);
        errorReason_two.setOnClickListener(onClickListener);
        errorReason_three= findViewById(R.id.errorReason_three);
        errorReason_three_text= findViewById(R.id.errorReason_three_text);
        errorReason_three.setOnClickListener(onClickListener);
        errorReason_four= findViewById(R.id.errorReason_four);
        errorReason_four_text= findViewById(R.id.errorReason_four_text);
        errorReason_four.setOnClickListener(onClickListener);
        errorReason_five= findViewById(R.id.errorReason_five);
        errorReason_five_text= findViewById(R.id.errorReason_five_text);

        errorReason_five.setOnClickListener(onClickListener);
        errorReason_six= findViewById(R.id.errorReason_six);
        errorReason_six_text= findViewById(R.id.errorReason_six_text);
        errorReason_six.setOnClickListener(onClickListener);
    }

    //底部抽屉模块
    private void loadDrawer(){
        // Binds the custom behaviour to the sheet and sets its resting height and state.
        behavior = MyBottomSheetBehavior.from(bottom_sheet);
        // The peek height is a quarter of the screen height; a 2400-pixel screen gives 600.
        int high_bottom_sheet = (int)( getResources().getDisplayMetrics().heightPixels*0.25);

        //默认高度
        behavior.setPeekHeight(high_bottom_sheet);
        // Starts in state code 6, the same code the callback below falls back to.
        behavior.setState(6);
        // The callback reacts only when newState is 2, picking the next state from finalTop_one;
        // onSlide does nothing.
        behavior.setBottomSheetCallback(new MyBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState , int finalTop_one) {
                if(newState == 2){
                    //finalTop_one Y轴 由上至下
                 if(finalTop_one<=0&&finalTop_one>0/4*3){
                     behavior.setState(4);
                 } else if(finalTop_one<=0/4*3&&finalTop_one>0/2){
                     behavior.setState(6);
                 }else if(finalTop_one<=0/2&&finalTop_one>0/4){
                     behavior.setState(6);
                 }else if(finalTop_one<=0/4){
                     behavior.setState(3);
                 }
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    //水平显示作答列表
    final void hlist(final int num) {
        // errorMessage calls this from EventBus's background thread, so the list and adapter are
        // set up on the UI thread.
        runOnUiThread(() -> {
            //问题后面显示点击拖拽框
            horizontalList.setVisibility(View.VISIBLE);
            slicer.setVisibility(View.VISIBLE);
            // A new adapter with num items replaces any earlier one; sendMessage only touches it
            // when question_number_all > 1, which is when it exists.
            perpareHListAdapter = new PrepareHListAdapter(context, num, "land_correct");
            horizontalList.setAdapter(perpareHListAdapter);
            horizontalList.setOnItemClickListener((parent, view, position, id) -> {
                // A tap shows cached or live data during re-correction, in a live session, or when
                // processMap already has the index; otherwise a stored record fetches that
                // question over HTTP.
                if (correctAgain2 || !history_mark || processMap.containsKey(position) ) {
                    showProcess(position);
                }else {
                getOtherHistory(position);
                }

                // The tapped item is highlighted either way, even before fetched data arrives.
                perpareHListAdapter.setPosition(position);
                perpareHListAdapter.notifyDataSetChanged();
            });
        });
    }

    //再次批改动作
    final void correctExercise(){
        //再拍一张获取ｔｏｕｒｉｓｔｎｕｍ
        getTouristNum();
        //重新建立连接
        closeWebsocket();
        // The old connection is closed first, so the static field never holds two open clients;
        // the new one is built from the base context.
        socketCommunication = new SocketCommunication();
        socketCommunication.init(context);
        //重置心跳包情况
        sign_connection=0;
        // Clearing isfinish re-enables send-failure dialogs and stops onWindowFocusChanged from
        // calling keyboardShow.
        isfinish = false;
        //设置解题过程无数据状态
        processView.NullData(false);
        // With ButtonClick false, disposeLayout and getProcessMap stop switching panels on their
        // own.
        ButtonClick=false;
        // The loading animation matches the open tab: the recognition GIF on tab 1, the question
        // GIF on tab 3.
        runOnUiThread(() -> {
            //再次批改按钮隐藏
            lastbtn.setVisibility(View.GONE);
            //获知arrow_1的位置     GONE=8,VISIBLE=0,INVISIBLE=4
            if (arrow_1.getVisibility()==0) {
                Glide.with(context).asGif().override((int) gifWidth, (int) gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            } else if (arrow_3.getVisibility()==0) {
                Glide.with(context).asGif().override((int) gifWidth, (int) gifHeight).load(R.drawable.gif_question).into(loadImg);
            }
            lastbtn_text.setText("再拍一张");
            loading.setVisibility(View.VISIBLE);
            red_point_1.setVisibility(View.GONE);
            red_point_3.setVisibility(View.GONE);
        });
        // Lets the next layoutjson reply be processed again.
        getLayout=false;
        // All red-dot history is reset, so every question can show new-data dots again.
        question_click =new HashSet<>();
        // The request goes out from its own thread; the tags are reset right after, without
        // waiting for it.
        correctSendReq();
        //重置错题标签
        loaderrorstate();
    }

    //发送再次批改请求
   private void correctSendReq() {
        // A background thread is needed because the send loop below can wait up to four seconds.
        new Thread(() -> {
            try {
                // Edited sections are copied by reparsing their JSON text so later edits in
                // identifyView do not change what is sent.
                JSONArray correctJson = identifyView.getCorrectJson();
                JSONArray correctJsonData = new JSONArray();
                // With no edits, correctJsonData stays empty and layoutJson is sent unchanged
                // apart from the fields added below.
                if (correctJson != null && correctJson.length() > 0) {
                    //组织题目属性，重新批改传入历史的题目属性的图片。
                    correctJsonData = new JSONArray(identifyView.getCorrectJson().toString());
                }

                // Entries that are null or the text "null" are skipped, so the original section
                // stays; for example edits [A, null, C] replace sections 0 and 2 only.
                for (int i = 0; i < correctJsonData.length(); i++) {
                    if (correctJsonData.get(i) != null) {
                        if (!"null".equals(correctJsonData.getString(i))) {
                            // Assumes layoutJson has suites[0].sections; if not, a JSONException
                            // ends the thread through the catch and nothing is sent.
                            layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections").put(i, correctJsonData.getJSONObject(i));
                        }
                    }
                }


                //清除作答过程数据集合
                processMap = new HashMap<>();

                // mku and subtypecmd are added to the layout each time a re-correction is sent.
                layoutJson.put("mku", true);

                layoutJson.put("subtypecmd", AndroidConfig.processType);

                // Each section's sectionindex is renumbered to its array position so reply indices
                // line up with layout_topics and processMap.
                int sectionIndex = layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections").length();
                for (int i = 0; i < sectionIndex; i++) {
                    layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections").getJSONObject(i).put("sectionindex",i);
                }
                // originalimgpath is only added when missing, so an existing value is kept.
                if (!layoutJson.has("originalimgpath")) {
                    layoutJson.put("originalimgpath", originalImg);
                }
                // 获取userId和sessionId
                userId = socketCommunication.getUserid();
                // Ids come from the new connection made in correctExercise.
                sessionid = socketCommunication.getUuid();
                JSONObject rootObj = MathMsgHeadUtils.createAppMsg(userId, sessionid, "CorrectExercise", "", layoutJson);
                // The loop polls without sleeping until the client is open, sending once and
                // stopping, or gives up after 4000 ms.
                long start=System.currentTimeMillis();
                do {
                    if (socketCommunication != null && socketCommunication.isWebClientOpen()) {
                            socketCommunication.sendReq(rootObj.toString());
                        break;
                    } else if(System.currentTimeMillis()-start>4*1000){
                        // The failure text is posted to EventBus so onMessageEvent shows the error
                        // dialog unless isfinish is already true.
                        EventBus.getDefault().post(new WebSocketEvent("消息发送失败"));
                        break;
                    }
                }while (true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // keyboardShow is only hooked up after a session has finished.
        super.onWindowFocusChanged(hasFocus);
        // Each call adds a listener through keyboardShow.
        if(isfinish)
        keyboardShow();

    }

    private void keyboardShow(){
        // Runs on every global layout pass and compares the visible frame with the decor view
        // height to tell whether the keyboard is open.
        all.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // For example a 2400-pixel decor view with a visible bottom of 1500 gives a difference
            // of 900, over the 100-pixel threshold, so the keyboard counts as open.
            int screenHeight = getWindow().getDecorView().getHeight();
            int heightDifference = screenHeight - r.bottom;
            // The keyboard flag makes the closing branch run once per opening instead of on every
            // later layout pass.
            if (heightDifference > 100) {
                keyboard = true;
            } else if(keyboard) {
                //键盘收起时调用的方法
                lastbtn_text.setText("再次解题");

                // Focus leaves the current question's edits, then the edited sections are read
                // back into layout_topics for the next re-correction.
                identifyView.clearEditsFocus(question_number);

                //获取指定下标的 editText
                layout_topics = identifyView.layout_topics;
                // Cleared so later layout passes without the keyboard do nothing.
                keyboard = false;
            }
        });
    }
    //处理socket消息
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(WebSocketEvent webSocketEvent) {
        // Called on an EventBus background thread for each socket event; plain text is checked for
        // send failure, reconnect and heartbeat, and anything shaped like a JSON object is parsed
        // and handled; every exception is only logged.
        String content = webSocketEvent.getMessage();
        try {
            // Send failures are ignored once isfinish is true.
            if ("消息发送失败".equals(content)&&!isfinish) {
                errorDialogShow(content);
            }else if ("开启重连".equals(content)){
                // Only the first reconnect notice acts: it shows a toast and starts a thread that
                // shows the error dialog after 20 seconds unless interrupted first.
                if(reconnection){
                    popupWindow("开启重连");
                    // A heartbeat or JSON reply interrupts this thread; interrupting the sleep
                    // throws, the catch logs it and no dialog appears.
                    mThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                sleep(20_000);
                                errorDialogShow("服务已断开，请重试");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    mThread.start();
                    reconnection = false;
                }
            }else {
                // Heartbeats count up while sign_connection is not -1; the field starts at 1, so a
                // first connection with no reply hits 36 after 35 heartbeats, and after any JSON
                // reply it takes 36.
                if ("心跳包检测WebSocket连接状态：已连接".equals(content) &&sign_connection!=-1) {
                    //判断socket连接状态
                    sign_connection+=1;//心跳计时
                    // A live heartbeat interrupts any pending reconnect timeout thread.
                    if(mThread!=null){
                        try{
                            mThread.interrupt();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                   Log.e(TAG, "心跳计时: " + sign_connection);
                    // At 36 the socket is closed, re-correction re-shows lastbtn, a dialog opens,
                    // and -1 stops further counting.
                    if (sign_connection == 36) {
                        closeWebsocket();
                        if(correctAgain2){
                            //再批
                            runOnUiThread(() ->lastbtn.setVisibility(View.VISIBLE));
                        }
                        errorDialogShow("服务器开小差了");
                        sign_connection=-1;
                    }
                } else {
                    // Only text that starts with "{" and ends with "}" is parsed; other text is
                    // dropped.
                    if (content.startsWith("{") && content.endsWith("}")) {
                        JSONObject res = new JSONObject(content);
                        // Any JSON reply resets the heartbeat count and cancels and clears the
                        // reconnect timeout thread.
                        sign_connection = 0;
                        if(mThread!=null){
                            try{
                                mThread.interrupt();
                                mThread=null;
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // Runs before the branches below so error_msg, layoutJson, layout_topics
                        // and question_number_all are already updated when disposeLayout and
                        // disPoseMapData read them.
                        errorMessage(res);
                        // A 200 reply is routed by the first matching content key in this else-if
                        // order; a reply holding both layoutjson and suitejson goes to the
                        // suitejson branch.
                        if (res.has("resultcode") && "200".equals(res.getString("resultcode")) && res.has("content")) {
                            JSONObject obj = res.getJSONObject("content");
                            // A reply's sessionid overrides the stored one used by later HTTP
                            // requests and the finish message.
                            if (res.has("sessionid")) {
                                sessionid = res.getString("sessionid");
                            }
                            // Replies with stemnum are taken without action, as are the
                            // visionjson/stemmkujson and answer or step-correction branches below;
                            // only the finish check after them still applies.
                            if(obj.has("stemnum")){

                            }else if (obj.has("layoutjson") && !obj.has("suitejson")) {
                                //布局数据不为空
                                if (obj.has("originalimgpath")) {
                                    //加载原图(降低返回标签找不到图片)
                                   originalImg =obj.getJSONArray("originalimgpath").getString(0);
                                   // The first original-image path is shown in the whole-page view
                                   // on the UI thread.
                                   runOnUiThread(() -> wholePageView.setUriText(originalImg));
                                }
                                //判断数据是否获得
                                if(!getLayout){
                                // Layout is processed only while getLayout is false, so a repeated
                                // layoutjson in the same connection is skipped.
                                JSONObject layout = obj.getJSONObject("layoutjson");
                                    disposeLayout(layout);
                                }
                            } else if (obj.has("visionjson") || obj.has("stemmkujson")) {

                            } else if (obj.has("sectionprocedurejson")) {
                                //解析作答过程数据
                                getProcessMap(obj.getJSONObject("sectionprocedurejson"));
                            } else if (obj.has("answermkujson") || obj.has("answercorrectjson") || obj.has("importstepmkujson") || obj.has("sectionstepcorrectjson")) {

                            } else if (obj.has("sectionjson") ) {
                                // A single sectionjson reply is stored the same way as a
                                // sectionprocedurejson reply.
                                getProcessMap(obj.getJSONObject("sectionjson"));
                            } else if (obj.has("suitejson")) {
                                // A suitejson result is the final answer for the connection: it
                                // stops reconnect handling, takes in the layout if still missing,
                                // stores processes, fills gaps, refreshes views and ends the
                                // socket.
                                reconnection = false;
                                // Kept in suitejson so the finish branch can turn it into
                                // warning_text.
                                suitejson =obj.getJSONObject("suitejson");
                                //判断数据是否获得
                                if(!getLayout){
                                    // The layoutjson inside a suitejson reply is used when no
                                    // separate layout reply came first.
                                    JSONObject layout = obj.getJSONObject("layoutjson");
                                    disposeLayout(layout);
                                }
                                // Per-question entries are read by keys "0", "1" and so on; a
                                // missing key throws JSONException, which the outer catch takes,
                                // skipping the remaining steps for this reply.
                                if(!correctAgain2) {
                                    for (int i = 0; i < question_number_all; i++) {
                                        if (suitejson.getJSONObject(String.valueOf(i)).has("sectionjson")) {
                                            getProcessMap(suitejson.getJSONObject(String.valueOf(i)).getJSONObject("sectionjson"));
                                        }
                                    }
                                }
                                //到这里存在没有批改过程的数据,需要第一次批改补充数据
                                //获取所有的答案属性数据
                                disPoseMapData(suitejson,question_number_all);
                                // The whole-page view is refreshed from the current layout_topics.
                                wholePageView.loadProfile(layout_topics);
                                runOnUiThread(() -> {
                                    //显示做完了
                                    lastbtn.setVisibility(View.VISIBLE);
                                    //第一次批改，更新中状态
                                    loading.setVisibility(View.GONE);
                                });
                                // Sends the finish message and closes the socket once the send
                                // succeeds.
                                socketFinish();
                            }
                            // A finish flag, in any 200 reply, lowers the tourist count, stops
                            // heartbeat counting and marks the session done.
                            if(obj.has("finish")){
                                // Always runs on finish; the error-book and history paths have no
                                // socket, so they never reach it.
                                viewMethod.reduceTouristNum(context);
                                sign_connection=-1;
                                isfinish = true;
                                // Stored records keep drawOKERROR's text; live sessions build the
                                // summary from suitejson if it arrived.
                                if(history_mark){
                                    warning_text = drawOKERROR.toString();
                                }else{
                                    if(suitejson!=null){
                                        warning_text = makeAllAppJson(suitejson);
                                    }

                                }
                            }
                        } else {
                            // An error in the resultcode form only acts when content has finish or
                            // the cause is the overload text; two known causes are swapped for
                            // friendlier text before the dialog is shown and the socket closed.
                            if (res.has("resultcode") && "500".equals(res.getString("resultcode"))) {
                                JSONObject resObj = res.getJSONObject("content");
                                String resultMsg = resObj.getString("cause");
                                // Reads content.cause, so a 500 reply without content or cause
                                // throws into the outer catch.
                                if (resObj.has("finish") || "当前访问量过大,请稍后再试!".equals(resultMsg)) {
                                    if(correctAgain2){
                                        //再批
                                        runOnUiThread(() -> {
                                            correctdialog.setVisibility(View.GONE);
                                            lastbtn.setVisibility(View.GONE);
                                        });
                                        }
                                    if ("当前题暂不支持,换个题试试吧!".equals(resultMsg) ) {
                                        resultMsg = "系统繁忙，请稍后再试!";
                                    } else if ("识别或layout解析数据为null".equals(resultMsg) ) {
                                        resultMsg = "无有效识别内容，请重新上传图片";
                                    }
                                    errorDialogShow(resultMsg);
                                    closeWebsocket();
                                }
                            } else if (res.has("resultCode") && "500".equals(res.getString("resultCode")) && res.has("resultMsg")) {
                                // The resultCode form always stops heartbeat counting, but only
                                // its two known messages show a dialog and close the socket.
                                sign_connection=-1;
                                if(correctAgain2){
                                    //再批
                                    runOnUiThread(() ->{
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
                                // Any other reply with content is treated as a failure: heartbeat
                                // counting stops, the buttons hide, and content.cause is shown
                                // before the socket closes.
                                sign_connection=-1;
                                runOnUiThread(() ->{
                                    correctdialog.setVisibility(View.GONE);
                                    lastbtn.setVisibility(View.GONE);
                                });
                                JSONObject obj = res.getJSONObject("content");
                                String resultMsg = obj.getString("cause");
                                errorDialogShow(resultMsg);
                                closeWebsocket();
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    //判断是否LAYOUT有无数据
    private void disposeLayout(JSONObject layout){
        // Set first so a second layout message in the same connection is skipped by the callers'
        // getLayout checks.
        getLayout=true;
        // Crops are made only once per activity, from the image kept in initial_imagePath.
        if(cutimagepath==null||cutimagepath.size()==0)
            getCutImg(layout,Base64Tools.stringToBitmap(initial_imagePath));
        // Every index below question_number_all, set by errorMessage just before, is marked as
        // having layout data, which turns off showProcess's recognition loading animation.
        for(int i =0;i<question_number_all;i++){
            layoutFinishMap.put(i,true);
        }
        //获得布局数据
        runOnUiThread(() -> {
            // The recognition view is refreshed for the current question; panels switch to
            // recognition only while ButtonClick is still true, that is before any user switch or
            // re-correction.
            identifyView.showVisionView(layout_topics,  question_number);
            if (ButtonClick) {
                loading.setVisibility(View.GONE);
                processView1.setVisibility(View.GONE);
                identifyView1.setVisibility(View.VISIBLE);
                //处理题目识别过程
                identifyView.switchImg(false);
                geometryView.setVisibility(View.GONE);
            }
            // On the process tab, a red dot on tab 1 signals that layout data came in.
            if (arrow_3.getVisibility()==View.VISIBLE) {
                red_point_1.setVisibility(View.VISIBLE);
            }
        });
    }

    //发送finish
    private void socketFinish(){
        try {
            // The message has userid, sessionid and content {msgtype: "finishtype", finish: true}.
            JSONObject root = new JSONObject();
            root.put("userid", userId);
            root.put("sessionid", sessionid);
            JSONObject msgBody = new JSONObject();
            msgBody.put("msgtype", "finishtype");
            msgBody.put("finish", true);
            root.put("content", msgBody);
            // Nothing is sent if the socket is already gone or closed.
            if (socketCommunication != null && socketCommunication.isWebClientOpen()) {
                // The connection is closed only when sendReq reports success.
                if(socketCommunication.sendReq(root.toString())){
                    closeWebsocket();
                    Log.e(TAG, "socketFinish: 完成标识断开连接");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //先处理全为空的答案
    private void disPoseMapData( JSONObject sectionjson ,int number) {
        try{
            // The argument is the whole suitejson object keyed "0" to number - 1; a missing key
            // throws JSONException, which the catch only logs, ending the loop.
            for(int i=0;i<number;i++){
                // Questions without solveprocedure, or without sectionjson, get a null entry, and
                // the process view is refreshed.
                JSONObject question = sectionjson.getJSONObject(String.valueOf(i)).optJSONObject("sectionjson");
                if(question == null || !question.has("solveprocedure")){
                    processMap.put(i,null);
                    //作答过程
                    runOnUiThread(() -> {
                        // The refresh reads processMap by question_number, not by i, so the
                        // question on screen is redrawn.
                        if(AndroidConfig.control)
                            processView.initProcess(processMap.get(question_number));
                        else if(arrow_3.getVisibility()==View.VISIBLE)
                            processDialog.setVisibility(View.VISIBLE);
                    });
                }
                // A key with a null value still answers containsKey true, so showProcess treats
                // the question as answered and hides the loading animation.
                if(!layoutFinishMap.containsKey(i)){
                    layoutFinishMap.put(i,null);
                }
                // Afterwards both maps hold every index below number, either with data or null.
                if(!processMap.containsKey(i)){
                    processMap.put(i,null);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //获得作答过程数据
    private void getProcessMap(JSONObject stemprocedurejson){
        try {
            // Only objects with both sectionindex and solveprocedure are stored; anything else has
            // its cause, if present, logged.
            if(stemprocedurejson.has("sectionindex")&&stemprocedurejson.has("solveprocedure")){
                //存在重新分析的批改数据，此时去掉原有缓存数据
                if(!processMap.containsKey(stemprocedurejson.getInt("sectionindex"))||!correctAgain){
                    // A process is stored when its index is new, or always when correctAgain is
                    // false; with correctAgain true, a second process for the same index is kept
                    // only after correctSendReq has emptied processMap.
                    processMap.put(stemprocedurejson.getInt("sectionindex"), stemprocedurejson.getJSONObject("solveprocedure"));
                    runOnUiThread(() -> {
                        // The UI work checks question_number, the question on screen, not the
                        // index just received.
                        if(processMap.containsKey(question_number)) {
                            // INVISIBLE arrows mean togrey was applied; only then does the process
                            // tab open automatically, while ButtonClick is true, or else tab 3
                            // gets a red dot.
                            if (arrow_3.getVisibility()==View.INVISIBLE) {
                                //导图
                                if(ButtonClick){

                                    // Resets both tabs, starts the step-by-step geometry
                                    // animation, then selects tab 3.
                                    togrey();//题目列表色彩标记
                                    drawHighligtGeometry(question_number);
                                    text_3.setTextColor(getColor(R.color.white));
                                    title_3.setSelected(true);
                                    arrow_3.setVisibility(View.VISIBLE);
                                    processView1.setVisibility(View.VISIBLE);
                                    identifyView1.setVisibility(View.GONE);
                                }else{
                                    // The user has taken control, so new data only raises tab 3's
                                    // red dot.
                                    red_point_3.setVisibility(View.VISIBLE);
                                }

                            }else{

                                // In the other arrow states the process panel is shown and the
                                // whole figure drawn without a step highlight.
                                processView1.setVisibility(View.VISIBLE);
                                drawGeometry(question_number,-1);
                            }

                            // AndroidConfig.control picks between drawing the process inline and
                            // raising processDialog when the process tab is open.
                            if(AndroidConfig.control)
                                processView.initProcess(processMap.get(question_number));
                            else if(arrow_3.getVisibility()==View.VISIBLE)
                                processDialog.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }else{
                if(stemprocedurejson.has("cause")){
                    Log.e(TAG, "getProcessMap: "+stemprocedurejson.getString("cause"));
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //返回图片并裁剪图片
    private void getCutImg(JSONObject layoutjson,Bitmap originalimage) {
        try {
            // The map is replaced by a new, empty one before filling.
            if(cutimagepath!=null){
                cutimagepath = new HashMap<>();
            }
            // Crops are made from each section's sectionloc on originalimage.
            if (layoutjson.has("suites")) {
                JSONArray suites = layoutjson.getJSONArray("suites");
                for (int i = 0; i < suites.length(); i++) {
                    JSONObject suiteData = suites.getJSONObject(i);
                    if (suiteData.has("sections")) {
                        JSONArray sections = suiteData.getJSONArray("sections");
                        for (int y = 0; y < sections.length(); y++) {
                            JSONArray loc = sections.getJSONObject(y).getJSONArray("sectionloc");
                            String pagepath = CutImage.cutImageByLoc(loc, originalimage);
                            // Keys are the section position within its suite, so with several
                            // suites a later suite's crop replaces an earlier one at the same
                            // position.
                            cutimagepath.put(y, pagepath);
                        }
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //点击再次批改保存相应的题目
    private void makeGuideJson(JSONObject appjson){
        // Builds a guide entry only for sections that have textkey; cellkey and lexerkey are
        // copied when present.
        JSONObject guide = new JSONObject();

        try {
            if(appjson.has("textkey")){
                if (appjson.has("cellkey")) {
                    guide.put("cellkey", appjson.getJSONObject("cellkey"));
                }
                if (appjson.has("lexerkey")) {
                    guide.put("lexerkey", appjson.getJSONObject("lexerkey"));
                }
                guide.put("textkey", appjson.getString("textkey"));

                // Takes the first procedure's question; if solveprocedure or procedures is
                // missing, a JSONException stops before the entry is stored.
                guide.put("questiontext",appjson.getJSONObject("solveprocedure").getJSONArray("procedures").getJSONObject(0).getString("question"));
                // The entry is placed at its sectionindex; org.json pads the array with nulls, so
                // index 3 in an empty array leaves 0 to 2 null.
                stemProcedureJson.put(appjson.getInt("sectionindex"),guide);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Runs first for every JSON reply: it takes layout data while getLayout is false, or turns a
     * suitejson result into one message per question in error_msg; a JSONException stops it and is
     * only logged.
     */
    private void errorMessage(JSONObject json){
        //所有识别结果数据处理
        try {
            // Both branches need resultcode and content; a reply in the resultCode form is skipped
            // here.
            if (json.has("resultcode") && json.has("content")) {
                JSONObject contentjson = json.getJSONObject("content");
                //获得所有布局数据
                if (contentjson.has("layoutjson")&&!getLayout) {
                    // The first correction replaces layoutJson and either copies the sections or
                    // merges them into layout_topics by sectionindex.
                    if (!correctAgain2) {
                        //获取布局中的题目属性
                        layoutJson = contentjson.getJSONObject("layoutjson");
                        // Only suites[0] is read.
                        if (layoutJson.has("suites")) {
                            JSONObject item_suites = layoutJson.getJSONArray("suites").getJSONObject(0);
                            if (item_suites.has("sections")) {
                                // An empty or null list gets a fresh copy, so later edits to
                                // layout_topics do not change layoutJson.
                                if (layout_topics == null||layout_topics.length()==0) {
                                    layout_topics = new JSONArray(item_suites.getJSONArray("sections").toString());
                                } else {
                                    // Each section is placed at its own sectionindex, replacing
                                    // any entry there and padding gaps with nulls.
                                    for (int i = 0; i < item_suites.getJSONArray("sections").length(); i++) {
                                        layout_topics.put(item_suites.getJSONArray("sections").getJSONObject(i).getInt("sectionindex"), item_suites.getJSONArray("sections").getJSONObject(i));
                                    }
                                }
                            }
                        }
                        // If no sections arrived and layout_topics is still null, this throws a
                        // NullPointerException that goes past this catch to onMessageEvent's.
                        question_number_all = layout_topics.length();
                        //多道题时显示题目列表
                        if (question_number_all > 1&&horizontalList.getVisibility()!=View.VISIBLE) {
                            // The list appears the first time a layout has two or more questions.
                            hlist(question_number_all);
                        }

                    } else {

                        // A re-correction layout replaces layoutJson and merges its sections into
                        // layout_topics by sectionindex; this needs layout_topics from the first
                        // pass.
                        layoutJson = contentjson.getJSONObject("layoutjson");
                        if (layoutJson.has("suites")) {
                            JSONObject item_suites = layoutJson.getJSONArray("suites").getJSONObject(0);
                            if (item_suites.has("sections")) {
                                for (int i = 0; i < item_suites.getJSONArray("sections").length(); i++) {
                                    layout_topics.put(item_suites.getJSONArray("sections").getJSONObject(i).getInt("sectionindex"), item_suites.getJSONArray("sections").getJSONObject(i));
                                }

                            }
                            // Counts only the resent sections; errorMessage uses it as the
                            // suitejson loop bound when correctAgain is false.
                            correct_question_number_all = item_suites.getJSONArray("sections").length();
                        }
                    }

                    // Each section with recognizeresult false gets the recognition-failure
                    // message; a missing recognizeresult throws JSONException and ends the loop.
                    for (int i = 0; i < layout_topics.length(); i++) {
                        //判断是否有对错
                        if (!layout_topics.getJSONObject(i).getBoolean("recognizeresult")&&i != -1) {
                            // Only failures are written here, so messages from earlier replies
                            // stay for the other indices.
                            error_msg.put(i, "图片识别失败,请重试");
                        }

                    }
                } else if (contentjson.has("suitejson")) {
                    // The loop bound comes from the first-pass count or the re-correction count;
                    // the key of each entry is its loop position.
                    int suiteSize = 0;
                    if (correctAgain)
                        suiteSize = question_number_all;
                    else
                        suiteSize = correct_question_number_all;

                    // Each entry has one of three shapes: sectionjson with matchresult inside,
                    // sectionjson holding a nested content, or a bare content from a direct error.
                    JSONObject suitesJson = contentjson.getJSONObject("suitejson");
                    for (int j = 0; j < suiteSize; j++) {
                        JSONObject sectionjson = null;
                        String matchresult = null;
                        int sectionindex = -1;
                        String cause = null;
                        // In every shape sectionindex is read from the object, so the stored
                        // message goes under the server's index, not the loop position.
                        if (suitesJson.getJSONObject(String.valueOf(j)).has("sectionjson")) {
                            //1.SF正常
                            sectionjson = contentjson.getJSONObject("suitejson").getJSONObject(String.valueOf(j)).getJSONObject("sectionjson");
                            sectionindex = sectionjson.getInt("sectionindex");
                            //判断识别结果
                            if (sectionjson.has("matchresult")) {
                                // cause is read only when matchresult is present.
                                matchresult = sectionjson.getString("matchresult");
                                if (sectionjson.has("cause")) {
                                    cause = sectionjson.getString("cause");
                                }
                            } else if (sectionjson.has("content")) {
                                // In the nested shape the index and result come from content and
                                // replace the outer sectionindex.
                                JSONObject sectionContent = sectionjson.getJSONObject("content");
                                sectionindex = sectionContent.getInt("sectionindex");
                                matchresult = sectionContent.getString("matchresult");
                                if (sectionContent.has("cause")) {
                                    cause = sectionContent.getString("cause");
                                }
                            }
                        } else if (suitesJson.getJSONObject(String.valueOf(j)).has("content")) {
                            //2.SF直接返回错误
                            sectionjson = suitesJson.getJSONObject(String.valueOf(j)).getJSONObject("content");
                            // A bare content without matchresult leaves matchresult null, so no
                            // message is set.
                            sectionindex = sectionjson.getInt("sectionindex");
                            //判断识别结果
                            if (sectionjson.has("matchresult")) {
                                matchresult = sectionjson.getString("matchresult");
                                if (sectionjson.has("cause")) {
                                    cause = sectionjson.getString("cause");
                                }
                            }

                        }
                        //获取错误原因和错误类型
                        int errorType = -1;
                        int errorReason = -1;
                        String resultReson = null;
                        // Null is turned into "" because switching on a null String throws; any
                        // code not listed leaves errorType at -1 and the message null.
                        switch (matchresult == null ? "" : matchresult) {
                            case "ERROR_NOANSWER":
                                errorType = 0;
                                break;
                            case "DOUBT_VISION_RESULT_ERROR":
                                errorType = 1;
                                break;
                            case "DOUBT_NOSUPPORT":
                                errorType = 2;
                                break;
                            case "DOUBT_CORRECT_STEP_ERROR":
                                errorType = 3;
                                break;

                        }
                        // Index i holds the message for errorType i.
                        String[] errorTypeStrings = {"题目未作答", "图片识别失败,请重试", "批改失败，请更换题目进行检查", "批改失败：题目理解失败，请更换题目进行检查"};
                        switch (errorType) {
                            case 0:
                                resultReson = errorTypeStrings[0];
                                break;
                            case 1:
                                resultReson = errorTypeStrings[1];
                                break;
                            case 2:
                                // Not-supported results are refined by cause; with no cause the
                                // message stays null.
                                if (cause != null && !cause.isEmpty()) {
                                    // The cause is lowercased and split on "---", and only its
                                    // last part is checked, in order; for example "x---MKU fail"
                                    // gives "mku fail", which matches the first test and gives
                                    // reason 0.
                                    String[] causes = cause.toLowerCase().split("---");
                                    String str = causes[causes.length - 1];
                                    // Latin keywords and their Chinese counterparts are checked
                                    // together, and the first match wins; no match gives reason 3.
                                    if (str.indexOf("mku") >= 0 || str.indexOf("理解") >= 0) {
                                        errorReason = 0;
                                    } else if (str.indexOf("interpreter") >= 0 || str.indexOf("推理") >= 0) {
                                        errorReason = 1;
                                    } else if (str.indexOf("cip") >= 0 || str.indexOf("过程") >= 0) {
                                        errorReason = 2;
                                    } else {
                                        errorReason = 3;
                                        //无当前理解技巧
                                    }

                                    // Index i holds the message for errorReason i.
                                    String[] errorReasonStrings = {"批改失败：题目理解失败，请更换题目进行检查", "批改失败：题目推理失败，请更换题目进行检查", "数据库请求失败，请重试", "批改失败，请更换题目进行检查"};
                                    resultReson = errorReasonStrings[errorReason];
                                }
                                break;
                            case 3:
                                resultReson = errorTypeStrings[3];
                                break;

                        }
                        // Entries with no index are stored under -1 with a null message; the
                        // others hold the reason, which may be null for a correct answer.
                        if (sectionindex != -1) {
                            error_msg.put(sectionindex,resultReson);
                        }else{
                            error_msg.put(sectionindex,null);
                        }
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //转为批量批改结果
    private String makeAllAppJson(JSONObject data){
        // Builds a short summary array from a suitejson object; any exception, such as a
        // sectionjson without sessionid, returns "".
        JSONArray answerjson = new JSONArray();
        try {
            // Keys are collected only to count them and test membership.
            List<String> arrlist = new ArrayList<String>();
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                arrlist.add(iterator.next());
            }
            int size = arrlist.size();
            // Checks "0" to size - 1; with keys {"0", "1", "finish"}, size is 3 and the missing
            // "2" is skipped, giving two entries.
            for (int i = 0; i < size; i++) {
                if (arrlist.contains("" + i)) {
                    JSONObject obj = data.getJSONObject("" + i);
                    // Processed entries are reduced to sessionid, sectionindex and matchresult.
                    if (obj.has("sectionjson")) {
                        JSONObject json1 = obj.getJSONObject("sectionjson");
                        JSONObject json2 = new JSONObject();
                        json2.put("sessionid", json1.getString("sessionid"));
                        json2.put("sectionindex", json1.getInt("sectionindex"));
                        json2.put("matchresult", json1.getString("matchresult"));
                        answerjson.put(json2);
                    } else {
                        // Entries without sectionjson, such as direct errors, are copied whole.
                        answerjson.put(obj);
                    }
                }
            }
            return answerjson.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    //切换题目并显示作答过程
    final void showProcess(int number) {
        // Runs on the UI thread, so callers on other threads can use it; setting ButtonClick false
        // stops the automatic panel switching in disposeLayout and getProcessMap.
        runOnUiThread(() -> {
            ButtonClick=false;
            //点之前的题目和当前题目非同一个时启动动画
            if (this.question_number != number) {
                //获取arrow_1的位置
                if (arrow_1.getVisibility()==0) {
                    // The loading animation shows only when switching to another question whose
                    // data for the open tab has no key yet; a key with null counts as arrived.
                    if (!layoutFinishMap.containsKey(number)) {
                        Glide.with(context).asGif().override((int) gifWidth, (int) gifHeight).load(R.drawable.gif_recogn).into(loadImg);
                        loading.setVisibility(View.VISIBLE);
                    } else {
                        loading.setVisibility(View.GONE);
                    }
                }else if(arrow_3.getVisibility()==0){
                    if (!processMap.containsKey(number)) {
                        Glide.with(context).asGif().override((int) gifWidth, (int) gifHeight).load(R.drawable.gif_question).into(loadImg);
                        loading.setVisibility(View.VISIBLE);
                    } else {
                        loading.setVisibility(View.GONE);
                    }
                }
            }
            // A question already opened shows no dots; otherwise each tab gets a dot for data that
            // has arrived, except the tab that is open now.
            if(question_click.contains(number)){
                red_point_1.setVisibility(View.GONE);
                red_point_3.setVisibility(View.GONE);
            }else{
                if(getLayout){
                    red_point_1.setVisibility(View.VISIBLE);
                }
                if(processMap.containsKey(number)){
                    red_point_3.setVisibility(View.VISIBLE);
                }
                if(arrow_1.getVisibility()==0){
                red_point_1.setVisibility(View.GONE);
                    }else if(arrow_3.getVisibility()==0){
                red_point_3.setVisibility(View.GONE);
                    }
            }
            // question_number is set before the process and layout are read below, which use it.
            this.question_number = number;

            // Marks the question as seen so its red dots stay hidden from now on.
            question_click.add(number);
            try {
                // A process counts only with a non-empty procedures array; anything else shows the
                // empty state.
                if (processMap.get(number) != null && processMap.get(number).has("procedures") && processMap.get(number).getJSONArray("procedures").length() > 0) {
                    if(AndroidConfig.control)
                        processView.initProcess(processMap.get(question_number));
                    else if(arrow_3.getVisibility()==View.VISIBLE)
                        processDialog.setVisibility(View.VISIBLE);
                } else {
                    processView.NullData(true);
                }
                // A JSON-null first entry counts as no recognition data, and nothing is redrawn.
                if (layout_topics.isNull(0) || layout_topics.getJSONObject(question_number) == null) {
                    Log.e(TAG,"暂无相关识别数据");
                } else {
                    // The geometry figure is redrawn only while the process tab is open.
                    if (arrow_3.getVisibility() == View.VISIBLE) {
                        drawGeometry(question_number,-1);
                    }
                    identifyView.showVisionView(layout_topics,  question_number);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }

    //错误消息dialog
    final void errorDialogShow(final String resultMsg) {
        // Can be called from any thread; it hides the loading animation and shows correctdialog
        // only when correctAgain is false.
        runOnUiThread(() -> {
            if(!correctAgain)
                correctdialog.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            // A new dialog is built and shown unless one is already showing.
            if (dialog == null || !dialog.isShowing()) {
                // A dialog already showing is kept, so a second message that arrives meanwhile is
                // not displayed.
                dialog =new Dialog(SolveWebSocket.this, R.style.mydialog);
                dialog.setContentView(R.layout.dialog_tips);
                dialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
                ((TextView) dialog.findViewById(R.id.dialogText)).setText(resultMsg);
                ((ImageView) dialog.findViewById(R.id.dialogImg)).setImageResource(R.drawable.img_shibie_temp);
                // The dialog button leaves for the camera screen; the close button only dismisses.
                View.OnClickListener onClickListener = view -> {
                    if (view.getId() == R.id.dialogButton) {
                        // gotoPhoto finishes this activity right after starting the camera screen.
                        gotoPhoto();
                        dialog.dismiss();
                    } else if (view.getId() == R.id.guanbi) {
                        Log.e(TAG, "关闭");
                        dialog.dismiss();
                    }
                };
                dialog.findViewById(R.id.dialogButton).setOnClickListener(onClickListener);
                dialog.findViewById(R.id.guanbi).setOnClickListener(onClickListener);
                dialog.show();
            }

        });
    }

    //点击事件
    private View.OnClickListener onClickListener = new SolveClickListener(this);

    //关闭socket连接
    private void closeWebsocket(){
        // The field is static, so this closes the connection shared by every instance.
        if (socketCommunication != null) {
            socketCommunication.close();
            if (socketCommunication != null)
                socketCommunication.webClient = null;
            // Senders test this field for null before sending, and a new SocketCommunication is
            // needed before the next request.
            socketCommunication = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops later socket events reaching a destroyed activity; the connection is
        // then closed.
        EventBus.getDefault().unregister(this);
        closeWebsocket();
    }

    //当前Activity处于暂停状态
    @Override
    protected void onPause() {
        // Sets the shared AndroidConfig.oneOrTwo flag each time the screen pauses.
        AndroidConfig.oneOrTwo =true;
        super.onPause();
        // The cropped bitmaps are dropped on pause, so a recreated activity finds an empty list
        // and subscribeSocket does nothing.
        CameraImage.destroyData();
    }

    //从历史记录获取其他题目的数据
    private void getOtherHistory(int num) {
        // The request is posted from a background thread; SolveSectionResultCallback gets the
        // reply along with the question index.
        new Thread(() -> {
            try {
                JSONObject msgbody = new JSONObject();
                String userid = UserCommon.getUserInfo(context).getString("userId");
                msgbody.put("userid", userid);
                // Identifies the stored record from the launching intent.
                msgbody.put("suitesessionid", getIntent().getStringExtra("suitesessionid"));
                msgbody.put("type", "getOne");
                msgbody.put("cmd", "StudyHistory");
                // Asks for a single question, num, of that record.
                msgbody.put("sectionindex", num);
                // sessionid is still "" unless a reply has set it.
                JSONObject rootObj = MathMsgHeadUtils.createAppMsg(userid, sessionid, "GeneralAddvalue", "", msgbody);
                HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), rootObj.toString(), new SolveSectionResultCallback(SolveWebSocket.this, num));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    //从历史记录进入时获取批改数据
    private void histroy() {
        // The loading screen shows at once, while the record loads in the background.
        runOnUiThread(() -> {
            correctdialog.setVisibility(View.VISIBLE);
            Glide.with(context).asGif().override((int) gifWidth, (int) gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            loading.setVisibility(View.VISIBLE);
        });
        // Emptied so hlist clicks fetch each question until its data is cached.
        processMap = new HashMap<>();
        uuid = getIntent().getStringExtra("suitesessionid");
        // Stored records pass the image under "imagePath"; without it originalImg stays "".
        if (getIntent().hasExtra("imagePath")) {
            originalImg = getIntent().getStringExtra("imagePath");
        }
        // The fragments are attached with the remote image path instead of base64 data.
        initFragment.initWholePageFragment(originalImg, fragmentManager, wholePageView);
        initFragment.initSolveProcessFragment(fragmentManager, processView);
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView, getSupportFragmentManager());
        // The HTTP request runs off the UI thread and SolveHistoryCallback handles the reply.
        new Thread(() -> {
            try {
                JSONObject msgbody = new JSONObject();
                String userid = UserCommon.getUserInfo(context).getString("userId");
                msgbody.put("userid", userid);
                msgbody.put("suitesessionid", getIntent().getStringExtra("suitesessionid"));
                msgbody.put("type", "getOne");
                msgbody.put("cmd", "StudyHistory");
                JSONObject rootObj = MathMsgHeadUtils.createAppMsg(userid, sessionid, "GeneralAddvalue", "", msgbody);
                HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), rootObj.toString(), new SolveHistoryCallback(SolveWebSocket.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    //从错题本进入时获取错题数据
    private void getOneError() {
        // Like histroy, but it reads the image from the "imgPath" extra and asks the error book
        // for one entry.
        runOnUiThread(() -> {
            correctdialog.setVisibility(View.VISIBLE);
            Glide.with(context).asGif().override((int) gifWidth, (int) gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            loading.setVisibility(View.VISIBLE);
        });
        uuid = getIntent().getStringExtra("suitesessionid");
        // Error-book entries pass the image under "imgPath", a different key from history's
        // "imagePath".
        if (getIntent().hasExtra("imgPath")) {
            originalImg = getIntent().getStringExtra("imgPath");
        }
        initFragment.initWholePageFragment(originalImg, fragmentManager, wholePageView);
        initFragment.initSolveProcessFragment(fragmentManager, processView);
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView, getSupportFragmentManager());
        new Thread(() -> {
            try {
                JSONObject msgbody = new JSONObject();
                // Sets the userId field as well, unlike histroy, which keeps the id in a local.
                userId = UserCommon.getUserInfo(context).getString("userId");
                msgbody.put("userid", userId);
                msgbody.put("suitesessionid", getIntent().getStringExtra("suitesessionid"));
                // sectionindex and id come from the intent as strings.
                msgbody.put("sectionindex", getIntent().getStringExtra("sectionindex"));
                msgbody.put("id", getIntent().getStringExtra("id"));
                msgbody.put("type", "getOne");
                msgbody.put("cmd", "wrongBook");
                JSONObject rootObj = MathMsgHeadUtils.createAppMsg(userId, sessionid, "GeneralAddvalue", "", msgbody);
                // This post omits the userid query parameter that the history requests add.
                HttpCommunication.postBody("/app/mathAppCenterApi", rootObj.toString(), new SolveHistoryProcedureCallback(SolveWebSocket.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    //无作答过程时记录错误提示
    final void disposeNoneData(int num, String matchresult) {
        // Replaces error_msg with a new map, so only the message for num remains.
        error_msg = new HashMap<>();
        String resultReson;
        // Uses the same texts as errorMessage but without cause refinement; a null matchresult
        // throws NullPointerException, and an unknown one stores null.
        switch (matchresult) {
            case "DOUBT_CORRECT_STEP_ERROR":
                resultReson = "批改失败：题目理解失败，请更换题目进行检查";
                break;
            case "DOUBT_VISION_RESULT_ERROR":
                resultReson = "图片识别失败,请重试";
                break;
            case "DOUBT_NOSUPPORT":
                resultReson = "批改失败，请更换题目进行检查";
                break;
            case "ERROR_NOANSWER":
                resultReson = "题目未作答";
                break;
            default:
                resultReson = null;
                break;
        }
        error_msg.put(num, resultReson);
    }

    //在原图上画出对错
    public String makedrawOKERROR(JSONArray drawOKERROR) {
        try {
            // Collects each item's sectionloc and matchresult in matching order.
            List<JSONArray> locList = new ArrayList<>();
            List<String> resultList = new ArrayList<>();
            int length = drawOKERROR.length();
            // A missing key in any item throws, and "" is returned.
            for (int i = 0; i < length; i++) {
                JSONObject item = drawOKERROR.getJSONObject(i);
                locList.add(item.getJSONArray("sectionloc"));
                resultList.add(item.getString("matchresult"));
            }
            // Draws every result mark on the base64 image kept in initial_imagePath.
            return new DrawCorrectResult(context).drawAllOkAndERROR(locList, resultList, initial_imagePath);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //按钮更换颜色
    final void togrey(){
        // Deselects both tabs; INVISIBLE arrows are the state getProcessMap checks before opening
        // the process tab by itself.
        title_1.setSelected(false);
        title_3.setSelected(false);
        arrow_1.setVisibility( View.INVISIBLE);
        arrow_3.setVisibility( View.INVISIBLE);
        text_1.setTextColor(getColor(R.color.title_text));
        text_3.setTextColor(getColor(R.color.title_text));
    }

    //判断题目图片是否获取
   boolean ButtonClick =true;



   //封装成json用于标签截取展示
   private JSONObject makeAppJson(JSONArray sectionloc, JSONObject stepcorrectjson, int sectionindex){
   // Returns null when stepcorrectjson has no userstepresult; otherwise it returns sectionloc when
   // non-null plus stepresult and sectionindex.
   JSONObject jsonObject=new JSONObject();
       try {
           if(sectionloc!=null){
               jsonObject.put("sectionloc",sectionloc);
           }
           // Exceptions are only logged, and the partly filled object is returned.
           if(stepcorrectjson.has("userstepresult")){
               JSONArray userstepresult=stepcorrectjson.getJSONArray("userstepresult");
               JSONObject json = new JSONObject();
               json.put("userstepresult",userstepresult);
               jsonObject.put("stepresult",json);
               jsonObject.put("sectionindex",sectionindex);

           }else
               return null;
       }catch (Exception e){
           e.printStackTrace();
       }

   return jsonObject;
   }


    //几何画面数据处理
    RelativeLayout geometryView ;
    /**
     * Created with the activity and attached in subscribeSocket; drawGeometry sends its data to
     * this fragment.
     */
    private final GeometryFragment geometryFragment = new GeometryFragment();
    /**
     * Follows layoutJson.suites[0].sections[order_number].stem.figure and gathers every figure of
     * type "geometry"; stepnum -1 draws the figures only, and another value adds that step's line.
     */
    final void drawGeometry(int order_number,int stepnum) {
        boolean isDraw = false;
        JSONArray srcJson = null;
        JSONObject lineJson =null;
        try {
            // Each missing level is logged and leaves isDraw false, which hides geometryView.
            if (layoutJson.has("suites") && layoutJson.get("suites") != null) {
                JSONArray layoutSuites = layoutJson.getJSONArray("suites");
                if (layoutSuites.get(0) != null) {
                    JSONObject layoutSuitesObj = layoutSuites.getJSONObject(0);
                    if (layoutSuitesObj.has("sections") && layoutSuitesObj.get("sections") != null) {
                        JSONArray sections = layoutSuitesObj.getJSONArray("sections");
                        // order_number must be below the number of sections, or nothing is drawn.
                        if (sections.length() > order_number) {
                            JSONObject tempObj = sections.getJSONObject(order_number);
                            if (tempObj.has("stem")) {
                                tempObj = tempObj.getJSONObject("stem");
                                if (tempObj.has("figure")) {
                                    //确认存在几何数据之前重置数据
                                    isDraw = false;
                                    // Each geometry figure passes on only its content and
                                    // figureloc.
                                    JSONArray figures = tempObj.getJSONArray("figure");
                                    srcJson = new JSONArray();
                                    for (int i = 0; i < figures.length(); i++) {
                                        tempObj = figures.getJSONObject(i);
                                        if (tempObj.has("type") && "geometry".equals(tempObj.getString("type"))) {
                                            isDraw = true;
                                            JSONObject geometryObj = new JSONObject();
                                            geometryObj.put("content", tempObj.getJSONObject("content"));
                                            geometryObj.put("figureloc", tempObj.getJSONArray("figureloc"));
                                            srcJson.put(geometryObj);
                                        }
                                    }
                                    if(stepnum!=-1){
                                      UserAnswerGeometry userAnswerGeometry=new UserAnswerGeometry();
                                        // The step comes from the first procedure returned by
                                        // UserAnswerGeometry for this question; an index out of
                                        // range throws, and the catch leaves isDraw as it was.
                                        lineJson=userAnswerGeometry.wholesolveprocedure(processMap.get(order_number)).getJSONArray(0).getJSONObject(stepnum);
                                    }
                                    if (isDraw) {
                                       JSONObject finalLineJson = lineJson;
                                        JSONArray finalSrcJson = srcJson;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs on the UI thread with final copies of the
                                                // collected data.
                                                if(stepnum==-1)
                                                geometryFragment.drawGeometry(finalSrcJson);
                                                else
                                                    geometryFragment.drawGeometry(finalSrcJson, finalLineJson);
                                            }
                                        });
                                    }
                                } else {
                                    Log.e(TAG, "无几何图");
                                }
                            } else {
                                Log.e(TAG, "不存在题干");
                            }
                        } else {
                            Log.e(TAG, "不存在该题");
                        }
                    }
                } else {
                    Log.e(TAG, "不存在该页");
                }
            } else {
                Log.e(TAG, "layoutjson不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The visibility change is direct, so callers here run on the UI thread.
        if (isDraw) {

            geometryView.setVisibility(View.VISIBLE);
        } else {
            geometryView.setVisibility(View.GONE);
        }

    }



    //绘制高亮线段
   final void drawHighligtGeometry(int order_number){
        // Converts the question's stored process into step arrays with UserAnswerGeometry.
        UserAnswerGeometry userAnswerGeometry=new UserAnswerGeometry();
       JSONArray solveprocedure=userAnswerGeometry.wholesolveprocedure(processMap.get(order_number));

       int number=solveprocedure.length();
       // Starts only while no animation thread exists and the process has at least one procedure.
       if(geometryThread==null&&number>0){
           geometryThread = new Thread(new Runnable() {
               @Override
               public void run() {
                   try {
                       // Draws one step of the first procedure every 2000 ms; three steps draw at
                       // 0, 2 and 4 seconds, and the thread ends about 6 seconds after it starts.
                       for (int j=0;j<solveprocedure.getJSONArray(0).length();j++){
                           final int i=j;
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                    drawGeometry(order_number,i);

                               }
                           });
                           Thread.sleep(2000);
                       }
                   }catch (Exception e){
                       e.printStackTrace();
                   }
               }
           });
           geometryThread.start();
       }

   }

    //回到拍照页
    public void gotoPhoto() {
        // Clears the manager and calls the whole-page fragment's onDestroy directly before
        // leaving.
        fragmentManager = null;
        wholePageView.onDestroy();
        Intent intent = new Intent(context, CameraActivity.class);
        // The flag "2" tells CameraActivity where the launch came from.
        intent.putExtra("flag", "2");
        startActivity(intent);
        // Finishing removes this screen, so going back from the camera does not return here.
        finish();
    }

    //初始化标签选中状态
    private void loaderrorstate(){
        // Each group is cleared first, then its first option is selected and its default value
        // set.
        restore("mastery");
        restore("knowledgeModule");
        restore("errorSource");
        restore("errorReason");
        mastery="较差";
        knowledgemodule="综合";
        errorreason="不限";
        errorsource="不限";
        mastery_one.setSelected(true);
        mastery_one_text.setTextColor(getColor(R.color.textblue));
        knowledgeModule_one.setSelected(true);
        knowledgeModule_one_text.setTextColor(getColor(R.color.textblue));
        errorSource_one.setSelected(true);
        errorSource_one_text.setTextColor(getColor(R.color.textblue));
        errorReason_one.setSelected(true);
        errorReason_one_text.setTextColor(getColor(R.color.textblue));


    }


    //恢复所有选中的项目，并改变它们的背景 推荐值
    final void restore(String index){
        // Sets the group's value to "" and deselects all its options; an unknown group name
        // changes nothing.
        switch (index) {
            case "mastery":
                mastery="";
                mastery_one.setSelected(false);
                mastery_two.setSelected(false);
                mastery_three.setSelected(false);
                mastery_one_text.setTextColor(getColor(R.color.textblack3));
                mastery_two_text.setTextColor(getColor(R.color.textblack3));
                mastery_three_text.setTextColor(getColor(R.color.textblack3));
                break;
            case "knowledgeModule":
                knowledgemodule="";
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

            case "errorSource":
                errorsource="";
                errorSource_one.setSelected(false);
                errorSource_two.setSelected(false);
                errorSource_three.setSelected(false);
                errorSource_four.setSelected(false);
                errorSource_one_text.setTextColor(getColor(R.color.textblack3));
                errorSource_two_text.setTextColor(getColor(R.color.textblack3));
                errorSource_three_text.setTextColor(getColor(R.color.textblack3));
                errorSource_four_text.setTextColor(getColor(R.color.textblack3));

                break;
            case  "errorReason":
                errorreason="";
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

    }

    //返回时提示
    final void showBackDialog(){
        // Builds a new dialog each time, replacing the dialog field; it cannot be cancelled, so
        // only its two buttons close it.
        runOnUiThread(() -> {
            dialog =new Dialog(SolveWebSocket.this, R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_hint);
            TextView dialogText = dialog.findViewById(R.id.dialogText);
            TextView text_one = dialog.findViewById(R.id.text_one);
            TextView text_two = dialog.findViewById(R.id.text_two);
            dialogText.setText("确认退出吗");
            text_one.setText("取消");
            text_two.setText("确认返回");
            View.OnClickListener listener = view -> {
                int id = view.getId();
                dialog.dismiss();
                // Every click dismisses the dialog; only btn_two navigates.
                if (id == R.id.btn_two) {
                    Intent intent = null;
                    // Stored records go back where they came from; a live session goes to the
                    // error book, the camera or the main screen.
                    if (history_mark) {
                        //从历史记录进入切换图片
                        if ("history".equals(getIntent().getStringExtra("mark"))) {
                            intent = new Intent(getApplicationContext(), HistoryActivity.class);
                        } else if ("errorbook".equals(getIntent().getStringExtra("mark"))) {
                            intent = new Intent(getApplicationContext(), ErrorBookActivity.class);
                            // isCorrect is true for non-tourists or tourists with touristNum above
                            // 1; a tourist with touristNum 1 gets false.
                            if (touristNum - 1 > 0 || !UserCommon.getIsTourist(context)) {
                                intent.putExtra("isCorrect",true);
                            }else {
                                intent.putExtra("isCorrect",false);
                            }
                        }
                    } else {
                        //从拍照进入批改导航到拍照/主页
                        if (AndroidConfig.enteringError) {
                            // The one-shot enteringError flag is consumed here.
                            AndroidConfig.enteringError = false;
                            intent = new Intent(getApplicationContext(), ErrorBookActivity.class);
                        } else {
                            //通过用户当前次数判断进哪个页面
                            if (touristNum - 1 > 0 && UserCommon.getIsTourist(context)) {
                                // A tourist with more than one attempt left goes back to the
                                // camera; everyone else goes to the main screen.
                                intent = new Intent(getApplicationContext(), CameraActivity.class);
                            } else {
                                intent = new Intent(getApplicationContext(), MainActivity.class);
                            }
                        }
                   }
                    // The navigation target is started and this screen finished.
                    startActivity(intent);
                    finish();
                }
            };
            dialog.findViewById(R.id.btn_one).setOnClickListener(listener);
            dialog.findViewById(R.id.btn_two).setOnClickListener(listener);
            dialog.show();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the confirm dialog; the dialog's buttons decide whether to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog();
        }
        // false is returned for every key, and super is never called.
        return false;
    }

    @Override
    public void sendMessage(String method,JSONObject msg) {
        // Method names that are not listed are ignored.
        switch (method) {
            case "number":
                try {
                    int num = msg.getInt("number");
                    // The adapter only exists when hlist built it, which needs more than one
                    // question.
                    if (question_number_all > 1) {
                        perpareHListAdapter.setPosition(num);
                        perpareHListAdapter.notifyDataSetChanged();
                    }
                    // The question switch runs on the UI thread inside showProcess.
                    showProcess(num);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            // Starts the knowledge-graph lookup for the given uri.
            case "kg":
                //启动图谱
                try{
                    String kguri = msg.getString("uri");
                    loadMapByKguri(kguri);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
        }
    }

    public void loadMapByKguri(String kguri){
        // Builds a PersonalStudent request for the uri and posts it from a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject userInfo = UserCommon.getUserInfo(context);
                    String userid = userInfo.getString("userId");
                    final String MSGTYPE_GET_KNO = "PersonalStudent";
                    JSONObject msgbody = new JSONObject();
                    msgbody.put("superioruri", kguri);
                    msgbody.put("subcmd", "personalKnoOrderInfo");
                    // No session id is sent with this request.
                    JSONObject rootObj =MathMsgHeadUtils.createAppMsg(userid,"",MSGTYPE_GET_KNO,"",msgbody);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), rootObj.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call,IOException e){
                            Log.e(KeyboardFragment.TAG,"网络出现异常!");
                        }
                        @Override
                        public void onResponse(Call call, Response response)throws IOException{
                            // The callback runs on OkHttp's thread; popupWindow posts its toasts
                            // to the UI thread.
                            String result  = response.body().string();
                            try {
                                JSONObject msg = new JSONObject(result);
                                // resultcode is compared as a number here.
                                if(msg.has("resultcode") && 200 == msg.getInt("resultcode")){
                                    // org.json's NULL object equals null, so a JSON-null content
                                    // is skipped.
                                    if(!msg.get("content").equals(null)){
                                        JSONObject content = msg.getJSONObject("content");
                                        if(content.has("message")){
                                            String message =content.getString("message");
                                            popupWindow(message);
                                        }else{
                                            // A content with a message shows only that message;
                                            // otherwise a non-empty content opens the graph
                                            // screen.
                                            if(content!=null&&content.length()>0){
                                                //进入图谱之前情空触发图谱
                                                AndroidConfig.AtlasType="";
                                                // The graph content is passed on as JSON text.
                                                Intent intent = new Intent(context,MainAtlasActivity.class);
                                                intent.putExtra("kgcontent",content.toString());
                                                startActivity(intent);
                                            }else{
                                                popupWindow("根据该知识点获取图谱位置失败!");
                                            }
                                        }
                                    }

                                }else if(msg.has("resultcode") && 200 != msg.getInt("resultcode")){
                                    // Failure codes show the fixed failure toast only when
                                    // resultMsg is present.
                                    if(msg.has("resultMsg")){

                                        popupWindow("根据该知识点获取图谱位置失败!");
                                    }
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //提示弹窗
    public void popupWindow(final String message){
        // Can be called from any thread because the toast is posted to the UI thread.
        runOnUiThread((Runnable) () -> {
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
        });
    }


    //获取游客剩余批改次数
    private void getTouristNum() {
        // Only tourists make the request; for others touristNum keeps its current value.
        if (UserCommon.getIsTourist(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject msgbody = new JSONObject();
                        msgbody.put("cmd", "userInfo");
                        msgbody.put("type", "getUserTouristNum");
                        msgbody.put("userid", UserCommon.getUserId(context));

                        // Uses the two-argument createAppMsg form, without user or session ids in
                        // the header.
                        JSONObject rootObj = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", msgbody);
                        HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), rootObj.toString(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A network failure is only logged, and touristNum stays as it
                                // was.
                                Log.e("获取用户次数失败", "");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String body = response.body().string();
                                try {
                                    Log.e("onResponse: ", body);
                                    JSONObject jsonObject = new JSONObject(body);
                                    // The remaining count is read from content.data only on a 200
                                    // reply.
                                    if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                                        JSONObject data = jsonObject.getJSONObject("content");
                                        //读取剩余试用次数
                                        touristNum = data.getInt("data");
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
