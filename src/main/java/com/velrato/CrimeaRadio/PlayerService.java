package com.velrato.CrimeaRadio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.velrato.CrimeaRadio.Events.StartStreamLoadingEvent;
import com.velrato.CrimeaRadio.Events.StopStreamLoadingEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Bound service that holds one MediaPlayer. Clients reach this instance through PlayerBinder.
 */
public class PlayerService extends Service {

    // Binder given to clients
    private final IBinder mBinder = new PlayerBinder();

    // PlayerBinder is type of IBinder that performs communication between Service and activity
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            // Return this instance of PlayerService so clients can call public methods
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPlaying();
    }

    private MediaPlayer mp;

    /**
     * Order matters here. The start event goes out first so the activity blocks input, and the old
     * player is stopped and released before a new one replaces it.
     */
    public void setDataSource(String  source_) {
        try {
            EventBus.getDefault().post(new StartStreamLoadingEvent());

            stopPlaying();

            mp = new MediaPlayer();
            //play radio through the music stream
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(source_);

            mp.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp_) {
                    // Playback starts here. The stop event follows so the activity clears its
                    // loading state.
                    mp_.start();
                    EventBus.getDefault().post(new StopStreamLoadingEvent());
                }
            });

            mp.setOnErrorListener( new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp_, int what_, int extra_) {
                    // The stream failed to load or play. The player is released and the stop
                    // event still follows, so the activity clears its loading state.
                    stopPlaying();
                    EventBus.getDefault().post(new StopStreamLoadingEvent());
                    return true;
                }
            });

            // Returns at once; preparation finishes in onPrepared.
            mp.prepareAsync();
        } catch(Exception e) {
            e.printStackTrace();
            // As in onError: no player is left, and the activity leaves its loading state.
            stopPlaying();
            EventBus.getDefault().post(new StopStreamLoadingEvent());
        }
    }

    /**
     * Returns false when no player exists: none created yet, or the last one released.
     */
    public boolean isPlaying() {
        return mp != null ? mp.isPlaying() : false;
    }

    /**
     * Does nothing when no player exists.
     */
    public void pause() {
        if (mp != null) {
            mp.pause();
        }
    }

    /**
     * Does nothing when no player exists.
     */
    public void play() {
        if (mp != null) {
            mp.start();
        }
    }

    private void stopPlaying() {

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }
    }
}
