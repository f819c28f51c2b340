/*
 * Plays a full-screen video ad and then shows an end page for it. onCreate builds a player view
 * and a bottom call-to-action bar in the layout container, loads the current ad from the AdManager
 * singleton, and sizes the player for the orientation. The activity is the PlayerListener, so
 * player callbacks drive the rest: progress between 80% and 90% sends the impression and an S2S
 * request, and completion, error or a data-source failure swap the player for a VideoAdView. A
 * null playerView marks that the end page has replaced the player. playState collects the outcome
 * that reportPlayEvent sends as a stats event and that onDestroy hands to the listener.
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
import android.view.View;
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
import com.jalsaro.video.ui.view.PlayingCTAView;
import com.jalsaro.video.ui.view.VideoAdView;

import java.util.List;

public class VideoADActivity extends Activity implements PlayerListener {
    private static final String TAG = "VideoADActivity";
    /**
     * Set to null by showAdView once the end page replaces it; onConfigurationChanged, onResume,
     * onBackPressed and adjustPlayerSize test this null to tell which stage is showing.
     */
    PlayerView playerView;
    PlayingCTAView ctaView;
    VideoAdView adView;
    VideoAdLoader adController;
    PlayStatus playState;
    VideoAdListener listener;
    String adSlotId;
    AdInfo adItem;
    AdManager adManager;
    AdData adData;
    SlotConfig slotConfig;
    /**
     * Read from the slot config in initPlayData and false when no config is found; when false,
     * onBackPressed does nothing while the player is visible.
     */
    boolean closable;
    RelativeLayout container;
    /**
     * Keeps reportImpression to at most one call per activity, because several progress ticks can
     * land in the 80% to 90% window.
     */
    boolean adTriggered = false;
    AdError adError;
    /**
     * handleMessage adds nothing, so this handler is used only to post Runnables from player
     * callbacks onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int videoActivity = ResourceHelper.getIdentifier(this,"jalsaro_video_activity_player", "layout");
        setContentView(videoActivity);
        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int layoutFrame = ResourceHelper.getIdentifier(this,"jalsaro_video_layout", "id");
        container = (RelativeLayout) findViewById(layoutFrame);
        // initPlayerViews must run first because initPlayData aborts with an error when playerView
        // is null. adjustPlayerSize runs last because it needs the video size parsed by
        // initPlayData.
        initPlayerViews();
        initPlayData();
        adjustPlayerSize(this.getResources().getConfiguration().orientation);
    }

    /**
     * 显示视频播放界面
     */
    private void initPlayerViews() {
        // The player is added with default params that adjustPlayerSize later replaces. The CTA
        // bar is pinned to the bottom and starts hidden.
        playerView = new PlayerView(this);
        container.addView(playerView);

        ctaView = new PlayingCTAView(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(ctaView, rlp);
        ctaView.setVisibility(View.GONE);

        // A tap anywhere in the container shows or hides the CTA bar. showAdPage clears this
        // listener before the end page appears.
        container.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Only playerView is checked before ctaView is used; initPlayerViews sets both and
                // showAdView clears both together.
                if (playerView != null) {
                    if (ctaView.getVisibility() == View.VISIBLE) {
                        ctaView.setVisibility(View.GONE);
                    } else {
                        ctaView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * showAdView does not release the player; showAdPage does that before calling here. A new
     * VideoAdView is created on every call, so any previous one must already be removed from the
     * container.
     */
    private void showAdView() {
        if (playerView != null)
            container.removeView(playerView);
        if (ctaView != null)
            container.removeView(ctaView);

        // From here on, the null player and CTA fields are the sign that the end page is showing.
        playerView = null;
        ctaView = null;

        adView = new VideoAdView(this);
        container.addView(adView);
    }

    /**
     * Both stay 0 when the resolution is missing or malformed. adjustPlayerSize then falls back to
     * the full screen in landscape or 16:9 in portrait.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    int buttonColor = 0;

    /**
     * 初始化视频和图片播放
     */
    private void initPlayData() {
        // adItem is read before the adData null check, so the error path below can still see it.
        adItem = AdManager.getInstance(getApplicationContext()).getAdInfo();
        // playState is created before the null check so the error path can record its failure
        // status in it.
        playState = new PlayStatus();
        this.adManager = AdManager.getInstance(getApplicationContext());
        this.adData = this.adManager.getAdData();
        // Without ad data, the listener, adController and video size stay unset, and
        // onPlaySetDataSourceError still opens the end page.
        if (this.adData == null) {
            onPlaySetDataSourceError(PlayerErrorMessages.MEDIAPLAYER_INIT_ERROR_AD_NULL);
            return;
        }
        VideoConfig config = adData.getConfig();

        /**
         * 获取视频尺寸关系
         */
        final String mSize = adItem.getVideoResolution();
        // A resolution of "1280X720" is lowercased and split into 1280 and 720. Without exactly
        // one 'x', both stay 0. If the height fails to parse, the width keeps its value and the
        // height stays 0, and adjustPlayerSize treats any zero as unknown.
        int xSize = 0, ySize = 0;
        try {
            if (mSize != null) {
                String[] mSizes = mSize.toLowerCase().split("x");
                if (mSizes.length == 2) {
                    xSize = Integer.parseInt(mSizes[0]);
                    ySize = Integer.parseInt(mSizes[1]);
                }
            }
        } catch (Exception e) {

        }

        videoWidth = xSize;
        videoHeight = ySize;

        adSlotId = this.adData.getSlotId();
        // Every later playback, click and close event is sent to this listener.
        listener = this.adData.getListener();

        // The player view is needed below for initVFPData.
        if (this.playerView == null) {
            onPlaySetDataSourceError(PlayerErrorMessages.MEDIAPLAYER_INIT_ERROR_AD_NULL);
            return;
        }
        // The slot config is fetched only when no config has been set yet.
        if (slotConfig == null) {
            slotConfig = SlotConfigManager.getInstance(UiDispatcher.getInstance().getContext()).getConfig(adSlotId, 94);
        }
        closable = false;
        if (slotConfig != null)
            closable = slotConfig.isClosable();
        boolean mute = false;
        if (config != null) {
            // Landscape locks sensor landscape, portrait locks sensor portrait; any other value
            // leaves the orientation free.
            if (config.getmOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (config.getmOrientation() == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            // mute is passed to the player below. Without a config the video starts unmuted and
            // the orientation is left unlocked.
            mute = this.adData.getConfig().isSilent();
            this.buttonColor = this.adData.getConfig().getButtonBgColor();
        }
        // The click callbacks below turn the install callback off while a click is in progress and
        // back on when it ends. They also pass the click state to whichever of adView or ctaView
        // is present.
        adController = new VideoAdLoader(adSlotId, this, adItem);
        adController.setListener(new AdListener() {

            public void onAdfilled() {
            }

            public void onAdClicked(Ad ad) {
            }

            public void onAdClickStart(Ad ad) {
                adController.setInstallCallback(false);
                if (adView != null)
                    adView.startClickButton();
                if (ctaView != null) {
                    ctaView.clickStart();
                }
            }

            public void onAdClickEnd(Ad ad) {
                adController.setInstallCallback(true);
                if (adView != null)
                    adView.endClickButton();
                if (ctaView != null) {

                    ctaView.clickEnd();
                }
            }

            @Override
            public void onAdLoaded(List<Ad> ads) {
            }

            @Override
            public void onLoadError(AdError error) {
            }

            public void installedCallback() {
            }
        });
        // The player and the CTA bar both receive this activity along with the ad item.
        playerView.initVFPData(adItem, adItem.getVideoResolution(), closable, mute, this);
        ctaView.initData(this.adItem, config, this);

    }

    private void showAdPage() {
        // The player is released and hidden, and the tap toggle is removed, before showAdView
        // replaces the views.
        if (this.playerView != null) {
            playerView.setVisibility(View.GONE);
            playerView.release();
        }
        if (ctaView != null)
            ctaView.setVisibility(View.GONE);
        container.setOnClickListener(null);
        showAdView();
        if (adView != null) {
            // With no ad data the end page still opens, with an empty slot id and a null config.
            VideoConfig config = null;
            String slotId = "";
            if (adData != null) {
                config = adData.getConfig();
                slotId = adData.getSlotId();
            }
            adView.initData(adItem, slotId, config, this);
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the end page is showing, the old VideoAdView is removed and showAdPage builds and
        // initializes a new one. adjustPlayerSize returns at once in that case.
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG, "-------------onConfigurationChanged-------------------");
        adjustPlayerSize(newConfig.orientation);
        if (playerView == null) {
            if (adView != null)
                container.removeView(adView);
            showAdPage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isActive becomes false when the activity closes through close, closeADView or back, so a
        // player that is being released is not paused as well.
        if (playerView != null && isActive) {
            Logger.debug(TAG, "-------------onPause-------------------");
            this.playerView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only a visible player that has started and not finished. The first resume after
        // onCreate therefore does nothing, and onInitCallBack starts playback instead.
        if (playerView != null && playerView.getVisibility() == View.VISIBLE && playerView.getCurPosition() > 0 && !playerView.isComplete()) {
            this.playerView.onResume();
        }
    }

    /**
     * 根据屏幕方向进行调整
     */
    private void adjustPlayerSize(int orientation) {
        Logger.debug(TAG, "xSize---" + videoWidth + "------ySize-------" + videoHeight);
        if (playerView == null) {
            return;
        }
        // Exceptions from either branch are swallowed, so a sizing failure never reaches onCreate
        // or onConfigurationChanged.
        try {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
                int width_curr = getResources().getDisplayMetrics().widthPixels;
                int height_curr = getResources().getDisplayMetrics().heightPixels;

                // Example on a 1920x1080 landscape screen (ratio 1.78): a 1280x720 video has the
                // same ratio and fills the screen. A 640x480 video gets width 640*1080/480 = 1440
                // at full height. A 2000x1000 video gets height 1000*1920/2000 = 960 at full
                // width.
                double ratio_screen = (double) width_curr / height_curr;
                double ratio_video = 0;
                if (videoWidth > 0 && videoHeight > 0) {
                    //横版处理
                    ratio_video = (double) videoWidth / videoHeight;
                    if (ratio_video < ratio_screen) {
                        //视频较窄，则高度放到最大，左右留空
                        width_curr = videoWidth * height_curr / videoHeight;
                    } else if (ratio_video == ratio_screen) {
                        //相等，直接使用屏幕宽度
                    } else {
                        //视频较短，则以屏幕宽度为标准
                        height_curr = videoHeight * width_curr / videoWidth;
                    }
                } else {
                    width_curr = getResources().getDisplayMetrics().widthPixels;
                    height_curr = getResources().getDisplayMetrics().heightPixels;
                }
                Logger.debug(TAG, "width_curr---" + width_curr + "------width_curr-------" + height_curr);
                layoutParams.width = width_curr;
                layoutParams.height = height_curr;
                // Centering puts the leftover space evenly on both sides of the smaller box.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                playerView.setLayoutParams(layoutParams);
                return;
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                //竖屏下按16:9计算高度
                layoutParams.height = dm.widthPixels * 9 / 16;
                // A square video does not count as portrait, so it keeps the 16:9 height.
                if (videoWidth > 0 && videoHeight > 0 && videoWidth < videoHeight) {
                    //竖版视频则铺满高度
                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                }
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                Logger.debug(TAG, "width_curr 22---" + layoutParams.width + "------width_curr-------" + layoutParams.height);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                playerView.setLayoutParams(layoutParams);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 是否是横屏
     */
    public boolean isLandScape() {
        // Defaults to true, so an undefined orientation or an exception reports landscape; only
        // portrait gives false.
        boolean isLandScape = true;
        try {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandScape = true;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                isLandScape = false;
            }
        } catch (Exception ex) {
        }
        return isLandScape;
    }

    @Override
    public void onPlayStarted(int whichMSec) {
        Logger.debug(TAG, "-------------onPlayStarted-------------------");

        // autoPlay records that playback began. The play call is posted to the main thread and
        // then handed to the background executor, so it finally runs on a background thread.
        if (playState != null) {
            playState.autoPlay = true;
            playState.playStatus = VideoAdResult.PLAYSTATUS.PLAYING;
        }
        if (listener != null)
            listener.onAdVideoStart();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (adController != null)
                            adController.play();
                    }
                });
            }
        });
    }


    @Override
    public void onPlayCompleted() {
        Logger.debug(TAG, "-------------onPlayCompleted-------------------");
        // PLAYED makes reportPlayEvent send type 1 unless the user has already closed. The view
        // switch, the listener call and the report all run together on the main thread.
        if (playState != null) {
            playState.playStatus = VideoAdResult.PLAYSTATUS.PLAYED;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showAdPage();
                if (listener != null)
                    listener.onAdVideoComplete();
                reportPlayEvent();
            }
        });
    }


    @Override
    public void onPlayError(final String error) {
        try {
            // When adData is null the slot id lookup throws and the catch skips the mark.
            AdManager.getInstance(this.getApplicationContext()).removeAd(adItem, this.adData.getSlotId());
        } catch (Exception ex) {
        }
        Logger.debug(TAG, "-------------onPlayError-------------------" + error);
        // A file error becomes type 2 with reason 2 in reportPlayEvent.
        if (playState != null) {
            playState.playStatus = VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_ERROR;
            playState.message = error;
            playState.autoPlay = false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showAdPage();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (adController != null)
                            adController.play();
                    }
                }).start();
                if (listener != null) {
                    adError = new AdError();
                    // 304 is the code sent to the listener for both playback errors and
                    // data-source errors.
                    adError.setCode(304);
                    adError.setMessage(playState.message);
                    listener.onAdError(adError);
                }
                // The failure is also reported against the ad's package name through adData.
                if (adData != null && adItem != null)
                    adData.reportFailed(adItem.getPackageName());
                reportPlayEvent();
            }
        });
    }

    @Override
    public void onPlayProgress(int whichMSec, int totalDuration) {
        Logger.debug(TAG, "-------------onPlayProgress-------------------" + whichMSec + ":" + totalDuration);
        if (playState != null) {
            // A tick after the 90% mark sets the status back to PLAYING here, undoing the PLAYED
            // set inside the window.
            playState.playStatus = VideoAdResult.PLAYSTATUS.PLAYING;
            playState.state = whichMSec;
        }
        // The window is 80% to 90% of the length. With totalDuration 30000 it is 24000 up to, but
        // not including, 27000. Both arguments must be in the same unit. If no tick lands in the
        // window, neither the impression nor S2S is sent.
        if (whichMSec >= (totalDuration * 0.8) && whichMSec < (totalDuration * 0.9)) {
            Logger.debug(TAG, "-------------onPlayProgress----:");
            if (playState != null) {
                // Reaching the window already counts as played for reportPlayEvent.
                playState.playStatus = VideoAdResult.PLAYSTATUS.PLAYED;
            }
            if (adController != null && !adTriggered) {
                //1、上报曝光
                adTriggered = true;
                adController.reportImpression();
            }
            //2、执行S2S统计
            if (adManager != null && adData != null && adData.getS2SParams() != null) {
                // errorCode doubles as the S2S request state. IDLE means not yet sent. It becomes
                // PLAYING before the request, so later ticks in the window skip it. It then
                // becomes PAUSED on success or UNKNOWN on failure, and neither state sends the
                // request again.
                if (playState.errorCode == PlayStatus.Status.STATUS_IDLE) {
                    if (null != adController && null != playState) {
                        playState.errorCode = PlayStatus.Status.STATUS_PLAYING;
                        adController.requestS2S(adData.getSlotId(), adData.getS2SParams(), new VideoAdLoader.Callback() {
                            @Override
                            public void success() {
                                if (null != playState)
                                    playState.errorCode = PlayStatus.Status.STATUS_PAUSED;

                                if (listener != null) {
                                    Logger.debug(TAG, "---onADS2SCallback---" + "success");
                                    listener.onADS2SCallback(true);
                                }
                            }

                            @Override
                            public void failed(String msg) {
                                if (null != playState) {
                                    playState.errorCode = PlayStatus.Status.STATUS_UNKNOWN;
                                    playState.message = msg;
                                }
                                if (listener != null) {
                                    Logger.debug(TAG, "---onADS2SCallback---" + "failed---" + msg);
                                    listener.onADS2SCallback(false);
                                }

                            }
                        });
                    }
                }
            }

        }
    }

    @Override
    public void onBufferingStart(String data) {
        Logger.debug(TAG, "-------------onBufferingStart-------------------" + data);
    }

    @Override
    public void onBufferingEnd() {
        Logger.debug(TAG, "-------------onBufferingEnd-------------------");
    }

    @Override
    public void onPlaySetDataSourceError(final String error) {
        try {
            // Also reached from initPlayData with adData null; see onPlayError.
            AdManager.getInstance(this.getApplicationContext()).removeAd(adItem, this.adData.getSlotId());
        } catch (Exception ex) {
        }

        if (playState != null) {
            playState.autoPlay = false;
            playState.message = error;
            // This status becomes type 2 with reason 1 in reportPlayEvent.
            playState.playStatus = VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_NOT_EXSITS;
        }
        // Only the listener call is posted; reportFailed, showAdPage and reportPlayEvent run on
        // the calling thread, which is the main thread when called from onCreate.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    adError = new AdError();
                    adError.setCode(304);
                    adError.setMessage(playState.message);
                    listener.onAdError(adError);
                }
            }
        });
        if (adData != null && adItem != null)
            adData.reportFailed(adItem.getPackageName());
        showAdPage();
        reportPlayEvent();
    }

    @Override
    public void onPlayRestart(int whichMSec, int totalDuration) {
        Logger.debug(TAG, "-------------onPlayRestart-------------------" + whichMSec + ":" + totalDuration);
    }

    @Override
    public void onPlayPause(int whichMSec) {
        // Pauses are not reported once isActive is false.
        if (listener != null && isActive) {
            Logger.debug(TAG, "-------------onPlayPause-------------------");
            listener.onVideoPause();
        }

    }

    @Override
    public void onPlayResume(int whichMSec) {
        Logger.debug(TAG, "-------------onPlayResume-------------------");
        if (listener != null)
            listener.onVideoResume();
    }

    @Override
    public void onSoundStat(boolean silent) {
        Logger.debug(TAG, "-------------onSoundStat-------------------" + silent);
    }

    /**
     * Cleared just before finish in onPlayClose, closeADView and onBackPressed, so teardown
     * neither pauses the player nor reports a pause.
     */
    boolean isActive = true;

    @Override
    public void onPlayClose() {
        Logger.debug(TAG, "-------------onPlayClose-------------------");
        // The user close is written to playState so reportPlayEvent sends type 3. finish runs
        // before the report, and onDestroy later passes the same playState to onAdClose.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playState != null) {
                    playState.isClosedByUser = true;
                    playState.message = PlayStatus.CLOSED_BY_USER;
                }
                if (playerView != null) {
                    playerView.release();
                    playerView.setVisibility(View.GONE);
                }
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                isActive = false;
                finish();
                reportPlayEvent();
            }
        });
    }

    /**
     * Time of the last accepted click, used to drop clicks that come within 500 ms of it.
     */
    long lastClickTime = 0;

    @Override
    public void onAdClicked() {
        long nowTime = System.currentTimeMillis();
        // Example: clicks at 1000 and 1300 ms; the second is 300 ms later and is dropped. A click
        // at 1600 ms is 600 ms after the last accepted one, so it is accepted and becomes the new
        // reference.
        if (nowTime - lastClickTime < 500L) {
            return;
        }
        Logger.debug(TAG, "-------------onAdClicked-------------------");
        lastClickTime = nowTime;//防止快速点击重复触发事件
        if (playState != null) {
            playState.completed = true;
            // position holds the click's wall-clock time, not a playback position.
            playState.position = lastClickTime;
        }
        if (adController != null)
            adController.show();
        if (listener != null)
            listener.onAdClicked();

    }

    @Override
    public void closeADView() {
        // Same teardown as onPlayClose, but it neither marks a user close nor sends a play event.
        Logger.debug(TAG, "-------------closeADView-------------------");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playerView != null) {
                    playerView.release();
                    playerView.setVisibility(View.GONE);
                }
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                isActive = false;
                finish();
            }
        });
    }

    @Override
    public void onInitCallBack(boolean status) {
        // On success the player starts; a failed init goes through the data-source error path and
        // opens the end page.
        if (status) {
            if (playerView != null)
                playerView.playVideo();
        } else {
            onPlaySetDataSourceError(PlayerErrorMessages.MEDIAPLAYER_INIT_ERROR);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "-------------closeADView_back-------------------");
        // Back is ignored only while the video is visible on a slot that is not closable. Once the
        // end page shows or the player is hidden, back always leaves. Before leaving it releases
        // the player, turns the install callback back on and ends any click state.
        if (closable || playerView == null || playerView.getVisibility() != View.VISIBLE) {
            if (playerView != null) {
                playerView.release();
                playerView.setVisibility(View.GONE);
            }
            if (adController != null)
                adController.setInstallCallback(true);
            if (adView != null) adView.endClickButton();
            isActive = false;
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adController is destroyed first, then onAdClose receives playState as the last callback
        // left it.
        if (adController != null)
            adController.destroy();
        if (listener != null)
            listener.onAdClose(playState);
    }

    /**
     * 上报播放结果事件
     */
    private void reportPlayEvent() {
        // Both playState and adData are needed; with no ad data nothing is reported.
        if (playState != null && adData != null) {
            String s2sParams = StringUtil.encode(adData.getS2SParams());
            String position = playState.state + "";
            StringBuffer buffers = new StringBuffer();
            String type;
            // type 3 means closed by user and 1 means played. type 2 means failed, with msg2
            // giving reason 1 for a missing file, 2 for a file error and 3 for any other status.
            if (playState.isClosedByUser) {
                type = "3";
            } else if (playState.playStatus == VideoAdResult.PLAYSTATUS.PLAYED) {
                type = "1";
            } else {
                type = "2";
                String reason = "3";
                if (playState.playStatus == VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_NOT_EXSITS) {
                    reason = "1";
                }
                if (playState.playStatus == VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_ERROR) {
                    reason = "2";
                }
                buffers.append("&msg2=" + reason);
            }
            if (buffers.length() > 0)
                buffers.append("&");
            // Example: a file error at 5000 ms builds "&msg2=2&type=2&msg1=<encoded
            // params>&msg3=5000", while a played video starts at "type=1" with no leading
            // ampersand. msg3 comes from state, the last progress tick, not from
            // playState.position.
            buffers.append("type=" + type + "&msg1=" + s2sParams + "&msg3=" + position);
            Logger.debug(TAG, "even：1004707" + buffers.toString());
            StatsReporter.report(1004707, buffers.toString());
        }
    }
}
