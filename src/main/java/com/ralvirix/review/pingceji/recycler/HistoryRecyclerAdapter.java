/*
 * Binds a list of HistoryData to cards inflated from history_item and turns each card's three
 * buttons into launches of different activities. setData swaps in the whole list and redraws every
 * card. onBindViewHolder fills the text and wires the buttons. The shared open helper builds each
 * intent from the row's classid, examinationName and className, so all three screens receive the
 * same three extras.
 */
package com.ralvirix.review.pingceji.recycler;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.ClassRanking;
import com.ralvirix.review.pingceji.ViewClassLearnActivity;
import com.ralvirix.review.pingceji.ViewDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The evaluation history: one card per graded examination (class, exam, students, time) whose
 * buttons open the class ranking, the class study and the detail view of that examination.
 */
public class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.Holder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount returns 0 before setData. setData keeps the caller's list
     * reference, so later changes to that list show only after another notify.
     */
    private List<HistoryData> data = new ArrayList<>();

    public HistoryRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<HistoryData> data) {
        this.data = data;
        // A full refresh is used because the new list may differ at every position.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        HistoryData item = data.get(position);
        holder.className.setText(item.className);
        holder.examinationName.setText(item.examinationName);
        // Appends 人 as the count unit, so a studentNum of 30 shows as 30人.
        holder.studentNum.setText(item.studentNum + "人");
        holder.creatTime.setText(item.creatTime);
        // Listeners are reset on every bind, so a recycled card opens the row it now shows, not
        // the one it held before.
        holder.ranking.setOnClickListener(v -> open(ClassRanking.class, item));
        holder.classStudy.setOnClickListener(v -> open(ViewClassLearnActivity.class, item));
        holder.detail.setOnClickListener(v -> open(ViewDetailActivity.class, item));
    }

    private void open(Class<?> screen, HistoryData item) {
        Intent intent = new Intent(context, screen);
        // A null classid or examinationName is still put as an extra.
        intent.putExtra("classid", item.classid);
        intent.putExtra("examinationName", item.examinationName);
        intent.putExtra("className", item.className);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView className, examinationName, studentNum, creatTime, ranking, classStudy, detail;

        Holder(View view) {
            super(view);
            className = view.findViewById(R.id.history_class_name);
            examinationName = view.findViewById(R.id.history_examination_name);
            studentNum = view.findViewById(R.id.history_student_num);
            creatTime = view.findViewById(R.id.history_creat_time);
            ranking = view.findViewById(R.id.history_ranking);
            classStudy = view.findViewById(R.id.history_class_study);
            detail = view.findViewById(R.id.history_detail);
        }
    }
}
