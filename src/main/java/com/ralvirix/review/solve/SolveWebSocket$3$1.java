package com.ralvirix.review.solve;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that consumes every event on the view it is attached to.
 */
class SolveWebSocket$3$1 implements View.OnTouchListener {
    final SolveWebSocket$3 this$1;
    
    SolveWebSocket$3$1(final SolveWebSocket$3 this$1) {
        this.this$1 = this$1;
    }
    
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Returning true ends dispatch here, so no touch on this view reaches anything beneath it.
        return true;
    }
}
