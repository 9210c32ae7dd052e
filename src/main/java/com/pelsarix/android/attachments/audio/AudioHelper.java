package com.pelsarix.android.attachments.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.File;

/**
 * Plays one voice message at a time with MediaPlayer; the SeekBar given to play follows the
 * position. Playing the path that was paused resumes it; any other path replaces the player.
 */
public class AudioHelper {

    public interface Callback {
        /** Called on the UI thread when playback reaches the end. */
        void onCompleted();
    }

    private static volatile AudioHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String path;
    private SeekBar seekBar;
    private Callback callback;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                if (seekBar != null) seekBar.setProgress(player.getCurrentPosition());
                handler.postDelayed(this, 100);
            }
        }
    };

    public static AudioHelper getInstance() {
        AudioHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (AudioHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AudioHelper();
                }
            }
        }
        return localInstance;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns false when the file is missing or cannot be played.
     */
    public boolean play(String localPath, SeekBar seekBar) {
        if (localPath == null || !new File(localPath).exists()) return false;

        if (player == null || !localPath.equals(path)) {
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(localPath);
                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                release();
                return false;
            }
            path = localPath;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    handler.removeCallbacks(progressTask);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onCompleted();
                        }
                    });
                }
            });
        }

        this.seekBar = seekBar;
        seekBar.setMax(player.getDuration());
        player.start();
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        return true;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void pause() {
        handler.removeCallbacks(progressTask);
        if (player != null && player.isPlaying()) player.pause();
    }

    /**
     * Stops and frees the player and drops the callback; the next play starts afresh.
     */
    public void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        path = null;
        seekBar = null;
        callback = null;
    }
}
