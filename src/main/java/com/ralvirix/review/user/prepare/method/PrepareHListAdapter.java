/*
 * Feeds a horizontal list whose items are either strings from a list or just a count of numbered
 * entries, depending on the constructor used. The sign picks the layout, and setPosition marks one
 * index that getView highlights with an underline sized in code.
 */
package com.ralvirix.review.user.prepare.method;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.review.R;

import java.util.ArrayList;
import java.util.List;

/*横向滚动条Adapter 无固定宽度需要自适应宽度*/
public class PrepareHListAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mList =new ArrayList<>();
    private String sign;
    /**
     * Count-mode size; used only when mList is null or empty.
     */
    private int num=0;
    /**
     * Index to highlight; it defaults to 0, so the first item is highlighted until setPosition is
     * called.
     */
    private int selectNum;
    public PrepareHListAdapter(Context context,int num,String str){
        this.num=num;
        mContext=context;
        this.sign=str;
    }
    public PrepareHListAdapter(Context context, List data, String str){
        mList=data;
        mContext=context;
        this.sign=str;
    }
    @Override
    public int getCount() {
        // A non-empty list wins over num; otherwise the count is num, which is 0 when unset.
        if ((mList==null||mList.size()==0)){
            if (num!=0){
                return num;
            }else {
                return 0;
            }
        }
        return mList.size();
    }
    public  void setPosition(int position){
        this.selectNum=position;
    }
    @Override
    public Object getItem(int position) {
        if ((mList==null||mList.size()==0)){
            if (num!=0){
                // In count mode the item is the position itself, boxed as an Integer.
                return position;
            }else {
                return null;
            }
        }
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    static class ViewHolder{
        TextView textView;
        ImageView select_img;
        RelativeLayout btn_question;
        RelativeLayout white_line;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=new ViewHolder();
        switch (this.sign){
            // Text comes from mList, so this mode needs the list constructor.
            case "section_title":
                convertView= LayoutInflater.from(mContext).inflate(R.layout.hlistview_knowledge_title,parent,false);
                holder.white_line=convertView.findViewById(R.id.white_line);
                holder.textView=convertView.findViewById(R.id.title_text);
                convertView.setTag(holder);
                holder.textView.setText(mList.get(position));
                if (selectNum==position){
                    holder.textView.setAlpha(1.0f);
                    // The underline is fixed at 50 by 5 pixels, placed 5 pixels below the title
                    // and centered.
                    RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(50,5);
                    layoutParams.topMargin=5;
                    layoutParams.addRule(RelativeLayout.BELOW,R.id.title_text);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    holder.white_line.setLayoutParams(layoutParams);
                }
                break;
            case "land_correct":
                convertView= LayoutInflater.from(mContext).inflate(R.layout.hlistview_land_correct_context,parent,false);
                holder.white_line=convertView.findViewById(R.id.white_line);
                holder.textView=convertView.findViewById(R.id.title_text);
                holder.textView.setTextColor(mContext.getColor(R.color.textblack3));
                convertView.setTag(holder);
                // Labels come from the position alone, so count mode works here: position 0 shows
                // "第1题".
                holder.textView.setText("第"+(position+1)+"题");
                holder.textView.setTextSize(16);
                // Measuring with zero specs (unspecified size) gives the text its natural width,
                // which is read below to size the underline.
                convertView.measure(0,0);
                if (selectNum==position){
                    holder.textView.setTypeface(null, Typeface.BOLD);
                    holder.textView.setTextColor(mContext.getColor(R.color.textblue));
                    holder.white_line.setVisibility(View.VISIBLE);
                    // The underline matches the label's measured width, is 2 pixels high and sits
                    // centered at the bottom.
                    RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(holder.textView.getMeasuredWidth(),2);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    holder.white_line.setLayoutParams(layoutParams);
                }
                break;

        }
        return convertView;
    }
}
