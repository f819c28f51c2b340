/*
 * Drives the video SDK end to end from the host side under Robolectric: after starting the SDK it
 * loads an ad, opens a page on it, waits for the video to end, clicks the download button and
 * closes the page, once on VideoADActivity and once on VideoADDialogActivity. The test thread
 * waits by polling the fields loaded and finished, which the listener callbacks set when
 * letTimePass runs the main looper, and at the end prints what the ad server recorded.
 */
package com.jalsaro.video.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;

import com.fhcore.common.core.UiDispatcher;
import com.fhcore.common.utils.ResourceHelper;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;
import com.jalsaro.core.api.AdListener;
import com.jalsaro.video.api.VideoAdListener;
import com.jalsaro.video.api.VideoAdResult;
import com.jalsaro.video.api.VideoConfig;
import com.jalsaro.video.cache.AdData;
import com.jalsaro.video.cache.AdManager;
import com.jalsaro.video.cache.VideoAdLoader;
import com.jalsaro.video.ui.VideoADActivity;
import com.jalsaro.video.ui.VideoADDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

import adserver.AdServer;

/**
 * The host app's part, run under Robolectric as the Android host: it starts the SDK against the
 * ad server stand-in, loads an ad, shows it full-screen, then loads the next one and shows it as a
 * dialog, printing each callback. Robolectric plays the device: it plays the registered video
 * while the example lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp implements AdListener, VideoAdListener {

    private static final String SLOT_ID = "video_1";

    private Application app;
    private Ad loaded;
    private boolean finished;

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(new File("stubs/adserver"), 0);
        app = RuntimeEnvironment.getApplication();
        // init comes before any load, because each request reads its server address and app id
        // from UiDispatcher.
        UiDispatcher.init(app, "demo_app", server.getUrl());

        ActivityController<VideoADActivity> page = Robolectric.buildActivity(VideoADActivity.class);
        show(page);
        page.get().findViewById(id("jalsaro_video_icon_close")).performClick();
        close(page);

        ActivityController<VideoADDialogActivity> dialog = Robolectric.buildActivity(VideoADDialogActivity.class);
        show(dialog);
        // A touch at (-100, -100) lands outside the dialog's bounds rather than on any of its
        // views.
        dialog.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -100, -100, 0));
        close(dialog);

        // Real time lets work on other threads finish before the server's log is read; the loop
        // holds the list's monitor while it reads.
        Thread.sleep(500);
        System.out.println("The ad server received:");
        synchronized (server.received) {
            for (String line : server.received) {
                System.out.println("  " + line);
            }
        }
        server.stop();
    }

    /** Loads the slot's next ad, opens the page on it, plays it to the end and clicks the button. */
    private void show(ActivityController<? extends Activity> controller) throws Exception {
        // Both flags are reset so the waits below track this round's callbacks, not the last ad's.
        loaded = null;
        finished = false;
        VideoAdLoader loader = new VideoAdLoader(app, SLOT_ID);
        loader.setListener(this);
        loader.loadAds();
        // onAdLoaded sets loaded; onLoadError throws inside the looper task, which ends the run
        // instead of leaving this loop to spin.
        while (loaded == null) {
            letTimePass(100);
        }
        String video = AdManager.getInstance(app).getAdFile(loaded.getPackageName()).getFilePath();
        // ShadowMediaPlayer needs media info for each data source; this registers the cached file
        // as a 10000 ms video that takes 500 ms to prepare, so completion arrives after about ten
        // 1000 ms steps of the loop below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10000, 500));
        // The ad data, naming this class as video listener, is set before controller.setup()
        // creates, starts and resumes the activity.
        AdManager.getInstance(app).setAdData(new AdData(SLOT_ID, new VideoConfig(0, false, 0, 0), this, "user-42"));

        Activity activity = controller.setup().get();
        System.out.println("opened " + activity.getClass().getSimpleName());
        // finished is set by onAdVideoComplete or by onAdError, so a playback error also ends the
        // wait.
        while (!finished) {
            letTimePass(1000);
        }
        activity.findViewById(id("jalsaro_video_download")).performClick();
        while (shadowOf(activity).peekNextStartedActivity() == null) {
            letTimePass(100);
        }
        // peekNextStartedActivity leaves the recorded intent in place; getNextStartedActivity
        // takes it off to print its data URI.
        System.out.println("click opened " + shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void close(ActivityController<? extends Activity> controller) throws Exception {
        letTimePass(100);
        System.out.println("page finishing: " + controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    private int id(String name) {
        return ResourceHelper.getIdentifier(app, name, "id");
    }

    private static void letTimePass(long millis) throws InterruptedException {
        // idleFor moves the main looper's clock forward and runs each task due by then; the 20 ms
        // real sleep gives executor and server threads time that the fake clock does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }

    @Override
    public void onAdLoaded(List<Ad> ads) {
        System.out.println("onAdLoaded " + ads.get(0).getId() + " " + ads.get(0).getPackageName());
        loaded = ads.get(0);
    }

    @Override
    public void onLoadError(AdError error) {
        throw new IllegalStateException("onLoadError " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onAdVideoStart() {
        System.out.println("onAdVideoStart");
    }

    @Override
    public void onAdVideoComplete() {
        System.out.println("onAdVideoComplete");
        finished = true;
    }

    @Override
    public void onAdError(AdError error) {
        System.out.println("onAdError " + error.getCode() + " " + error.getMessage());
        finished = true;
    }

    @Override
    public void onADS2SCallback(boolean success) {
        System.out.println("onADS2SCallback " + success);
    }

    @Override
    public void onVideoPause() {
        System.out.println("onVideoPause");
    }

    @Override
    public void onVideoResume() {
        System.out.println("onVideoResume");
    }

    @Override
    public void onAdClicked() {
        System.out.println("onAdClicked");
    }

    @Override
    public void onAdClose(VideoAdResult result) {
        System.out.println("onAdClose " + result.playStatus + (result.isClosedByUser ? ", closed by user" : ""));
    }
}
