package com.ralvirix.knowledgefragment.customVideo;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The player screen's video view (declared in activity_custom_player): ExoPlayer's PlayerView with
 * its own controls.
 */
public class MyPlayerView extends PlayerView {
    public MyPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
