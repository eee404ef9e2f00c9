package com.ralvirix.review.solve;

import android.view.View;

class SolveWebSocket$3$2 extends Thread {
    final SolveWebSocket$3 this$1;
    
    SolveWebSocket$3$2(final SolveWebSocket$3 this$1) {
        super();
        this.this$1 = this$1;
    }
    
    @Override
    public void run() {
        super.run();

        try {
            // Hides gotoError three seconds after it appears. The view change has to be posted
            // because this runs on a worker thread.
            sleep(3000);
            this.this$1.this$0.runOnUiThread(() -> this.this$1.this$0.gotoError.setVisibility(View.GONE));
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
