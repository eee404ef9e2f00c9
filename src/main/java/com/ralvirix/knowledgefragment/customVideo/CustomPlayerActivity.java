/*
 * Plays one video whose URL arrives as the "videoURL" intent extra, full screen with the
 * navigation keys hidden and the file name shown as the title. onCreate binds the views and hands
 * the URL to playVideo, which builds the ExoPlayer and starts it. onPause and onResume pause and
 * restore playback, and onDestroy releases the player, so all three rely on playVideo having run
 * in onCreate. The back button and the back key both finish the activity.
 */
package com.ralvirix.knowledgefragment.customVideo;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.knowledgefragment.R;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class CustomPlayerActivity extends AppCompatActivity {

    private static final String TAG = "SeniorDiyActivity";

    private MyPlayerView videoView;
    private SimpleExoPlayer player;
    /**
     * Records whether playback was requested at the last pause; onResume restarts only when this
     * is true, so a video the user paused stays paused.
     */
    private boolean wasPlaying;

    private RelativeLayout ivBack;
    private TextView tvTitle;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_back) {
                goBack();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_player);
        ActivityCollector.addActivity(this);

        videoView = findViewById(R.id.video_view);
        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_back);
        if (ivBack != null) {
            ivBack.setOnClickListener(onClickListener);
        }

        ActivityUtils.hideNavKey(getWindow()); //隐藏底部虚拟按键
        // playVideo splits this string straight away, so the extra must be present for the
        // activity to start.
        String videoURL = getIntent().getStringExtra("videoURL");
        playVideo(videoURL);
    }

    /**
     * 播放给定路径的视频
     */
    private void playVideo(String url) {

        //在标题上显示视频名称
        String[] split = url.split("/");
        // For example "videos/lesson1.mp4" gives the last segment "lesson1.mp4", and splitting on
        // ".mp4" (a regex, so the dot matches any character) leaves "lesson1".
        String fileName = split[split.length - 1].split(".mp4")[0];
        Log.e(TAG, url + "__________" + fileName);
        tvTitle.setText(fileName);

        /**为播放器创建一个默认的TrackSelector。*/
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        /**准备就绪后自动开始播放。*/
        player.setPlayWhenReady(true);
        /**设置控制播放器的视图。*/
        videoView.setPlayer(player);
        /**创建加载媒体数据的数据源工厂。*/
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getString(R.string.app_name)));
        /**从给定的URI创建渐进式媒体源。*/
        ProgressiveMediaSource.Factory progressiveMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory);

        ProgressiveMediaSource videoSource = progressiveMediaSource.createMediaSource(Uri.parse(url));
        // prepare starts loading; because playWhenReady is already true, playback begins as soon
        // as enough data is buffered.
        player.prepare(videoSource);
    }

    /**
     * Can be called from any thread, since the log and the toast are both posted to the UI thread.
     */
    public void popupWindow(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, text);
                Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPlaying) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onPause() {
        // The flag is read before it is set to false; reading it afterwards would always record
        // false and the video would never resume.
        wasPlaying = player.getPlayWhenReady();
        player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }


    private void goBack() {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity is finished here, and the key is still passed on to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }
}
