/*
 * Lists the exercises of one exercise group as selectable items. A tap raises a boolean payload
 * change, and the partial bind adds or removes the position from this adapter's own list, then
 * stores that list in a static map under the group index. Depending on the user status and the
 * prepare mode, each item shows a photo-upload area, a saved answer image decoded from Base64, or
 * a photo just taken through CameraActivity. setPosition rebinds the photographed item so that
 * image appears.
 */
package com.ralvirix.review.user.classManagement.classMethod;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.latexview.latex.StringLaTeXUtil;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 习题内容 显示最底层list
 */

public class ClassworkAdapter extends RecyclerView.Adapter<ClassworkAdapter.ClassifyMoreAdapterViewHolder> {
    private Context context;
    // 课堂练习数据
    private JSONArray jsonArray;
    // 当前第几个课堂练习
    private int thisquestion;
    // 存储选项
    public static   Map<Integer, List<Integer>> select_classwork = new HashMap<>();
    // This group's chosen exercises (each group keeps its own list).
    private final List<Integer> select_classwork_content = new ArrayList<>();
    // 总共多少个数据
    private int length;

    // 回显数据
    private JSONArray answerinfo;
    // 点击位置
    private int gotoPhoto = -1;
    /**
     * numPosition is the group index used as the key in select_classwork.
     */
    public ClassworkAdapter(Context context,  JSONArray jsonArray, JSONArray answerinfo, int numPosition, int length) {

        this.context = context;
        this.jsonArray = jsonArray;
        this.answerinfo=answerinfo;
        this.thisquestion = numPosition;
        this.length = length;
    }

    public class ClassifyMoreAdapterViewHolder extends RecyclerView.ViewHolder {
        LaTexTextView laTexTextView;
        // 题目等级背景
        RelativeLayout classwork_level_background;
        //题目等级文本
        TextView classwork_level_text;
        // 题目难度弹窗布局
        RelativeLayout question_difficulty_grade;
        // 选中或取消选中
        ImageView work_select_context_xuanzhong;
        // 拍照上传布局
        LinearLayout student_upload;
        // 展示图片
        ImageView student_question;

        public ClassifyMoreAdapterViewHolder(View itemView) {
            super(itemView);
            laTexTextView = (LaTexTextView) itemView.findViewById(R.id.knowledge_title);
            classwork_level_background = itemView.findViewById(R.id.classwork_level_background);
            classwork_level_text = itemView.findViewById(R.id.classwork_level_text);
            question_difficulty_grade = itemView.findViewById(R.id.question_difficulty_grade);
            work_select_context_xuanzhong = itemView.findViewById(R.id.work_select_context_xuanzhong);
            student_upload = itemView.findViewById(R.id.student_upload);
            student_question = itemView.findViewById(R.id.student_question);
        }
    }
    @Override
    public ClassworkAdapter.ClassifyMoreAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(context).inflate(R.layout.listview_class_work_content, viewGroup, false);
        ClassworkAdapter.ClassifyMoreAdapterViewHolder holder = new ClassworkAdapter.ClassifyMoreAdapterViewHolder(view);
        return holder;
    }
    @Override
    public void onBindViewHolder(ClassworkAdapter.ClassifyMoreAdapterViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if ((boolean) payloads.get(0)) {
                holder.work_select_context_xuanzhong.setSelected(true);
                // 选中的习题页  选中的位置
                select_classwork_content.add(position);

            } else {
                holder.work_select_context_xuanzhong.setSelected(false);
                // Elements are Integers compared to an int, so they are unboxed and compared by
                // value. remove(i) removes by index, not by value.
                for (int i = 0; i <  select_classwork_content.size(); i++) {
                    // 根据点击的位置  只取消选择该位置
                    if (select_classwork_content.get(i) == position) {
                        select_classwork_content.remove(i);
                    }
                }
            }
            // Rewritten on every toggle so the static map always points at this group's current
            // list.
            select_classwork.put(thisquestion,select_classwork_content);

        }
        // 回显习题
        try {
            // For status 2, the item whose textkey matches an answerinfo entry shows the first
            // image in that entry's imgpath. For example, answerinfo [{textkey:"a", imgpath:[s]}]
            // shows the decoded s on item "a".
            if(SelectIdentityActivity.userStatus==2){
                if (answerinfo != null) {
                    for (int i = 0; i < answerinfo.length(); i++) {
                        String textkey = answerinfo.getJSONObject(i).getString("textkey");
                        if (jsonArray.getJSONObject(position).getString("textkey").equals(textkey)) {
                            JSONArray captureImages = answerinfo.getJSONObject(i).getJSONArray("imgpath");
                            holder.student_question.setImageBitmap(Base64Tools.stringToBitmap(captureImages.getString(0)));
                        }
                    }
                }
            }

            // Stays -1 until an upload area in this adapter is tapped. After that, every bind also
            // checks the camera's saved images for this item's textkey.
            if (gotoPhoto != -1) {
                Map<String, List<String>> classworkBitmap = CameraImage.getClassworkBitmap();
                    String string = jsonArray.getJSONObject(position).getString("textkey");
                   // 只有拍过照的习题才有图片
                   if(classworkBitmap.size()>0 && classworkBitmap.get(string) != null){
                       holder.student_question.setImageBitmap(Base64Tools.stringToBitmap(classworkBitmap.get(string).get(0)));
                   }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onBindViewHolder(ClassworkAdapter.ClassifyMoreAdapterViewHolder holder, int position) {
        // Restores the highlight from the selection list, because recycled holders keep the
        // previous item's state.
        holder.work_select_context_xuanzhong.setSelected(select_classwork_content.contains(position));
        try {
            final JSONObject jsonObject = jsonArray.getJSONObject(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through notifyItemChanged with a payload instead of setting the state
                    // directly, so the payload bind also updates the selection list.
                    if (holder.work_select_context_xuanzhong.isSelected()) {
                        notifyItemChanged(position, false);
                    } else {
                        notifyItemChanged(position, true);
                    }
                }
            });
            if (jsonObject.has("TextDescription")) {
                holder.laTexTextView.setDrawLine(false);
                // A full-width space is prepended to the description before it is turned into
                // LaTeX text.
                holder.laTexTextView.setLinketext( StringLaTeXUtil.makeLaTeX(  "　" +jsonObject.getString("TextDescription"),0));
            }

            // In the examineWork mode the selection mark is hidden and the image view is shown, so
            // items cannot be selected there.
            if ("examineWork".equals(AndroidConfig.prepare)) {
                // 如果是考试页面  不显示选中图像  和 展示图片
                holder.work_select_context_xuanzhong.setVisibility(View.GONE);
                holder.student_question.setVisibility(View.VISIBLE);

            }
            // 如果是用户布局显示
            if (SelectIdentityActivity.userStatus == 1) {
                holder.student_upload.setVisibility(View.VISIBLE);
            }

            holder.student_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Recorded before the camera starts so setPosition knows which item to
                        // rebind when it is called later.
                        gotoPhoto= position;
                        context.startActivity(new Intent(context, CameraActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("flag", "5")
                                .putExtra("textkey", jsonObject.getString("textkey")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            if(jsonObject.has("difficultlevel")){

                String mLevel = jsonObject.getString("difficultlevel");
                // Maps easy, normal and hard to a background and a label. Any other value changes
                // nothing, so a recycled holder keeps its old look.
                switch (mLevel) {
                    case "easy":
                        holder.classwork_level_background.setBackgroundResource(R.drawable.corner_5_classworkblue);
                        holder.classwork_level_text.setText("一般");
                        break;
                    case "normal":
                        holder.classwork_level_background.setBackgroundResource(R.drawable.corner_5_classworkgreen);
                        holder.classwork_level_text.setText("适中");
                        break;
                    case "hard":
                        holder.classwork_level_background.setBackgroundResource(R.drawable.corner_5_orange);
                        holder.classwork_level_text.setText("困难");
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Does nothing until an upload has been tapped. It then runs a full bind of that item, which
     * reads the photo from CameraImage.
     */
    public void setPosition() {

        if(gotoPhoto!=-1){
            notifyItemChanged((gotoPhoto));
        }
    }
}
