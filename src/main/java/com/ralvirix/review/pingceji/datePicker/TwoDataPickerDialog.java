/*
 * Puts two DatePickers side by side in a titled alert dialog and reports their values only when a
 * button is pressed; the listener is read at click time, so it may be set before or after show.
 */
package com.ralvirix.review.pingceji.datePicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;

/**
 * A dialog with two date pickers, the start and the end of a range (months 0-based, as in
 * Calendar). OK hands both dates to the listener; cancel or back calls onCancel.
 */
public class TwoDataPickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(int startYear, int startMonthOfYear, int startDayOfMonth,
                       int endYear, int endMonthOfYear, int endDayOfMonth);

        void onCancel();
    }

    private final DatePicker start, end;
    private OnDateSetListener listener;

    public TwoDataPickerDialog(Context context, int startYear, int startMonth, int startDay,
                               int endYear, int endMonth, int endDay) {
        super(context);
        start = new DatePicker(context);
        // A null change listener: the values are read from the pickers at OK, not tracked while
        // they move.
        start.init(startYear, startMonth, startDay, null);
        end = new DatePicker(context);
        end.init(endYear, endMonth, endDay, null);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(start);
        layout.addView(end);
        setView(layout);
        setTitle("选择起止日期");
        setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> {
            // Without a listener, OK just closes the dialog.
            if (listener != null) {
                listener.onDateSet(start.getYear(), start.getMonth(), start.getDayOfMonth(),
                        end.getYear(), end.getMonth(), end.getDayOfMonth());
            }
        });
        // cancel() runs the cancel listener, so the cancel button and the back key both end in
        // onCancel.
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> cancel());
        setOnCancelListener((DialogInterface dialog) -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }
}
