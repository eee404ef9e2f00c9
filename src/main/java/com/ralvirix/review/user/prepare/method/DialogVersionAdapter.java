/*
 * A BaseAdapter over plain strings that inflates every row afresh from
 * listview_knowledge_second_title and puts the string in its text view. The one index stored by
 * setPosition gets the selected-blue rounded background. DialogGradeAdapter, DialogSectionAdapter
 * and DialogTitleAdapter reuse it unchanged.
 */
package com.ralvirix.review.user.prepare.method;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvirix.review.R;

import java.util.List;

/**
 * Rows of the textbook dialog's 版本（教材出版社） list; the row chosen by setPosition is drawn highlighted.
 */
public class DialogVersionAdapter extends BaseAdapter {
    protected Context context;
    private List<String> list;
    /**
     * -1 matches no position, because positions start at 0, so no row is highlighted until
     * setPosition is called.
     */
    private int select = -1;

    public DialogVersionAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the index; nothing here tells the list to redraw, so the highlight appears the
     * next time getView runs.
     */
    public void setPosition(int position) {
        this.select = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so a row that is no longer selected cannot keep an old
        // highlight background.
        View view = LayoutInflater.from(context).inflate(R.layout.listview_knowledge_second_title, parent, false);
        TextView text = view.findViewById(R.id.second_level_text);
        text.setText(list.get(position));
        if (select == position) {
            view.setBackground(context.getDrawable(R.drawable.corner_5_selectblue));
        }
        return view;
    }
}
