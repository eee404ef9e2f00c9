/*
 * Binds each string of a list to a freshly inflated row that shows a title, a description, a
 * percentage and a marked or unmarked icon. Random percentages are drawn once in the constructor,
 * one per item, and getView reads them by position. setPosition supplies the positions that
 * getView draws as marked.
 */
package com.ralvirix.review.user.prepare.method;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.review.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DialogGraspAdapter extends BaseAdapter {
    private Context context;
    /**
     * Hold the views of the row bound last; every getView call reassigns them from the newly
     * inflated row.
     */
    private ImageView up,down;
    private TextView knowledge_context,knowledge_title,precent;
    List<String>data;
    List<Integer>selectNum=new ArrayList<>();
    /**
     * Parallel to data: entry i is the percentage shown for item i, so data must not gain items
     * after construction.
     */
    List<Integer>precentNum=new ArrayList<>();
    private  int percent=0;
    public DialogGraspAdapter(Context context,List data){
        this.context=context;
        this.data=data;
        // Must run after data is set, because it sizes the percentage list from data.size().
        getRandom();
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    public  void setPosition(List<Integer> selectNum){
        this.selectNum=selectNum;
    }
    public  void setPercent(int per){
        this.percent=per;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //加载view
        View view= LayoutInflater.from(context).inflate(R.layout.listview_knowledge_grasp,parent,false);
        up=view.findViewById(R.id.pitch_on_n);
        down=view.findViewById(R.id.pitch_on_s);
        ViewGroup.LayoutParams lp=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        precent=view.findViewById(R.id.precent);
        knowledge_context=view.findViewById(R.id.knowledge_context);
        knowledge_title=view.findViewById(R.id.knowledge_title);
        //知识点解析为知识点描述
        if (data.get(position).contains("\n")){
            // Limit -1 keeps trailing empty parts, so "A\nB\nC" gives title "A" and description
            // "B", and "A\n" gives title "A" with an empty description.
            knowledge_title.setText(data.get(position).split("\n", -1)[0]);
            knowledge_context.setText(data.get(position).split("\n", -1)[1]);
        } else {
            knowledge_title.setText(data.get(position));
            knowledge_context.setText("");
        }

        //获取是否标记
        for (int i=0;i<selectNum.size();i++){
            // A position listed in selectNum swaps the pitch_on_n icon for pitch_on_s; rows not
            // listed keep the inflated defaults.
            if (position==selectNum.get(i)){
                up.setVisibility(view.GONE);
                down.setVisibility(view.VISIBLE);
            }
        }
        int newprecent=precentNum.get(position);
        precent.setText(newprecent+"%");
        // Scores under 60 turn the percentage, title and description red; 60 and above keep the
        // layout colors.
        if (newprecent<60){
            precent.setTextColor(context.getColor(R.color.textRed));
            knowledge_title.setTextColor(context.getColor(R.color.textRed));
            knowledge_context.setTextColor(context.getColor(R.color.textRed));
        }
        return view;
    }
    private void getRandom(){
        Random ran=new Random();
        for (int i=0;i<data.size();i++){
            // nextInt(99) yields 0 to 98, so each stored value lies in 1 to 99.
            int s=ran.nextInt(99)+1;
            precentNum.add(s);
        }
    }
}
