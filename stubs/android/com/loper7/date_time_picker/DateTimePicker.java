// Stand-in for loper7's DateTimePicker (JitPack only, not served here): a row of Android NumberPickers,
// one per shown field (0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second), never earlier than the
// minimum; every change is reported in epoch milliseconds. Only the members the app calls.
package com.loper7.date_time_picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class DateTimePicker extends LinearLayout {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final Calendar time = Calendar.getInstance();
    private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
    private long minMillisecond = 0;
    private Function1<Long, Unit> listener;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < FIELDS.length; i++) {
            final int field = FIELDS[i];
            NumberPicker p = new NumberPicker(context);
            p.setOnValueChangedListener((picker, oldVal, newVal) -> {
                time.set(field, field == Calendar.MONTH ? newVal - 1 : newVal);
                changed();
            });
            pickers[i] = p;
            addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        time.set(Calendar.MILLISECOND, 0);
        refresh();
    }

    public void setMinMillisecond(long millisecond) {
        minMillisecond = millisecond;
        if (time.getTimeInMillis() < millisecond) time.setTimeInMillis(millisecond);
        refresh();
    }

    /** Shows only the given fields, in the order 0 year .. 5 second. */
    public void setDisplayType(int[] types) {
        for (int i = 0; i < pickers.length; i++) {
            boolean shown = false;
            for (int t : types) shown |= t == i;
            pickers[i].setVisibility(shown ? VISIBLE : GONE);
        }
    }

    public void setOnDateTimeChangedListener(Function1<Long, Unit> listener) {
        this.listener = listener;
    }

    private void changed() {
        if (time.getTimeInMillis() < minMillisecond) time.setTimeInMillis(minMillisecond);
        refresh();
        if (listener != null) listener.invoke(time.getTimeInMillis());
    }

    private void refresh() {
        for (int i = 0; i < FIELDS.length; i++) {
            int field = FIELDS[i];
            int offset = field == Calendar.MONTH ? 1 : 0;
            NumberPicker p = pickers[i];
            p.setMinValue(field == Calendar.YEAR ? time.get(Calendar.YEAR) - 1 : time.getActualMinimum(field) + offset);
            p.setMaxValue(field == Calendar.YEAR ? time.get(Calendar.YEAR) + 10 : time.getActualMaximum(field) + offset);
            p.setValue(time.get(field) + offset);
        }
    }
}
