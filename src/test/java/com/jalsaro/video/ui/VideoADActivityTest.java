/*
 * Runs VideoADActivity under Robolectric against the local AdServer. loadAd() caches an ad,
 * registers its file with ShadowMediaPlayer and hands AdData to AdManager. The tests then drive
 * playback, surface callbacks, progress and clicks, and check the views, the VideoEvents callbacks
 * and the requests the server recorded. Fake time on the main looper moves playback along, and
 * short real sleeps let background requests arrive before they are counted.
 */
package com.jalsaro.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.utils.ResourceHelper;
import com.jalsaro.video.SdkTestSupport;
import com.jalsaro.video.VideoEvents;
import com.jalsaro.video.api.VideoAdResult;
import com.jalsaro.video.api.VideoConfig;
import com.jalsaro.video.cache.AdData;
import com.jalsaro.video.cache.AdManager;
import com.jalsaro.video.cache.VideoAdLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoADActivityTest extends SdkTestSupport {

    private final VideoEvents events = new VideoEvents();
    private AdInfo ad;

    /** Loads the slot's ad and hands its AdData over, as the host does before opening the page. */
    private String loadAd(int duration) throws Exception {
        // ShadowMediaPlayer can prepare only sources registered with MediaInfo; this gives the
        // cached file the given duration in ms and a preparation delay of 100 ms.
        ad = (AdInfo) load("video_1").ads.get(0);
        String path = AdManager.getInstance(app).getAdFile(ad.getPackageName()).getFilePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 100));
        AdManager.getInstance(app).setAdData(new AdData("video_1", new VideoConfig(0, false, 0, 0), events, "user42"));
        return path;
    }

    private View find(Activity activity, String id) {
        // Views are looked up by resource name through ResourceHelper, not through generated R
        // ids.
        return activity.findViewById(ResourceHelper.getIdentifier(activity, id, "id"));
    }

    private void waitForServer(final String path, final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches against the text of every request recorded for that path, so the
                // expected text may appear in any of them.
                return server.received(path).toString().contains(text);
            }
        });
    }

    @Test
    public void playsToTheEndThenShowsTheEndCardOpensTheClickAndCloses() throws Exception {
        loadAd(10000);
        ActivityController<VideoADActivity> controller = Robolectric.buildActivity(VideoADActivity.class).setup();
        final VideoADActivity activity = controller.get();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.started && activity.playerView.getCurPosition() >= 5000;
            }
        });
        // With a 10000 ms video and a position of at least 5000 the countdown shows 5. It may
        // still show 6 from the tick before, for example position 4800 gives (5200 + 999) / 1000 =
        // 6.
        int left = Integer.parseInt(((TextView) find(activity, "jalsaro_video_adcountDwon")).getText().toString());
        assertTrue("countdown " + left, left == 5 || left == 6);
        // loadAd() passes false as the second VideoConfig argument, and the close button stays
        // hidden; the closable test passes true and sees it shown.
        assertEquals(View.GONE, find(activity, "jalsaro_video_adclose").getVisibility());

        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.completed && events.s2s != null;
            }
        });
        assertTrue(events.s2s);
        waitForServer("/event", "event_id=1004707&type=1&msg1=user42");
        // Exactly one request each reaches the impression, reward and tracking paths.
        assertEquals(1, server.received("/imp").size());
        assertEquals(1, server.received("/s2s").size());
        assertTrue(server.received("/s2s").get(0).endsWith("sign=ok"));
        assertEquals(1, server.received("/track").size());

        assertEquals("Puzzle Quest", ((TextView) find(activity, "jalsaro_video_app_name")).getText().toString());
        assertEquals("Match three and win.", ((TextView) find(activity, "jalsaro_video_app_desc")).getText().toString());
        assertEquals("Install", ((TextView) find(activity, "jalsaro_video_download")).getText().toString());
        ViewGroup stars = (ViewGroup) find(activity, "jalsaro_video_app_rating");
        int lit = ResourceHelper.getIdentifier(activity, "jalsaro_video_star", "drawable");
        // Only the first four stars use the lit drawable; the fifth does not.
        for (int i = 0; i < 5; i++) {
            int drawn = shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals("star " + i, i < 4, drawn == lit);
        }

        View spinner = find(activity, "jalsaro_video_loading_view");
        // Holding the stand-in's record stalls the click request, so the spinner can be seen.
        synchronized (server.received) {
            find(activity, "jalsaro_video_download").performClick();
            // Runs the click handling on the main looper while the request is still stalled.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, spinner.getVisibility());
        }
        // After the lock is released, waits for the market intent that the click handling starts.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertEquals("market://details?id=com.example.puzzle",
                        shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once the click has finished, the spinner hides again, and both the click callback and
        // the click request came exactly once.
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(1, events.clicks);
        assertEquals(1, server.received("/click").size());

        find(activity, "jalsaro_video_icon_close").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The close result is asserted only after the full lifecycle down to destroy has run.
        controller.pause().stop().destroy();
        assertEquals(VideoAdResult.PLAYSTATUS.PLAYED, events.closed.playStatus);
    }

    /** Does the device's part when the page's surface is created and sized, or destroyed. */
    private void surface(ShadowSurfaceView.FakeSurfaceHolder holder, boolean shown) {
        // Calls every registered callback, and reports a size of 160x90 after creation.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (shown) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, 160, 90);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Test
    public void aPageLeftWhileItsVideoPreparesStartsItFromTheBeginningWhenShownAgain() throws Exception {
        loadAd(10000);
        ActivityController<VideoADActivity> controller = Robolectric.buildActivity(VideoADActivity.class).setup();
        final VideoADActivity activity = controller.get();
        SurfaceView view = (SurfaceView) ((ViewGroup) find(activity, "jalsaro_video_playercommon_ll_sur_container")).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Shows the surface, then waits for the progress bar, which is visible only while the
        // video prepares.
        surface(holder, true);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(activity, "jalsaro_video_progressBar").getVisibility() == View.VISIBLE;
            }
        });
        // Leaves the page in device order: pause, surface destroyed, stop.
        controller.pause();
        surface(holder, false);
        controller.stop();
        // Two seconds of fake time pass, and the video neither starts nor moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(events.started);
        assertEquals(0, activity.playerView.getCurPosition());

        // Shows the page again with a new surface; this time the video plays to the end and the
        // end card appears.
        controller.restart().start();
        surface(holder, true);
        controller.resume();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.completed;
            }
        });
        assertTrue(events.started);
        assertNotNull(activity.adView);
        waitForServer("/track", "id=101");
        // The real sleep lets a late duplicate arrive before the tracking requests are counted.
        Thread.sleep(200);
        assertEquals(1, server.received("/track").size());
    }

    @Test
    public void theImpressionAndRewardGoOnceBetween80And90Percent() throws Exception {
        // A duration of 1000000 ms keeps real playback away from the thresholds, so only the
        // hand-fed progress below matters.
        loadAd(1000000);
        VideoADActivity activity = Robolectric.buildActivity(VideoADActivity.class).setup().get();
        // 7999/10000 is just under 80% and 9000/10000 is 90%; neither one sends anything.
        activity.onPlayProgress(7999, 10000);
        activity.onPlayProgress(9000, 10000);
        Thread.sleep(200);
        assertTrue(server.received("/imp").isEmpty());
        // 8000 and 8999 both fall in the range, yet only one impression and one reward request
        // follow.
        activity.onPlayProgress(8000, 10000);
        activity.onPlayProgress(8999, 10000);
        waitForServer("/s2s", "sign=ok");
        waitForServer("/imp", "id=101");
        Thread.sleep(200);
        assertEquals(1, server.received("/imp").size());
        assertEquals(1, server.received("/s2s").size());
    }

    @Test
    public void clicksWithinHalfASecondCountOnce() throws Exception {
        loadAd(1000000);
        VideoADActivity activity = Robolectric.buildActivity(VideoADActivity.class).setup().get();
        // Two clicks back to back count as one.
        activity.onAdClicked();
        activity.onAdClicked();
        assertEquals(1, events.clicks);
    }

    @Test
    public void backIsHeldUnlessClosableWhileTheCloseAndSoundButtonsWork() throws Exception {
        loadAd(1000000);
        VideoADActivity held = Robolectric.buildActivity(VideoADActivity.class).setup().get();
        // Back is ignored while the page is not closable.
        held.onBackPressed();
        assertFalse(held.isFinishing());

        setSlotConfig("video_1", "{\"closable\":true}");
        AdManager.getInstance(app).setAdData(new AdData("video_1", new VideoConfig(0, true, 0, 0), events, "user42"));
        VideoADActivity closable = Robolectric.buildActivity(VideoADActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View sound = find(closable, "jalsaro_video_adsoundclose");
        // The sound button starts selected, meaning muted, and one click unmutes it.
        assertTrue(sound.isSelected());
        sound.performClick();
        assertFalse(sound.isSelected());
        View close = find(closable, "jalsaro_video_adclose");
        assertEquals(View.VISIBLE, close.getVisibility());
        // Closing through the button finishes the page and sends an event with type=3.
        close.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(closable.isFinishing());
        waitForServer("/event", "event_id=1004707&type=3");
    }

    @Test
    public void aMissingVideoShowsTheEndCardReports304AndLeavesTheCache() throws Exception {
        // The video file is deleted before the page opens, so playback fails with 304, the end
        // card is still shown, and the cached ad is dropped.
        new File(loadAd(10000)).delete();
        final VideoADActivity activity = Robolectric.buildActivity(VideoADActivity.class).setup().get();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.error != null;
            }
        });
        assertEquals(304, events.error.getCode());
        assertNotNull(activity.adView);
        assertEquals("Puzzle Quest", ((TextView) find(activity, "jalsaro_video_app_name")).getText().toString());
        assertNull(new VideoAdLoader(app, "video_1").getCachedAd());
        waitForServer("/event", "event_id=1004707&&msg2=1&type=2");
    }
}
