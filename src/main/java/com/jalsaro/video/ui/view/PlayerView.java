/*
 * Hosts a video player inside an inflated layout: a SurfaceView in the layout's container gives
 * the player its display, and the progress bar, countdown text, close and sound buttons are handed
 * to the player at init. initVFPData resolves the cached video file for an ad on a background
 * thread, initializes the player and reports success or a data source error to the PlayerListener
 * on the UI thread; playVideo then plays the resolved path. Lifecycle calls and surface callbacks
 * share the flags firstSurface, surfaceDestroyed and paused to decide when playback is restored
 * after the surface or the screen comes back.
 */
package com.jalsaro.video.ui.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.core.UiDispatcher;
import com.fhcore.common.utils.Logger;
import com.fhcore.common.utils.ResourceHelper;
import com.fhcore.common.utils.executor.BackgroundExecutor;
import com.jalsaro.video.cache.AdManager;
import com.jalsaro.video.cache.model.CachedAdFile;
import com.jalsaro.video.playback.PlayerErrorMessages;
import com.jalsaro.video.playback.PlayerListener;
import com.jalsaro.video.playback.VideoPlayer;

import java.io.File;

public class PlayerView extends LinearLayout  {
    public static final String TAG = "PlayerView";
    private LinearLayout container;
    private ProgressBar progressBar;
    private TextView countdownText;
    private ImageView closeButton;
    private ImageView soundButton;
    private VideoPlayer player;
    /**
     * Path or URL of the cached video, set only after initVFPData has validated it; playVideo
     * passes it to the player.
     */
    private String playUrl;
    /**
     * Set once the player has been initialized with a valid source; playVideo refuses to play
     * until it is true.
     */
    private boolean vfpReady = false;
    /**
     * True until the first surfaceCreated callback, so onResume does not try to restore playback
     * before any surface has existed.
     */
    private boolean firstSurface = true;
    /**
     * Set when the surface is destroyed and cleared on the next surfaceChanged, which restores
     * playback if the flag was set.
     */
    private boolean surfaceDestroyed = false;
    private boolean paused = false;
    /**
     * Holder of the current surface. It is replaced by the holder passed to surfaceCreated and
     * used by setVideoLayout to fix the buffer size.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Receives the init, error, pause and resume callbacks; assigned by initVFPData.
     */
    PlayerListener listener;

    public PlayerView(Context context) {
        super(context);
        initViews();
    }
    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Inflates the layout, looks up its child views by resource name, attaches the SurfaceView to
     * the container and adds the layout to this view. The player is created even when inflation
     * yields no view. Any exception is printed and leaves the fields it did not reach null.
     */
    private void initViews() {
        try {
            int id = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_common_player_view", "layout");
            View view = LayoutInflater.from(getContext()).inflate(id, null);
            if (view != null) {
                container = (LinearLayout) view.findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_playercommon_ll_sur_container", "id"));
                progressBar = (ProgressBar) view.findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_progressBar", "id"));
                countdownText = (TextView) view.findViewById(ResourceHelper.getIdentifier(getContext(),  "jalsaro_video_adcountDwon", "id"));
                closeButton = (ImageView) view.findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_adclose", "id"));
                soundButton = (ImageView) view.findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_adsoundclose", "id"));
                addSurfaceView();
                addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            }
            createPlayer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createPlayer() {
        player = new VideoPlayer();
    }

    /**
     * Creates a SurfaceView for the player output with RGBA_8888 pixels, keeps the screen on while
     * it is shown, and registers a SurfaceCallback that drives display and resume logic. container
     * must already be set; if it is null, the exception is swallowed and no surface is added.
     */
    public void addSurfaceView() {
       try {
           Logger.info(TAG, "addSurfaceView");
           SurfaceView surfaceView = new SurfaceView(this.getContext());
           surfaceHolder = surfaceView.getHolder();
           surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
           surfaceHolder.setFormat(PixelFormat.RGBA_8888);
           surfaceHolder.setKeepScreenOn(true);
           surfaceHolder.addCallback(new SurfaceCallback());
           container.addView(surfaceView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }catch (Exception e){
       }
    }

    /**
     * Repeats the inflation steps of initViews, without creating a player or catching exceptions.
     */
    private void inflateViews() {
        int id = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_common_player_view", "layout");
        View view = LayoutInflater.from(getContext()).inflate(id, null);
        if (view != null) {
            container = (LinearLayout) view.findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_playercommon_ll_sur_container", "id"));
            progressBar = (ProgressBar) view.findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_progressBar", "id"));
            countdownText = (TextView) view.findViewById(ResourceHelper.getIdentifier(getContext(),  "jalsaro_video_adcountDwon", "id"));
            closeButton = (ImageView) view.findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_adclose", "id"));
            soundButton = (ImageView) view.findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_adsoundclose", "id"));
            addSurfaceView();
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * 隐藏右上角关闭按钮
     */
    public void setGoneCloseButton(){
        closeButton.setVisibility(GONE);
    }

    /**
     * Runs source resolution on BackgroundExecutor so the file checks stay off the UI thread. A
     * null adInfo or an empty cached path reports init false. A missing cached file, or a local
     * path that does not exist, reports a data source error. Otherwise the player is initialized,
     * vfpReady is set and init true is reported. A path containing "http" in any case skips the
     * existence check.
     */
    public void initVFPData(final AdInfo adInfo, final String size, final boolean closable, final boolean mute, final PlayerListener listener){
        this.listener = listener;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if(adInfo == null) {
                    notifyInit(false);
                    return;
                }
                // The cached file is looked up by the ad's package name.
                final CachedAdFile cachedAdFile = AdManager.getInstance(getContext()).getAdFile(adInfo.getPackageName());
                if(cachedAdFile == null){
                    notifyDataSourceError();
                    return;
                }
                String videoPath = cachedAdFile.getFilePath();
                if(TextUtils.isEmpty(cachedAdFile.getFilePath())) {
                    Logger.info(TAG, "playUrl==null");
                    notifyInit(false);
                    return;
                }
                File file = new File(videoPath);
                //not http and not exists
                if (videoPath.toLowerCase().indexOf("http") < 0 && !file.exists()) {
                    notifyDataSourceError();
                    return;
                }
                playUrl = videoPath;

                // player.init runs on the background thread with this view's widgets, and vfpReady
                // is set only after it returns.
                player.init(getContext(), progressBar, countdownText, closeButton, soundButton, closable, mute, listener);
                vfpReady = true;

                // A size such as "640x360" fixes the surface buffer at 640 by 360, on the UI thread
                // that owns the view. A size that is not two numbers is silently ignored, and init
                // is still reported as successful.
                try {
                    if (size != null) {
                        String[] sizes = size.toLowerCase().split("x");
                        if (sizes.length == 2) {
                            final int width = Integer.parseInt(sizes[0]);
                            final int height = Integer.parseInt(sizes[1]);
                            UiDispatcher.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    setVideoLayout(width, height);
                                }
                            });
                        }
                    }
                } catch (Exception e) {

                }
                notifyInit(true);
            }

        });
    }

    /**
     * Fixes the surface buffer size; does nothing before a holder exists.
     */
    public void setVideoLayout(int width, int height)
    {
        Logger.debug(TAG, "----"+width+ "x"+ height);
        if(surfaceHolder != null)
            surfaceHolder.setFixedSize(width, height);
    }

    /**
     * Plays playUrl from position, which is passed unchanged to player.play. Does nothing until
     * initVFPData has succeeded, and any Throwable from the player is logged instead of thrown.
     */
    public void playVideo(int position) {
        try {
            if (player == null) {
                Logger.info(TAG, "player init error 播放失败");
                return;
            }

            if (!vfpReady) {
                Logger.info(TAG, "vfp init failed 播放失败");
                return;
            }
            player.play(playUrl, position);
        } catch (Throwable e) {
            Logger.error(TAG,e.getMessage(), e);
        }
    }
    /**
     * Plays from position 0.
     */
    public void playVideo() {
        playVideo(0);
    }

    /**
     * Pauses the player, marks it inactive and reports the position it paused at to the listener.
     */
    public void onPause() {
        try {
            pausePlayer();
            if (player != null) {
                player.setActive(false);
                if(listener != null)
                    listener.onPlayPause(player.getCurrentPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pausePlayer() {
        try {
            if (player != null) {
                player.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android N and later, playback is rebuilt by reset and prepare; earlier versions call
     * start on the player again.
     */
    private void restorePlayback() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                restartPlayback();
            }else {
                resumePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets and prepares the player again and shows the progress bar while it prepares.
     */
    private void restartPlayback() {
        try {
            if (player != null) {
                player.reset();
                player.prepare();
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumePlayer() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void seekTo(int msec) {
        try {
            if (player != null) {
                player.seekTo(msec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openSound(){
        if(player != null){
            player.openSound();
        }
    }

    public void closeSound(){
        if(player != null){
            player.closeSound();
        }
    }

    /**
     * Marks the player active and reports its position. Playback is then restored only when a
     * surface has been created at least once, is currently alive, and playback is not paused. A
     * prepared player is restored; an unprepared one is played from the start. Otherwise
     * surfaceChanged resumes playback once the surface returns.
     */
    public void onResume() {
        try {
            player.setActive(true);
            if(listener != null)
                listener.onPlayResume(player.getCurrentPosition());
            if (player != null && !firstSurface && !surfaceDestroyed && !paused) {
                Logger.info(TAG, "onresume========");
                if (player.isPrepared())
                    restorePlayback();
                else
                    playVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setVolume(int volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Reports false when there is no player or the query throws.
     */
    public boolean isPlaying() {
        try {
            if (player == null) {
                return false;
            }
            return player.isPlaying();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isComplete() {
        if(player != null)
            return player.isComplete();
        return false;
    }

    public void release(){
        try{
            if(player != null)
                player.release();
        }catch (Throwable e){

        }
    }
    /**
     * Returns 0 when no player exists.
     */
    public int getCurPosition(){
        if(player != null)
            return player.getCurrentPosition();
        return 0;
    }

    /**
     * Handles the surface lifecycle. Creation hands the holder to the player, destruction marks
     * surfaceDestroyed and notifies the player, and the next change resumes the playback that
     * destruction interrupted.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                Logger.info(TAG, "surfaceCreated");
                if (player != null && holder != null) {
                    surfaceHolder = holder;
                    player.setDisplay(holder);
                }
                // Cleared even when the player is missing, so onResume may restore playback from
                // then on.
                firstSurface = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                Logger.info(TAG, "surfaceDestroyed ");
                surfaceDestroyed = true;
                player.onSurfaceDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                Logger.info(TAG, "surfaceChanged");
                // Only a change that follows a destruction restores playback. The first creation
                // and plain size changes leave playback to the caller.
                if (surfaceDestroyed && !paused) {
                    if (player.isPrepared()) {
                        Logger.info(TAG, "surfaceChanged  start====");
                        restorePlayback();
                    } else {
                        Logger.info(TAG, "surfaceChanged  PLAY====");
                        playVideo();
                    }
                }
                // Cleared after every change, so a later change does not restart playback again.
                surfaceDestroyed = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reports the init result to the listener on the UI thread.
     * @param result whether init succeeded
     */
    private void notifyInit(final boolean result) {
        UiDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if(listener != null)
                    listener.onInitCallBack(result);
            }
        });
    }

    /**
     * Reports a missing video to the listener on the UI thread, as VIDEO_NOT_EXISTS.
     */
    private void notifyDataSourceError() {
        UiDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPlaySetDataSourceError(PlayerErrorMessages.VIDEO_NOT_EXISTS);
            }
        });
    }
}
