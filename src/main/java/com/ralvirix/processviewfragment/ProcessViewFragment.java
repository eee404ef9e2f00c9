/*
 * Shows the worked solution of a problem that has one or more parts, taken from the "procedures"
 * array given to initProcess. There are two panels: a graph panel that holds a canvas view, and a
 * text panel whose list has one row per part, with its steps and related knowledge items. The two
 * header buttons switch between the panels. Drawing a graph runs a blocking request on a worker
 * thread to fetch the part's "nodes", then builds the canvas on the UI thread. A sequence counter
 * drops results from draws that a later draw has replaced. Node and link clicks are passed to the
 * host activity as messages. The views must be bound in onCreateView before initProcess, NullData
 * or initProcessView run.
 */
package com.ralvirix.processviewfragment;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.MscrollView;
import com.ralvirix.common.SendMessageCommunitor;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.processviewfragment.graph.JtCanvasView;
import com.ralvirix.processviewfragment.utils.ProcessTextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity doubles as the message sink, and every draw needs an attached activity, so
 * most work is skipped or dropped while detached.
 */
public class ProcessViewFragment extends Fragment {
    private static final String ARG_PARAM = "param";
    private String mParam;
    /**
     * Set in each onCreateView; the adapters and the user id lookups read it.
     */
    Context context;
    /**
     * Overwritten by every getView call of PrepareHListAdapter, so these fields only ever point at
     * the most recently built row.
     */
    private RelativeLayout background;
    private TextView text;
    //图谱面板用于绘制解题过程的矩形框
    private RelativeLayout atlas, tupu, wenben, null_content;

    private ProcessTextUtils processTextUtils;
    private HorizontalListView horizontalList;
    private JSONObject appJson;
    /**
     * Inflated once and kept, so later onCreateView calls return the same hierarchy and the fields
     * keep their state.
     */
    private View view=null;
    private MscrollView textContent;
    /**
     * Null until the first successful draw, then the canvas from the latest accepted draw.
     */
    private JtCanvasView jtCanvasView = null;
    /**
     * Each drawAtlasApi call increments this, and its worker captures the new value. Only a result
     * whose captured value still equals drawSeq may replace the canvas. Example: selecting part 2
     * (seq 1) and then part 3 (seq 2) makes a late reply for part 2 fail the check, because 1 !=
     * 2.
     */
    private int drawSeq = 0;
    private RecyclerView textRecyclerview;
    /**
     * Receives "kg" and "guide" messages for clicks on nodes and on knowledge links.
     */
    private SendMessageCommunitor sendMessage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SendMessageCommunitor, or this cast throws a
        // ClassCastException on attach.
        sendMessage = (SendMessageCommunitor)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_process_new, container, false);//复用view
        }
        context= getContext();
        // Recreated on every onCreateView; it computes canvas heights and step text.
        processTextUtils = new ProcessTextUtils();
        initview();
        return view;
    }


    /**
     * Binds every view field from the cached layout and wires the header toggle; anything that
     * touches these fields depends on this having run.
     */
    public void initview(){
        tupu = (RelativeLayout) view.findViewById(R.id.tupu);
        wenben = (RelativeLayout) view.findViewById(R.id.wenben);
        tupu.setOnClickListener(onClickListener);
        wenben.setOnClickListener(onClickListener);
        textRecyclerview = view.findViewById(R.id.textRecyclerview);
        textContent = (MscrollView) view.findViewById(R.id.textContent);
        atlas = (RelativeLayout) view.findViewById(R.id.atlas);
        // Sizes the graph panel to the full display height in pixels, which needs an attached
        // activity.
        atlas.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getAndroidHeight()));
        null_content = (RelativeLayout) view.findViewById(R.id.null_content);
        horizontalList = (HorizontalListView) view.findViewById(R.id.horizontalList);
    }


    /**
     * Both header views share one selected state, because a tap on either one flips both. Selected
     * means the graph is shown and the text is hidden; unselected means the reverse. Only the tupu
     * branch also re-shows an existing canvas when switching to the graph.
     */
    private View.OnClickListener onClickListener = view -> {
        int id = view.getId();
        if (id == R.id.tupu) {
            if (tupu.isSelected() == true) {
                tupu.setSelected(false);
                wenben.setSelected(false);
                atlas.setVisibility(View.GONE);
                textContent.setVisibility(View.VISIBLE);
            } else {
                tupu.setSelected(true);
                wenben.setSelected(true);
                atlas.setVisibility(View.VISIBLE);
                textContent.setVisibility(View.GONE);
                if(jtCanvasView!=null)
                    jtCanvasView.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.wenben) {
            if (wenben.isSelected() == true) {
                tupu.setSelected(false);
                wenben.setSelected(false);
                atlas.setVisibility(View.GONE);
                textContent.setVisibility(View.VISIBLE);
            } else {
                tupu.setSelected(true);
                wenben.setSelected(true);
                atlas.setVisibility(View.VISIBLE);
                textContent.setVisibility(View.GONE);
            }
        }
    };


    //关联知识
    JSONArray kgnodes = new JSONArray();

    /**
     * Fills both panels from the JSON. If there are no procedures, it shows the empty placeholder.
     * A JSONException is only printed, which leaves the views as they were.
     */
    public void initProcess(JSONObject processJson) {
        try {
            if (processJson != null) {
                // has() alone is not enough: a "procedures" value that is not an array makes
                // getJSONArray throw, and the catch below swallows it.
                if (processJson.has("procedures") && processJson.getJSONArray("procedures") != null &&processJson.getJSONArray("procedures").length()>0) {
                    JSONArray jsonArray = processJson.getJSONArray("procedures");
                    // Hidden first and shown again only when there are several parts, so a reload
                    // with one part does not keep an old selector.
                    horizontalList.setVisibility(View.GONE);
                    null_content.setVisibility(View.GONE);
                    tupu.setVisibility(View.VISIBLE);
                    wenben.setVisibility(View.VISIBLE);
                    // Keeps the panel the user last picked across reloads, since the shared
                    // selected state is not reset here.
                    if (tupu.isSelected() == true) {
                        atlas.setVisibility(View.VISIBLE);
                        textContent.setVisibility(View.GONE);
                    } else {
                        atlas.setVisibility(View.GONE);
                        textContent.setVisibility(View.VISIBLE);
                    }
                    // With one part there is nothing to choose from. With three parts, for
                    // example, the selector shows items labelled 1 to 3.
                    if (jsonArray.length() > 1) {
                        PrepareHListAdapter adapter = new PrepareHListAdapter(context, jsonArray.length());
                        horizontalList.setAdapter(adapter);
                        horizontalList.setVisibility(View.VISIBLE);
                        // A tap redraws only the graph for that part and moves the highlight. The
                        // text list is not rebound, because it already shows every part.
                        horizontalList.setOnItemClickListener((adapterView, view, position, id) -> {
                                    try {
                                        drawAtlasApi(jsonArray.getJSONObject(position));
                                        adapter.setPosition(position);
                                        adapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                        );
                    }
                    // Matches the adapter's default selectNum of 0, so the first item is
                    // highlighted without a setPosition call.
                    drawAtlasApi(jsonArray.getJSONObject(0));//绘制第一问的流程图
                    // The rows use the same JSONObject entries that drawAtlasApi later fills with
                    // "nodes" on the UI thread. A row bound before that reply has no "nodes" key,
                    // unless the entry carried one already, and so shows no related knowledge
                    // until it is bound again.
                    RecyclerViewAdapter adapter = new RecyclerViewAdapter(context, appJson, jsonArray);
                    LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                    textRecyclerview.setLayoutManager(manager);
                    // Asks the parent not to intercept touch events, so that gestures reach the
                    // list inside the scrolling parent.
                    textRecyclerview.getParent().requestDisallowInterceptTouchEvent(true);
                    textRecyclerview.setAdapter(adapter);
                }else {
                    NullData(true);
                }
            } else {
                NullData(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the JSON; it reaches the text adapter when initProcess next builds it, so it
     * must be called before initProcess.
     */
    public void loadErrorCause( JSONObject appJson) {
        this.appJson = appJson;
    }

    /**
     * Clears the canvas in both cases. true shows only the placeholder. false hides the
     * placeholder and shows the header buttons, but leaves the panels' visibility as it was. Does
     * nothing at all while detached.
     */
    public void NullData(boolean isNull){
        if (getActivity() != null) {
            atlas.removeAllViews();//每次切换流程，清除上一次的流程树
            if(isNull) {
                textContent.setVisibility(View.GONE);
                atlas.setVisibility(View.GONE);
                wenben.setVisibility(View.GONE);
                tupu.setVisibility(View.GONE);
                null_content.setVisibility(View.VISIBLE);
            }else {
                null_content.setVisibility(View.GONE);
                wenben.setVisibility(View.VISIBLE);
                tupu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides everything, the placeholder included, and clears the canvas; the atlas panel's own
     * visibility is not changed here.
     */
    public void initProcessView(){
        if (getActivity() != null) {
            atlas.removeAllViews();//每次切换流程，清除上一次的流程树
            horizontalList.setVisibility(View.GONE);
            textContent.setVisibility(View.GONE);
            wenben.setVisibility(View.GONE);
            tupu.setVisibility(View.GONE);
            null_content.setVisibility(View.GONE);
        }
    }

    /**
     * Items are just their indexes, one per part, and getView draws each one as a numbered tab.
     */
    class PrepareHListAdapter extends BaseAdapter {

        private Context mContext;

        private int num;
        /**
         * Defaults to 0, the part that initProcess draws first.
         */
        private int selectNum;

        /**
         * num is an Integer and is unboxed here, so a null value would throw.
         */
        public PrepareHListAdapter(Context context, Integer num) {
            this.mContext = context;
            this.num = num;
        }

        public void setPosition(int position) {
            selectNum = position;
        }


        @Override
        public int getCount() {
            return num;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // convertView is ignored and a fresh row is inflated every time, so a row never keeps
            // the highlight of another position. Only the selected row gets the blue background
            // and text colour; the others keep the layout defaults.
            convertView = inflater.inflate(R.layout.hlistview_process, parent, false);
            background = (RelativeLayout) convertView.findViewById(R.id.background);
            text = (TextView) convertView.findViewById(R.id.text);
            // The label uses the 1-based part number: i = 0 gives "第1问".
            text.setText("第" + (i + 1) + "问");
            if (i == selectNum) {
                background.setBackgroundResource(R.drawable.little_blue_yuanjiao);
                // getResources needs the fragment to be attached.
                text.setTextColor(getResources().getColor(R.color.textblue));
            }
            return convertView;
        }

    }

    //绘制图谱
    private void drawAtlasApi(JSONObject appsJsonObject){
        // Starts an asynchronous redraw. The worker sends a copy of the entry to
        // androidCastLatexImg. On success, the UI thread writes "cmd" and "nodes" back into the
        // original entry and, if this draw is still the latest, replaces the canvas. Does nothing
        // while detached.
        if (getActivity() != null) {
            final int seq = ++drawSeq;
            final JSONObject requestJson;
            try {
                // The string round trip makes a deep copy, so the worker never changes the entry
                // that the list adapter reads; changes are merged only on the UI thread.
                requestJson = new JSONObject(appsJsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            //花流程图时应采用子线程去绘制画布。
            new Thread(() -> {
                // getActivity() is read again on the worker thread. If the fragment has detached
                // by then, it returns null, and the exception is caught below, which drops the
                // draw.
                try {
                    // androidCastLatexImg writes into a copy; on success the added "cmd" and the
                    // returned "nodes" are put back into the entry in the procedures array on the
                    // UI thread.
                    final boolean isSuc = androidCastLatexImg(requestJson);
                    // Always empty. The canvas gets the fetched nodes through nodesObj, which
                    // holds the entry's "nodes" key.
                    final JSONArray nodes = new JSONArray();
                    if (isSuc) {
                        getActivity().runOnUiThread(() ->{
                            try {
                                // The merge runs before the staleness check, so even a superseded
                                // reply still stores its nodes in its own entry.
                                appsJsonObject.put("cmd", requestJson.get("cmd"));
                                appsJsonObject.put("nodes", requestJson.get("nodes"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Drops the result if the fragment detached or a later draw began
                            // while this request was running.
                            if (getActivity() == null || seq != drawSeq) return;
                            atlas.removeAllViews();//每次切换流程，清除上一次的流程树
                            double width = getAndroidWidth();
                            // The height comes from the entry's content and the display width in
                            // pixels.
                            int height = processTextUtils.getJtCanvasHeight(appsJsonObject, width);
                            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            JSONObject nodesObj = null;
                            try {
                                // A separate copy, so the canvas and the list do not share one
                                // mutable object.
                                nodesObj = new JSONObject(appsJsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jtCanvasView = new JtCanvasView(getContext(), nodesObj, nodes, width, height);
                            atlas.addView(jtCanvasView, layoutParam);
                            jtCanvasView.setOnClickListener(v -> {

                            });
                            // A "kg" node sends a "kg" message whose "uri" is its ruleUri, or its
                            // factUri if there is no ruleUri; with neither, it only logs. A "step"
                            // node sends "guide" with no payload. Any other node type, or a node
                            // without "attribute", is ignored.
                            jtCanvasView.jtViewClick((JSONObject object) -> {
                                Log.e(TAG, "点的是: " + object);
                                try {
                                    if(object.has("attribute")) {
                                        JSONObject attribute = object.getJSONObject("attribute");
                                        if(attribute.has("nodeType"))
                                        {
                                            String nodeType = attribute.getString("nodeType");
                                            if("kg".equals(nodeType))
                                            {
                                                JSONObject uri = new JSONObject();
                                                if (attribute.has("ruleUri")) {
                                                    uri.put("uri", attribute.getString("ruleUri"));
                                                    sendMessage.sendMessage("kg",uri);
                                                }else {
                                                    Log.e(TAG,"没有知识点ruleUri!");
                                                    if(attribute.has("factUri"))
                                                    {
                                                        uri.put("uri", attribute.getString("factUri"));
                                                        sendMessage.sendMessage("kg",uri);
                                                    }else {
                                                        Log.e(TAG,"没有知识点factUri!");
                                                    }
                                                }
                                            }
                                            else if("step".equals(nodeType))
                                            {
                                                sendMessage.sendMessage("guide",null);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });
                        });
                    } else {
                        // On failure the previous canvas stays in place, because atlas is not
                        // cleared on this path.
                        Log.e("ProcessViewFragment", "绘制图谱错误");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * 获取知识点
     * 由nodes的类型为知识点
     * @return 个人知识点统计数组，无数据或出错时为null
     */
    private JSONArray getKgnodes(JSONObject appsJsonObject) {
        // First appends the factUri of every "kg" node to the kgnodes field, where entries build
        // up across calls. Then it posts a personal knowledge request for the current user and
        // reads "studyStatistics.kgNode" from the reply. Any exception, a result code other than
        // "200", or an empty array gives null.
        try {
            if(appsJsonObject.has("nodes")) {
                for (int i = 0; i < appsJsonObject.getJSONArray("nodes").length(); i++) {
                    // Every node must have an "attribute" object. One without it throws, which
                    // ends the whole method with null.
                    JSONObject attribute = appsJsonObject.getJSONArray("nodes").getJSONObject(i).getJSONObject("attribute");
                    if (attribute.has("nodeType") && "kg".equals(attribute.getString("nodeType"))) {
                        // A "kg" node that has only a ruleUri makes getString throw here, which
                        // also gives null.
                        kgnodes.put(attribute.getString("factUri"));
                    }
                }
            }
            String userId = UserCommon.getUserInfo(context).getString("userId");
            JSONObject content = new JSONObject();
            content.put("kgnodes", kgnodes);
            content.put("sessionid", "");
            content.put("userid", userId);
            content.put("subcmd", "getPersonalKg");
            // The content is wrapped in the common app message header for the "PersonalStudent"
            // service before it is posted.
            JSONObject appJsonObj = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalStudent", "", content);
            String uri = "/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context);
            String jsonString = HttpCommunication.postBody(uri, appJsonObj);
            JSONObject mPdatagetKgJson = new JSONObject(jsonString);
            if (mPdatagetKgJson.has("resultcode") && "200".equals(mPdatagetKgJson.getString("resultcode"))) {
                JSONObject contentJson = mPdatagetKgJson.getJSONObject("content");
                if (contentJson.has("studyStatistics")) {
                    JSONArray kgNodes = contentJson.getJSONObject("studyStatistics").getJSONArray("kgNode");
                    if (kgNodes.length() > 0) {
                        return kgNodes;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //错误原因
    class ErrorCauseAdapter extends RecyclerView.Adapter<ErrorCauseAdapterViewHolder> {
        /**
         * One row per element of userlackstep. Each row shows the last path segment of
         * "userlackuri" and the list of "userlacksteps" strings.
         */
        private Context context;
        private JSONArray userlackstep;
        public ErrorCauseAdapter(Context context, JSONArray userlackstep) {
            this.context = context;
            this.userlackstep = userlackstep;
        }

        @Override
        public ErrorCauseAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.recyclerview_errorcause, viewGroup, false);
            return new ErrorCauseAdapterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ErrorCauseAdapterViewHolder errorCauseAdapterViewHolder, int i) {
            try {
                JSONObject jsonObject = userlackstep.getJSONObject(i);
                boolean isKnow = jsonObject.has("userlackuri");
                if (isKnow) {
                    String uri = userlackstep.getJSONObject(i).getString("userlackuri");
                    // The last path segment is kept. "a/b/c" gives "c<br/>". Because split drops
                    // trailing empty strings, "a/b/" gives "b<br/>".
                    String[] url = uri.split("/");
                    String uriText = url[url.length - 1] + "<br/>";
                    errorCauseAdapterViewHolder.error_know.setLinketext(uriText);
                } else {
                    // Without "userlackuri", the label and its container are hidden rather than
                    // left empty.
                    errorCauseAdapterViewHolder.error_know_text.setVisibility(View.GONE);
                    errorCauseAdapterViewHolder.error_know_content.setVisibility(View.GONE);
                }
                String errorCauseText = "";
                if (jsonObject.has("userlacksteps")) {
                    JSONArray cause = userlackstep.getJSONObject(i).getJSONArray("userlacksteps");
                    // Each step gets its own line break: ["x", "y"] becomes "x<br/>y<br/>".
                    for (int j = 0; j < cause.length(); j++) {
                        errorCauseText += cause.getString(j) + "<br/>";
                    }
                    errorCauseAdapterViewHolder.error_cause.setLinketext(errorCauseText);
                } else {
                    errorCauseAdapterViewHolder.error_cause.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        public int getItemCount() {
            return userlackstep.length();
        }
    }

    //相关知识
    class ReleVancyAdapter extends RecyclerView.Adapter<ErrorCauseAdapterViewHolder> {
        /**
         * Items are {"kg": name, "uri": link} objects built by RecyclerViewAdapter. Each row shows
         * the name underlined, and a tap sends a "kg" message with that uri.
         */
        private Context context;
        private JSONArray kg;
        public ReleVancyAdapter(Context context, JSONArray userlackstep) {
            this.context = context;
            this.kg = userlackstep;
        }


        @Override
        public ErrorCauseAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.recyclerview_relevancy, viewGroup, false);
            return new ErrorCauseAdapterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ErrorCauseAdapterViewHolder errorCauseAdapterViewHolder, final int i) {
            try {
                errorCauseAdapterViewHolder.relevancy_text.setText(kg.getJSONObject(i).getString("kg"));
                // Paint.setFlags replaces the whole flag set with only the underline flag.
                errorCauseAdapterViewHolder.relevancy_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                errorCauseAdapterViewHolder.relevancy_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject uri = new JSONObject();
                            // The uri is read again on click from position i, which was captured
                            // at bind time.
                            uri.put("uri",kg.getJSONObject(i).getString("uri"));
                            sendMessage.sendMessage("kg",uri);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return kg.length();
        }
    }

    //流程详解
    class RecyclerViewAdapter extends RecyclerView.Adapter<processViewHoder> {
        /**
         * One row per procedure entry. Each row shows the rendered step text and a nested list of
         * that entry's distinct knowledge nodes. The error cause section is always hidden.
         */
        private JSONArray data = new JSONArray();
        private Context context;
        private JSONObject appJson;
        public RecyclerViewAdapter(Context context, JSONObject appJson, JSONArray data) {
            this.data = data;
            this.appJson = appJson;
            this.context = context;
        }

        @Override
        public processViewHoder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = View.inflate(context, R.layout.recyclerview_process, null);
            return new processViewHoder(view);
        }

        @Override
        public void onBindViewHolder(processViewHoder processViewHoder, int i) {
            try {
                JSONObject object = data.getJSONObject(i);
                if (object.has("step")) {
                    JSONArray step = object.getJSONArray("step");
                    String textView = processTextUtils.loadStepData(step);
                    // The text is laid out to the display width minus 200 px; a 1080 px wide
                    // display gives 880.
                    processViewHoder.textFigure.setLinketext(textView, getAndroidWidth() - 200);
                }
                if (object.has("nodes"))
                {
                    JSONArray nodes = object.getJSONArray("nodes");
                    JSONArray kgnodes = new JSONArray();
                    for(int ii = 0 ; ii<nodes.length();ii++)
                    {
                        JSONObject singleNode = nodes.getJSONObject(ii);
                        if(singleNode.has("attribute"))
                        {
                            // A node with "attribute" must have "nodeType", and "kg" nodes must
                            // have "name" and "ruleUri" or "factUri". Otherwise a JSONException ends binding
                            // for this row and skips the lines below.
                            String type = singleNode.getJSONObject("attribute").getString("nodeType");
                            if("kg".equals(type))
                            {
                                JSONObject kgnode = new JSONObject();
                                kgnode.put("kg",singleNode.getString("name"));
                                JSONObject attr = singleNode.getJSONObject("attribute");
                                // ruleUri is preferred over factUri, the same order the canvas
                                // click handler uses.
                                kgnode.put("uri", attr.has("ruleUri") ? attr.getString("ruleUri") : attr.getString("factUri"));
                                kgnodes.put(kgnode);
                            }
                        }
                    }
                    // 按内容去重
                    List<String> list = new ArrayList<>();
                    List<JSONObject> list1 = new ArrayList<>();
                    for (int ii = 0; ii < kgnodes.length(); ii++) {
                        JSONObject jsonObject = kgnodes.getJSONObject(ii);
                        if (!list.contains(jsonObject.toString())) {
                            list.add(jsonObject.toString());
                            list1.add(jsonObject);
                        }
                    }
                    // Rebuilds the array from the kept objects, in the order they first appeared.
                    kgnodes = new JSONArray(list1);
                    // The heading and the nested list are shown only when at least one distinct
                    // item is left.
                    if (kgnodes.length() > 0) {
                        processViewHoder.relevancy_know_text.setVisibility(View.VISIBLE);
                        processViewHoder.relevancy_know_list.setVisibility(View.VISIBLE);
                        ReleVancyAdapter adapter = new ReleVancyAdapter(context, kgnodes);
                        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                        processViewHoder.relevancy_know_list.setLayoutManager(manager);
                        processViewHoder.relevancy_know_list.setAdapter(adapter);
                    } else {
                        processViewHoder.relevancy_know_text.setVisibility(View.GONE);
                        processViewHoder.relevancy_know_list.setVisibility(View.GONE);
                    }
                }
                // These rows never show an error cause section, whatever the entry holds.
                processViewHoder.error_cause_text.setVisibility(View.GONE);
                processViewHoder.error_cause_list.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return data.length();
        }
    }

    //ErrorCause适配器
    class ErrorCauseAdapterViewHolder extends RecyclerView.ViewHolder {
        /**
         * One holder shared by two row layouts. findViewById returns null for ids that a layout
         * lacks, so each adapter may only use the fields its own layout defines.
         */
        LaTexTextView error_cause;
        TextView error_know_text;
        RelativeLayout error_know_content;
        LaTexTextView error_know;
        LaTexTextView relevancy_text;

        public ErrorCauseAdapterViewHolder(View itemView) {
            super(itemView);
            error_cause = (LaTexTextView) itemView.findViewById(R.id.error_cause);
            error_know_text= (TextView) itemView.findViewById(R.id.error_know_text);
            error_know_content= (RelativeLayout) itemView.findViewById(R.id.error_know_content);
            error_know = (LaTexTextView) itemView.findViewById(R.id.error_know);
            relevancy_text = (LaTexTextView)itemView.findViewById(R.id.relevancy_text);
        }
    }

    /**
     * Holds a procedure row: the step text plus the related knowledge and error cause sections,
     * each with a heading and a nested list.
     */
    class processViewHoder extends RecyclerView.ViewHolder {
        LaTexTextView textFigure;
        RecyclerView error_cause_list, relevancy_know_list;
        TextView error_cause_text, relevancy_know_text;

        public processViewHoder(View itemView) {
            super(itemView);
            textFigure = (LaTexTextView) itemView.findViewById(R.id.textFigure);
            relevancy_know_text = (TextView) itemView.findViewById(R.id.relevancy_know_text);
            relevancy_know_list = (RecyclerView) itemView.findViewById(R.id.relevancy_know_list);
            error_cause_text = (TextView) itemView.findViewById(R.id.error_cause_text);
            error_cause_list = (RecyclerView) itemView.findViewById(R.id.error_cause_list);
        }
    }

    /**
     * 向函数库发送请求获得latex图片素材
     */
    public boolean androidCastLatexImg(JSONObject appJson) {
        // Changes the given object: it adds "cmd" before the request, and on success also "nodes"
        // from the reply. Returns true only for result code "200" with a "content.nodes" array. If
        // "content" or "nodes" is missing, it throws and returns false, with "cmd" already added.
        // drawAtlasApi runs it on a worker thread.
        boolean isSuc = false;
        try {
            // Added before wrapping, so the command travels inside the request body.
            appJson.put("cmd", "castToImg");
            JSONObject resultJson = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", appJson);
            String uri = "/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context);
            // A constructor never returns null, so the null check below never fails; the result
            // code test decides the outcome.
            resultJson = new JSONObject(HttpCommunication.postBody(uri, resultJson));
            if (resultJson != null && resultJson.has("resultcode") && "200".equals(resultJson.getString("resultcode"))) {
                JSONObject content = resultJson.getJSONObject("content");
                appJson.put("nodes", content.getJSONArray("nodes"));
                isSuc = true;
            } else {
                Log.e(TAG, "casttoimg错误");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuc;
    }

    //获取当前设备高度
    public int getAndroidHeight() {
        // Needs an attached activity. Display.getSize reports the app's usable display size in
        // pixels.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.y;
    }

    //获取当前设备宽度
    private int getAndroidWidth() {
        // Same lookup as the height method, but returns the x size; used for canvas and text
        // widths.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.x;
    }
}
