/*
 * Binds ErrorAnalysis rows: getView inflates the given layout only when no recycled row is
 * offered, then writes the question and the knowledge point into two TextViews.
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
 * Shows each ErrorAnalysis in a row inflated from the given layout.
 */
public class ErrorAnalysisAdapter extends ArrayAdapter<ErrorAnalysis> {
    private final int resource;

    public ErrorAnalysisAdapter(Context context, int resource, List<ErrorAnalysis> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The layout must contain item_question and item_knowledge as TextViews, or the casts
        // fail.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // getItem reads from the list the adapter was built with.
        ErrorAnalysis item = getItem(position);
        ((TextView) view.findViewById(R.id.item_question)).setText(item.question);
        ((TextView) view.findViewById(R.id.item_knowledge)).setText(item.knowledge);
        return view;
    }
}
