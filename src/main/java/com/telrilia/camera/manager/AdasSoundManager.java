/*
 * One shared instance owns at most one MediaPlayer. playSound releases the current player before
 * creating the next, and the completion listener frees a player when its clip ends. Both paths run
 * under the instance lock, so they never free the same player at once.
 */
package com.telrilia.camera.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.telrilia.camera.utils.LogUtils;

/**
 * Plays ADAS clips from res/raw on the alarm stream, one at a time: a new clip stops the one playing.
 */
public class AdasSoundManager {

    private static AdasSoundManager instance;
    private MediaPlayer mPlayer;

    public static synchronized AdasSoundManager getInstance() {
        if (instance == null) {
            instance = new AdasSoundManager();
        }
        return instance;
    }

    public synchronized void playSound(Context context, int rawId) {
        release();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build();
        // Each clip gets a fresh audio session. MediaPlayer.create returns null when the resource
        // cannot be prepared, which leaves mPlayer null after the earlier release.
        mPlayer = MediaPlayer.create(context, rawId, attributes, am.generateAudioSessionId());
        if (mPlayer == null) {
            LogUtils.e("AdasSoundManager", "can't play raw " + rawId);
            return;
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (AdasSoundManager.this) {
                    // Releases only while the finished player is still the current one. A player
                    // that a later playSound has replaced is no longer mPlayer and is left alone.
                    if (mp == mPlayer) {
                        release();
                    }
                }
            }
        });
        mPlayer.start();
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
