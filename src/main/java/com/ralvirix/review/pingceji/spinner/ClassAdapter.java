/*
 * Feeds a list of ClassInfo to a spinner, showing each entry's class name in the platform's simple
 * dropdown text row.
 */
package com.ralvirix.review.pingceji.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter showing each class by its name.
 */
public class ClassAdapter extends BaseAdapter {
    private final List<ClassInfo> list;
    private final Context context;

    public ClassAdapter(List<ClassInfo> list, Context context) {
        this.list = list;
        this.context = context;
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
        // The position doubles as the id, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused and only its text is replaced. The cast holds because the root
        // of the platform layout is a TextView.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) view).setText(list.get(position).getClassName());
        return view;
    }
}
