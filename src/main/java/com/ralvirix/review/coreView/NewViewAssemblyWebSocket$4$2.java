package com.ralvirix.review.coreView;

import android.view.View;

/**
 * Hides the gotoError entry three seconds after start. The visibility change is posted to the UI
 * thread.
 */
class NewViewAssemblyWebSocket$4$2 extends Thread {
    final NewViewAssemblyWebSocket$4 listener;

    NewViewAssemblyWebSocket$4$2(final NewViewAssemblyWebSocket$4 listener) {
        this.listener = listener;
    }



    public void run() {
        super.run();
        try {
            // 3秒后隐藏错题本入口
            sleep(3000);
            listener.assembly.runOnUiThread(() -> listener.assembly.gotoError.setVisibility(View.GONE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
