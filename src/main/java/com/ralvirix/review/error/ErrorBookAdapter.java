/*
 * Binds each JSON object of an error-book array to a ListView row that shows its picture, mastery,
 * knowledge module, error source, reason and creation time. Each field's container is hidden when
 * the value is missing, is JSON null or is a catch-all value. Callers steer the rows through
 * shared state: setPosition gives the positions whose check icon is selected, error_manage shows
 * the select column, and setShow chooses which sections appear when the sign is
 * "errorBookDownload". Each getView call looks up every view again in its row and overwrites the
 * view fields, so those fields refer to the row bound last.
 */
package com.ralvirix.review.error;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.review.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorBookAdapter extends BaseAdapter {

    /**
     * Row source; getCount reads its length on each call, so the row count follows this array as
     * it stands when the list asks.
     */
    private JSONArray data;
    /**
     * Mode string; only "errorBookDownload" is tested, and it switches rows to the numbered layout
     * with the section filter applied.
     */
    private String sign;
    private Context context;
    /**
     * These view fields are reassigned at the start of every getView and used only within that
     * call, so between calls they hold the views of the last bound row.
     */
    private TextView error_question_time;
    private ImageView error_book_img;
    private RelativeLayout knowledgeModule;
    private RelativeLayout errorSource;
    private RelativeLayout errorReason;
    private RelativeLayout mastery;

    private TextView knowledgeModuleText;
    private TextView errorSourceText;
    private TextView errorReasonText;
    private TextView masteryText;
    private RelativeLayout select;

    private RelativeLayout answer_area;
    private TextView error_download_title;

    /**
     * Positions whose check icon is drawn selected; setPosition replaces the whole list.
     */
    List<Integer> selectNum = new ArrayList<>();
    /**
     * When true every row shows its select area; it is read at bind time, so a change shows only
     * when rows are next bound.
     */
    public  Boolean error_manage = false;

    private RelativeLayout place;
    private ImageView img_select;
    private LinearLayout error_label, error_question;
    /**
     * Section keys for download mode: 1 shows the label strip, 2 the question area and 3 the
     * answer area; all three start on.
     */
    private Set<Integer> errorShowList = new HashSet<Integer>() {
        { add(1); add(2); add(3); }
    };

    public ErrorBookAdapter(Context context, JSONArray data, String sign) {
        this.data = data;
        this.sign = sign;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to that list take effect on the
     * next bind.
     */
    public void setPosition(List<Integer> position){
            this.selectNum = position;
    }

    /**
     * Takes a raw Set whose membership is tested with the Integer keys 1 to 3, so values of any
     * other type never match.
     */
    public void setShow(Set errorShowList){
        this.errorShowList = errorShowList;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = new ViewHolder();
        if (data.length()!=0){
            if(convertView == null)
            {
                // A recycled row is reused as is; the branches below set each visibility both ways
                // so the previous row's state does not linger.
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_error_book, null);
            }
            error_question_time = (TextView)convertView.findViewById(R.id.error_question_time);
            error_book_img = (ImageView)convertView.findViewById(R.id.error_book_img);
            knowledgeModule = (RelativeLayout)convertView.findViewById(R.id.knowledgeModule);
            errorSource = (RelativeLayout)convertView.findViewById(R.id.errorSource);
            errorReason = (RelativeLayout)convertView.findViewById(R.id.errorReason);
            mastery = (RelativeLayout)convertView.findViewById(R.id.mastery);
            knowledgeModuleText = (TextView)convertView.findViewById(R.id.knowledgeModuleText);
            errorSourceText = (TextView)convertView.findViewById(R.id.errorSourceText);
            errorReasonText = (TextView)convertView.findViewById(R.id.errorReasonText);
            masteryText = (TextView)convertView.findViewById(R.id.masteryText);
            select = (RelativeLayout)convertView.findViewById(R.id.select);
            error_download_title = (TextView)convertView.findViewById(R.id.error_download_title);
            answer_area = (RelativeLayout)convertView.findViewById(R.id.answer_area);
            img_select = (ImageView)convertView.findViewById(R.id.img_select);
            place = (RelativeLayout)convertView.findViewById(R.id.place);
            error_label  = (LinearLayout)convertView.findViewById(R.id.error_label);
            error_question  = (LinearLayout)convertView.findViewById(R.id.error_question);
            // Download mode: the title is built from i + 1, so the first row (i = 0) shows 1
            // inside the fixed text, and the creation time is hidden.
            if("errorBookDownload".equals(sign)){
                answer_area.setVisibility(View.VISIBLE);
                error_download_title.setVisibility(View.VISIBLE);
                error_download_title.setText("第"+(i+1)+"题");
                error_question_time.setVisibility(View.GONE);
                place.setVisibility(View.VISIBLE);
                if(errorShowList.contains(1)){
                    error_label.setVisibility(View.VISIBLE);
                }else {
                    error_label.setVisibility(View.GONE);
                }
                if(errorShowList.contains(2)){
                    error_question.setVisibility(View.VISIBLE);
                    }
                else{
                    error_question.setVisibility(View.GONE);
                }
                if(errorShowList.contains(3)){
                    answer_area.setVisibility(View.VISIBLE);
                }else {
                    answer_area.setVisibility(View.GONE);
                }
            }
            if (error_manage) {
                select.setVisibility(View.VISIBLE);
            } else {
                select.setVisibility(View.GONE);
            }
            try {
                if(data.length() > 0){
                    for (int k = 0; k<data.length();k++){
                        // The selected state depends only on whether position i is in selectNum;
                        // e.g. with selectNum = [0, 2], rows 0 and 2 are checked and row 1 is not.
                        if(selectNum.contains(i)){
                            img_select.setSelected(true);
                        }else{
                            img_select.setSelected(false);
                        }
                    }
                }
                JSONObject jsonObject = data.getJSONObject(i);
                // getString turns a JSON null into the text "null", so that text is handled the
                // same as a missing key.
                if (jsonObject.has("imgPath") && !"null".equals(jsonObject.getString("imgPath"))) {
                    String imgPath = jsonObject.getString("imgPath");
                    Glide.with(context).load(imgPath).into(error_book_img);
                }else{
                    // Loading a null model through Glide clears the target, so a reused row does
                    // not keep the previous row's picture.
                    Glide.with(context).load((String) null).into(error_book_img);
                }
                if (jsonObject.has("mastery") && !"null".equals(jsonObject.getString("mastery"))) {
                    String mastery = jsonObject.getString("mastery");
                    masteryText.setText(mastery);
                    this.mastery.setVisibility(View.VISIBLE);
                }else{
                    this.mastery.setVisibility(View.GONE);
                }
                if (jsonObject.has("knowledgeModule") && !"null".equals(jsonObject.getString("knowledgeModule"))) {
                    String knowledgeModule = jsonObject.getString("knowledgeModule");
                    knowledgeModuleText.setText(knowledgeModule);
                    // The value 综合 hides the knowledge-module tag even though its text was already
                    // set.
                    if("综合".equals(knowledgeModule)){
                    this.knowledgeModule.setVisibility(View.GONE);}else{
                        this.knowledgeModule.setVisibility(View.VISIBLE);
                    }
                }else{
                    this.knowledgeModule.setVisibility(View.GONE);
                }
                if (jsonObject.has("errorSource") && !"null".equals(jsonObject.getString("errorSource"))) {
                    String errorSource = jsonObject.getString("errorSource");
                    errorSourceText.setText(errorSource);
                    // The value 不限 hides the source tag; errorReason below follows the same rule.
                    if( "不限".equals(errorSource)){
                    this.errorSource.setVisibility(View.GONE);}
                    else{
                    this.errorSource.setVisibility(View.VISIBLE);
                     }
                }else{
                    this.errorSource.setVisibility(View.GONE);
                }
                if (jsonObject.has("errorReason") && !"null".equals(jsonObject.getString("errorReason"))) {
                    String errorReason = jsonObject.getString("errorReason");
                    errorReasonText.setText(errorReason);
                    if("不限".equals(errorReason)){
                    this.errorReason.setVisibility(View.GONE);}
                    else{
                    this.errorReason.setVisibility(View.VISIBLE);
                     }
                }else{
                    this.errorReason.setVisibility(View.GONE);
                }
                if (jsonObject.has("createTime") && !"null".equals(jsonObject.getString("createTime"))) {
                    String createTime = jsonObject.getString("createTime");
                    error_question_time.setText(createTime);
                    // In download mode the time stays hidden from the branch above; only other
                    // modes show it.
                    if(!"errorBookDownload".equals(sign)){
                        error_question_time.setVisibility(View.VISIBLE);
                    }
                }else{
                    error_question_time.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            }

        return convertView;
    }

    static class ViewHolder {
        //图标
        ImageView img_select;

    }

}
