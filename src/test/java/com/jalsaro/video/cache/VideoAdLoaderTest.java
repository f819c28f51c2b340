/*
 * Exercises VideoAdLoader against the local AdServer. The tests cover paging, caching and expiry
 * of downloaded videos, error codes for each kind of failed load, the DAO's row handling and the
 * stored offset. Slot ids and slot configs select what the server answers, and the server's
 * recorded requests show what the loader sent.
 */
package com.jalsaro.video.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.fhcore.common.core.Constants;
import com.fhcore.common.core.UiDispatcher;
import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.utils.HashUtils;
import com.fhcore.common.utils.PrefUtils;
import com.fhcore.common.utils.StorageUtils;
import com.jalsaro.video.SdkTestSupport;
import com.jalsaro.video.cache2.VideoAdDao;
import com.jalsaro.video.cache2.VideoDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoAdLoaderTest extends SdkTestSupport {

    @Test
    public void loadsTheSlotsAdsInTurnAndFindsTheCachedOne() throws Exception {
        // The first load downloads the video to the cache directory plus VIDEO_DIR plus the hash
        // of its URL, and getCachedAd() then returns that ad.
        LoadResult first = load("video_1");
        AdInfo ad = (AdInfo) first.ads.get(0);
        assertEquals("101", ad.getId());
        File video = new File(StorageUtils.getCacheDirPath() + Constants.Paths.VIDEO_DIR + HashUtils.hash(ad.getVideoUrl()));
        assertTrue(video.isFile());
        assertEquals("101", new VideoAdLoader(app, "video_1").getCachedAd().getId());

        // The second load asks for the next page: offset 1, the slot's token, and the ad already
        // shown, 101, excluded as the JSON list [101], percent-encoded.
        LoadResult second = load("video_1");
        assertEquals("102", second.ads.get(0).getId());
        String request = server.received("/campaigns").get(1);
        assertTrue(request, request.contains("offset=1&") && request.contains("token=t-video_1-1")
                        && request.contains("exclude_ids=%5B101%5D"));
        // The newest download replaces the earlier one as the cached ad.
        assertEquals("102", new VideoAdLoader(app, "video_1").getCachedAd().getId());
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // Each slot id gets a different server answer, and each gives its own error code.
        assertEquals(7, load("video_none").error.getCode());
        assertEquals(3, load("video_broken").error.getCode());
        assertEquals(4, load("video_paused").error.getCode());

        // These steps build on each other: the installed package, then the wifi_only config with
        // no active network, then the granted permission, each changing the code that the same
        // slot reports.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.puzzle"));
        assertEquals(4, load("video_1").error.getCode());

        setSlotConfig("video_1", "{\"wifi_only\":true}");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                        null);
        assertEquals(302, load("video_1").error.getCode());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertEquals(2, load("video_1").error.getCode());
    }

    @Test
    public void anInstalledAppAheadInTheResponseLeavesItsPlaceToTheNextAd() throws Exception {
        // With request_count 2 the loader skips the first ad, whose app is installed, and returns
        // 102.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.puzzle"));
        setSlotConfig("video_1", "{\"request_count\":2}");
        assertEquals("102", load("video_1").ads.get(0).getId());
    }

    @Test
    public void savingAnAdAgainUnderAnotherAdsIdLeavesTheOtherRowAlone() throws Exception {
        VideoAdDao dao = VideoAdDao.getInstance(VideoDbHelper.getInstance(app));
        AdInfo ad = new AdInfo();
        ad.setId("7");
        ad.setAdsId(1);
        // Saving the same ad with adsId 1, then 2, then 1 again still leaves a single row for the
        // placement.
        dao.insertOrUpdate(ad, "video_1");
        ad.setAdsId(2);
        dao.insertOrUpdate(ad, "video_1");
        ad.setAdsId(1);
        dao.insertOrUpdate(ad, "video_1");
        assertEquals(1, dao.queryByPlacement("video_1").size());
    }

    @Test
    public void aLoadBeforeTheSdkStartsGives999() throws Exception {
        // Clearing UiDispatcher's instance makes the loader act as if the SDK had not started.
        java.lang.reflect.Field field = UiDispatcher.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        assertEquals(999, load("video_1").error.getCode());
    }

    @Test
    public void aDownloadPastTheTimeoutGives301() throws Exception {
        // video_timeout 100 leaves the download very little time before it fails with 301.
        setSlotConfig("video_1", "{\"video_timeout\":100}");
        final LoadResult result = new LoadResult();
        VideoAdLoader loader = new VideoAdLoader(app, "video_1");
        loader.setListener(result);
        loader.loadAds();
        // Waits until the campaign request has arrived, so the lock below stalls only the video
        // download.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.received("/campaigns").isEmpty();
            }
        });
        // The stand-in records each request before it answers, so holding its record stalls the
        // video download until the timeout has fired.
        synchronized (server.received) {
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result.error != null;
                }
            });
        }
        // A timed-out download leaves nothing cached for the slot.
        assertEquals(301, result.error.getCode());
        assertNull(new VideoAdLoader(app, "video_1").getCachedAd());
    }

    @Test
    public void lowRatingsShowAsFourForEvenIdsAndFiveForOdd() throws Exception {
        // Three loads in turn return ratings of 4.5, 4.0 and 5.0.
        assertEquals(4.5, ((AdInfo) load("video_1").ads.get(0)).getRating(), 0);
        assertEquals(4.0, ((AdInfo) load("video_1").ads.get(0)).getRating(), 0);
        assertEquals(5.0, ((AdInfo) load("video_1").ads.get(0)).getRating(), 0);
    }

    @Test
    public void theOffsetStartsAgainPastTheMaxPagesAndAfterNoFill() throws Exception {
        // A stored offset of 3 is sent as is; the no-fill answer (7) then resets the stored offset
        // to 0.
        PrefUtils.putInt(app, Constants.SP_NAME, "offset_video_1", 3);
        assertEquals(7, load("video_1").error.getCode());
        assertTrue(server.received("/campaigns").get(0).contains("offset=3&"));
        assertEquals(0, PrefUtils.getInt(app, Constants.SP_NAME, "offset_video_1", -1));

        // A stored offset of 4 is sent as 0, and the successful load advances the stored offset to
        // 1.
        PrefUtils.putInt(app, Constants.SP_NAME, "offset_video_1", 4);
        assertEquals("101", load("video_1").ads.get(0).getId());
        assertTrue(server.received("/campaigns").get(1).contains("offset=0&"));
        assertEquals(1, PrefUtils.getInt(app, Constants.SP_NAME, "offset_video_1", -1));
    }

    @Test
    public void theCacheDropsExpiredAdsAndAdsWhoseFileIsGone() throws Exception {
        AdInfo ad = (AdInfo) load("video_1").ads.get(0);
        // Once the video file is deleted, getCachedAd() returns null and the slot's row is removed
        // too.
        new File(StorageUtils.getCacheDirPath() + Constants.Paths.VIDEO_DIR + HashUtils.hash(ad.getVideoUrl())).delete();
        assertNull(new VideoAdLoader(app, "video_1").getCachedAd());
        assertNull(VideoAdDao.getInstance(VideoDbHelper.getInstance(app)).queryByPlacement("video_1"));

        load("video_1");
        // A cache_valid_time of 1 and a 5 ms sleep make the freshly loaded ad count as expired, so
        // it is dropped from the cache and from the table.
        app.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit()
                        .putString("settings_app_test", "{\"cache_valid_time\":1}").commit();
        Thread.sleep(5);
        assertNull(new VideoAdLoader(app, "video_1").getCachedAd());
        List<AdInfo> rows = VideoAdDao.getInstance(VideoDbHelper.getInstance(app)).queryByPlacement("video_1");
        assertNull(rows);
    }

    private static PackageInfo packageInfo(String packageName) {
        // A PackageInfo with only the name is enough for the shadow package manager to report the
        // app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        return info;
    }
}
