/*
 * Binds QuestionScore rows: getView reuses a recycled row or inflates the given layout, then shows
 * the question number, its full score and the score obtained.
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
 * Shows each QuestionScore in a row inflated from the given layout.
 */
public class QuestionScoreAdapter extends ArrayAdapter<QuestionScore> {
    private final int resource;

    public QuestionScoreAdapter(Context context, int resource, List<QuestionScore> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a null view is inflated, so scrolling reuses rows; the layout must define the three
        // ids used below.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // steamNum fills item_question, stemScore item_full_score and correctScore item_score.
        QuestionScore item = getItem(position);
        ((TextView) view.findViewById(R.id.item_question)).setText(item.steamNum);
        ((TextView) view.findViewById(R.id.item_full_score)).setText(item.stemScore);
        ((TextView) view.findViewById(R.id.item_score)).setText(item.correctScore);
        return view;
    }
}
