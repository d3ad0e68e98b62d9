/*
 * Plays the video at videoPath full screen in landscape with a standard media controller, and
 * resizes the view once the video's own size is known. onCreate records the screen size, starts
 * playback and attaches the controller. The prepared callback stores the video dimensions and
 * calls layoutVideo. layoutVideo uses scaleMode, read from the scale setting, to choose between
 * filling the screen and keeping the video's aspect ratio.
 */
package com.elnelor.goodbaby;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;

import androidx.databinding.DataBindingUtil;

import com.elnelor.common.StrCls;
import com.elnelor.goodbaby.databinding.ActivityVideoBinding;

public class VideoActivity extends fsActivity {
    ActivityVideoBinding binding;

    int videoWidth;
    int videoHeight;

    int screenWidth;
    int screenHeight;
    int scaleMode;  //视频缩放模式

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this,R.layout.activity_video);

        scaleMode = StrCls.toInt( getScaleSetting());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setBlackBackground(Color.BLACK);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();


        binding.videoView.setVideoPath(videoPath);
        binding.videoView.start();

        MediaController mc = new MediaController(this);
        binding.videoView.setMediaController(mc);
        mc.setMediaPlayer(binding.videoView);

        // Until the video is prepared the view covers the whole screen; layoutVideo replaces this
        // layout once the dimensions are known.
        setLayout(binding.videoView,0,0,wm.getDefaultDisplay().getWidth(),wm.getDefaultDisplay().getHeight(),binding.backLayout);

        binding.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                layoutVideo();
            }
        });

        binding.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error to VideoView's default error handling.
                return false;
            }
        });

    }

    void layoutVideo(){
        float videoProportion = (float) videoWidth / (float) videoHeight;
        float screenProportion = (float) screenWidth / (float) screenHeight;
        int vw;

        // In mode 1, screenHeight times the screen ratio equals the screen width, e.g. 1080 ×
        // (1920/1080) = 1920, so the view fills the screen at x = 0. Other modes keep the video's
        // ratio at full height and centre it: a 640×480 video on a 1920×1080 screen gets width
        // 1440 at x = 240.
        if (scaleMode==1){
            vw = (int) (screenHeight*screenProportion);
            setLayout(binding.videoView, (screenWidth-vw)/2, 0, vw, screenHeight,binding.backLayout);
        }else{
            vw = (int) (screenHeight*videoProportion);
            setLayout(binding.videoView, (screenWidth-vw)/2, 0, vw, screenHeight,binding.backLayout);
        }

    }

    @Override
    protected void onPause() {
        // The video is paused before super.onPause so playback does not continue while the
        // activity is paused.
        binding.videoView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}//class
