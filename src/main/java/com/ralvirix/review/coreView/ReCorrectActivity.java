/*
 * Shows each question's stem and grading result for one session, and lets the user have the server
 * grade the same layout again with the other grading type. onCreate reads the layout, result and
 * history extras, registers with EventBus and renders the list. reCorrect toggles correctType,
 * stamps the layout and sends it on a background thread. onMessageEvent takes replies on an
 * EventBus background thread, replaces suitejson and layoutJson, and renders again. Both threads
 * read or replace these objects under the activity's monitor, which showResult also holds, and
 * onDestroy unregisters and closes the socket.
 */
package com.ralvirix.review.coreView;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.connection.SocketCommunication;
import com.ralvirix.connection.WebSocketEvent;
import com.ralvirix.review.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 再次批改页面：NewViewAssemblyWebSocket传入本次会话的版面(layoutjson)与批改结果(suitejson)，
 * 历史记录另传入错题位置(sectionloc、isErrorSection)与画对错数据(drawOKERROR)。
 * 页面列出各题题干与批改结果；"再次批改"以另一种批改方式把版面重新发给服务器，并显示新的结果。
 */
public class ReCorrectActivity extends AppCompatActivity {
    private final ViewMethod viewMethod = new ViewMethod();
    private SocketCommunication socketCommunication;
    private String sessionid, correctType, sectionloc;
    private boolean isErrorSection;
    private JSONObject layoutJson, suitejson;
    private JSONArray drawOKERROR;
    private TextView resultText, statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_correct);
        sessionid = getIntent().getStringExtra("sessionid");
        // Without the extra the page assumes "correctAnswer", so the first press of the button
        // switches to "correctImportantStep".
        correctType = getIntent().hasExtra("correctType") ? getIntent().getStringExtra("correctType") : "correctAnswer";
        sectionloc = getIntent().getStringExtra("sectionloc");
        isErrorSection = getIntent().getBooleanExtra("isErrorSection", false);
        // object() turns absent or unparseable text, including the literal "null", into an empty
        // object, so later optJSONObject and optJSONArray lookups return null instead of throwing.
        layoutJson = object(getIntent().getStringExtra("layoutjson"));
        suitejson = object(getIntent().getStringExtra("suitejson"));// "null" from history pages
        try {
            // A missing extra parses as "[]" and malformed text falls back to an empty array, so
            // the loop in matchResult then finds nothing.
            drawOKERROR = new JSONArray(getIntent().hasExtra("drawOKERROR") ? getIntent().getStringExtra("drawOKERROR") : "[]");
        } catch (JSONException e) {
            drawOKERROR = new JSONArray();
        }
        resultText = findViewById(R.id.recorrect_result);
        statusText = findViewById(R.id.recorrect_status);
        findViewById(R.id.recorrect_back).setOnClickListener(v -> finish());
        findViewById(R.id.recorrect_btn).setOnClickListener(v -> reCorrect());
        // Registration has to come before any reCorrect so that server replies reach
        // onMessageEvent; it is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        showResult();
    }

    /**
     * Any exception thrown while parsing, not only JSONException, yields an empty object.
     */
    private static JSONObject object(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 列出每道题的题干与批改结果(suitejson优先，其次历史记录的drawOKERROR)
     */
    private synchronized void showResult() {
        StringBuilder text = new StringBuilder();
        JSONArray sections = sections();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            JSONObject stem = section.optJSONObject("stem");
            // Numbering uses i, which also counts skipped non-object entries, so the label stays
            // aligned with the index given to matchResult.
            text.append("第").append(i + 1).append("题");
            // The wrong-question mark needs isErrorSection and a section whose own "sectionloc",
            // as text, equals the passed value; String.valueOf lets a numeric sectionloc match its
            // text form.
            if (isErrorSection && sectionloc != null && sectionloc.equals(String.valueOf(section.opt("sectionloc")))) {
                text.append("（错题）");
            }
            text.append("：").append(stem == null ? "" : stem.optString("text")).append("\n批改结果：").append(matchResult(i)).append("\n\n");
        }
        String shown = text.toString();
        // Runs both from onCreate and from the EventBus background thread, so the text is built on
        // the calling thread and only setText is posted to the UI thread.
        runOnUiThread(() -> resultText.setText(shown));
    }

    /**
     * Returns suites[0].sections of layoutJson as the stored array, so reCorrect's sectionindex
     * writes land in layoutJson itself; if any level is missing a fresh empty array is returned
     * and callers loop zero times.
     */
    private JSONArray sections() {
        JSONArray suites = layoutJson.optJSONArray("suites");
        JSONObject suite = suites == null ? null : suites.optJSONObject(0);
        JSONArray sections = suite == null ? null : suite.optJSONArray("sections");
        return sections == null ? new JSONArray() : sections;
    }

    /**
     * First looks in suitejson under the key "0", "1", and so on, reading "sectionjson" when
     * present and otherwise "content"; without a matchresult there, the first drawOKERROR entry
     * whose sectionindex equals index wins, else "". For example, index 2 with suitejson
     * {"2":{"content":{"matchresult":"X"}}} gives "X".
     */
    private String matchResult(int index) {
        JSONObject entry = suitejson.optJSONObject(String.valueOf(index));
        if (entry != null) {
            JSONObject result = entry.has("sectionjson") ? entry.optJSONObject("sectionjson") : entry.optJSONObject("content");
            if (result != null && result.has("matchresult")) return result.optString("matchresult");
        }
        for (int i = 0; i < drawOKERROR.length(); i++) {
            JSONObject draw = drawOKERROR.optJSONObject(i);
            // The default of -1 keeps entries without sectionindex from matching index 0.
            if (draw != null && draw.optInt("sectionindex", -1) == index) return draw.optString("matchresult");
        }
        return "";
    }

    /**
     * 切换批改方式后把版面重新发给服务器批改
     */
    private void reCorrect() {
        // Every press flips between the two types; the new value is copied into type so the
        // background thread uses this press's value.
        correctType = "correctAnswer".equals(correctType) ? "correctImportantStep" : "correctAnswer";
        statusText.setText("正在批改，请稍候");
        // The connection is created once, on the first press, and reused afterwards; an absent
        // sessionid is passed as "".
        if (socketCommunication == null) {
            socketCommunication = new SocketCommunication();
            socketCommunication.init(this, sessionid == null ? "" : sessionid);
        }
        String type = correctType;
        new Thread(() -> {
            try {
                String request;
                // Holding the activity's lock keeps onMessageEvent from swapping layoutJson while
                // sections are numbered and the request is serialized.
                synchronized (ReCorrectActivity.this) {
                    JSONArray sections = sections();
                    for (int i = 0; i < sections.length(); i++) {
                        // getJSONObject throws on a non-object entry, which ends the thread in the
                        // catch without sending anything.
                        sections.getJSONObject(i).put("sectionindex", i);
                    }
                    layoutJson.put("mku", true);
                    layoutJson.put("correcttype", type);
                    request = MathMsgHeadUtils.createAppMsg(socketCommunication.getUserid(), socketCommunication.getUuid(), "CorrectExercise", "", layoutJson).toString();
                }
                long start = System.currentTimeMillis();
                // Polls every 50 ms for up to 4000 ms for the socket to open; after the timeout
                // sendReq is still tried, and a false result is shown as the failure status.
                while (!socketCommunication.isWebClientOpen() && System.currentTimeMillis() - start < 4000) {
                    Thread.sleep(50);
                }
                if (!socketCommunication.sendReq(request)) {
                    runOnUiThread(() -> statusText.setText("消息发送失败"));
                }
            } catch (JSONException | InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(WebSocketEvent event) {
        String message = event.getMessage();
        // Any message not starting with "{" is dropped before parsing.
        if (!message.startsWith("{")) return;
        try {
            JSONObject res = new JSONObject(message);
            JSONObject content = res.optJSONObject("content");
            if (content == null) return;
            // With resultcode "200", a suitejson replaces the results (and the layout when one is
            // sent) and redraws, and finish set to true calls socketFinish and shows completion;
            // any other code shows content.cause.
            if ("200".equals(res.optString("resultcode"))) {
                if (content.has("suitejson")) {
                    // Same monitor as showResult and the request building in reCorrect.
                    synchronized (this) {
                        suitejson = content.getJSONObject("suitejson");
                        if (content.has("layoutjson")) layoutJson = content.getJSONObject("layoutjson");
                        showResult();
                    }
                }
                if (content.optBoolean("finish")) {
                    viewMethod.socketFinish(socketCommunication.getUserid(), socketCommunication.getUuid(), socketCommunication);
                    runOnUiThread(() -> statusText.setText("批改完成"));
                }
            } else {
                String cause = content.optString("cause");
                runOnUiThread(() -> statusText.setText(cause));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Still null when the button was never pressed.
        if (socketCommunication != null) {
            socketCommunication.close();
        }
    }
}
