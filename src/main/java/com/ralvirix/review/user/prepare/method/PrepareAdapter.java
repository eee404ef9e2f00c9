/*
 * Builds rows for several list screens, choosing the layout and binding from the sign string given
 * at construction. Knowledge-point and work modes read row text from a string list and the nested
 * items from a JSON array of arrays. Each of those rows holds a ListView whose
 * PrepareSecondAdapter is set in a posted Runnable. Class mode reads class objects from the first
 * array and each class's works from the same index of the second array, and its click handlers
 * start other screens with the class data.
 */
package com.ralvirix.review.user.prepare.method;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.latexview.latex.StringLaTeXUtil;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.user.classManagement.ClassGradeManageActivity;
import com.ralvirix.review.user.prepare.PrepareLessonsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

//文件内listview添加的adapter
public class PrepareAdapter extends BaseAdapter {
    private Context context;
    private JSONArray arraydata;
    private TextView knowledgepoint;
    private String sign;
    private List<String> data = new ArrayList<>();
    /**
     * Used only by class_context: element i is the JSON array of works for the class at arraydata
     * index i.
     */
    private JSONArray secondArray;//由于涉及到json解析进行的操作  将数据传递到此adapter中完成

    /**
     * List-based constructor: data supplies row text, and arraydata supplies the nested arrays,
     * one per row.
     */
    public PrepareAdapter(Context context, JSONArray jsonArray, List data, String sign) {
        this.context = context;
        this.arraydata = jsonArray;
        this.data = data;
        this.sign = sign;
    }

    /**
     * Array-based constructor for class_context; data stays the empty initial list.
     */
    public PrepareAdapter(Context context, JSONArray JsonArray, JSONArray JsonArraySecond, String sign) {
        this.context = context;
        this.arraydata = JsonArray;
        this.secondArray = JsonArraySecond;
        this.sign = sign;
    }

    @Override
    public int getCount() {
        // With no array data the count falls back to data.size(), so an adapter built with the
        // second constructor and an empty first array reports 0 rows.
        if (arraydata == null || arraydata.length() <= 0) {
            return data.size();
        } else {
            return arraydata.length();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each mode fills only the fields its layout contains; the holder is stored as the view's tag,
     * but getView does not read it back, since every mode except lesson_recard inflates a new row.
     */
    static class ViewHolder {
        LaTexTextView textView;
        ListView listView;
        //对班级管理的视图控件
        TextView banjiTitle;
        //标题视图
        LinearLayout title;
        //无作业的显示
        TextView null_classwork;
        RelativeLayout make_class_work;
        LinearLayout teacher_operation;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Initializes the LaTeX renderer before any LaTexTextView in the row is given text; this
        // runs on each getView call.
        AjLatexMath.init(context);
        // A null sign maps to the empty string because switching on a null String throws; unknown
        // signs return convertView unchanged.
        switch (sign == null ? "" : sign) {
            case "lesson_context":
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_knowledge_context, null);
                holder.textView = convertView.findViewById(R.id.knowledge_title);
                holder.textView.setDrawLine(false);
                // The text is prefixed with five ideographic spaces as an indent, then converted
                // by makeLaTeX before rendering.
                holder.textView.setLinketext(StringLaTeXUtil.makeLaTeX("　　　　　" + data.get(position), 0));
                holder.listView = convertView.findViewById(R.id.lessson_context_list);
                convertView.setTag(holder);
                knowledgepoint = convertView.findViewById(R.id.knowledgepoint);
                // Labels are 1-based: position 0 shows "知识点1".
                knowledgepoint.setText("知识点" + (position + 1));
                // The nested adapter is built later on the list view's message queue; position and
                // holder are captured, so the Runnable binds this row to arraydata[position].
                holder.listView.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            PrepareSecondAdapter prepareAdapter = new PrepareSecondAdapter(context, arraydata.getJSONArray(position), "question");
                            holder.listView.setAdapter(prepareAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "class_context":
                //教师状态下的班级管理和学生状态下的作业列表
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_class_context, null);
                holder.banjiTitle = convertView.findViewById(R.id.banji);
                holder.title = convertView.findViewById(R.id.title);
                holder.null_classwork = convertView.findViewById(R.id.null_classwork);
                holder.listView = convertView.findViewById(R.id.class_context_list);
                holder.make_class_work = convertView.findViewById(R.id.make_class_work);
                holder.teacher_operation = convertView.findViewById(R.id.teacher_operation);
                try {
                    holder.banjiTitle.setText(arraydata.getJSONObject(position).getString("className"));
                    // Teacher controls stay visible only when userStatus is 2.
                    if (SelectIdentityActivity.userStatus != 2) {
                        holder.teacher_operation.setVisibility(View.GONE);
                    }
                    convertView.setTag(holder);
                    // When secondArray is empty, neither the nested list nor the empty-work text
                    // has its visibility changed, so the layout defaults apply.
                    if (secondArray.length() > 0) {
                        JSONArray thisCLassWorkArray = secondArray.getJSONArray(position);
                        if (thisCLassWorkArray.length() > 0) {
                            holder.listView.setVisibility(View.VISIBLE);
                            holder.null_classwork.setVisibility(View.GONE);
                            holder.listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    PrepareSecondAdapter prepareSecondAdapter = new PrepareSecondAdapter(context, thisCLassWorkArray, "classwork");
                                    holder.listView.setAdapter(prepareSecondAdapter);
                                }
                            });
                        } else {
                            holder.listView.setVisibility(View.GONE);
                            holder.null_classwork.setVisibility(View.VISIBLE);
                        }
                    }
                    holder.make_class_work.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(context, PrepareLessonsActivity.class);
                            //将班级id传给课程列表
                            try {
                                // If the object lacks an integer "id", the exception is printed
                                // and the screen still starts without classId.
                                in.putExtra("classId", arraydata.getJSONObject(position).getInt("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //课程完成标识
                            AndroidConfig.prepare = "releaseWork";
                            // FLAG_ACTIVITY_NEW_TASK is required for startActivity when context is
                            // not an Activity.
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(in);
                        }
                    });
                    holder.title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //进入班级管理编辑中
                            Intent in = new Intent(context, ClassGradeManageActivity.class);
                            //传入班级列表此项的所有信息
                            try {
                                // The whole class object is passed as a JSON string, together with
                                // type "previewClass".
                                in.putExtra("data", arraydata.getJSONObject(position).toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            in.putExtra("type", "previewClass");
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(in);//跳转到ClassGradeManageActivity
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "work_context":
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_class_work_context, null);
                holder.textView = convertView.findViewById(R.id.knowledge_title);
                holder.textView.setDrawLine(false);
                // A single ideographic space indents work text, against five in lesson_context.
                holder.textView.setLinketext(StringLaTeXUtil.makeLaTeX("　" + data.get(position), 0));
                holder.listView = convertView.findViewById(R.id.lessson_context_list);
                holder.listView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The row index is passed on as the fourth argument, which
                            // PrepareSecondAdapter stores as its question number.
                            PrepareSecondAdapter prepareAdapter = new PrepareSecondAdapter(context, arraydata.getJSONArray(position), "classwork_content", position);
                            holder.listView.setAdapter(prepareAdapter);
                            holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int num, long id) {
                                    // Redraws the nested rows after each item click; the click
                                    // itself changes nothing in this adapter.
                                    prepareAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                break;
            case "lesson_recard":
                // The only mode that reuses convertView: a row is inflated once and returned with
                // no data bound.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.listview_knowledge_recard, null);
                }
                break;
        }
        return convertView;
    }
}
