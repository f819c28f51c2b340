/*
 * Drives one MediaPlayer at a time for a player view. play() releases any earlier player, builds a
 * new one with its listeners and calls prepare(), which sets the source and prepares
 * asynchronously; onPlayerPrepared() then seeks to startPosition and starts, unless the player is
 * inactive. A Runnable on a main-looper Handler reposts itself every 200 ms to update the
 * countdown and report progress. Pause, stop, reset, release, completion and error all remove that
 * Runnable. The flags prepared, started, active and silent are shared by the listeners, that
 * Runnable and the public calls, and prepared guards every call that touches a prepared player.
 */
package com.jalsaro.video.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fhcore.common.utils.Logger;

/**
 * Plays the cached video with a MediaPlayer for PlayerView: shows the progress bar while
 * preparing, counts the remaining seconds down, shows the close button when closing is allowed,
 * toggles the sound, and reports to the PlayerListener.
 */
public class VideoPlayer {

    private static final String TAG = "VideoPlayer";
    /**
     * Milliseconds between progress ticks, so the countdown text is refreshed five times a second.
     */
    private static final int PROGRESS_INTERVAL = 200;

    /**
     * Tied to the main looper, so the progress ticks and the view setup posted by init() run on
     * the UI thread wherever they were posted from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private SurfaceHolder display;
    private ProgressBar progressBar;
    private TextView countdownText;
    private ImageView soundButton;
    private PlayerListener listener;
    private String url;
    /** Where playback starts, or goes on after a reset. */
    private int startPosition;
    private boolean prepared;
    private boolean complete;
    /** Set once playback has started; a later start is a restart. */
    private boolean started;
    private boolean silent;
    /**
     * Starts true; while false, preparation still completes but playback is not started.
     * setDisplay() turns it back on, but only if no start has happened yet.
     */
    private boolean active = true;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // A tick touches the player only while it is prepared and playing; otherwise it just
            // reposts itself, so the loop keeps running through buffering and pauses until its
            // callbacks are removed.
            if (prepared && mediaPlayer.isPlaying()) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                // Remaining seconds, rounded up: with duration 10000 and position 4001, (5999 +
                // 999) / 1000 = 6. Math.max clamps a position past the duration, for example
                // (-2000 + 999) / 1000 = -1, to 0.
                countdownText.setText(String.valueOf(Math.max(0, (duration - position + 999) / 1000)));
                listener.onPlayProgress(position, duration);
            }
            // The task reposts itself on every tick, so one post keeps it running until
            // removeCallbacks stops it.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * May be called off the main thread; the views are set up on it.
     */
    public void init(Context context, ProgressBar progressBar, TextView countdownText, final ImageView closeButton,
                    ImageView soundButton, final boolean closable, boolean mute, PlayerListener listener) {
        // These fields are set at once, so play() can report to the listener before the posted
        // view setup has run.
        this.progressBar = progressBar;
        this.countdownText = countdownText;
        this.soundButton = soundButton;
        this.listener = listener;
        this.silent = mute;
        // Only the view work is posted to the main thread, because init() may run off it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(closable ? View.VISIBLE : View.GONE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoPlayer.this.listener.onPlayClose();
                    }
                });
                // A selected sound button means muted; openSound() and closeSound() keep the
                // selection in step with silent.
                VideoPlayer.this.soundButton.setSelected(silent);
                VideoPlayer.this.soundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the mute state, then reports the new silent value.
                        if (silent) {
                            openSound();
                        } else {
                            closeSound();
                        }
                        VideoPlayer.this.listener.onSoundStat(silent);
                    }
                });
            }
        });
    }

    public void play(String url, int position) {
        // Releasing first means only one MediaPlayer exists at a time; release() also clears
        // prepared.
        release();
        this.url = url;
        this.startPosition = position;
        this.complete = false;
        // A null or empty url leaves mediaPlayer null, so prepare(), start(), seekTo() and the
        // other calls that check for a player do nothing afterwards.
        if (TextUtils.isEmpty(url)) {
            listener.onPlaySetDataSourceError(PlayerErrorMessages.PLAY_URL_NULL);
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The last tick may still show 1, so completion stops the ticks and writes "0"
                // itself.
                handler.removeCallbacks(progressTask);
                complete = true;
                countdownText.setText("0");
                listener.onPlayCompleted();
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener. Clearing prepared stops start, seek and pause from reaching the
        // failed player.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.info(TAG, "error " + what + "/" + extra);
                handler.removeCallbacks(progressTask);
                prepared = false;
                listener.onPlayError(PlayerErrorMessages.MEDIAPLAYER_CANNOT_PLAY);
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    listener.onBufferingStart(String.valueOf(extra));
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    listener.onBufferingEnd();
                }
                return false;
            }
        });
        prepare();
    }

    /** Sets the data source again after reset() and prepares it; playback then goes on. */
    public void prepare() {
        // Does nothing until play() has built a player.
        if (mediaPlayer == null) {
            return;
        }
        try {
            // setDataSource is valid only on an idle player, which is why this follows play() or
            // reset(). A failure is reported, and the player is left unprepared.
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            Logger.error(TAG, "setDataSource failed", e);
            listener.onPlaySetDataSourceError(PlayerErrorMessages.MEDIAPLAYER_INIT_ERROR);
            return;
        }
        // The surface may arrive before or after this point; setDisplay() attaches one that comes
        // later.
        if (display != null) {
            mediaPlayer.setDisplay(display);
        }
        // The mute state is applied before preparation, so the first frames already play at the
        // right volume.
        applyVolume();
        progressBar.setVisibility(View.VISIBLE);
        // prepareAsync returns at once; the prepared listener later calls onPlayerPrepared().
        mediaPlayer.prepareAsync();
    }

    private void onPlayerPrepared() {
        // prepared is set and the progress bar hidden even when inactive, so a later start() can
        // begin playback without preparing again.
        prepared = true;
        progressBar.setVisibility(View.GONE);
        if (!active) {
            return;
        }
        // Seeks only for a positive position; 0 plays from the beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        // started is never cleared, not even by play(). The first start therefore reports
        // onPlayStarted, and every later one, after reset() and prepare() or after a new play(),
        // reports onPlayRestart with the duration.
        if (started) {
            listener.onPlayRestart(startPosition, mediaPlayer.getDuration());
        } else {
            started = true;
            listener.onPlayStarted(startPosition);
        }
        // Removing before posting keeps a single copy of the tick loop running.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getCurrentPosition() {
        // Before preparation this returns the saved position: 0 after play(url, 0), or whatever
        // reset() or stop() kept.
        return prepared ? mediaPlayer.getCurrentPosition() : startPosition;
    }

    public void pause() {
        // Guarded by isPlaying(), so pause is only sent to a player that is actually playing.
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(progressTask);
    }

    public void start() {
        // Does nothing before preparation; in that case onPlayerPrepared() starts playback itself
        // if the player is active.
        if (prepared) {
            mediaPlayer.start();
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    /** Keeps the position and returns the player to idle, for prepare() to play on from there. */
    public void reset() {
        if (mediaPlayer != null) {
            // The position is read before prepared is cleared, because getCurrentPosition() falls
            // back to startPosition once prepared is false. A reset at 4200 ms stores 4200, and
            // the next preparation seeks there.
            startPosition = getCurrentPosition();
            handler.removeCallbacks(progressTask);
            prepared = false;
            mediaPlayer.reset();
        }
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    public void stop() {
        if (prepared) {
            // Keeps the position so a later playback can resume from it.
            startPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            prepared = false;
        }
        handler.removeCallbacks(progressTask);
    }

    public void release() {
        // Stops the ticks even when no player exists, and clears prepared, so every guarded call
        // becomes a no-op.
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isComplete() {
        return complete;
    }

    /** @param volume 0 to 100 */
    public void setVolume(int volume) {
        if (mediaPlayer != null) {
            // Maps 0 to 100 onto MediaPlayer's 0.0 to 1.0 on both channels, for example 50 becomes
            // 0.5f. With no player the call is dropped; prepare() applies the volume again.
            mediaPlayer.setVolume(volume / 100f, volume / 100f);
        }
    }

    public void openSound() {
        // The silent flag, the button selection and the volume change together, so they always
        // agree.
        silent = false;
        soundButton.setSelected(false);
        applyVolume();
    }

    public void closeSound() {
        silent = true;
        soundButton.setSelected(true);
        applyVolume();
    }

    /**
     * Full volume or none; there is no level in between.
     */
    private void applyVolume() {
        setVolume(silent ? 0 : 100);
    }

    /** A surface created again means the page shows again: a video that never started may start then. */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        // If playback never started, active becomes true; once it has started, active keeps
        // whatever it was set to.
        active |= !started;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    public void onSurfaceDestroyed() {
        // Pauses first, then detaches the surface, so the player no longer holds the destroyed
        // one.
        pause();
        display = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
