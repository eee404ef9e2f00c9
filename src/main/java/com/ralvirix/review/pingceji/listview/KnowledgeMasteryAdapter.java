/*
 * Binds KnowledgeMastery rows: getView reuses a recycled row or inflates the given layout, then
 * fills four TextViews with the point's name, the mastery and the two reference values.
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
 * Shows each KnowledgeMastery in a row inflated from the given layout.
 */
public class KnowledgeMasteryAdapter extends ArrayAdapter<KnowledgeMastery> {
    private final int resource;

    public KnowledgeMasteryAdapter(Context context, int resource, List<KnowledgeMastery> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The layout must hold item_knowledge, item_mastery, item_first and item_second as
        // TextViews.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // The predicate field fills item_knowledge.
        KnowledgeMastery item = getItem(position);
        ((TextView) view.findViewById(R.id.item_knowledge)).setText(item.predicate);
        ((TextView) view.findViewById(R.id.item_mastery)).setText(item.averMastery);
        ((TextView) view.findViewById(R.id.item_first)).setText(item.first);
        ((TextView) view.findViewById(R.id.item_second)).setText(item.second);
        return view;
    }
}
