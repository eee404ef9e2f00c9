/*
 * Shows one recognized topic either as a cut image or as editable LaTeX question and answer text,
 * and writes the user's edits back into the topics JSON. onCreateView inflates the layout and sets
 * up the keyboard helper, IdentifyUtils and the LaTeX library. It then calls loadBundle, which
 * parses the "topics" argument, renders topic 0 through showVisionView and passes the "img"
 * argument to showImg. showVisionView fills stem_con, Result and initial_map and records editor
 * ids in title_id, process_id and bjImg_id. clearEditsFocus later finds the editors by those ids,
 * compares their text with the stored originals, patches layout_topics and copies changed topics
 * into update_process, which getCorrectJson returns as a copy. NullData and switchImg choose which
 * of the image, text, empty-state and scroll-button panels are visible, with textNone carrying the
 * "no stem" result from showVisionView to switchImg.
 */
package com.ralvirix.identify;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MscrollView;
import com.ralvirix.identify.utils.IdentifyUtils;
import com.ralvirix.identify.utils.KeyboardCursorUtils;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.StringLaTeXUtil;
import org.scilab.forge.jlatexmath.core.AjLatexMath;
import com.lanmerex.mathkeyboard.KeyboardFragment;
import com.lanmerex.mathkeyboard.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework Fragment, while the keyboard helper receives an androidx FragmentManager
 * through setFragmentManager.
 */
public class IdentifyFragment extends Fragment {

    /**
     * Inflated in onCreateView; initView looks up every child panel from it, so it must be set
     * before initView runs.
     */
    private View rootView;
    /**
     * Assigned in onCreateView after initView; showVisionView and the click handlers build views
     * with it, so they need onCreateView to have run first.
     */
    private Context context;
    /**
     * Container for the cut image, filled by IdentifyUtils.loadData in showImg and hidden until
     * switchImg or NullData shows it.
     */
    private RelativeLayout imgatlas;
    /**
     * Created with the fragment, so setFragmentManager can forward a manager before onCreateView
     * has run.
     */
    private KeyboardCursorUtils keyboardCursorUtils = new KeyboardCursorUtils();
    private IdentifyUtils identifyUtils;
    /**
     * Host of the text panel; each showVisionView call clears it and adds a freshly built scroll
     * view.
     */
    private RelativeLayout imgText;
    /**
     * Empty-state panel, shown when the current topic has no usable stem.
     */
    private RelativeLayout none_data;
    private List<Integer> imgs;
    /**
     * Row holding the two scroll buttons; its visibility is switched with the text panel.
     */
    private LinearLayout btn_state;
    private ImageView btn_up, btn_down;
    /**
     * Rebuilt by every showVisionView call, so the button handlers always scroll the latest
     * instance.
     */
    private MscrollView scrollView;
    private int topicHight = 0;
    List<Integer> title_id = new ArrayList<>();//记录问题的编辑器id
    List<Integer> process_id = new ArrayList<>();//记录解答的编辑器id
    /**
     * The icon id is the editor id times ten; showVisionView never clears this list, so it keeps
     * growing across calls.
     */
    List<Integer> bjImg_id = new ArrayList<>();//每个编辑器对应的编辑按钮的id
    /**
     * Entries are already passed through makeLaTeX; clearEditsFocus strips "$" and "<br />" from
     * them before comparing with edited text.
     */
    private List<String> stem_con = new ArrayList<>();//记录每一题的题目
    /**
     * Overwritten for each editor inside clearEditsFocus, so only the last value read survives.
     */
    private String all_content_title = "";//最终获得的标题内容
    private String all_content_process = "";//最终获得的解答内容
    /**
     * Non-null only when the topic has sub-questions and a non-empty shared "text";
     * clearEditsFocus takes non-null as the sign of a shared stem.
     */
    private LaTexEditView laTexEditView_more_title;
    /**
     * Topics changed by clearEditsFocus, each stored at the same index it has in layout_topics;
     * putting at an index past the end fills the gap with nulls.
     */
    JSONArray update_process = new JSONArray();
    
    public static String stemBase64;
    /**
     * Parsed from the "topics" argument or passed in to showVisionView; clearEditsFocus edits
     * these objects in place.
     */
    public JSONArray layout_topics;
    /**
     * Kept in its makeLaTeX form so clearEditsFocus can tell whether the shared stem editor was
     * changed.
     */
    private String stem_more = "";//主观题有的题干内容
    /**
     * For answer index a, the converted askanswer pieces, each but the last ending in "<br />";
     * clearEditsFocus compares edited lines against them one by one.
     */
    private Map<Integer, List<String>> initial_map = new HashMap<>();
    /**
     * Set true when the topic has no stem; switchImg(false) reads it to show the empty panel
     * instead of the text panel.
     */
    private Boolean textNone = false;

    /**
     * Both buttons' selected states always change together. The up button acts only while selected
     * (scrolled to bottom) and the down button only while not selected. Clicks on imgatlas match
     * neither id and are ignored.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_up) {
                if (btn_up.isSelected()) {
                    btn_up.setSelected(false);
                    btn_down.setSelected(false);
                    // The state is cleared first, so a second tap on up does nothing until the
                    // view is scrolled down again.
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            } else if (id == R.id.btn_down) {
                if (!btn_down.isSelected()) {
                    btn_up.setSelected(true);
                    btn_down.setSelected(true);
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        }

    };

    /**
     * Reset at the start of clearEditsFocus and never set back to false within a call, so once one
     * editor differs, every later editor in that call also re-records the topic.
     */
    Boolean updateB = false;//标记JSONArray对象是否更新

    /**
     * Only forwards the manager to the keyboard helper; the fragment keeps no reference of its
     * own.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        keyboardCursorUtils.setFragmentManager(fragmentManager);
    }

    //声明全局变量，供外部调用
    Bundle bundle;

    /**
     * The helpers and LaTeX setup are done before loadBundle, because loadBundle builds the LaTeX
     * editors straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.identify_view, container, false);

        initView();
        context = getContext();
        keyboardCursorUtils.setContext(context);
        identifyUtils = new IdentifyUtils(context);
        AjLatexMath.init(context);

        // Hides the navigation keys on the host activity's window.
        ActivityUtils.hideNavKey(getActivity().getWindow());

        bundle = getArguments();
        loadBundle();

        // This takes effect only if the inflated view already has a parent; otherwise nothing is
        // requested.
        if (rootView != null && rootView.getParent() != null) {
            rootView.getParent().requestDisallowInterceptTouchEvent(true);
        }

        return rootView;
    }

    /**
     * Reads getArguments afresh rather than the cached bundle field. Missing or empty arguments do
     * nothing. A JSONException while parsing "topics" skips both the text and the image rendering.
     */
    private void loadBundle() {
        if (getArguments() != null && getArguments().size() != 0) {
            Bundle bundle = getArguments();
            try {
                if (bundle.containsKey("topics") && bundle.get("topics") != null) {
                    layout_topics = new JSONArray(bundle.getString("topics"));
                }

                String img = bundle.getString("img");
                if (layout_topics != null) {
                    // Always renders the first topic; other topics need a direct showVisionView
                    // call with their index.
                    showVisionView(layout_topics, 0);
                }
                // Called even when "img" is absent; showImg then only logs and returns false. No
                // error text is passed.
                showImg(img,null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The image and empty-state panels start hidden; the text panel and buttons keep their layout
     * defaults.
     */
    private void initView() {
        btn_state = (LinearLayout) rootView.findViewById(R.id.btn_state);
        btn_up = (ImageView) rootView.findViewById(R.id.btn_up);
        btn_up.setOnClickListener(onClickListener);
        btn_down = (ImageView) rootView.findViewById(R.id.btn_down);
        btn_down.setOnClickListener(onClickListener);
        imgatlas = (RelativeLayout) rootView.findViewById(R.id.img);
        imgatlas.setOnClickListener(onClickListener);
        imgText = (RelativeLayout) rootView.findViewById(R.id.imgText);
        none_data = (RelativeLayout) rootView.findViewById(R.id.none_data);

        imgatlas.setVisibility(View.GONE);
        none_data.setVisibility(View.GONE);
    }

    //设置显示数据未加载的提示
    public void NullData(boolean type) {
        // true shows only the empty-state panel. false shows text, buttons and image all at once,
        // unlike switchImg, which shows one of text or image.
        if (type) {
            none_data.setVisibility(View.VISIBLE);
            imgText.setVisibility(View.GONE);
            btn_state.setVisibility(View.GONE);
            imgatlas.setVisibility(View.GONE);
        } else {
            none_data.setVisibility(View.GONE);
            imgText.setVisibility(View.VISIBLE);
            btn_state.setVisibility(View.VISIBLE);
            imgatlas.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while the fragment is detached. true shows only the image. false shows the
     * buttons plus either the empty panel or the text panel, chosen by textNone.
     */
    public void switchImg(boolean type) {
        if (getActivity() != null) {
            if (type) {
                btn_state.setVisibility(View.GONE);
                none_data.setVisibility(View.GONE);
                imgText.setVisibility(View.GONE);
                imgatlas.setVisibility(View.VISIBLE);
            } else {
                btn_state.setVisibility(View.VISIBLE);
                if (textNone) {
                    none_data.setVisibility(View.VISIBLE);
                    imgText.setVisibility(View.GONE);
                }else{
                    imgText.setVisibility(View.VISIBLE);
                    none_data.setVisibility(View.GONE);
                }
                imgatlas.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void setArguments(Bundle args) {
        // Also cached in the bundle field so later code can read it without calling getArguments.
        super.setArguments(args);
        bundle = args;
    }

    /**
     * 显示切割图
     *
     * @param img base64格式的历卷数据
     */
    public boolean showImg(String img, String error) {
        // Blocks the calling thread for 300 ms before touching views. Returns loadData's result,
        // or false when img is null, loading throws, or the sleep is interrupted.
        try {
            Thread.sleep(300);
            // Drops the previous image before a reload, so repeated calls do not stack images.
            imgatlas.removeAllViews();
            if (imgatlas == null || img == null) {
                Log.e("showImg", "切分图数据未加载，导致identify未初始化");
            } else {
                try {
                    // The error argument is handed to loadData unchanged.
                    return identifyUtils.loadData(img, imgatlas, error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 显示解答卷文字内容
     *
     * @return false-代表加载成功
     */
    public boolean showVisionView(JSONArray layout_topics, int i) {
        //初始化
        String stem = "";
        // Resets the per-topic state so each call fully replaces the previous topic. An index i
        // past the end makes getJSONObject throw, which is caught below and returned as true.
        this.layout_topics = layout_topics;
        stem_con = new ArrayList<>();
        List<String> Result = new ArrayList<>();
        process_id = new ArrayList<>();
        title_id = new ArrayList<>();
        initial_map = new HashMap<>();
        laTexEditView_more_title = null;
        try {
            // When the stem is present and non-empty, each "ask" item's questiontext becomes one
            // stem_con entry. Without "ask", stem.text alone is the single entry. Example: an
            // "ask" array of 3 items gives stem_con size 3.
            if (this.layout_topics != null && this.layout_topics.length() > 0
                    && this.layout_topics.getJSONObject(i).has("stem")
                    && this.layout_topics.getJSONObject(i).getJSONObject("stem").length() > 0) {
                textNone = false;
                JSONObject stemJson = this.layout_topics.getJSONObject(i).getJSONObject("stem");
                if (stemJson.has("ask")) {
                    for (int n = 0; n < stemJson.getJSONArray("ask").length(); n++) {
                        stem_con.add(StringLaTeXUtil.makeLaTeX(stemJson.getJSONArray("ask").getJSONObject(n).getString("questiontext"), 0));
                    }
                    //判断是否有题干(主干题题干)
                    if (stemJson.has("text")) {
                        // Kept raw here and converted with makeLaTeX only when its editor is
                        // built.
                        stem = stemJson.getString("text");
                    }
                } else {
                    //判断是否有题干(普通题)
                    stem_con.add(StringLaTeXUtil.makeLaTeX(stemJson.getString("text"), 0));
                }
            } else {
                // Answers are still parsed below even without a stem. A null topics array reaches
                // this branch and then throws at the answer check, so the method returns true.
                getActivity().runOnUiThread(() -> {
                    textNone = true;
                    switchImg(false);
                });
            }

            if (imgText != null) {
                // Posted to the UI thread ahead of the per-question runnables, so the old content
                // is removed before new blocks arrive.
                getActivity().runOnUiThread(() -> imgText.removeAllViews());
            }

            //判断是否有答案
            if (this.layout_topics.length() > 0 && this.layout_topics.getJSONObject(i).has("answer")) {
                // For each answer a, the askanswer texts are converted and joined. Result[a] holds
                // the joined string and initial_map[a] the separate pieces. Example: parts "x" and
                // "y" give pieces ["x<br />", "y"] and Result "x<br />y".
                JSONArray answerJson = this.layout_topics.getJSONObject(i).getJSONArray("answer");
                for (int a = 0; a < answerJson.length(); a++) {
                    JSONArray answerJson_child = answerJson.getJSONObject(a).getJSONArray("askanswer");
                    List<String> answerList = new ArrayList<>();
                    String all_answer = "";
                    for (int b = 0; b < answerJson_child.length(); b++) {
                        String con;
                        // The last part gets no separator, so the join never ends with "<br />".
                        if (b == answerJson_child.length() - 1) {
                            con = StringLaTeXUtil.makeLaTeX(answerJson_child.getJSONObject(b).getString("text"), 0);
                        } else {
                            con = StringLaTeXUtil.makeLaTeX(answerJson_child.getJSONObject(b).getString("text"), 0) + "<br />";
                        }
                        all_answer += con;
                        answerList.add(con);
                    }
                    initial_map.put(a, answerList);
                    Result.add(all_answer);
                }
            }

            // showLt holds the per-question blocks, and lt_top holds the optional shared stem
            // followed by showLt; the scroll view wraps lt_top.
            LinearLayout showLt = new LinearLayout(context);
            showLt.setOrientation(LinearLayout.VERTICAL);
            LinearLayout lt_top = new LinearLayout(context);
            lt_top.setOrientation(LinearLayout.VERTICAL);
            // The shared stem editor is built only when a "text" was found alongside "ask".
            if (stem != null && !"".equals(stem)) {
                RelativeLayout rlt_stem = new RelativeLayout(context);
                laTexEditView_more_title = new LaTexEditView(context);
                RelativeLayout.LayoutParams params_stem = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlt_stem.setLayoutParams(params_stem);

                // Margins are set after the params are attached, which still works because the
                // view holds this same params object.
                params_stem.setMargins(12, 12, 12, 12);
                String stem_s = StringLaTeXUtil.makeLaTeX(stem, 0);
                stem_more = stem_s;
                // The render width is the screen width minus 100 px, the same width used for every
                // editor here.
                laTexEditView_more_title.setLinketext(stem_s, DisplayUtils.getScreenWidth(context) - 100);
                laTexEditView_more_title.setBackground(null);
                laTexEditView_more_title.setTextSize(15f);
                // The fixed id 99 is not in the per-question id range of the questions-and-answers
                // branch.
                laTexEditView_more_title.setId(99);
                laTexEditView_more_title.setLayoutParams(params_stem);

                RelativeLayout.LayoutParams params_question_img = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params_question_img.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params_question_img.rightMargin = 10;

                rlt_stem.addView(laTexEditView_more_title);
                lt_top.addView(rlt_stem);
            }
            // The listener keeps the button selection in step with the scroll edges: bottom
            // selects both buttons and top clears both.
            scrollView = new MscrollView(context);
            scrollView.setScanScrollChangedListener(new MscrollView.ISmartScrollChangedListener() {
                @Override
                public void onScrolledToBottom() {
                    btn_up.setSelected(true);
                    btn_down.setSelected(true);
                }

                @Override
                public void onScrolledToTop() {
                    btn_up.setSelected(false);
                    btn_down.setSelected(false);
                }
            });

            // lt_top is added first and showLt is appended after the stem, so the questions appear
            // below the shared stem.
            scrollView.addView(lt_top);

            lt_top.addView(showLt);
            // With both questions and answers, one block per question is posted to the UI thread.
            // Each block holds a label, question editor, answer label and answer editor, and each
            // editor has an edit icon.
            if (stem_con.size() != 0 && Result.size() != 0) {
                for (int r = 0; r < stem_con.size(); r++) {
                    // Copied into an effectively final variable so the lambda can capture it.
                    int finalR = r;
                    getActivity().runOnUiThread(() -> {
                        int r2 = finalR;
                        //问题标题的id，同一题的其它控件id依次递增
                        int wenti_id = r2 * 10 + 1;
                        TextView tv_wenti = new TextView(context);
                        TextView tv_jiedai = new TextView(context);
                        tv_wenti.setTextSize(18f);
                        tv_wenti.setTextColor(ContextCompat.getColor(context, R.color.textblack));
                        tv_wenti.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        tv_jiedai.setTextSize(18f);
                        tv_jiedai.setTextColor(ContextCompat.getColor(context, R.color.textblack));
                        tv_jiedai.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                        //存放问题和解答对象的RelativeLayout
                        RelativeLayout rlt_content_child = new RelativeLayout(context);
                        //问题对象
                        LaTexEditView editView_ti = new LaTexEditView(context);
                        //解答对象
                        LaTexEditView editView_da = new LaTexEditView(context);
                        //问题编辑图标
                        ImageView bianji_img = new ImageView(context);
                        Drawable bianji_drawable = context.getDrawable(R.drawable.img_editor);
                        bianji_img.setImageDrawable(bianji_drawable);
                        //解答编辑图标
                        ImageView bianji_img2 = new ImageView(context);
                        bianji_img2.setImageDrawable(bianji_drawable);
                        RelativeLayout.LayoutParams params_question_rlt_child = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams params_question_tv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams params_question = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams params_answer_tv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams params_answer = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams params_question_img = new RelativeLayout.LayoutParams(50, 50);
                        RelativeLayout.LayoutParams params_answer_img = new RelativeLayout.LayoutParams(50, 50);

                        rlt_content_child.setId(wenti_id - 1);
                        params_question_rlt_child.addRule(RelativeLayout.BELOW, wenti_id - 1);
                        rlt_content_child.setLayoutParams(params_question_rlt_child);

                        params_question_tv.setMargins(12, 12, 80, 12);
                        params_question.setMargins(12, 12, 80, 12);
                        params_answer_tv.setMargins(12, 12, 80, 12);
                        params_answer.setMargins(12, 12, 80, 12);
                        params_question_img.rightMargin = 12;
                        params_answer_img.rightMargin = 12;
                        // These rules chain the views vertically inside the block: question editor
                        // below the label, answer label below the question editor, answer editor
                        // below the answer label; the icons sit on the right below the label and
                        // the answer label.
                        params_question.addRule(RelativeLayout.BELOW, wenti_id);
                        params_answer_tv.addRule(RelativeLayout.BELOW, wenti_id + 1);
                        params_answer.addRule(RelativeLayout.BELOW, wenti_id + 2);
                        params_question_img.addRule(RelativeLayout.BELOW, wenti_id);
                        params_question_img.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params_question_img.addRule(RelativeLayout.CENTER_VERTICAL);
                        params_answer_img.addRule(RelativeLayout.BELOW, wenti_id + 2);
                        params_answer_img.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params_answer_img.addRule(RelativeLayout.CENTER_VERTICAL);

                        // A single question with a single answer drops the numbering from both
                        // headings.
                        if (stem_con.size() == 1 && Result.size() == 1) {
                            tv_wenti.setText("问题");
                            tv_jiedai.setText("解答");
                        } else {
                            tv_wenti.setText("问题" + (r2 + 1));
                            tv_jiedai.setText("解答" + (r2 + 1));
                        }
                        tv_wenti.setTextSize(15f);
                        tv_wenti.setId(wenti_id);
                        tv_wenti.setLayoutParams(params_question_tv);
                        rlt_content_child.addView(tv_wenti);

                        String stem_s = stem_con.get(r2);
                        editView_ti.setLinketext(stem_s, DisplayUtils.getScreenWidth(context) - 100);
                        editView_ti.setBackground(null);
                        editView_ti.setTextSize(15f);
                        editView_ti.setId(wenti_id + 1);
                        title_id.add(wenti_id + 1);
                        editView_ti.setLayoutParams(params_question);
                        rlt_content_child.addView(editView_ti);

                        bianji_img.setLayoutParams(params_question_img);
                        bianji_img.setId((wenti_id + 1) * 10);
                        bjImg_id.add((wenti_id + 1) * 10);
                        rlt_content_child.addView(bianji_img);

                        tv_jiedai.setTextSize(15f);
                        tv_jiedai.setId(wenti_id + 2);
                        tv_jiedai.setLayoutParams(params_answer_tv);
                        rlt_content_child.addView(tv_jiedai);

                        String answer_ss = "";
                        // With more answers than questions, the last question shows its own answer
                        // plus all remaining ones, each followed by "<br />". Example: 2 questions
                        // and 4 answers give question 2 (r2=1) Result[1] to Result[3].
                        if (r2 + 1 == stem_con.size() && Result.size() > r2 + 1) {
                            //最后一个问题显示剩余的全部解答
                            for (int w = r2; w < Result.size(); w++) {
                                answer_ss += Result.get(w) + "<br />";
                            }
                            editView_da.setLinketext(answer_ss, DisplayUtils.getScreenWidth(context) - 100);
                        } else {
                            // With fewer answers than questions, the later questions show a fixed
                            // placeholder text instead.
                            if (r2 + 1 > Result.size()) {
                                editView_da.setLinketext("此题无答案", DisplayUtils.getScreenWidth(context) - 100);
                            } else {
                                editView_da.setLinketext(Result.get(r2), DisplayUtils.getScreenWidth(context) - 100);
                            }
                        }
                        editView_da.setBackground(null);
                        editView_da.setTextSize(15f);
                        editView_da.setId(wenti_id + 3);
                        process_id.add(wenti_id + 3);
                        editView_da.setLayoutParams(params_answer);
                        rlt_content_child.addView(editView_da);

                        bianji_img2.setLayoutParams(params_answer_img);
                        bianji_img2.setId((wenti_id + 3) * 10);
                        bjImg_id.add((wenti_id + 3) * 10);
                        rlt_content_child.addView(bianji_img2);

                        showLt.addView(rlt_content_child);

                        // Tapping an editor goes through editLatex; tapping its icon focuses the
                        // editor and goes through directEditLateX.
                        addImageOnclick(editView_ti);

                        addImageOnclick(editView_da);

                        addbianjiOnclick(bianji_img, editView_ti);

                        addbianjiOnclick(bianji_img2, editView_da);
                    });
                }
            } else {
                // Without answers, each question gets only a label, editor and icon, with ids
                // based on (r+1)*100. Example r=0: label 100, editor 101, icon 1010. If stem_con
                // is also empty, this loop builds nothing.
                if (Result.size() == 0) {
                    for (int r = 0; r < stem_con.size(); r++) {
                        int finalR = r;
                        getActivity().runOnUiThread(() -> {
                            int r1 = finalR + 1;
                            int wenti_id = r1 * 100;
                            //问题对象
                            LaTexEditView editView_ti = new LaTexEditView(context);

                            LaTexEditView editView_da = new LaTexEditView(context);

                            TextView tv_wenti = new TextView(context);
                            //存放问题对象的RelativeLayout
                            RelativeLayout rlt_content_child = new RelativeLayout(context);
                            ImageView bianji_img = new ImageView(context);
                            bianji_img.setImageDrawable(context.getDrawable(R.drawable.img_editor));
                            RelativeLayout.LayoutParams params_question_rlt_child = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams params_question_tv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams params_question = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams params_question_img = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            rlt_content_child.setId(wenti_id - 1);
                            params_question_rlt_child.addRule(RelativeLayout.BELOW, wenti_id - 1);
                            rlt_content_child.setLayoutParams(params_question_rlt_child);

                            params_question_tv.setMargins(12, 12, 12, 12);
                            params_question.setMargins(12, 12, 12, 12);
                            params_question_img.rightMargin = 12;
                            params_question.addRule(RelativeLayout.BELOW, wenti_id);
                            params_question_img.addRule(RelativeLayout.BELOW, wenti_id);
                            params_question_img.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params_question_img.addRule(RelativeLayout.CENTER_VERTICAL);

                            // A lone question drops the number from its heading.
                            if (stem_con.size() == 1) {
                                tv_wenti.setText("问题");
                            } else {
                                tv_wenti.setText("问题" + r1);
                            }
                            tv_wenti.setTextSize(15f);
                            tv_wenti.setId(wenti_id);
                            tv_wenti.setLayoutParams(params_question_tv);
                            rlt_content_child.addView(tv_wenti);

                            String stem_s = stem_con.get(finalR);
                            editView_ti.setLinketext(stem_s, DisplayUtils.getScreenWidth(context) - 100);
                            editView_ti.setBackground(null);
                            editView_ti.setTextSize(15f);
                            editView_ti.setId(wenti_id + 1);
                            title_id.add(wenti_id + 1);
                            editView_ti.setLayoutParams(params_question);
                            rlt_content_child.addView(editView_ti);

                            bianji_img.setLayoutParams(params_question_img);
                            bianji_img.setId((wenti_id + 1) * 10);
                            bjImg_id.add((wenti_id + 1) * 10);
                            rlt_content_child.addView(bianji_img);
                            showLt.addView(rlt_content_child);

                            addImageOnclick(editView_ti);

                            addImageOnclick(editView_da);

                            addbianjiOnclick(bianji_img, editView_ti);
                        });
                    }


                } else if (stem_con.size() == 0) {
                    // Without questions, each answer gets a block based on (r+1)*100. Example r=0:
                    // answer label 102, editor 103 (recorded in process_id), icon 1030.
                    for (int r = 0; r < Result.size(); r++) {
                        int finalR = r;
                        getActivity().runOnUiThread(() -> {
                            int r1 = finalR + 1;
                            int base_id = r1 * 100;
                            TextView tv_wenti = new TextView(context);
                            TextView tv_jiedai = new TextView(context);
                            RelativeLayout rlt_content_child = new RelativeLayout(context);

                            LaTexEditView editView_ti = new LaTexEditView(context);
                            //解答对象
                            LaTexEditView editView_da = new LaTexEditView(context);
                            //解答编辑图标
                            ImageView bianji_img = new ImageView(context);
                            bianji_img.setImageDrawable(context.getDrawable(R.drawable.img_editor));
                            RelativeLayout.LayoutParams params_question_rlt_child = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams params_answer_tv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams params_answer = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams params_answer_img = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            rlt_content_child.setId(base_id - 1);
                            params_question_rlt_child.addRule(RelativeLayout.BELOW, base_id - 1);
                            rlt_content_child.setLayoutParams(params_question_rlt_child);

                            params_answer_tv.setMargins(12, 12, 12, 12);
                            params_answer.setMargins(12, 12, 12, 12);
                            params_answer_img.rightMargin = 12;
                            params_answer_tv.addRule(RelativeLayout.BELOW, base_id + 1);
                            params_answer.addRule(RelativeLayout.BELOW, base_id + 2);
                            params_answer_img.addRule(RelativeLayout.BELOW, base_id);
                            params_answer_img.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params_answer_img.addRule(RelativeLayout.CENTER_VERTICAL);

                            // A lone answer drops the number from its heading.
                            if (Result.size() == 1) {
                                tv_jiedai.setText("解答");
                            } else {
                                tv_jiedai.setText("解答" + r1);
                            }
                            tv_jiedai.setTextSize(15f);
                            tv_jiedai.setId(base_id + 2);
                            tv_jiedai.setLayoutParams(params_answer_tv);
                            rlt_content_child.addView(tv_jiedai);

                            editView_da.setLinketext(Result.get(finalR), DisplayUtils.getScreenWidth(context) - 100);
                            editView_da.setBackground(null);
                            editView_da.setTextSize(15f);
                            editView_da.setId(base_id + 3);
                            process_id.add(base_id + 3);
                            editView_da.setLayoutParams(params_answer);
                            rlt_content_child.addView(editView_da);

                            bianji_img.setLayoutParams(params_answer_img);
                            bianji_img.setId((base_id + 3) * 10);
                            bjImg_id.add((base_id + 3) * 10);
                            rlt_content_child.addView(bianji_img);
                            showLt.addView(rlt_content_child);

                            addImageOnclick(editView_ti);

                            addImageOnclick(editView_da);

                            addbianjiOnclick(bianji_img, editView_da);
                        });


                    }
                }
            }
            //将数据加载到scrollview中
            imgText.addView(scrollView);
        } catch (Exception e) {
            // Any exception in the build, including a JSON lookup or cast failure, is reported as
            // true, meaning not loaded.
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * The tap passes the tapped editor, a fresh scratch editor and the window width minus 100 to
     * the keyboard helper.
     */
    private void addImageOnclick(LaTexEditView editView_ti) {
        editView_ti.setOnClickListener(v -> {
            keyboardCursorUtils.editLatex(editView_ti, new LaTexEditView(context), getAndroidWidth() - 100);
        });
    }

    /**
     * The editor is focused before directEditLateX is called, so the helper acts on a focused
     * view.
     */
    private void addbianjiOnclick(ImageView ivt, LaTexEditView laTexEditView) {
        ivt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                laTexEditView.requestFocus();
                keyboardCursorUtils.directEditLateX(laTexEditView, new LaTexEditView(context), getAndroidWidth() - 100);

            }
        });
    }




    /**
     * 获取手动矫正后的信息（按顺序返回，如果没改动的题不会进入）
     */
    public JSONArray getCorrectJson() {
        // A non-empty array is copied by serializing and re-parsing it, so callers cannot change
        // update_process. The result is null when nothing was recorded, and unchanged topics
        // before a recorded index appear as nulls.
        JSONArray result = null;
        try {
            if (update_process != null && update_process.length() > 0) {
                result = new JSONArray(update_process.toString());
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * half_position must be the topic index last rendered, since the ids and stem_con belong to
     * that topic. Editors are found through the activity, so the fragment must be attached and the
     * views built. Topics with answer editors take the first branch; topics with only question
     * editors take the second.
     */
    public void clearEditsFocus(int half_position) {
        updateB = false;
        //判断是否有主观题的题干内容
        if (laTexEditView_more_title != null) {
            // Every "$" is stripped, and the stored stem has "$" and "<br />" stripped, before
            // comparing. Example: stored "$x$<br />" and edited "x" compare equal, so nothing is
            // recorded.
            String all_content_title_more = String.valueOf(laTexEditView_more_title.getText());
            all_content_title_more = all_content_title_more.replaceAll("[$]", "");

            //和原本的题干比较，看是否修改过
            if (!all_content_title_more.equals(stem_more.replaceAll("[$]", "").replaceAll("<br />", ""))) {
                //有改动就替换对应的JsonArray里的数据

                try {
                    // Unlike the per-question text below, the shared stem is written back only
                    // when it changed.
                    layout_topics.getJSONObject(half_position).getJSONObject("stem").put("text", all_content_title_more);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateB = true;
            }
        }
        // Loops over the answer editors; question editor y is fetched only while y is below
        // title_id.size.
        if (process_id.size() > 0) {
            for (int y = 0; y < process_id.size(); y++) {
                LaTexEditView editView_process = (LaTexEditView) getActivity().findViewById(process_id.get(y));
                LaTexEditView editView_title = y < title_id.size() ? (LaTexEditView) getActivity().findViewById(title_id.get(y)) : null;
                if (editView_process != null) {
                    editView_process.clearFocus();
                    // The editor text is read after clearFocus, so it reflects the finished edit.
                    all_content_process = String.valueOf(editView_process.getText());

                    try {
                        if (editView_title != null) {
                            all_content_title = String.valueOf(editView_title.getText());
                            String all_content_title_temp = all_content_title.replaceAll("[$]", "");
                            //判断是否有主观题的题干内容
                            if (laTexEditView_more_title != null) {
                                // With a shared stem the edited question goes to ask[y].questiontext,
                                // otherwise to ask[y].questiontext when the stem has sub-questions,
                                // else to stem.text. Text is written back into layout_topics
                                // whether or not it changed. Only changed topics reach update_process.
                                layout_topics.getJSONObject(half_position).getJSONObject("stem").getJSONArray("ask").getJSONObject(y).put("questiontext", all_content_title_temp);
                            }else{
                                // Without a shared stem, the question goes to ask[y].questiontext
                                // when the stem has sub-questions, otherwise to stem.text.
                                JSONObject stemJson = layout_topics.getJSONObject(half_position).getJSONObject("stem");
                                if (stemJson.has("ask")) {
                                    stemJson.getJSONArray("ask").getJSONObject(y).put("questiontext", all_content_title_temp);
                                } else {
                                    stemJson.put("text", all_content_title_temp);
                                }
                            }

                            //和原本的题干比较，看是否修改过
                            if (!all_content_title_temp.equals(stem_con.get(y).replaceAll("[$]", "").replaceAll("<br />", ""))) {
                                //有改动就替换对应的JsonArray里的数据
                                updateB = true;
                            }
                        }
                        //修改之前先对比有没有修改过

                        String[] result = all_content_process.replaceAll("[$]", "").split("\n");
                        for (int i = 0; i < result.length; i++) {
                            // Logs the whole map once for every line processed.
                            Log.e(KeyboardFragment.TAG, "clearEditsFocus: " + initial_map);
                            if (initial_map.get(y) != null && initial_map.get(y).size() > i) {
                                if (!initial_map.get(y).get(i).replaceAll("[$]", "").replaceAll("<br />", "").equals(result[i])) {
                                    updateB = true;
                                }
                            }
                            // Each line is written back whether or not it changed; lines past the
                            // end of askanswer are dropped.
                            JSONArray Jsa_answer = layout_topics.getJSONObject(half_position).getJSONArray("answer").getJSONObject(y).getJSONArray("askanswer");
                            if (Jsa_answer.length() >= i + 1) {
                                Jsa_answer.getJSONObject(i).put("text", result[i]);
                            }
                        }
                        //替换整段
                        if (updateB) {
                            // Stores the live topic object at its own index, replacing whatever
                            // that slot held before.
                            update_process.put(half_position, layout_topics.getJSONObject(half_position));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (title_id.size() > 0) {
            for (int y = 0; y < title_id.size(); y++) {
                LaTexEditView editView_title = (LaTexEditView) getActivity().findViewById(title_id.get(y));
                if (editView_title != null) {
                    editView_title.clearFocus();
                    all_content_title = String.valueOf(editView_title.getText());

                    try {
                        String all_content_title_temp = all_content_title.replaceAll("[$]", "");
                        // With or without a shared stem, the text goes to ask[y] when the stem
                        // has sub-questions, else to stem.text.
                        JSONObject stemJson = layout_topics.getJSONObject(half_position).getJSONObject("stem");
                        // The text goes to ask[y] when the stem has sub-questions, otherwise to
                        // stem.text.
                        if (stemJson.has("ask")) {
                            stemJson.getJSONArray("ask").getJSONObject(y).put("questiontext", all_content_title_temp);
                        } else {
                            stemJson.put("text", all_content_title_temp);
                        }
                        //和原本的题干比较，看是否修改过
                        if (y < stem_con.size() && !all_content_title_temp.equals(stem_con.get(y).replaceAll("[$]", "").replaceAll("<br />", ""))) {
                            updateB = true;
                        }

                        //替换整段
                        if (updateB) {
                            // Repeats for each later question once updateB is set, re-putting the
                            // same topic at the same slot.
                            update_process.put(half_position, layout_topics.getJSONObject(half_position));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Returns the default display's width in pixels. It needs an attached activity, and the
     * editors use it minus 100 as their edit width.
     */
    public int getAndroidWidth() {
        WindowManager wm = getActivity().getWindowManager();
        Display defaultDisplay = wm.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        return point.x;
    }

}
