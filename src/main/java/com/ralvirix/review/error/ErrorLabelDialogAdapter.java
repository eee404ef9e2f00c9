/*
 * Builds list rows that each hold a four-column grid of label cells. getCount takes the row count
 * from the data array. getView creates a fresh inner RecyclerViewAdapter over labelList on every
 * call, so every row shows the same labelList contents rather than a slice chosen by position.
 * selectNum and suiteSessionid are only stored as state set from outside. The inner adapter
 * inflates its cells through the outer adapter's context.
 */
package com.ralvirix.review.error;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.exampleListView.HorizontalListView;
import com.ralvirix.review.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ErrorLabelDialogAdapter extends BaseAdapter {


    private JSONArray data;
    private Context context;

    private HorizontalListView error_label;
    private ImageView error_book_img;
    private TextView error_question_time;
    List<Integer> selectNum=new ArrayList<>();
    List<String> suiteSessionid =new ArrayList<>();
    private RecyclerView error_label_recyclerview;

    private RecyclerViewAdapter recyclerViewAdapter;
    private JSONArray labelList=new JSONArray();

    /**
     * The array fixes the row count and the list m is stored as the session list; neither is
     * copied.
     */
    public ErrorLabelDialogAdapter(Context context, JSONArray arrayList, List m) {
        this.data = arrayList;
        this.context = context;
        this.suiteSessionid =m;
    }

    @Override
    public int getCount() {
        return data.length();
    }

    /**
     * Replaces the selected-position list with the caller's own list object.
     */
    public void setPosition(List<Integer>  position) {
        this.selectNum = position;
    }

    /**
     * Every position yields null, so callers must read entries from the array they passed in.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {


        ViewHolder viewHolder = new ViewHolder();


        // With an empty data array nothing is inflated, and the recycled view, possibly null, is
        // returned unchanged.
        if (data.length()!=0){
            if (view==null ){
                view = LayoutInflater.from(context).inflate(R.layout.recyclerview_error_label,null);
            }
            // The recycler view and its adapter live in fields, so they always refer to the row
            // bound most recently.
            error_label_recyclerview =view.findViewById(R.id.error_label_recyclerview);
            recyclerViewAdapter=new RecyclerViewAdapter(context,labelList);
            // Four columns: ten labels fill three grid rows of 4, 4 and 2 cells.
            GridLayoutManager gridLayoutManager=new GridLayoutManager(context,4);
            error_label_recyclerview.setLayoutManager(gridLayoutManager);
            error_label_recyclerview.setAdapter(recyclerViewAdapter);
        }
        return view;
    }



    static class ViewHolder {
        ImageView img_select;
    }

    class MyViewHoder extends RecyclerView.ViewHolder {
        TextView error_label_text;
        RelativeLayout error_label_recyclerview;

        public MyViewHoder(View itemView) {
            super(itemView);
            error_label_text=itemView.findViewById(R.id.error_label_text);
            error_label_recyclerview=itemView.findViewById(R.id.error_label_recyclerview);
        }
    }

    /**
     * Cells are inflated with the enclosing adapter's context, because the context passed to this
     * constructor is not kept.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<MyViewHoder> {


        private JSONArray data;


        public RecyclerViewAdapter(Context context, JSONArray data) {
            this.data = data;

        }


        @Override
        public MyViewHoder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = View.inflate(context, R.layout.recyclerview_process, null);
            MyViewHoder myViewHoder = new MyViewHoder(view);
            return myViewHoder;
        }

        @Override
        public void onBindViewHolder(MyViewHoder myViewHoder, int i) {

            myViewHoder.error_label_recyclerview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }

        @Override
        public int getItemCount() {
            // One grid cell for each entry of the array this adapter was built with.
            return data.length();
        }


    }
}
