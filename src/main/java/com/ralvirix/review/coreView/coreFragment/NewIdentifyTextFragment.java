/*
 * Shows one recognized topic from a JSON array as editable LaTeX views and writes the user's edits
 * back into that array. showVisionView reads the topic at the given index and turns the stem
 * (stem.text, or each ask[i].questiontext) into question strings and each answer[i].askanswer list
 * into one answer string. It then builds a scroll view of labelled question and answer blocks
 * whose view ids follow fixed arithmetic and are recorded in title_id, process_id and bjImg_id.
 * Tapping a LaTeX view or its editor icon hands it to KeyboardCursorUtils for editing.
 * clearEditsFocus must follow showVisionView for the same index: it finds the recorded views in
 * the activity, compares their text with the strings saved at build time, patches layout_topics
 * and stores changed topics in update_process, which getCorrectJson returns as a copy.
 */
package com.ralvirix.review.coreView.coreFragment;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.MscrollView;
import com.ralvirix.identify.utils.KeyboardCursorUtils;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.StringLaTeXUtil;
import com.ralvirix.review.R;
import com.lanmerex.mathkeyboard.KeyboardFragment;
import com.lanmerex.mathkeyboard.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewIdentifyTextFragment extends Fragment {

    private Context context;
    private View view;
    /**
     * Created once in the constructor and shared by every click listener this fragment installs.
     */
    private KeyboardCursorUtils keyboardCursorUtils;
    /**
     * Container from the inflated layout; each showVisionView empties it and adds one new scroll
     * view.
     */
    private RelativeLayout imgText;
    /**
     * Kept by reference, not copied: clearEditsFocus writes edited text straight into these JSON
     * objects.
     */
    public JSONArray layout_topics;
    /**
     * Heading view, created only when the stem has both an "ask" array and a "text"; it stays null
     * otherwise, and clearEditsFocus then skips the heading check.
     */
    private LaTexEditView laTexEditView_more_title;


    /**
     * LaTeX of each question exactly as shown, in ask order; entry i is the baseline that
     * clearEditsFocus compares with the view whose id is title_id entry i.
     */
    private List<String> stem_con = new ArrayList<>();

    private MscrollView scrollView;
    private Boolean textNone = false;
    /**
     * Answer index to its per-line LaTeX strings, every line but the last ending in "<br />";
     * these are the per-line baselines for change detection.
     */
    private Map<Integer, List<String>> initial_map = new HashMap<>();

    /**
     * Ids of the generated question views, answer views and editor icons, added in build order as
     * each block is created on the UI thread.
     */
    List<Integer> title_id = new ArrayList<>(), process_id = new ArrayList<>(), bjImg_id = new ArrayList<>();
    /**
     * LaTeX of the heading as shown, used as the heading baseline in clearEditsFocus.
     */
    private String stem_more = "";

    /**
     * Edited topics of layout_topics, each stored at the same index it has there.
     */
    JSONArray update_process = new JSONArray();
    /**
     * Set by clearEditsFocus as soon as any question, answer line or heading differs from its
     * baseline.
     */
    Boolean updateB = false;
    private String all_content_title = "", all_content_process = "";

    /**
     * Attaches an empty argument Bundle; nothing in this class reads it.
     */
    public static NewIdentifyTextFragment newInstance() {
        Bundle args = new Bundle();
        NewIdentifyTextFragment fragment = new NewIdentifyTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public NewIdentifyTextFragment() {
        keyboardCursorUtils = new KeyboardCursorUtils();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // Inflates only on the first call, so a recreated view hierarchy reuses the same root and
        // whatever was built into it.
        if (view == null) view = inflater.inflate(R.layout.identify_view_text, container, false);
        initview();
        // Passes the host activity to ActivityCollector every time the view is created.
        ActivityCollector.addActivity(getActivity());
        return view;
    }

    private void initview() {
        imgText = view.findViewById(R.id.imgText);
    }


    /**
     * Returns true when any exception is thrown, such as an index out of range, a missing key, a
     * missing askanswer array or a null container or activity, and false once the blocks are
     * created or scheduled. Each call replaces the context field with the one passed in.
     */
    public boolean showVisionView(JSONArray resource, int currentIndex, Context context) {
        String more_stem = "";
        layout_topics = resource;
        List<String> concent_more_answer = new ArrayList<>(), process_con = new ArrayList<>();
        // Per-topic state is reset first so that clearEditsFocus only sees ids and baselines from
        // this build.
        stem_con = new ArrayList<>();
        process_id = new ArrayList<>();
        title_id = new ArrayList<>();
        laTexEditView_more_title = null;
        stem_more = "";
        initial_map = new HashMap<>();
        this.context = context;
        try {
            // The stem counts only when it is present and a non-empty object; an empty or missing
            // stem leaves stem_con empty.
            if (resource.length() > 0 && resource.getJSONObject(currentIndex).has("stem") && resource.getJSONObject(currentIndex).getJSONObject("stem").length() > 0) {
                textNone = false;
                JSONObject stem = resource.getJSONObject(currentIndex).getJSONObject("stem");
                // With an "ask" array each questiontext becomes its own question and stem.text
                // becomes the heading. Without "ask", stem.text is the single question, and a stem
                // lacking both keys throws and makes the method return true.
                if (stem.has("ask")) {
                    for (int i = 0; i < stem.getJSONArray("ask").length(); i++) {
                        stem_con.add(StringLaTeXUtil.makeLaTeX(stem.getJSONArray("ask").getJSONObject(i).getString("questiontext"), 0));
                    }
                    if (stem.has("text")) {
                        more_stem = stem.getString("text");
                    }
                } else {
                    stem_con.add(StringLaTeXUtil.makeLaTeX(stem.getString("text"), 0));
                }
            } else {
                // Flag is set on the UI thread; no question blocks come from this topic.
                getActivity().runOnUiThread(() -> textNone = true);
            }


            if (imgText != null) {
                // Old content is removed before the new scroll view is added.
                getActivity().runOnUiThread(() -> imgText.removeAllViews());
            }


            // Example: askanswer texts "a" and "b" give initial_map entry [A<br />, B] and the
            // answer string A<br />B, where A and B are the makeLaTeX results of "a" and "b".
            if (resource.length() > 0 && resource.getJSONObject(currentIndex).has("answer")) {
                JSONArray answers = resource.getJSONObject(currentIndex).getJSONArray("answer");
                for (int i = 0; i < answers.length(); i++) {
                    String con = "";
                    concent_more_answer = new ArrayList<>();

                    JSONArray more_anser_text = answers.getJSONObject(i).getJSONArray("askanswer");
                    for (int j = 0; j < more_anser_text.length(); j++) {
                        String lateX = "";

                        // the last line of an answer gets no trailing line break
                        if (j == more_anser_text.length() - 1) {
                            lateX = StringLaTeXUtil.makeLaTeX(more_anser_text.getJSONObject(j).getString("text"), 0);
                        } else {
                            lateX = StringLaTeXUtil.makeLaTeX(more_anser_text.getJSONObject(j).getString("text"), 0) + "<br />";
                        }
                        con += lateX;
                        concent_more_answer.add(lateX);
                    }
                    // Keyed by answer position i, the same index clearEditsFocus uses for answer
                    // view i.
                    initial_map.put(i, concent_more_answer);
                    process_con.add(con);
                }
            }


            // linearLayout holds the question/answer blocks; linear_answer stacks the optional
            // heading above it, and the scroll view wraps linear_answer.
            LinearLayout linearLayout, linear_answer;
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linear_answer = new LinearLayout(context);
            linear_answer.setOrientation(LinearLayout.VERTICAL);

            //如果大标题id  resource[currentIndex].stem部位null执行这里
            if (more_stem != null && !"".equals(more_stem)) {
                RelativeLayout more_title = new RelativeLayout(context);
                laTexEditView_more_title = new LaTexEditView(context);
                RelativeLayout.LayoutParams lp_more_title = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                more_title.setLayoutParams(lp_more_title);
                lp_more_title.setMargins(12, 12, 12, 12);
                // Saved so clearEditsFocus can tell whether the heading text was edited.
                stem_more = StringLaTeXUtil.makeLaTeX(more_stem, 0);
                laTexEditView_more_title.setLinketext(StringLaTeXUtil.makeLaTeX(more_stem, 0), DisplayUtils.getScreenWidth(context) - 100);
                //为每个图片设置背景为null，去掉灰色背景
                laTexEditView_more_title.setBackground(null);
                laTexEditView_more_title.setTextSize(15);
                // Fixed id for the heading; clearEditsFocus reaches the heading through the field,
                // not through this id.
                laTexEditView_more_title.setId(99);
                laTexEditView_more_title.setLayoutParams(lp_more_title);
                RelativeLayout.LayoutParams lp_img_more_title = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp_img_more_title.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp_img_more_title.rightMargin = 10;

                more_title.addView(laTexEditView_more_title);
                linear_answer.addView(more_title);
            }



            scrollView = new MscrollView(context);
            scrollView.addView(linear_answer);
            // Added after the heading, so the heading stays above the blocks.
            linear_answer.addView(linearLayout);


            // Three layouts: questions with answers, questions only, answers only. When both lists
            // are empty nothing but the optional heading is shown.
            if (stem_con.size() != 0 && process_con.size() != 0) {
                //长条布局
                for (int i = 0; i < stem_con.size(); i++) {
                    int finalI = i;
                    // Each block is built inside runOnUiThread, which runs at once on the UI
                    // thread and is posted otherwise, so the id lists fill only as these runnables
                    // run.
                    getActivity().runOnUiThread(() -> {
                        // Ids inside a block derive from the question index. For i = 1, layoutid =
                        // 11: block 10, label 11, question 12, answer label 13, answer 14, icons
                        // 120 and 140.
                        int layoutid = finalI * 10 + 1;
                        TextView tv1 = new TextView(context);
                        TextView tv2 = new TextView(context);
                        tv1.setTextSize(18);
                        tv1.setTextColor(ContextCompat.getColor(context, R.color.textblack));
                        tv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        tv2.setTextSize(18);
                        tv2.setTextColor(ContextCompat.getColor(context, R.color.textblack));
                        tv2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        RelativeLayout layout = new RelativeLayout(context);
                        LaTexEditView editText_title_ = new LaTexEditView(context);
                        LaTexEditView editText_answer_ = new LaTexEditView(context);
                        ImageView imageView = new ImageView(context);
                        Drawable d = context.getDrawable(R.drawable.img_editor);
                        imageView.setImageDrawable(d);
                        ImageView imageView_process = new ImageView(context);
                        imageView_process.setImageDrawable(d);

                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_answer = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_tv3 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_img = new RelativeLayout.LayoutParams(50, 50);
                        RelativeLayout.LayoutParams lp_img_process = new RelativeLayout.LayoutParams(50, 50);
                        layout.setId(layoutid - 1);
                        lp2.addRule(RelativeLayout.BELOW, layoutid - 1);
                        layout.setLayoutParams(lp2);

                        lp_title.setMargins(12, 12, 80, 12);
                        lp_answer.setMargins(12, 12, 80, 12);
                        lp_tv3.setMargins(12, 12, 80, 12);
                        lp1.setMargins(12, 12, 80, 12);
                        lp_img.rightMargin = 12;
                        lp_img_process.rightMargin = 12;
                        // Vertical chain inside a block: the question sits below its label, the
                        // answer label below the question and the answer below its label. Each
                        // icon is pinned right below its label.
                        lp_answer.addRule(RelativeLayout.BELOW, layoutid);
                        lp_tv3.addRule(RelativeLayout.BELOW, layoutid + 1);
                        lp1.addRule(RelativeLayout.BELOW, layoutid + 2);
                        lp_img.addRule(RelativeLayout.BELOW, layoutid);
                        lp_img.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp_img.addRule(RelativeLayout.CENTER_VERTICAL);


                        lp_img_process.addRule(RelativeLayout.BELOW, layoutid + 2);
                        lp_img_process.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp_img_process.addRule(RelativeLayout.CENTER_VERTICAL);
                        // Labels mean "question" and "answer"; they get a 1-based number unless
                        // there is exactly one question and one answer.
                        if (stem_con.size() == 1 && process_con.size() == 1) {
                            tv1.setText("问题");
                            tv2.setText("解答");
                        } else {
                            tv1.setText("问题" + (finalI + 1));
                            tv2.setText("解答" + (finalI + 1));
                        }


                        tv1.setTextSize(15);
                        tv1.setId(layoutid);
                        tv1.setLayoutParams(lp_title);
                        layout.addView(tv1);

                        editText_title_.setLinketext(stem_con.get(finalI), DisplayUtils.getScreenWidth(context) - 100);
                        //为每个图片设置背景为null，去掉灰色背景
                        editText_title_.setBackground(null);
                        editText_title_.setTextSize(15);
                        editText_title_.setId(layoutid + 1);
                        // Appended in question order, so title_id entry i pairs with stem_con
                        // entry i and ask entry i.
                        title_id.add(layoutid + 1);
                        editText_title_.setLayoutParams(lp_answer);
                        layout.addView(editText_title_);

                        imageView.setLayoutParams(lp_img);
                        imageView.setId((layoutid + 1) * 10);
                        bjImg_id.add((layoutid + 1) * 10);
                        layout.addView(imageView);

                        tv2.setTextSize(15);
                        tv2.setId(layoutid + 2);
                        tv2.setLayoutParams(lp_tv3);
                        layout.addView(tv2);

                        // the last question also shows all remaining answers
                        if (((finalI + 1) == stem_con.size()) && (process_con.size() > finalI + 1)) {
                            String text_con = "";
                            for (int k = finalI; k < process_con.size(); k++) {
                                text_con += process_con.get(k) + "<br />";
                            }
                            editText_answer_.setLinketext(text_con, DisplayUtils.getScreenWidth(context) - 100);
                        } else if ((finalI + 1) > process_con.size()) {
                            editText_answer_.setLinketext("此题无答案", DisplayUtils.getScreenWidth(context) - 100);
                        } else {
                            editText_answer_.setLinketext(process_con.get(finalI), DisplayUtils.getScreenWidth(context) - 100);
                        }
                        editText_answer_.setBackground(null);
                        editText_answer_.setTextSize(15);
                        editText_answer_.setId(layoutid + 3);
                        // Placeholder views are also recorded; in clearEditsFocus their index has
                        // no initial_map entry and no answer object, so they neither set the flag
                        // nor write anything.
                        process_id.add((layoutid + 3));
                        editText_answer_.setLayoutParams(lp1);
                        layout.addView(editText_answer_);

                        imageView_process.setLayoutParams(lp_img_process);
                        imageView_process.setId((layoutid + 3) * 10);
                        bjImg_id.add((layoutid + 3) * 10);
                        layout.addView(imageView_process);
                        linearLayout.addView(layout);
                        // A tap on the text opens the editor flow; a tap on the icon opens direct
                        // editing of the same view.
                        addImageOnclick(editText_title_);
                        addImageOnclick(editText_answer_);
                        addbianjiOnclick(imageView, editText_title_);
                        addbianjiOnclick(imageView_process, editText_answer_);
                    });
                }
            } else if (process_con.size() == 0) {
                // Questions-only layout: no answer views are registered, so clearEditsFocus later
                // takes its title_id branch.
                for (int j = 0; j < stem_con.size(); j++) {
                    int finalJ = j;
                    getActivity().runOnUiThread(() -> {
                        // For j = 0, learayoutid = 100: block 99, label 100, question 101, icon
                        // 1010.
                        int learayoutid = (finalJ + 1) * 100;
                        LaTexEditView zt = new LaTexEditView(context);
                        LaTexEditView jdt = new LaTexEditView(context);
                        TextView tv1j = new TextView(context);
                        RelativeLayout lool = new RelativeLayout(context);
                        ImageView imageView_lei = new ImageView(context);
                        imageView_lei.setImageDrawable(context.getDrawable(R.drawable.img_editor));
                        RelativeLayout.LayoutParams lp_tv1_ = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_jdt = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_zt = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_img_lei = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lool.setId(learayoutid - 1);
                        lp_tv1_.addRule(RelativeLayout.BELOW, learayoutid - 1);
                        lool.setLayoutParams(lp_tv1_);
                        lp_zt.setMargins(12, 12, 12, 12);
                        lp_jdt.setMargins(12, 12, 12, 12);
                        lp_img_lei.rightMargin = 12;
                        lp_jdt.addRule(RelativeLayout.BELOW, learayoutid);
                        lp_img_lei.addRule(RelativeLayout.BELOW, learayoutid);
                        lp_img_lei.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp_img_lei.addRule(RelativeLayout.CENTER_VERTICAL);

                        if (stem_con.size() == 1) {
                            tv1j.setText("问题");
                        } else {
                            tv1j.setText("问题" + (finalJ + 1));
                        }
                        tv1j.setTextSize(15);
                        tv1j.setId(learayoutid);
                        tv1j.setLayoutParams(lp_zt);
                        lool.addView(tv1j);

                        zt.setLinketext(stem_con.get(finalJ), DisplayUtils.getScreenWidth(context) - 100);
                        //为每个图片设置背景为null，去掉灰色背景
                        zt.setBackground(null);
                        zt.setTextSize(15);
                        zt.setId(learayoutid + 1);
                        title_id.add(learayoutid + 1);
                        zt.setLayoutParams(lp_jdt);
                        lool.addView(zt);

                        imageView_lei.setLayoutParams(lp_img_lei);
                        imageView_lei.setId((learayoutid + 1) * 10);
                        bjImg_id.add((learayoutid + 1) * 10);
                        lool.addView(imageView_lei);
                        linearLayout.addView(lool);
                        addImageOnclick(zt);
                        addImageOnclick(jdt);
                        addbianjiOnclick(imageView_lei, zt);
                    });
                }
            } else if (stem_con.size() == 0) {
                // Answers-only layout: no question ids are recorded, so clearEditsFocus compares
                // answers only. For z = 0, ll = 100: block 99, label 102, answer 103, icon 1030.
                for (int z = 0; z < process_con.size(); z++) {
                    int finalZ = z;
                    getActivity().runOnUiThread(() -> {
                        int ll = (finalZ + 1) * 100;
                        TextView tv = new TextView(context);
                        TextView titext = new TextView(context);
                        RelativeLayout lola = new RelativeLayout(context);
                        LaTexEditView tl = new LaTexEditView(context);
                        LaTexEditView jdr = new LaTexEditView(context);
                        ImageView DLve = new ImageView(context);
                        DLve.setImageDrawable(context.getDrawable(R.drawable.img_editor));
                        RelativeLayout.LayoutParams lpnull_ = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_jr = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_null = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams lp_img_hol = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lola.setId(ll - 1);
                        lpnull_.addRule(RelativeLayout.BELOW, ll - 1);
                        lola.setLayoutParams(lpnull_);
                        lp_jr.setMargins(12, 12, 12, 12);
                        lp_null.setMargins(12, 12, 12, 12);
                        lp_img_hol.rightMargin = 12;
                        lp_jr.addRule(RelativeLayout.BELOW, ll + 1);
                        lp_null.addRule(RelativeLayout.BELOW, ll + 2);
                        lp_img_hol.addRule(RelativeLayout.BELOW, ll);
                        lp_img_hol.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp_img_hol.addRule(RelativeLayout.CENTER_VERTICAL);
                        if (process_con.size() == 1) {
                            tv.setText("解答");
                        } else {
                            tv.setText("解答" + (finalZ + 1));
                        }
                        tv.setTextSize(15);
                        tv.setId(ll + 2);
                        tv.setLayoutParams(lp_jr);
                        lola.addView(tv);
                        jdr.setLinketext(process_con.get(finalZ), DisplayUtils.getScreenWidth(context) - 100);
                        //为每个图片设置背景为null，去掉灰色背景
                        jdr.setBackground(null);
                        jdr.setTextSize(15);
                        jdr.setId(ll + 3);
                        process_id.add((ll + 3));
                        jdr.setLayoutParams(lp_null);
                        lola.addView(jdr);
                        DLve.setLayoutParams(lp_img_hol);
                        DLve.setId((ll + 3) * 10);
                        bjImg_id.add((ll + 3) * 10);
                        lola.addView(DLve);
                        linearLayout.addView(lola);
                        addImageOnclick(tl);
                        addImageOnclick(jdr);
                        addbianjiOnclick(DLve, jdr);
                    });
                }
            }
            // Added on the calling thread, after the block runnables have been run or posted.
            imgText.addView(scrollView);

        } catch (Exception e) {
            e.printStackTrace();
            // Returning true signals that the topic could not be shown.
            return true;
        }
        return false;
    }


    /**
     * A tap hands the tapped view, a fresh scratch LaTexEditView and a width of screen width minus
     * 100 to editLatex.
     */
    private void addImageOnclick(LaTexEditView ivContent) {
        ivContent.setOnClickListener(view -> {
            keyboardCursorUtils.editLatex(ivContent, new LaTexEditView(context), DisplayUtils.getScreenWidth(context) - 100);
        });
    }


    /**
     * The target view takes focus before direct editing starts, so the edit applies to the view
     * paired with this icon.
     */
    private void addbianjiOnclick(ImageView bj, final LaTexEditView tv) {
        bj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv.requestFocus();
                keyboardCursorUtils.directEditLateX(tv, new LaTexEditView(context), DisplayUtils.getScreenWidth(context) - 100);
            }
        });
    }


    /**
     * Returns a deep copy made by serialising and reparsing, or null when nothing has been stored
     * or parsing fails. Indexes never updated read as JSON null, because put at an index pads the
     * array.
     */
    public JSONArray getCorrectJson() {
        JSONArray array = null;
        try {
            if (update_process != null && update_process.length() > 0) {
                array = new JSONArray(update_process.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }


    /**
     * Must use the same currentIndex as the last showVisionView, since the id lists and baselines
     * come from that build; the views must still be attached to the activity for the lookups to
     * find them.
     */
    public void clearEditsFocus(int currentIndex) {
        updateB = false;
        LaTexEditView et_more_title;
        if (laTexEditView_more_title != null) {
            et_more_title = laTexEditView_more_title;
            // Dollar signs are stripped from both sides and "<br />" only from the baseline.
            // Example: shown text $x$ against baseline $x$<br /> compares "x" with "x" and finds
            // no change.
            String more_title = String.valueOf(et_more_title.getText()).replaceAll("[$]", "");
            if (!more_title.equals(stem_more.replaceAll("[$]", "").replaceAll("<br />", ""))) {
                try {
                    layout_topics.getJSONObject(currentIndex).getJSONObject("stem").put("text", more_title);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only sets the flag; the topic is stored in update_process by whichever loop
                // below runs.
                updateB = true;
            }
        }

        // Answer views exist, so answer i is paired with question i when a question with that
        // index was built; answers-only builds have no question views.
        if (process_id.size() > 0) {
            for (int i = 0; i < process_id.size(); i++) {
                LaTexEditView et_process = getActivity().findViewById(process_id.get(i));
                LaTexEditView et_title = i < title_id.size() ? (LaTexEditView) getActivity().findViewById(title_id.get(i)) : null;
                if (et_process != null) {
                    et_process.clearFocus();
                    all_content_title = et_title != null ? String.valueOf(et_title.getText()) : "";
                    all_content_process = String.valueOf(et_process.getText());
                    try {
                        // The question text is written into the topic even when it is unchanged;
                        // only the flag depends on the comparison.
                        String title = all_content_title.replaceAll("[$]", "");
                        // With an "ask" array, titles belong to ask[i]. Otherwise the single
                        // question lives in stem.text.
                        if (et_title != null && layout_topics.getJSONObject(currentIndex).getJSONObject("stem").has("ask")) {
                            layout_topics.getJSONObject(currentIndex).getJSONObject("stem").getJSONArray("ask").getJSONObject(i).put("questiontext", title);
                        } else if (et_title != null) {
                            layout_topics.getJSONObject(currentIndex).getJSONObject("stem").put("text", title);
                        }
                        // The baseline gets its dollar signs and "<br />" tags removed before the
                        // comparison, matching how the edited text was stripped.
                        if (et_title != null && !title.equals(stem_con.get(i).replaceAll("[$]", "").replaceAll("<br />", ""))) {
                            updateB = true;
                        }
                        String processB = all_content_process.replaceAll("[$]", "");
                        // Each edited line maps to the askanswer entry with the same position.
                        // Example: "x\ny" gives lines "x" and "y" for entries 0 and 1.
                        String process[] = processB.split("\n");

                        for (int j = 0; j < process.length; j++) {
                            Log.e(KeyboardFragment.TAG, "clearEditsFocus: " + initial_map);
                            // Only lines that had a baseline can set the flag; added lines are
                            // never compared.
                            if (initial_map.get(i) != null && j < initial_map.get(i).size()) {
                                if (!initial_map.get(i).get(j).replaceAll("[$]", "").replaceAll("<br />", "").equals(process[j])) {
                                    updateB = true;
                                }
                            }
                            JSONArray answers = layout_topics.getJSONObject(currentIndex).getJSONArray("answer");
                            if (answers.length() > i) {
                                JSONArray array = answers.getJSONObject(i).getJSONArray("askanswer");
                                // Lines past the existing askanswer entries are dropped; no new
                                // entries are created.
                                if (array.length() >= j + 1) {
                                    array.getJSONObject(j).put("text", process[j]);
                                }
                            }
                        }
                        // updateB is not reset per answer, so once it is true every later
                        // iteration stores the topic again at the same index.
                        if (updateB) {
                            // Stores the layout_topics object itself; put at an index beyond the
                            // end pads update_process with nulls.
                            update_process.put(currentIndex, layout_topics.getJSONObject(currentIndex));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
        } else if (title_id.size() > 0) {
            // Questions-only build: each question view is read back in order and paired with ask
            // entry i or the stem text.
            for (int i = 0; i < title_id.size(); i++) {
                LaTexEditView et_title = getActivity().findViewById(title_id.get(i));
                if (et_title != null) {
                    et_title.clearFocus();
                    all_content_title = String.valueOf(et_title.getText());
                    try {
                        String title = all_content_title.replaceAll("[$]", "");
                        JSONObject stem = layout_topics.getJSONObject(currentIndex).getJSONObject("stem");
                        // Writes to ask[i] only when the stem actually has an "ask" array, with or
                        // without a heading shown.
                        if (stem.has("ask")) {
                            stem.getJSONArray("ask").getJSONObject(i).put("questiontext", title);
                        } else {
                            stem.put("text", title);
                        }
                        // The same stripping as above; with an "ask" array, each edited question
                        // lands in the ask entry with its own index.
                        if (!title.equals(stem_con.get(i).replaceAll("[$]", "").replaceAll("<br />", ""))) {
                            updateB = true;
                        }
                        if (updateB) {
                            update_process.put(currentIndex, layout_topics.getJSONObject(currentIndex));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
