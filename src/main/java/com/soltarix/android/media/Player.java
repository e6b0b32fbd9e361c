package com.soltarix.android.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the menu's audio demos, one track at a time. The listener hears the start and stop of a
 * track and, while it plays, its progress as a 0..1 fraction.
 */
public final class Player {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;

    /**
     * Static, so every Player instance shares it and it can be read without an instance.
     */
    public static int state = STATE_IDLE;

    public Listener listener;
    public String dataSource;
    public boolean isPlaying;

    private MediaPlayer mediaPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reports the progress four times a second while the track plays.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the track is stopped. stop() also removes any pending post.
            if (mediaPlayer == null || !isPlaying)
                return;
            int duration = mediaPlayer.getDuration();
            // The guard avoids dividing by a duration that is not yet known. For example, position
            // 30000 of 120000 ms reports 0.25.
            if (duration > 0 && listener != null)
                listener.onProgress((float) mediaPlayer.getCurrentPosition() / duration);
            handler.postDelayed(this, 250L);
        }
    };

    public interface Listener {
        void onProgress(float value);

        void onStatus(boolean isPlaying, String fileName);

        void onIdle();
    }

    /**
     * Toggles a track: a null path, or the path of the track already playing, stops it; any other
     * path stops the current track and starts that one.
     */
    public void playback(Activity activity, String path) {
        // Computed before stop(), which clears dataSource; after that call the comparison could
        // never succeed.
        boolean sameTrack = path != null && path.equals(this.dataSource);
        stop();
        if (path == null || sameTrack)
            return;

        this.dataSource = path;
        state = STATE_PREPARING;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isPlaying = true;
                state = STATE_PLAYING;
                handler.post(progressTask);
            }
        });
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            // A path without a scheme is read as a file; http(s) URLs are streamed.
            this.mediaPlayer.setDataSource(activity, Uri.parse(path));
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // stop() releases the half-built player and reports onStatus(false) and onIdle; the
            // return skips onStatus(true).
            stop();
            return;
        }
        // Reported as soon as preparation starts, before onPrepared starts the sound.
        if (this.listener != null)
            this.listener.onStatus(true, path);
    }

    /**
     * Releases the current track, if any, and reports the stop with a null file name.
     */
    private void stop() {
        this.handler.removeCallbacks(this.progressTask);
        boolean active = this.mediaPlayer != null;
        if (active) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.dataSource = null;
        this.isPlaying = false;
        state = STATE_IDLE;
        // Stopping while nothing is loaded reports nothing, so repeated stops give a single
        // report.
        if (active && this.listener != null) {
            this.listener.onStatus(false, null);
            this.listener.onIdle();
        }
    }
}
