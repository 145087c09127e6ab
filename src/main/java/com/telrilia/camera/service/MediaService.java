package com.telrilia.camera.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;

import com.telrilia.camera.utils.LogUtils;

/**
 * Plays an empty (silent) sound in a loop while it runs, which keeps the audio output open so the
 * shutter sound that follows is heard whole. Started before a snapshot on the models that need it,
 * stopped when the main screen goes.
 */
public class MediaService extends Service {

    private static final String TAG = "MediaService";
    private static final int SAMPLE_RATE = 8000;

    private AudioTrack mAudioTrack;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mAudioTrack == null) {
            playEmpty();
        }
        return START_NOT_STICKY;
    }

    private void playEmpty() {
        // One second of 16-bit mono silence, looped until the service stops.
        byte[] silence = new byte[SAMPLE_RATE * 2];
        try {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, silence.length, AudioTrack.MODE_STATIC);
            mAudioTrack.write(silence, 0, silence.length);
            mAudioTrack.setLoopPoints(0, SAMPLE_RATE, -1);
            mAudioTrack.play();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "can't play the empty sound: " + e.getMessage());
            releaseTrack();
        }
    }

    private void releaseTrack() {
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                // never played
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    @Override
    public void onDestroy() {
        releaseTrack();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
