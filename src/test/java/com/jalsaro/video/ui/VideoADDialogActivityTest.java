/*
 * Robolectric tests of the dialog video ad activity. `open()` loads slot "video_1", tells
 * ShadowMediaPlayer that the cached ad file lasts 10000 ms with a 100 ms preparation delay, and
 * registers `AdData` with the shared `events` listener before the activity is built. Each test
 * then drives the lifecycle, touch, back and rotation. It waits on `events.completed` or on
 * requests the server reports as received.
 */
package com.jalsaro.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.utils.ResourceHelper;
import com.jalsaro.video.SdkTestSupport;
import com.jalsaro.video.VideoEvents;
import com.jalsaro.video.api.VideoAdResult;
import com.jalsaro.video.api.VideoConfig;
import com.jalsaro.video.cache.AdData;
import com.jalsaro.video.cache.AdManager;
import com.jalsaro.video.ui.view.PlayerView;
import com.jalsaro.video.ui.view.VideoAdDialogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoADDialogActivityTest extends SdkTestSupport {

    /**
     * Callback recorder that every assertion on playback, close and click reads. JUnit builds a
     * new test instance per method, so each test starts with fresh values.
     */
    private final VideoEvents events = new VideoEvents();

    /**
     * The media info must be registered under the cached file's data source before `setup()` runs
     * create, start and resume. Otherwise the shadow player has no duration for the path it is
     * given.
     */
    private ActivityController<VideoADDialogActivity> open() throws Exception {
        AdInfo ad = (AdInfo) load("video_1").ads.get(0);
        String path = AdManager.getInstance(app).getAdFile(ad.getPackageName()).getFilePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 100));
        AdManager.getInstance(app).setAdData(new AdData("video_1", new VideoConfig(0, true, 0, 0), events, "user42"));
        return Robolectric.buildActivity(VideoADDialogActivity.class).setup();
    }

    /**
     * Resolves the view id by name at run time. It fails with a `ClassCastException` if that view
     * is not a `TextView`.
     */
    private String text(VideoADDialogActivity activity, String id) {
        return ((TextView) activity.findViewById(ResourceHelper.getIdentifier(activity, id, "id"))).getText().toString();
    }

    /**
     * Returns null when the video container is empty. The rotation test relies on this to see that
     * no player is rebuilt after playback ended.
     */
    private PlayerView playerView(VideoADDialogActivity activity) {
        ViewGroup box = (ViewGroup) activity.findViewById(ResourceHelper.getIdentifier(activity, "jalsaro_video_layout", "id"));
        return box.getChildCount() > 0 ? (PlayerView) box.getChildAt(0) : null;
    }

    /**
     * Copies the current configuration so that only the orientation differs in the change handed
     * to the controller.
     */
    private void rotate(ActivityController<VideoADDialogActivity> controller, int orientation) {
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    private void waitUntilPlayed() throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.completed;
            }
        });
    }

    @Test
    public void playsInTheBoxShowsTheBannerAndATouchOutsideCloses() throws Exception {
        ActivityController<VideoADDialogActivity> controller = open();
        VideoADDialogActivity activity = controller.get();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The window width is 85% of the screen, using integer division. For example, a 1000 px
        // screen gives 1000 * 85 / 100 = 850.
        assertEquals(screenWidth * 85 / 100, activity.getWindow().getAttributes().width);
        waitUntilPlayed();

        View banner = activity.findViewById(ResourceHelper.getIdentifier(activity, "jalsaro_video_app_banner", "id"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Puzzle Quest", text(activity, "jalsaro_video_app_name"));
        assertEquals("Match three and win.", text(activity, "jalsaro_video_app_desc"));
        assertEquals("Install", text(activity, "jalsaro_video_download"));

        // A down event at (-200, -200) falls outside the dialog window. The activity must consume
        // it as a close request.
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -200, -200, 0)));
        // Runs the main-looper tasks queued by the touch, so the finish is visible to
        // `isFinishing()`.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // `closed` is only checked after destroy, once the whole lifecycle has run.
        controller.pause().stop().destroy();
        assertTrue(events.closed.isClosedByUser);
        // Reporting happens off the test thread. So the test polls until both event types and an
        // S2S request have arrived, instead of asserting at once.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String received = server.received("/event").toString();
                return received.contains("event_id=1004707&type=3") && received.contains("event_id=1004707&type=1")
                                && !server.received("/s2s").isEmpty();
            }
        });
        assertEquals(1, server.received("/imp").size());
        // The received S2S line carries the server's signature verdict as its suffix.
        assertTrue(server.received("/s2s").get(0).endsWith("sign=ok"));
    }

    @Test
    public void backClosesOnlyOnceThePlaybackIsDone() throws Exception {
        VideoADDialogActivity activity = open().get();
        // Back is ignored while the video is still playing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        waitUntilPlayed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRotationPlaysOnWhereItWasAndAfterTheEndKeepsThePlayedAdShown() throws Exception {
        ActivityController<VideoADDialogActivity> controller = open();
        final PlayerView before = playerView(controller.get());
        // Waits for a point well into the 10000 ms clip, so the resume position can be checked
        // after rotating.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return before.getCurPosition() >= 3000;
            }
        });
        rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
        assertFalse(before.isPlaying());
        // The player is looked up again through `controller.get()`, because the rotated activity
        // may be a new instance.
        final PlayerView after = playerView(controller.get());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return after.isPlaying();
            }
        });
        // The 200 ms margin below the 3000 ms mark allows the resumed position to fall slightly
        // short of it.
        assertTrue("position " + after.getCurPosition(), after.getCurPosition() >= 2800);

        waitUntilPlayed();
        rotate(controller, Configuration.ORIENTATION_PORTRAIT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, playerView(controller.get()));
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(VideoAdResult.PLAYSTATUS.PLAYED, events.closed.playStatus);
    }

    @Test
    public void withoutABannerTheVideoBoxTakesTheClick() throws Exception {
        VideoADDialogActivity activity = open().get();
        // Inflates a fresh copy of the layout and removes the banner. This covers the path where
        // the video box itself handles clicks.
        View layout = LayoutInflater.from(activity).inflate(ResourceHelper.getIdentifier(activity, "jalsaro_video_dialog", "layout"), null);
        ((ViewGroup) layout).removeView(layout.findViewById(ResourceHelper.getIdentifier(activity, "jalsaro_video_app_banner", "id")));
        VideoAdDialogView view = new VideoAdDialogView(activity);
        view.initView(layout);
        assertTrue(view.initData(AdManager.getInstance(app).getAdInfo(), "video_1", null, 100, 50, activity));
        // The click is posted, so the looper is idled before exactly one click is expected.
        layout.findViewById(ResourceHelper.getIdentifier(activity, "jalsaro_video_layout", "id")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.clicks);
    }
}
