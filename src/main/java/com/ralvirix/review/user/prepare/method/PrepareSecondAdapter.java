/*
 * Renders the rows of a nested list from a JSON array, with the layout and binding picked by the
 * sign string. Question mode shows a numbered LaTeX description and an optional image whose load
 * resizes the row. Classwork mode shows a work's name and remaining time, and on click opens a
 * screen chosen by SelectIdentityActivity.userStatus. The second_title mode lists strings from
 * list and highlights the index set by setPosition.
 */
package com.ralvirix.review.user.prepare.method;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.latexview.latex.LaTexTextView;
import com.ralvirix.latexview.latex.StringLaTeXUtil;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.user.classManagement.ClassGradeWorkInformationActivity;
import com.ralvirix.review.user.prepare.PrepareLessonContextActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

/*嵌套listview的Adapter适配器*/
public class PrepareSecondAdapter extends BaseAdapter {
    private Context context;
    private String sign;
    private JSONArray jsonArray = new JSONArray();
    private int imgHeight;
    private int thisquestion = 0;
    private ImageView second_image;
    private LaTexTextView second_context;
    private TextView knowledge_second_point;
    /**
     * Index highlighted in second_title mode; 0 until setPosition is called.
     */
    private int select;
    /**
     * second_title mode counts and labels its rows from this list instead of jsonArray.
     */
    List<String> list = new ArrayList<>();

    public PrepareSecondAdapter(Context context, JSONArray data, String str) {
        this.context = context;
        this.sign = str;
        this.jsonArray = data;
    }

    public PrepareSecondAdapter(Context context, JSONArray data, String str, int position) {
        this.context = context;
        this.sign = str;
        this.jsonArray = data;
        this.thisquestion = position;
    }

    @Override
    public int getCount() {
        // second_title counts list entries; every other mode counts jsonArray elements.
        if ("second_title".equals(sign)) {
            return list.size();
        }
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setPosition(int position) {
        this.select = position;
    }

    static class ViewHolder {
        ImageView imageView;
        ImageView work_select_context_xuanzhong;
        RelativeLayout question_difficulty_grade;
        RelativeLayout classwork_level_background;
        TextView classwork_level_text;
        TextView textView;
        LaTexTextView laTexTextView;
        TextView abort_time;
        LaTexTextView class_title;
        TextView number_finish;
        TextView number_question;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder and row are made on every call; the holder only groups this row's views
        // locally.
        ViewHolder holder = new ViewHolder();
        JSONObject jsonObject = null;
        switch (sign == null ? "" : sign) {
            case "question":
                // Initializes the LaTeX renderer before the description is set.
                AjLatexMath.init(context);
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_knowledge_second_context, parent, false);
                holder.laTexTextView = convertView.findViewById(R.id.second_context);
                holder.imageView = convertView.findViewById(R.id.second_image);
                knowledge_second_point = convertView.findViewById(R.id.knowledge_second_point);
                // Numbering is 1-based: position 0 shows "题目1".
                knowledge_second_point.setText("题目" + (position + 1));
                try {
                    jsonObject = jsonArray.getJSONObject(position);
                    // Each field is optional: without TextDescription the text view keeps its
                    // layout default, and without base64 no image load starts.
                    if (jsonObject.has("TextDescription")) {
                        holder.laTexTextView.setDrawLine(false);
                        // The description gets four ideographic spaces as an indent before
                        // makeLaTeX converts it.
                        holder.laTexTextView.setLinketext(StringLaTeXUtil.makeLaTeX("　　　　" + jsonObject.getString("TextDescription"), 0));
                    }

                    if (jsonObject.has("base64")) {
                        // convertView is reassigned above, so it is not effectively final; this
                        // copy lets the listener reach the row.
                        final View row = convertView;
                        // The string stored under base64 is handed to Glide unchanged as the load
                        // model, decoded as a bitmap.
                        Glide.with(context)
                                .asBitmap()
                                .load(jsonObject.getString("base64"))
                                .listener(new RequestListener<Bitmap>() {
                                    // Returning false leaves failure handling to Glide, so the
                                    // image view gets Glide's normal failure treatment.
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        // imgHeight is shared by all rows and holds the last
                                        // loaded bitmap's height; this row is sized from its own
                                        // bitmap, and returning false lets Glide still set it.
                                        imgHeight = resource.getHeight();
                                        // Row height is the bitmap height plus 200 pixels, so a
                                        // 300-pixel bitmap gives a 500-pixel row.
                                        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resource.getHeight() + 200));//这里设置布局填充属性
                                        return false;
                                    }
                                })
                                .into(holder.imageView);//最后将返回图片赋值到imageView中
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "second_title":
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_knowledge_second_title, parent, false);
                holder.textView = convertView.findViewById(R.id.second_level_text);
                holder.textView.setText("　" + list.get(position));
                // Only the row at select gets the blue rounded background; the others keep the
                // layout background.
                if (select == position) {
                    convertView.setBackground(context.getDrawable(R.drawable.corner_5_selectblue));
                }
                break;
            case "classwork":
                AjLatexMath.init(context);
                //加载作业视图时先加载视图在 配置视图
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_class_second_context, parent, false);
                holder.class_title = convertView.findViewById(R.id.worktitle);
                holder.abort_time = convertView.findViewById(R.id.deadline);
                holder.number_finish = convertView.findViewById(R.id.performance);
                holder.number_question = convertView.findViewById(R.id.allquestion);
                try {
                    holder.class_title.setText(jsonArray.getJSONObject(position).getString("jobname"));
                    // Row height is 175 pixels plus whatever measured height the row has at this
                    // point.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 175 + convertView.getMeasuredHeight()));
                    // Remaining time in milliseconds between the endtime timestamp and now; zero
                    // or less counts as closed.
                    long surplus = jsonArray.getJSONObject(position).getLong("endtime") - new Date().getTime();
                    String deadText = "";
                    if (surplus> 0) {
                        // Days, hours and minutes come from successive remainders of 86,400,000
                        // and 3,600,000 ms; for example, 90,061,000 ms gives 1 day, 1 hour and 1
                        // minute.
                        deadText="还有"+surplus / (1000 * 60 * 60 * 24)+"天"+surplus % (1000 * 60 * 60 * 24) / (1000 * 60 * 60)+"小时"+ surplus%(1000 * 60 * 60 * 24 )%(1000*60*60)/(1000*60)+"分截止";
                    } else {
                        deadText = "已截止";
                    }
                    holder.abort_time.setText(deadText);
                    // deadText is reassigned above, so this effectively final copy is what the
                    // click listener captures and sends as endtime.
                    String finalDeadText = deadText;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Clicks for which isFastClick returns true are ignored.
                                if (!ActivityUtils.isFastClick()) {
                                    // Set before the status check, so it changes even when
                                    // userStatus is neither 1 nor 2 and no screen opens.
                                    AndroidConfig.prepare = "examineWork";
                                    // Status 1 opens the work content screen as a student, with
                                    // the job id, class id, job name and deadline text.
                                    if (SelectIdentityActivity.userStatus == 1) {
                                        context.startActivity(new Intent(context, PrepareLessonContextActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .putExtra("jobid", jsonArray.getJSONObject(position).getLong("jobid"))
                                                .putExtra("classid", jsonArray.getJSONObject(position).getString("classid"))
                                                .putExtra("className", jsonArray.getJSONObject(position).getString("jobname"))
                                                .putExtra("type", "student")
                                                .putExtra("endtime", finalDeadText)
                                        );
                                    } else if (SelectIdentityActivity.userStatus == 2) {
                                        // Status 2 opens the work information screen with the
                                        // start timestamp, while endtime is still the deadline
                                        // text rather than a timestamp.
                                        context.startActivity(new Intent(context, ClassGradeWorkInformationActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .putExtra("classid", jsonArray.getJSONObject(position).getString("classid"))
                                                .putExtra("jobname", jsonArray.getJSONObject(position).getString("jobname"))
                                                .putExtra("jobid", jsonArray.getJSONObject(position).getLong("jobid"))
                                                .putExtra("starttime", jsonArray.getJSONObject(position).getLong("starttime"))
                                                .putExtra("endtime", finalDeadText)
                                        );
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return convertView;
    }
}
