/*
 * Drives a knowledge-map screen with two modes, chosen by the "param" string. With "main_atlas" it
 * walks a textbook catalog (version and grade, then chapter, then section) and draws the chosen
 * section's map; in the other mode it loads one fixed map and lets the user tick level-2 nodes to
 * build a lesson. Server reads go through getClassData, whose type string sends the parsed
 * "content" to a loader such as loadGradeData, loadTitleList, loadsecondList, loadDialogList or
 * showKnowledge, so one loader's result starts the next request. showKnowledge adds mastery values
 * from a second endpoint before showKnowledgeAtlas replaces the KgCanvasView inside showKG, and
 * tapping a node fetches courseware that reveals the video, card and practice buttons. Shared
 * fields carry state between these asynchronous steps, and view work is posted through
 * runOnUiThread.
 */
package com.ralvirix.review.user.prepare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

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
import com.bumptech.glide.Glide;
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
 * Holds the views and the state shared by the request callbacks and the click handlers; many
 * fields are written from network callbacks and read later from taps, so their meaning depends on
 * which request finished last.
 */
public class PrepareLessonFragment extends Fragment {
    /**
     * Inflated only once and then kept, so a later onCreateView call returns the same view tree
     * instead of inflating a new one.
     */
    View view;
    Context context;
    private ListView section_list;
    private ListView first_level_list;
    private ListView second_level_list;
    private ListView knowledge_prepare;
    Map<Integer, List<String>> map;
    private ListView aknowleage_list;
    private TextView prepare_record;
    private RelativeLayout dialog_prepare_other;
    private RelativeLayout dialog_version_other;
    private RelativeLayout btn_practice;
    private RelativeLayout btn_video;
    private RelativeLayout createCourseware;
    private RelativeLayout btn_knowledgecard;
    private RelativeLayout dialog_section_other;
    private RelativeLayout prepare_lessons;
    private RelativeLayout atlasBack;
    private RelativeLayout thirty;
    private RelativeLayout sixty;
    private RelativeLayout hundred;
    private RelativeLayout showKG;
    private TextView thirtyText;
    private TextView sixtyText;
    private TextView hundredText;
    private TextView precent;
    private TextView atlas_title;
    View getCourseware;
    View getClassCatalog;
    View get_select_section;
    private ImageView select_section;
    private Dialog dialog_wait;
    /**
     * Section ruleUris rebuilt by loadsecondList; a tapped row position in aknowleage_list is used
     * directly as an index into this list, so it must stay parallel to second_level.
     */
    List<String> ruleUri;
    private static final String ARG_PARAM = "param";
    private ViewTreeObserver vto = null;
    private String mParam;
    /**
     * The lesson object last found by showCoursewareButton. getPersonCourseware sets it to null
     * before each courseware request, and the video and card buttons show a "no data" toast while
     * it is null.
     */
    JSONObject lesson = null;
    Activity activity;
    private Bundle bundle;
    /**
     * Sent in each courseware request body and passed to MathMsgHeadUtils.createAppMsg together
     * with the user id.
     */
    private String sessionid = "";
    private DialogVersionAdapter dialogVersionAdapter;
    private DialogGradeAdapter dialogGradeAdapter;
    /**
     * ruleUri of the last map node the user tapped; a tap on a different node replaces it and
     * clears videoUri, while a repeated tap on the same node keeps both.
     */
    private String clickTPNodeUri = "";
    private DialogSectionAdapter dialogSectionAdapter;
    /**
     * Display names of the sections of the current chapter, filled in the same step as the ruleUri
     * field so that position k in both lists refers to the same node.
     */
    List<String> second_level = new ArrayList<>();
    private DialogGraspAdapter dialogGraspAdapter;
    /**
     * Cleared whenever a different map node is tapped, so entries never carry over from one node
     * to the next.
     */
    public Map<Integer, String> videoUri = new LinkedHashMap<>();
    // 课程内容Map
    public Map<String, JSONArray> uriCourseMap = new HashMap<>();

    /**
     * Bound inside the card dialog, and only when the first card string contains "http", which
     * selects the image-pager layout.
     */
    private ViewPager2 viewPager2;

    /**
     * True while a section map is shown, so atlasBack closes the activity; showKnowledge(...,
     * true) sets it false after a small map, and atlasBack then redraws the section at backUri
     * instead.
     */
    private Boolean goback = true;
    private String type;
    /**
     * ruleUri of the section whose map was last requested from loadsecondList or a section tap;
     * atlasBack requests it again to leave a small map.
     */
    private String backUri;

    /**
     * Names of the level-2 nodes of the "dialog" map, one row each in knowledge_prepare; rebuilt
     * from scratch by loadDialogList.
     */
    List<String> knowledge_list = new ArrayList<>();
    /**
     * Positions of the rows the user has ticked in knowledge_prepare, kept in tap order;
     * createCourseware keeps only these indexes of the level-2 ruleUri array.
     */
    List<Integer> list = new ArrayList<>();
    /**
     * Measured size of showKG, refreshed by the pre-draw listener; it stays 0 until the first
     * layout pass, and showKnowledgeAtlas sizes each new canvas from these values.
     */
    public Integer kgCanvasWidth = 0;
    public Integer kgCanvasHeight = 0;
    /**
     * Gate for "small" responses. While true, the next one is drawn and sets it false; later small
     * responses are ignored until a "showKnowledge" response sets it true again. Example: two taps
     * on digit-led node uris draw only the first small map.
     */
    Boolean sixLevel = true;
    private DialogTitleAdapter dialogTitleAdapter;

    private HorizontalListView horizontalList;

    /**
     * The canvas currently inside showKG; it is removed before a replacement is added and when a
     * section request returns no map data.
     */
    public KgCanvasView kgCanvasView;
    /**
     * Card dialog created by cardsShow; the shared click handler dismisses it when its
     * knowledge_return button is tapped.
     */
    private Dialog dialog;
    /**
     * Content of the "dialog" request; processJsonData reads its level-2 nodes when a lesson is
     * created, so it must be set before the checklist is used.
     */
    JSONObject jsondata = new JSONObject();

    /**
     * Current textbook version and grade. Their concatenation, for example "人教版" plus "八年级上册", is
     * the prepare_record label in atlas mode, and loadGradeData matches catalog node names against
     * nianji.
     */
    public String banben = "人教版";
    public String nianji = "八年级上册";


    /**
     * Used when the fragment is recreated from arguments; the mode then comes from the "param"
     * string stored by newInstance.
     */
    public PrepareLessonFragment() {
    }

    /**
     * Sets the mode directly; onCreateView keeps this value unless the arguments also carry the
     * "param" key.
     */
    public PrepareLessonFragment(String s) {
        mParam = s;
    }

    /**
     * Stores the mode in the arguments bundle so that it survives recreation of the fragment;
     * onCreateView reads it back under ARG_PARAM.
     */
    public static PrepareLessonFragment newInstance(String param) {
        PrepareLessonFragment fragment = new PrepareLessonFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.activity_prepare_lesson, container, false);
        }
        // Only overrides mParam when the key is present, so a value given through the one-string
        // constructor is kept when no arguments are set.
        if (getArguments() != null && getArguments().containsKey(ARG_PARAM)) {
            mParam = getArguments().getString(ARG_PARAM);
        }
        context = getContext();
        activity = getActivity();
        // View setup and the catalog chain only run while attached. The chain is version request,
        // then grade, chapter, section and map, and the waiting dialog shown here stays up until
        // showKnowledgeAtlas draws the first map.
        if (activity != null) {
            initview();
            // The version is cut at the first space; the default "人教版" holds no space, so the
            // whole string is sent.
            loadVersionData(banben.split(" ")[0]);
            prepare_record.setText(banben+nianji);
            showAlterDialog();
        }
        // In atlas mode the version and grade label stays. In the other mode the label becomes the
        // record entry and a fixed node is requested with type "dialog", which both draws its map
        // and fills the tick list.
        if ("main_atlas".equals(mParam)) {
            atlas_title.setText("知识图谱");
        } else {
            atlas_title.setText("一键备课");
            prepare_record.setText("备课记录");
            getClassData("axskg:math/12.1全等三角形#402718775", "dialog");
        }
        return view;
    }
    /**
     * Looks up every view and attaches the shared click handler. createCourseware starts disabled
     * and is only enabled by the tick list once at least one row is ticked.
     */
    private void initview() {
        getCourseware = view.findViewById(R.id.getCourseware);
        getClassCatalog = view.findViewById(R.id.getClassCatalog);
        createCourseware = view.findViewById(R.id.createCourseware);
        createCourseware.setEnabled(false);
        createCourseware.setOnClickListener(onClickListener);
        showKG = view.findViewById(R.id.showKG);
        vto = showKG.getViewTreeObserver();
        // Runs before every draw and returns true so drawing goes on; it is never removed, so the
        // stored size follows later layout changes of showKG.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // 绘制之前记录图谱区域的尺寸
            @Override
            public boolean onPreDraw() {
                kgCanvasHeight = showKG.getMeasuredHeight();
                kgCanvasWidth = showKG.getMeasuredWidth();
                return true;
            }
        });
        btn_practice = view.findViewById(R.id.practiceButton);
        btn_practice.setOnClickListener(onClickListener);
        btn_video = view.findViewById(R.id.videoButton);
        btn_video.setOnClickListener(onClickListener);
        btn_knowledgecard = view.findViewById(R.id.cardButton);
        btn_knowledgecard.setOnClickListener(onClickListener);
        select_section = view.findViewById(R.id.select_section);
        select_section.setOnClickListener(onClickListener);
        get_select_section = view.findViewById(R.id.get_select_section);
        dialog_section_other = view.findViewById(R.id.dialog_section_other);
        dialog_section_other.setOnClickListener(onClickListener);
        section_list = view.findViewById(R.id.section_list);
        first_level_list = view.findViewById(R.id.first_level_list);
        second_level_list = view.findViewById(R.id.second_level_list);
        atlasBack = view.findViewById(R.id.atlasBack);
        atlasBack.setOnClickListener(onClickListener);
        dialog_prepare_other = view.findViewById(R.id.dialog_prepare_other);
        dialog_prepare_other.setOnClickListener(onClickListener);
        knowledge_prepare = view.findViewById(R.id.knowledge_prepare);
        aknowleage_list = view.findViewById(R.id.aknowleage_list);
        dialog_version_other = view.findViewById(R.id.dialog_version_other);
        dialog_version_other.setOnClickListener(onClickListener);
        thirty = view.findViewById(R.id.thirty);
        thirtyText = view.findViewById(R.id.thirtyText);
        thirty.setOnClickListener(onClickListener);
        sixty = view.findViewById(R.id.sixty);
        sixtyText = view.findViewById(R.id.sixtyText);
        sixty.setOnClickListener(onClickListener);
        hundred = view.findViewById(R.id.hundred);
        hundredText = view.findViewById(R.id.hundredText);
        hundred.setOnClickListener(onClickListener);
        precent = view.findViewById(R.id.precent);
        prepare_record = view.findViewById(R.id.prepare_record);
        prepare_record.setOnClickListener(onClickListener);
        prepare_lessons = view.findViewById(R.id.prepare_lessons);
        prepare_lessons.setOnClickListener(onClickListener);
        horizontalList = view.findViewById(R.id.horizontalList);
    }

    /**
     * One handler for all buttons here, including the card dialog's return button. The id is
     * tested in a row of separate if blocks, so each block only reacts to its own id and the order
     * of the blocks does not matter.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // In atlas mode this opens the version and grade picker and rebuilds its two lists
            // through loadLevelList; in the other mode it starts the lesson-record activity.
            if (id==R.id.prepare_record) {
                if ("main_atlas".equals(mParam)) {
                    getClassCatalog.setVisibility(View.VISIBLE);
                    dialog_version_other.setVisibility(View.VISIBLE);
                    loadLevelList();
                } else {
                // 查看备课记录
                    Intent intent = new Intent(context,PrepareLessonRecordActivity.class);
                    startActivity(intent);
                }
            }
            // processJsonData and loadDialogList both keep the level-2 nodes of jsondata in node
            // order, so ticked row positions index the same entries. The loop then drops every
            // entry that was not ticked. Example: ticks [3, 0] on a five-entry array remove
            // indexes 4, 2 and 1, leaving entries 0 and 3 in their original order.
            if (id==R.id.createCourseware) {
                // 创建备课
                JSONArray jsonArray = processJsonData();
                // From the end, so removing keeps the positions still to check in place.
                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    if (!list.contains(i)) {
                        jsonArray.remove(i);
                    }
                }
                // The kept ruleUris are handed to the next screen as one JSON array string under
                // "kgnodes".
                Intent intent = new Intent(context,PrepareLessonContextActivity.class);
                intent.putExtra("kgnodes",jsonArray.toString());
                startActivity(intent);
            }
            if (id==R.id.prepare_lessons) {
                // 选择备课的内容
                dialog_prepare_other.setVisibility(View.VISIBLE);
                getCourseware.setVisibility(View.VISIBLE);
            }
            if (id==R.id.select_section) {
                // 选择节新
                get_select_section.setVisibility(View.VISIBLE);
                dialog_section_other.setVisibility(View.VISIBLE);

            }
            if (id==R.id.dialog_section_other) {
                // 点击空白隐藏节新
                get_select_section.setVisibility(View.GONE);
                dialog_section_other.setVisibility(View.GONE);
            }
            if (id==R.id.dialog_prepare_other) {
                // 点击空白隐藏知识点列表
                dialog_prepare_other.setVisibility(View.GONE);
                getCourseware.setVisibility(View.GONE);
            }
            if (id==R.id.dialog_version_other) {
                // 点击空白隐藏弹出弹窗
                getClassCatalog.setVisibility(View.GONE);
                dialog_version_other.setVisibility(View.GONE);
            } else if (id==R.id.knowledge_return) {
                // 知识卡片dialog
                dialog.dismiss();
            } else if (id==R.id.atlasBack) {
                // goback is false only after a small map has been drawn. Requesting backUri with
                // "showKnowledge" redraws the section map and, through showKnowledge(..., false),
                // sets goback back to true, so a second tap then finishes the activity.
                if (!goback) {
                    getClassData(backUri, "showKnowledge");
                } else if (goback) {
                    activity.finish();
                }

            }
            // Reads from lesson can throw when a key is absent. The exception is caught and
            // printed, so such a tap has no visible effect.
            try {
                if (id==R.id.videoButton) {
                    // 防止快速点击
                    if (ClickCheck.isFastDoubleClick("" + id)) {
                        return;
                    }
                    if (lesson != null) {
                        // 播放解析讲解视频.
                        Intent intent = new Intent(context, CustomPlayerActivity.class);
                        // The video button only becomes visible when lesson has "explainVideoURL",
                        // so this read normally finds the key.
                        intent.putExtra("videoURL", lesson.getString("explainVideoURL"));
                        startActivity(intent);
                    } else {
                        popupWindow("暂无数据!");
                    }
                } else if (id==R.id.cardButton) {
                    if (lesson != null) {
                        // 显示卡片
                        JSONArray cards = lesson.getJSONArray("cards");
                        cardsShow(cards);
                    } else {
                        popupWindow("暂无数据!");
                    }
                } else if (id==R.id.practiceButton) {
                    popupWindow("暂无数据!");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (id==R.id.knowledge_return) {
                dialog.dismiss();
            }
            // The three mastery options act as one radio group: the chosen one gets blue text and
            // the blue-bordered background, the other two grey. The adapter then receives 30, 60
            // or 100 and redraws; before the tick list exists only the colours change.
            if (id==R.id.thirty) {
                // 点击了点击掌握程度
                thirtyText.setTextColor(getResources().getColor(R.color.textblue));
                sixtyText.setTextColor(getResources().getColor(R.color.textblack6));
                hundredText.setTextColor(getResources().getColor(R.color.textblack6));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                if (dialogGraspAdapter != null) {
                    dialogGraspAdapter.setPercent(30);
                    dialogGraspAdapter.notifyDataSetChanged();
                }
            }
            if (id==R.id.sixty) {
                // 点击了点击掌握程度
                thirtyText.setTextColor(getResources().getColor(R.color.textblack6));
                sixtyText.setTextColor(getResources().getColor(R.color.textblue));
                hundredText.setTextColor(getResources().getColor(R.color.textblack6));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                if (dialogGraspAdapter != null) {
                    dialogGraspAdapter.setPercent(60);
                    dialogGraspAdapter.notifyDataSetChanged();
                }
            }
            if (id==R.id.hundred) {
                // 点击了点击掌握程度
                thirtyText.setTextColor(getResources().getColor(R.color.textblack6));
                sixtyText.setTextColor(getResources().getColor(R.color.textblack6));
                hundredText.setTextColor(getResources().getColor(R.color.textblue));
                thirty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                sixty.setBackground(getResources().getDrawable(R.drawable.corner_5_gery_1gery2));
                hundred.setBackground(getResources().getDrawable(R.drawable.corner_5_blue_1_grey));
                if (dialogGraspAdapter != null) {
                    dialogGraspAdapter.setPercent(100);
                    dialogGraspAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /*
     *  获取年级的listview列表
     *
     * */
    private void loadLevelList() {
        // Both lists are fixed here. Each version entry holds a short name, a space and the
        // publisher, and only the part before the first space is kept in banben.
        List<String> first = new ArrayList<>();
        first.add("人教版 人民教育出版社");
        first.add("北师大版 北京师范大学出版社");
        List<String> second = new ArrayList<>();
        second.add("七年级上册");
        second.add("七年级下册");
        second.add("八年级上册");
        second.add("八年级下册");
        second.add("九年级上册");
        second.add("九年级下册");
        dialogVersionAdapter = new DialogVersionAdapter(context,first);
        first_level_list.setAdapter(dialogVersionAdapter);
        // Picking a version only highlights the row and updates banben and the label; no request
        // is sent until a grade is also picked.
        first_level_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogVersionAdapter.setPosition(position);
                dialogVersionAdapter.notifyDataSetChanged();
                banben = first.get(position).split(" ")[0];
                prepare_record.setText(banben+nianji);
            }
        });
        dialogGradeAdapter = new DialogGradeAdapter(context,second);
        second_level_list.setAdapter(dialogGradeAdapter);
        // Picking a grade updates nianji, closes the popup and restarts the chain from the version
        // request, so the chapter strip and the map are rebuilt for the new book.
        second_level_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogGradeAdapter.setPosition(position);
                dialogGradeAdapter.notifyDataSetChanged();
                nianji = second.get(position);
                prepare_record.setText(banben+nianji);
                getClassCatalog.setVisibility(View.GONE);
                dialog_version_other.setVisibility(View.GONE);
                loadVersionData(banben.split(" ")[0]);
            }
        });
        // 保证进入到详情页面初始化之前的状态
        for (int i = 0; i < first.size(); i++) {
            if (banben.equals(first.get(i).split(" ")[0])) {
                dialogVersionAdapter.setPosition(i);
                dialogVersionAdapter.notifyDataSetChanged();
            }
        }
        for (int i = 0; i < second.size(); i++) {
            if (nianji.equals(second.get(i))) {
                dialogGradeAdapter.setPosition(i);
                dialogGradeAdapter.notifyDataSetChanged();
            }
        }
    }
    /*
    * 点击版本找到年级的点击事件之后自动执行*/
    private void loadVersionData(String banben) {
        // The parameter shadows the field. The version name itself is sent as the uri with type
        // "grade", and the response reaches loadGradeData.
        getClassData(banben, "grade");
    }
    /*
     * 点击版本找到年级的点击事件之后自动执行*/
    private void loadGradeData(JSONObject data) {
        // Finds the catalog node for the chosen grade by adding "册" to its name. Example: a node
        // named "八年级上" becomes "八年级上册", matches the default nianji, and its ruleUri is requested
        // with type "title". Each matching node sends its own request.
        try {
            if (data.has("nodes")) {
                JSONArray nodes = data.getJSONArray("nodes");
                for (int i = 0; i < nodes.length(); i++) {
                    if (nodes.getJSONObject(i).has("name") && ((nodes.getJSONObject(i).getString("name")+"册").equals(nianji))) {
                        if (nodes.getJSONObject(i).has("attribute") && nodes.getJSONObject(i).getJSONObject("attribute").has("ruleUri")) {
                            getClassData(nodes.getJSONObject(i).getJSONObject("attribute").getString("ruleUri"), "title");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * 获取节级标题列表
     *
     * */
    private void loadTitleList(JSONObject data) {
        // Builds adapters, so it runs on the UI thread. Titles come from names containing "第",
        // with "第" and "章" removed and "@@" turned into two spaces, for example "第12章@@全等三角形"
        // becomes "12  全等三角形". The local ruleUri list shadows the field and takes only nodes after
        // index 0.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                // 防止主线程和子线程之间的不同步
                    List<String> title = new ArrayList<>();
                    List<String> ruleUri = new ArrayList<>();
                    try {
                        if (data.has("nodes")) {
                            JSONArray nodes = data.getJSONArray("nodes");
                            for (int i = 0; i < nodes.length(); i++) {
                                String name = nodes.getJSONObject(i).getString("name");
                                if (name.contains("第")) {
                                    String n = name.replace("第", "");
                                    String s = n.replace("章", "");
                                    String replace = s.replace("@@", "  ");
                                    title.add(replace);
                                }
                                if (nodes.getJSONObject(i).has("attribute") && i != 0 && (nodes.getJSONObject(i).getJSONObject("attribute").has("ruleUri")) && i != 0) {
                                    ruleUri.add(nodes.getJSONObject(i).getJSONObject("attribute").getString("ruleUri"));
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    map = new HashMap<>();
                    // The first chapter's sections are requested at once, so the section list and
                    // map appear before any tap.
                    getClassData(ruleUri.get(0), "second_list");
                    PrepareHListAdapter perpareHListAdapter = new PrepareHListAdapter(context, title,"section_title");
                    horizontalList.setAdapter(perpareHListAdapter);
                    // A tap in the chapter strip marks it, resets map and second_level, and
                    // requests the chapter at the same position of the local ruleUri list.
                    horizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            perpareHListAdapter.setPosition(position);
                            perpareHListAdapter.notifyDataSetChanged();
                            map = new HashMap<>();
                            second_level = new ArrayList<>();
                            getClassData(ruleUri.get(position), "second_list");
                        }
                    });
                    dialogSectionAdapter = new DialogSectionAdapter(context, title);
                    section_list.setAdapter(dialogSectionAdapter);
                    // The popup chapter list does the same as the strip, also moves the strip's
                    // mark to the same position, and then closes the popup.
                    section_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dialogSectionAdapter.setPosition(position);
                            dialogSectionAdapter.notifyDataSetChanged();
                            // 将上方的第几章也附带上
                            perpareHListAdapter.setPosition(position);
                            perpareHListAdapter.notifyDataSetChanged();
                            map = new HashMap<>();
                            second_level = new ArrayList<>();
                            getClassData(ruleUri.get(position), "second_list");
                            get_select_section.setVisibility(View.GONE);
                            dialog_section_other.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    /*
     * 获取节级标题的点击之后的列表显示
     *
     * */
    private void loadsecondList(JSONObject data) {
        // Rebuilds the field ruleUri and second_level for one chapter, then opens the first
        // section in three steps: its map through "showKnowledge", backUri for atlasBack, and its
        // courseware for the buttons.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 防止主线程和子线程之间的不同步
                    ruleUri = new ArrayList<>();
                    second_level = new ArrayList<>();
                    try {
                        if (data.has("nodes")) {
                            JSONArray nodes = data.getJSONArray("nodes");
                            for (int i = 0; i < nodes.length(); i++) {
                                String name = nodes.getJSONObject(i).getString("name");
                                    // Node 0 is skipped for both second_level and ruleUri. A node
                                    // with no ruleUri adds no name either, so positions in the
                                    // two lists stay aligned.
                                    if (i!=0) {
                                        // 这里需要心外面的可以展开的列表中的一样，将@@替换为空格
                                        String replace = name.replace("@@", " ");
                                        if (nodes.getJSONObject(i).has("attribute")) {
                                            if (nodes.getJSONObject(i).getJSONObject("attribute").has("ruleUri")) {
                                                ruleUri.add(nodes.getJSONObject(i).getJSONObject("attribute").getString("ruleUri"));
                                                second_level.add(replace);
                                            }
                                        }
                                    }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getClassData(ruleUri.get(0), "showKnowledge");
                    backUri = ruleUri.get(0);
                    getPersonCourseware(ruleUri.get(0));
                    // 加载可展开图谱
                    dialogTitleAdapter = new DialogTitleAdapter(context, second_level);
                    aknowleage_list.setAdapter(dialogTitleAdapter);
                    // A section tap repeats those three steps for the tapped row and hides the
                    // three buttons; they reappear when a new map is drawn or when courseware
                    // arrives.
                    aknowleage_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dialogTitleAdapter.setPosition(position);
                            dialogTitleAdapter.notifyDataSetChanged();
                            getClassData(ruleUri.get(position), "showKnowledge");
                            backUri = ruleUri.get(position);
                            getPersonCourseware(ruleUri.get(position));
                            btn_knowledgecard.setVisibility(View.INVISIBLE);
                            btn_practice.setVisibility(View.INVISIBLE);
                            btn_video.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
        }
    }

    /*
    * 通过知识点的ruleUri获取关联的知识点图谱*/
    public void getClassData(String rule, String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject content = new JSONObject();
                    content.put("uri", rule);
                    content.put("isTrue", true);
                    content.put("isFatherTrue", false);
                    content.put("layers", 1);
                    content.put("cmd", "presentnode");
                    content.put("version", 2);
                    JSONObject sendObt = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", content);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), sendObt.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(KeyboardFragment.TAG, "网络出现异常!");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // org.json's NULL value equals null, so this branch needs status
                                // 200 and real content. Status 200 with null content only affects
                                // "showKnowledge", which removes the old canvas and shows a toast;
                                // other statuses with "resultMsg" show that message.
                                if (jsonObject.getInt("resultcode") == 200 && !jsonObject.get("content").equals(null)) {
                                    JSONObject content = jsonObject.getJSONObject("content");
                                    if ("title".equals(type)) {
                                        loadTitleList(content);
                                    }
                                    if ("second_list".equals(type)) {
                                        loadsecondList(content);
                                    }
                                    if ("dialog".equals(type)) {
                                        showKnowledge(content,false);
                                        jsondata = content;
                                        loadDialogList(content);
                                    }
                                    if ("showKnowledge".equals(type)) {
                                        // The old canvas is removed first, then sixLevel is
                                        // reopened so the next small map can be drawn, and the map
                                        // is redrawn as a section map.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (kgCanvasView != null) {
                                                    showKG.removeView(kgCanvasView);
                                                }
                                            }
                                        });
                                        sixLevel = true;
                                        showKnowledge(content, false);
                                    }
                                    if ("grade".equals(type)) {
                                        loadGradeData(content);
                                    }
                                    // A small map is drawn with back set to true, which makes
                                    // atlasBack return to the section map instead of closing.
                                    if ("small".equals(type) && sixLevel) {
                                        sixLevel = false;
                                        showKnowledge(content, true);
                                    }
                                } else if (jsonObject.getInt("resultcode") == 200 && jsonObject.get("content").equals(null)) {
                                    if ("showKnowledge".equals(type)) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (kgCanvasView != null) {
                                                    showKG.removeView(kgCanvasView);
                                                    Toast.makeText(context, "暂无相关图谱数据", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                } else if (jsonObject.getInt("resultcode") != 200 && jsonObject.has("resultMsg")) {
                                    popupWindow(jsonObject.getString("resultMsg"));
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

    /*
     * 获取个性化备课请求地址*/
    public void getPersonCourseware(String kgnodes) {
        // 路径第二段以数字开头时显示为小图谱
        if (Character.isDigit(kgnodes.split("/")[1].charAt(0))) {
            // Example: for "axskg:math/12.1全等三角形#402718775" the part after the first "/" starts
            // with '1', so the node also gets a small map through getClassData with type "small"
            // before its courseware is requested.
            getClassData(kgnodes, "small");
        }
        // Cleared before the request so the video and card buttons show the "no data" toast until
        // a new lesson arrives.
        lesson = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject content = new JSONObject();
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    // 客户端请求
                    content.put("userid", userId);
                    content.put("sessionid", sessionid);
                    JSONArray array = new JSONArray();
                    array.put(kgnodes);
                    // The node is sent as a string holding a one-element JSON array, not as a
                    // nested array.
                    content.put("kgnodes", array.toString());
                    content.put("cmd", "courseware");
                    JSONObject sendObt = MathMsgHeadUtils.createAppMsg(userId, sessionid, "GeneralKg", "", content);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), sendObt.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(KeyboardFragment.TAG, "网络出现异常!");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String string = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                // This endpoint reports its status under "resultCode"; a reply
                                // without that key or with another status leaves lesson null and
                                // the buttons unchanged.
                                if (jsonObject.has("resultCode") && jsonObject.getInt("resultCode") == 200) {
                                    // 显示资源按钮
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    showCoursewareButton(data);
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

    /*
     * 获取知识点掌握程度列表展示*/
    private void loadDialogList(JSONObject data) {
        // Resets the tick list: names and ticks are cleared, createCourseware is disabled, and a
        // fresh adapter is set. The counter shows ticked over total, for example "0/7" after
        // loading seven level-2 nodes.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    knowledge_list.clear();
                    list.clear();
                    createCourseware.setEnabled(false);
                    try {
                        if (data.has("nodes")) {
                            JSONArray nodes = data.getJSONArray("nodes");
                            // Only level-2 nodes are shown, and knowledge_list is refilled
                            // from scratch.
                            for (int i = 0; i < nodes.length(); i++) {
                                String name = nodes.getJSONObject(i).getString("name");
                                if (nodes.getJSONObject(i).has("attribute") && nodes.getJSONObject(i).getJSONObject("attribute").has("level") && nodes.getJSONObject(i).getJSONObject("attribute").getInt("level") == 2) {
                                    knowledge_list.add(name);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    precent.setText(list.size() + "/" + knowledge_list.size());
                    dialogGraspAdapter = new DialogGraspAdapter(context, knowledge_list);
                    knowledge_prepare.setAdapter(dialogGraspAdapter);
                    knowledge_prepare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // 根据选中的个数来显示进度条
                            if (list.contains(position)) {
                                for (int i = 0; i < list.size(); i++) {
                                    if (position==list.get(i)) {
                                        list.remove(i);
                                    }
                                }
                            } else {
                                list.add(position);
                            }
                            if (list.size()==0) {
                                createCourseware.setEnabled(false);
                            } else {
                                createCourseware.setEnabled(true);
                            }
                            try {
                                if (position==jsondata.getJSONArray("nodes").length()) {
                                    knowledge_prepare.setDividerHeight(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            precent.setText(list.size() + "/" + knowledge_list.size());
                            dialogGraspAdapter.setPosition(list);
                            dialogGraspAdapter.notifyDataSetChanged();

                        }
                    });
                }
            });
        }
    }
    /*
     * 获取个性化备课后分别存放ruleUri*/
    private JSONArray processJsonData() {
        // Returns null when jsondata has no "nodes". Otherwise it returns the level-2 ruleUris in
        // node order; optString puts "" for a level-2 node without ruleUri, so the array keeps one
        // entry per level-2 node and stays aligned with the tick list.
        JSONArray result = null;
        try {
            if (jsondata.has("nodes")) {
                result = new JSONArray();
                for (int i = 0; i < jsondata.getJSONArray("nodes").length(); i++) {
                    if (jsondata.getJSONArray("nodes").getJSONObject(i).has("name") && jsondata.getJSONArray("nodes").getJSONObject(i).has("attribute")) {
                        JSONObject attribute = jsondata.getJSONArray("nodes").getJSONObject(i).getJSONObject("attribute");
                        if (attribute.has("level") && attribute.getInt("level") == 2) {
                            result.put(attribute.optString("ruleUri"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * back is true for small maps and false for section and "dialog" maps. The ruleUris are
     * collected in node order, sent to the mastery endpoint, and the answer is merged into
     * jsonObject before drawing. The local list holds mastery strings and is unrelated to the
     * tick-list field.
     */
    public void showKnowledge(final JSONObject jsonObject, final Boolean back) {
        JSONArray urlList = new JSONArray();
        List<String> list = new ArrayList<>();
        try {
            if (jsonObject.has("nodes")) {
                JSONArray nodes = jsonObject.getJSONArray("nodes");
                for (int i = 0; i < nodes.length(); i++) {
                    if (nodes.getJSONObject(i).has("attribute")) {
                        if (nodes.getJSONObject(i).getJSONObject("attribute").has("ruleUri")) {
                            urlList.put(nodes.getJSONObject(i).getJSONObject("attribute").getString("ruleUri"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (back) {
                        goback = false;
                    } else if (!back) {
                        goback = true;
                    }
                    // The buttons stay hidden until showKnowledgeAtlas adds the new canvas.
                    btn_knowledgecard.setVisibility(View.INVISIBLE);
                    btn_practice.setVisibility(View.INVISIBLE);
                    btn_video.setVisibility(View.INVISIBLE);
                    Map<String, String> params = new HashMap<>();
                    params.put("userId", UserCommon.getUserInfo(context).getString("userId"));
                    params.put("kgnodes", urlList.toString());

                    // Sends the user id and the node uris as form parameters; the reply is matched
                    // back to nodes by order only.
                    HttpCommunication.postParams("/app/personalizedPersonMap", params, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("f", "网络出现异常!");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String string = response.body().string();
                            try {
                                JSONObject jsonObject1 = new JSONObject(string);
                                // A non-200 status is only logged. The map is still drawn below,
                                // just without averMastery values, because the merge loop runs
                                // after this check.
                                if (jsonObject1.has("resultCode")) {
                                    if (jsonObject1.getInt("resultCode") == 200) {
                                        JSONObject data = jsonObject1.getJSONObject("data");
                                        if (data.has("studyStatistics")) {
                                            if (data.getJSONObject("studyStatistics").has("kgNode")) {
                                                for (int i = 0; i < data.getJSONObject("studyStatistics").getJSONArray("kgNode").length(); i++) {
                                                    if (data.getJSONObject("studyStatistics").getJSONArray("kgNode").getJSONObject(i).has("averMastery")) {
                                                        list.add(data.getJSONObject("studyStatistics").getJSONArray("kgNode").getJSONObject(i).getString("averMastery"));
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        Log.e(KeyboardFragment.TAG, "onResponse: 获取掌握程度数据失败"+string );
                                    }
                                }
                                // The mastery values follow the order of urlList, so the k-th
                                // value is written onto the k-th node that has a ruleUri; nodes
                                // past the end of the values get none. The passed object
                                // is changed in place, and names get "@@" replaced by one space.
                                int k = 0;
                                for (int i = 0; i < jsonObject.getJSONArray("nodes").length(); i++) {
                                    jsonObject.getJSONArray("nodes").getJSONObject(i).put("name", jsonObject.getJSONArray("nodes").getJSONObject(i).getString("name").replace("@@", " "));
                                    if (jsonObject.getJSONArray("nodes").getJSONObject(i).has("attribute") && jsonObject.getJSONArray("nodes").getJSONObject(i).getJSONObject("attribute").has("ruleUri")) {
                                        if (k < list.size()) {
                                            jsonObject.getJSONArray("nodes").getJSONObject(i).getJSONObject("attribute").put("averMastery", list.get(k));
                                        }
                                        k++;
                                    }
                                }
                                showKnowledgeAtlas(jsonObject);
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

    /*
     * 展现知识点图谱*/
    private void showKnowledgeAtlas(JSONObject jsonObject) {
        // Replaces the previous canvas with one sized from the measured showKG, 100 pixels
        // shorter; for example, 1080 by 1200 gives a 1080 by 1100 canvas pinned to the top.
        // Drawing the first map also closes the waiting dialog from showAlterDialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (kgCanvasView!=null) {
                        showKG.removeView(kgCanvasView);
                    }
                    btn_knowledgecard.setVisibility(View.VISIBLE);
                    btn_practice.setVisibility(View.VISIBLE);
                    btn_video.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(kgCanvasWidth, kgCanvasHeight - 100);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    kgCanvasView = new KgCanvasView(context, jsonObject, kgCanvasWidth, kgCanvasHeight - 100);
                    showKG.addView(kgCanvasView, layoutParams);
                    dialog_wait.dismiss();
                    kgCanvasView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    // A tapped node is handed to setVideoCardsButton, which fetches that node's
                    // courseware and, for digit-led uris, its small map.
                    kgCanvasView.kgViewClick(new KgCanvasView.onViewClick() {
                        @Override
                        public void onClick(JSONObject node) {
                            System.out.println("点的是："+node);
                            setVideoCardsButton(node);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*
     * 展现知识卡片dialog*/
    public void cardsShow(final JSONArray cards) {
        // Builds a new card dialog on each call with a transparent window background. The first
        // card decides the layout: if it contains "http", the non-empty entries become pages, so
        // three cards with an empty middle one give two pages.
        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog = new Dialog(context);
                        dialog.setContentView(R.layout.knowledge_card);
                        dialog.findViewById(R.id.knowledge_return).setOnClickListener(onClickListener);
                        dialog.show();
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        if (cards.length() > 0) {
                            String firstCard = cards.getString(0);
                            String texts = "";
                            List<String> imgList = new ArrayList<>();
                            for (int i = 0; i < cards.length(); i++) {
                                if (!"".equals(cards.getString(i))) {
                                    imgList.add(cards.getString(i));
                                }
                            }
                            if (firstCard.indexOf("http") >= 0) {
                                viewPager2 = dialog.findViewById(R.id.bannerViewPager);
                                ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(context, imgList,viewPager2);
                                viewPager2.setAdapter(viewPagerAdapter);
                            } else {
                                for (int i = 0; i < cards.length(); i++) {
                                    String s = cards.getString(i);
                                    texts += s;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /*
     *  显示资源按钮*/
    public void showCoursewareButton(JSONObject data) {
        // Scans uriLessonList, and the last entry whose "lesson" is a JSON object wins;
        // optJSONObject gives null for other values such as an empty array, so those entries leave
        // lesson as it is. Buttons are only shown here, one for each key the lesson has, and never
        // hidden.
        try {
            if (data.has("uriLessonList")) {
                for (int i = 0; i < data.getJSONArray("uriLessonList").length(); i++) {
                    if (data.getJSONArray("uriLessonList").getJSONObject(i).has("lesson") && data.getJSONArray("uriLessonList").getJSONObject(i).get("lesson") != null) {
                        // 没有数据是lesson数组的长度是0
                        if (data.getJSONArray("uriLessonList").getJSONObject(i).optJSONObject("lesson") != null) {
                            lesson = data.getJSONArray("uriLessonList").getJSONObject(i).getJSONObject("lesson");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (lesson != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lesson.has("cards")) {
                            // 立刻显示出来
                            btn_knowledgecard.setVisibility(View.VISIBLE);
                        }
                        if (lesson.has("explainVideoURL")) {
                            // 立刻显示出来
                            btn_video.setVisibility(View.VISIBLE);
                        }
                        if (lesson.has("practiseCase")) {
                            // 立刻显示出来
                            btn_practice.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /*
     *  获取教学视频，和例题 知识卡片的ruleUri
     *
     * */
    public void setVideoCardsButton(JSONObject node) {
        // Reads the node's ruleUri, records it as the tapped node, and requests its courseware
        // unless uriCourseMap already has that key. A node without attribute or ruleUri throws,
        // and the tap is ignored.
        if (node != null) {
            try {
                // 知识点节点的uri
                String ruleUri = node.getJSONObject("attribute").getString("ruleUri");
                if (!ruleUri.equals(clickTPNodeUri)) {
                    // 点击的不是同一个节点，则切换内容
                    clickTPNodeUri = ruleUri;
                    // 清空所有点击图谱的视频链接
                    videoUri.clear();
                }
                if (!uriCourseMap.containsKey(ruleUri)) {
                    getPersonCourseware(ruleUri);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /*
     *  加载
     *
     * */
    private void showAlterDialog() {
        // Shows a GIF waiting dialog. Since it is not cancelable, the back key and outside taps do
        // not close it; only its exit button or the first drawn map does.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog_wait = new Dialog(context, R.style.mydialog);
                    dialog_wait.setCancelable(false);
                    dialog_wait.setContentView(R.layout.dialog_gif);
                    ImageView view = dialog_wait.findViewById(R.id.git_img);
                    dialog_wait.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_wait.dismiss();
                        }
                    });
                    view.setVisibility(View.VISIBLE);
                    // 使用Glide加载等待动画
                    Glide.with(context).asGif().load(R.drawable.wait).into(view);
                    // 显示dialog
                    dialog_wait.show();
                }
            });

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     *  后退跳转
     *
     * */
    private void goBack() {
        if (getCourseware.getVisibility()==View.VISIBLE) {
            getCourseware.setVisibility(View.GONE);
            dialog_prepare_other.setVisibility(View.GONE);
        }
    }

    /*
     * 弹出提示对话框
     * param string 弹出框内容
     * */
    public void popupWindow(String string) {
        // Posts a short toast on the UI thread, so it can be called from network callbacks; it
        // does nothing while the fragment is detached.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
