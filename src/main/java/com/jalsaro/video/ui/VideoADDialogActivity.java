/*
 * Shows a cached video ad in a dialog-sized activity, plays it in a PlayerView and reports
 * playback to the ad's VideoAdListener and to StatsReporter. onCreate calls initAdView, which
 * takes the AdData from the AdManager singleton, sizes the window and layout, adds the player,
 * runs initPlayer and builds the VideoAdDialogView overlay. This activity is the player's
 * PlayerListener, so playback events come back through the callbacks below. Those callbacks update
 * the shared PlayStatus in adResult, which drives the listener calls, the impression and S2S
 * requests, the back-button rule and the stats line built by reportEvent. Callbacks that touch
 * views or finish the activity post that work to a main-looper handler.
 */
package com.jalsaro.video.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fhcore.common.config.SlotConfig;
import com.fhcore.common.config.SlotConfigManager;
import com.fhcore.common.core.UiDispatcher;
import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.utils.Logger;
import com.fhcore.common.utils.ResourceHelper;
import com.fhcore.common.utils.StringUtil;
import com.fhcore.common.utils.executor.BackgroundExecutor;
import com.fhcore.common.utils.stats.StatsReporter;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;
import com.jalsaro.core.api.AdListener;
import com.jalsaro.video.api.VideoAdListener;
import com.jalsaro.video.api.VideoAdResult;
import com.jalsaro.video.api.VideoConfig;
import com.jalsaro.video.cache.AdData;
import com.jalsaro.video.cache.AdManager;
import com.jalsaro.video.cache.VideoAdLoader;
import com.jalsaro.video.playback.PlayStatus;
import com.jalsaro.video.playback.PlayerErrorMessages;
import com.jalsaro.video.playback.PlayerListener;
import com.jalsaro.video.ui.view.PlayerView;
import com.jalsaro.video.ui.view.VideoAdDialogView;

import java.util.List;

/**
 * Each PlayerListener method below is called by the PlayerView that initPlayer builds and
 * registers with this activity.
 */
public class VideoADDialogActivity extends Activity implements PlayerListener {

    private static final String TAG = "VideoADDialogActivity";
    /**
     * Slot id copied from adData by initPlayer. It is used to look up the slot config and to build
     * the loader.
     */
    String adUnitId;

    /**
     * Fetched from AdManager in initPlayer. initAdView calls initPlayer before initData, so the
     * dialog view receives the value that was just set.
     */
    AdInfo adItem;

    AdData adData;

    AdError adError;
    /**
     * Shared playback record. Callbacks write it, reportEvent and onBackPressed read it, and
     * onDestroy hands it to onAdClose. It stays null until initPlayer runs.
     */
    PlayStatus adResult;

    private PlayerView playerView;
    VideoAdListener adListener;
    RelativeLayout rootLayout;

    AdManager adManager;

    /**
     * A new loader is created by each initPlayer call. It carries play, show, reportImpression,
     * requestS2S and destroy.
     */
    VideoAdLoader adController;

    VideoAdDialogView adDialogView;
    SlotConfig slotConfig;

    /**
     * Never reset, so reportImpression runs at most once per activity instance, including across
     * rebuilds.
     */
    boolean hasTriggeredAd = false;

    /**
     * Set by initPlayer from the slot config. It is false when no config is found. It controls the
     * dialog's close button and whether back closes the ad.
     */
    boolean closeEnabled;

    /**
     * Box size for the video. These defaults are replaced in initAdView by a scaled screen width
     * and a height at 627/1200 of that width.
     */
    int videoWidth = 1200;
    int videoHeight = 627;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView, which initAdView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Decides the fallback orientation. initAdView only uses it when the video config asks for
        // neither portrait nor landscape.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();


        boolean isPortrait = false;
        if (width < height) {
            isPortrait = true;
        }

        initAdView(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Tapping outside the window finishes the activity. onTouchEvent also catches such taps so
        // that the close path runs first.
        setFinishOnTouchOutside(true);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // onPlayClose only posts its work, so the finish() below runs before it. The loader is
            // destroyed here and again in onDestroy.
            if (isTouchOutside(this, event)) {
                onPlayClose();
                if (adController != null) {
                    adController.destroy();
                }
                finish();
                return true;
            }


        }
        return super.onTouchEvent(event);
    }

    /**
     * Event coordinates are relative to the window. A point counts as outside only when it lies
     * more than the scaled window touch slop past an edge. With slop 32 and a decor width of 600,
     * x = -40 or x = 640 is outside, while x = -20 is not.
     */
    private static boolean isTouchOutside(Activity activity, MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
        View vwDecorView = activity.getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (vwDecorView.getWidth() + slop))
                || (y > (vwDecorView.getHeight() + slop));

    }

    /**
     * Lets player callbacks from any thread run their view and finish work on the main thread.
     * handleMessage adds nothing beyond the base class.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };

    /**
     * Builds the whole screen from the AdManager data. onConfigurationChanged calls it again, and
     * then it replaces the content view, the player and the loader.
     */
    private void initAdView(int orientation){

        adManager = AdManager.getInstance(getApplicationContext());
        adData = adManager.getAdData();
        // On first creation adResult, adListener and the views are still null, so this error path
        // changes no state. The activity is left without a content view.
        if (adData == null) {
            onPlaySetDataSourceError(PlayerErrorMessages.MEDIAPLAYER_INIT_ERROR_AD_NULL);
            return;
        }
        VideoConfig config = adData.getConfig();

        try {
            if(null != config ) {
                // In portrait the window width is set to 1200 pixels. That value is overwritten
                // further down, where the window width is derived from the display.
                if (config.getmOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Window win = getWindow();
                    WindowManager.LayoutParams winParams = win.getAttributes();
                    winParams.width = 1200;
                    win.setAttributes(winParams);
                }else if(config.getmOrientation() == Configuration.ORIENTATION_LANDSCAPE){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }else{
                    setRequestedOrientation(orientation);
                }
            }
        } catch (Exception e) {}

        View view = LayoutInflater.from(this).inflate(ResourceHelper.getIdentifier(this, "jalsaro_video_dialog", "layout"), null);
        setContentView(view);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float densityDpi = dm.densityDpi;
        float density = dm.density;
        Logger.debug(TAG,"widthPixels: " + widthPixels + "  heightPixels: " + heightPixels +
                " dpi:" + densityDpi + " density:" + density);

        // The video box takes 60% of the width in landscape and 85% in portrait. For a 1080x1920
        // screen, 1080*85/100 = 918 wide and 918*627/1200 = 479 high. For 1920x1080, the box is
        // 1152 wide and 601 high.
        if (widthPixels > heightPixels) {
            //横屏
            widthPixels = widthPixels * 60/100;
        } else {
            //竖屏
            widthPixels = widthPixels * 85/100;
        }

        videoWidth = widthPixels;
        videoHeight = videoWidth * 627/1200;
        Logger.debug(TAG,"widthPixels2: " + videoWidth + "  heightPixels2: " + videoHeight);

        Display display = getWindowManager().getDefaultDisplay();
        // The window width gets the same percentage of the display width. dm.widthPixels is
        // compared with heightPixels, which still holds the unscaled height, because only the
        // local widthPixels was scaled.
        int width = display.getWidth() * (dm.widthPixels > heightPixels ? 60 : 85)/100;

        WindowManager.LayoutParams winParams = getWindow().getAttributes();

        winParams.width = width;
        getWindow().setAttributes(winParams);

        rootLayout = (RelativeLayout) findViewById(ResourceHelper.getIdentifier(this, "jalsaro_video_layout", "id"));

        // A tap anywhere in the root layout counts as an ad click, subject to the 500 ms debounce
        // in onAdClicked.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onAdClicked();
            }
        });
        // Must run before initPlayer, which reports a data-source error when playerView is null.
        addPlayerView();

        // Fills adItem and closeEnabled, which the dialog setup below reads.
        initPlayer(config);

        adDialogView = new VideoAdDialogView(this);
        adDialogView.initView(view);
        Logger.debug(TAG,"initView");
        VideoConfig configVideo = null;
        // This local shadows the adUnitId field. Both come from adData.getSlotId().
        String adUnitId = "";
        if(adData != null){
            configVideo = adData.getConfig();
            adUnitId = adData.getSlotId();
        }
        Logger.debug(TAG,"initData.....");
        adDialogView.initData(adItem, adUnitId, configVideo, videoWidth, videoHeight, this);
        if(!closeEnabled){
            adDialogView.setGoneClose();
        }
        // The player's own close button is always hidden. Closing is left to the dialog view, back
        // and outside taps.
        playerView.setGoneCloseButton();
    }

    /**
     * Repeats the layout steps of initAdView but does not read adData or set the orientation, so
     * the adData field must already be filled.
     */
    private void initAdViewWithConfig(VideoConfig config) {
        View view = LayoutInflater.from(this).inflate(ResourceHelper.getIdentifier(this, "jalsaro_video_dialog", "layout"), null);
        setContentView(view);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float densityDpi = dm.densityDpi;
        float density = dm.density;
        Logger.debug(TAG,"widthPixels: " + widthPixels + "  heightPixels: " + heightPixels +
                " dpi:" + densityDpi + " density:" + density);

        if (widthPixels > heightPixels) {
            //横屏
            widthPixels = widthPixels * 60/100;
        } else {
            //竖屏
            widthPixels = widthPixels * 85/100;
        }

        videoWidth = widthPixels;
        videoHeight = videoWidth * 627/1200;
        Logger.debug(TAG,"widthPixels2: " + videoWidth + "  heightPixels2: " + videoHeight);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth() * (dm.widthPixels > heightPixels ? 60 : 85)/100;

        WindowManager.LayoutParams winParams = getWindow().getAttributes();

        winParams.width = width;
        getWindow().setAttributes(winParams);

        rootLayout = (RelativeLayout) findViewById(ResourceHelper.getIdentifier(this, "jalsaro_video_layout", "id"));

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onAdClicked();
            }
        });
        addPlayerView();

        initPlayer(config);

        adDialogView = new VideoAdDialogView(this);
        adDialogView.initView(view);
        Logger.debug(TAG,"initView");
        VideoConfig configVideo = null;
        String adUnitId = "";
        if(adData != null){
            configVideo = adData.getConfig();
            adUnitId = adData.getSlotId();
        }
        Logger.debug(TAG,"initData.....");
        adDialogView.initData(adItem, adUnitId, configVideo, videoWidth, videoHeight, this);
        if(!closeEnabled){
            adDialogView.setGoneClose();
        }
        playerView.setGoneCloseButton();
    }


    /**
     * The root layout's params are cast to RelativeLayout.LayoutParams, so the root's parent in
     * the inflated layout must be a RelativeLayout. The root is sized to the video box and
     * centred.
     */
    private void addPlayerView() {
        playerView = new PlayerView(this);
        rootLayout.addView(playerView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        params.width = videoWidth;
        params.height = videoHeight;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(params);

    }


    private void removePlayerView() {
        if (playerView != null) {
            rootLayout.removeView(playerView);
        }
        // After this, a null playerView means playback has ended. onConfigurationChanged relies on
        // that.
        playerView = null;
    }

    /**
     * First parsed from the ad's resolution string, then overwritten by updateVideoSize with the
     * fitted pixel size.
     */
    int xSize = 0;
    int ySize = 0;

    int buttonBgColor = 0;
    private void initPlayer(VideoConfig config) {

        adItem = AdManager.getInstance(getApplicationContext()).getAdInfo();

        // A rebuild on configuration change keeps the play status, with its position and reward
        // request state.
        if (adResult == null) {
            adResult = new PlayStatus();
        }

        // The resolution is expected as "WxH" in any letter case. For example, "1280X720" gives
        // 1280 and 720. A string without exactly two parts is skipped. If only the second number
        // fails to parse, xSize is already updated while ySize keeps its old value.
        String videoSize = adItem.getVideoResolution();

        if(videoSize != null){
            try {
                String[] str = videoSize.toLowerCase().split("x");
                if(str.length == 2) {
                    xSize = Integer.parseInt(str[0]);
                    ySize = Integer.parseInt(str[1]);
                    Logger.debug(TAG,"init-xSize---"+xSize+"------ySize-------"+ySize+"");
                }
            } catch (Exception e) {
            }
        }

        // The string now carries the fitted on-screen size, not the source resolution. It is
        // passed to initVFPData below.
        videoSize = updateVideoSize();
        adUnitId = adData.getSlotId();
        adListener = adData.getListener();

        if (playerView == null) {
            onPlaySetDataSourceError(PlayerErrorMessages.MEDIAPLAYER_INIT_ERROR_AD_NULL);
            return;
        }
        // The slot config is fetched once per activity instance and reused on rebuilds. The value
        // 94 is passed through as given.
        if (slotConfig == null) {
            slotConfig = SlotConfigManager.getInstance(UiDispatcher.getInstance().getContext()).getConfig(adUnitId,
                    94);
        }
        closeEnabled = slotConfig != null && slotConfig.isClosable();

        boolean bSilent = false;
        // Orientation is requested again, here with the sensor variants. The silent flag and
        // button colour are read from the ad's config only when a config exists.
        if (config != null) {
            try
            {
                if(config.getmOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                if(config.getmOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

            } catch (Exception e) {}
            bSilent = adData.getConfig().isSilent();
            buttonBgColor = adData.getConfig().getButtonBgColor();
        }
        adController = new VideoAdLoader(adUnitId, this, adItem);
        adController.setListener(new AdListener(){

            @Override
            public final void onAdLoaded(List<Ad> ads) {

            }

            @Override
            public final void onLoadError(AdError adError) {

            }

            public final void onAdfilled() {

            }

            // While a click is in progress the install callback is turned off and the dialog shows
            // its click state. onAdClickEnd turns both back.
            public final void onAdClickStart(Ad ad) {
                adController.setInstallCallback(false);
                if(adDialogView != null){
                    adDialogView.startClickButton();
                }
            }

            public final void onAdClickEnd(Ad ad) {
                adController.setInstallCallback(true);
                if(adDialogView != null){
                    adDialogView.endClickButton();
                }
            }

            public final void onAdClicked(Ad ad) {
            }

            public final void installedCallback(){
            }
        });
        // The player starts preparing here. Playback itself waits for onInitCallBack.
        playerView.initVFPData(adItem, videoSize, false, bSilent, this);
    }

    /**
     * Swaps the finished video for the dialog's big picture. The root's click listener is removed,
     * so taps no longer count as ad clicks through it.
     */
    private void releasePlayer() {
        if (playerView != null) {
            playerView.setVisibility(View.GONE);
            playerView.release();
        }
        if (rootLayout != null) {
            rootLayout.setOnClickListener(null);
        }
        removePlayerView();
        if(adDialogView != null){
            adDialogView.showBigPic();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;

        Logger.debug(TAG,"-------------onConfigurationChanged-------------------"+orientation);

        // This is only reached when the activity handles configuration changes itself. It rebuilds
        // the whole view, including a new PlayerView and loader. The old player is released first;
        // when its playback had already ended, the new one is released too and the banner stays.
        boolean playbackEnded = playerView == null;
        if (playerView != null) {
            playerView.release();
        }
        initAdView(orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Runs again after the rebuild. By now xSize and ySize hold the size already fitted by
        // initPlayer.
        updateVideoSize();

        if (playbackEnded) {
            releasePlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skips the pause once the ad has been closed, because isActive is cleared before
        // finish().
        if (playerView != null && isActive) {
            Logger.debug(TAG,"-------------onPause-------------------");
            playerView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes only a visible player that has started and not completed. A player that was
        // never started is left for onInitCallBack.
        if (playerView != null && playerView.getVisibility() == View.VISIBLE
                && playerView.getCurPosition() > 0 && !playerView.isComplete()) {
            playerView.onResume();
        }
    }

    /**
     * Fits the ad's aspect ratio inside the video box and sizes the player to match. With box
     * 918x479 (ratio 1.92) and ad 1280x720 (1.78), the height stays 479 and the width becomes
     * 479*1280/720 = 851. An ad of 1920x800 (2.4) keeps width 918 and gets height 918*800/1920 =
     * 382. Without a known ad size, the whole box is used.
     */
    private String updateVideoSize() {
        Logger.debug(TAG,"xSize---"+xSize+"------ySize-------"+ySize+"");
        if (playerView == null) {
            return xSize + "x" + ySize;
        }

        try {
            RelativeLayout.LayoutParams pvParams = (RelativeLayout.LayoutParams) playerView
                    .getLayoutParams();

            int width_curr = videoWidth;
            int height_curr = videoHeight;

            int width_Real = videoWidth;
            int height_Real = videoHeight;

            double curr_rate = (double) videoWidth / videoHeight;
            Logger.debug(TAG,"width__rootLayoutcurr---"+width_Real+"------height_rootLayout_curr-------"+height_Real+"");

            if (xSize > 0 && ySize > 0) {
                double ad_rate = (double) xSize / ySize;
                if (ad_rate < curr_rate) {
                    height_Real = videoHeight;
                    width_Real = videoHeight * xSize / ySize;
                } else if (ad_rate == curr_rate) {
                    height_Real = videoHeight;
                    width_Real = videoWidth;
                } else {
                    width_Real = videoWidth;
                    height_Real = videoWidth * ySize / xSize;
                }
            }
            Logger.debug(TAG,"width_curr---"+width_Real+"------height_curr-------"+height_Real+"");

            width_curr = width_Real;
            // The fitted size is written back into xSize and ySize, so a later call fits against
            // this result rather than the source resolution.
            xSize = width_curr;
            pvParams.width = width_curr;

            height_curr = height_Real;
            ySize = height_curr;
            pvParams.height = height_curr;

            pvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playerView.setLayoutParams(pvParams);
            return width_curr + "x" + height_curr;
        } catch (Exception ex) {
            return xSize + "x" + ySize;
        }
    }

    public boolean isLandScape() {
        try {
            // Any orientation other than portrait, including undefined, counts as landscape. It
            // also falls back to landscape on error.
            return getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void onPlayStarted(int state) {
        Logger.debug(TAG,"-------------onPlayStarted-------------------");
        // autoPlay records that playback started.
        if(adResult!=null){
            adResult.autoPlay=true;
            adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYING;
        }
        if (adListener != null) {
            adListener.onAdVideoStart();
        }
        // play() runs on a background executor so that it stays off the main thread.
        mainHandler.post(new Runnable(){
            @Override
            public final void run() {
                BackgroundExecutor.getInstance().execute(new Runnable(){
                    @Override
                    public final void run() {
                        if (adController != null) {
                            adController.play();
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onPlayCompleted() {
        // PLAYED makes reportEvent send type 1, unless the user has already closed the ad.
        Logger.debug(TAG,"-------------onPlayCompleted-------------------");
        if(adResult!=null){
            adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYED;
        }
        mainHandler.post(new Runnable(){

            @Override
            public final void run() {
                releasePlayer();
                if (adListener != null) {
                    adListener.onAdVideoComplete();
                }

                reportEvent();
            }
        });
    }

    @Override
    public void onPlayError(String errorMsg) {
        // The failed ad is dropped from the cache. An exception here, such as adData being null,
        // is ignored.
        try {
            AdManager.getInstance(getApplicationContext()).removeAd(adItem, adData.getSlotId());
        } catch (Exception e) {}
        Logger.debug(TAG,"-------------onPlayError-------------------"+errorMsg);

        if(adResult!=null){
            adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_ERROR;
            adResult.message = errorMsg;
            adResult.autoPlay = false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {

                // The failure flow is: release the player to show the big picture, start the
                // loader's play() on a new thread, report error code 304 with the message to the
                // listener, mark the package as failed and send the stats event with msg2=2.
                releasePlayer();
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        if (adController != null) {
                            adController.play();
                        }
                    }
                }).start();
                if (adListener != null) {
                    adError = new AdError();
                    adError.setCode(304);
                    adError.setMessage(adResult.message);
                    adListener.onAdError(adError);
                }

                if(adData != null && adItem != null){
                    adData.reportFailed(adItem.getPackageName());
                }
                reportEvent();
            }
        });
    }

    @Override
    public void onPlayProgress(int state, int totalDuration) {
        Logger.debug(TAG,"-------------onPlayProgress-------------------"+state+":"+totalDuration);
        // state is the playback position reported by the player. onInitCallBack resumes from it
        // and reportEvent sends it as msg3.
        if(adResult!=null){
            adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYING;
            adResult.state = state;
        }
        // Fires only while progress is between 80% and 90% of totalDuration. For totalDuration
        // 30000 that is state 24000 up to 26999. A callback that skips the whole window fires nothing.
        if(state >= totalDuration*0.8 && state < totalDuration*0.9){
            Logger.debug(TAG,"-------------onPlayProgress----:");
            if(adResult!=null){
                adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYED;
            }

            if(adController!=null && !hasTriggeredAd){
                hasTriggeredAd = true;
                adController.reportImpression();
            }
            // S2S is requested only while errorCode is still STATUS_IDLE. Setting STATUS_PLAYING
            // before the request keeps later progress callbacks in the window from sending it
            // again. Success sets PAUSED and failure sets UNKNOWN, so neither outcome leads to a
            // retry.
            if (adManager != null && adData != null && adData.getS2SParams() != null
                    && adResult.errorCode == PlayStatus.Status.STATUS_IDLE
                    && adController != null && adResult != null) {
                adResult.errorCode = PlayStatus.Status.STATUS_PLAYING;
                adController.requestS2S(adData.getSlotId(),adData.getS2SParams(), new VideoAdLoader.Callback(){

                    @Override
                    public final void success() {
                        if(adResult != null)
                            adResult.errorCode = PlayStatus.Status.STATUS_PAUSED;
                        if(adListener != null){
                            Logger.debug(TAG,"---onADS2SCallback---success");
                            adListener.onADS2SCallback(true);
                        }
                    }

                    @Override
                    public final void failed(String message) {
                        if(adResult != null){
                            adResult.errorCode = PlayStatus.Status.STATUS_UNKNOWN;
                            adResult.message = message;
                        }
                        if(adListener != null){
                            Logger.debug(TAG,"---onADS2SCallback---failed---"+message);
                            adListener.onADS2SCallback(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBufferingStart(String state) {
        Logger.debug(TAG,"-------------onBufferingStart-------------------"+state);
    }

    @Override
    public void onBufferingEnd() {
        Logger.debug(TAG,"-------------onBufferingEnd-------------------");
    }

    /**
     * Unlike onPlayError, only the listener notification is posted. The release and the stats
     * event run on the calling thread. The FILE_NOT_EXSITS status makes reportEvent send msg2=1.
     */
    @Override
    public void onPlaySetDataSourceError(String error) {
        try {
            AdManager.getInstance(getApplicationContext()).removeAd(adItem, adData.getSlotId());
        } catch (Exception e) {}
        if(adResult!=null){
            adResult.autoPlay=false;
            adResult.message = error;
            adResult.playStatus= VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_NOT_EXSITS;
        }
        mainHandler.post(new Runnable() {

            @Override
            public final void run() {
                if (adListener != null) {
                    adError = new AdError();
                    adError.setCode(304);
                    adError.setMessage(adResult.message);
                    adListener.onAdError(adError);
                }
            }
        });
        if(adData != null && adItem != null){
            adData.reportFailed(adItem.getPackageName());
        }
        releasePlayer();

        reportEvent();
    }

    @Override
    public void onPlayRestart(int state, int totalDuration) {
        Logger.debug(TAG,"-------------onPlayRestart-------------------"+state+":"+totalDuration);

    }

    @Override
    public void onPlayPause(int state) {
        // The pause notification is suppressed once the ad has been closed.
        if (adListener != null && isActive) {
            Logger.debug(TAG,"-------------onPlayPause-------------------");
            adListener.onVideoPause();
        }
    }

    @Override
    public void onPlayResume(int state) {
        Logger.debug(TAG,"-------------onPlayResume-------------------");
        if (adListener != null) {
            adListener.onVideoResume();
        }
    }

    @Override
    public void onSoundStat(boolean soundOn) {
        Logger.debug(TAG,"-------------onSoundStat-------------------"+soundOn);
    }

    /**
     * Cleared by onPlayClose and closeADView just before finish(). It gates onPause and
     * onPlayPause.
     */
    boolean isActive = true;
    @Override
    public void onPlayClose() {
        Logger.debug(TAG,"-------------onPlayClose-------------------");
        mainHandler.post(new Runnable(){

            @Override
            public final void run() {
                if (adResult != null) {
                    adResult.isClosedByUser = true;
                    adResult.message = PlayStatus.CLOSED_BY_USER;
                }
                if (playerView != null) {
                    playerView.release();
                    playerView.setVisibility(View.GONE);
                }
                isActive = false;
                finish();

                reportEvent();
            }
        });

    }

    long lastClickTime = 0;

    @Override
    public void onAdClicked() {
        // Debounce: a click within 500 ms of the last accepted click is ignored. With an accepted
        // click at 1000 ms, a click at 1400 ms is dropped and one at 1600 ms passes. Only accepted
        // clicks move lastClickTime.
        long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime < 500) {
            return;
        }
        Logger.debug(TAG,"-------------onAdClicked-------------------");
        lastClickTime = curTime;

        if (adResult != null) {
            adResult.completed = true;
            // position receives the click's wall-clock time in milliseconds, not a playback
            // position.
            adResult.position = lastClickTime;
        }
        if (adController != null) {
            adController.show();
        }
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    @Override
    public void closeADView() {
        Logger.debug(TAG,"-------------closeADView-------------------");

        mainHandler.post(new Runnable(){

            @Override
            public final void run() {
                if (playerView != null) {
                    playerView.release();
                    playerView.setVisibility(View.GONE);
                }
                isActive = false;
                finish();
            }
        });

    }

    @Override
    public void onInitCallBack(boolean success) {
        if (success) { //  初始化成功之后方可开始视频播放
            if(playerView != null ){
                // From the last reported position: 0 at first, where it was after a rebuild.
                playerView.playVideo(adResult.state);
            }

        } else {
            // A failed init goes through the data-source error path, which reports 304 to the
            // listener and shows the big picture.
            onPlaySetDataSourceError(PlayerErrorMessages.MEDIAPLAYER_INIT_ERROR);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG,"-------------closeADView_back-------------------");
        // Back closes the ad only when the slot is closable or the status is PLAYED. PLAYED is set
        // from 80% progress or on completion. Otherwise back is ignored entirely, because the base
        // method is not called.
        if (closeEnabled || (adResult != null && adResult.playStatus == VideoAdResult.PLAYSTATUS.PLAYED)) {
            onPlayClose();
            if (adController != null) {
                adController.destroy();
            }
            finish();

        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (adController != null) {
            adController.destroy();
        }
        if (adListener != null) {
            // The listener gets the final play status, or null if initPlayer never ran.
            adListener.onAdClose(adResult);
        }
    }


    /**
     * Builds the stats line from adResult. Completion, play error, source error and user close
     * each call it, so one ad can send more than one event, for example completion and then close.
     * It does nothing until both adResult and adData exist.
     */
    private void reportEvent() {

        if (adResult == null || adData == null) {
            return;
        }

        String msg1 = StringUtil.encode(adData.getS2SParams());

        String msg3 = "" + adResult.state;

        StringBuffer msg2 = new StringBuffer();

        String type = "";

        // A user close takes precedence over a finished play, and any other outcome counts as a
        // failure.
        if (adResult.isClosedByUser) {
            type = "3";
        } else if (adResult.playStatus == VideoAdResult.PLAYSTATUS.PLAYED) {
            type = "1";
        } else {
            type = "2";
            String msg2_error = "3";
            //msg2_error:3 视频文件加载失败;1视频文件路径下载失败;2视频格式不支持;
            if (adResult.playStatus == VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_NOT_EXSITS) {
                msg2_error = "1";
            }

            if (adResult.playStatus == VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_ERROR) {
                msg2_error = "2";
            }
            msg2.append("&msg2=" + msg2_error);
        }

        // Failure lines start with the msg2 part. A source error gives
        // "&msg2=1&type=2&msg1=...&msg3=...", while a user close gives "type=3&msg1=...&msg3=...".
        if(msg2.length() > 0) {
            msg2.append("&");
        }
        msg2.append("type=" + type + "&msg1=" + msg1 + "&msg3=" + msg3);

        Logger.debug(TAG,"even：1004707" + msg2.toString());
        // The event is reported under the number 1004707 with the query string built above.
        StatsReporter.report(1004707, msg2.toString());
    }

}
