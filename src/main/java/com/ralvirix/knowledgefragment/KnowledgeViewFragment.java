/*
 * Builds the knowledge screen from the fragment arguments: it takes a session id, a user id and a
 * JSON text of knowledge nodes, parses the text into a JSONArray and shows it in a ListView
 * through KnowledeAdapter. onCreateView inflates the layout only once and runs initview only when
 * arguments exist. popupWindow logs a message and shows it as a short toast on the UI thread.
 */
package com.ralvirix.knowledgefragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.youth.banner.Banner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeViewFragment extends Fragment {
    private View view = null;
    private ViewTreeObserver vto = null;
    private RelativeLayout relaknowledge;
    private RelativeLayout knowledge;
    public KgCanvasView kgCanvasView;
    private RelativeLayout card_img;
    private RelativeLayout btn_video;

    public Integer kgCanvasWidth = 0;
    public Integer kgCanvasHeight = 0;
    private String clickTPNodeUri = "";
    public JSONObject nowClickNode = null;
    private RelativeLayout btn_practice;
    private RelativeLayout btn_knowledgecard;
    private ImageView withoutknow;
    Context context;
    public Map<Integer, String> videoUri = new LinkedHashMap<>();
    public Map<String, JSONArray> uriCourseMap = new HashMap<>();

    private String TAG = "KnowledgeViewFragment";
    String userId = "";
    String sessionid = "";
    JSONArray kgNodes = new JSONArray();
    JSONObject lesson = null;
    private RelativeLayout showKG;
    private TextView textlogin;
    private Banner banner;
    private ViewPager2 viewPager2;
    private ListView listview;
    private Bundle bundle;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            context = getContext();

            // The inflated view is kept in a field, so a later onCreateView reuses it instead of
            // inflating again.
            if (view == null) {
                view = inflater.inflate(R.layout.fragment_knowledge_view_new, container, false);
            }
            if (getArguments() != null) {
                bundle = getArguments();
                sessionid = bundle.getString("sessionid");
                userId = bundle.getString("userid");
                String know = bundle.getString("know");
                // An empty "know" string skips parsing and keeps the empty kgNodes array.
                if (!"".equals(know)){
                    kgNodes = new JSONArray(know);
                }
                // Runs only after view is inflated and kgNodes is set; without arguments the list
                // gets no adapter.
                initview();
            }
        } catch (JSONException e){
            // A parse error skips initview, and the view is still returned.
            e.printStackTrace();
        }
        return view;
    }

    private void initview() {
        listview = view.findViewById(R.id.listview);
        KnowledeAdapter knowledeAdapter = new KnowledeAdapter(context, kgNodes);
        listview.setAdapter(knowledeAdapter);
    }



    public void popupWindow(String msg){
        // Posting to the UI thread lets this be called from background threads; getActivity must
        // still be attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, msg);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Button gotologin;
    private Dialog dialog;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getId();
        }
    };

}
