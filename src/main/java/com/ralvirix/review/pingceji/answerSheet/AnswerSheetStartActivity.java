/*
 * Shows a screen that requests a fixed answer-sheet template from the server and then lets the
 * user launch an evaluation with it or open the template editor; it also holds a cascading
 * province, city and district picker whose row starts hidden. onCreate loads city.json into a
 * province array plus name-keyed city and district maps, binds the views, and fills the spinners,
 * preselecting an address passed in the Intent if there is one. It then starts the template
 * request on a background thread. Picking a province refills the cities, and the city refills the
 * districts; isFirstLoad stops the first round of selection callbacks from overwriting the preset.
 * The fetched template stays in answerSheetData until a click forwards it.
 */
package com.ralvirix.review.pingceji.answerSheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.LocalJsonResolutionUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.ViewPingCeJiActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerSheetStartActivity extends AppCompatActivity {

    private RelativeLayout launch_evaluation_data;
    private RelativeLayout launch_evaluation_nodata;
    private RelativeLayout begin_create;

    private LinearLayout left_view_data;
    private LinearLayout left_view_nodata;
    private TextView text_name;
    private RelativeLayout btn_back;

    private LinearLayout choose_line_layout;
    private Spinner spinner_sheng;
    private ArrayAdapter<String> provinceAdapter;
    private Spinner spinner_shi;
    private ArrayAdapter<String> cityAdapter;
    private Spinner spinner_qu;
    private ArrayAdapter<String> areaAdapter;


    private Context context;
    private JSONObject jsonObject;
    private String[] allProv;
    /**
     * Parts of the "address" extra split on single spaces, in province, city, district order; it
     * stays null unless both address and allAddress are non-empty.
     */
    private String[] allSpinList;
    /**
     * True until the city spinner's first selection callback; while it is set, the province
     * listener applies the preset city and district instead of resetting them.
     */
    private Boolean isFirstLoad=true;
    /**
     * Cleared at most once, by updateArea, when a three-part preset's district is not in the
     * district list; nothing else shown reads it.
     */
    private Boolean ifSetFirstAddress=true;
    /**
     * Province name to its city names, filled by initDatas; a province whose JSON has no "c" array
     * gets no entry.
     */
    private Map<String, String[]> cityMap = new HashMap<String, String[]>();
    /**
     * City name to its district names. It is keyed by city name alone, so when two provinces list
     * a city of the same name, the later one's districts replace the earlier.
     */
    private Map<String, String[]> areaMap = new HashMap<String, String[]>();
    private String provinceName;
    private String areaName;
    private String address;
    private String allAddress;

    /**
     * Name shown on screen after a successful fetch and passed to both next activities; the
     * server's own template name is not used for either.
     */
    private String templatename = "19-20-青海-西宁-城东-希望小学-七年级下-期末";
    /**
     * Template content from the last successful fetch, minus its image keys; it stays null until
     * getUserAnswerSheet1 succeeds.
     */
    private JSONObject answerSheetData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_sheet_start);
        context=this;
        
        // The order matters: initDatas reads the parsed JSON, setSpinnerData needs both allProv
        // and the bound spinners, and the fetch callback writes to views that initview binds.
        initJsonData();
        initDatas();
        initview();
        setSpinnerData();
        ActivityCollector.addActivity(this);
        getUserAnswerSheet1();
    }

    public void initview() {
        launch_evaluation_data = (RelativeLayout) findViewById(R.id.launch_evaluation_data);
        launch_evaluation_nodata = (RelativeLayout) findViewById(R.id.launch_evaluation_nodata);
        begin_create = (RelativeLayout) findViewById(R.id.begin_create);

        left_view_data = (LinearLayout) findViewById(R.id.left_view_data);
        left_view_nodata = (LinearLayout) findViewById(R.id.left_view_nodata);
        text_name = (TextView) findViewById(R.id.text_name);
        btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        choose_line_layout = (LinearLayout) findViewById(R.id.choose_line_layout);
        // The province, city and district row starts hidden, although its spinners are still
        // filled below.
        choose_line_layout.setVisibility(View.GONE);
        spinner_sheng = (Spinner) findViewById(R.id.spinner_sheng);
        spinner_shi = (Spinner) findViewById(R.id.spinner_shi);
        spinner_qu = (Spinner) findViewById(R.id.spinner_qu);

        launch_evaluation_nodata.setOnClickListener(onClickListener);
        launch_evaluation_data.setOnClickListener(onClickListener);
        begin_create.setOnClickListener(onClickListener);
        btn_back.setOnClickListener(onClickListener);
    }

    /**
     * 设置省市区下拉选框的数据
     */
    private void setSpinnerData() {
        // Both extras must be non-empty for any preset to apply; the same four-part check is
        // repeated everywhere allSpinList is read, so it is never touched while null.
        address=getIntent().getStringExtra("address");
        allAddress=getIntent().getStringExtra("allAddress");
        if(address!=null && !address.equals("") && allAddress!=null && !allAddress.equals("")){
            allSpinList=address.split(" ");
        }

        // Falls back to the first province when there is no preset or its first word matches no
        // province. For example, with address "A B C" and allProv {"X","A"}, initProv becomes 1.
        int initProv=0;
        provinceAdapter = new ArrayAdapter<String>(AnswerSheetStartActivity.this, android.R.layout.simple_spinner_item);
        for (int i = 0; i < allProv.length; i++) {
            if(address!=null && !address.equals("") && allAddress!=null && !allAddress.equals("")){
                if(allSpinList.length>0 && allSpinList[0].equals(allProv[i])){
                    initProv=i;
                }
            }
            provinceAdapter.add(allProv[i]);
        }
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sheng.setAdapter(provinceAdapter);
        // Set before setListener attaches the listeners. The listener still receives the spinner's
        // first selection callback, which is what fills the empty city and district adapters
        // created below.
        spinner_sheng.setSelection(initProv);

        cityAdapter = new ArrayAdapter<String>(AnswerSheetStartActivity.this, android.R.layout.simple_spinner_item);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_shi.setAdapter(cityAdapter);
        areaAdapter = new ArrayAdapter<String>(AnswerSheetStartActivity.this, android.R.layout.simple_spinner_item);
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_qu.setAdapter(areaAdapter);
        setListener();
    }
    /**下拉选框选择事件*/
    private void setListener() {
        spinner_sheng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Appending "" turns the selected item into a String; a null item becomes the text
                // "null".
                provinceName=parent.getSelectedItem()+"";
                if(isFirstLoad){
                    // Two words preset only the city; three or more also preset the district, and
                    // any words after the third are ignored. After the first load, every province
                    // change resets the lists to the first city.
                    if(address!=null && !address.equals("") && allAddress!=null && !allAddress.equals("") && allSpinList.length>1 && allSpinList.length<3){
                        updateCityAndArea(provinceName,allSpinList[1],null);
                    }else if(address!=null && !address.equals("") && allAddress!=null && !allAddress.equals("") && allSpinList.length>=3){
                        updateCityAndArea(provinceName,allSpinList[1],allSpinList[2]);
                    }else{
                        updateCityAndArea(provinceName,null,null);
                    }
                }else{
                    updateCityAndArea(provinceName, null, null);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_shi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // During the first load this skips updateArea, so the district chosen by
                // updateCityAndArea is kept; isFirstLoad is then cleared, and later city picks
                // show that city's districts from the first one.
                if (!isFirstLoad) {
                    updateArea(parent.getSelectedItem()+"",null);
                }else if(address!=null && !address.equals("") && allAddress!=null && !allAddress.equals("")){
                    if(allSpinList.length>2){
                    }
                }
                isFirstLoad=false;
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner_qu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only records the choice; no shown code reads areaName.
                areaName=parent.getSelectedItem()+"";

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    /**
     * Refills the city adapter for the given province and cascades into updateArea. It expects a
     * cityMap entry with at least one city, since it reads cities.length and cities[0]. For
     * example, if myCity "B" is the third city, initcity is 2 and districts are looked up for "B".
     */
    private void updateCityAndArea(Object value,Object myCity,Object myArea) {
        String[] cities = cityMap.get(value);
        cityAdapter.clear();
        int initcity=0;
        for (int i = 0; i < cities.length; i++) {
            if(myCity!=null && myCity.toString().equals(cities[i])){
                initcity=i;
            }
            cityAdapter.add(cities[i]);
        }
        cityAdapter.notifyDataSetChanged();
        if(myCity==null){
            updateArea(cities[0],null);
        }else{
            // When myCity is not in the list, the selection stays at index 0, but updateArea below
            // is still called with myCity itself.
            spinner_shi.setSelection(initcity);
            updateArea(myCity,myArea);
        }
    }

    /**
     * Refills the district adapter for a city name and selects myArea if it is listed, otherwise
     * the first district. For a city with no areaMap entry (no "a" array in the JSON), the adapter
     * is left empty and no selection is made.
     */
    private void updateArea(Object value,Object myArea) {
        String[] areas = areaMap.get(value);
        areaAdapter.clear();
        boolean stuc=false;
        if (areas !=null){
            int initarea=0;
            for (int i = 0; i < areas.length; i++) {
                // stuc records whether the requested district was found; with no match, initarea
                // stays 0.
                if(myArea!=null && myArea.toString().equals(areas[i])){
                    stuc=true;
                    initarea=i;
                }
                areaAdapter.add(areas[i]);
            }
            areaAdapter.notifyDataSetChanged();
            spinner_qu.setSelection(initarea);
        }
        if(stuc==false){
            if(ifSetFirstAddress){
                if(address!=null && !address.equals("") && allAddress!=null && !allAddress.equals("") && allSpinList.length==3){
                    ifSetFirstAddress=false;
                }
            }
        }
    }
    /**处理城市数据*/
    private void initDatas() {
        try {
            // Expected shape: {"citylist":[{"p":province,"c":[{"n":city,"a":[{"s":district}]}]}]}.
            // A JSONException partway through ends the whole loop, so later allProv slots stay
            // null and their maps stay unfilled.
            JSONArray jsonArray = jsonObject.getJSONArray("citylist");
            allProv=new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonP = jsonArray.getJSONObject(i);// 每个省的json对象
                String province = jsonP.getString("p");// 省名字
                allProv[i]=province;

                JSONArray jsonCs = null;
                try {
                    jsonCs = jsonP.getJSONArray("c");
                } catch (Exception e1) {
                    // The province is still in allProv but gets no cityMap entry, so selecting it
                    // gives updateCityAndArea a null array.
                    continue;
                }
                String[] mCitiesDatas = new String[jsonCs.length()];
                for (int j = 0; j < jsonCs.length(); j++) {
                    JSONObject jsonCity = jsonCs.getJSONObject(j);
                    String city = jsonCity.getString("n");// 市名字
                    mCitiesDatas[j] = city;
                    JSONArray jsonAreas = null;
                    try {
                        jsonAreas = jsonCity.getJSONArray("a");
                    } catch (Exception e) {
                        // The city keeps its place in the city list but has no districts in
                        // areaMap.
                        continue;
                    }

                    String[] mAreasDatas = new String[jsonAreas.length()];// 当前市的所有区
                    for (int k = 0; k < jsonAreas.length(); k++) {
                        String area = jsonAreas.getJSONObject(k).getString("s");// 区域的名称
                        mAreasDatas[k] = area;
                    }
                    areaMap.put(city, mAreasDatas);
                }

                cityMap.put(province, mCitiesDatas);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The parsed tree is dropped once the names are in allProv and the maps; no other shown
        // code reads jsonObject.
        jsonObject = null;
    }
    private void initJsonData() {// 解析省市区的json数据
        try {
            // Any read or parse failure is only logged and leaves jsonObject null; initDatas runs
            // next and reads it without a null check.
            String json = LocalJsonResolutionUtils.getJson(context, "city.json");// 获取本地城市文件.json
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks the add-value API for the user's answer-sheet list and, on a "200" result, shows
     * content.name and keeps content.data as answerSheetData. The request is built on a new
     * thread, and the result is handled in the HTTP callback.
     */
    private void getUserAnswerSheet() {
        // Read on the calling thread and captured for the worker thread; userId must be present,
        // or the request is never sent.
        final JSONObject userInfo = UserCommon.getUserInfo(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("run: ", userInfo.toString());
                    String userid = userInfo.getString("userId");
                    JSONObject content = new JSONObject();
                    content.put("userid", userid);
                    content.put("type", "getListAnswerSheet");
                    content.put("cmd", "userInfo");
                    String url="/app/mathAppCenterApi?userid="+UserCommon.getUserId(context);
                    HttpCommunication.postBody(url, MathMsgHeadUtils.createAppMsg("GeneralAddvalue", content).toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("网络拥挤，请稍后在试");
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // string() reads and consumes the whole body, so the body can only be
                            // read once.
                            String msgStr = response.body().string();
                            Log.e("onResponse: ", msgStr);
                            JSONObject resultJson = null;
                            try {
                                resultJson = new JSONObject(msgStr);
                                // Only a "resultcode" of exactly "200" counts as success; a
                                // missing code, another code, or a parse error all show the same
                                // busy-network toast.
                                if (resultJson.has("resultcode") && "200".equals(resultJson.getString("resultcode"))) {
                                    JSONObject content = resultJson.getJSONObject("content");
                                    final String name = content.getString("name");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            text_name.setText(name);
                                            left_view_data.setVisibility(View.VISIBLE);
                                            left_view_nodata.setVisibility(View.GONE);
                                        }
                                    });
                                    // Assigned on the callback thread after the UI update has been
                                    // queued, so answerSheetData may be set slightly after the
                                    // data panel appears.
                                    answerSheetData = content.getJSONObject("data");
                                } else {
                                    popupWindow("网络拥挤，请稍后在试");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            left_view_data.setVisibility(View.GONE);
                                            left_view_nodata.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                popupWindow("网络拥挤，请稍后在试");
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Posts a "selectvisiontemplate" command with a fixed template name to the interactor API and,
     * on success, switches the left panel to its data state and stores the trimmed template.
     * Failure of any kind shows a toast, and any result other than "200" shows the no-data panel.
     */
    public void getUserAnswerSheet1() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject content = new JSONObject();
                    content.put("templatename", "19-20_temp_2_4_4_7U_1");
                    content.put("cmd", "selectvisiontemplate");
                    String url="/app/mathPresentInteractorApi?userid="+ UserCommon.getUserId(context);
                    HttpCommunication.postBody(url, MathMsgHeadUtils.createAppMsg("CorrectExercise", content).toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("网络拥挤，请稍后在试");
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            String msgStr = response.body().string();
                            Log.e("onResponse: ", msgStr);
                            JSONObject resultJson = null;
                            try {
                                resultJson = new JSONObject(msgStr);
                                if (resultJson.has("resultcode") && "200".equals(resultJson.getString("resultcode"))) {
                                    JSONObject content = resultJson.getJSONObject("content");
                                    // The value is discarded, but getString throws if
                                    // "templatename" is missing, which sends the response to the
                                    // catch block and its toast.
                                    content.getString("templatename");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            text_name.setText(templatename);
                                            left_view_data.setVisibility(View.VISIBLE);
                                            left_view_nodata.setVisibility(View.GONE);
                                        }
                                    });
                                    // These two keys are removed because answerSheetData is later
                                    // sent as a single Intent extra string.
                                    content.remove("patternimages");
                                    content.remove("stemimages");
                                    answerSheetData = content;
                                } else {
                                    popupWindow("网络拥挤，请稍后在试");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            left_view_data.setVisibility(View.GONE);
                                            left_view_nodata.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                popupWindow("网络拥挤，请稍后在试");
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Handles all four click targets registered in initview by comparing view IDs.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.launch_evaluation_nodata) {
                popupWindow("请创建答题卡模板");
            } else if (id == R.id.launch_evaluation_data) {
                Intent intent = new Intent(context, ViewPingCeJiActivity.class);
                intent.putExtra("gotoType", "answerSheet");
                // Relies on a successful fetch having set answerSheetData; the data panel only
                // becomes visible on that success path.
                intent.putExtra("data", answerSheetData.toString());
                intent.putExtra("templatename", templatename);
                context.startActivity(intent);
            } else if (id == R.id.btn_back) {
                finish();
            } else if (id == R.id.begin_create) {
                //创建答题卡模板
                Intent intent1 = new Intent(context, AnswerSheetActivity.class);
                // The editor gets only the name; no template data is passed.
                intent1.putExtra("templatename", templatename);
                context.startActivity(intent1);
            }
        }
    };

    /**
     * Posts a short, centred toast to the UI thread, so the network callbacks can call it directly
     * from their own threads.
     */
    public void popupWindow(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
