/*
 * Shows a knowledge-graph screen: it inflates its layout once, reads a session id, a user id and a
 * JSON list of node URIs from its arguments, and posts those nodes to the personalized map
 * endpoint on a background thread. A reply with resultCode 200 and "studyStatistics" is drawn as a
 * KgCanvasView sized from the showKG container, and courseware is then requested for the first
 * node. Tapping a graph node goes through setVideoCardsButton to getCourseware, whose reply picks
 * a lesson and sets which of the video, card and practice buttons are visible. The lesson field is
 * state shared between these replies and the button handlers, which read it to start the video
 * player or open the card dialog. Replies arrive off the UI thread, so every view change is posted
 * through runOnUiThread.
 */
package com.ralvirix.knowledgefragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.ralvirix.common.ClickCheck;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.knowledgefragment.customVideo.CustomPlayerActivity;
import com.youth.banner.Banner;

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

public class KnowledgeViewFragment_lagancy extends Fragment {




    /**
     * Cached root view; it is inflated only while null, so later onCreateView calls on the same
     * instance reuse it.
     */
    private View view = null;

    private ViewTreeObserver vto=null;

    private Bundle bundle;

    private RelativeLayout relaknowledge;
    private RelativeLayout knowledge;
    private RelativeLayout card_img;
    private ViewPager2 viewPager2;
    private ListView knowtext;
    private ImageView withoutknow;
    private Banner banner;
    private TextView textlogin;
    private Button gotologin;
    private Dialog dialog;
    private RelativeLayout showKG;
    public KgCanvasView kgCanvasView;
    /**
     * Written on each pre-draw of showKG and read by showKnowledge, which takes 100 off the
     * height: a 1080 x 900 container gives a 1080 x 800 canvas. Before the first pre-draw the
     * values are 0, which gives a 0 x -100 canvas.
     */
    public Integer kgCanvasWidth = 0;
    public Integer kgCanvasHeight = 0;

    /**
     * Starts empty, so the first tap on a node that has a non-empty uri counts as a change of node
     * and clears videoUri.
     */
    private String clickTPNodeUri = "";  //点击的知识图谱的节点地址
    public JSONObject nowClickNode = null;   //点击的知识图谱节点
    /**
     * LinkedHashMap keeps insertion order; setVideoCardsButton clears it whenever a different node
     * is chosen.
     */
    public Map<Integer,String> videoUri = new LinkedHashMap<>();     //课件视频url的集合
    public Map<String,JSONArray> uriCourseMap = new HashMap<>();  //记录选择过的节点，url和单个url地址相对应
    private String TAG = "KnowledgeViewFragment";

    private RelativeLayout btn_practice;
    private RelativeLayout btn_video;
    private RelativeLayout btn_knowledgecard;

    String userId = "";
    String sessionid = "" ;

    //生成图谱需要
    JSONArray kgNodes = null;

    //当前知识点对应的课件数据
    JSONObject lesson = null;

    //最近一次请求课件的节点地址
    private volatile String coursewareUri = "";


    /**
     * Captured in onCreateView and used by dialogs, toasts, the canvas and the UserCommon calls on
     * background threads.
     */
    Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            context =  getContext();
            //判断当前的view对象是否为空
            if (view == null) {
                // attachToRoot is false; the framework attaches the returned view to the
                // container.
                view = inflater.inflate(R.layout.fragment_knowledge_view, container, false);
            }

            this.initview();

            // Without arguments, sessionid and userId stay empty and kgNodes stays null, so
            // loaddata sends nothing.
            if(getArguments()!=null){
                bundle =getArguments();
                sessionid = bundle.getString("sessionid");
                userId = bundle.getString("userid");
                String nodesJson = bundle.getString("kgNodes");
                // An empty string leaves kgNodes null, so no map request is made.
                if(!"".equals(nodesJson)){
                    kgNodes = new JSONArray(nodesJson);
                }
            }

            loaddata();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Looks up the views and gives the three resource buttons and the login button the same shared
     * click listener.
     */
    private void initview() {
        knowtext = view.findViewById(R.id.knowtext);
        withoutknow = view.findViewById(R.id.withoutknow);
        showKG = view.findViewById(R.id.showKG);

        btn_practice = view.findViewById(R.id.practiceButton);
        btn_practice.setOnClickListener(this.onClickListener);
        btn_video = view.findViewById(R.id.videoButton);
        btn_video.setOnClickListener(this.onClickListener);
        btn_knowledgecard = view.findViewById(R.id.cardButton);
        btn_knowledgecard.setOnClickListener(this.onClickListener);

        textlogin = view.findViewById(R.id.textlogin);
        gotologin = view.findViewById(R.id.gotologin);
        gotologin.setOnClickListener(this.onClickListener);

        //绘制前记录showKG控件的尺寸，用于生成图谱画布
        vto = showKG.getViewTreeObserver();
        // Returning true lets the frame draw. The listener fires before every draw, so the stored
        // size follows later layout changes.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                kgCanvasHeight = showKG.getMeasuredHeight();
                kgCanvasWidth = showKG.getMeasuredWidth();
                return true;
            }
        });


    }

    /**
     * Dispatches on the clicked view's id. cardsShow also attaches it to the dialog's return view,
     * which is why that id has a branch here.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            try {
                if (id == R.id.videoButton) {
                    if(ClickCheck.isFastDoubleClick(id+"")){ //快速点击无效
                        return;
                    }
                    // lesson is null while a courseware request is pending, or when the reply held
                    // no lesson.
                    if (lesson == null) {
                        return;
                    }
                    Intent intent = new Intent(context, CustomPlayerActivity.class);
                    // getString throws if the key is missing; the catch below then swallows it and
                    // no player starts.
                    intent.putExtra("videoURL",lesson.getString("explainVideoURL"));
                    startActivity(intent);
                }else if (id == R.id.cardButton) {
                    if (lesson == null) {
                        return;
                    }
                    // A missing "cards" key throws JSONException, and the catch below leaves the
                    // dialog unopened.
                    JSONArray cards = lesson.getJSONArray("cards");
                    cardsShow(cards);
                }else if(id == R.id.practiceButton){
                    popupWindow("暂无数据!");

                }else if(id == R.id.knowledge_return){
                    // Closes the most recent dialog created by cardsShow.
                    dialog.dismiss();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    //知识点卡片展示
    public void cardsShow(JSONArray cards){

        // cardsShow, showKnowledge and popupWindow all call getActivity(). They are reached from
        // network callbacks; showKnowledge and popupWindow do nothing once the fragment is detached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new Dialog is built on each call and replaces the field, so the return
                    // view dismisses the latest one.
                    dialog = new Dialog(context);
                    dialog.setContentView(R.layout.knowledge_card);
                    View img_return =dialog.findViewById(R.id.knowledge_return);
                    img_return.setOnClickListener(onClickListener);
                    dialog.show();
                    Window dialogWindow = dialog.getWindow();
                    // A transparent window background leaves only the layout's own drawing
                    // visible.
                    dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

                    // The format is decided from the first entry alone. If it contains "http", all
                    // non-empty entries go to the image pager. Otherwise every entry, empty ones
                    // included, is concatenated into str and shown as text.
                    if (cards.length() > 0) {
                        String str = "";
                        String str1 = cards.getString(0);
                        List<String> list = new ArrayList<>();
                        for (int n = 0; n < cards.length(); n++) {
                            if (!"".equals(cards.getString(n))) {
                                list.add(cards.getString(n));
                            }
                        }
                        // indexOf finds "http" anywhere in the first entry, not only at its start.
                        if (str1.indexOf("http") >= 0) { //识别字符串中是否包含字符串"http"，则该数据为图片格式
                            viewPager2 = dialog.findViewById(R.id.bannerViewPager);
                            viewPager2.setAdapter(new ViewPagerAdapter(context,list,viewPager2));

                        } else {  //文字数据
                            for (int i = 0; i < cards.length(); i++) {
                                str = str + cards.getString(i);
                            }
                            dialog.findViewById(R.id.bannerViewPager).setVisibility(View.GONE);
                            dialog.findViewById(R.id.card_text).setVisibility(View.VISIBLE);
                            ((TextView) dialog.findViewById(R.id.textContent)).setText(str);
                        }
                    }
                    } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //展示知识图谱
    public void showKnowledge(JSONObject nodeJsArray) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Removes the previous canvas so that repeated map loads replace the graph
                    // instead of stacking views.
                    if (kgCanvasView != null) {
                        showKG.removeView(kgCanvasView);
                    }
                    RelativeLayout.LayoutParams layoutParma = new RelativeLayout.LayoutParams(kgCanvasWidth, kgCanvasHeight-100);
                    layoutParma.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
                    layoutParma.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
                    // The canvas gets the same width and reduced height as its layout params, so
                    // it draws to the size it occupies.
                    kgCanvasView = new KgCanvasView(context, nodeJsArray, kgCanvasWidth, kgCanvasHeight - 100);
                    showKG.addView(kgCanvasView,layoutParma);
                    // Registering a listener, even an empty one, marks the view as clickable.
                    kgCanvasView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                        }
                                                    }
                    );
                    // setVideoCardsButton runs before nowClickNode is updated, so during that call
                    // the field still holds the previous node.
                    kgCanvasView.kgViewClick(new KgCanvasView.onViewClick() {
                                    @Override
                                    public void onClick(JSONObject clickNode) {
                                        System.out.println("点的是：" + clickNode);
                                        setVideoCardsButton(clickNode);
                                        nowClickNode = clickNode;
                                    }
                                }
                    );

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //根据课件资源的不同来展示相应的按钮
    public void showCoursewareButton(JSONObject data) {
        try {
            // A reply without "uriLessonList" leaves lesson untouched.
            if (data.has("uriLessonList")) {
                // If several entries carry a "lesson", the last one wins. If none does, lesson
                // keeps the null set by getCourseware and all buttons are hidden.
                for (int i = 0; i < data.getJSONArray("uriLessonList").length(); i++) {
                    if (data.getJSONArray("uriLessonList").getJSONObject(i).has("lesson")) {
                        lesson = data.getJSONArray("uriLessonList").getJSONObject(i).getJSONObject("lesson");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each button is shown only when the current lesson has the matching resource, and hidden
        // otherwise.
        final JSONObject shownLesson = lesson;
        Activity activity = getActivity();
        // If the fragment is detached, lesson is still updated but the buttons are left as they
        // are.
        if(activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn_knowledgecard.setVisibility(shownLesson != null && shownLesson.has("cards") ? View.VISIBLE : View.GONE);
                    btn_video.setVisibility(shownLesson != null && shownLesson.has("explainVideoURL") ? View.VISIBLE : View.GONE);
                    btn_practice.setVisibility(shownLesson != null && shownLesson.has("practiseCase") ? View.VISIBLE : View.GONE);
                }
            });
        }


    }

    /**
     * 点击知识图谱节点：节点变化时清空视频url集合，
     * 节点未记录在uriCourseMap中时获取该节点的课件
     */

    public void setVideoCardsButton(JSONObject nodeData){
        try {
            if(nodeData!=null){
                if(nodeData.has("uri")){
                    String uri = nodeData.getString("uri");
                    if(!uri.equals(clickTPNodeUri)){ //当次选择节点与上一次不一致，则清空上次获取的视频url集合
                        clickTPNodeUri = uri;
                        videoUri.clear();
                    }
                    // Only URIs absent from uriCourseMap trigger a request; a URI already present
                    // in the map sends no request.
                    if(!uriCourseMap.containsKey(uri)){ //该url未存储在集合中
                        //调用接口，获取该知识点的课件资源
                        this.getCourseware(uri);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * 获取当前选中知识点相对应的课件数据
     */
    public void getCourseware(String uri){

        lesson = null;
        coursewareUri = uri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<>();
                    // The userId sent comes from UserCommon, not from the userId field read from
                    // the arguments.
                    params.put("userId", UserCommon.getUserInfo(context).getString("userId"));
                    params.put("sessionId", sessionid);
                    JSONArray kgnodes = new JSONArray();
                    // The request carries a one-element array, serialized as ["<uri>"].
                    kgnodes.put(uri);
                    params.put("kgnodes", kgnodes.toString());
                    HttpCommunication.postParams("/core/personalizedPersonCourseware/"+ UserCommon.getUserId(context), params, new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            Log.e("f", "网络出现异常!");
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            String str = response.body().string();
                            // The body is read before this check. Example: tap A, then B. If A's
                            // reply arrives after B's request set coursewareUri to B, A's reply is
                            // ignored.
                            if (!uri.equals(coursewareUri)) {
                                return;
                            }
                            try {
                                JSONObject data = new JSONObject(str);
                                if (data.has("resultCode")) {
                                    // A reply without resultCode 200 is ignored. lesson stays null
                                    // and the buttons keep their previous visibility.
                                    if (data.getInt("resultCode") == 200) {
                                        JSONObject jsonObject = data.getJSONObject("data");
                                        showCoursewareButton(jsonObject);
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

    }



    /**
     * 加载数据
     */
    private void loaddata() {
        // No request is made unless onCreateView parsed a kgNodes array.
        if(kgNodes!=null) {
            // A local copy so the background thread sees the value as it was when the request was
            // built.
            String finalSessionid = sessionid;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("userId", UserCommon.getUserInfo(context).getString("userId"));
                        // sessionId is sent only when non-empty, while getCourseware always sends
                        // it.
                        if (!finalSessionid.equals("")) {
                            params.put("sessionId", finalSessionid);
                        }
                        // The whole node list goes in one request, serialized as a JSON array
                        // string.
                        params.put("kgnodes", kgNodes.toString());
                        HttpCommunication.postParams("/core/personalizedPersonMap/"+ UserCommon.getUserId(context), params, new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                Log.e("f", "网络出现异常!");
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                String str = response.body().string();
                                try {
                                    JSONObject data = new JSONObject(str);
                                    if (data.has("resultCode")) {
                                        if (data.getInt("resultCode") == 200) {  //获取图谱
                                            JSONObject jsonObject = data.getJSONObject("data");
                                            if(jsonObject.has("studyStatistics")){
                                                showKnowledge(jsonObject.getJSONObject("studyStatistics"));
                                                Log.e(TAG, "onResponse:图谱数据 " + jsonObject.getJSONObject("studyStatistics"));
                                                if (kgNodes != null && kgNodes.length() > 0) {
                                                    // toString of the first element becomes the URI
                                                    // passed to getCourseware; this runs on the callback
                                                    // thread.
                                                    Object keyNode = kgNodes.get(0);  //默认加载知识点第一个的课件数据
                                                    //调用获取课件接口
                                                    getCourseware(keyNode.toString());
                                                }
                                            }
                                        } else {
                                            // A reply with a resultCode other than 200 shows a
                                            // toast. A reply without resultCode, or without
                                            // "studyStatistics", is passed over silently.
                                            popupWindow("个性化图谱格式返回失败");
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
        }
    }

    //信息提示(Toast)
    public void popupWindow(String error) {
        // When detached, the message is neither logged nor shown. Otherwise it is logged and shown
        // as a short toast on the UI thread.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, error);
                Toast.makeText(context,error, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
