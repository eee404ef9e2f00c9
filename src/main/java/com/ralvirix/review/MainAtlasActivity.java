/*
 * Loads a textbook's version, grade, chapter and section hierarchy from a JSON API, draws the
 * chosen node's knowledge graph in a KgCanvasView, and turns the courseware returned for a node
 * into knowledge-card, video and practice buttons. Startup runs getHistoryAtlasPath, then
 * searchAtlas, then getClassData replies chained by sign (grade, then title, then second_list).
 * After that, getPersonCourseware fetches the courseware and, with sign small, the graph, which
 * showKnowledge enriches with mastery before showKnowledgeAtlas draws it. Requests run on worker
 * threads or HTTP callbacks, and view changes are posted with runOnUiThread. The enterUri stack,
 * lesson, firstCreate with atlasPath, and isVerifySameUri are shared across these steps. onPause
 * saves the path for the next start.
 */
package com.ralvirix.review;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.ClickCheck;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.SocketCommunication;
import com.ralvirix.knowledgefragment.ViewPagerAdapter;
import com.ralvirix.knowledgefragment.customVideo.CustomPlayerActivity;
import com.ralvirix.review.exercise.AnswerQuestionActivity;
import com.ralvirix.review.user.prepare.PrepareLessonContextActivity;
import com.ralvirix.review.user.prepare.method.DialogGradeAdapter;
import com.ralvirix.review.user.prepare.method.DialogGraspAdapter;
import com.ralvirix.review.user.prepare.method.DialogSectionAdapter;
import com.ralvirix.review.user.prepare.method.DialogTitleAdapter;
import com.ralvirix.review.user.prepare.method.DialogVersionAdapter;
import com.ralvirix.review.user.prepare.method.KgCanvasView;
import com.ralvirix.review.user.prepare.method.PrepareHListAdapter;
import com.bumptech.glide.Glide;
import com.lanmerex.mathkeyboard.KeyboardFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图谱主页面
 * 可新建课件
 */
public class MainAtlasActivity extends AppCompatActivity{
    /**
     * Starts disabled and is enabled by the knowledge-point list only while at least one point is
     * selected, which also means jsondata already holds nodes whenever processJsonData runs.
     */
    private RelativeLayout createCourseware;
    //全局控件
    RelativeLayout btn_knowledgecard,btn_practice,btn_video ;
    private ImageView select_section,btn_up;
    //知识图谱canvas容器
    private RelativeLayout showKG;
    /**
     * Row of chapter titles; it shares titleList and uriList with section_list, and both
     * highlights are kept in step.
     */
    private HorizontalListView horizontalList;
    //修改版本
    private TextView prepare_record;
    //选教材弹窗
    private RelativeLayout dialog_section_other,dialog_prepare_other,hundred,sixty,thirty,sectionHeading,atlasBack;
    /**
     * dialog is the knowledge-card dialog, created anew by each cardsShow and closed through
     * knowledge_return; dialog_wait is the waiting dialog built in showAlterDialog.
     */
    private Dialog dialog,dialog_wait;
    //为了监听canvas变化
    private ViewTreeObserver viewTreeObserver = null;
    //弹窗adapter
    private DialogVersionAdapter dialogVersionAdapter;
    private DialogGradeAdapter dialogGradeAdapter;
    private DialogSectionAdapter dialogSectionAdapter;
    private DialogGraspAdapter dialogGraspAdapter;
    DialogTitleAdapter dialogTitleAdapter;
    //新建课件数据
    JSONObject lesson = null;
    /**
     * Section names shown in aknowleage_list, rebuilt in loadsecondList and sharing positions with
     * ruleUri.
     */
    List<String> second_level=new ArrayList<>();
    /**
     * Names of level-2 nodes shown in the knowledge-point picker; the selection counter uses its
     * size as the total.
     */
    List<String> knowledge_list = new ArrayList<>();
    /**
     * Positions in knowledge_list that the user ticked; handed to the next screen as its text
     * form, e.g. "[0, 2]".
     */
    List<Integer> list=new ArrayList<>();
    //获取canvas宽高
    public KgCanvasView kgCanvasView;
    /**
     * Measured size of showKG, refreshed on every pre-draw; the canvas uses the width and the
     * height less 100. Both stay 0 until the first measure.
     */
    public Integer kgCanvasWidth = 0, kgCanvasHeight = 0;
    /**
     * Node data from the last reply with sign dialog; starts as an empty object, and
     * processJsonData reads ruleUris from it.
     */
    JSONObject jsondata = new JSONObject();
    //context
    Context context;
    private TextView thirtyText,sixtyText,hundredText,precent,atlas_title;
    //弹窗
    View get_select_section ,getClassCatalog,getCourseware;
    /**
     * Set only from the kgcontent intent extra; when non-null, the chapter and section stages
     * select by its chapter uri and last bararray entry instead of stored indexes.
     */
    private JSONObject correctKgPosition    = null;
    private List<String> versions    = null;
    private List<String> grade       = null;
    private ListView section_list,first_level_list,second_level_list;
    private RelativeLayout dialog_version_other;
    private ListView aknowleage_list;
    private ListView knowledge_prepare;
    private RelativeLayout prepare_lessons;
    /**
     * kguri and userid are copied from the last successful courseware reply and are empty before
     * one arrives; the practice screen gets both, and the text card is titled from kguri.
     */
    String kguri="",userid ="";
    private String targeturi = "";
    /**
     * Set true when a uri without "#" is requested as a knowledge point; navigation, list choices
     * and error replies set it back to false.
     */
    Boolean isKnowledgeNode =false;
    /**
     * Stack of graph uris opened in the canvas, with the drawn graph on top; getClassData pushes
     * on sign small, any version, grade, chapter or section choice clears it, and btn_up pops it.
     */
    Stack<String> enterUri=new Stack<>();
    Map<Integer,List<String>> map;
    /**
     * Section uris, sharing positions with second_level.
     */
    List<String> ruleUri;
    private ViewPager2 viewPager2;
    private String banben ="";
    /**
     * firstCreate stays true until the first graph is drawn and gates every restore from
     * atlasPath; card selects whether cardsShow shows the cards array (true) or the kgContent text
     * (false).
     */
    private Boolean firstCreate=true,card=true;
    /**
     * False only between a btn_up press and the next graph draw; it forces getPersonCourseware to
     * refetch the parent graph even though that uri is already on top.
     */
    private boolean enterBack=true;
    /**
     * Path stored on the server (banben, grade, title, second_list, uri), or null when none was
     * stored or it could not be read.
     */
    private JSONObject atlasPath;
    /**
     * Chosen chapter and section positions; sendRcordAtlasPath saves them as title and
     * second_list.
     */
    private int initialNum_title;
    int initialNum_second;


    /**
     * Views are bound first because the title switch below uses them, and context is set before
     * getHistoryAtlasPath's thread reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_lesson);
        initview();
        context = getBaseContext();
        initData();
        // Only the two chapter modes retitle the page and hide the section heading; any other
        // AtlasType keeps the layout's title.
        if("chaptertest".equals(AndroidConfig.AtlasType)) {
            atlas_title.setText("章节测验");
            sectionHeading.setVisibility(View.GONE);
        } else if("chapterexercise".equals(AndroidConfig.AtlasType)) {
            atlas_title.setText("章节练习");
            sectionHeading.setVisibility(View.GONE);
        }
        getHistoryAtlasPath();
        ActivityCollector.addActivity(this);
    }


    /**
     * Restores the last saved textbook choice and then always continues to searchAtlas on the UI
     * thread, on network failure as well as on any reply. banben is preset so that, with no
     * record, the first textbook in versions is used.
     */
    public void getHistoryAtlasPath(){
        banben = "人教版";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("cmd", "userHistoryKnowledge");
                    jsonData.put("type", "getOne");
                    jsonData.put("atlasType",AndroidConfig.AtlasType);
                    JSONObject reqParams = MathMsgHeadUtils.createAppMsg(userId, "", "GeneralAddvalue", "", jsonData);
                    // The user id is sent both in the message head and in the query string, as in
                    // the other requests of this class.
                    HttpCommunication.postBody("/app/mathAppCenterApi" + "?userid=" + UserCommon.getUserId(context), reqParams.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(KeyboardFragment.TAG, "网络出现异常!");
                            // A network failure still proceeds with the preset banben and the
                            // current Grade.
                            runOnUiThread(()-> searchAtlas());
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String strResult = response.body().string();
                            try {
                                JSONObject dataBackInfo = new JSONObject(strResult);
                                if (dataBackInfo.has("resultcode") && dataBackInfo.getInt("resultcode") == 200) {
                                    // A content equal to the text "null" is skipped; content that
                                    // is not an object makes getJSONObject throw into the catch
                                    // below, so the defaults stand.
                                    if (!dataBackInfo.get("content").equals("null")) {
                                        // atlasPath arrives as a JSON string inside data, so it is
                                        // parsed a second time; the field keeps it for the later
                                        // chapter, section and uri restores.
                                        String atlasPathStr = dataBackInfo.getJSONObject("content").getJSONObject("data").getString("atlasPath");
                                        atlasPath= new JSONObject(atlasPathStr);
                                        banben = atlasPath.getString("banben");
                                        // Grade is a static shared through AndroidConfig; the
                                        // grade stage matches against it and onPause saves it
                                        // back.
                                        AndroidConfig.Grade = atlasPath.getString("grade");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Posted once banben and Grade hold the stored choice (or the defaults).
                            runOnUiThread(()-> searchAtlas());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * With a non-empty kgcontent extra, the page navigates to that target; otherwise it opens the
     * current version and grade.
     */
    private void searchAtlas(){
        String kgcontent = "";
        Intent intent=getIntent();
        if(intent.hasExtra("kgcontent")){
            kgcontent=intent.getStringExtra("kgcontent");
        }
        if (kgcontent != null && !"".equals(kgcontent)) {
            //查找分支
            loadMapByKgContent(kgcontent);
        } else {
            // split keeps the text before the first space, e.g. "A B" becomes "A"; that short name
            // is passed on as the root uri of the version.
            loadVersionData(banben.split(" ")[0]);
            prepare_record.setText(banben+AndroidConfig.Grade);
        }
    }


    /**
     * 初始化控件
     */
    @SuppressLint("WrongViewCast")
    private void initview() {
        btn_up=findViewById(R.id.btn_up);
        btn_up.setOnClickListener(onClickListener);
        getCourseware=findViewById(R.id.getCourseware);
        getClassCatalog=findViewById(R.id.getClassCatalog);
        createCourseware=findViewById(R.id.createCourseware);
        // Stays disabled until the knowledge-point picker has a selection.
        createCourseware.setEnabled(false);
        createCourseware.setOnClickListener(onClickListener);
        showKG = (RelativeLayout) findViewById(R.id.showKG);
        viewTreeObserver = showKG.getViewTreeObserver();
        // Reads the measured size on every pre-draw; returning true lets drawing go ahead. A graph
        // drawn before the first measure gets a width of 0.
        viewTreeObserver.addOnPreDrawListener(() -> {
            kgCanvasHeight =showKG.getMeasuredHeight();
            kgCanvasWidth =showKG.getMeasuredWidth();
            return true;
        });
        btn_practice=(RelativeLayout)findViewById(R.id.practiceButton);
        btn_practice.setOnClickListener(onClickListener);
        btn_video=(RelativeLayout)findViewById(R.id.videoButton);
        btn_video.setOnClickListener(onClickListener);
        btn_knowledgecard=(RelativeLayout)findViewById(R.id.cardButton);
        btn_knowledgecard.setOnClickListener(onClickListener);
        //选择教材
        select_section = findViewById(R.id.select_section);
        select_section.setOnClickListener(onClickListener);
        get_select_section = findViewById(R.id.get_select_section);
        dialog_section_other=(RelativeLayout)findViewById(R.id.dialog_section_other);
        dialog_section_other.setOnClickListener(onClickListener);
        section_list=findViewById(R.id.section_list);
        //选择知识点弹窗上面部分，各个级别的列表
        first_level_list=findViewById(R.id.first_level_list);
        second_level_list=findViewById(R.id.second_level_list);
        atlasBack =findViewById(R.id.atlasBack);
        atlasBack.setOnClickListener(onClickListener);

        //选择知识点弹窗下面部分知识点列表
        dialog_prepare_other=findViewById(R.id.dialog_prepare_other);
        dialog_prepare_other.setOnClickListener(onClickListener);
        knowledge_prepare = findViewById(R.id.knowledge_prepare);
        aknowleage_list=findViewById(R.id.aknowleage_list);
        //修改版本页面
        dialog_version_other=(RelativeLayout)findViewById(R.id.dialog_version_other);
        dialog_version_other.setOnClickListener(onClickListener);
        //知识点掌握程度
        thirty=(RelativeLayout)findViewById(R.id.thirty);
        thirtyText=(TextView)findViewById(R.id.thirtyText);
        thirty.setOnClickListener(onClickListener);
        sixty=(RelativeLayout)findViewById(R.id.sixty);
        sixtyText=(TextView)findViewById(R.id.sixtyText);
        sixty.setOnClickListener(onClickListener);
        hundred=(RelativeLayout)findViewById(R.id.hundred);
        hundredText=(TextView)findViewById(R.id.hundredText);
        hundred.setOnClickListener(onClickListener);
        precent=(TextView)findViewById(R.id.precent);

        prepare_record = findViewById(R.id.prepare_record);
        prepare_record.setOnClickListener(onClickListener);//选择年级弹窗
        prepare_lessons = findViewById(R.id.prepare_lessons);
        prepare_lessons.setOnClickListener(onClickListener);//选择知识点弹窗
        horizontalList = (HorizontalListView)findViewById(R.id.horizontalList);
        sectionHeading=findViewById(R.id.section_heading);
        atlas_title=findViewById(R.id.atlas_title);
    }

    /**
     * Fetches one layer of children under uri on a worker thread and routes the reply by sign:
     * grade, title and second_list feed the catalog stages, dialog fills the knowledge-point
     * picker, and small draws the graph. Replies arrive on the HTTP callback thread, so handlers
     * that touch views post to the UI thread themselves. Callers get no result; each stage starts
     * the next, and a network failure is only logged, which stops the chain.
     */
    public void getClassData(String uri, final String sign) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("uri", uri);
                    jsonData.put("isTrue", true);
                    jsonData.put("isFatherTrue", false);
                    jsonData.put("layers", 1);
                    jsonData.put("cmd", "presentnode");
                    jsonData.put("version", 2);
                    JSONObject reqParams = MathMsgHeadUtils.createAppMsg(userId, "", "GeneralKg", "", jsonData);
                    HttpCommunication.postBody("/app/mathAppCenterApi" + "?userid=" + UserCommon.getUserId(context), reqParams.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(KeyboardFragment.TAG, "网络出现异常!");
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String strResult = response.body().string();
                            try {
                                JSONObject dataBackInfo = new JSONObject(strResult);
                                // The reply has three outcomes: usable content is routed by sign,
                                // a JSON null content clears the canvas for small requests, and
                                // any other result code that carries a resultMsg is toasted.
                                if (dataBackInfo.has("resultcode") && dataBackInfo.getInt("resultcode") == 200 && !dataBackInfo.isNull("content")) {
                                    if (!dataBackInfo.get("content").equals("null")) {
                                        JSONObject data = dataBackInfo.getJSONObject("content");
                                        // In chapter modes a small graph is drawn only when it has
                                        // more than one node and every node's ruleUri contains
                                        // "#". Any plain ruleUri or a single node sets flag, and
                                        // then nothing is drawn or pushed. Example: nodes "a#1"
                                        // and "a#2" are drawn, while "a#1" and "b" are not.
                                        if(("chapterexercise".equals(AndroidConfig.AtlasType) || "chaptertest".equals(AndroidConfig.AtlasType)) && "small".equals(sign)) {
                                            //练习或测试
                                            JSONArray jsonArray = new JSONArray();
                                            if(data.has("nodes") && data.getJSONArray("nodes").length() > 0) {
                                                jsonArray = data.getJSONArray("nodes");
                                                boolean flag = false;
                                                for(int list = 0; list < jsonArray.length(); list++) {
                                                    String nodeRuleUri = jsonArray.getJSONObject(list).getJSONObject("attribute").getString("ruleUri");
                                                    if(!nodeRuleUri.contains("#")) {
                                                        flag = true;
                                                    }
                                                }
                                                if(jsonArray.length()==1) {
                                                    flag = true;
                                                }
                                                if(!flag) {
                                                    // Pushes only when the top differs, so redrawing the
                                                    // current graph, as after btn_up, does not stack it
                                                    // twice.
                                                    if(enterUri.isEmpty() || !enterUri.peek().equals(uri)) {
                                                        enterUri.add(uri);
                                                    }
                                                    showKnowledge(data);
                                                }
                                            }
                                        } else{
                                            if("grade".equals(sign)) {
                                                loadGradeData(data);
                                            } else if("title".equals(sign)) {
                                                loadTitleList(data);
                                            } else if("second_list".equals(sign)) {
                                                loadsecondList(data);
                                            } else if("dialog".equals(sign)) {
                                                showKnowledge(data);
                                                // Kept so that processJsonData can later list this
                                                // data's ruleUris for the new courseware.
                                                jsondata=data;
                                                loadDialogList(data);
                                            } else if("small".equals(sign)) {
                                                // Same push rule as in the chapter branch: the uri
                                                // is pushed only when it is not already on top.
                                                if(enterUri.isEmpty() || !enterUri.peek().equals(uri)) {
                                                    enterUri.add(uri);
                                                }
                                                showKnowledge(data);
                                            }
                                        }
                                    }
                                } else if(dataBackInfo.has("resultcode") && dataBackInfo.getInt("resultcode") == 200 &&  dataBackInfo.get("content").equals(null)) {
                                    //不存在对应图谱时清空图谱
                                    if("small".equals(sign)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The canvas is removed and the toast shown only
                                                // when a graph had been drawn before.
                                                if (kgCanvasView != null) {
                                                    showKG.removeView(kgCanvasView);
                                                    Toast.makeText(context, "暂无相关图谱数据", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                } else if(dataBackInfo.has("resultcode") && dataBackInfo.getInt("resultcode") !=200 &&dataBackInfo.has("resultMsg")){
                                    String resultmessage = dataBackInfo.getString("resultMsg");
                                    popupWindow(resultmessage);
                                    // An error reply also leaves the page treating the current uri
                                    // as no knowledge point.
                                    isKnowledgeNode=false;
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
     * 初始化知识点选择功能弹窗数据
     */
    private void initData() {
        // Each versions entry is a short name, a space and the publisher; only the short name
        // serves as a label and uri.
        versions=new ArrayList<>();
        versions.add("人教版 人民教育出版社");
        versions.add("北师大版 北京师范大学出版社");
        versions.add("湘教版 湖南教育出版社");

        // Each grade entry ends in the character that loadGradeData appends to node names and
        // loadMapByKgContent strips, so entries must keep that final character.
        grade=new ArrayList<>();
        grade.add("七年级上册");
        grade.add("七年级下册");
        grade.add("八年级上册");
        grade.add("八年级下册");
        grade.add("九年级上册");
        grade.add("九年级下册");

    }

    /**
     * Rebuilds both catalog lists and their handlers each time the version label is tapped, then
     * highlights the rows matching banben and AndroidConfig.Grade. Picking a version only changes
     * banben and the label. Nothing reloads until a grade is picked, which closes the popup and
     * restarts the chain from the version root.
     */
    private void loadLevelList() {

        dialogVersionAdapter=new DialogVersionAdapter(context,versions);
        first_level_list.setAdapter(dialogVersionAdapter);
        first_level_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new version discards the graph history, so btn_up cannot step back into the
                // previous textbook.
                enterUri.clear();
                dialogVersionAdapter.setPosition(position);
                dialogVersionAdapter.notifyDataSetChanged();
                banben=versions.get(position).split(" ")[0];
                prepare_record.setText(banben+AndroidConfig.Grade);
            }
        });

        dialogGradeAdapter=new DialogGradeAdapter(context,grade);
        second_level_list.setAdapter(dialogGradeAdapter);
        second_level_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                enterUri.clear();
                dialogGradeAdapter.setPosition(position);
                dialogGradeAdapter.notifyDataSetChanged();
                AndroidConfig.Grade=grade.get(position);
                prepare_record.setText(banben+AndroidConfig.Grade);
                getClassCatalog.setVisibility(View.GONE);
                dialog_version_other.setVisibility(View.GONE);
                // Clearing the filter lets the next exercise reply through whatever uri it belongs
                // to.
                isVerifySameUri = "";           // 初始值设置空
                // The handler already runs on the UI thread, so this block runs at once.
                runOnUiThread(() -> {
                    btn_knowledgecard.setVisibility(View.GONE);
                    btn_video.setVisibility(View.GONE);
                    btn_practice.setVisibility(View.GONE);
                });
                loadVersionData(banben.split(" ")[0]);
            }
        });

        // banben is compared with each short name; a banben holding the full entry text would
        // match no row.
        for(int m=0;m<versions.size();m++){
            if(banben.equals(versions.get(m).split(" ")[0])){
                dialogVersionAdapter.setPosition(m);
                dialogVersionAdapter.notifyDataSetChanged();
            }
        }
        for(int j=0;j<grade.size();j++){
            if(AndroidConfig.Grade.equals(grade.get(j))){
                dialogGradeAdapter.setPosition(j);
                dialogGradeAdapter.notifyDataSetChanged();
            }
        }
    }



    /**
     * The version short name serves as the root uri, and the grade stage then looks up the grade
     * node among its children.
     */
    private void loadVersionData(String atlasUri){
        isKnowledgeNode =false;
        getClassData(atlasUri,"grade");
    }



    /**
     * 获取对应年级目录信息
     * @param data
     */
    private void loadGradeData(JSONObject data) {
        // Picks each child whose name plus "册" equals Grade, e.g. a node named "X" matches the
        // Grade "X册", and loads its chapters with sign title. Every matching node sends its own
        // request; with no match the chain stops and no chapters appear.
        JSONArray var = null;
        try {
            if(data.has("nodes")){
                var = data.getJSONArray("nodes");
                for(int m=0;m<var.length();m++){
                    if(var.getJSONObject(m).has("name") && (var.getJSONObject(m).getString("name")+"册").equals(AndroidConfig.Grade)) {
                        if(var.getJSONObject(m).has("attribute") && var.getJSONObject(m).getJSONObject("attribute").has("ruleUri")){
                            getClassData(var.getJSONObject(m).getJSONObject("attribute").getString("ruleUri"), "title");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取对应年级章目录信息，title章数据。。
     * @param data
     */
    private void loadTitleList(JSONObject data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The builder runs on the UI thread because it sets adapters and may start further
                // requests.
                List<String> titleList = new ArrayList<>();
                List<String> uriList = new ArrayList<>();
                try {
                    if(data.has("nodes")){
                        JSONArray jsonArray = data.getJSONArray("nodes");
                        for(int m=0;m<jsonArray.length();m++){
                            String title = jsonArray.getJSONObject(m).getString("name");
                            // Only names containing "第" become titles, with "第" and "章" removed
                            // and "@@" turned into two spaces.
                            if(title.contains("第")) {
                                titleList.add(title.replace("第","").replace("章","").replace("@@","  "));
                            }
                            if(jsonArray.getJSONObject(m).has("attribute")) {
                                // Node 0 is skipped for uris. Title positions index uriList
                                // directly, so both lists line up only while node 0 is the single
                                // entry without "第" and every later node carries a ruleUri.
                                if(m!=0 && jsonArray.getJSONObject(m).getJSONObject("attribute").has("ruleUri") && m!=0){
                                    uriList.add(jsonArray.getJSONObject(m).getJSONObject("attribute").getString("ruleUri"));
                                }
                            }
                        }
                    }
                    // A fresh load starts from the first chapter unless a target or a stored index
                    // selects another below.
                    map = new HashMap<>();
                    initialNum_title = 0;       // 初始值
                    PrepareHListAdapter adapter = new PrepareHListAdapter(context,titleList,"section_title");
                    horizontalList.setAdapter(adapter);
                    horizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            enterUri.clear();
                            initialNum_title = position;
                            adapter.setPosition(position);
                            adapter.notifyDataSetChanged();
                            map = new HashMap<>();
                            second_level = new ArrayList<>();
                            runOnUiThread(()->{
                                btn_knowledgecard.setVisibility(View.GONE);
                                btn_video.setVisibility(View.GONE);
                                btn_practice.setVisibility(View.GONE);
                            });
                            isVerifySameUri = "";
                            isKnowledgeNode = false;
                            // In chapter modes, choosing a chapter opens its courseware directly;
                            // in general mode it loads the chapter's sections, and the section
                            // stage then opens one.
                            if("chapterexercise".equals(AndroidConfig.AtlasType) || "chaptertest".equals(AndroidConfig.AtlasType)) {// 章节练习，直接进入课件和图谱
                                getPersonCourseware(uriList.get(position));
                            }else{          // 通用模式，进入普通
                                getClassData(uriList.get(position),"second_list");
                            }
                        }
                    });
                    //把选中的按钮置为选中状态
                    if(correctKgPosition!=null){
                        for(int m=0;m<uriList.size();m++){
                            if(correctKgPosition.has("chapter")){
                                if(correctKgPosition.getString("chapter").equals(uriList.get(m))){
                                    initialNum_title = m;
                                    adapter.setPosition(m);
                                    adapter.notifyDataSetChanged();
                                    getClassData(uriList.get(m),"second_list");
                                    break;
                                }
                            }else{
                                Log.e(KeyboardFragment.TAG, "没有该知识点所在章节");
                            }
                        }

                    } else {
                        initialNum_title = 0;
                        // The stored chapter index applies only before the first graph is drawn;
                        // uriList must be longer than initialNum_title here.
                        if(firstCreate && atlasPath!=null && atlasPath.has("title")) initialNum_title = atlasPath.getInt("title");
                        getClassData(uriList.get(initialNum_title), "second_list");
                        adapter.setPosition(initialNum_title);
                        adapter.notifyDataSetChanged();
                        // 章节试卷或章节练习接口
                        if("chapterexercise".equals(AndroidConfig.AtlasType) || "chaptertest".equals(AndroidConfig.AtlasType)) {
                            getPersonCourseware(uriList.get(initialNum_title));
                        }
                    }

                    /*
                     *选择教材弹窗之点击事件
                     */
                    dialogSectionAdapter = new DialogSectionAdapter(context,titleList);
                    section_list.setAdapter(dialogSectionAdapter);
                    section_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            enterUri.clear();
                            dialogSectionAdapter.setPosition(position);
                            dialogSectionAdapter.notifyDataSetChanged();
                            //设置选中状态
                            adapter.setPosition(position);
                            adapter.notifyDataSetChanged();
                            initialNum_title = position;
                            map = new HashMap<>();
                            second_level = new ArrayList<>();
                            //获取数据
                            isVerifySameUri = "";
                            runOnUiThread(()->{
                                btn_knowledgecard.setVisibility(View.GONE);
                                btn_video.setVisibility(View.GONE);
                                btn_practice.setVisibility(View.GONE);
                            });
                            isKnowledgeNode = false;
                            getClassData(uriList.get(position),"second_list");
                            get_select_section.setVisibility(View.GONE);
                            dialog_section_other.setVisibility(View.GONE);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * 获取对应年级章目录信息，title小节数据。。
     * @param data
     */
    private void loadsecondList(JSONObject data) {
        // Posted to the UI thread because it replaces the section adapter and may start the
        // courseware request.
        runOnUiThread(()-> {
            ruleUri = new ArrayList<>();
            second_level = new ArrayList<>();
            try {
                if (data.has("nodes")) {
                    JSONArray jsonArray = data.getJSONArray("nodes");
                    for (int m = 0; m < jsonArray.length(); m++) {
                        String secondName = jsonArray.getJSONObject(m).getString("name");
                        if (m != 0) { // 除去第一个章标题
                            String atechName = secondName.replace("@@"," ");
                            second_level.add(atechName);
                            // second_level and ruleUri share positions only while every node after
                            // the first carries a ruleUri.
                            if(jsonArray.getJSONObject(m).has("attribute") && jsonArray.getJSONObject(m).getJSONObject("attribute").has("ruleUri")){
                                ruleUri.add(jsonArray.getJSONObject(m).getJSONObject("attribute").getString("ruleUri"));
                            }
                        }
                    }
                }
                initialNum_second = 0;
                dialogTitleAdapter = new DialogTitleAdapter(context, second_level);
                aknowleage_list.setAdapter(dialogTitleAdapter);
                aknowleage_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        enterUri.clear();
                        initialNum_second = position;
                        dialogTitleAdapter.setPosition(position);
                        dialogTitleAdapter.notifyDataSetChanged();
                        isVerifySameUri = "";
                        runOnUiThread(()->{
                            btn_knowledgecard.setVisibility(View.GONE);
                            btn_video.setVisibility(View.GONE);
                            btn_practice.setVisibility(View.GONE);
                        });
                        isKnowledgeNode = false;
                        // Section choices always go through getPersonCourseware, which also
                        // fetches the section's graph when its uri contains "#".
                        getPersonCourseware(ruleUri.get(position));
                    }
                });
                //把选中的按钮置为选中状态
                if (correctKgPosition != null) {
                    for (int m = 0; m < ruleUri.size(); m++) {
                        if (correctKgPosition.has("bararray")) {
                            JSONArray bararray = correctKgPosition.getJSONArray("bararray");
                            if(bararray.length()>0) {
                                if (bararray.get(bararray.length() - 1).equals(ruleUri.get(m))) {
                                    dialogTitleAdapter.setPosition(m);
                                    dialogTitleAdapter.notifyDataSetChanged();
                                    getPersonCourseware(ruleUri.get(m));
                                    return;
                                }
                            }else{
                                Log.e(KeyboardFragment.TAG, "没有知识点所在小节");
                            }
                        } else {
                            Log.e(KeyboardFragment.TAG, "没有知识点所在小节");
                        }
                    }
                } else {
                    initialNum_second = 0;
                    // The stored section index applies only before the first graph is drawn;
                    // ruleUri must be longer than it.
                    if(firstCreate && atlasPath!=null && atlasPath.has("second_list")) initialNum_second = atlasPath.getInt("second_list");
                    dialogTitleAdapter.setPosition(initialNum_second);
                    dialogTitleAdapter.notifyDataSetChanged();
                    // 通用模式打开小节
                    if("general".equals(AndroidConfig.AtlasType)) getPersonCourseware(ruleUri.get(initialNum_second));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Uri of the last node tapped on the canvas, reset to empty by every list choice.
     * requestExercises drops replies whose uri matches neither this value nor the top of enterUri,
     * and an empty value turns that check off.
     */
    String isVerifySameUri = "";
    /**
     * 根据节点uri获取课件以及题目数据
     * @param uri
     */
    public void getPersonCourseware(String uri){

        try {
            String userId = UserCommon.getUserInfo(context).getString("userId");
            SocketCommunication socket = new SocketCommunication();
            String num = SocketCommunication.getUUID()+"";
            JSONObject jsonData = new JSONObject();
            JSONObject reqParams ;
            //是不是知识点的uri
            if(!uri.contains("#")) {
                isKnowledgeNode = true;
                //是知识点，知识点的课件
                jsonData.put("userid","axs");
                jsonData.put("sessionid",num);
                JSONArray knowledge_nodes = new JSONArray();
                knowledge_nodes.put(uri);
                jsonData.put("kgnodes",knowledge_nodes);
                jsonData.put("subcmd","personalLesson");
                reqParams = MathMsgHeadUtils.createAppMsg(userId, num, "PersonalStudent", "", jsonData);

            } else {
                //不是知识点，图谱
                if(!enterBack) {
                    getClassData(uri, "small");
                }
                // A uri other than the drawn graph's, such as a tapped child node, is fetched here
                // and pushed in getClassData; the uri already on top is not fetched again.
                if(enterUri.isEmpty() || !enterUri.peek().equals(uri)) {
                    getClassData(uri, "small");
                }
                jsonData.put("cmd" , "courseware");//请求后台的命令
                jsonData.put("presentType", "explainVideo");
                jsonData.put("uri",uri);
                reqParams = MathMsgHeadUtils.createAppMsg(userId, num, "GeneralKg", "", jsonData);

            }
            // Cleared before sending so that the buttons act on no stale lesson while the reply is
            // pending.
            lesson=null;
            new Thread(()-> {
                try {
                    HttpCommunication.postBody("/app/mathAppCenterApi"+ "?userid=" + UserCommon.getUserId(context), reqParams.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(KeyboardFragment.TAG, "网络出现异常!");
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String strResult = response.body().string();
                            try {
                                JSONObject databack = new JSONObject(strResult);
                                // getString returns the code as text, so a numeric 200 matches as
                                // well as the string "200".
                                if(databack.has("resultcode")&&"200".equals(databack.getString("resultcode"))){
                                    JSONObject content=databack.getJSONObject("content");
                                    kguri=uri;
                                    userid =userId;
                                    // A fresh id serves as the session id of the exercise request.
                                    String textbookid = UserCommon.getUUID();
                                    if("chapterexercise".equals(AndroidConfig.AtlasType) || "chaptertest".equals(AndroidConfig.AtlasType)) {
                                        //获取习题
                                        requestExercises(userId, textbookid, uri, content);
                                    } else{
                                        showCoursewareButton(content);
                                    }
                                } else {
                                    runOnUiThread(()->{
                                        btn_knowledgecard.setVisibility(View.GONE);
                                        btn_video.setVisibility(View.GONE);
                                        btn_practice.setVisibility(View.GONE);
                                    });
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


        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the personal lesson for uri and, if the reply still belongs to what is on screen,
     * sets the buttons from it, with kgContent (the courseware reply) as the lesson. With
     * isVerifySameUri set, only a uri equal to it or to the top of enterUri passes, so a reply for
     * a node the user has already left is dropped. Unlike the other requests, this one is posted
     * without the userid query.
     */
    final void requestExercises(String userId,String textbookid,String uri,JSONObject kgContent){
        try{
            JSONObject jsonData=new JSONObject();
            jsonData.put("userid","axs");
            jsonData.put("sessionid",textbookid);
            JSONArray knowledge_nodes = new JSONArray();
            knowledge_nodes.put(uri);
            jsonData.put("kgnodes",knowledge_nodes);
            jsonData.put("subcmd","personalLesson");
            JSONObject reqParams=MathMsgHeadUtils.createAppMsg(userId,textbookid,"PersonalStudent","",jsonData);
            Log.e(KeyboardFragment.TAG, "练习题请求参数:"+reqParams.toString());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpCommunication.postBody("/app/mathAppCenterApi", reqParams.toString(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e(KeyboardFragment.TAG, "网络出现异常!");
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String strResult = response.body().string();
                                try {
                                    JSONObject databack = new JSONObject(strResult);
                                    if(databack.has("resultcode")&&"200".equals(databack.getString("resultcode"))){
                                        if(!isVerifySameUri.equals("")){
                                            if(uri.equals(isVerifySameUri) || uri.equals(enterUri.peek())){
                                                JSONObject content=databack.getJSONObject("content");
                                                showCoursewareButtonByNoKg(content,kgContent);
                                            }else{
                                                Log.e(KeyboardFragment.TAG, "uri不一致，丢弃数据!" );
                                            }
                                        }else{
                                            JSONObject content=databack.getJSONObject("content");
                                            showCoursewareButtonByNoKg(content,kgContent);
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
                }
            }).start();
        }catch(JSONException e){
            e.printStackTrace();
        }
    }



    /**
     * Appends the names of level-2 nodes to knowledge_list, looking at every node except the last,
     * and wires the picker as a multi-select. knowledge_list and list are fields kept across
     * calls, and this method only adds to knowledge_list.
     */
    private void loadDialogList(JSONObject data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data.has("nodes")) {
                        JSONArray jsonArray = data.getJSONArray("nodes");
                        for (int m = 0; m < jsonArray.length()-1; m++) {
                            String secondName = jsonArray.getJSONObject(m).getString("name");
                            if(jsonArray.getJSONObject(m).has("attribute") && jsonArray.getJSONObject(m).getJSONObject("attribute").has("level") && jsonArray.getJSONObject(m).getJSONObject("attribute").getInt("level") == 2) {
                                knowledge_list.add(secondName);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Shows selected over total, e.g. two ticks out of five points reads "2/5".
                precent.setText(list.size()+"/"+knowledge_list.size());
                dialogGraspAdapter = new DialogGraspAdapter(context,knowledge_list);
                knowledge_prepare.setAdapter(dialogGraspAdapter);
                knowledge_prepare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Toggles the tapped position. remove(m) removes by index because m is an
                        // int, and since a position is only ever added once, at most one entry
                        // goes.
                        if(list.contains(position)){
                            for(int m=0;m<list.size();m++){
                                if(position==list.get(m)){
                                    list.remove(m);
                                }
                            }
                        }else{
                            list.add(position);
                        }
                        // Enabling only with a selection keeps createCourseware from running
                        // before jsondata has been filled.
                        if(list.size()==0){
                            createCourseware.setEnabled(false);
                        }else {
                            createCourseware.setEnabled(true);
                        }
                        try {
                            JSONArray knodes = jsondata.getJSONArray("nodes");
                            if(position == knodes.length()){
                                knowledge_prepare.setDividerHeight(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        precent.setText(list.size()+"/"+knowledge_list.size());
                        dialogGraspAdapter.setPosition(list);
                        dialogGraspAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }


    /**
     * 事件响应
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        // One listener serves the page's controls and the card dialog's return button, branching
        // on view id. The first chain handles popups and navigation, the try block handles the
        // three courseware buttons, and the last chain handles the card close and the mastery
        // choice.
        @Override
        public void onClick(View v) {
            int i=v.getId();
            if(i==R.id.prepare_record){getClassCatalog.setVisibility(View.VISIBLE);//修改版本
                dialog_version_other.setVisibility(View.VISIBLE);
                loadLevelList();
            }
            else if(i==R.id.btn_up) {
                // isFastClick filters rapid repeated presses.
                if(!ActivityUtils.isFastClick()) {
                    isKnowledgeNode = false;
                    //向上一级
                    if (!enterUri.isEmpty() && enterUri.size() != 1) {
                        enterBack = false;
                        enterUri.pop();
                        runOnUiThread(() -> {
                            btn_knowledgecard.setVisibility(View.GONE);
                            btn_video.setVisibility(View.GONE);
                            btn_practice.setVisibility(View.GONE);
                        });
                        getPersonCourseware(enterUri.peek());
                    } else {
                        popupWindow("没有上一级了");
                    }
                }
            }
            else if(i==R.id.createCourseware){
                //新建课件
                Intent intent = new Intent(context,PrepareLessonContextActivity.class);
                //处理一下再进行传值
                intent.putExtra("kgnodes",processJsonData().toString());
                intent.putExtra("list", list.toString());
                startActivity(intent);
            }
            else if(i==R.id.prepare_lessons){
                //选知识点
                dialog_prepare_other.setVisibility(View.VISIBLE);
                getCourseware.setVisibility(View.VISIBLE);
            }
            else if(i==R.id.select_section){
                //选教材
                get_select_section.setVisibility(View.VISIBLE);// 选教材
                dialog_section_other.setVisibility(View.VISIBLE);
            }
            else if(i==R.id.dialog_section_other){
                get_select_section.setVisibility(View.GONE);
                dialog_section_other.setVisibility(View.GONE);
            }
            else if(i==R.id.dialog_prepare_other){
                dialog_prepare_other.setVisibility(View.GONE);
                getCourseware.setVisibility(View.GONE);
            }
            else if(i==R.id.dialog_version_other){
                //修改版本
                getClassCatalog.setVisibility(View.GONE);
                dialog_version_other.setVisibility(View.GONE);
            }else if(i==R.id.atlasBack){
                finish();
            }
            try{
                if(i==R.id.videoButton){
                    // Debounced per view id; a repeated tap returns before any other branch runs.
                    if(ClickCheck.isFastDoubleClick(i+"")){
                        return;
                    }
                    // Does nothing until a courseware reply has set lesson; a lesson without
                    // explainVideoURL throws into the catch below.
                    if(lesson!=null) {
                        Intent intent = new Intent(context, CustomPlayerActivity.class);
                        intent.putExtra("videoURL", lesson.getString("explainVideoURL"));
                        startActivity(intent);
                    }

                }
                else if(i==R.id.cardButton){
                    // Already on the UI thread, so cardsShow runs at once.
                    runOnUiThread(() -> cardsShow());

                }else if (i==R.id.practiceButton){// 练习
                    if(!ActivityUtils.isFastClick()) {
                        // kguri and userid come from the last successful courseware reply and are
                        // empty before one arrives.
                        Intent intent = new Intent(context, AnswerQuestionActivity.class);
                        intent.putExtra("kguri", kguri);
                        intent.putExtra("userid", userid);
                        startActivity(intent);
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            //知识卡片弹窗退出
            if(i==R.id.knowledge_return){
                // dialog is the latest card dialog from cardsShow, the only place this id is
                // wired.
                dialog.dismiss();
            }
            //知识点掌握程度
            else if(i==R.id.thirty){
                thirtyText.setTextColor(getResources().getColor(R.color.textblue));
                sixtyText.setTextColor(getResources().getColor(R.color.textblack6));
                hundredText.setTextColor(getResources().getColor(R.color.textblack6));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
            }else if(i==R.id.sixty){
                thirtyText.setTextColor(getResources().getColor(R.color.textblack6));
                sixtyText.setTextColor(getResources().getColor(R.color.textblue));
                hundredText.setTextColor(getResources().getColor(R.color.textblack6));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
            }else if(i==R.id.hundred){
                thirtyText.setTextColor(getResources().getColor(R.color.textblack6));
                sixtyText.setTextColor(getResources().getColor(R.color.textblack6));
                hundredText.setTextColor(getResources().getColor(R.color.textblue));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
            }

        }

    };
    /**
     * Returns the ruleUris of nodes that have both a name and an attribute, in node order, or null
     * when jsondata has no nodes.
     */
    private JSONArray processJsonData(){
        JSONArray result = null;
        try{
            if(jsondata.has("nodes")){
                result = new JSONArray();
                for(int m=0;m<jsondata.getJSONArray("nodes").length();m++){
                    if(jsondata.getJSONArray("nodes").getJSONObject(m).has("name") && jsondata.getJSONArray("nodes").getJSONObject(m).has("attribute")){
                        JSONObject attribute = jsondata.getJSONArray("nodes").getJSONObject(m).getJSONObject("attribute");
                        if(attribute.has("ruleUri")) {
                            result.put(attribute.getString("ruleUri"));
                        }
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects each node's ruleUri, or its uri when ruleUri is absent, asks the server for the
     * user's mastery of them, copies each averMastery into the matching node's attribute, and then
     * draws data, which is changed in place. The graph is drawn after any reply whose JSON parses,
     * even one with an error code, but not after a network failure.
     */
    public void showKnowledge(JSONObject data) {
        JSONArray jsonArray =new JSONArray();
        try {
            if(data.has("nodes")){
                JSONArray var = data.getJSONArray("nodes");
                for(int m=0;m<var.length();m++){
                    if(var.getJSONObject(m).has("attribute")) {
                        if(var.getJSONObject(m).getJSONObject("attribute").has("ruleUri")){
                            jsonArray.put(var.getJSONObject(m).getJSONObject("attribute").getString("ruleUri"));
                        }else if(var.getJSONObject(m).getJSONObject("attribute").has("uri")){
                            jsonArray.put(var.getJSONObject(m).getJSONObject("attribute").getString("uri"));
                        }

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        runOnUiThread(()->{
            try {
                String userId = UserCommon.getUserInfo(context).getString("userId");
                JSONObject jsonData = new JSONObject();
                jsonData.put("subcmd", "getPersonalKg");
                JSONArray kguri = new JSONArray();
                for(int m=0;m<jsonArray.length();m++){
                    kguri.put(jsonArray.getString(m));
                }
                // kgnodes is sent as the array's text, not as a nested JSON array.
                jsonData.put("kgnodes",kguri.toString());
                jsonData.put("userid",userId);
                jsonData.put("sessionid","");
                JSONObject reqParams = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalStudent", "", jsonData);
                HttpCommunication.postBody("/app/mathAppCenterApi" + "?userid=" + UserCommon.getUserId(context), reqParams.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("f", "网络出现异常!");
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String strResult = response.body().string();
                            JSONObject dataBackInfo = new JSONObject(strResult);
                            if(dataBackInfo.has("resultcode") && dataBackInfo.getInt("resultcode") == 200){
                                Log.e(KeyboardFragment.TAG, "onResponse: 获取到effffffffffffff掌握程度" );
                                JSONObject content = dataBackInfo.getJSONObject("content");
                                if(content.has("studyStatistics")){
                                    //来自于统计学习中的掌握程度
                                    JSONObject studyStatistics = content.getJSONObject("studyStatistics");
                                    if(studyStatistics.has("kgNode")){//知识点掌握
                                        JSONArray kgNode = studyStatistics.getJSONArray("kgNode");
                                        JSONArray nodes = data.getJSONArray("nodes");
                                        // Every statistic is checked against every node, so the
                                        // cost is statistics times nodes; a node that matches no
                                        // statistic gets no averMastery.
                                        for(int m =0;m<kgNode.length();m++) {
                                            JSONObject manifest = kgNode.getJSONObject(m);
                                            if(manifest.has("averMastery")){
                                                String averMastery = manifest.getString("averMastery");
                                                for(int n=0;n<nodes.length();n++){
                                                    if(nodes.getJSONObject(n).has("attribute")) {
                                                        String uri = "";
                                                        if(nodes.getJSONObject(n).getJSONObject("attribute").has("ruleUri")){
                                                            uri = nodes.getJSONObject(n).getJSONObject("attribute").getString("ruleUri");
                                                        }else if(nodes.getJSONObject(n).getJSONObject("attribute").has("uri")){
                                                            uri = nodes.getJSONObject(n).getJSONObject("attribute").getString("uri");
                                                        }
                                                        if(manifest.getString("uri").equals(uri)) {
                                                            nodes.getJSONObject(n).getJSONObject("attribute").put("averMastery",averMastery);
                                                        }
                                                    }
                                                }
                                            }else{
                                                Log.e(KeyboardFragment.TAG, "缺少averMastery字段!");
                                            }
                                        }
                                    }else{
                                        Log.e(KeyboardFragment.TAG, "缺少kgNode字段!");
                                    }
                                } else {
                                    Log.e(KeyboardFragment.TAG, "缺少studyStatistics字段!");
                                }
                            } else {
                                Log.e(KeyboardFragment.TAG, "onResponse: 获取而我个人或他人同意下f掌握程度失败"+dataBackInfo );
                                // The busy toast appears only when the error content carries a
                                // cause.
                                if(dataBackInfo.has("content") && dataBackInfo.getJSONObject("content").has("cause")){
                                    popupWindow("服务繁忙,请稍后再试！");
                                }
                            }
                            // Names get "@@" replaced by a space before drawing; a node without a
                            // name throws here and the graph is not drawn.
                            JSONArray nodes1 = data.getJSONArray("nodes");
                            for(int x=0;x<nodes1.length();x++){
                                String name = nodes1.getJSONObject(x).getString("name");
                                name = name.replace("@@"," ");
                                nodes1.getJSONObject(x).put("name",name);
                            }
                            showKnowledgeAtlas(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    final void showKnowledgeAtlas(JSONObject data) {
        runOnUiThread(()->{
            try {
                // Removes the previous canvas so that only one graph stays in showKG.
                if (kgCanvasView != null) {
                    showKG.removeView(kgCanvasView);
                }
                // Sized from the measured container, less 100 in height; e.g. a container of 1080
                // by 900 gives a canvas of 1080 by 800.
                RelativeLayout.LayoutParams mButtonLP = new RelativeLayout.LayoutParams(
                        kgCanvasWidth,kgCanvasHeight-100);
                //靠父节点顶部
                mButtonLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                mButtonLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); // 竖直居中
                if (!"".equals(targeturi) && targeturi != null) {
                    data.put("superiorUri", targeturi);
                }
                // The uri just opened is pushed in getClassData, where the requested uri is known;
                // after btn_up the parent is already on top and is not pushed again.
                // Reset here so that only the one redraw right after stepping up reloads the parent.
                enterBack=true;
                kgCanvasView = new KgCanvasView(context,data, kgCanvasWidth,kgCanvasHeight-100);
                showKG.addView(kgCanvasView,mButtonLP);
                kgCanvasView.setOnClickListener(v -> {
                });
                // A tap takes the node's ruleUri, or its uri, and records it for the
                // requestExercises check; the courseware opens only when the stack is empty or its
                // top contains "#".
                kgCanvasView.kgViewClick(node -> {
                    System.out.println("点的是：" + node);
                    try {
                        String ruleUId = "";
                        if(node!=null && node.getJSONObject("attribute").has("ruleUri")){
                            ruleUId = node.getJSONObject("attribute").getString("ruleUri");
                        }else if(node!=null && node.getJSONObject("attribute").has("uri")){
                            ruleUId = node.getJSONObject("attribute").getString("uri");
                        }
                        isVerifySameUri = ruleUId;
                        if(enterUri.isEmpty() || enterUri.peek().contains("#")){
                            getPersonCourseware(ruleUId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

                // Reopens the stored uri once; clearing firstCreate right after keeps the redraw
                // that this call may trigger, and every later one, from restoring again.
                if(firstCreate && atlasPath!=null) {
                    if(atlasPath.has("uri")) getPersonCourseware(atlasPath.getString("uri"));
                }
                firstCreate=false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 知识卡片
     */
    public void cardsShow(){
        // Builds a new card dialog from lesson on each call and does nothing while lesson is null.
        try{

            if(lesson!=null) {
                dialog = new Dialog(MainAtlasActivity.this);
                dialog.setContentView(R.layout.knowledge_card);
                dialog.findViewById(R.id.knowledge_return).setOnClickListener(onClickListener);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // With card true, an empty cards array shows the dialog as laid out, with no
                // content filled in.
                if(card) {
                    JSONArray cards = lesson.getJSONArray("cards");
                    if (cards.length() > 0) {
                        String card_first = cards.getString(0);
                        List<String> imageList = new ArrayList<>();
                        for (int i = 0; i < cards.length(); i++) {
                            if (!"".equals(cards.getString(i))) {
                                imageList.add(cards.getString(i));
                            }
                        }
                        // If the first card contains "http" anywhere, the non-empty cards are
                        // shown as an image pager; otherwise all cards are joined into one text.
                        if (card_first.indexOf("http") >= 0) {
                            viewPager2 =  dialog.findViewById(R.id.bannerViewPager);
                            viewPager2.setAdapter(new ViewPagerAdapter(context, imageList, viewPager2));

                        } else {
                            String cnt = "";
                            for (int i = 0; i < cards.length(); i++) {
                                cnt += cards.getString(i);
                            }
                            TextView cardText = dialog.findViewById(R.id.textContent);
                            dialog.findViewById(R.id.bannerViewPager).setVisibility(View.GONE);
                            dialog.findViewById(R.id.card_text).setVisibility(View.VISIBLE);
                            cardText.setText(cnt);
                        }
                    }
                }else{
                    TextView kgcontent = dialog.findViewById(R.id.textContent);//文本内容
                    LinearLayout text = dialog.findViewById(R.id.card_text);
                    TextView title = dialog.findViewById(R.id.textTitle);
                    dialog.findViewById(R.id.bannerViewPager).setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                    // The title is the last path segment of kguri, e.g. "a/b/c" gives "c".
                    String uri = (kguri.split("/"))[(kguri.split("/")).length-1];
                    title.setText(uri);
                    kgcontent.setText(lesson.getString("kgContent"));
                }

                dialog.show(); }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 根据返回课件数据生成按钮
     * @param content
     */
    final void showCoursewareButton(JSONObject content){
        // Takes the lesson from the reply, then shows each button only when the lesson has the
        // matching content.
        try {
            if(content.has("uriLessonList")){
                // The last entry with a non-null lesson wins; with none, lesson stays null from
                // getPersonCourseware and all buttons hide.
                for(int m =0;m<content.getJSONArray("uriLessonList").length();m++) {
                    JSONObject uriLessonList_data=content.getJSONArray("uriLessonList").getJSONObject(m);
                    if(uriLessonList_data.has("lesson") && !uriLessonList_data.isNull("lesson")) {
                        lesson = uriLessonList_data.getJSONObject("lesson");
                    }
                }
            }else if(content.has("explainVideoURL")){
                // A reply with explainVideoURL at its top level is itself the lesson.
                lesson = content;
            } else {
                runOnUiThread(()->{
                    btn_knowledgecard.setVisibility(View.GONE);
                    btn_video.setVisibility(View.GONE);
                    btn_practice.setVisibility(View.GONE);
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        runOnUiThread(()->{
            if(lesson!=null){
                try {
                    // Cards take precedence over kgContent, and card records which one cardsShow
                    // should use; each counts only when present and not the text "null" or empty.
                    if(lesson.has("cards") && !"null".equals(lesson.getString("cards"))&& !"".equals(lesson.getString("cards"))){
                        card=true;
                        btn_knowledgecard.setVisibility(View.VISIBLE);
                    }else if(lesson.has("kgContent") && !"null".equals(lesson.getString("kgContent"))&& !"".equals(lesson.getString("kgContent"))){
                        card=false;
                        btn_knowledgecard.setVisibility(View.VISIBLE);
                    }else{
                        btn_knowledgecard.setVisibility(View.GONE);
                    }
                    // equals(null) holds for JSONObject.NULL, so a JSON null URL hides the video
                    // button, as does an empty one.
                    if(lesson.has("explainVideoURL")&& !lesson.get("explainVideoURL").equals(null) && !lesson.get("explainVideoURL").equals("")){
                        btn_video.setVisibility(View.VISIBLE);
                    }else{
                        btn_video.setVisibility(View.GONE);
                    }
                    // Practice shows only when exercises is a non-empty array; a value that is not
                    // an array throws into the catch.
                    if(lesson.has("exercises")&& !lesson.get("exercises").equals("") && lesson.getJSONArray("exercises").length()>0){
                        btn_practice.setVisibility(View.VISIBLE);
                    }else{
                        btn_practice.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Already on the UI thread, so this block runs at once.
                runOnUiThread(()->{
                    btn_knowledgecard.setVisibility(View.GONE);
                    btn_video.setVisibility(View.GONE);
                    btn_practice.setVisibility(View.GONE);
                });
            }

        });

    }

    /**
     * 知识点无图谱点击生成按钮点击事件
     * @param content
     */
    private void showCoursewareButtonByNoKg(JSONObject content,JSONObject kgContent){
        // Gathers the exercises of every lesson only to decide whether practice shows; the
        // practice button itself sends kguri. lesson becomes kgContent, the courseware reply, so
        // the card and video buttons act on that. card is not changed here and keeps its last
        // value, true at start.
        JSONArray kgArray = new JSONArray();
        try {
            // 练习取uriLessonList
            if(content.has("uriLessonList")){
                for(int m =0;m<content.getJSONArray("uriLessonList").length();m++) {
                    JSONObject uriLessonList_data=content.getJSONArray("uriLessonList").getJSONObject(m);
                    if(uriLessonList_data.has("lesson") && !uriLessonList_data.isNull("lesson")) {
                        JSONObject lesson = uriLessonList_data.getJSONObject("lesson");
                        if(lesson.has("exercises") && lesson.getJSONArray("exercises").length()>0){
                            JSONArray exercises = lesson.getJSONArray("exercises");
                            for(int x=0;x<exercises.length();x++){
                                kgArray.put(exercises.getJSONObject(x));
                            }
                        }
                    }
                }
            } else {
                runOnUiThread(()->{
                    btn_knowledgecard.setVisibility(View.GONE);
                    btn_video.setVisibility(View.GONE);
                    btn_practice.setVisibility(View.GONE);
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        lesson = kgContent;
        runOnUiThread(()->{
            try {
                if(kgArray.length()>0){
                    btn_practice.setVisibility(View.VISIBLE);
                } else {
                    btn_practice.setVisibility(View.GONE);
                }
                if(kgContent.has("cards") && !kgContent.get("cards").equals(null) && !kgContent.get("cards").equals("")){
                    btn_knowledgecard.setVisibility(View.VISIBLE);
                } else {
                    btn_knowledgecard.setVisibility(View.GONE);
                }
                if(kgContent.has("explainVideoURL")&& !kgContent.get("explainVideoURL").equals(null) && !kgContent.get("explainVideoURL").equals("")){
                    btn_video.setVisibility(View.VISIBLE);
                }else{
                    btn_video.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Non-cancellable waiting dialog with an animated GIF; only its exit button closes it, and it
     * is shown only while the activity is not finishing.
     */
    private void showAlterDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog_wait=new Dialog(context,R.style.mydialog);
                dialog_wait.setCancelable(false);
                dialog_wait.setContentView(R.layout.dialog_gif);
                ImageView gifImg=(ImageView)dialog_wait.findViewById(R.id.git_img);
                dialog_wait.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_wait.dismiss();
                    }
                });
                gifImg.setVisibility(View.VISIBLE);
                Glide.with(context).asGif().load(R.drawable.wait).into(gifImg);
                if(!isFinishing())
                    dialog_wait.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Hides the knowledge-point popup and its backdrop when the popup is showing.
     */
    private void goBack() {
        if(getCourseware.getVisibility()==View.VISIBLE){
            getCourseware.setVisibility(View.GONE);
            dialog_prepare_other.setVisibility(View.GONE);
        }
    }

    //弹出警告
    public void popupWindow(final String string){
        // Posted so that the HTTP callbacks can call it from their own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,string, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps the target in correctKgPosition, which makes the chapter and section stages select it,
     * sets Grade from its grade text, and starts the chain from the version root of the current
     * banben.
     */
    public void loadMapByKgContent(String kgcontent){
        try {
            correctKgPosition = new JSONObject(kgcontent);
            if(correctKgPosition.has("grade")){
                String kgGrade =correctKgPosition.getString("grade");
                for(int j=0;j<grade.size();j++){
                    // Each grade entry is compared without its last character, e.g. "ABC" as "AB",
                    // against the target's grade text. The last entry contained wins, and with no
                    // match Grade is left as it was.
                    if(kgGrade.contains(grade.get(j).substring(0,grade.get(j).length()-1))){
                        AndroidConfig.Grade=grade.get(j);
                    }
                }
            }
            loadVersionData(banben.split(" ")[0]);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepare_record.setText(banben+AndroidConfig.Grade);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the path on every pause, including when leaving for the player or the exercise screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sendRcordAtlasPath();
    }

    /**
     * Stores grade, banben, the chapter and section positions and the graph on top of enterUri
     * under type add; getHistoryAtlasPath reads the same fields back. The local atlasPath shadows
     * the field, so the field keeps the value read at startup.
     */
    public void sendRcordAtlasPath(){
        JSONObject atlasPath = new JSONObject();
        try {
            atlasPath.put("grade",AndroidConfig.Grade);
            atlasPath.put("banben",banben);
            atlasPath.put("title",initialNum_title);
            atlasPath.put("second_list",initialNum_second);
            // The uri is saved only when the stack is non-empty; without it, no graph is reopened
            // on the next start.
            if(enterUri!=null && enterUri.size()>0) atlasPath.put("uri",enterUri.peek());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("cmd", "userHistoryKnowledge");
                    jsonData.put("type", "add");
                    jsonData.put("atlasPath", atlasPath);
                    jsonData.put("atlasType",AndroidConfig.AtlasType);
                    JSONObject reqParams = MathMsgHeadUtils.createAppMsg(userId, "", "GeneralAddvalue", "", jsonData);
                    HttpCommunication.postBody("/app/mathAppCenterApi" + "?userid=" + UserCommon.getUserId(context), reqParams.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(KeyboardFragment.TAG, "网络出现异常!");
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String strResult = response.body().string();
                            try {
                                JSONObject dataBackInfo = new JSONObject(strResult);
                                if (dataBackInfo.has("resultcode") && dataBackInfo.getInt("resultcode") == 200) {
                                    // The reply is parsed but the result does not change anything.
                                    dataBackInfo.get("content").equals("null");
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
