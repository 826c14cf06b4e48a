/*
 * Shows a full-screen alert made of a ripple animation, the default alarm sound played in a loop,
 * and a vibration pattern repeated every three seconds until the activity ends. Tapping anywhere
 * stops the sound and finishes the activity, and onDestroy releases the player.
 */
package com.calvoro.buyon.criss.activity;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.customUI.RippleBackground;

public class ActivityNotify extends ActivityEnhanced {

    MediaPlayer mediaPlayer;

    /**
     * Plays the pattern once, since -1 means no repeat, then reschedules itself three seconds
     * later; the loop ends only when the activity is finishing or destroyed.
     */
    private void repeatVibration()
    {
        G.vibrator.vibrate(new long[]{0, 500, 200, 200, 500, 200, 200}, -1);
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing() && !isDestroyed()) {
                    repeatVibration();
                }
            }
        }, 3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19) {
            findViewById(android.R.id.content).setSystemUiVisibility(4102);
        }
        setContentView(R.layout.view_ripple);
        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.content);
        // start the ripple animation once
        if (!rippleBackground.running) {
            for (RippleBackground.RippleView rippleView : rippleBackground.ripples) {
                rippleView.setVisibility(View.VISIBLE);
            }
            rippleBackground.rippleAnimator.start();
            rippleBackground.running = true;
        }
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the sound before finishing; the player itself is released in onDestroy.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                finish();
            }
        });
        getWindow().addFlags(6815872);
        // play the default alarm sound in a loop
        try {
            Uri uri = RingtoneManager.getDefaultUri(4);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(G.appContext, uri);
            mediaPlayer.setAudioStreamType(4);
            mediaPlayer.setVolume(1.0f, 1.0f);
            // Looping keeps the sound playing until a tap or onDestroy stops it.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e2) {
            Log.getStackTraceString(e2);
        }
        repeatVibration();


    }

    @Override
    protected void onDestroy() {
        // Stops playback if it is still running before releasing the player, which is then
        // unusable.
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.release();
        super.onDestroy();
    }
}
