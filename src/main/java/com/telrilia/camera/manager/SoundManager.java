/*
 * One shared instance keeps per-channel state in two-element arrays indexed by CHANNEL_EDOG (0)
 * and CHANNEL_ADAS (1). Every change runs under the instance lock. In SOUND_POOL mode, a lazily
 * built SoundPool caches the loaded sound of each raw id and remembers each channel's stream id so
 * it can stop it. In MEDIA_PLAYER mode, each channel owns one MediaPlayer, released when it is
 * replaced or finishes. Switching mode frees the resources of the mode being left.
 */
package com.telrilia.camera.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.telrilia.camera.App;
import com.telrilia.camera.utils.LogUtils;

/**
 * Plays the app's short sounds (raw resources) on two channels, edog and ADAS: a new sound on a
 * channel stops the one still playing there, the other channel plays on. The sound model picks
 * the player: {@link #SOUND_POOL} (1) or {@link #MEDIA_PLAYER} (0).
 */
public class SoundManager {

    private static final String TAG = "SoundManager";

    public static final int MEDIA_PLAYER = 0;
    public static final int SOUND_POOL = 1;

    private static final int CHANNEL_EDOG = 0;
    private static final int CHANNEL_ADAS = 1;

    private static SoundManager instance;

    /**
     * Starts as SOUND_POOL, so the pool is used until setSoundModel picks MEDIA_PLAYER.
     */
    private int mSoundModel = SOUND_POOL;

    private SoundPool mSoundPool;
    /** raw resource id to the pool's sound id */
    private final SparseIntArray mSoundIds = new SparseIntArray();
    /** pool sound id to the channel waiting for it to load */
    private final SparseIntArray mPending = new SparseIntArray();
    /**
     * The stream last started on each channel. 0 means none, which is also what SoundPool.play
     * returns when it cannot play.
     */
    private final int[] mStreamIds = new int[2];
    private final MediaPlayer[] mPlayers = new MediaPlayer[2];

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    private Context getContext() {
        return App.getInstance();
    }

    public synchronized void setSoundModel(int model) {
        // Setting the same model again does nothing, so loaded sounds and running players are
        // kept.
        if (model == mSoundModel) {
            return;
        }
        LogUtils.d(TAG, "sound model " + (model == SOUND_POOL ? "SOUND_POOL" : "MEDIA_PLAYER"));
        mSoundModel = model;
        if (model == SOUND_POOL) {
            releasePlayer(CHANNEL_EDOG);
            releasePlayer(CHANNEL_ADAS);
        } else if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
            mSoundIds.clear();
            mPending.clear();
        }
    }

    public void edogPlay(int rawId) {
        play(CHANNEL_EDOG, rawId);
    }

    public void adasPlay(int rawId) {
        play(CHANNEL_ADAS, rawId);
    }

    private synchronized void play(int channel, int rawId) {
        if (mSoundModel == SOUND_POOL) {
            poolPlay(channel, rawId);
        } else {
            playerPlay(channel, rawId);
        }
    }

    private void poolPlay(final int channel, int rawId) {
        if (mSoundPool == null) {
            // Allows up to 4 streams at once on the music stream. The load listener is registered
            // before the first load, so no load completion is missed.
            mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    synchronized (SoundManager.this) {
                        // -1 marks a sound no channel is waiting for. A failed load (status not
                        // 0), or a load from a pool that has since been released, starts nothing.
                        int waiting = mPending.get(sampleId, -1);
                        mPending.delete(sampleId);
                        if (waiting >= 0 && status == 0 && soundPool == mSoundPool) {
                            startStream(waiting, sampleId);
                        }
                    }
                }
            });
        }
        // 0 means not loaded yet, since SoundPool.load returns nonzero ids. A raw id is loaded
        // only once per pool.
        int soundId = mSoundIds.get(rawId, 0);
        if (soundId == 0) {
            soundId = mSoundPool.load(getContext(), rawId, 1);
            mSoundIds.put(rawId, soundId);
        }
        // A sound still loading plays once the pool has it.
        if (!startStream(channel, soundId)) {
            // play returns 0 while the sound is still loading, so the channel is parked under the
            // sound id until the load listener starts it. Example: the first edogPlay(r) loads r
            // as id 1, play gives 0, so mPending[1] = 0; when the load completes, startStream(0,
            // 1) plays it.
            mPending.put(soundId, channel);
        }
    }

    private boolean startStream(int channel, int soundId) {
        // Stops the channel's previous stream first, so a channel never overlaps itself while the
        // other channel plays on.
        if (mStreamIds[channel] != 0) {
            mSoundPool.stop(mStreamIds[channel]);
        }
        mStreamIds[channel] = mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        return mStreamIds[channel] != 0;
    }

    private void playerPlay(final int channel, int rawId) {
        releasePlayer(channel);
        // create returns null when the resource cannot be prepared; the channel is then left empty
        // by the releasePlayer above.
        MediaPlayer player = MediaPlayer.create(getContext(), rawId);
        if (player == null) {
            LogUtils.e(TAG, "can't play sound " + rawId);
            return;
        }
        mPlayers[channel] = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (SoundManager.this) {
                    // Clears the slot only if it still holds this player, so a newer player on the
                    // channel is kept. The release happens outside the lock.
                    if (mPlayers[channel] == mp) {
                        mPlayers[channel] = null;
                    }
                }
                mp.release();
            }
        });
        player.start();
    }

    private void releasePlayer(int channel) {
        MediaPlayer player = mPlayers[channel];
        // The slot is cleared before the release, so it never holds a released player.
        mPlayers[channel] = null;
        if (player != null) {
            player.release();
        }
    }
}
