package com.ralvirix.review.user.prepare.method;

import android.content.Context;

import java.util.List;

/**
 * Rows of the textbook dialog's 章 list; the row chosen by setPosition is drawn highlighted.
 */
public class DialogSectionAdapter extends DialogVersionAdapter {
    public DialogSectionAdapter(Context context, List<String> list) {
        super(context, list);
    }
}
