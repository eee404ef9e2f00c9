/*
 * Shows a process diagram supplied as a JSON string in the fragment's "data" argument.
 * onCreateView finds the atlas container before loadData runs, because the later drawing step adds
 * its view to that container. loadData parses the argument and passes the first entry of its
 * "procedures" array to drawAtlasApi. drawAtlasApi posts that entry to the server on a background
 * thread, which writes the returned "nodes" into the same object. On the UI thread it then builds
 * a JtCanvasViewP sized from that object and puts it in the container in place of any earlier one.
 */
package com.ralvirix.processviewfragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.processviewfragment.graph.JtCanvasViewP;
import com.ralvirix.processviewfragment.utils.ProcessTextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluatProcessViewFragment extends Fragment {

    /**
     * Key that newInstance(String) writes and onCreate reads back into mParam; loadData reads a
     * separate "data" key.
     */
    private static final String ARG_PARAM = "param";
    private JtCanvasViewP jtCanvasView = null;
    private View view = null;
    private RelativeLayout atlas;
    private Bundle bundle;
    /**
     * Holds the whole parsed "data" argument; drawAtlasApi's parameter of the same name is only
     * one procedure from it.
     */
    private JSONObject processJson;
    private ProcessTextUtils processTextUtils;
    Context context;
    private String mParam;

    public static EvaluatProcessViewFragment newInstance() {
        Bundle arguments = new Bundle();
        EvaluatProcessViewFragment fragment = new EvaluatProcessViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static EvaluatProcessViewFragment newInstance(String param1) {
        Bundle arguments = new Bundle();
        EvaluatProcessViewFragment fragment = new EvaluatProcessViewFragment();
        arguments.putString(ARG_PARAM, param1);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam = getArguments().getString(ARG_PARAM);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a second onCreateView call reuses it and reloads and
        // redraws into the same container.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_process_new, container, false);
        }
        context = getContext();
        processTextUtils = new ProcessTextUtils();
        initview();
        loadData();
        return view;
    }

    private void loadData() {
        if(getArguments()!=null){
            bundle = getArguments();
            String data = bundle.getString("data");
            try {
                processJson = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Only the first procedure is drawn; position 0 is fixed here.
            this.initProcess(0);
        }

    }

    private void initProcess(int position){

        try {
            // Skips drawing when "procedures" is absent or empty; an index beyond the array throws
            // JSONException, which the catch below logs.
            if(processJson.has("procedures")&&processJson.getJSONArray("procedures")!=null&&processJson.getJSONArray("procedures").length()>0){
                drawAtlasApi((JSONObject)processJson.getJSONArray("procedures").get(position));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
             }

    public void initview(){
        atlas = view.findViewById(R.id.atlas);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getId();
        }
    };

    /**
     * Runs the synchronous server request on a new thread, then does all view changes on the UI
     * thread.
     */
    private void drawAtlasApi(JSONObject processJson){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns true only after the reply's "nodes" have been stored in processJson,
                    // so the size and canvas below see the server data.
                    boolean result = androidCastLatexImg(processJson);
                    if(!result){
                        Log.e("ProcessViewFragment","绘制图谱错误");
                    }else {
                        Log.e("ProcessViewFragment","绘制图谱开始");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment can be detached while the request runs; this stops
                                // view work once getActivity() returns null.
                                if (getActivity() == null) return;

                                int width = getAndroidWidth();
                                // The height depends on the screen width and the updated JSON, so
                                // the canvas scales with the device.
                                int height = processTextUtils.getJtCanvasHeight(processJson,width);

                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                                // -1 is RelativeLayout.TRUE, enabling the rule.
                                params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
                                jtCanvasView = new JtCanvasViewP(getContext(), processJson,width,height);
                                // Clears any earlier canvas so a redraw replaces it rather than
                                // stacking a second one.
                                atlas.removeAllViews();
                                atlas.addView(jtCanvasView,params);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 方法名：androidCastLatexImg
     * 说       明：将json数据结构内的公式作为图片解析，并且存入json数组
     * 返       回：boolean
     */
    public boolean androidCastLatexImg(JSONObject srcJson) {

        try {
            // Adds the command to the caller's object itself; the key stays there after the call
            // whether or not it succeeds.
            srcJson.put("cmd", "castToImg");
            JSONObject conf = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", srcJson);
            String response = HttpCommunication.postBody("/app/mathAppCenterApi", conf);
            JSONObject resultjson = new JSONObject(response);


            // Success requires a "resultcode" of "200". Any other code, or a missing one, returns
            // false without changing "nodes".
            if (resultjson.has("resultcode") && "200".equals(resultjson.getString("resultcode"))) {
                JSONObject content = resultjson.getJSONObject("content");
                JSONArray resultArray = content.getJSONArray("nodes");
                // Replaces any "nodes" value already in the object with the server's array.
                srcJson.put("nodes", resultArray);
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 方法名：getAndroidWidth
     * 说       明：获取屏幕宽度
     * 返       回：int
     */

    private int getAndroidWidth(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width in pixels of the display area reported by getSize, used as the canvas width.
        return size.x;
    }



}
