/*
 * Fills a list view with history rows taken from a JSON array, one row per element, showing a
 * date, an image loaded by Glide from "originalimgpaths", a status text with a colored dot, and a
 * selection mark. The host toggles the public manage flag to show or hide each row's selection
 * area and passes selected positions through setPosition. getView reads both only while binding,
 * so rows already drawn change only after the list redraws. The shared AndroidConfig.processType
 * value decides whether the status area is visible.
 */
package com.ralvirix.review.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.review.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {
    /**
     * These view fields are reassigned on every getView call, so they only ever refer to the views
     * of the row bound last.
     */
    private ImageView statusPoint;
    private  ImageView history_img;
    private Context context;
    private TextView history_date;
    private TextView correctStatusText;
    private JSONArray data;
    private RelativeLayout select;
    private RelativeLayout correct_state;
    /**
     * When true, getView makes the select area visible on every row it binds.
     */
    public Boolean manage = false;
    /**
     * Positions whose selection mark is drawn as selected; setPosition replaces this list as a
     * whole.
     */
    List<Integer> selectNum = new ArrayList<>();
    List<String> suiteSessionid = new ArrayList<>();
    public HistoryAdapter(Context context, JSONArray data,List suiteSessionid) {
        this.data = data;
        this.context = context;
        // The caller's list object is kept by assignment, so later changes the caller makes to it
        // are seen here.
        this.suiteSessionid = suiteSessionid;

    }

    @Override
    public int getCount() {
        // An empty array gives zero rows, so getView is not called for it.
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        // No row object is returned here; row data is read from the array by position inside
        // getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Takes effect on the next getView call for each row, not on rows already drawn.
     */
    public void setPosition(List<Integer> selectNum) {
        this.selectNum = selectNum;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on each call and used only as a local carrier for the select
        // image; it is never attached to the view.
        ViewHolder viewHolder = new ViewHolder();
        if (data.length() != 0) {
            if (convertView == null) {
                // Recycled views keep the previous row's state, which is why each branch below
                // sets its text, color and background explicitly.
                convertView = (LayoutInflater.from(context)).inflate(R.layout.listview_history, null);
            }
            history_date = (TextView) convertView.findViewById(R.id.historyDate);
            history_img = (ImageView) convertView.findViewById(R.id.historyImg);
            select = (RelativeLayout) convertView.findViewById(R.id.select);
            viewHolder.img_select = (ImageView) convertView.findViewById(R.id.img_select);
            correctStatusText =  convertView.findViewById(R.id.correctStatusText);
            statusPoint  = convertView.findViewById(R.id.statusPoint);
            correct_state  = convertView.findViewById(R.id.correct_state);
            if (manage) {
                select.setVisibility(View.VISIBLE);
            } else {
                select.setVisibility(View.GONE);
            }
            // Any other processType leaves correct_state with whatever visibility the recycled
            // view already had.
            if ("subTypeSolve".equals(AndroidConfig.processType)) {
                correct_state.setVisibility(View.GONE);
            } else if ("subTypeCorrect".equals(AndroidConfig.processType)) {
                correct_state.setVisibility(View.VISIBLE);
            }

            JSONObject history;
            try {
                history = data.getJSONObject(position);
                String url;
                if (history.has("time")) {
                    // The literal "null null" is shown as blanks, as are rows without "time".
                    if (!history.getString("time").equals("null null")) {
                        history_date.setText(history.getString("time"));
                    } else
                        history_date.setText("       ");
                } else
                    history_date.setText("       ");
                // The color is reset on every bind so a recycled row does not keep an earlier
                // color.
                correctStatusText.setTextColor(context.getColor(R.color.textblack3));

                // A row without "originalimgpaths" passes an empty string to Glide.
                if (history.has("originalimgpaths"))
                    url = history.getString("originalimgpaths");
                else
                    url = "";
                // centerInside scales the image to fit inside the view without cropping it.
                RequestOptions options = new RequestOptions().centerInside();
                Glide.with(context).load(url).apply(options).into(history_img);
                // Rows without "success" show an empty status text and no dot.
                if (history.has("success")){
                    if(history.getBoolean("success")){
                        correctStatusText.setText("批改成功");
                        statusPoint.setBackgroundResource(R.drawable.circle_point_green);
                    }else {
                        correctStatusText.setText("批改失败");
                        statusPoint.setBackgroundResource(R.drawable.circle_red);
                    }
                } else {
                    correctStatusText.setText("");
                    // Resource id 0 clears the dot's background.
                    statusPoint.setBackgroundResource(0);
                }
                try {
                    // The mark is set from selectNum.contains(position); the loop repeats the same
                    // assignment once per suiteSessionid entry, so only whether that list is
                    // non-empty matters.
                    if (suiteSessionid.size() > 0) {
                        for (int i = 0; i < suiteSessionid.size(); i++) {
                            if (selectNum.contains(position))
                                viewHolder.img_select.setSelected(true);
                            else
                                viewHolder.img_select.setSelected(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                // A JSON error stops binding at the failing step, and the row is still returned
                // with the fields set before it.
                e.printStackTrace();
            }
        }
        return convertView;
    }


    /**
     * Holds only the select image view.
     */
    private static class ViewHolder {
        ImageView img_select;
    }
}
