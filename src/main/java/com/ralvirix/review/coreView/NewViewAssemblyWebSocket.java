/*
 * Shows the grading result for photographed math work. Live runs send a layout over a websocket
 * and handle recognition, correction and solution-process messages in onMessageEvent. History and
 * error-book entries, chosen by the Intent's mark extra, are fetched over HTTP instead. Results
 * are stored per global section index in allAppJson and allProcessJson. makeOnesPageData copies
 * them into thisAppJson and thisProcessJson, keyed by the question's index on the current page,
 * through the thisPage map from makeLayoutTopic. page_number and question_number select what the
 * panels draw, and a heartbeat counter with a watchdog thread decides when a silent connection is
 * given up.
 */
package com.ralvirix.review.coreView;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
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
import com.ralvirix.processviewfragment.ProcessViewFragment;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.MainAtlasActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.coreFragment.NewIdentifyPicFragment;
import com.ralvirix.review.coreView.coreFragment.NewIdentifyTextFragment;
import com.ralvirix.review.coreView.coreFragment.NewProcessFragment;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.error.ErrorBookActivity;
import com.ralvirix.review.history.HistoryActivity;
import com.ralvirix.review.selfStart.CrashHandler;
import com.ralvirix.review.user.prepare.method.PrepareHListAdapter;
import com.bumptech.glide.Glide;
import com.tendcloud.tenddata.TalkingDataSDK;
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

/**
 * 批改结果展示页面：通过websocket接收识别、批改与解题过程数据并展示
 */
public class NewViewAssemblyWebSocket extends AppCompatActivity
        implements SendMessageCommunitor, View.OnClickListener {

    /**
     * Assigned only when a run finishes: the history path stores drawOKERROR as text, and the live
     * path stores the summary array built by makeAllAppJson.
     */
    String warning_text = "";// 预警文字
    /**
     * Shared helper for the live run: it sends the first recognition request, reports whether the
     * socket was told to finish, reduces the tourist count and prepares the first cropped image.
     */
    final ViewMethod viewMethod = new ViewMethod();
    /**
     * Starts true. While true, getAppMap and getProcessMap keep the first result stored for a
     * section instead of overwriting it, and correctSendReq flips correctType before each resend.
     * errorDialogShow shows the circling overlay only when this is false.
     */
    boolean correctAgain = true;
    /**
     * Selects the re-correction branches: makeLayoutTopic then fills correct_question_number_all,
     * the suitejson handler walks sections with makeGuideJson, and hlist lets any question be
     * opened without a history fetch.
     */
    boolean correctAgain2 = false;// 第一次进入页面 默认为false
    View warndialog;//预警面板
    private RelativeLayout warning;

    private boolean keyboard = false;//控制公式键盘的显隐
    String userId;
    /**
     * Set once a run has ended, by a finish message or by a heartbeat timeout; while set, a late
     * send-failure event no longer opens a dialog.
     */
    boolean isfinish = false;
    /**
     * Filled asynchronously by getTouristNum and read by showBackDialog. It stays 0 until the
     * response arrives and for non-tourists.
     */
    int touristNum;
    /**
     * Lets only the first reconnect event start a watchdog thread. It is also cleared when a
     * complete suitejson arrives, so later reconnects after a full result show no timeout dialog.
     */
    private boolean reconnection = true;
    private Dialog dialog;
    /**
     * True whenever the Intent carries a mark extra. In that mode onCreate opens no websocket, and
     * several handlers read page data from history stores instead of live messages.
     */
    private boolean history_mark = false;//Intent是否携带标记
    /**
     * Heartbeat counter. Each connected heartbeat adds one, any JSON message resets it to 0,
     * reaching 36 ends the run, and -1 turns counting off after a finish or an error reply.
     */
    private int sign_connection = 1;//心跳检测websocket连接状态
    /**
     * Platform fragment manager captured at construction and handed to InitFragment for the four
     * panels; gotoPhoto clears it before leaving.
     */
    private FragmentManager fragmentManager = getFragmentManager();// 管理fragment
    private final InitFragment initFragment = new InitFragment();
    final WholePageFragment wholePageView = new WholePageFragment();
    final ProcessViewFragment processView = new ProcessViewFragment();
    final IdentifyFragment identifyView = new IdentifyFragment();
    private final GeometryFragment geometryFragment = new GeometryFragment();
    /**
     * Points at the most recently created instance; the exit button passes it to
     * ActivityUtils.exit.
     */
    public static Activity viewactivity;
    Context context;

    /**
     * Replaced each time a drawing method runs, so it holds only the helper from the last draw.
     */
    DrawCorrectResult drawCorrectResult = null;// 切割画错后圈选对错结果

    // 1.传递给程序包的数据
    public static volatile SocketCommunication socketCommunication;//全局变量便于管理websocket Api
    /**
     * Starts empty and is overwritten from the socket's uuid in correctSendReq, from any message
     * carrying sessionid, and from the Intent in history mode.
     */
    String sessionid = "";// 会话id
    /**
     * Static copy of the suitesessionid extra, set when a history or error-book entry is opened.
     */
    public static String uuid;
    /**
     * Filled from the first element of the server's originalimgpath array, or from an Intent extra
     * in history modes. correctSendReq writes it back into layoutJson before resending.
     */
    String originalImg = "";// 原图路径
    /**
     * Despite its name, in the paths shown it holds a Base64 image string: the full image of the
     * current page that cropping and the whole-page drawing start from.
     */
    String initial_imagePath = "";
    /**
     * Index of the shown question within the current page. It is a key of thisAppJson, and through
     * thisPage it maps to a key of allAppJson.
     */
    int question_number = 0;// 当前题号
    /**
     * Question count of the current page. makeLayoutTopic sets it on a first run, and page
     * switches and the error-book load set it from the page's sections; it bounds the per-question
     * loops.
     */
    int question_number_all = 1;// 所有题目数量
    /**
     * Counterpart of question_number_all for the re-correction branch of makeLayoutTopic;
     * onMessageEvent and errorMessage use it as the loop bound when correctAgain2 or correctAgain
     * selects that branch.
     */
    private int correct_question_number_all = 1;// 所有题目数量 再次批改
    /**
     * Index of the image shown in multi-image mode; it selects the suites entry of layoutJson, the
     * imageList entry and the errorStore page.
     */
    int page_number = 0;// 切换第几页作批改并显示
    /**
     * Sent as correcttype in the resend request. The header text follows it: correctImportantStep
     * shows one title, correctAnswer the other.
     */
    String correctType = "correctAnswer";// 默认执行详细批改
    /**
     * Independent copy of the current page's sections array, made by reparsing its text in
     * makeLayoutTopic, so edits here do not touch layoutJson.
     */
    JSONArray layout_topics = null;//所有主题,读取当前题目layout解析后的信息
    ClipboardManager cm = null;// 系统剪切板

    // websocket message 数据
    JSONObject cutimagepath = new JSONObject();//切割到的图片
    /**
     * Marks sections whose layout has arrived. showProcess tests only containsKey, so the null
     * values disPoseMapData inserts count the same as true.
     */
    Map<Integer, Boolean> layoutFinishMap = new HashMap<>();
    /**
     * Correction result per global section index (string key). put with a null value removes a
     * key, so removed sections read as missing to has().
     */
    JSONObject allAppJson = new JSONObject();// 选择应用传送的参数
    /**
     * Solution process (the solveprocedure object) per global section index. An empty object
     * stands for a section that has no process.
     */
    JSONObject allProcessJson = new JSONObject();
    /**
     * Correction data of the current page keyed by local question index; in single-image mode it
     * is the same object as allAppJson.
     */
    JSONObject thisAppJson = new JSONObject();// 当前页批改数据
    /**
     * Process data of the current page keyed by local question index; in single-image mode it is
     * the same object as allProcessJson.
     */
    JSONObject thisProcessJson = new JSONObject();// 当前页解题数据
    JSONArray adderrorList = new JSONArray();

    /**
     * Message shown for a section index, or null when none. A non-null entry swaps the re-correct
     * button for the retake-photo button.
     */
    private Map<Integer, String> error_msg = new HashMap<>();
    /**
     * Stem guide data placed at each section's index. Because JSONArray.put(index, value) pads
     * missing earlier slots with null, gaps read as null.
     */
    JSONArray stemProcedureJson = new JSONArray();// 获取题干底层数据 页面同 history_again_correct
    /**
     * Holds sectionloc and sectionindex of the error-book entry; makeAppJson builds the correction
     * object from them.
     */
    JSONObject history_again_correct = new JSONObject();// 历史记录重新批改数据
    /**
     * Per-section results placed at each sectionindex. makedrawOKERROR draws them on the whole
     * image in history mode.
     */
    JSONArray drawOKERROR = new JSONArray();// 历史记录重新批改画对错
    /**
     * Layout for all pages under the suites array. It comes from the first layoutjson message or a
     * fetched record, and correctSendReq edits and resends it.
     */
    JSONObject layoutJson = new JSONObject();//切割版面
    /**
     * Base64 text of every cropped image from the camera. Any non-empty value, a single image
     * included, switches on the per-page logic keyed by page_number.
     */
    JSONArray imageList = new JSONArray();// 图片集

    // 错题本标签
    String mastery = "较差";
    String knowledgemodule = "综合";
    String errorreason = "不限";
    String errorsource = "不限";

    /**
     * 公用的触摸监听
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
            }
            return false;
        }
    };
    /**
     * 公用的点击事件监听
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Runs the warning panel's own click case, which hides that panel.
                case R.id.warnback:
                    warning.callOnClick();
                    break;
                case R.id.more_correct_back:
                    more_correct_dialog.setVisibility(View.GONE);
                    break;
                case R.id.back:
                    showBackDialog();
                    break;
                case R.id.error_book: //加入错题荟
                case R.id.gotoError:
                    // errorStore stays empty until makeLayoutTopic has seen a layout, so clicks
                    // that come earlier do nothing.
                    if (errorStore == null || errorStore.size() == 0) {
                        return;
                    }

                    // The selected state of error_book means the current question is already in
                    // the error book; clicking a selected button sends a remove request instead.
                    if (!error_book.isSelected()) {
                        // 提交错题信息
                        popupWindow("添加中...");
                        try {
                            JSONObject obj = new JSONObject();
                            //回显页面 suitejson没有
                            if (history_mark) {
                                obj.put("imgpath", layoutJson.get("originalimgpath"));
                            } else {
                                obj.put("imgpath", layoutJson.get("originalimgpath"));
                            }

                            obj.put("sectionindex", question_number);
                            obj.put("cmd", "wrongBook");
                            obj.put("type", "add");
                            JSONObject allAppJsoncopy;
                            // With no results at all the empty allAppJson is used directly, so
                            // none of the has() checks below match. Otherwise the lookup uses
                            // question_number as the key, and a missing key throws here, is caught
                            // below and sends nothing.
                            if (allAppJson.length() == 0) {
                                allAppJsoncopy = allAppJson;
                            } else {
                                allAppJsoncopy = allAppJson.getJSONObject(String.valueOf(question_number));
                            }

                            // A recognised question carries its own sectionloc. Otherwise the
                            // location comes from the layout: first sections[q].sectionloc, then
                            // column_respond[q].respondloc, then pictures[q].respondloc, each
                            // tried only while the previous array has nothing at index 0. For
                            // example, an empty sectionloc [] makes isNull(0) true, so
                            // column_respond is tried next.
                            if (allAppJsoncopy.has("appirecognize")) {//先判断有无识别信息，无则采取高考切割题目
                                obj.put("sectionloc", allAppJsoncopy.get("sectionloc"));
                            } else {
                                if (layoutJson.has("suites")) {
                                    JSONArray layoutTopic = new JSONArray();
                                    if (history_mark) {
                                        layoutTopic = layoutJson.getJSONArray("suites");
                                    } else {
                                        if (imageList.length() > 0) {
                                            // try2GetLayoutJson returns either the whole suites
                                            // array or an empty one. An empty result makes the
                                            // getJSONObject(page_number) call below throw, and the
                                            // outer catch then skips the request.
                                            layoutTopic = try2GetLayoutJson(layoutJson.getJSONArray("suites"), page_number, imageList.length());
                                        } else {
                                            layoutTopic = layoutJson.getJSONArray("suites");
                                        }
                                    }


                                    if (layoutTopic.getJSONObject(page_number).has("sections") || layoutTopic.optJSONObject(page_number).has("column_respond") || layoutTopic.optJSONObject(page_number).has("pictures")) {
                                        JSONArray jsonSecLocArray = new JSONArray();
                                        if (layoutTopic.getJSONObject(page_number).has("sections")) {
                                            jsonSecLocArray = layoutTopic
                                                    .getJSONObject(page_number)
                                                    .getJSONArray("sections")
                                                    .getJSONObject(question_number)
                                                    .getJSONArray("sectionloc");
                                        }

                                        if (jsonSecLocArray.isNull(0)) {
                                            if (layoutTopic.getJSONObject(page_number).has("column_respond")) {
                                                if (layoutTopic.optJSONObject(page_number).optJSONArray("column_respond") != null
                                                        && layoutTopic.optJSONObject(page_number).optJSONArray("column_respond").length() > question_number) {
                                                    jsonSecLocArray = layoutTopic
                                                            .optJSONObject(page_number)
                                                            .optJSONArray("column_respond")
                                                            .optJSONObject(question_number)
                                                            .getJSONArray("respondloc");
                                                }
                                            }
                                            if (jsonSecLocArray.isNull(0)) {
                                                if (layoutTopic.getJSONObject(page_number).has("pictures")) {
                                                    if (layoutTopic.optJSONObject(page_number).optJSONArray("pictures") != null
                                                            && layoutTopic.optJSONObject(page_number).optJSONArray("pictures").length() > question_number) {
                                                        jsonSecLocArray = layoutTopic
                                                                .optJSONObject(page_number)
                                                                .optJSONArray("pictures")
                                                                .optJSONObject(question_number)
                                                                .getJSONArray("respondloc");
                                                    }
                                                }
                                                // 没有位置信息
                                            }
                                        }
                                        obj.put("sectionloc", jsonSecLocArray);
                                    } else {
                                        obj.put("sectionloc", new JSONArray());
                                    }
                                } else {
                                    obj.put("sectionloc", new JSONArray());
                                }
                            }

                            // The semantic key falls back to sectionkey and is always sent under
                            // the name semantickey.
                            if (allAppJsoncopy.has("semantickey")) {
                                obj.put("semantickey", allAppJsoncopy.getJSONObject("semantickey"));
                            } else if (allAppJsoncopy.has("sectionkey")) {
                                obj.put("semantickey", allAppJsoncopy.getJSONObject("sectionkey"));
                            }
                            if (allAppJsoncopy.has("hashkey")) {
                                obj.put("hashkey", allAppJsoncopy.getJSONObject("hashkey"));
                            }
                            if (allAppJsoncopy.has("sectionerrorcontext")) {
                                obj.put("sectionerrorcontext", allAppJsoncopy.getJSONObject("sectionerrorcontext"));
                            }
                            if (allAppJsoncopy.has("answerresult")) {
                                obj.put("answerresult", allAppJsoncopy.getJSONObject("answerresult"));
                            }
                            if (allAppJsoncopy.has("userstepresult")) {
                                obj.put("userstepresult", allAppJsoncopy.getJSONObject("userstepresult"));
                            }
                            // The record id comes from the Intent and is null when the page was
                            // not opened with one.
                            obj.put("id", getIntent().getStringExtra("id"));
                            obj.put("state", 0);
                            obj.put("errorbelong", mastery);
                            obj.put("errorsource", errorsource);

                            obj.put("errorreason", errorreason);
                            obj.put("knowledgemodule", knowledgemodule);
                            obj.put("moduleversion", "");
                            obj.put("categorystr", "");

                            JSONObject req = new JSONObject();
                            // 里面设置的是要获取的所有信息
                            obj.put("req", req);
                            // 创建http请求实体
                            HttpCommunication.postBody("/app/mathAppCenterApi", obj.toString(), new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    errorDialogShow("数据库异常，请重试");
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // The response body can be read only once, so it is kept as a
                                    // string before parsing.
                                    String res = response.body().string();
                                    JSONArray jsonObject;
                                    try {
                                        jsonObject = new JSONArray(res);
                                        // {"resultCode":"200","content":{"cmd":
                                        // "","errcode":0,"errmsg":"","id":1650},"sessionId":""}
                                        if (jsonObject.getJSONObject(0).getInt("resultcode") == 200) {
                                            // 添加到已选
                                            popupWindow("添加成功");
                                            error_book.setSelected(true);
                                            // In history mode the question is marked only when the
                                            // returned content array is non-empty, and it goes
                                            // under page 0 when no page map exists. showProcess
                                            // and page switches later compare this stored text to
                                            // restore the button state.
                                            if (history_mark) {
                                                //返回已圈选题目
                                                int questionIndex = question_number;

                                                if (jsonObject.getJSONObject(0).getJSONArray("content").length() > 0) {
                                                    if (thisPage != null && thisPage.size() > 0) {
                                                        errorStore.get(page_number).put(questionIndex, "添加成功");
                                                    } else {
                                                        errorStore.get(0).put(questionIndex, "添加成功");
                                                    }
                                                }
                                            } else {
                                                errorStore.get(page_number).put(question_number, "添加成功");
                                            }
                                        } else {
                                            popupWindow("添加失败,请重新添加");
                                        }
                                    } catch (JSONException e) {
                                        popupWindow("添加失败,请重新添加");
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {
                        // 移除错题信息
                        popupWindow("移除中...");
                        try {
                            JSONObject obj = new JSONObject();

                            // Removal needs only the image, question index and record id; no tags
                            // or results are sent.
                            if (history_mark) {
                                obj.put("imgpath", layoutJson.get("originalimgpath"));
                            } else {
                                obj.put("imgpath", layoutJson.get("originalimgpath"));
                            }

                            obj.put("sectionindex", question_number);
                            obj.put("cmd", "wrongBook");
                            obj.put("type", "remove");
                            obj.put("id", getIntent().getStringExtra("id"));

                            JSONObject req = new JSONObject();
                            // 里面设置的是要获取的所有信息
                            obj.put("req", req);
                            HttpCommunication.postBody("/app/mathAppCenterApi", obj.toString(), new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    try {
                                        errorDialogShow("网络异常，请重试");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String res = response.body().string();

                                    JSONArray jsonObject;
                                    try {
                                        jsonObject = new JSONArray(res);
                                        // A successful removal stores the removal text, which
                                        // showProcess treats as not selected.
                                        if (jsonObject.getJSONObject(0).getInt("resultcode") == 200) {
                                            // 从已选中删除
                                            popupWindow("移除成功");
                                            error_book.setSelected(false);
                                            if (history_mark) {
                                                if (thisPage != null && thisPage.size() > 0)
                                                    errorStore.get(page_number).put(question_number, "移除成功");
                                                else
                                                    errorStore.get(0).put(question_number, "移除成功");
                                            } else {
                                                errorStore.get(page_number).put(question_number, "移除成功");
                                            }
                                        } else {
                                            // A non-200 reply and a body that cannot be parsed
                                            // both show the same network-error dialog.
                                            errorDialogShow("网络异常，请重试");
                                        }
                                    } catch (JSONException e) {
                                        errorDialogShow("网络异常，请重试");
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.exit:
                    // Exits through ActivityUtils with the static instance, then finishes this
                    // activity as well.
                    ActivityUtils.exit(viewactivity);
                    finish();
                    break;

                case R.id.lastBtn_one:
                case R.id.lastBtn_two:
                    try {
                        // By Java precedence this reads history_mark || (correctAgain && section
                        // has semantickey). The lookup throws when the question has no result; the
                        // catch then skips finish() and the page stays open.
                        if (history_mark || correctAgain
                                && allAppJson
                                .getJSONObject(String.valueOf(question_number))
                                .has("semantickey")) {
                            Intent intent = new Intent(getApplicationContext(), ReCorrectActivity.class);
                            intent.putExtra("sessionid", sessionid);
                            intent.putExtra("correctType", correctType);
                            // String.valueOf gives the text null when suitejson was never set, as
                            // happens on history pages.
                            intent.putExtra("suitejson", String.valueOf(suitejson));// history pages have no suitejson
                            intent.putExtra("layoutjson", layoutJson.toString());
                            if (history_mark) {
                                // For an error-book question the layout's sectionloc of that
                                // question and a flag are added, so the next screen can circle
                                // just that region.
                                if (error_book.isSelected()) {
                                    if (layout_topics.getJSONObject(question_number).has("sectionloc")) {
                                        intent.putExtra("sectionloc", layout_topics.getJSONObject(question_number).get("sectionloc").toString());
                                    }
                                    intent.putExtra("isErrorSection", true);
                                }
                                intent.putExtra("drawOKERROR", drawOKERROR.toString());
                            }
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), ReCorrectActivity.class);
                            intent.putExtra("sessionid", sessionid);
                            intent.putExtra("suitejson", suitejson.toString());
                            intent.putExtra("layoutjson", layoutJson.toString());
                            startActivity(intent);

                        }
                        // Runs only after startActivity succeeded, so the re-correction screen
                        // replaces this one.
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.warning:
                    // Creates the shared dialog only if none exists yet, then hides the warning
                    // panel.
                    if (dialog == null) dialog = new Dialog(NewViewAssemblyWebSocket.this, R.style.mydialog);
                    warning.setVisibility(View.GONE);
                    break;
                case R.id.more_question_title:
                case R.id.more_question_text:
                    //选择相册图片重新批改
                    if (imageList.length() > 0) {
                        View.inflate(context, R.layout.activity_more_correct, more_correct_recyclerview);
                        loadMoreCorrectDialog();
                        more_correct_dialog.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(NewViewAssemblyWebSocket.this, "当前页面为单页批改", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.label_dialog_confirm:
                    // All four tag groups need a value. restore() empties a group, and each tag
                    // button fills it again from its label.
                    if (!"".equals(mastery) && !"".equals(knowledgemodule) && !"".equals(errorreason) && !"".equals(errorsource)) {
                        label_dialog.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(NewViewAssemblyWebSocket.this, "安装分类", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.mastery_one:
                    // Each tag case first clears its whole group with restore, then selects the
                    // tapped button and reads that button's trimmed label as the group's value.
                    restore("mastery");
                    mastery = "";
                    mastery_one.setSelected(true);
                    mastery_one_text.setTextColor(getColor(R.color.textblue));

                    mastery = mastery_one_text.getText().toString().trim();
                    break;
                case R.id.mastery_two:
                    restore("mastery");
                    mastery = "";
                    mastery_two.setSelected(true);
                    mastery_two_text.setTextColor(getColor(R.color.textblue));
                    mastery = mastery_two_text.getText().toString().trim();
                    break;
                case R.id.mastery_three:
                    restore("mastery");
                    mastery = "";
                    mastery_three.setSelected(true);
                    mastery_three_text.setTextColor(getColor(R.color.textblue));
                    mastery = mastery_three_text.getText().toString().trim();
                    break;
                case R.id.knowledgeModule_one:
                    restore("knowledgeModule");
                    knowledgemodule = "";
                    knowledgeModule_one.setSelected(true);
                    knowledgeModule_one_text.setTextColor(getColor(R.color.textblue));
                    knowledgemodule = knowledgeModule_one_text.getText().toString().trim();
                    break;
                case R.id.knowledgeModule_two:
                    restore("knowledgeModule");
                    knowledgemodule = "";
                    knowledgeModule_two.setSelected(true);
                    knowledgeModule_two_text.setTextColor(getColor(R.color.textblue));
                    knowledgemodule = knowledgeModule_two_text.getText().toString().trim();
                    break;
                case R.id.knowledgeModule_three:
                    restore("knowledgeModule");
                    knowledgemodule = "";
                    knowledgeModule_three.setSelected(true);
                    knowledgeModule_three_text.setTextColor(getColor(R.color.textblue));
                    knowledgemodule = knowledgeModule_three_text.getText().toString().trim();
                    break;
                case R.id.knowledgeModule_four:
                    restore("knowledgeModule");
                    knowledgemodule = "";
                    knowledgeModule_four.setSelected(true);
                    knowledgeModule_four_text.setTextColor(getColor(R.color.textblue));
                    knowledgemodule = knowledgeModule_four_text.getText().toString().trim();
                    break;
                case R.id.knowledgeModule_five:
                    restore("knowledgeModule");
                    knowledgemodule = "";
                    knowledgeModule_five.setSelected(true);
                    knowledgeModule_five_text.setTextColor(getColor(R.color.textblue));
                    knowledgemodule = knowledgeModule_five_text.getText().toString().trim();
                    break;
                case R.id.errorSource_one:
                    restore("errorSource");
                    errorSource_one.setSelected(true);
                    errorSource_one_text.setTextColor(getColor(R.color.textblue));
                    errorsource = errorSource_one_text.getText().toString().trim();
                    break;
                case R.id.errorSource_two:
                    restore("errorSource");
                    errorsource = "";
                    errorSource_two.setSelected(true);
                    errorSource_two_text.setTextColor(getColor(R.color.textblue));
                    errorsource = errorSource_two_text.getText().toString().trim();
                    break;
                case R.id.errorSource_three:
                    restore("errorSource");
                    errorsource = "";
                    errorSource_three.setSelected(true);
                    errorSource_three_text.setTextColor(getColor(R.color.textblue));
                    errorsource = errorSource_three_text.getText().toString().trim();
                    break;
                case R.id.errorSource_four:
                    restore("errorSource");
                    errorsource = "";
                    errorSource_four.setSelected(true);
                    errorSource_four_text.setTextColor(getColor(R.color.textblue));
                    errorsource = errorSource_four_text.getText().toString().trim();
                    break;
                case R.id.errorReason_one:
                    restore("errorReason");
                    errorreason = "";
                    errorReason_one.setSelected(true);
                    errorReason_one_text.setTextColor(getColor(R.color.textblue));
                    errorreason = errorReason_one_text.getText().toString().trim();
                    break;
                case R.id.errorReason_two:
                    restore("errorReason");
                    errorreason = "";
                    errorReason_two.setSelected(true);
                    errorReason_two_text.setTextColor(getColor(R.color.textblue));
                    errorreason = errorReason_two_text.getText().toString().trim();
                    break;
                case R.id.errorReason_three:
                    restore("errorReason");
                    errorreason = "";
                    errorReason_three.setSelected(true);
                    errorReason_three_text.setTextColor(getColor(R.color.textblue));
                    errorreason = errorReason_three_text.getText().toString().trim();
                    break;
                case R.id.errorReason_four:
                    restore("errorReason");
                    errorreason = "";
                    errorReason_four.setSelected(true);
                    errorReason_four_text.setTextColor(getColor(R.color.textblue));
                    errorreason = errorReason_four_text.getText().toString().trim();
                    break;
                case R.id.errorReason_five:
                    restore("errorReason");
                    errorreason = "";
                    errorReason_five.setSelected(true);
                    errorReason_five_text.setTextColor(getColor(R.color.textblue));
                    errorreason = errorReason_five_text.getText().toString().trim();
                    break;
                case R.id.errorReason_six:
                    restore("errorReason");
                    errorreason = "";
                    errorReason_six.setSelected(true);
                    errorReason_six_text.setTextColor(getColor(R.color.textblue));
                    errorreason = errorReason_six_text.getText().toString().trim();
                    break;
                // Ids this switch does not list, such as again_photo and control_btn, are passed
                // to NewViewAssemblyClickListener.
                default:
                    // Clicks this listener has no case for (again_photo, control_btn,
                    // allappjson_text, dialog_label_other) go to the fuller shared handler.
                    new NewViewAssemblyClickListener(NewViewAssemblyWebSocket.this).onClick(v);
            }
        }
    };
    /**
     * 重新批改按钮
     */
    private LinearLayout again_correct;
    /**
     * 重新拍照按钮
     */
    private RelativeLayout again_photo;
    /**
     * 标题按钮
     */
    TextView white_frame_text;
    /**
     * 返回按钮
     */
    RelativeLayout back;
    /**
     * 白底内容界面控制
     */
    private RelativeLayout all;
    /**
     * Shown instead of correct_title_text when several images are being graded.
     */
    LinearLayout more_question_title;
    /**
     * Bar holding the re-correct buttons. It stays hidden until a complete result, a timeout or a
     * loaded record.
     */
    RelativeLayout lastbtn;
    /**
     * more_correct控件
     */
    View more_correct_dialog;
    private RecyclerView more_correct_recyclerview;
    MoreRecyclerviewAdapter recyclerViewAdapter;
    TextView allappjson_text, correct_title_text, more_question_text;
    /**
     * 批改标题按钮控件
     */
    RelativeLayout title_2;
    /**
     * 圈选控件
     */
    RelativeLayout correctdialog;
    /**
     * 批改加载动画框
     */
    LinearLayout loading;

    /**
     * "详细批改", "答案批改", "整页错题""基本批改""高能批改"标题控件切换功能
     */
    private RelativeLayout title_0, title_1, title_3, bottom_sheet, slicer;
    /**
     * Holds the text-recognition, picture-recognition and process fragments; a page swipe is
     * passed to changeTab.
     */
    private ViewPager2 bottomSheetViewpager;
    private HorizontalListView horizontalList;

    /**
     * hlist控件
     */
    private PrepareHListAdapter perpareHListAdapter;
    /**
     * Red dots flag that new data arrived for a panel the user is not looking at.
     */
    private ImageView red_point_1, red_point_2, red_point_3;
    /**
     * "详细批改", "答案批改", "整页错题"三个资源控件
     */
    private RelativeLayout arrow_1;
    /**
     * The visible arrow marks the active panel: arrow_1 recognition, arrow_2 correction, arrow_3
     * process. Loaders and message handlers test these to choose a GIF and to decide between
     * showing data and raising a red dot.
     */
    RelativeLayout arrow_2, arrow_3;
    /**
     * "详细批改", "答案批改", "整页错题"的Layout控件
     */
    RelativeLayout identifyView1, geometryView;
    private RelativeLayout control_btn;
    RelativeLayout processView1;

    View processDialog;

    EditText identity_card, name;
    /**
     * loading点击效果图片
     */
    private int gifHeight, gifWidth;
    private ImageView loadImg;
    TextView text_2;
    private TextView text_1, text_3;

    /**
     * 底部折叠版的控制权
     */
    private MyBottomSheetBehavior<RelativeLayout> behavior;

    ImageView error_book;
    RelativeLayout gotoError;
    /**
     * 错题本标签控件
     */
    RelativeLayout dialog_label_other;
    View label_dialog;
    private RelativeLayout label_dialog_confirm;

    RelativeLayout mastery_one, mastery_two, mastery_three;
    RelativeLayout knowledgeModule_one, knowledgeModule_two, knowledgeModule_three, knowledgeModule_four, knowledgeModule_five;
    RelativeLayout errorSource_one, errorSource_two, errorSource_three, errorSource_four;
    RelativeLayout errorReason_one, errorReason_two, errorReason_three, errorReason_four, errorReason_five, errorReason_six;
    /**
     * 错题本——多选按钮持有控件引用
     */
    TextView mastery_one_text, mastery_two_text, mastery_three_text,
            knowledgeModule_one_text, knowledgeModule_two_text, knowledgeModule_three_text, knowledgeModule_four_text, knowledgeModule_five_text,
            errorSource_one_text, errorSource_two_text, errorSource_three_text, errorSource_four_text,
            errorReason_one_text, errorReason_two_text, errorReason_three_text, errorReason_four_text, errorReason_five_text, errorReason_six_text;
    /**
     * 点击批改后背景置灰，按钮不可控制
     */
    private boolean getLayout = false;
    /**
     * True until the user picks another question. While true, arriving results switch the panel to
     * correction by themselves; afterwards they only raise red dots.
     */
    private boolean ButtonClick = true;

    /**
     * Watchdog started on a reconnect event. Interrupting it during its sleep prevents the
     * disconnect dialog.
     */
    Thread mThread = null;
    /**
     * Runs the step-by-step geometry animation; showProcess interrupts it before switching
     * questions.
     */
    Thread geometryThread = null;
    /**
     * Last complete per-section result from the server, keyed by section index as a string.
     */
    private JSONObject suitejson;// 用于流程图解析

    NewIdentifyTextFragment newIdentifyTextFragment = new NewIdentifyTextFragment();
    /**
     * Maps an image's Base64 text to the global section indices on that image; used only in
     * multi-image mode.
     */
    private Map<String, List<Integer>> mapping = new HashMap<>();

    /**
     * Page index to (local question index to error-book status text). It is built once with empty
     * strings when the first layout arrives.
     */
    Map<Integer, Map<Integer, String>> errorStore = new HashMap<>();
    /**
     * Global section indices of the current page in order; an empty list means local and global
     * indices are the same.
     */
    List<Integer> thisPage = new ArrayList<>();
    /**
     * Total number of sections across all pages, counted by makeLayoutTopic; zero means
     * single-page counting.
     */
    private int more_question_number = 0;// 图片集题目总数

    /**
     * Local indices the user has opened since the last correction run; their red dots are not
     * raised again.
     */
    private Set<Integer> question_click = new HashSet<>(0);

    protected void onCreate(Bundle savedInstanceState) {
        // Window features and full-screen flags are applied before super.onCreate and
        // setContentView, because requestWindowFeature must precede setting the content.
        Window window = getWindow();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        context = getBaseContext();
        viewactivity = NewViewAssemblyWebSocket.this;
        ActivityUtils.hideNavKey(getWindow());
        setContentView(R.layout.new_activity_view_assembly);
        AjLatexMath.init(context);
        CrashHandler.getInstance().init(this);
        // Registered before any socket is opened so that no early message event is lost.
        EventBus.getDefault().register(this);// 注册消息订阅

        // initview must run before loaderrorstate, which selects tag buttons bound there.
        initview();
        loaderrorstate();
        getTouristNum();
        // mark history loads a study record, mark errorbook loads one error-book entry and hides
        // its add button, and any other mark value still sets history mode without loading
        // anything.
        if (this.getIntent().hasExtra("mark")) {
            // 定义状态码用于区分是否为历史记录
            history_mark = true;
            if ("history".equals(this.getIntent().getStringExtra("mark"))) {
                histroy();
            } else if ("errorbook".equals(this.getIntent().getStringExtra("mark"))) {
                runOnUiThread(() -> error_book.setVisibility(View.GONE));
                getOneError();
            }
        }
        cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Only a live run opens the websocket; record pages use HTTP.
        if (!history_mark) {
            subscribeSocket();
        }
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Clears the saved bundle so a recreated activity restores no fragment or view state.
        super.onSaveInstanceState(outState);
        // 清空数据 防止崩溃时携带数据
        outState.clear();
    }

    /**
     * 与服务器建立连接  交互数据
     */
    private void subscribeSocket() {
        // 获取websocket 链接
        socketCommunication = new SocketCommunication();
        socketCommunication.init(this);

        userId = socketCommunication.getUserid();
        // 如果智能切图包在 则运行
        List<Bitmap> images = CameraImage.getCrop2Bitmap();
        // 恢复初始用户答题数据
        allAppJson = new JSONObject();
        allProcessJson = new JSONObject();

        // 解析数据的方法
        if (images.size() > 0) {
            // 默认图片为切割到的第一张图片，然后逐张发送
            Bitmap initial_image = images.get(0);
            // The first crop goes through makePhone before encoding and becomes the page image.
            // Newlines are stripped because Base64 output may be wrapped.
            initial_imagePath = Base64Tools.bitmapToBase64(viewMethod.makePhone(initial_image)).replaceAll("\\n", "");
            imageList = new JSONArray();
            for (int i = 0; i < images.size(); i++) {
                imageList.put(Base64Tools.bitmapToBase64(images.get(i)).replaceAll("\\n", ""));
            }
            loadMoreCorrectDialog();
            // One image is sent through recognitionCorrect with the still-empty session id;
            // several images go as a list, and the header shows page 1 of the total.
            if (images.size() == 1) {
                runOnUiThread(() -> {
                    more_question_title.setVisibility(View.GONE);
                    correct_title_text.setVisibility(View.VISIBLE);
                });
                viewMethod.recognitionCorrect(initial_imagePath, socketCommunication, userId, sessionid);
            } else {
                viewMethod.recognitionCorrectList(imageList, socketCommunication);
                runOnUiThread(() -> {
                    more_question_title.setVisibility(View.VISIBLE);
                    correct_title_text.setVisibility(View.GONE);
                    String totalPage = String.valueOf(imageList.length());
                    more_question_text.setText("多页切换（1/" + totalPage + ")");
                });
            }
        }
        // The live page uses the same panels its history and error-book paths set up.
        initFragment.initWholePageFragment(initial_imagePath, fragmentManager, wholePageView);
        // Panels are set up in the same order as in the record paths; initPage then attaches the
        // bottom pager.
        initFragment.initGeometryFragment(null, fragmentManager, geometryFragment, R.id.geometryView);
        initFragment.initProcessFragment(fragmentManager, processView);
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView, getSupportFragmentManager());
        initPage();
    }

    private void initview() {
        findViewById(R.id.warnback).setOnClickListener(onClickListener);
        findViewById(R.id.more_correct_back).setOnClickListener(onClickListener);
        findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
        findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);
        findViewById(R.id.exit).setOnClickListener(onClickListener);
        findViewById(R.id.label_dialog_confirm).setOnClickListener(onClickListener);

        all = findViewById(R.id.all);
        all.setPadding(0, ActivityUtils.getStatusBarHeight(getResources()), 0, 0);

        back = findViewById(R.id.back);
        back.setOnClickListener(onClickListener);

        more_correct_dialog = findViewById(R.id.more_correct_dialog);
        more_correct_recyclerview = findViewById(R.id.more_correct_recyclerview);
        correct_title_text = findViewById(R.id.correct_title_text);
        more_question_text = findViewById(R.id.more_question_text);
        more_question_title = findViewById(R.id.more_question_title);
        more_question_title.setOnClickListener(onClickListener);
        more_question_title.setOnClickListener(onClickListener);
        loading = findViewById(R.id.loading);

        title_1 = findViewById(R.id.title_1);// 第一大题按钮
        title_1.setOnClickListener(this);
        // 为第一大题按钮添加监听事件 并在事件里跳转切换不同的碎片显示层级
        title_2 = findViewById(R.id.title_2);// 答案批改按钮
        title_2.setOnClickListener(this);
        title_3 = findViewById(R.id.title_3);// 整页错题按钮
        title_3.setOnClickListener(this);
        title_1.setSelected(true);
        title_0 = title_1;
        loadImg = findViewById(R.id.loadImg);
        // 获取实际屏幕的宽度
        int width = DisplayUtils.getScreenWidth(context);
        // 获取gif图片的宽度
        int imageWidth = getDrawable(R.drawable.gif_correct).getIntrinsicWidth();
        // 获取gif图片的高度
        int imageHeigth = getDrawable(R.drawable.gif_correct).getIntrinsicHeight();
        // Height follows the aspect ratio of gif_correct; for example a 1080-px screen and a
        // 540x300 drawable give 1080*300/540 = 600. Multiplying before dividing keeps the integer
        // result exact.
        gifWidth = width;
        gifHeight = gifWidth * imageHeigth / imageWidth;
        // The recognition GIF is shown first, because arrow_1 (recognition) starts as the active
        // panel.
        Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
        allappjson_text = findViewById(R.id.allappjson_text);
        allappjson_text.setOnClickListener(onClickListener);
        again_correct = findViewById(R.id.again_correct);
        again_photo = findViewById(R.id.again_photo);
        again_photo.setOnClickListener(onClickListener);
        lastbtn = findViewById(R.id.lastbtn);
        // Hidden until results are complete; the suitejson handler and the record loaders show it.
        lastbtn.setVisibility(View.GONE);

        warndialog = findViewById(R.id.warndialog);
        white_frame_text = findViewById(R.id.white_frame_text1);
        white_frame_text.setText("详细批改");

        correctdialog = findViewById(R.id.correctdialog);
        // Passing false here does not stop parents from intercepting touches; it only clears the
        // request flag.
        correctdialog.requestDisallowInterceptTouchEvent(false);
        correctdialog.setOnClickListener(onClickListener);
        bottom_sheet = findViewById(R.id.bottom_sheet);
        slicer = findViewById(R.id.slicer);
        horizontalList = findViewById(R.id.horizontalList);
        horizontalList.setVisibility(View.GONE);

        red_point_1 = findViewById(R.id.red_point_1);
        red_point_2 = findViewById(R.id.red_point_2);
        red_point_3 = findViewById(R.id.red_point_3);

        arrow_1 = findViewById(R.id.arrow_1);
        arrow_2 = findViewById(R.id.arrow_2);
        arrow_3 = findViewById(R.id.arrow_3);
        text_1 = findViewById(R.id.text_1);
        text_2 = findViewById(R.id.text_2);
        text_3 = findViewById(R.id.text_3);

        arrow_1.setVisibility(View.VISIBLE);

        error_book = findViewById(R.id.error_book);
        error_book.setOnClickListener(onClickListener);
        gotoError = findViewById(R.id.gotoError);
        gotoError.setOnClickListener(onClickListener);

        dialog_label_other = findViewById(R.id.dialog_label_other);
        label_dialog = findViewById(R.id.label_dialog);
        dialog_label_other.setOnClickListener(onClickListener);

        mastery_one = findViewById(R.id.mastery_one);
        mastery_one_text = findViewById(R.id.mastery_one_text);
        mastery_one.setOnClickListener(onClickListener);
        mastery_two = findViewById(R.id.mastery_two);
        mastery_two_text = findViewById(R.id.mastery_two_text);
        mastery_two.setOnClickListener(onClickListener);
        mastery_three = findViewById(R.id.mastery_three);
        mastery_three_text = findViewById(R.id.mastery_three_text);
        mastery_three.setOnClickListener(onClickListener);

        knowledgeModule_one = findViewById(R.id.knowledgeModule_one);
        knowledgeModule_one_text = findViewById(R.id.knowledgeModule_one_text);
        knowledgeModule_one.setOnClickListener(onClickListener);
        knowledgeModule_two = findViewById(R.id.knowledgeModule_two);
        knowledgeModule_two_text = findViewById(R.id.knowledgeModule_two_text);
        knowledgeModule_two.setOnClickListener(onClickListener);
        knowledgeModule_three = findViewById(R.id.knowledgeModule_three);
        knowledgeModule_three_text = findViewById(R.id.knowledgeModule_three_text);
        knowledgeModule_three.setOnClickListener(onClickListener);
        knowledgeModule_four = findViewById(R.id.knowledgeModule_four);
        knowledgeModule_four_text = findViewById(R.id.knowledgeModule_four_text);
        knowledgeModule_four.setOnClickListener(onClickListener);
        knowledgeModule_five = findViewById(R.id.knowledgeModule_five);
        knowledgeModule_five_text = findViewById(R.id.knowledgeModule_five_text);
        knowledgeModule_five.setOnClickListener(onClickListener);

        errorSource_one = findViewById(R.id.errorSource_one);
        errorSource_one_text = findViewById(R.id.errorSource_one_text);
        errorSource_one.setOnClickListener(onClickListener);
        errorSource_two = findViewById(R.id.errorSource_two);
        errorSource_two_text = findViewById(R.id.errorSource_two_text);
        errorSource_two.setOnClickListener(onClickListener);
        errorSource_three = findViewById(R.id.errorSource_three);
        errorSource_three_text = findViewById(R.id.errorSource_three_text);
        errorSource_three.setOnClickListener(onClickListener);
        errorSource_four = findViewById(R.id.errorSource_four);
        errorSource_four_text = findViewById(R.id.errorSource_four_text);
        errorSource_four.setOnClickListener(onClickListener);

        errorReason_one = findViewById(R.id.errorReason_one);
        errorReason_one_text = findViewById(R.id.errorReason_one_text);
        errorReason_one.setOnClickListener(onClickListener);
        errorReason_two = findViewById(R.id.errorReason_two);
        errorReason_two_text = findViewById(R.id.errorReason_two_text);
        errorReason_two.setOnClickListener(onClickListener);
        errorReason_three = findViewById(R.id.errorReason_three);
        errorReason_three_text = findViewById(R.id.errorReason_three_text);
        errorReason_three.setOnClickListener(onClickListener);
        errorReason_four = findViewById(R.id.errorReason_four);
        errorReason_four_text = findViewById(R.id.errorReason_four_text);
        errorReason_four.setOnClickListener(onClickListener);
        errorReason_five = findViewById(R.id.errorReason_five);
        errorReason_five_text = findViewById(R.id.errorReason_five_text);
        errorReason_five.setOnClickListener(onClickListener);
        errorReason_six = findViewById(R.id.errorReason_six);
        errorReason_six_text = findViewById(R.id.errorReason_six_text);
        errorReason_six.setOnClickListener(onClickListener);
        warning = findViewById(R.id.warning);
        warning.setOnClickListener(onClickListener);
        warning.setVisibility(View.GONE);

        // Must come after bottom_sheet is bound, because the behavior is looked up from that view.
        loadDrawer();

        control_btn = findViewById(R.id.control_btn);
        control_btn.setOnClickListener(onClickListener);

        processDialog = findViewById(R.id.processDialog);
        identifyView1 = findViewById(R.id.identifyView1);
        processView1 = findViewById(R.id.processView1);
        geometryView = findViewById(R.id.geometryView);

        identity_card = findViewById(R.id.identity_card);
        name = findViewById(R.id.name);
    }

    /**
     * Builds the three bottom pages in a fixed order: text recognition, picture recognition,
     * process. changeTab relies on positions 0, 1 and 2.
     */
    private void initPage() {
        bottomSheetViewpager = findViewById(R.id.bottomSheetViewpager);

        ArrayList<Fragment> fragmentList = new ArrayList<>();
        newIdentifyTextFragment = NewIdentifyTextFragment.newInstance();
        fragmentList.add(newIdentifyTextFragment);
        fragmentList.add(NewIdentifyPicFragment.newInstance());
        fragmentList.add(NewProcessFragment.newInstance());

        FragAdapter fragAdapter = new FragAdapter(getSupportFragmentManager(), getLifecycle(), fragmentList);
        bottomSheetViewpager.setAdapter(fragAdapter);

        bottomSheetViewpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // A swipe selects the matching title by page position.
                changeTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        bottomSheetViewpager.setOnTouchListener(touchListener);
    }

    /**
     * currentItem为页码(滑动切换)或标题控件id(点击切换)；点击标题时先切换页面
     */
    private void changeTab(int currentItem) {
        title_1.setSelected(false);
        title_2.setSelected(false);
        title_3.setSelected(false);
        switch (currentItem) {
            case R.id.title_1:
                bottomSheetViewpager.setCurrentItem(0);
            case 0:
                title_1.setSelected(true);
                title_0 = title_1;
                bottomSheetViewpager.setUserInputEnabled(true);
                break;

            case R.id.title_2:
                bottomSheetViewpager.setCurrentItem(1);
            case 1:
                title_2.setSelected(true);
                title_0 = title_2;
                bottomSheetViewpager.setUserInputEnabled(true);
                break;

            case R.id.title_3:
                bottomSheetViewpager.setCurrentItem(2);
            case 2:
                title_3.setSelected(true);
                title_0 = title_3;
                bottomSheetViewpager.setUserInputEnabled(true);
                break;
        }
    }

    /**
     * Turns a path into Base64 in initial_imagePath. Files under /sdcard/ or /storage/ are decoded
     * and scaled so the longer side is at most 1500 px; for example 3000x2000 becomes 1500x1000.
     * http links are downloaded on a new thread, but task.get() makes the caller wait for the
     * result. Any other string, such as Base64 text from imageList, leaves the field unchanged.
     */
    final void loadImg(String s) {

        if (s.startsWith("/sdcard/") || s.startsWith("/storage/")) {
            Bitmap bitmap = BitmapFactory.decodeFile(s);
            if (bitmap.getWidth() > 1500 || bitmap.getHeight() > 1500) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 1500, bitmap.getHeight() * 1500 / bitmap.getWidth(), true);
                } else {
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 1500 / bitmap.getHeight(), 1500, true);
                }
            }

            initial_imagePath = Base64Tools.bitmapToBase64(bitmap);
        } else if (s.startsWith("http")) {
            FutureTask<Boolean> task = new FutureTask<>(() -> {
                Bitmap bitmap1;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(s);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();

                    InputStream is = conn.getInputStream();

                    try {
                        bitmap1 = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Runs only after a successful decode and close; a thrown exception returns false
                // first and leaves the field unchanged.
                initial_imagePath = Base64Tools.bitmapToBase64(bitmap1);
                return true;
            });
            new Thread(task).start();
            Boolean aBoolean = false;
            try {
                aBoolean = task.get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // false, or a wait that threw, shows the cannot-load toast.
            if (!aBoolean) {
                popupWindow("无法加载图片");
            }
        }
    }

    // ============================响应函数===============================

    /**
     * getCurrentFocus获取当前获得焦点的控件，点击输入框以外区域时收起键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is inspected; every event is still passed to the normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isShouldHideKeyboard(v, ev)) {

                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断焦点为文本框且点击位置在文本框之外
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // True only when an EditText has focus and the touch falls outside its box. The strict
        // comparisons count a touch exactly on an edge as outside; a field at x 100 with width 200
        // keeps touches with 100 < x < 300.
        if (v != null && (v instanceof EditText)) {
            int[] l = { 0, 0 };
            // l表示控件在窗口中的x-y轴位置 l={x,y}
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        // 焦点不是文本框时不收起键盘
        return false;
    }

    /**
     * 收起键盘
     */
    private void hideKeyboard(IBinder token) {
        // A null token means no window to close the keyboard for.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 底部的抽屉式信息栏
     */
    private void loadDrawer() {
        behavior = MyBottomSheetBehavior.from(bottom_sheet);
        // The collapsed height is a quarter of the screen height; a 2400-px screen gives 600.
        int peekHeight = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.25);
        behavior.setPeekHeight(peekHeight);
        behavior.setState(6);
        behavior.setBottomSheetCallback(new MyBottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState, int top) {
                switch (newState) {
                    // When state 2 is reported, thresholds are derived from height. Because height
                    // is 0 here, every threshold is 0: only a top of 0 or less changes anything,
                    // and it sets state 3. Positive tops leave the state as it is.
                    case 2:
                        // 松手后根据位置吸附到对应状态
                        int height = 0;
                        if (top <= height && top > height / 4 * 3) {
                            behavior.setState(4);
                        } else if (top <= height / 4 * 3 && top > height / 2) {
                            behavior.setState(6);
                        } else if (top <= height / 2 && top > height / 4) {
                            behavior.setState(6);
                        } else if (top <= height / 4) {
                            behavior.setState(3);
                        }
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Shows a chooser for the page's questions. In a live or re-correction run a pick opens the
     * question at once. In history mode the local data is used when both result kinds are present;
     * otherwise the record is fetched by global index, through thisPage when a page map exists.
     */
    final void hlist(int length) {
        runOnUiThread(() -> {
            // 更新页面试题推荐按钮
            horizontalList.setVisibility(View.VISIBLE);
            slicer.setVisibility(View.VISIBLE);
            perpareHListAdapter = new PrepareHListAdapter(context, length, "land_correct");
            horizontalList.setAdapter(perpareHListAdapter);
            horizontalList.setOnItemClickListener((parent, view, position, id) -> {
                // 历史记录中本题数据未加载时先请求该题数据
                if (correctAgain2 || !history_mark) {
                    showProcess(position);
                } else if (thisAppJson.has(String.valueOf(position)) && thisProcessJson.has(String.valueOf(position))) {
                    showProcess(position);
                } else if (thisPage != null && thisPage.size() > 0) {
                    getOtherHistory(thisPage.get(position));
                } else {
                    getOtherHistory(position);
                }

                // The pick is highlighted at once, even while a history fetch is still pending.
                perpareHListAdapter.setPosition(position);
                perpareHListAdapter.notifyDataSetChanged();
            });
            perpareHListAdapter.notifyDataSetChanged();

        });
    }

    // ============================websocket接口===============================

    /**
     * 点击批改按钮后，保持socket获取实时接收数据
     */
    final void correctExercise() {
        getTouristNum();

        // The previous connection is closed before the new one replaces the static field, so its
        // late messages are not counted against the new run.
        closeWebsocket();

        socketCommunication = new SocketCommunication();
        socketCommunication.init(context);

        // 初始化数据 恢复心跳包计数以及断线重连机制
        sign_connection = 0;
        isfinish = false;

        // Sets the process panel to its no-data state while new results are awaited.
        processView.NullData(false);

        // 数据恢复为网络请求前样貌
        ButtonClick = false;
        runOnUiThread(() -> {
            lastbtn.setVisibility(View.GONE);
            // 根据当前选中的标题加载不同的gif动图
            if (arrow_1.getVisibility() == View.VISIBLE) {// 智能识别
                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            } else if (arrow_2.getVisibility() == View.VISIBLE) {// 详细批改
                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_correct).into(loadImg);
            } else if (arrow_3.getVisibility() == View.VISIBLE) {// 分析过程
                Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_question).into(loadImg);
            }
            loading.setVisibility(View.VISIBLE);
            red_point_1.setVisibility(View.GONE);
            red_point_2.setVisibility(View.GONE);
            red_point_3.setVisibility(View.GONE);

        });

        getLayout = false;
        question_click = new HashSet<>();
        // 再次发送请求
        correctSendReq();
        loaderrorstate();
    }

    /**
     * Builds and sends the CorrectExercise request on a background thread. Any exception, such as
     * a layoutJson without suites, ends the attempt after printing the trace.
     */
    private void correctSendReq() {
        new Thread(() -> {
            try {
                JSONArray correctJson = identifyView.getCorrectJson();
                JSONArray correctJsonCopy = new JSONArray();
                // The recognition panel's edited sections are copied into suites[0].sections at
                // the same positions; null entries and the literal text null keep the server's
                // section.
                if (correctJson != null && correctJson.length() > 0) {
                    correctJsonCopy = new JSONArray(identifyView.getCorrectJson().toString());
                }

                for (int i = 0; i < correctJsonCopy.length(); i++) {
                    if (correctJsonCopy.get(i) != null && !"null".equals(correctJsonCopy.getString(i))) {
                        layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections").put(i, correctJsonCopy.getJSONObject(i));
                    }
                }

                // Earlier results are dropped so that only answers to this request fill the
                // stores.
                allAppJson = new JSONObject();// 选择应用传送的参数
                allProcessJson = new JSONObject();
                layoutJson.put("mku", true);
                // Each resend switches between the two grading modes, for example correctAnswer to
                // correctImportantStep; any other value stays unchanged.
                if (correctAgain) {
                    // 切换批改类型
                    switch (correctType) {
                        case "correctImportantStep":
                            correctType = "correctAnswer";
                            break;
                        case "correctAnswer":
                            correctType = "correctImportantStep";
                            break;
                    }
                }

                JSONArray section_stretch_array = layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections");
                // Renumbers sectionindex as 0..n-1 on the first page so that returned results line
                // up with the local indices.
                for (int i = 0; i < section_stretch_array.length(); i++) {
                    layoutJson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections").getJSONObject(i).put("sectionindex", i);
                }

                // With cropped images the server's original path always overwrites the field; a
                // single uploaded page keeps any path it already has.
                if (imageList.length() > 0) {
                    layoutJson.put("originalimgpath", originalImg);
                } else {
                    if (!layoutJson.has("originalimgpath")) {
                        layoutJson.put("originalimgpath", originalImg);
                    }
                }

                layoutJson.put("correcttype", correctType);

                userId = socketCommunication.getUserid();
                sessionid = socketCommunication.getUuid();

                JSONObject cotentJson = MathMsgHeadUtils.createAppMsg(userId, sessionid, "CorrectExercise", "", layoutJson);

                // Polls without sleeping until the socket reports open. After 4000 ms it posts a
                // failure event, which onMessageEvent turns into a dialog unless the run has
                // already finished.
                long start = System.currentTimeMillis();
                // 进行判断消息是否发送  如果失败提醒用户重新拍照
                while (true) {
                    if (socketCommunication != null && socketCommunication.isWebClientOpen()) {
                        socketCommunication.sendReq(cotentJson.toString());
                        break;
                    }
                    if (System.currentTimeMillis() - start > 4000) {
                        // 通过eventBus通知本页消息发送失败
                        EventBus.getDefault().post(new WebSocketEvent("消息发送失败"));
                        break;
                    }
                }
                // The header title follows the grading mode just chosen.
                runOnUiThread(() -> {
                    switch (correctType) {
                        case "correctImportantStep":
                            white_frame_text.setText("答案批改");
                            break;
                        case "correctAnswer":
                            white_frame_text.setText("详细批改");
                            break;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * 接收服务器发送的Json数据，然后处理
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(final WebSocketEvent event) {
        String message = event.getMessage();
        try {
            if ("消息发送失败".equals(message)) {
                if (!isfinish) {
                    errorDialogShow(message);
                }
            } else if ("开启重连".equals(message)) {
                // Starts one 20-second watchdog. If a heartbeat or reply interrupts its sleep, the
                // InterruptedException is caught and the disconnect dialog never appears.
                if (reconnection) {
                    popupWindow("开启重连");
                    mThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                sleep(20000);
                                errorDialogShow("服务已断开，请重试");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    mThread.start();
                    reconnection = false;
                }
            } else if ("心跳包检测WebSocket连接状态：已连接".equals(message)) {
                // Counts heartbeats that arrive with no reply in between. On the 36th the run is
                // ended, the socket closed and an error shown, then counting is turned off with
                // -1.
                if (sign_connection != -1) {
                    sign_connection++;
                    if (mThread != null) {
                        try {
                            mThread.interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.e(ContentValues.TAG, "心跳计时: " + sign_connection);
                    if (sign_connection == 36) {
                        isfinish = true;
                        // 关闭数据接收的Socket通道
                        closeWebsocket();
                        // During re-correction the re-correct bar is brought back so the user can
                        // try again.
                        if (correctAgain2) {
                            runOnUiThread(() -> {
                                lastbtn.setVisibility(View.VISIBLE);
                            });

                        }
                        errorDialogShow("服务器开小差了");
                        sign_connection = -1;
                    }
                }
            } else {
                if (message.startsWith("{") && message.endsWith("}")) {
                    JSONObject res = new JSONObject(message);
                    // Any reply proves the service is alive, so the heartbeat count and the
                    // watchdog are reset.
                    sign_connection = 0;
                    if (mThread != null) {
                        try {
                            mThread.interrupt();
                            mThread = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // errorMessage must run first: it stores layoutJson, layout_topics and the
                    // per-section messages that disposeLayout and the drawing below read.
                    errorMessage(res);

                    // Only successful replies with content reach the section handlers. Messages
                    // with stemnum fall through to the finish check only.
                    if (res.has("resultcode") && "200".equals(res.getString("resultcode")) && res.has("content")) {
                        JSONObject contentJson = res.getJSONObject("content");
                        if (res.has("sessionid")) {
                            sessionid = res.getString("sessionid");
                        }
                        if (!contentJson.has("stemnum")) {
                            // The keys are checked in a fixed order. Layout alone cuts the crops;
                            // process, step-correction and combined section messages fill the
                            // stores; the other listed kinds are ignored.
                            if (contentJson.has("layoutjson") && !contentJson.has("suitejson")) {
                                if (contentJson.has("originalimgpath")) {
                                    originalImg = contentJson.getJSONArray("originalimgpath").getString(0);
                                }

                                if (!getLayout) {
                                    disposeLayout(contentJson.getJSONObject("layoutjson"));
                                }
                            } else if (contentJson.has("visionjson") || contentJson.has("stemmkujson")) {
                                // 不处理
                            } else if (contentJson.has("sectionprocedurejson")) {
                                getProcessMap(contentJson.getJSONObject("sectionprocedurejson"));
                            } else if (contentJson.has("answermkujson") || contentJson.has("answercorrectjson") || contentJson.has("importstepmkujson")) {
                                // 不处理
                            } else if (contentJson.has("sectionstepcorrectjson")) {
                                getAppMap(contentJson.getJSONObject("sectionstepcorrectjson"));
                            } else if (contentJson.has("sectionjson")) {
                                JSONObject sectionJson = contentJson.getJSONObject("sectionjson");
                                getAppMap(sectionJson);
                                getProcessMap(sectionJson);
                            } else if (contentJson.has("suitejson")) {
                                reconnection = false;
                                suitejson = contentJson.getJSONObject("suitejson");
                                if (!getLayout) {
                                    disposeLayout(contentJson.getJSONObject("layoutjson"));
                                }

                                // First run: only sections with a step or answer result go to
                                // getAppMap, while every section's process is offered to
                                // getProcessMap.
                                if (!correctAgain2) {
                                    for (int i = 0; i < question_number_all; i++) {
                                        JSONObject sectionJsons = suitejson.getJSONObject(String.valueOf(i));
                                        if (sectionJsons.has("sectionjson")) {
                                            JSONObject sectionJson = sectionJsons.getJSONObject("sectionjson");
                                            if (sectionJson.has("stepresult") || sectionJson.has("answerresult")) {
                                                getAppMap(sectionJson);
                                            }

                                            getProcessMap(sectionJson);
                                        }
                                    }// 结束循环读入数据
                                } else {
                                    // Re-correction: guide data is saved, and results are written
                                    // straight into the stores, bypassing the keep-first rule in
                                    // getAppMap and getProcessMap.
                                    for (int i = 0; i < correct_question_number_all; i++) {
                                        JSONObject sectionJsons = suitejson.getJSONObject(String.valueOf(i));
                                        makeGuideJson(sectionJsons);

                                        if (sectionJsons.has("sectionjson")) {
                                            JSONObject sectionJson = sectionJsons.getJSONObject("sectionjson");
                                            if (sectionJson.has("stepresult") || sectionJson.has("answerresult")) {
                                                getAppMap(sectionJson);
                                            }
                                            // 获取题号
                                            int section_index = sectionJson.getInt("sectionindex");
                                            // History view: each section's result goes into
                                            // drawOKERROR at its index, and the whole image is
                                            // redrawn with all results known so far.
                                            if ("history".equals(this.getIntent().getStringExtra("mark"))) {
                                                // 获取错题位置
                                                drawOKERROR.put(sectionJson.getInt("sectionindex"), sectionJson);
                                                wholePageView.showImg(makedrawOKERROR(drawOKERROR));
                                                wholePageView.loadProfile(layout_topics);
                                            } else if ("errorbook".equals(this.getIntent().getStringExtra("mark"))) {
                                                List<JSONArray> sectionloc = new ArrayList<>();//存放整题坐标信息：{x,y，x1，y1,x2,y2,x3,y3}
                                                sectionloc.add(sectionJson.getJSONArray("sectionloc"));
                                                List<String> matchresult = new ArrayList<>();//存放整题批改信息,分步+终答案的对错
                                                matchresult.add(sectionJson.getString("matchresult"));

                                                drawCorrectResult = new DrawCorrectResult(context);
                                                String cutimage_output_path = drawCorrectResult.drawAllOkAndERROR(sectionloc, matchresult, cutimagepath.getString("0"));
                                                wholePageView.showImg(cutimage_output_path);
                                            }

                                            allAppJson.put(String.valueOf(section_index), sectionJson);
                                            if (sectionJson.has("solveprocedure")) {
                                                allProcessJson.put(String.valueOf(section_index), sectionJson.getJSONObject("solveprocedure"));
                                            } else {
                                                // put with null removes the key in org.json, so this
                                                // section reads as having no process.
                                                allProcessJson.put(String.valueOf(section_index), null);
                                            }
                                        } else {
                                            // {"sectionindex": 2,"matchresult": "ERROR_NOANSWER", "cause":
                                            // "沒有输入过程和答案"}
                                            // 没有识别数据内容
                                            JSONObject con = sectionJsons.getJSONObject("content");
                                            int index = con.getInt("sectionindex");

                                            // A section that came back with only a content block
                                            // is removed from both stores; disPoseMapData below
                                            // fills such gaps with empty objects.
                                            allAppJson.put(String.valueOf(index), null);
                                            allProcessJson.put(String.valueOf(index), null);
                                        }
                                    }
                                }

                                // 图片集模式按所有页面的题目总数补全数据
                                if (imageList != null && imageList.length() > 0) {
                                    disPoseMapData(suitejson, more_question_number);
                                } else {
                                    disPoseMapData(suitejson, question_number_all);
                                }

                                // The page view must be rebuilt before drawing, because
                                // drawAllOkAndERROR reads thisAppJson.
                                makeOnesPageData();

                                // 进度为百分之百时 开始绘图 方式：框内化--->圈对错
                                drawAllOkAndERROR();
                                // 裁剪原图准备绘制
                                drawWholepageError();

                                runOnUiThread(() -> {
                                    // 切换大题到分析过程 执行的动画效果
                                    try {
                                        // If the process panel is active it is refreshed now; with
                                        // AndroidConfig.control false the process dialog is shown
                                        // instead.
                                        if (arrow_3.getVisibility() == View.VISIBLE) {
                                            if (AndroidConfig.control) {
                                                if (thisProcessJson.length() > 0) {//防止bug，消息推送未处理
                                                    processView.initProcess(thisProcessJson.getJSONObject(String.valueOf(question_number)));
                                                    processView.loadErrorCause(thisAppJson.getJSONObject(String.valueOf(question_number)));
                                                } else {
                                                    processView.NullData(true);
                                                }

                                                processView1.setVisibility(View.VISIBLE);
                                            } else {
                                                processDialog.setVisibility(View.VISIBLE);
                                                processView1.setVisibility(View.GONE);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    lastbtn.setVisibility(View.VISIBLE);
                                    // 只做了加载动画的控制，动作控制交由主动点击完成
                                    loading.setVisibility(View.GONE);
                                });
                            }
                        }

                        // A finish flag ends the run: tourist uses are counted down, heartbeat
                        // counting stops, and the socket is closed if socketFinish reports
                        // success.
                        if (contentJson.has("finish")) {
                            viewMethod.reduceTouristNum(context);
                            sign_connection = -1;
                            isfinish = true;
                            boolean closeStatus = viewMethod.socketFinish(userId, sessionid, socketCommunication);
                            if (closeStatus) {
                                closeWebsocket();
                            }

                            if (history_mark) {
                                warning_text = drawOKERROR.toString();// 在加载历史错题的时候该值继续使用
                            } else {
                                if (suitejson != null) {
                                    warning_text = makeAllAppJson(suitejson);
                                }
                            }
                        }
                    } else if (res.has("resultcode") && "500".equals(res.getString("resultcode"))) {
                        // {"resultCode":"500","sessionId":"","content":{"cmd":"CorrectExercise","semantickey":{"errcode":3,"errmsg":"OCR服务返回空,ocr引擎可能未启动"},"sessionid":""}}

                        JSONObject con = res.getJSONObject("content");
                        String cause = con.getString("cause");
                        // 绘图步骤
                        drawWholepageError();

                        if (con.has("finish") || "当前访问量过大,请稍后再试!".equals(cause)) {
                            if (con.optBoolean("finish")) {
                                boolean closeStatus = viewMethod.socketFinish(userId, sessionid, socketCommunication);
                                if (closeStatus) {
                                    closeWebsocket();
                                    runOnUiThread(() -> loading.setVisibility(View.GONE));
                                }
                            }
                            if (correctAgain2) {
                                runOnUiThread(() -> {
                                    correctdialog.setVisibility(View.GONE);
                                    lastbtn.setVisibility(View.GONE);
                                });
                            }
                            if (!"当前题暂不支持,换个题试试吧!".equals(cause)) {
                                if ("识别或layout解析数据为null".equals(cause)) {
                                    errorDialogShow("无有效识别内容，请重新上传图片");
                                } else {
                                    errorDialogShow(cause);
                                }
                            } else {
                                errorDialogShow("系统繁忙，请稍后再试!");
                            }

                            closeWebsocket();
                        }
                    } else if (res.has("resultCode") && "500".equals(res.getString("resultCode")) && res.has("resultMsg")) {
                        // {"resultCode":"500","resultMsg":"无法成功识别!"}
                        sign_connection = -1;
                        // 改变button布局
                        if (correctAgain2) {
                            runOnUiThread(() -> {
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
                        sign_connection = -1;

                        runOnUiThread(() -> {
                            correctdialog.setVisibility(View.GONE);
                            lastbtn.setVisibility(View.GONE);
                        });

                        errorDialogShow(res.getJSONObject("content").getString("cause"));
                        closeWebsocket();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the current page's view of the stores. With a page map, local index i takes global
     * index thisPage[i]: for thisPage [3,4,5], local 0 gets global 3. Without one both fields
     * share the global objects, so later puts show through. A page marked with code 500, or one
     * without sections, keeps empty views.
     */
    final void makeOnesPageData() {
        try {
            thisAppJson = new JSONObject();
            thisProcessJson = new JSONObject();
            if (layoutJson.has("suites")) {
                JSONArray suitesArray = layoutJson.getJSONArray("suites");
                if (suitesArray.getJSONObject(page_number).has("sections")) {
                    if (thisPage != null && thisPage.size() > 0) {
                        //当前页有所有批改数据
                        for (int i = 0; i < thisPage.size(); i++) {
                            if (allAppJson.has(String.valueOf(thisPage.get(i)))) {
                                thisAppJson.put(String.valueOf(i), allAppJson.getJSONObject(String.valueOf(thisPage.get(i))));
                            }
                            if (allProcessJson.has(String.valueOf(thisPage.get(i)))) {
                                thisProcessJson.put(String.valueOf(i), allProcessJson.getJSONObject(String.valueOf(thisPage.get(i))));
                            }
                        }
                    } else {
                        //单页结果
                        thisAppJson = allAppJson;
                        thisProcessJson = allProcessJson;
                    }
                } else if (suitesArray.getJSONObject(page_number).has("code") && 500 == suitesArray.getJSONObject(page_number).getInt("code")) {
                    thisAppJson = new JSONObject();
                    thisProcessJson = new JSONObject();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 处理版面数据：切割题目图片并刷新识别面板
     */
    private void disposeLayout(JSONObject layoutjsoncontent) {
        getLayout = true;

        // 展示拆解题目 包括图片切割
        if (layoutjsoncontent.length() > 0) {
            if (initial_imagePath != null) {
                getCutImg(layoutjsoncontent, Base64Tools.stringToBitmap(initial_imagePath));
            }
        }

        // 标记每道题的版面已加载
        for (int i = 0; i < question_number_all; i++) {
            layoutFinishMap.put(i, true);
        }

        runOnUiThread(() -> {
            newIdentifyTextFragment.showVisionView(layout_topics, question_number, context);

            // 点击批改：layout返回后在点击按钮切换
            if (ButtonClick) {
                loading.setVisibility(View.GONE);
            }

            if (arrow_2.getVisibility() == View.VISIBLE || arrow_3.getVisibility() == View.VISIBLE) {
                red_point_1.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Makes sure every section 0..count-1 has an entry in both stores and in layoutFinishMap. A
     * section without sectionjson makes getJSONObject throw, so filling stops at that index and
     * earlier ones are kept.
     */
    private void disPoseMapData(JSONObject suitejsoncontent, int question_number_all) {
        try {
            for (int i = 0; i < question_number_all; i++) {
                JSONObject sectionsJson = suitejsoncontent.getJSONObject(String.valueOf(i));
                JSONObject sectionJson = sectionsJson.getJSONObject("sectionjson");
                // A section without solveprocedure gets an empty process object, which replaces
                // any process stored for it earlier.
                if (!sectionJson.has("solveprocedure")) {
                    allProcessJson.put(String.valueOf(i), new JSONObject());
                }
                //题号空数据保护
                if (!sectionJson.has("stepresult") && !sectionJson.has("answerresult") && !allAppJson.has(String.valueOf(i))) {
                    allAppJson.put((String.valueOf(i)), new JSONObject());
                    if (arrow_2.getVisibility() == View.INVISIBLE) {
                        runOnUiThread(() -> {
                            // 处理错题后面的图标
                            if (ButtonClick) {
                                togrey();
                                if (red_point_2.getVisibility() == View.VISIBLE) {
                                    red_point_2.setVisibility(View.GONE);
                                }
                                text_2.setTextColor(getColor(R.color.white));
                                title_2.setSelected(true);

                                arrow_2.setVisibility(View.VISIBLE);
                                identifyView1.setVisibility(View.VISIBLE);
                                identifyView.switchImg(true);
                                processView1.setVisibility(View.GONE);
                                geometryView.setVisibility(View.GONE);
                            } else {
                                if (arrow_2.getVisibility() == View.INVISIBLE) {
                                    red_point_2.setVisibility(View.VISIBLE);
                                } else {
                                    red_point_2.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }

                if (!layoutFinishMap.containsKey(i)) {
                    layoutFinishMap.put(i, null);
                }

                if (!allAppJson.has(String.valueOf(i))) {
                    allAppJson.put(String.valueOf(i), new JSONObject());
                }

                if (!allProcessJson.has(String.valueOf(i))) {
                    allProcessJson.put(String.valueOf(i), new JSONObject());
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取答案批改信息 各个控件操作动作
     *
     * @param sectionstepcorrectjson 答案部分的数据
     */
    private void getAppMap(JSONObject sectionstepcorrectjson) {
        try {
            if (sectionstepcorrectjson.has("sectionindex")) {
                if (!(allAppJson.has(String.valueOf(sectionstepcorrectjson.getInt("sectionindex")))) || !correctAgain) {
                    allAppJson.put(String.valueOf(sectionstepcorrectjson.getInt("sectionindex")),
                            sectionstepcorrectjson);
                }
                makeOnesPageData();
            }
            if (allAppJson.has(String.valueOf(question_number))) {

                if (!correctAgain2) {
                    runOnUiThread(() -> {
                        // 处理错题后面的图标
                        if (ButtonClick) {
                            togrey();
                            if (red_point_2.getVisibility() == View.VISIBLE) {
                                red_point_2.setVisibility(View.GONE);
                            }

                            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_correct).into(loadImg);
                            loading.setVisibility(View.GONE);

                            text_2.setTextColor(getColor(R.color.white));
                            title_2.setSelected(true);
                            arrow_2.setVisibility(View.VISIBLE);
                        } else {
                            if (arrow_2.getVisibility() == View.INVISIBLE) {
                                red_point_2.setVisibility(View.VISIBLE);
                            } else {
                                red_point_2.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                drawAllOkAndERROR();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取分析过程批改信息
     *
     * @param stemprocedurejson 题干与步骤信息
     */
    private void getProcessMap(JSONObject stemprocedurejson) {
        try {
            if (stemprocedurejson.has("sectionindex") && stemprocedurejson.has("solveprocedure")) {
                // 本题未有过程答案 并且默认不进行多次批改
                if (!(allProcessJson.has(String.valueOf(stemprocedurejson.getInt("sectionindex"))))
                        || !correctAgain) {
                    allProcessJson.put(String.valueOf(stemprocedurejson.getInt("sectionindex")),
                            stemprocedurejson.getJSONObject("solveprocedure"));
                    makeOnesPageData();
                    runOnUiThread(() -> {
                        try {
                            if (allProcessJson.has(String.valueOf(question_number))) {
                                if (arrow_3.getVisibility() == View.INVISIBLE) {// 未切到分析过程按钮
                                    red_point_3.setVisibility(View.VISIBLE);
                                } else {
                                    processView1.setVisibility(View.VISIBLE);
                                    drawGeometry(question_number,-1);
                                }

                                // AndroidConfig.control picks between the in-page process view and
                                // the process dialog.
                                if (AndroidConfig.control) {
                                    if (arrow_3.getVisibility() == View.VISIBLE)
                                        processView1.setVisibility(View.VISIBLE);
                                    processView.initProcess(allProcessJson.getJSONObject(String.valueOf(question_number)));
                                } else {
                                    if (arrow_3.getVisibility() == View.VISIBLE) {
                                        processDialog.setVisibility(View.VISIBLE);
                                        processView1.setVisibility(View.GONE);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将layout_json中sectionloc截图
     *
     * @param layoutjsoncontent 布局layoutjson
     * @param initialbitmap     原图bitmap
     */
    final void getCutImg(JSONObject layoutjsoncontent, Bitmap initialbitmap) {
        try {
            if (cutimagepath != null) {
                cutimagepath = new JSONObject();
            }

            if (layoutjsoncontent.has("suites")) {
                JSONArray suitesArray = layoutjsoncontent.getJSONArray("suites");
                JSONObject json = suitesArray.getJSONObject(page_number);
                if (json.has("sections")) {
                    // 存在题目编号说明为多题裁剪
                    if (!"errorbook".equals(this.getIntent().getStringExtra("mark"))) {
                        runOnUiThread(() -> error_book.setVisibility(View.VISIBLE));
                    }

                    JSONArray jsonArray = json.getJSONArray("sections");
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONArray sectionloc = jsonArray.getJSONObject(i).getJSONArray("sectionloc");
                        if (thisPage != null && thisPage.size() > 0) {
                            cutimagepath.put(String.valueOf(thisPage.get(i)), CutImage.cutImageByLoc(sectionloc, initialbitmap));
                        } else {
                            cutimagepath.put(String.valueOf(i), CutImage.cutImageByLoc(sectionloc, initialbitmap));
                        }

                    }

                } else {
                    runOnUiThread(() -> error_book.setVisibility(View.GONE));

                    // 无题目切分时使用整图
                    cutimagepath.put("0", Base64Tools.bitmapToBase64(initialbitmap));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存题干引导数据(textkey/cellkey/lexerkey/questiontext)
     *
     * @param response 当前解析Json的所有数据
     */
    private void makeGuideJson(JSONObject response) {
        try {
            if (response.has("textkey")) {
                JSONObject stemdata = new JSONObject();
                if (response.has("cellkey")) {
                    stemdata.put("cellkey", response.getJSONObject("cellkey"));
                }

                if (response.has("lexerkey")) {
                    stemdata.put("lexerkey", response.getJSONObject("lexerkey"));
                }

                stemdata.put("textkey", response.getString("textkey"));
                // 获取到题目
                String questionText = response.getJSONObject("solveprocedure").getJSONArray("procedures").getJSONObject(0).getString("question");
                stemdata.put("questiontext", questionText);
                stemProcedureJson.put(response.getInt("sectionindex"), stemdata);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 接收返回的异常错误码
     * resultcode:200/500/402
     * {"resultcode":"500","sessionid":"","content":{"errcode":"0","errmsg":"","sectionindex":1,"finish":true}}
     * {"resultcode":"200","sessionid":"","content":{"errcode":"0","finish":true}}
     * sectionindex--->pic index
     * finish--->true
     * errcode--->0
     *
     * @param res 批改后的返回数据
     */
    private void errorMessage(JSONObject res) {
        try {
            if (res.has("resultcode") && res.has("content")) {
                JSONObject content = res.getJSONObject("content");
                //获取布局模板，进行切割、识别、布局
                if (content.has("layoutjson") && !getLayout) {
                    layoutJson = content.getJSONObject("layoutjson");
                    makeLayoutTopic();
                    for (int i = 0; i < layout_topics.length(); i++) {// 将图片所识别的错误文字部分赋值
                        // getBoolean throws when a section lacks recognizeresult, which ends
                        // marking at that section.
                        if (!(layout_topics.getJSONObject(i).getBoolean("recognizeresult")) && i != -1) {
                            error_msg.put(i, "图片识别失败,请重试");
                        }
                    }
                } else if (content.has("suitejson")) {
                    int completed_number = -1;
                    // The section count comes from more_question_number when several pages were
                    // counted; otherwise from the first-run or re-correction count, as chosen by
                    // correctAgain.
                    if (more_question_number == 0) {
                        if (correctAgain) {// 默认进入
                            completed_number = question_number_all;// 更新为最大题号数
                        } else {// 点击重新批改按钮后
                            completed_number = correct_question_number_all;
                        }
                    } else {
                        completed_number = more_question_number;
                    }
                    // 尝试遍历每一题,看是否有报异常
                    JSONObject contentsuitejson = content.getJSONObject("suitejson");
                    for (int i = 0; i < completed_number; i++) {// 进度为百分之百时
                        JSONObject response = contentsuitejson.getJSONObject(String.valueOf(i));
                        int index = -1;
                        String matchresult = null;
                        String cause = null;
                        // 部分异常处理
                        if (response.has("sectionjson")) {// {"resultcode":"200","sessionid":"","content":{"suitejson":{"0":{"content":{"cmd":"visionapp","sectionjson":{"cause":"无法成功识别!","sectionindex":0,"matchresult":"DOUBT_VISION_RESULT_ERROR","sectionloc":[0.01,0.36,1.07,0.36,1.07,0.76,0.01,0.76]}}}}}}
                            // {"sectionindex":2,"matchresult":"ERROR_NOANSWER",
                            // "cause":"沒有输入过程和答案"}}
                            // "cause":"MKU理解失败,请学习机工程师解决!---InterpreterResend"}
                            JSONObject contentSectionJson = response.getJSONObject("sectionjson");
                            index = contentSectionJson.getInt("sectionindex");
                            if (contentSectionJson.has("matchresult")) {
                                matchresult = contentSectionJson.getString("matchresult");
                                if (contentSectionJson.has("cause")) {
                                    cause = contentSectionJson.getString("cause");
                                }
                            } else {
                                if (contentSectionJson.has("content")) {
                                    JSONObject contentjson = contentSectionJson.getJSONObject("content");
                                    index = contentjson.getInt("sectionindex");
                                    matchresult = contentjson.getString("matchresult");
                                    if (contentjson.has("cause")) {
                                        cause = contentjson.getString("cause");
                                    }
                                }
                            }
                        } else {
                            if (contentsuitejson.has("content")) {
                                JSONObject contentjson = contentsuitejson.getJSONObject("content");
                                index = contentjson.getInt("sectionindex");
                                if (contentjson.has("matchresult")) {
                                    matchresult = contentjson.getString("matchresult");
                                    if (contentjson.has("cause")) {
                                        cause = contentjson.getString("cause");
                                    }
                                }
                            }
                        }
                        String causeInfo = null;
                        // A missing matchresult is matched as the empty string and leaves the
                        // message null.
                        switch (matchresult == null ? "" : matchresult) {// MKU语义理解
                            case "DOUBT_NOSUPPORT":
                                causeInfo = cause;
                                if (cause == null || cause.isEmpty()) {
                                    causeInfo = null;
                                } else {
                                    // MKU理解失败,请学习机工程师解决!---InterpreterResend
                                    String replace = cause.toLowerCase();
                                    String[] split = replace.split("---");
                                    causeInfo = split[split.length - 1];
                                    if (causeInfo.indexOf("mku") >= 0 || causeInfo.indexOf("理解") >= 0) {
                                        causeInfo = "批改失败：题目理解失败，请更换题目进行检查";
                                    } else if (causeInfo.indexOf("interpreter") >= 0 || causeInfo.indexOf("推理") >= 0) {
                                        causeInfo = "批改失败：题目推理失败，请更换题目进行检查";
                                    } else if (causeInfo.indexOf("cip") >= 0 || causeInfo.indexOf("过程") >= 0) {
                                        causeInfo = "数据库请求失败，请重试";
                                    } else {
                                        causeInfo = "批改失败，请更换题目进行检查";
                                    }
                                }
                                break;
                            case "ERROR_NOANSWER":
                                causeInfo = "题目未作答";
                                break;
                            case "DOUBT_VISION_RESULT_ERROR":
                                causeInfo = "图片识别失败,请重试";
                                break;
                            case "DOUBT_CORRECT_STEP_ERROR":
                                causeInfo = "批改失败：题目理解失败，请更换题目进行检查";
                                break;
                            default:
                                break;
                        }
                        // A section whose index could not be read is stored under -1 with no
                        // message.
                        if (index != -1) {
                            error_msg.put(index, causeInfo);
                        } else {// 后台未能正常返回index数据
                            error_msg.put(index, null);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 默认序号遍历 layout每个空格代表一个图片 每个图片的sections存在有数量不定的题目 将序号标记为0-question_total 图片集模式下则单独处理
     */

    final void makeLayoutTopic() {

        int p_number = 0;
        more_question_number = 0;
        try {
            if (layoutJson.has("suites")) {
                // 获取总图片张数
                JSONArray list = layoutJson.getJSONArray("suites");

                JSONObject json = list.getJSONObject(page_number);

                // 所有图片下的题目
                for (int i = 0; i < list.length(); i++) {
                    List<Integer> all_page = new ArrayList<>();
                    // list图片集对应layoutJson该项
                    if (list.getJSONObject(i).has("sections")) {
                        // 获取单个图片下题目
                        JSONArray jsonArray = list.getJSONObject(i).getJSONArray("sections");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            all_page.add(more_question_number);
                            more_question_number++;
                        }
                        // The page map is recorded only when cropped images exist; each image's
                        // Base64 text is the key.
                        if (imageList.length() > 0) {
                            // 图片集模式下题号跨页连续编号
                            mapping.put(imageList.getString(i), all_page);
                        }
                    } else {
                        // suitejson {0:{code:500}}
                        all_page.add(p_number);
                        if (imageList.length() > 0) {
                            mapping.put(imageList.getString(i), all_page);
                        }
                    }
                }
                // errorStore is built only once per activity, so error-book marks survive a page
                // switch or a re-correction.
                if (errorStore.size() == 0) {
                    for (int i = 0; i < list.length(); i++) {
                        Map<Integer, String> allPage = new HashMap<>();

                        // list图片集对应layoutJson该项
                        if (list.getJSONObject(i).has("sections")) {
                            // 获取单个图片下题目
                            JSONArray jsonArray = list.getJSONObject(i).getJSONArray("sections");

                            for (int j = 0; j < jsonArray.length(); j++) {
                                allPage.put(j, "");
                            }
                            errorStore.put(i, allPage);
                        } else {
                            // suitejson {0:{code:500}}
                            allPage.put(p_number, "");
                            errorStore.put(i, allPage);
                        }
                    }
                }
                // 定位该页对应多题所在的题目位置
                if (imageList.length() > 0) {
                    thisPage = mapping.get(imageList.getString(page_number));
                } else {
                    thisPage = new ArrayList<>();
                }

                // 本页第一次批改
                if (!correctAgain2) {
                    // 若该页无布局 给个default默认数组
                    if (json.has("sections")) {
                        layout_topics = new JSONArray(json.getJSONArray("sections").toString());
                    } else {
                        layout_topics = new JSONArray();
                    }

                    question_number_all = layout_topics.length();
                    // 重新批改页
                } else {
                    if (json.has("sections")) {
                        for (int i = 0; i < json.getJSONArray("sections").length(); i++) {
                            layout_topics = new JSONArray(json.getJSONArray("sections").toString());
                        }
                    }

                    correct_question_number_all = layout_topics.length();
                }

                // The question chooser appears only when the page holds more than one question.
                if (layout_topics.length() > 1) {
                    hlist(layout_topics.length());
                } else {
                    horizontalList.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取原图切割图中的批改反馈数据 执行绘图
     */
    private void drawWholepageError() {
        drawCorrectResult = new DrawCorrectResult(context);

        JSONArray image = new JSONArray();

        JSONObject decodejson = new JSONObject();
        try {
            if (imageList.length() > 0) {
                if (layoutJson.has("suites")) {
                    JSONArray suitesArray = layoutJson.getJSONArray("suites");
                    if (suitesArray.getJSONObject(page_number).has("sections")) {
                        if (thisPage != null && suitejson != null) {
                            for (int i = 0; i < suitejson.length(); i++) {
                                if (thisPage.contains(i)) {
                                    decodejson.put(String.valueOf(i), suitejson.getJSONObject(String.valueOf(i)));
                                }
                            }
                        } else {
                            wholePageView.showImg(initial_imagePath);
                            return;
                        }
                    } else if (suitesArray.getJSONObject(page_number).has("code") && 500 == suitesArray.getJSONObject(page_number).getInt("code")) {
                        wholePageView.showImg(initial_imagePath);
                        return;
                    }
                }
            } else {
                decodejson = suitejson;
            }

            String cutimage_output_path = "";
            JSONObject sectionJson = null;
            JSONObject sectionsJson = null;

            if (decodejson != null) {
                // Draws questions one after another, each on the previous output. image holds
                // [null, initial] for the first call. Later calls drop the first entry and append
                // the last output: [initial, P1], then [P1, P2]. The second element is always the
                // newest picture.
                if (question_number_all > 1) {
                    for (int i = 0; i < question_number_all; i++) {
                        sectionsJson = new JSONObject();
                        // With a page map, local index i is looked up as global index thisPage[i];
                        // a missing entry leaves an empty object, which is skipped.
                        if (thisPage != null && thisPage.size() > 0) {
                            if (decodejson.has(String.valueOf(thisPage.get(i)))) {
                                sectionsJson = decodejson.getJSONObject(String.valueOf(thisPage.get(i)));
                            } else {
                                Log.e(ContentValues.TAG, "drawWholepageError: 绘制多页对错数据错误:题目" + i);
                            }
                        } else {
                            if (decodejson.has(String.valueOf(i))) {
                                sectionsJson = decodejson.getJSONObject(String.valueOf(i));
                            } else {
                                Log.e(ContentValues.TAG, "drawWholepageError: 绘制整页对错数据错误:题目" + i);
                            }
                        }

                        if (sectionsJson.has("content") || sectionsJson.has("sectionjson")) {
                            if (sectionsJson.has("content")) {
                                sectionJson = sectionsJson.getJSONObject("content");
                            } else if (sectionsJson.has("sectionjson")) {
                                sectionJson = sectionsJson.getJSONObject("sectionjson");
                            }

                            if ("".equals(cutimage_output_path)) {
                                image.put("null");
                                image.put(initial_imagePath);
                            } else {
                                if (image.length() > 1) {
                                    image.remove(0);
                                    image.put(cutimage_output_path);
                                } else {
                                    image.put("null");
                                    image.put(cutimage_output_path);
                                }
                            }
                            cutimage_output_path = drawCorrectResult.drawImgCorrectQuestion(image, sectionJson);
                        }
                    }
                } else {
                    // A single question uses the first mapped index, or 0, and falls back to a
                    // content block at the top level.
                    int index = 0;
                    if (thisPage != null && thisPage.size() > 0) {
                        index = thisPage.get(0);
                    }
                    if (decodejson.has(String.valueOf(index))) {
                        sectionsJson = decodejson.getJSONObject(String.valueOf(index));
                        if (sectionsJson.has("content")) {
                            sectionJson = sectionsJson.getJSONObject("content");
                        } else if (sectionsJson.has("sectionjson")) {
                            sectionJson = sectionsJson.getJSONObject("sectionjson");
                        }
                    } else if (decodejson.has("content")) {
                        sectionJson = decodejson.getJSONObject("content");
                    }
                    image.put("null");
                    image.put(initial_imagePath);
                    if (sectionJson != null) {
                        cutimage_output_path = drawCorrectResult.drawImgCorrectQuestion(image, sectionJson);
                    }
                }
            }
            // The panel changes only when something was drawn; a null path still loads the
            // question outlines.
            if (!"".equals(cutimage_output_path)) {
                if (cutimage_output_path != null) {
                    wholePageView.showImg(cutimage_output_path);
                }
                if (layout_topics != null && layout_topics.length() > 0) {
                    wholePageView.loadProfile(layout_topics);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据layoutJson索引查找可用的版面数据
     */
    private JSONArray try2GetLayoutJson(JSONArray roughLayoutJson, int layoutIndex, int imageListIndex) {
        try {
            if (roughLayoutJson.getJSONObject(layoutIndex).has("column_respond") || roughLayoutJson.getJSONObject(layoutIndex).has("sections") || roughLayoutJson.getJSONObject(layoutIndex).has("pictures")) {
                return roughLayoutJson;
            }
            for (int index = layoutIndex; index < imageListIndex; index++) {
                if (roughLayoutJson.getJSONObject(index).has("sections")) {
                    return roughLayoutJson;
                }
            }
            for (int index = layoutIndex; index > 0; index--) {
                if (roughLayoutJson.getJSONObject(index).has("sections")) {
                    return roughLayoutJson;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Summarises a suitejson as an array in section order. Sections with sectionjson are reduced
     * to sessionid, sectionindex and matchresult; others are copied whole. Only keys 0..n-1 are
     * visited, where n is the key count, so keys 0, 1 and 5 give n 3 and skip 5. A missing field
     * returns an empty string.
     */
    private String makeAllAppJson(JSONObject suitejson) {
        try {
            JSONArray suitejsonArray = new JSONArray();
            List<String> suitesjsonlist = new ArrayList();
            Iterator iterator_sjon = suitejson.keys();
            while (iterator_sjon.hasNext()) {//放入所有i数值
                suitesjsonlist.add((String) iterator_sjon.next());
            }
            int n = suitesjsonlist.size();
            for (int i = 0; i < n; i++) {
                if (suitesjsonlist.contains("" + i)) {
                    JSONObject sectionsJson = suitejson.getJSONObject("" + i);
                    if (sectionsJson.has("sectionjson")) {
                        JSONObject sectionJson = sectionsJson.getJSONObject("sectionjson");
                        JSONObject newSectionJson = new JSONObject();
                        newSectionJson.put("sessionid", sectionJson.getString("sessionid"));
                        newSectionJson.put("sectionindex", sectionJson.getInt("sectionindex"));
                        newSectionJson.put("matchresult", sectionJson.getString("matchresult"));
                        suitejsonArray.put(newSectionJson);
                    } else {
                        suitejsonArray.put(sectionsJson);
                    }
                }
            }
            return suitejsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    // ===============================逻辑部分==================================

    /**
     * 切换到第num题，刷新加载动画、红点、过程与识别面板
     *
     * @param num 当前页内的题号
     */
    final void showProcess(int num) {
        if (geometryThread != null) {
            geometryThread.interrupt();
            geometryThread = null;
        }
        // 图片集模式下换算为全局题号
        int sectionIndex = thisPage != null && thisPage.size() > 0 ? thisPage.get(num) : num;
        runOnUiThread(() -> {
            try {
                ButtonClick = false;
                // The GIF logic runs only on an actual change of question; tapping the current one
                // skips it.
                if (question_number != num) {
                    if (arrow_1.getVisibility() == View.VISIBLE) {
                        if (!layoutFinishMap.containsKey(sectionIndex)) {
                            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
                            loading.setVisibility(View.VISIBLE);
                        } else {
                            loading.setVisibility(View.GONE);
                        }
                    } else if (arrow_2.getVisibility() == View.VISIBLE) {
                        if (!allAppJson.has(String.valueOf(sectionIndex))) {
                            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_correct).into(loadImg);
                            loading.setVisibility(View.VISIBLE);
                        } else {
                            loading.setVisibility(View.GONE);
                        }
                    } else if (arrow_3.getVisibility() == View.VISIBLE) {
                        if (!allProcessJson.has(String.valueOf(sectionIndex))) {
                            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_question).into(loadImg);
                            loading.setVisibility(View.VISIBLE);
                        } else {
                            loading.setVisibility(View.GONE);
                        }
                    }
                }
                // 已查看过的题目不再显示红点
                if (question_click.contains(num)) {
                    red_point_1.setVisibility(View.GONE);
                    red_point_2.setVisibility(View.GONE);
                    red_point_3.setVisibility(View.GONE);
                } else {
                    if (getLayout) {
                        red_point_1.setVisibility(View.VISIBLE);
                    }
                    if (allAppJson.has(String.valueOf(sectionIndex))) {
                        red_point_2.setVisibility(View.VISIBLE);
                    }
                    if (allProcessJson.has(String.valueOf(sectionIndex))) {
                        red_point_3.setVisibility(View.VISIBLE);
                    }
                    if (arrow_1.getVisibility() == View.VISIBLE) {
                        red_point_1.setVisibility(View.GONE);
                    } else if (arrow_2.getVisibility() == View.VISIBLE) {
                        red_point_2.setVisibility(View.GONE);
                    } else if (arrow_3.getVisibility() == View.VISIBLE) {
                        red_point_3.setVisibility(View.GONE);
                    }
                }
                question_number = num;
                question_click.add(num);
                if (allProcessJson.has(String.valueOf(sectionIndex))) {
                    JSONObject processJson = allProcessJson.getJSONObject(String.valueOf(sectionIndex));
                    // A process counts only with a non-empty procedures array; otherwise the
                    // process view shows its empty state.
                    if (processJson.has("procedures") && processJson.getJSONArray("procedures").length() > 0) {
                        if (AndroidConfig.control) {
                            if (arrow_3.getVisibility() == View.VISIBLE) {
                                processView1.setVisibility(View.VISIBLE);
                            }
                            processView.initProcess(processJson);
                            processView.loadErrorCause(thisAppJson.getJSONObject(String.valueOf(question_number)));
                        } else if (arrow_3.getVisibility() == View.VISIBLE) {
                            processDialog.setVisibility(View.VISIBLE);
                            processView1.setVisibility(View.GONE);
                        }
                        if (arrow_3.getVisibility() == View.VISIBLE) {
                            drawHighligtGeometry(sectionIndex);
                        }
                    } else {
                        processView.NullData(true);
                    }
                } else {
                    processView.NullData(true);
                }
                if (!layout_topics.isNull(question_number)
                        && layout_topics.getJSONObject(question_number) != null) {
                    drawGeometry(question_number, -1);
                    if (arrow_3.getVisibility() != View.VISIBLE) {
                        geometryView.setVisibility(View.GONE);
                    }
                    newIdentifyTextFragment.showVisionView(layout_topics, question_number, context);
                    // With a correction result the marks are drawn; without one the matching
                    // button is shown and the crop, or the full image if no crop exists, is
                    // displayed with the section's message.
                    if (allAppJson.has(String.valueOf(sectionIndex))) {
                        drawAllOkAndERROR();
                    } else {
                        if (error_msg.get(sectionIndex) != null) {
                            again_photo.setVisibility(View.VISIBLE);
                            again_correct.setVisibility(View.GONE);
                        } else {
                            again_correct.setVisibility(View.VISIBLE);
                            again_photo.setVisibility(View.GONE);
                        }
                        Log.e(ContentValues.TAG, "run: 无绘制对错数据");
                        if (cutimagepath.has(String.valueOf(sectionIndex))) {
                            identifyView.showImg(cutimagepath.getString(String.valueOf(sectionIndex)), error_msg.get(sectionIndex));
                        } else {
                            identifyView.showImg(initial_imagePath, error_msg.get(sectionIndex));
                        }
                    }
                } else {
                    Log.e(ContentValues.TAG, "暂无相关识别数据");
                }
                // errorStore.get(page_number) must exist here; it does once makeLayoutTopic has
                // run for that layout.
                if (errorStore.get(page_number).containsKey(question_number)) {
                    if ("添加成功".equals(errorStore.get(page_number).get(question_number))) {
                        error_book.setSelected(true);
                    } else {
                        error_book.setSelected(false);
                    }
                } else {
                    error_book.setSelected(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取单个图片中批改数据位置，做到绘图传参
     */
    final void drawAllOkAndERROR() {
        List<JSONArray> sectionloc = new ArrayList<>();
        List<String> matchresult = new ArrayList<>();
        int sectionIndex;
        if (thisPage != null && thisPage.size() > 0) {
            sectionIndex = thisPage.get(question_number);//定位第几位置index
        } else {
            sectionIndex = question_number;
        }

        try {
            JSONObject json = null;
            // A question with no result uses an empty object, which matches neither branch below.
            if (thisAppJson.has(String.valueOf(question_number))) {
                json = thisAppJson.getJSONObject(String.valueOf(question_number));
            } else {
                json = new JSONObject();
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Thread.sleep(500);
            }
            runOnUiThread(() -> {
                if (error_msg.get(sectionIndex) != null) {
                    again_photo.setVisibility(View.VISIBLE);
                    again_correct.setVisibility(View.GONE);
                } else {
                    again_correct.setVisibility(View.VISIBLE);
                    again_photo.setVisibility(View.GONE);
                }
            });

            if (json == null) {
                if (cutimagepath.length() > 0) {
                    int finalIndex = sectionIndex;
                    runOnUiThread(() -> {
                        try {
                            // 将图制图 作模板草图
                            identifyView.showImg(cutimagepath.getString(String.valueOf(finalIndex)), error_msg.get(finalIndex));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } else if (json.has("stepresult") || json.has("answerresult")) {
                String errorMsg = error_msg.get(json.getInt("sectionindex"));

                JSONObject answer_msg = null;
                // A step result is preferred over an answer result when both exist.
                if (json.has("stepresult")) {
                    answer_msg = json.getJSONObject("stepresult");
                } else if (json.has("answerresult")) {
                    answer_msg = json.getJSONObject("answerresult");
                }

                int locfirst = 0, loclast = 0;

                if (json.has("sectionloc")) {
                    JSONArray locarray = json.getJSONArray("sectionloc");
                    locfirst = locarray.getInt(0);
                    loclast = locarray.getInt(1);
                }
                JSONArray addarray;
                if (answer_msg.has("userstepresult") && (addarray = answer_msg.getJSONArray("userstepresult")).length() > 0) {
                    int length = addarray.length();

                    for (int k = 0; k < length; k++) {
                        JSONObject jsonObject = addarray.getJSONObject(k);
                        if (jsonObject.has("usersteploc") && jsonObject.has("userstepmatch")) {
                            JSONArray newarray = new JSONArray();

                            JSONArray usersteploc = jsonObject.getJSONArray("usersteploc");
                            int stepSize = usersteploc.length();

                            // 步骤坐标换算为相对题目切图的坐标
                            for (int j = 0; j < stepSize; j++) {
                                // Even positions are x values and are shifted by sectionloc[0];
                                // odd positions are y values and are shifted by sectionloc[1]. For
                                // sectionloc starting 100, 400 and a step at 150, 420, the
                                // crop-relative point is 50, 20.
                                int coord = usersteploc.getInt(j);
                                if (j % 2 == 0) {
                                    coord -= locfirst;
                                } else {
                                    coord -= loclast;
                                }
                                newarray.put(coord);
                            }
                            sectionloc.add(newarray);
                            matchresult.add(jsonObject.getString("userstepmatch"));
                        }
                    }// 批改步骤的loc以及对错已完成

                    // 批改步骤的loc以及对错已完成 智能截取版面
                    drawCorrectResult = new DrawCorrectResult(context);

                    // Drawing needs crops; without them the collected locations are dropped.
                    if (cutimagepath.length() != 0) {
                        drawCorrectResult.drawAllOkAndERROR(sectionloc, matchresult, cutimagepath.getString(String.valueOf(sectionIndex)));
                    }
                } else {
                    // A result with no user steps is turned into a failure message shown on the
                    // full image.
                    error_msg.put(sectionIndex, "过程识别存在错误,理解失败,请重新上传。");
                    runOnUiThread(() -> {
                        identifyView.showImg(initial_imagePath, error_msg.get(sectionIndex));
                    });

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param popMsg 提醒用户的话语
     */
    final void errorDialogShow(String popMsg) {
        runOnUiThread(() -> {
            // The circling overlay is shown only when correctAgain is false; the loading GIF is
            // always hidden.
            if (!correctAgain) {
                correctdialog.setVisibility(View.VISIBLE);
            }

            loading.setVisibility(View.GONE);
            // A new dialog is built and shown unless one is already showing.
            if (dialog == null || !dialog.isShowing()) {
                dialog = new Dialog(NewViewAssemblyWebSocket.this, R.style.mydialog);
                dialog.setContentView(R.layout.dialog_tips);
                dialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);

                ((TextView) dialog.findViewById(R.id.dialogText)).setText(popMsg);
                ((ImageView) dialog.findViewById(R.id.dialogImg)).setImageResource(R.drawable.img_shibie_temp);
                // 点击重新拍照
                View.OnClickListener onClickListener = v -> {
                    switch (v.getId()) {
                        case R.id.dialogButton:// 重新拍照
                            gotoPhoto();
                            dialog.dismiss();
                            break;
                        case R.id.guanbi:// 关闭
                            Log.e(ContentValues.TAG, "关闭");
                            dialog.dismiss();
                            break;
                    }
                };
                dialog.findViewById(R.id.dialogButton).setOnClickListener(onClickListener);
                dialog.findViewById(R.id.guanbi).setOnClickListener(onClickListener);
                dialog.show();
            }
        });
    }

    /**
     * 弹出退出确认框
     */
    final void showBackDialog() {
        runOnUiThread(() -> {
            dialog = new Dialog(NewViewAssemblyWebSocket.this, R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_hint);
            TextView dialog_text = dialog.findViewById(R.id.dialogText);
            TextView power_text = dialog.findViewById(R.id.text_one);
            TextView photo_text = dialog.findViewById(R.id.text_two);

            dialog_text.setText("确认退出吗");
            power_text.setText("取消");
            photo_text.setText("确认返回");
            // 1.取消 2.返回上一页
            View.OnClickListener onClickListener = v -> {
                int id = v.getId();
                dialog.dismiss();
                switch (id) {
                    case R.id.btn_one://取消
                        break;
                    case R.id.btn_two:// 返回
                        Intent intent = null;
                        // History goes back to the history list and error book to the error book.
                        // Other pages opened with enteringError go to the error book; otherwise a
                        // tourist with uses left returns to the camera and everyone else to the
                        // main screen.
                        if (history_mark) {
                            if ("history".equals(this.getIntent().getStringExtra("mark"))) {// 历史记录
                                intent = new Intent(getApplicationContext(), HistoryActivity.class);
                            } else if ("errorbook".equals(this.getIntent().getStringExtra("mark"))) {
                                // 错题本进入时返回错题本
                                intent = new Intent(getApplicationContext(), ErrorBookActivity.class);
                                //是否为游客
                                intent.putExtra("isCorrect", touristNum -1 <= 0 && UserCommon.getIsTourist(context) ? false : true);
                            }
                        } else if (getIntent().hasExtra("enteringError")) {
                            // 错题本后跳转
                            intent = new Intent(getApplicationContext(), ErrorBookActivity.class);
                        } else {
                            if (touristNum - 1 > 0 && UserCommon.getIsTourist(context)) {//是游客且有剩余次数
                                intent = new Intent(getApplicationContext(), CameraActivity.class);
                            } else {
                                intent = new Intent(getApplicationContext(), MainActivity.class);
                            }
                        }
                        startActivity(intent);
                        finish();

                        break;

                }
            };
            dialog.findViewById(R.id.btn_one).setOnClickListener(onClickListener);
            dialog.findViewById(R.id.btn_two).setOnClickListener(onClickListener);
            dialog.show();
        });
    }

    /**
     * 关闭Websocket
     */
    private void closeWebsocket() {
        if (socketCommunication != null) {
            socketCommunication.close();
            if (socketCommunication != null) {
                socketCommunication.webClient = null;
            }
            socketCommunication = null;
        }
    }

    protected void onPause() {
        super.onPause();
        // Leaving the page discards the camera crops; subscribeSocket reads them only from
        // onCreate.
        AndroidConfig.oneOrTwo = true;
        CameraImage.destroyData();

        TalkingDataSDK.onPageBegin(context, "ViewAssemblyWebSocket");
    }

    protected void onResume() {
        super.onResume();
        TalkingDataSDK.onPageEnd(context, "ViewAssemblyWebSocket");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops socket events from reaching this instance after it is destroyed.
        EventBus.getDefault().unregister(this);
        closeWebsocket();
    }

    /**
     * @param section 该题的id号
     */
    private void getOtherHistory(int section) {
        new Thread(() -> {
            try {
                // 查询服务器是否有本题相应的item
                JSONObject articles = new JSONObject();
                userId = UserCommon.getUserInfo(context).getString("userId");
                articles.put("userid", userId);
                articles.put("suitesessionid", this.getIntent().getStringExtra("suitesessionid"));
                // 标识符：获取单条记录
                articles.put("type", "getOne");
                articles.put("cmd", "StudyHistory");
                articles.put("sectionindex", section);

                JSONObject studyhistory = MathMsgHeadUtils.createAppMsg(userId, sessionid, "GeneralAddvalue", "", articles);
                HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), studyhistory.toString(), new NewSectionResultCallback(NewViewAssemblyWebSocket.this, section));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * 从历史记录进入时加载该记录数据
     */
    private void histroy() {
        runOnUiThread(() -> {
            correctdialog.setVisibility(View.VISIBLE);
            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            loading.setVisibility(View.VISIBLE);
        });

        uuid = this.getIntent().getStringExtra("suitesessionid");
        if (this.getIntent().hasExtra("imagePath")) {
            originalImg = this.getIntent().getStringExtra("imagePath");
        }

        initFragment.initWholePageFragment(originalImg, fragmentManager, wholePageView);
        initFragment.initProcessFragment(fragmentManager, processView);
        initFragment.initGeometryFragment(null, fragmentManager, geometryFragment, R.id.geometryView);
        // 文本与图片
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView, getSupportFragmentManager());

        sessionid = this.getIntent().getStringExtra("suitesessionid");
        new Thread(() -> {
            try {
                // The stores are emptied before the request so the reply fills them from scratch.
                allAppJson = new JSONObject();
                allProcessJson = new JSONObject();
                // 查询服务器是否有本题相应的item
                JSONObject articles = new JSONObject();
                userId = UserCommon.getUserInfo(context).getString("userId");
                articles.put("userid", userId);
                articles.put("suitesessionid", sessionid);
                // 标识符：获取单条记录
                articles.put("type", "getOne");
                articles.put("cmd", "StudyHistory");

                JSONObject studyhistory = MathMsgHeadUtils.createAppMsg(userId, sessionid, "GeneralAddvalue", "", articles);
                HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), studyhistory.toString(), new HistoryResponseCallback(NewViewAssemblyWebSocket.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * 从错题本进入时获取单条错题数据
     */
    private void getOneError() {
        runOnUiThread(() -> {
            correctdialog.setVisibility(View.VISIBLE);
            Glide.with(context).asGif().override(gifWidth, gifHeight).load(R.drawable.gif_recogn).into(loadImg);
            loading.setVisibility(View.VISIBLE);
        });

        uuid = this.getIntent().getStringExtra("suitesessionid");
        // This reads the imgPath extra, while the reply handler below loads the picture from the
        // imagePath extra.
        if (this.getIntent().hasExtra("imgPath")) {
            originalImg = this.getIntent().getStringExtra("imgPath");
        }

        initFragment.initWholePageFragment(originalImg, fragmentManager, wholePageView);
        initFragment.initProcessFragment(fragmentManager, processView);
        initFragment.initGeometryFragment(null, fragmentManager, geometryFragment, R.id.geometryView);
        // 文本与图片
        initFragment.initVisionFragment(null, null, true, fragmentManager, identifyView, getSupportFragmentManager());

        new Thread(() -> {
            try {
                allAppJson = new JSONObject();
                allProcessJson = new JSONObject();
                JSONObject articles = new JSONObject();
                userId = UserCommon.getUserInfo(context).getString("userId");
                articles.put("userid", userId);
                articles.put("suitesessionid", this.getIntent().getStringExtra("suitesessionid"));
                articles.put("sectionindex", this.getIntent().getStringExtra("sectionindex"));
                articles.put("id", this.getIntent().getStringExtra("id"));
                // 标识符：获取单条错题
                articles.put("type", "getOne");
                articles.put("cmd", "wrongBook");

                JSONObject wrongBook = MathMsgHeadUtils.createAppMsg(userId, sessionid, "GeneralAddvalue", "", articles);
                HttpCommunication.postBody("/app/mathAppCenterApi", wrongBook.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(ContentValues.TAG, "网络出现异常!");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String res = response.body().string();
                        try {
                            JSONObject json_message = new JSONObject(res);
                            if (json_message.has("resultcode") && 200 == json_message.getInt("resultcode")) {
                                if (json_message.has("content") && !json_message.isNull("content")) {
                                    JSONObject responseBd = json_message.getJSONObject("content");
                                    JSONObject sectionJson = responseBd.getJSONObject("sectionjson");
                                    // Both puts use key 0 when page_number is 0, so the process
                                    // stored second is the one kept.
                                    allProcessJson.put(String.valueOf(page_number), new JSONObject());
                                    if (sectionJson.has("solveprocedure")) {
                                        allProcessJson.put(String.valueOf(0), sectionJson.getJSONObject("solveprocedure"));
                                    } else {
                                        allProcessJson.put(String.valueOf(0), new JSONObject());
                                        Log.e(ContentValues.TAG, "onResponse: 无过程数据");
                                    }
                                    makeOnesPageData();
                                    if (responseBd.has("layoutjson")) {
                                        layoutJson = responseBd.getJSONObject("layoutjson");
                                        makeLayoutTopic();
                                        question_number_all = layout_topics.length();
                                        if (cutimagepath == null) {
                                            cutimagepath = new JSONObject();
                                        }
                                        // loadImg converts the image to Base64 and waits for a
                                        // download if it is a link; the whole image then becomes
                                        // crop 0.
                                        loadImg(NewViewAssemblyWebSocket.this.getIntent().getStringExtra("imagePath"));
                                        layoutJson.put("originalimgpath", NewViewAssemblyWebSocket.this.getIntent().getStringExtra("imagePath"));
                                        cutimagepath.put("0", initial_imagePath);
                                        if (question_number_all > 1) {
                                            hlist(question_number_all);
                                        }
                                    } else {
                                        Log.e(ContentValues.TAG, "onResponse: 历史记录无识别数据");
                                    }

                                    if (sectionJson.has("sectionloc")) {
                                        history_again_correct.put("sectionloc", sectionJson.getJSONArray("sectionloc"));
                                    } else {
                                        // put with null removes the key, so a record without
                                        // sectionloc has none here.
                                        history_again_correct.put("sectionloc", null);
                                    }

                                    // A record without a step or answer result stores an error
                                    // message instead; with sectionerrorcontext the longer cause
                                    // rules are used.
                                    if (!sectionJson.has("stepresult") && !sectionJson.has("answerresult")) {
                                        if (sectionJson.has("sectionerrorcontext")) {
                                            String matchresult = sectionJson.getString("matchresult");
                                            disposeError(0, sectionJson.getJSONObject("sectionerrorcontext"), matchresult);
                                        } else {
                                            String matchresult = sectionJson.getString("matchresult");
                                            disposeNoneData(0, matchresult);
                                        }
                                    } else {
                                        history_again_correct.put("sectionindex", sectionJson.getInt("sectionindex"));
                                        JSONObject appContentJson = null;
                                        if (sectionJson.has("stepresult")) {
                                            // A step result selects correctImportantStep and an
                                            // answer result correctAnswer; either is rebuilt by
                                            // makeAppJson into the stepresult form
                                            // drawAllOkAndERROR reads.
                                            correctType = "correctImportantStep";
                                            appContentJson = makeAppJson(history_again_correct.getJSONArray("sectionloc"), sectionJson.getJSONObject("stepresult"), history_again_correct.getInt("sectionindex"));
                                        } else if (sectionJson.has("answerresult")) {
                                            correctType = "correctAnswer";
                                            appContentJson = makeAppJson(history_again_correct.getJSONArray("sectionloc"), sectionJson.getJSONObject("answerresult"), history_again_correct.getInt("sectionindex"));
                                        }
                                        allAppJson.put(String.valueOf(question_number), appContentJson);
                                        makeOnesPageData();
                                    }

                                    drawAllOkAndERROR();

                                    if (responseBd.has("drawOKERROR")) {
                                        drawOKERROR = responseBd.getJSONArray("drawOKERROR");
                                        warning_text = drawOKERROR.toString();
                                        wholePageView.showImg(makedrawOKERROR(drawOKERROR));
                                    }

                                    if (sectionJson.has("textkey")) {// 题目自检
                                        JSONObject stemJson = new JSONObject();
                                        if (sectionJson.has("cellkey")) {
                                            stemJson.put("cellkey", sectionJson.getJSONObject("cellkey"));
                                        }
                                        if (sectionJson.has("lexerkey")) {
                                            stemJson.put("lexerkey", sectionJson.getJSONObject("lexerkey"));
                                        }
                                        stemJson.put("textkey", sectionJson.getString("textkey"));
                                        if (sectionJson.has("solveprocedure")) {
                                            JSONObject procedureJson = sectionJson.getJSONObject("solveprocedure").getJSONArray("procedures").getJSONObject(0);
                                            if (procedureJson.has("question")) {
                                                stemJson.put("questiontext", procedureJson.getString("question"));
                                            }
                                        }
                                        stemProcedureJson.put(sectionJson.getInt("sectionindex"), stemJson);
                                    }
                                    // Marks the single question's layout as loaded so showProcess
                                    // does not show the loading GIF for it.
                                    layoutFinishMap.put(0, true);
                                    runOnUiThread(() -> {
                                        try {
                                            if (AndroidConfig.control) {
                                                if (arrow_3.getVisibility() == View.VISIBLE) {
                                                    processView1.setVisibility(View.VISIBLE);
                                                }
                                                processView.initProcess(allProcessJson.getJSONObject(String.valueOf(question_number)));
                                                processView.loadErrorCause(thisAppJson.getJSONObject(String.valueOf(question_number)));
                                            } else if (arrow_3.getVisibility() == View.VISIBLE) {
                                                processDialog.setVisibility(View.VISIBLE);
                                                processView1.setVisibility(View.GONE);
                                            }
                                            togrey();
                                            text_2.setTextColor(getColor(R.color.white));
                                            arrow_2.setVisibility(View.VISIBLE);
                                            title_2.setSelected(true);
                                            lastbtn.setVisibility(View.VISIBLE);
                                            loading.setVisibility(View.GONE);
                                            drawGeometry(0, -1);
                                            newIdentifyTextFragment.showVisionView(layout_topics, question_number, context);
                                            if (sectionJson.has("stepresult")) {
                                                white_frame_text.setText("答案批改");
                                            } else if (sectionJson.has("answerresult")) {
                                                white_frame_text.setText("详细批改");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    });
                                } else {
                                    Log.e(ContentValues.TAG, "onResponse: 历史记录数据不存在content");
                                }
                            } else {
                                Log.e(ContentValues.TAG, "onResponse: 获取历史记录数据失败");
                                runOnUiThread(() -> {
                                    correctdialog.setVisibility(View.GONE);
                                    lastbtn.setVisibility(View.GONE);
                                });
                                errorDialogShow("数据查询失败,请稍后再试");
                            }
                        } catch (JSONException json) {
                            json.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * 无批改数据时根据批改结果给出提示
     *
     * @param section     该题id号
     * @param matchresult 系统返回的批改结果信息
     *                    <p>
     *                    ERROR_NOANSWER："题目未作答"
     *                    DOUBT_VISION_RESULT_ERROR："图片识别失败,请重试"
     *                    DOUBT_NOSUPPORT："批改失败，请更换题目进行检查"
     *                    DOUBT_CORRECT_STEP_ERROR："批改失败：题目理解失败，请更换题目进行检查"
     */
    final void disposeNoneData(int section, String matchresult) {
        try {
            allAppJson.put(String.valueOf(section), new JSONObject());
            makeOnesPageData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        error_msg = new HashMap<>();
        // suitejson{"0": {"cause": null, "matchresult": "ERROR_NOANSWER", "sectionindex": 0}

        String errorMsg = null;
        switch (matchresult) {
            case "ERROR_NOANSWER":
                errorMsg = "题目未作答";
                break;
            case "DOUBT_VISION_RESULT_ERROR":// 识别失败
                errorMsg = "图片识别失败,请重试";
                break;
            case "DOUBT_NOSUPPORT":
                errorMsg = "批改失败，请更换题目进行检查";
                break;
            case "DOUBT_CORRECT_STEP_ERROR":// 解析错误
                errorMsg = "批改失败：题目理解失败，请更换题目进行检查";
                break;
            default:
                break;
        }

        error_msg.put(section, errorMsg);

    }
    /**
     * 根据批改结果与错误上下文给出提示
     */
    final void disposeError(int section, JSONObject sectionerrorcontext, String matchresult) {
        try {
            allAppJson.put(String.valueOf(section), new JSONObject());
            makeOnesPageData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        error_msg = new HashMap<>();
        // suitejson{"0": {"cause": null, "matchresult": "ERROR_NOANSWER", "sectionindex": 0}

        // 缺省值null，防止报错
        String cause = null;

        try {
            cause = sectionerrorcontext.getString("errorCause");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String errorMsg = null;
        switch (matchresult) {// MKU语义理解
            case "ERROR_NOANSWER":
                errorMsg = "题目未作答";
                break;
            case "DOUBT_VISION_RESULT_ERROR":// 识别失败
                errorMsg = "图片识别失败,请重试";
                break;
            case "DOUBT_NOSUPPORT":// 理解失败
                if (cause == null || cause.isEmpty()) {
                    errorMsg = null;
                } else {
                    // MKU理解失败,请学习机工程师解决!---InterpreterResend
                    String replace = cause.toLowerCase();
                    String[] split = replace.split("---");
                    String causeInfo = split[split.length - 1];
                    if (causeInfo.indexOf("mku") >= 0 || causeInfo.indexOf("理解") >= 0) {
                        errorMsg = "批改失败：题目理解失败，请更换题目进行检查";
                    } else if (causeInfo.indexOf("interpreter") >= 0 || causeInfo.indexOf("推理") >= 0) {
                        errorMsg = "批改失败：题目推理失败，请更换题目进行检查";
                    } else if (causeInfo.indexOf("cip") >= 0 || causeInfo.indexOf("过程") >= 0) {
                        errorMsg = "数据库请求失败，请重试";
                    } else {
                        errorMsg = "批改失败，请更换题目进行检查";
                    }
                }
                break;
            case "DOUBT_CORRECT_STEP_ERROR":// 解析错误
                errorMsg = "批改失败：题目理解失败，请更换题目进行检查";
                break;
            default:
                break;
        }

        error_msg.put(section, errorMsg);

    }
    /**
     * 获取原图切割图中的批改数据
     *
     * @param drawOKERROR 历史记录绘图json
     * @return 绘制对错后的图片
     */
    public String makedrawOKERROR(JSONArray drawOKERROR) {
        try {
            List<JSONArray> sectionloc = new ArrayList<>();
            List<String> matchresult = new ArrayList<>();
            for (int i = 0; i < drawOKERROR.length(); i++) {
                JSONObject jsonContent = drawOKERROR.getJSONObject(i);
                if (jsonContent.has("sectionindex")) {
                    if (thisPage != null && thisPage.size() > 0) {
                        if (thisPage.contains(drawOKERROR.getJSONObject(i).getInt("sectionindex"))) {
                            sectionloc.add(jsonContent.getJSONArray("sectionloc"));
                            matchresult.add(jsonContent.getString("matchresult"));
                        }
                    } else {
                        sectionloc.add(jsonContent.getJSONArray("sectionloc"));
                        matchresult.add(jsonContent.getString("matchresult"));
                    }
                }
            }

            DrawCorrectResult drawCorrectResult = new DrawCorrectResult(context);
            return drawCorrectResult.drawAllOkAndERROR(sectionloc, matchresult, initial_imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 将标题按钮恢复为未选中状态
     */
    final void togrey() {
        title_1.setSelected(false);
        title_2.setSelected(false);
        title_3.setSelected(false);

        arrow_1.setVisibility(View.INVISIBLE);
        arrow_2.setVisibility(View.INVISIBLE);
        arrow_3.setVisibility(View.INVISIBLE);
        text_1.setTextColor(getColor(R.color.title_text));
        text_2.setTextColor(getColor(R.color.title_text));
        text_3.setTextColor(getColor(R.color.title_text));
    }

    /**
     * Resets the tag chooser to the first option of every group and sets the values to the
     * defaults declared with the fields.
     */
    private void loaderrorstate() {
        restore("mastery");
        restore("knowledgeModule");
        restore("errorSource");
        restore("errorReason");

        mastery = "较差";
        knowledgemodule = "综合";
        errorreason = "不限";
        errorsource = "不限";

        mastery_one.setSelected(true);
        mastery_one_text.setTextColor(getColor(R.color.textblue));
        knowledgeModule_one.setSelected(true);
        knowledgeModule_one_text.setTextColor(getColor(R.color.textblue));

        errorSource_one.setSelected(true);
        errorSource_one_text.setTextColor(getColor(R.color.textblue));

        errorReason_one.setSelected(true);
        errorReason_one_text.setTextColor(getColor(R.color.textblue));
    }

    /**
     * Clears one tag group: its value becomes empty and all its buttons are unselected and grey;
     * unknown group names do nothing.
     */
    final void restore(String s) {
        switch (s) {
            case "mastery":
                mastery = "";
                mastery_one.setSelected(false);
                mastery_two.setSelected(false);
                mastery_three.setSelected(false);
                mastery_one_text.setTextColor(getColor(R.color.textblack3));
                mastery_two_text.setTextColor(getColor(R.color.textblack3));
                mastery_three_text.setTextColor(getColor(R.color.textblack3));
                break;
            case "knowledgeModule":
                knowledgemodule = "";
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
                errorsource = "";
                errorSource_one.setSelected(false);
                errorSource_two.setSelected(false);
                errorSource_three.setSelected(false);
                errorSource_four.setSelected(false);

                errorSource_one_text.setTextColor(getColor(R.color.textblack3));
                errorSource_two_text.setTextColor(getColor(R.color.textblack3));
                errorSource_three_text.setTextColor(getColor(R.color.textblack3));
                errorSource_four_text.setTextColor(getColor(R.color.textblack3));
                break;
            case "errorReason":
                errorreason = "";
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
    /**
     * 由步骤批改结果组装批改数据，无userstepresult时返回null
     */

    final JSONObject makeAppJson(JSONArray sectionloc, JSONObject sectionJson, int html_index) {
        JSONObject new_content = new JSONObject();
        try {
            if (sectionloc != null) {
                new_content.put("sectionloc", sectionloc);
            }

            if (!sectionJson.has("userstepresult")) {
                return null;
            }

            JSONArray userstepresult = sectionJson.getJSONArray("userstepresult");

            JSONObject answerResult = new JSONObject();
            answerResult.put("userstepresult", userstepresult);
            new_content.put("stepresult", answerResult);
            new_content.put("sectionindex", html_index);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new_content;
    }

    /**
     * 几何图形
     */
    final void drawGeometry(int sections,int procedure) {
        //响应画题事件
        boolean showGeometry = false;
        try {
            if (layoutJson.has("suites") && layoutJson.get("suites") != null) {
                JSONArray suitesArray = layoutJson.getJSONArray("suites");
                if (suitesArray.get(page_number) != null) {
                    JSONObject suitesJSONObject = suitesArray.getJSONObject(page_number);
                    if (suitesJSONObject.has("sections") && suitesJSONObject.get("sections") != null) {
                        JSONArray sectionArray = suitesJSONObject.getJSONArray("sections");
                        if (sectionArray.length() > sections) {
                            JSONObject sectionsJSONObject = sectionArray.getJSONObject(sections);
                            if (sectionsJSONObject.has("stem")) {
                                JSONObject stermsArray = sectionsJSONObject.getJSONObject("stem");
                                if (stermsArray.has("figure")) {
                                    JSONArray figureArray = stermsArray.getJSONArray("figure");
                                    JSONArray geometryArray = new JSONArray();
                                    for (int i = 0; i < figureArray.length(); i++) {
                                        JSONObject figureJSONObject = figureArray.getJSONObject(i);
                                        if (figureJSONObject.has("type") && "geometry".equals(figureJSONObject.getString("type"))) {
                                            JSONObject geometryJSONObject = new JSONObject();
                                            geometryJSONObject.put("content", figureJSONObject.getJSONObject("content"));// mku数据
                                            geometryJSONObject.put("figureloc", figureJSONObject.getJSONArray("figureloc"));// geometry数据
                                            geometryArray.put(geometryJSONObject);
                                            showGeometry = true;
                                        }
                                    }
                                    // Reads step procedure from the first group of the whole solve
                                    // procedure; a missing step throws, and the catch below prints
                                    // it and draws nothing.
                                    JSONObject allJsonObject = procedure==-1?null:new UserAnswerGeometry().wholesolveprocedure(allProcessJson.getJSONObject(String.valueOf(sections))).getJSONArray(0).getJSONObject(procedure);
                                    if (showGeometry) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (procedure==-1){
                                                    geometryFragment.drawGeometry(geometryArray);
                                                }else {
                                                    geometryFragment.drawGeometry(geometryArray,allJsonObject);
                                                }

                                            }
                                        });
                                    }
                                } else {
                                    Log.e(ContentValues.TAG, "无几何图");
                                }

                            } else {
                                Log.e(ContentValues.TAG, "不存在题干");
                            }
                        } else {
                            Log.e(ContentValues.TAG, "不存在该题");
                        }
                    }
                } else {
                    Log.e(ContentValues.TAG, "不存在该页");
                }
            } else {
                Log.e(ContentValues.TAG, "layoutjson不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (showGeometry && arrow_3.getVisibility() == View.VISIBLE) {
            geometryView.setVisibility(View.VISIBLE);
        } else {
            geometryView.setVisibility(View.GONE);
        }
    }

    /**
     * 高亮绘制过程
     *
     * @param sections
     */
    private void drawHighligtGeometry(int sections) {
        UserAnswerGeometry userAnswerGeometry = new UserAnswerGeometry();
        try {
            if (allProcessJson.has(String.valueOf(sections))) {
                JSONArray solveprocedure = userAnswerGeometry.wholesolveprocedure(allProcessJson.getJSONObject(String.valueOf(sections)));
                if (geometryThread == null && solveprocedure.length() > 0) {
                    geometryThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < solveprocedure.getJSONArray(0).length(); i++) {
                                    final int a = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawGeometry(sections,a);
                                        }
                                    });
                                    Thread.sleep(2000);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    geometryThread.start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // ==============================Other===============================

    /**
     * 跳转到拍照activity
     */
    public void gotoPhoto() {
        // The flag extra 2 is passed to the camera screen, and this page finishes.
        fragmentManager = null;

        wholePageView.onDestroy();
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("flag", "2");
        startActivity(intent);
        finish();
    }

    public void popupWindow(String content) {
        // Safe to call from any thread, because the toast is posted to the main thread.
        runOnUiThread(() -> Toast.makeText(NewViewAssemblyWebSocket.this.getBaseContext(), content, Toast.LENGTH_SHORT).show());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back opens the exit dialog; every key returns false without calling the default
            // handler.
            case KeyEvent.KEYCODE_BACK:
                showBackDialog();
        }
        return false;
    }
    /**
     * 更新多页切换弹窗 按页码排序
     */
    public void loadMoreCorrectDialog() {
        recyclerViewAdapter = new MoreRecyclerviewAdapter(context, imageList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);//每行几个
        more_correct_recyclerview.setLayoutManager(gridLayoutManager);
        more_correct_recyclerview.setAdapter(recyclerViewAdapter);
        // 点击后切换到对应页并刷新该页数据
        recyclerViewAdapter.setOnItemClickLitener((view, position) -> {
            try {
                geometryView.setVisibility(View.GONE);
                page_number = position;//绑定为图片对应每页的数据
                question_number = 0;
                // makeLayoutTopic must run first, since it sets thisPage and layout_topics for the
                // new page.
                makeLayoutTopic();

                question_number_all = thisPage.size();
                initial_imagePath = imageList.getString(position);
                // initial_imagePath already holds Base64 here, which loadImg leaves unchanged;
                // loadImg acts only on file paths or links.
                loadImg(initial_imagePath);
                cutimagepath = new JSONObject();
                makeOnesPageData();

                if (layoutJson != null && layoutJson.length() > 0) {
                    disposeLayout(layoutJson);
                }

                // In history mode the page is drawn from drawOKERROR, and the first question's
                // record is fetched; live mode redraws from suitejson.
                if (history_mark) {
                    if (layoutJson.has("suites")) {
                        JSONArray suitesArray = layoutJson.getJSONArray("suites");
                        if (suitesArray.getJSONObject(page_number).has("sections")) {
                            wholePageView.showImg(makedrawOKERROR(drawOKERROR));
                            wholePageView.loadProfile(layout_topics);
                            getOtherHistory(thisPage.get(0));
                        } else if (suitesArray.getJSONObject(page_number).has("code") && 500 == suitesArray.getJSONObject(page_number).getInt("code")) {
                            wholePageView.showImg(initial_imagePath);

                        }
                    }
                } else {
                    drawWholepageError();
                }

                if (thisAppJson != null && thisAppJson.length() > 0) {
                    drawAllOkAndERROR();
                } else {
                    identifyView.showImg(initial_imagePath, error_msg.get(question_number));
                }

                more_correct_dialog.setVisibility(View.GONE);
                String totalPage = String.valueOf(imageList.length());
                String currentPage = String.valueOf(page_number + 1);
                more_question_text.setText( "多页切换（" + currentPage + "/" + totalPage + ")");
                if (errorStore != null && errorStore.size()>0) {
                    if (errorStore.get(page_number).containsKey(question_number)) {
                        if ("添加成功".equals(errorStore.get(page_number).get(question_number))) {
                            error_book.setSelected(true);
                        } else {
                            error_book.setSelected(false);
                        }
                    } else {
                        error_book.setSelected(false);
                    }
                }
                if (thisPage != null && thisPage.size() > 0) {
                    if (error_msg.get(thisPage.get(0)) != null) {
                        again_photo.setVisibility(View.VISIBLE);
                        again_correct.setVisibility(View.GONE);
                    } else {
                        again_correct.setVisibility(View.VISIBLE);
                        again_photo.setVisibility(View.GONE);
                    }
                }
                runOnUiThread(() -> {
                    togrey();
                    processDialog.setVisibility(View.GONE);
                    // 切换后默认选中答案批改
                    text_2.setTextColor(getColor(R.color.white));
                    arrow_2.setVisibility(View.VISIBLE);
                    title_2.setSelected(true);
                    // 控制分析过程动态加载
                    try {
                        if (thisProcessJson != null && thisProcessJson.length() > 0) {
                            if (arrow_3.getVisibility() == View.VISIBLE) {
                                if (AndroidConfig.control) {
                                    if (thisProcessJson.length() > 0) {//防止bug，消息推送未处理
                                        processView.initProcess(thisProcessJson.getJSONObject(String.valueOf(question_number)));
                                        processView.loadErrorCause(thisAppJson.getJSONObject(String.valueOf(question_number)));
                                    } else {
                                        processView.NullData(true);
                                    }
                                    processView1.setVisibility(View.VISIBLE);
                                } else {
                                    processDialog.setVisibility(View.VISIBLE);
                                    processView1.setVisibility(View.GONE);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * 接收子页面消息
     * str: number 获取序号进行题目切换
     * str: kg 请求图谱位置
     */
    @Override
    public void sendMessage(String str, JSONObject json) {
        switch (str) {
            case "number":
                try {
                    int number = json.getInt("number");
                    if (question_number_all > 1) {
                        // 点击题目放大 更新状态
                        perpareHListAdapter.setPosition(number);
                        perpareHListAdapter.notifyDataSetChanged();
                    }
                    showProcess(number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "kg":
                try {
                    String uri = json.getString("uri");
                    loadMapByKguri(uri);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Looks up a knowledge point's map position on a background thread. A message in the reply is
     * shown as a toast; otherwise a non-empty content opens MainAtlasActivity with it.
     */
    public void loadMapByKguri(String uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UserCommon.getUserInfo(context).getString("userId");

                    JSONObject content = new JSONObject();
                    content.put("superioruri", uri);
                    content.put("subcmd", "personalKnoOrderInfo");

                    JSONObject cotentJson = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalStudent", "", content);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), cotentJson.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(KeyboardFragment.TAG, "网络出现异常!");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String res = response.body().string();
                            JSONObject resJson;
                            try {
                                resJson = new JSONObject(res);
                                // In org.json, JSONObject.NULL equals null, so a content of JSON
                                // null counts as missing; a reply without content throws and is
                                // caught.
                                if (resJson.has("resultcode") && resJson.getInt("resultcode") == 200 && !resJson.get("content").equals(null)) {
                                    JSONObject contentJson = resJson.getJSONObject("content");
                                    if (contentJson.has("message")) {
                                        popupWindow(contentJson.getString("message"));
                                    } else {
                                        if (contentJson != null && contentJson.length() > 0) {
                                            AndroidConfig.AtlasType = "";
                                            // 跳转到图谱页面
                                            Intent atlasIntent = new Intent(context, MainAtlasActivity.class);
                                            atlasIntent.putExtra("kgcontent", contentJson.toString());
                                            startActivity(atlasIntent);
                                        } else {
                                            popupWindow("根据该知识点获取图谱位置失败!");
                                        }
                                    }
                                } else if (resJson.has("resultcode") && resJson.getInt("resultcode") != 200 && resJson.has("resultMsg")) {
                                    popupWindow("根据该知识点获取图谱位置失败!");
                                }
                            } catch (JSONException json) {
                                json.printStackTrace();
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
     * Fetches the tourist's remaining uses asynchronously; until the reply arrives touristNum
     * keeps its earlier value, 0 at first.
     */
    private void getTouristNum() {
        if (UserCommon.getIsTourist(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        JSONObject content = new JSONObject();
                        content.put("cmd", "userInfo");
                        content.put("type", "getUserTouristNum");
                        content.put("userid", UserCommon.getUserId(context));
                        JSONObject cotentJson = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", content);

                        HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), cotentJson.toString(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e("获取用户次数失败", "");

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String res = response.body().string();
                                JSONObject resJson;
                                try {
                                    resJson = new JSONObject(res);
                                    if (resJson.has("resultcode")) {
                                        if ("200".equals(resJson.getString("resultcode"))) {
                                            touristNum = resJson.getJSONObject("content").getInt("data");
                                        }
                                    }
                                } catch (JSONException json) {
                                    json.printStackTrace();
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

    /**
     * Title clicks arrive with the view id, which changeTab turns into a page change.
     */
    @Override
    public void onClick(View view) {
        changeTab(view.getId());
    }
}
