/*
 * Binds UserInfo rows: getView reuses a recycled row or inflates the given layout, then shows the
 * student number and the name.
 */
package com.ralvirix.review.pingceji.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvirix.review.R;

import java.util.List;

/**
 * Shows each UserInfo in a row inflated from the given layout.
 */
public class UserInfoAdapter extends ArrayAdapter<UserInfo> {
    private final int resource;

    public UserInfoAdapter(Context context, int resource, List<UserInfo> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows keep their views and only get new text.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // userid is not shown; only studentId and studentName fill the row.
        UserInfo item = getItem(position);
        ((TextView) view.findViewById(R.id.item_student_id)).setText(item.studentId);
        ((TextView) view.findViewById(R.id.item_name)).setText(item.studentName);
        return view;
    }
}
