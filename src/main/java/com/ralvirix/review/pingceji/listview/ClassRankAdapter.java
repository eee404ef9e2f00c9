/*
 * Binds ClassRankItem rows: getView inflates the given layout or reuses a recycled row, then
 * writes rank, name and score into its three TextViews.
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
 * Shows each ClassRankItem in a row inflated from the given layout.
 */
public class ClassRankAdapter extends ArrayAdapter<ClassRankItem> {
    private final int resource;

    public ClassRankAdapter(Context context, int resource, List<ClassRankItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows handed back for reuse skip inflation; the layout must hold TextViews with the three
        // ids.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // The item's fields are read directly, as they are visible within the package.
        ClassRankItem item = getItem(position);
        ((TextView) view.findViewById(R.id.item_rank)).setText(item.rank);
        ((TextView) view.findViewById(R.id.item_name)).setText(item.name);
        ((TextView) view.findViewById(R.id.item_score)).setText(item.score);
        return view;
    }
}
