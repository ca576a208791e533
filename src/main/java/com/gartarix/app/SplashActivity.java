/*
 * Plays a bundled video full screen, then opens WelcomeActivity and finishes itself after a fixed
 * timer started in onCreate. The timer, not the end of the video, drives the transition, and
 * onDestroy cancels the timer and stops playback.
 */
package com.gartarix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Intro: one full-screen video, then an automatic transition to the welcome screen.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * The delay is independent of the clip's length: a longer clip is cut off, and a shorter one
     * holds its last frame until the delay runs out.
     */
    private static final long SPLASH_DURATION_MS = 6000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoView splashVideo;

    private final Runnable openWelcomeRunnable = () -> {
        startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        splashVideo = findViewById(R.id.splashVideo);
        // Builds an android.resource URI from the package name and the raw resource id so
        // VideoView can open the bundled clip.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash);
        splashVideo.setVideoURI(uri);
        splashVideo.setOnPreparedListener(mp -> {
            mp.setLooping(false);
            mp.setVolume(1f, 1f);
            splashVideo.start();
        });
        // Hold the last frame until the timed transition fires
        splashVideo.setOnCompletionListener(mp -> splashVideo.seekTo(Math.max(0, splashVideo.getDuration() - 100)));

        handler.postDelayed(openWelcomeRunnable, SPLASH_DURATION_MS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops an activity destroyed before six seconds from later
        // starting WelcomeActivity.
        handler.removeCallbacks(openWelcomeRunnable);
        if (splashVideo != null) splashVideo.stopPlayback();
        super.onDestroy();
    }
}
