/*
 * Shows a solution process, given as JSON, in two switchable forms: the steps as LaTeX text and a
 * graph drawn on a canvas. initProcess is the entry point. It takes the "procedures" array, shows
 * procedure 0, and adds a row of sub-question tabs when there is more than one procedure; each
 * shown procedure goes through drawAtlasApi for the graph and loadStepData for the text.
 * drawAtlasApi posts a copy of the procedure to the server on a worker thread, then builds the
 * JtCanvasView back on the UI thread, keeping only the newest request through the atlasRequest
 * counter. Clicks on graph nodes go to the host activity through SendMessageCommunitor. The views
 * are looked up in onCreateView, so initProcess must run after it.
 */
package com.ralvirix.processviewfragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.SendMessageCommunitor;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.processviewfragment.graph.JtCanvasView;
import com.ralvirix.processviewfragment.utils.ProcessTextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolveProcessViewFragment extends Fragment {

    /**
     * Set from getContext() in onCreateView and used by the adapter and for the user id in server
     * requests.
     */
    Context context;

    private HorizontalListView horizontalList;
    private RelativeLayout background;
    private TextView text;
    private LinearLayout switchPage;
    private RelativeLayout tupu;
    private RelativeLayout wenben;
    private LaTexTextView textFigure;
    private LaTexTextView text_knowledge;
    private TextView solve_involve_knowledge;
    private RelativeLayout solve_involve_knowledge_context;
    private ScrollView textContent;
    private RelativeLayout atlas;
    private RelativeLayout null_content;

    /**
     * Stays null until the first graph draw succeeds, so the toggle handler checks it before use.
     */
    private JtCanvasView jtCanvasView = null;
    /**
     * Raised on the UI thread once per draw request. A worker's result is applied only if its
     * number still matches. Example: initProcess starts request 1, and a tab click then starts
     * request 2; if request 1 finishes later, 1 != 2 and its graph is dropped.
     */
    private int atlasRequest;
    /**
     * Kept across onCreateView calls, so the layout is inflated once and the same tree is returned
     * when the view is recreated.
     */
    private View view = null;

    private SendMessageCommunitor sendMessage;

    /**
     * Holds {"name": ...} objects for the knowledge section; initProcess starts it empty each time
     * it has procedures.
     */
    private JSONArray KnowLedgeUri = new JSONArray();
    private ProcessTextUtils processTextUtils;

    private static final String ARG_PARAM = "param";

    private Bundle bundle;

    public SolveProcessViewFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments Bundle; nothing is read from it in this class.
     */
    public static SolveProcessViewFragment newInstance() {
        Bundle args = new Bundle();
        SolveProcessViewFragment fragment = new SolveProcessViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // Inflated only on the first call; later calls reuse the stored view.
            view = inflater.inflate(R.layout.fragment_process, container, false);
        }
        context = getContext();
        processTextUtils = new ProcessTextUtils();
        // Runs on every onCreateView, so the widget fields always point into the current view
        // tree.
        initview();
        //点击父界面不穿
        view.setClickable(true);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // SendMessageCommunitor, so every host must implement it.
        sendMessage = (SendMessageCommunitor) activity;
    }



    public void initview() {
        tupu = (RelativeLayout) view.findViewById(R.id.tupu);
        wenben = (RelativeLayout) view.findViewById(R.id.wenben);
        tupu.setOnClickListener(onClickListener);
        wenben.setOnClickListener(onClickListener);
        textFigure = view.findViewById(R.id.textFigure);
        text_knowledge = view.findViewById(R.id.text_knowledge);
        solve_involve_knowledge = view.findViewById(R.id.solve_involve_knowledge);
        solve_involve_knowledge_context = view.findViewById(R.id.solve_involve_knowledge_context);
        textContent = view.findViewById(R.id.textContent);
        atlas = view.findViewById(R.id.atlas);
        // The graph area starts hidden, so the text view is what shows first.
        atlas.setVisibility(View.GONE);
        null_content = view.findViewById(R.id.null_content);
        horizontalList = view.findViewById(R.id.horizontalList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bundle = null;
    }

    /**
     * A null info, or one whose "procedures" is missing, not an array or empty, shows the empty
     * placeholder through NullData(true).
     */
    public void initProcess(JSONObject info){
        try {
            if (info != null) {
                if (!info.has("procedures") || info.optJSONArray("procedures") == null || info.optJSONArray("procedures").length() <= 0) {
                    NullData(true);
                } else {
                    final JSONArray procedures = info.getJSONArray("procedures");
                    // The tab row is hidden here and shown again below only when there are two or
                    // more procedures; with one procedure it stays hidden.
                    horizontalList.setVisibility(View.GONE);
                    null_content.setVisibility(View.GONE);
                    tupu.setVisibility(View.VISIBLE);
                    wenben.setVisibility(View.VISIBLE);
                    textContent.setVisibility(View.VISIBLE);
                    KnowLedgeUri = new JSONArray();
                    if (procedures.length() > 1) {
                        // One tab per procedure. The adapter's selectNum starts at 0, so the first
                        // tab is highlighted, which matches procedure 0 being drawn below.
                        PrepareHListAdapter hListAdapter = new PrepareHListAdapter(context, procedures.length());
                        horizontalList.setAdapter(hListAdapter);
                        horizontalList.setVisibility(View.VISIBLE);
                        horizontalList.setOnItemClickListener((parent, view, position, id) -> {
                            try {
                                // A tab click redraws both graph and text for that procedure.
                                // KnowLedgeUri stays empty in this branch, so the knowledge
                                // section is hidden for every tab.
                                drawAtlasApi(procedures.getJSONObject(position));
                                loadStepData(procedures.getJSONObject(position));
                                hListAdapter.setPosition(position);
                                hListAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }else {
                        // With a single procedure, its nodes that have attribute.ruleUri are
                        // collected by name into KnowLedgeUri. loadStepData shows the knowledge
                        // section only when this list is not empty. The list is filled only in
                        // this branch.
                        JSONArray nodes = procedures.getJSONObject(0).getJSONArray("nodes");
                        KnowLedgeUri = new JSONArray();
                        for (int i = 0; i <nodes.length() ; i++) {
                            JSONObject node = nodes.getJSONObject(i);
                            if (node.has("attribute") && node.getJSONObject("attribute").has("ruleUri")){
                                JSONObject knowledge = new JSONObject();
                                knowledge.put("name",node.getString("name"));
                                KnowLedgeUri.put(knowledge);
                            }
                        }
                    }
                    // Reached for both branches, so the first procedure is always what is shown
                    // after initProcess.
                    drawAtlasApi(procedures.getJSONObject(0));
                    loadStepData(procedures.getJSONObject(0));
                }
            } else {
                NullData(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    JSONArray kgnodes = new JSONArray();


    /**
     * Each item is labelled "第N问" with N = position + 1, so three procedures give the labels 1, 2
     * and 3.
     */
    class PrepareHListAdapter extends BaseAdapter {

        private Context mContext;
        private int num;
        private int selectNum;

        public PrepareHListAdapter(Context context, Integer num) {
            mContext = context;
            this.num = num;
        }

        public void setPosition(int selectNum) {
            this.selectNum = selectNum;
        }

        @Override
        public int getCount() {
            return num;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh item is inflated on every call and convertView is not reused, so no
            // highlight can carry over from a recycled view.
            View item = LayoutInflater.from(mContext).inflate(R.layout.hlistview_process, parent, false);
            background = (RelativeLayout) item.findViewById(R.id.background);
            text = (TextView) item.findViewById(R.id.text);
            text.setText("第" + (position + 1) + "问");
            // Only the selected position gets the blue background and text colour; the others keep
            // the layout defaults.
            if (position == selectNum) {
                background.setBackgroundResource(R.drawable.little_blue_yuanjiao);
                text.setTextColor(getResources().getColor(R.color.textblue));
            }
            return item;
        }
    }

    /**
     * 流程界面的点击事件
     */
    private View.OnClickListener onClickListener = v -> {
        // The two buttons share one state, because both selected flags are always set together.
        // Tapping either one while selected goes back to the text view; tapping while unselected
        // shows the graph area.
        int id = v.getId();
        if (id == R.id.tupu) {
            if (tupu.isSelected()) {
                tupu.setSelected(false);
                wenben.setSelected(false);
                atlas.setVisibility(View.GONE);
                textContent.setVisibility(View.VISIBLE);
                if (null_content.getVisibility()== View.VISIBLE){
                    null_content.setVisibility(View.GONE);
                }
            } else {
                tupu.setSelected(true);
                wenben.setSelected(true);
                // Before any graph has been drawn, jtCanvasView is null and the graph area is
                // shown empty.
                if (jtCanvasView !=null){
                    jtCanvasView.setVisibility(View.VISIBLE);
                }
                atlas.setVisibility(View.VISIBLE);
                textContent.setVisibility(View.GONE);
            }
        }
        if (id == R.id.wenben) {
            if (wenben.isSelected()) {
                tupu.setSelected(false);
                wenben.setSelected(false);
                atlas.setVisibility(View.GONE);
                textContent.setVisibility(View.VISIBLE);
                if (null_content.getVisibility()== View.VISIBLE){
                    null_content.setVisibility(View.GONE);
                }
            } else {
                tupu.setSelected(true);
                wenben.setSelected(true);
                atlas.setVisibility(View.VISIBLE);
                textContent.setVisibility(View.GONE);
                if (jtCanvasView !=null){
                    jtCanvasView.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    /**
     * The null check covers calls made before initview has run. Both values clear the graph and
     * hide the text; true shows the empty placeholder and false hides it.
     */
    public void NullData(boolean bool){
        if (null_content!=null){
            atlas.removeAllViews();
            textContent.setVisibility(View.GONE);
            if (bool) {
                null_content.setVisibility(View.VISIBLE);
            } else {
                null_content.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing if the procedure has no "step" array. The text width is the screen width less
     * 200 pixels, for example 1080 - 200 = 880.
     */
    public void loadStepData(JSONObject currentProcess) {
        try {
            if (currentProcess.has("step")) {
                JSONArray steps = currentProcess.getJSONArray("step");
                String text = processTextUtils.loadStepData(steps);
                textFigure.setLinketext(text, getAndroidWidth() - 200);
                textFigure.setMovementMethod(ScrollingMovementMethod.getInstance());
                // The knowledge section shows only when initProcess filled KnowLedgeUri, which
                // happens only with a single procedure; KnowLedgeUri goes through the same text
                // builder as the steps.
                if (KnowLedgeUri.length()>0){
                    solve_involve_knowledge.setVisibility(View.VISIBLE);
                    solve_involve_knowledge_context.setVisibility(View.VISIBLE);
                    String textLetex = processTextUtils.loadStepData(KnowLedgeUri);
                    text_knowledge.setLinketext(textLetex, getAndroidWidth() - 200);
                    text_knowledge.setMovementMethod(ScrollingMovementMethod.getInstance());
                }else {
                    solve_involve_knowledge.setVisibility(View.GONE);
                    solve_involve_knowledge_context.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * 获取知识点数据
     */
    private JSONArray getKgnodes(JSONObject currentProcess) {
        // Adds the factUri of each node whose attribute.nodeType is "kg" to the field kgnodes.
        // Because that field is never reset, entries from earlier calls are sent again.
        try {
            if (currentProcess.has("nodes")) {
                for (int i = 0; i < currentProcess.getJSONArray("nodes").length(); i++) {
                    // A node with no "attribute" object throws here; the catch then makes the
                    // method return null.
                    JSONObject attribute = currentProcess.getJSONArray("nodes").getJSONObject(i).getJSONObject("attribute");
                    if (attribute.has("nodeType") && "kg".equals(attribute.getString("nodeType"))) {
                        kgnodes.put(attribute.getString("factUri"));
                    }
                }
            }
            String userId = UserCommon.getUserInfo(context).getString("userId");
            JSONObject body = new JSONObject();
            body.put("kgnodes", kgnodes);
            body.put("sessionid", "");
            body.put("userid", userId);
            body.put("subcmd", "getPersonalKg");
            JSONObject msg = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalStudent", "", body);
            // postBody is called synchronously on the calling thread, and its reply is parsed as a
            // JSON object.
            String data = HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), msg);
            JSONObject info = new JSONObject(data);
            if (info.has("resultcode") && "200".equals(info.getString("resultcode"))) {
                JSONObject content = info.getJSONObject("content");
                if (content.has("studyStatistics")) {
                    JSONArray kgNode = content.getJSONObject("studyStatistics").getJSONArray("kgNode");
                    // Returns studyStatistics.kgNode only when the result code is "200" and the
                    // array is not empty; every other outcome, including any exception, returns
                    // null.
                    if (kgNode.length() > 0) {
                        return kgNode;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 画图谱
     */
    private void drawAtlasApi( JSONObject currentProcess) {
                        // With no activity attached, no thread is started and the graph is left as
                        // it is.
                        if (getActivity()!= null) {
                            // Taken before the thread starts, so each worker carries the number
                            // that marks its own request.
                            final int request = ++atlasRequest;
                            new Thread(() -> {
                                try {
                                    // Each request works on its own copy of the process.
                                    JSONObject process = new JSONObject(currentProcess.toString());
                                    // This call sends the request on this worker thread and writes
                                    // into process itself, so the copy made below already
                                    // holds the nodes the server returned.
                                    boolean isc = androidCastLatexImg(process);
                                    if (isc) {
                                        // The canvas always gets an empty knowledge array here.
                                        JSONArray kgNode = new JSONArray();

                                        getActivity().runOnUiThread(() -> {
                                            // Drops results that are stale or that arrive after
                                            // the fragment has been detached, since atlas and
                                            // getAndroidWidth both need a live activity.
                                            if (request != atlasRequest || getActivity() == null) {
                                                return;
                                            }
                                            atlas.removeAllViews();

                                            int width = getAndroidWidth();

                                            // The canvas height comes from the nodes the server
                                            // returned and the full screen width.
                                            int height = processTextUtils.getJtCanvasHeight(process, (double) width);

                                            JSONObject param = null;
                                            try {
                                                // The canvas gets its own parsed copy of process. If
                                                // parsing fails, param stays null and is passed as
                                                // null.
                                                param = new JSONObject(process.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Full width, height from the content, and pinned to
                                            // the bottom centre of the graph area.
                                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
                                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);

                                            jtCanvasView = new JtCanvasView(getContext(), param, kgNode, (double) width, height);
                                            atlas.addView(jtCanvasView,layoutParams);
                                            jtCanvasView.setOnClickListener(v -> {

                                            });
                                            // A "kg" node sends its ruleUri, or else its factUri,
                                            // under the key "uri" with the message type "kg"; a
                                            // node with neither is only logged. A "step" node
                                            // sends "guide" with no payload. Other node types are
                                            // ignored.
                                            jtCanvasView.jtViewClick(node -> {
                                                Log.e("ContentValues", "点的是: " + String.valueOf(node));
                                                try {
                                                    if (node.has("attribute")) {
                                                        JSONObject attribute = node.getJSONObject("attribute");
                                                        if (attribute.has("nodeType")) {
                                                            String nodeType = attribute.getString("nodeType");
                                                            if ("kg".equals(nodeType)) {
                                                                JSONObject jsonObject = new JSONObject();
                                                                if (attribute.has("ruleUri")) {
                                                                    jsonObject.put("uri", attribute.getString("ruleUri"));
                                                                    sendMessage.sendMessage("kg", jsonObject);
                                                                } else {
                                                                    Log.e("ContentValues", "没有知识点ruleUri!");

                                                                    if (attribute.has("factUri")) {
                                                                        jsonObject.put("uri", attribute.getString("factUri"));
                                                                        sendMessage.sendMessage("kg", jsonObject);
                                                                    } else {
                                                                        Log.e("ContentValues", "没有知识点factUri!");
                                                                    }
                                                                }
                                                            } else if ("step".equals(nodeType)) {
                                                                sendMessage.sendMessage("guide", null);
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            });

                                        });
                                    } else {
                                        // The cast request did not return result code "200", or it
                                        // failed, so the old graph stays in place.
                                        Log.e("ProcessViewFragment", "绘制图谱错误");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }).start();
                }

    }

    /**
     * 绘制图谱得 api
     */
    public boolean androidCastLatexImg(JSONObject param){
        // Changes param in place: it adds "cmd": "castToImg" and, on success, replaces "nodes"
        // with the server's nodes. The "cmd" key remains even when the call fails.
        boolean isc = false;
        try {
            param.put("cmd","castToImg");
            JSONObject msg = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", param);
            String data = HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), msg);
            JSONObject info = new JSONObject(data);
            // Returns true only for result code "200" with a "content.nodes" array. A missing
            // array throws before isc is set, so the method returns false.
            if (info.has("resultcode") && "200".equals(info.getString("resultcode"))){
                JSONObject content = info.getJSONObject("content");
                param.put("nodes", content.getJSONArray("nodes"));
                isc = true;
            }else {
                Log.e("ContentValues", "casttoimg错误");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isc;
    }
    /**
     * Returns the default display's width in pixels. It needs the fragment to be attached, because
     * getActivity() is dereferenced directly.
     */
    private int getAndroidWidth(){
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        return outPoint.x;
    }
}
