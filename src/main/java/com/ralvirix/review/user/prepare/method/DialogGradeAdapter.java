package com.ralvirix.review.user.prepare.method;

import android.content.Context;

import java.util.List;

/**
 * Rows of the textbook dialog's 年级册次 list; the row chosen by setPosition is drawn highlighted.
 */
public class DialogGradeAdapter extends DialogVersionAdapter {
    public DialogGradeAdapter(Context context, List<String> list) {
        super(context, list);
    }
}
