/*
 * Drives a lesson-preparation screen. It walks a server-side knowledge graph one level at a time
 * (textbook version, grade volume, chapter, section) and lets the user tick knowledge points of
 * the chosen section to start building courseware. Each level is fetched through getClassData,
 * whose str tag routes the reply: "grade" goes to loadGradeData, "title" to loadTitleList,
 * "second_list" to loadsecondList, and "showKnowledge" or "small" to showKnowledge, so one version
 * request cascades down to the first section of the first chapter. showKnowledge fetches personal
 * mastery figures, merges them into the section's nodes and draws them with a KgCanvasView sized
 * from the measured showKG container. Shared state links the steps: banben and nianji hold the
 * volume, ruleUri and second_level the current chapter, jsondata the displayed section, and list
 * the ticked positions that createCourseware turns into uris. View changes made from network
 * replies are posted through runOnUiThread.
 */
package com.ralvirix.review.user.prepare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.ClickCheck;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.knowledgefragment.ViewPagerAdapter;
import com.ralvirix.knowledgefragment.customVideo.CustomPlayerActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.user.prepare.method.DialogGradeAdapter;
import com.ralvirix.review.user.prepare.method.DialogGraspAdapter;
import com.ralvirix.review.user.prepare.method.DialogSectionAdapter;
import com.ralvirix.review.user.prepare.method.DialogTitleAdapter;
import com.ralvirix.review.user.prepare.method.DialogVersionAdapter;
import com.ralvirix.review.user.prepare.method.KgCanvasView;
import com.ralvirix.review.user.prepare.method.PrepareHListAdapter;
import com.lanmerex.mathkeyboard.KeyboardFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the one-click preparation flow. The layout holds the graph area showKG, the chapter
 * strip horizontalList and several overlay panels. Each panel is paired with a companion view that
 * closes it when clicked, and the shared click listener toggles both views of a pair together.
 */
public class PrepareLessonsActivity extends AppCompatActivity {
    /**
     * Bundle key under which newInstance stores its argument.
     */
    private static final String ARG_PARAM = "param";
    /**
     * Observer of showKG, used in initview only to register the pre-draw listener that records the
     * container size.
     */
    private ViewTreeObserver vto = null;
    /**
     * Lesson data read by the video and card buttons. getPersonCourseware resets it to null before
     * each courseware request, and while it is null both buttons only show a no-data toast.
     */
    JSONObject lesson = null;
    /**
     * Session id sent with the knowledge-graph and courseware requests. Nothing in this class
     * assigns it, so it stays an empty string.
     */
    private String sessionid = "";
    private String clickTPNodeUri = "";
    /**
     * Container that showKnowledgeAtlas adds the KgCanvasView to. Its measured size feeds
     * kgCanvasWidth and kgCanvasHeight.
     */
    private RelativeLayout showKG;
    /**
     * Section names of the current chapter, index-aligned with ruleUri. loadsecondList rebuilds
     * it, and every chapter click resets it.
     */
    List<String> second_level = new ArrayList<>();
    //************知识点图谱***********
    public Integer kgCanvasWidth = 0, kgCanvasHeight = 0;
    /**
     * Graph view currently attached to showKG, or null before the first draw. It is kept so the
     * previous view can be removed before a new one is added.
     */
    public KgCanvasView kgCanvasView;
    private RelativeLayout atlasBack;
    private TextView atlas_title;
    private ImageView select_section;
    /**
     * Adapters for the chapter picker, version list, grade list, section-title list and
     * knowledge-point list. Each is recreated whenever its data is reloaded and is told the
     * selected row through setPosition.
     */
    private DialogSectionAdapter dialogSectionAdapter;
    private DialogVersionAdapter dialogVersionAdapter;
    private DialogGradeAdapter dialogGradeAdapter;
    private DialogTitleAdapter dialogTitleAdapter;
    private DialogGraspAdapter dialogGraspAdapter;
    /**
     * Chapter list inside the select_section panel. It is filled from the same labels as the
     * horizontal chapter strip.
     */
    private ListView section_list;
    //***********备课获取思路************
    public Map<Integer, String> videoUri = new LinkedHashMap<>();

    public Map<String, JSONArray> uriCourseMap = new HashMap<>();
    /**
     * Initial value for sixLevel. Field initializers run in declaration order, so sixLevel starts
     * as true.
     */
    private Boolean goback = true;
    //*********知识点备课**************
    View get_select_section;
    private RelativeLayout dialog_section_other;
    private RelativeLayout dialog_prepare_other;
    private RelativeLayout dialog_version_other;

    /**
     * Names of the level-2 nodes in the displayed section. The positions that list stores are
     * positions in this list.
     */
    List<String> knowledge_list = new ArrayList<>();
    private ListView first_level_list, second_level_list;
    private ListView knowledge_prepare;
    private ListView aknowleage_list;
    private TextView precent;
    /**
     * Positions in knowledge_list that the user has ticked. Each position appears at most once,
     * because a click either removes an existing entry or adds a missing one. It is cleared
     * whenever a new section is listed.
     */
    List<Integer> list = new ArrayList<>();
    /**
     * Three option tiles. Their clicks only restyle them to highlight the clicked one, and no
     * choice is recorded.
     */
    private RelativeLayout thirty, sixty, hundred;
    private TextView thirtyText, sixtyText, hundredText;

    /**
     * Label that shows the version and grade. On click it opens either the version/grade picker or
     * the record screen.
     */
    private TextView prepare_record;
    private RelativeLayout prepare_lessons;
    private RelativeLayout createCourseware;
    private TextView textBottomButton;
    private TextView dialog_bottom_text;
    private Dialog dialog;
    /**
     * Courseware panel, shown by prepare_lessons together with dialog_prepare_other and hidden by
     * a click on that companion view.
     */
    View getCourseware;
    /**
     * Version/grade picker panel. It is shown together with dialog_version_other and hidden by a
     * click on it or by a grade choice.
     */
    View getClassCatalog;
    //版本 + 年级
    public String banben = "人教版", nianji = "八年级上册";
    /**
     * Uri of the section last loaded, either by default in loadsecondList or by a section-title
     * click.
     */
    private String backUri;
    /**
     * Uris of the current chapter's sections, index-aligned with second_level. Section-title
     * clicks read it by position.
     */
    List<String> ruleUri;
    private ViewPager2 viewPager2;
    Map<Integer, List<String>> map;
    /**
     * Compared with "main_atlas" in the prepare_record click to choose between the picker and the
     * record screen.
     */
    private String mParam;
    /**
     * Horizontal chapter strip, filled by loadTitleList.
     */
    private HorizontalListView horizontalList;
    private String type;
    private Bundle bundle;
//*********知识点备课-------结束*****
    Activity activity;
    /**
     * Assigned in onCreate after initview. The request threads and the adapters read it, so no
     * request may start before onCreate sets it.
     */
    Context context;

    /**
     * Content of the section whose graph is on screen, set by the "showKnowledge" branch of
     * getClassData. processJsonData reads its uris and the knowledge-point click reads its node
     * count. It starts as an empty object with no nodes.
     */
    JSONObject jsondata = new JSONObject();
    /**
     * Gate for the "small" branch of getClassData. Each "showKnowledge" reply sets it to true, and
     * the first "small" reply after that clears it, so at most one "small" result redraws the
     * graph per section load.
     */
    Boolean sixLevel = goback;

    /**
     * Builds a PrepareLessonFragment that carries param1 under ARG_PARAM in its arguments bundle.
     * It reads and changes none of this activity's state.
     */
    public static PrepareLessonFragment newInstance(String param1) {
        PrepareLessonFragment fragment = new PrepareLessonFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prepare_lesson);

        initview();
        context = this;
        // Starts the load chain with the version token, for example "人教版". The grade reply then
        // drives the chapter, section and graph requests in turn. context must already be set
        // here, because the request thread reads it.
        loadVersionData(banben.split(" ")[0]);

        prepare_record.setText(banben + nianji);
        atlas_title.setText("一键备课");
        prepare_record.setText("备课记录");
        // Registers this activity with the shared ActivityCollector.
        ActivityCollector.addActivity(this);
    }

    /**
     * Looks up the views and wires the shared onClickListener. It must run after setContentView,
     * since every findViewById here reads that layout.
     */
    private void initview() {
/*一键备课*/

        getCourseware = findViewById(R.id.getCourseware);
        atlas_title = findViewById(R.id.atlas_title);
        textBottomButton = findViewById(R.id.textBottomButton);
        getClassCatalog = findViewById(R.id.getClassCatalog);
        createCourseware = findViewById(R.id.createCourseware);
        dialog_bottom_text = findViewById(R.id.dialog_bottom_text);
        createCourseware.setOnClickListener(onClickListener);

        showKG = findViewById(R.id.showKG);
        vto = showKG.getViewTreeObserver();
        // Records the container's measured size before each draw; returning true lets the draw go
        // ahead. The listener stays registered, so the stored size follows later layout changes
        // and showKnowledgeAtlas uses whatever was measured last.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                kgCanvasHeight = showKG.getMeasuredHeight();
                kgCanvasWidth = showKG.getMeasuredWidth();
                return true;
            }
        });

        select_section = findViewById(R.id.select_section);
        select_section.setOnClickListener(onClickListener);
        get_select_section = findViewById(R.id.get_select_section);

        dialog_section_other = findViewById(R.id.dialog_section_other);
        dialog_section_other.setOnClickListener(onClickListener);
        section_list = findViewById(R.id.section_list);
        first_level_list = findViewById(R.id.first_level_list);
        second_level_list = findViewById(R.id.second_level_list);

        atlasBack = findViewById(R.id.atlasBack);
        atlasBack.setOnClickListener(onClickListener);

        dialog_prepare_other = findViewById(R.id.dialog_prepare_other);
        dialog_prepare_other.setOnClickListener(onClickListener);
        knowledge_prepare = findViewById(R.id.knowledge_prepare);
        aknowleage_list = findViewById(R.id.aknowleage_list);

        dialog_version_other = findViewById(R.id.dialog_version_other);
        dialog_version_other.setOnClickListener(onClickListener);

        thirty = findViewById(R.id.thirty);
        thirtyText = findViewById(R.id.thirtyText);
        thirty.setOnClickListener(onClickListener);

        sixty = findViewById(R.id.sixty);
        sixtyText = findViewById(R.id.sixtyText);
        sixty.setOnClickListener(onClickListener);

        hundred = findViewById(R.id.hundred);
        hundredText = findViewById(R.id.hundredText);
        hundred.setOnClickListener(onClickListener);
        precent = findViewById(R.id.precent);
        prepare_record = findViewById(R.id.prepare_record);
        prepare_record.setOnClickListener(onClickListener);
        prepare_lessons = findViewById(R.id.prepare_lessons);
        prepare_lessons.setOnClickListener(onClickListener);
        // The one-click preparation entry is always visible on this screen, while the layout's
        // btn_state view is hidden.
        prepare_lessons.setVisibility(View.VISIBLE);
        horizontalList = findViewById(R.id.horizontalList);
        findViewById(R.id.btn_state).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the relabelling also applies after returning from another
        // screen.
        produceIntent();
    }

    private void produceIntent() {
        // In release-work mode the title and both bottom buttons are renamed. In any other mode
        // the labels from onCreate and the layout stay.
        if ("releaseWork".equals(AndroidConfig.prepare)) {
            atlas_title.setText("选择章节");
            dialog_bottom_text.setText("下一步");
            textBottomButton.setText("确定");
        }
    }

    /**
     * Shared click handler for this activity's views and the card dialog's return button. It
     * dispatches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.createCourseware) {
                // At least one knowledge point must be ticked before courseware can be built.
                if (list.size() == 0) {
                    popupWindow("请先选择题目内容");
                } else {
                    // Collects the uris of the displayed section's nodes, then drops the first
                    // one, and the ticked positions index what remains. For uris [a, b, c, d] and
                    // list [0, 2], removing a leaves [b, c, d], so kgnodes becomes [b, d].
                    JSONArray json = processJsonData();
                    json.remove(0);
                    JSONArray kgnodes = new JSONArray();

                    for (int x = 0; x < json.length(); x++) {
                        if (list.contains(x)) {
                            try {
                                // A JSON error on one entry is logged and that entry is left out,
                                // and the loop goes on with the next index.
                                kgnodes.put(json.getString(x));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Intent intent = new Intent(context, PrepareLessonContextActivity.class);
                    // The chosen uris travel to the next screen as a JSON array string under
                    // "kgnodes".
                    intent.putExtra("kgnodes", kgnodes.toString());
                    startActivity(intent);
                }
            } else if (i == R.id.prepare_lessons) {
                // Each panel is shown or hidden together with its companion view, so the two stay
                // in step.
                dialog_prepare_other.setVisibility(View.VISIBLE);
                getCourseware.setVisibility(View.VISIBLE);
            } else if (i == R.id.select_section) {
                get_select_section.setVisibility(View.VISIBLE);
                dialog_section_other.setVisibility(View.VISIBLE);
            } else if (i == R.id.dialog_section_other) {
                get_select_section.setVisibility(View.GONE);
                dialog_section_other.setVisibility(View.GONE);
            } else if (i == R.id.dialog_prepare_other) {
                dialog_prepare_other.setVisibility(View.GONE);
                getCourseware.setVisibility(View.GONE);
            } else if (i == R.id.dialog_version_other) {
                getClassCatalog.setVisibility(View.GONE);
                dialog_version_other.setVisibility(View.GONE);
            } else if (i == R.id.knowledge_return) {
                dialog.dismiss();
            } else if (i == R.id.atlasBack) {
                finish();
            } else if (i == R.id.videoButton) {
                // Returns early when ClickCheck reports a fast repeated tap, keyed by the view id
                // as a string.
                if (ClickCheck.isFastDoubleClick("" + v.getId())) return;
                if (lesson != null) {
                    Intent intent = new Intent(context, CustomPlayerActivity.class);
                    String url = null;
                    try {
                        // A missing explainVideoURL leaves url null, and the player is still
                        // started with that null extra.
                        url = lesson.getString("explainVideoURL");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("videoURL", url);
                    startActivity(intent);
                } else {
                    popupWindow("暂无数据!");
                }

            } else if (i == R.id.cardButton) {
                if (lesson != null) {
                    try {
                        // If lesson has no "cards" array, getJSONArray throws; the exception is
                        // only logged and no dialog opens.
                        JSONArray imageUrl = lesson.getJSONArray("cards");
                        cardsShow(imageUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    popupWindow("暂无数据!");
                }
            } else if (i == R.id.practiceButton) {
                popupWindow("暂无数据!");
            } else if (i == R.id.knowledge_return) {
                dialog.dismiss();
            } else if (i == R.id.thirty) {
                // Blue text and the blue-bordered background mark the clicked tile, and the other
                // two tiles are reset to the grey style.
                thirtyText.setTextColor(getResources().getColor(R.color.textblue));
                sixtyText.setTextColor(getResources().getColor(R.color.textblack6));
                hundredText.setTextColor(getResources().getColor(R.color.textblack6));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
            } else if (i == R.id.sixty) {
                thirtyText.setTextColor(getResources().getColor(R.color.textblack6));
                sixtyText.setTextColor(getResources().getColor(R.color.textblue));
                hundredText.setTextColor(getResources().getColor(R.color.textblack6));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
            } else if (i == R.id.hundred) {
                thirtyText.setTextColor(getResources().getColor(R.color.textblack6));
                sixtyText.setTextColor(getResources().getColor(R.color.textblack6));
                hundredText.setTextColor(getResources().getColor(R.color.textblue));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
            } else if (i == R.id.prepare_record) {
                // With mParam equal to "main_atlas", the version/grade picker opens and
                // loadLevelList refills it. Any other value, null included, opens the record
                // screen.
                if ("main_atlas".equals(mParam)) {
                    getClassCatalog.setVisibility(View.VISIBLE);
                    dialog_version_other.setVisibility(View.VISIBLE);
                    loadLevelList();
                } else {
                    Intent it = new Intent(context, PrepareLessonRecordActivity.class);
                    startActivity(it);
                }
            }

        }
    };

    /**
     * Posts a knowledge-graph query for one node uri on a new thread and routes the reply content
     * by the str tag. An exception while building the request, such as missing user info, is only
     * logged and no request is sent.
     */
    public void getClassData(String ruleUri, String str) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String userid = UserCommon.getUserInfo(context).getString("userId");
                            JSONObject data = new JSONObject();
                            // Apart from the uri, the body fields are fixed: one layer, the
                            // "presentnode" command and version 2.
                            data.put("uri", ruleUri);
                            data.put("isTrue", true);
                            data.put("isFatherTrue", false);
                            data.put("layers", 1);
                            data.put("cmd", "presentnode");
                            data.put("version", 2);
                            // Wraps the body in the common app message header under the service
                            // name "GeneralKg". The same header is used for the courseware
                            // request.
                            JSONObject msg = MathMsgHeadUtils.createAppMsg(userid, sessionid, "GeneralKg", "", data);
                            HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), msg.toString(), new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.e(KeyboardFragment.TAG, "网络出现异常!");
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Reads the whole body as one string; an OkHttp response body
                                    // can be consumed only once.
                                    String result = response.body().string();
                                    try {
                                        JSONObject resultJson = new JSONObject(result);

                                        // Only a 200 reply with non-null content is dispatched by
                                        // tag. get("content") throws when the key is absent, which
                                        // lands in the JSONException catch and drops the reply.
                                        if (resultJson.getInt("resultcode") == 200 && !resultJson.get("content").equals(JSONObject.NULL)) {
                                            JSONObject node = resultJson.getJSONObject("content");
                                            if ("title".equals(str)) {
                                                loadTitleList(node);
                                            } else if ("second_list".equals(str)) {
                                                loadsecondList(node);
                                            } else if ("showKnowledge".equals(str)) {
                                                // The old graph is removed straight away, so the
                                                // previous section's graph does not stay on screen
                                                // while the mastery request runs.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (kgCanvasView != null) {
                                                            showKG.removeView(kgCanvasView);
                                                        }
                                                    }
                                                });
                                                // sixLevel is re-armed first, so one later "small"
                                                // reply may redraw. jsondata is then pointed at this
                                                // content, which showKnowledge also edits in place
                                                // when its own reply arrives.
                                                sixLevel = true;
                                                showKnowledge(node, false);
                                                jsondata = node;
                                                loadDialogList(node);
                                            } else if ("grade".equals(str)) {
                                                loadGradeData(node);
                                            } else if ("small".equals(str)) {
                                                if (sixLevel) {
                                                    sixLevel = false;
                                                    showKnowledge(node, true);
                                                }
                                            }
                                        } else if (resultJson.getInt("resultcode") == 200 && resultJson.get("content").equals(JSONObject.NULL)) {
                                            // A 200 reply with null content clears the graph only
                                            // for a section request. The toast appears only when
                                            // there was a graph to remove.
                                            if ("showKnowledge".equals(str)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (kgCanvasView != null) {
                                                            showKG.removeView(kgCanvasView);
                                                            Toast.makeText(context, "暂无相关图谱数据", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        } else if (resultJson.getInt("resultcode") != 200 && resultJson.has("resultMsg")) {
                                            // Other result codes show the server message as a
                                            // toast. A non-200 reply without resultMsg is dropped
                                            // silently.
                                            popupWindow(resultJson.getString("resultMsg"));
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
                }
        ).start();

    }

    /**
     * Fills the version and grade pickers from two fixed lists and marks the current banben and
     * nianji. Choosing a version only updates banben and the label. Choosing a grade also closes
     * the picker and restarts the load chain through loadVersionData.
     */
    private void loadLevelList() { //备课一级版本
        List<String> firstList = new ArrayList<>();
        firstList.add("人教版 人民教育出版社");
        firstList.add("北师大版 北京师范大学出版社");
        List<String> secondList = new ArrayList<>();
        secondList.add("七年级上册");
        secondList.add("七年级下册");
        secondList.add("八年级上册");
        secondList.add("八年级下册");
        secondList.add("九年级上册");
        secondList.add("九年级下册");

        dialogVersionAdapter = new DialogVersionAdapter(context, firstList);
        first_level_list.setAdapter(dialogVersionAdapter);
        first_level_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogVersionAdapter.setPosition(position);
                dialogVersionAdapter.notifyDataSetChanged();
                // Keeps only the text before the first space, for example "北师大版 北京师范大学出版社" becomes
                // "北师大版".
                banben = firstList.get(position).split(" ")[0];
                prepare_record.setText(banben + nianji);
            }
        });
        dialogGradeAdapter = new DialogGradeAdapter(context, secondList);
        second_level_list.setAdapter(dialogGradeAdapter);
        second_level_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogGradeAdapter.setPosition(position);
                dialogGradeAdapter.notifyDataSetChanged();
                nianji = secondList.get(position);
                prepare_record.setText(banben + nianji);
                getClassCatalog.setVisibility(View.GONE);
                dialog_version_other.setVisibility(View.GONE);
                // banben is already a single token, so the split returns it unchanged and the
                // version node is requested again with the new nianji.
                loadVersionData(banben.split(" ")[0]);
            }
        });
        for (int i = 0; i < firstList.size(); i++) {
            // Preselects the row whose first token equals banben. If no row matches, the adapter
            // keeps its default position.
            if (banben.equals(firstList.get(i).split(" ")[0])) {
                dialogVersionAdapter.setPosition(i);
                dialogVersionAdapter.notifyDataSetChanged();
            }
        }

        for (int i = 0; i < secondList.size(); i++) {
            // Preselects the grade row equal to nianji, which holds the full volume name such as
            // "八年级上册".
            if (nianji.equals(secondList.get(i))) {
                dialogGradeAdapter.setPosition(i);
                dialogGradeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Requests the version node by its name, so the uri sent is the plain version text such as
     * "人教版".
     */
    private void loadVersionData(String text) {
        getClassData(text, "grade");
    }

    /**
     * Finds the grade node that matches nianji and requests its chapters. "册" is appended to each
     * node name before comparing, so a node named "八年级上" matches the default "八年级上册". Every
     * matching node that has attribute.ruleUri triggers its own "title" request, and a reply
     * without nodes does nothing.
     */
    private void loadGradeData(JSONObject content) {
        try {
            if (content.has("nodes")) {
                JSONArray nodes = content.getJSONArray("nodes");
                for (int i = 0; i < nodes.length(); i++) {
                    if (nodes.getJSONObject(i).has("name")) {
                        String grade = nodes.getJSONObject(i).getString("name") + "册";
                        if (grade.equals(nianji)) {
                            if (nodes.getJSONObject(i).has("attribute")) {
                                JSONObject attr = nodes.getJSONObject(i).getJSONObject("attribute");
                                if (attr.has("ruleUri")) {
                                    String ruleUri = nodes.getJSONObject(i).getJSONObject("attribute").getString("ruleUri");
                                    getClassData(ruleUri, "title");
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the chapter labels and uris on the UI thread and loads the first chapter. It wires
     * the horizontal strip and the chapter picker so that a click loads the chapter at the clicked
     * position.
     */
    private void loadTitleList(JSONObject node) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> list_str = new ArrayList<>();
                List<String> list_uri = new ArrayList<>();

                try {
                    if (node.has("nodes")) {
                        JSONArray nodes = node.getJSONArray("nodes");
                        for (int i = 0; i < nodes.length(); i++) {
                            String name = nodes.getJSONObject(i).getString("name");
                            if (name.contains("第")) {
                                //通过这边的循环得知有几个章（title） 和他的对应的uri
                                String name1 = name.replace("第", "").replace("章","").replace("@@","  ");
                                list_str.add(name1);
                            }
                            // Node 0 never adds a uri, and other nodes add one only when they have
                            // attribute.ruleUri. Label and uri lists are both read by the clicked
                            // position.
                            if (nodes.getJSONObject(i).has("attribute") && i != 0) {
                                if (nodes.getJSONObject(i).getJSONObject("attribute").has("ruleUri")) {
                                    String ruleUri1 = nodes.getJSONObject(i).getJSONObject("attribute").getString("ruleUri");
                                    if (i != 0) {
                                        list_uri.add(ruleUri1);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                map = new HashMap<>();
                // Loads the first chapter by default. If no uri was collected, list_uri.get(0)
                // throws IndexOutOfBoundsException on the UI thread, outside the try block.
                getClassData(list_uri.get(0), "second_list");
                PrepareHListAdapter perpareHListAdapter = new PrepareHListAdapter(context, list_str, "section_title");
                horizontalList.setAdapter(perpareHListAdapter);
                horizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        perpareHListAdapter.setPosition(position);
                        perpareHListAdapter.notifyDataSetChanged();
                        // Resets the per-chapter state before requesting the chapter at the
                        // clicked position.
                        map = new HashMap<>();
                        second_level = new ArrayList<>();
                        getClassData(list_uri.get(position), "second_list");
                    }
                });

                dialogSectionAdapter = new DialogSectionAdapter(context, list_str);
                section_list.setAdapter(dialogSectionAdapter);
                section_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Keeps the picker and the horizontal strip on the same selection, loads
                        // that chapter and then closes the picker.
                        dialogSectionAdapter.setPosition(position);
                        dialogSectionAdapter.notifyDataSetChanged();
                        dialogSectionAdapter.notifyDataSetChanged();
                        perpareHListAdapter.setPosition(position);
                        perpareHListAdapter.notifyDataSetChanged();
                        map = new HashMap<>();
                        second_level = new ArrayList<>();
                        getClassData(list_uri.get(position), "second_list");
                        get_select_section.setVisibility(View.GONE);
                        dialog_section_other.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    /**
     * Builds the section list of a chapter on the UI thread and loads the first section's graph
     * and courseware. It wires the section-title list to do the same for the clicked row.
     */
    private void loadsecondList(JSONObject node) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ruleUri = new ArrayList<>();
                second_level = new ArrayList<>();
                try {
                    if (node.has("nodes")) {
                        JSONArray nodes = node.getJSONArray("nodes");
                        for (int i = 0; i < nodes.length(); i++) {
                            String name = nodes.getJSONObject(i).getString("name");
                            // Node 0 is skipped. Position in second_level is used as the index
                            // into ruleUri; a node with no ruleUri adds no name either, so the two
                            // stay aligned.
                            if (i != 0) {
                                String name2 = name.replace("@@", " ");
                                if (nodes.getJSONObject(i).has("attribute")) {
                                    if (nodes.getJSONObject(i).getJSONObject("attribute").has("ruleUri")) {
                                        String ruleUri2 = nodes.getJSONObject(i).getJSONObject("attribute").getString("ruleUri");
                                        ruleUri.add(ruleUri2);
                                        second_level.add(name2);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The first section loads by default. An empty ruleUri list makes get(0) throw on
                // the UI thread.
                getClassData(ruleUri.get(0), "showKnowledge");
                backUri = ruleUri.get(0);
                getPersonCourseware(ruleUri.get(0));

                dialogTitleAdapter = new DialogTitleAdapter(context, second_level);
                aknowleage_list.setAdapter(dialogTitleAdapter);
                aknowleage_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialogTitleAdapter.setPosition(position);
                        dialogTitleAdapter.notifyDataSetChanged();
                        getClassData(ruleUri.get(position), "showKnowledge");
                        backUri = ruleUri.get(position);
                        getPersonCourseware(ruleUri.get(position));

                    }
                });
            }
        });
    }

    /**
     * Requests courseware for one node uri on a new thread after clearing lesson. For a uri such
     * as "/12/x", split("/") gives ["", "12", "x"], so index 1 is the segment after the leading
     * slash. A uri with no slash makes that index throw before anything is sent.
     */
    public void getPersonCourseware(String uri) {
        // Uris whose first path segment starts with a digit are also loaded as "small" nodes
        String firstPath = uri.split("/")[1];
        if (Character.isDigit(firstPath.charAt(0))) {
            getClassData(uri, "small");
        }
        lesson = null;//清空上次数据
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject();
                            String userid = UserCommon.getUserInfo(context).getString("userId");
                            data.put("userid", userid);
                            data.put("sessionid", sessionid);
                            JSONArray kgnodes = new JSONArray();
                            kgnodes.put(uri);
                            // The single uri is sent as a JSON array serialised to a string, the
                            // same kgnodes format the mastery request uses.
                            data.put("kgnodes", kgnodes.toString());
                            data.put("cmd", "courseware");
                            JSONObject msg = MathMsgHeadUtils.createAppMsg(userid, sessionid, "GeneralKg", "", data);
                            HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), msg.toString(), new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.e(KeyboardFragment.TAG, "网络出现异常!");
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String result = response.body().string();
                                    try {
                                        JSONObject resultJson = new JSONObject(result);
                                        // This reply is checked under the key "resultCode", while
                                        // the graph replies use "resultcode".
                                        if (resultJson.has("resultCode") && resultJson.getInt("resultCode") == 200) {
                                            resultJson.getJSONObject("data");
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
     * Lists the section's level-2 nodes as tickable knowledge points on the UI thread and shows
     * the ticked count as ticked/total.
     */
    private void loadDialogList(JSONObject node) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                knowledge_list = new ArrayList<>();

                try {
                    if (node.has("nodes")) {

                        JSONArray nodes = node.getJSONArray("nodes");
                        // Only nodes whose attribute level is 2 are listed.
                        for (int i = 0; i < nodes.length(); i++) {
                            String name = nodes.getJSONObject(i).getString("name");
                            if (nodes.getJSONObject(i).has("attribute")) {
                                if (nodes.getJSONObject(i).getJSONObject("attribute").has("level")) {
                                    int level = nodes.getJSONObject(i).getJSONObject("attribute").getInt("level");
                                    if (level == 2) {
                                        knowledge_list.add(name);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Selections from the previous section are cleared before the counter is shown
                // against the new list size.
                list.clear();
                // With five level-2 nodes, the counter reads "0/5" right after a reload.
                precent.setText(list.size() + "/" + knowledge_list.size());
                dialogGraspAdapter = new DialogGraspAdapter(context, knowledge_list);
                knowledge_prepare.setAdapter(dialogGraspAdapter);
                knowledge_prepare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A click toggles the position: an existing entry is removed by its index,
                        // otherwise the position is added. With list [0, 3] and five points,
                        // clicking 3 leaves [0] and the counter reads "1/5"; clicking 3 again
                        // gives [0, 3].
                        if (list.contains(position)) {
                            for (int i = 0; i < list.size(); i++) {
                                if (position == list.get(i)) {
                                    list.remove(i);
                                }
                            }
                        } else {
                            list.add(position);
                        }

                        try {
                            if (position == jsondata.getJSONArray("nodes").length()) {
                                knowledge_prepare.setDividerHeight(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        precent.setText(list.size() + "/" + knowledge_list.size());
                        // The adapter is handed the ticked positions and then redrawn to show
                        // them.
                        dialogGraspAdapter.setPosition(list);

                        dialogGraspAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Collects attribute.ruleUri of every node in jsondata that also has a name, in node order.
     * Returns null when jsondata has no nodes, and a partial array if a JSON error stops the loop.
     */
    private JSONArray processJsonData() {
        // 处理 jsondata 的逻辑
        JSONArray jsonArray = null;
        try {
            if (jsondata.has("nodes")) {
                jsonArray = new JSONArray();
                for (int i = 0; i < jsondata.getJSONArray("nodes").length(); i++) {
                    if (jsondata.getJSONArray("nodes").getJSONObject(i).has("name")) {
                        if (jsondata.getJSONArray("nodes").getJSONObject(i).has("attribute")) {
                            JSONObject attribute = jsondata.getJSONArray("nodes").getJSONObject(i).getJSONObject("attribute");
                            if (attribute.has("ruleUri")) {
                                String ruleUri = attribute.getString("ruleUri");
                                jsonArray.put(ruleUri);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Requests personal mastery for every uri of the section, copies each reported averMastery
     * onto the matching nodes, normalises the names and then draws the graph. All edits are made
     * in place on the passed object, which is the same object the "showKnowledge" branch stores in
     * jsondata.
     */
    public void showKnowledge(JSONObject jsondata, Boolean back) {
        final JSONArray kgnodes = new JSONArray();
        try {
            if (jsondata.has("nodes")) {
                JSONArray nodes = jsondata.getJSONArray("nodes");
                // Only nodes with attribute.ruleUri contribute. The list is built on the calling
                // thread before anything is posted.
                for (int i = 0; i < nodes.length(); i++) {
                    if (nodes.getJSONObject(i).has("attribute")) {
                        if (nodes.getJSONObject(i).getJSONObject("attribute").has("ruleUri")) {
                            String ruleUri = nodes.getJSONObject(i).getJSONObject("attribute").getString("ruleUri");
                            kgnodes.put(ruleUri);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String iusd = UserCommon.getUserInfo(context).getString("userId");
                    JSONObject data = new JSONObject();
                    data.put("subcmd", "getPersonalKg");
                    // The uris are copied into a new array and sent as a JSON string under
                    // "kgnodes", with the service "PersonalStudent" and an empty session id.
                    JSONArray jarr = new JSONArray();
                    for (int i = 0; i < kgnodes.length(); i++) {
                        jarr.put(kgnodes.getString(i));
                    }
                    data.put("kgnodes", jarr.toString());
                    data.put("userid", iusd);
                    data.put("sessionid", "");
                    JSONObject msa = MathMsgHeadUtils.createAppMsg(iusd, "", "PersonalStudent", "", data);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), msa.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("f", "网络出现异常!");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                String result = response.body().string();
                                JSONObject resultJson = new JSONObject(result);
                                // If resultcode is present but content is missing, get throws, so
                                // both the merge and the drawing are skipped because the catch
                                // sits outside them.
                                if (resultJson.has("resultcode") && resultJson.getInt("resultcode") == 200 && !resultJson.get("content").equals(JSONObject.NULL)) {
                                    JSONObject node = resultJson.getJSONObject("content");
                                    if (node.has("studyStatistics")) {
                                        JSONObject studyStatistics = node.getJSONObject("studyStatistics");
                                        if (studyStatistics.has("kgNode")) {
                                            JSONArray kgNode = studyStatistics.getJSONArray("kgNode");
                                            // Mastery values are copied onto nodes whose ruleUri
                                            // equals the reported uri. Nodes without a ruleUri
                                            // are skipped.
                                            JSONArray nodes = jsondata.getJSONArray("nodes");
                                            for (int i = 0; i < kgNode.length(); i++) {
                                                JSONObject kg_principle = kgNode.getJSONObject(i);
                                                if (kg_principle.has("averMastery")) {
                                                    String averMastery_ = kg_principle.getString("averMastery");
                                                    for (int j = 0; j < nodes.length(); j++) {
                                                        if (nodes.getJSONObject(j).has("attribute") && nodes.getJSONObject(j).getJSONObject("attribute").has("ruleUri")) {
                                                            String uri = nodes.getJSONObject(j).getJSONObject("attribute").getString("ruleUri");
                                                            String uri_ = kg_principle.getString("uri");
                                                            // A kgNode entry with uri u1 and averMastery "0.8"
                                                            // sets attribute.averMastery to "0.8" on every node
                                                            // whose ruleUri is u1. Reported uris that match no
                                                            // node change nothing.
                                                            if (uri_.equals(uri)) {
                                                                nodes.getJSONObject(j).getJSONObject("attribute").put("averMastery", averMastery_);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    Log.e(KeyboardFragment.TAG, "缺少averMastery字段!");
                                                }
                                            }
                                        } else {
                                            Log.e(KeyboardFragment.TAG, "缺少kgNode字段!");
                                        }
                                    } else {
                                        Log.e(KeyboardFragment.TAG, "缺少studyStatistics字段!");
                                    }
                                } else if (resultJson.has("resultcode") && resultJson.getInt("resultcode") != 200 && resultJson.has("resultMsg")) {
                                    popupWindow(resultJson.getString("resultMsg"));
                                }

                                // Runs after any reply that parses, including error replies, so
                                // the graph is drawn with whatever mastery was merged. "@@" in
                                // each name becomes one space, so "A@@B" becomes "A B". A node
                                // without a name throws and the graph is not drawn.
                                for (int i = 0; i < jsondata.getJSONArray("nodes").length(); i++) {
                                    String name2 = jsondata.getJSONArray("nodes").getJSONObject(i).getString("name").replace("@@", " ");
                                    jsondata.getJSONArray("nodes").getJSONObject(i).put("name", name2);
                                }
                                showKnowledgeAtlas(jsondata);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces the graph view on the UI thread with a new KgCanvasView built from the given data.
     * It uses the last measured container width and a height 100 pixels less than the container's;
     * before the first pre-draw both stored sizes are still 0.
     */
    private void showKnowledgeAtlas(JSONObject jsondata) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (kgCanvasView != null) {
                        showKG.removeView(kgCanvasView);
                    }
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(kgCanvasWidth, kgCanvasHeight - 100);
                    // The view is pinned to the top of showKG; the same size is passed to both the
                    // layout params and the view itself.
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    kgCanvasView = new KgCanvasView(context, jsondata, kgCanvasWidth, kgCanvasHeight - 100);
                    showKG.addView(kgCanvasView, layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the card dialog on the UI thread. When the first entry contains "http", the non-empty
     * entries feed a ViewPager2 banner. An empty array shows the dialog with no pages set.
     */
    public void cardsShow(JSONArray imageUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog = new Dialog(context);
                    dialog.setContentView(R.layout.knowledge_card);
                    // The return button reuses the activity listener, whose knowledge_return
                    // branch dismisses this dialog through the dialog field.
                    dialog.findViewById(R.id.knowledge_return).setOnClickListener(onClickListener);
                    dialog.show();
                    // The dialog's window background is made transparent, so only the card layout
                    // is drawn.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    String str1 = "";
                    if (imageUrl.length() > 0) {
                        String str = imageUrl.getString(0);
                        List<String> strings = new ArrayList<>();
                        for (int i = 0; i < imageUrl.length(); i++) {
                            // Blank entries are left out of the pages, but the http test looks
                            // only at entry 0, even when that entry is blank.
                            if (!"".equals(imageUrl.getString(i))) {
                                strings.add(imageUrl.getString(i));
                            }
                        }

                        if (str.indexOf("http") >= 0) {
                            viewPager2 = dialog.findViewById(R.id.bannerViewPager);
                            viewPager2.setAdapter(new ViewPagerAdapter(context, strings, viewPager2));
                        } else {
                            for (int i = 0; i < imageUrl.length(); i++) {
                                str1 += imageUrl.getString(i);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a short toast on the UI thread, so the network callbacks can call it directly.
     */
    public void popupWindow(String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
