/*
 * Shows the outer list of exercise groups. Each row has a stem text and a nested list built from
 * the matching inner array. Every bind creates a new ClassworkAdapter for that row, passing the
 * row index as its group key. The adapter keeps only the last one created, and setPosition is sent
 * to it.
 */
package com.ralvirix.review.user.classManagement.classMethod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.latexview.latex.StringLaTeXUtil;
import com.ralvirix.review.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 第二层习题  添加习题题干图标  和    习题内容 的 listview
 */
public class WorkAdapter extends RecyclerView.Adapter<WorkViewHolder> {
    private Context context;
    private List<String> data = new ArrayList<>();
    // 三维 列表  试题
    private JSONArray arraydata ;
    // 回显数据
    private JSONArray answerinfo;
    // 布局
    private ClassworkAdapter classworkAdapter;
    // 选中或者取消习题
    public static List<Integer> select_classwork_content;

    /**
     * Leaves answerinfo null, so the nested adapters show no saved answer images.
     */
    public WorkAdapter(Context context,  JSONArray arraydata, List data1) {
        this.context = context;
        this.arraydata = arraydata;
        this.data=data1;
    }
    public WorkAdapter(Context context,  JSONArray arraydata,  JSONArray answerinfo, List data1) {
        this.context = context;
        this.arraydata = arraydata;
        this.answerinfo =answerinfo;
        this.data=data1;
    }

    @Override
    public WorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.listview_class_work_context,null );
        WorkViewHolder myViewHoder = new WorkViewHolder(view);
        return myViewHoder;
    }

    @Override
    public void onBindViewHolder(WorkViewHolder workViewHolder, int position) {

        workViewHolder.knowledge_title.setDrawLine(false);
        // A full-width space is prepended to the stem before it is turned into LaTeX text.
        workViewHolder.knowledge_title.setLinketext(StringLaTeXUtil.makeLaTeX("　"+data.get(position), 0));
        try {
            // arraydata must hold at least as many inner arrays as data holds stems, or this
            // throws and the row shows only its stem.
            JSONArray jsonArray = arraydata.getJSONArray(position);
            select_classwork_content=new ArrayList<>();
            // A rebound row gets a fresh adapter whose selection list starts empty, although the
            // static map keeps the old list until the next toggle.
            classworkAdapter = new ClassworkAdapter(context, jsonArray, answerinfo, position,arraydata.length());
            LinearLayoutManager manager=new LinearLayoutManager(context);
            workViewHolder.lessson_context_list.setLayoutManager(manager);
            workViewHolder.lessson_context_list.setAdapter(classworkAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Requires at least one bound row, because classworkAdapter is set only in onBindViewHolder;
     * it forwards only to the most recently bound group.
     */
    public void setPosition() {
        classworkAdapter.setPosition();
    }

}
