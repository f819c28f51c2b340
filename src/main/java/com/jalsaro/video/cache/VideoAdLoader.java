/*
 * Loads one video ad for a slot and reports the outcome to an AdListener. A load first checks the
 * network, then fetches the slot's token on a TaskRunner task. Once that task finishes, it builds
 * a campaign request with the persisted paging offset, the exclusion ids and the token. The
 * CampaignLoadCallback keeps the first usable ad, and downloadVideo stores its video file and
 * record before notifyLoaded runs, or reports a numbered error through notifyError. The offset is
 * shared across loads through preferences under "offset_" plus the slot id, and pendingTokens
 * carries the token from the task to the request. getCachedAd reads back the ad that saveRecord
 * stored while it is still fresh and its file exists.
 */
package com.jalsaro.video.cache;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fhcore.common.config.AppSettings;
import com.fhcore.common.config.AppSettingsManager;
import com.fhcore.common.config.SlotConfig;
import com.fhcore.common.config.SlotConfigManager;
import com.fhcore.common.core.AdRequest;
import com.fhcore.common.core.Constants;
import com.fhcore.common.core.UiDispatcher;
import com.fhcore.common.db.DbHelper;
import com.fhcore.common.db.RecordHandler;
import com.fhcore.common.db.TokenHandler;
import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.model.AdRecord;
import com.fhcore.common.model.CampaignResponse;
import com.fhcore.common.model.InstalledAppRecord;
import com.fhcore.common.task.RequestHelper;
import com.fhcore.common.task.Task;
import com.fhcore.common.task.TaskRunner;
import com.fhcore.common.utils.DeviceUtils;
import com.fhcore.common.utils.HashUtils;
import com.fhcore.common.utils.Logger;
import com.fhcore.common.utils.NetworkUtils;
import com.fhcore.common.utils.PrefUtils;
import com.fhcore.common.utils.StorageUtils;
import com.fhcore.common.utils.executor.BackgroundExecutor;
import com.fhcore.common.utils.stats.StatsReporter;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;
import com.jalsaro.core.api.AdListener;
import com.jalsaro.video.api.VideoAdError;
import com.jalsaro.video.cache2.VideoAdDao;
import com.jalsaro.video.cache2.VideoAdFileDao;
import com.jalsaro.video.cache2.VideoDbHelper;
import com.jalsaro.video.cache.image.loader.ImageLoadCallback;
import com.jalsaro.video.cache.image.loader.ImageLoader;
import com.jalsaro.video.cache.model.CachedAdFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A loader built with an AdInfo serves the per-ad calls play, reportImpression, requestS2S and
 * show, which all read adInfo. A loader built with only a context and slot serves loadAds,
 * downloadVideo and getCachedAd.
 */
public class VideoAdLoader {

    private static String TAG = VideoAdLoader.class.getSimpleName();

    /**
     * Key for the exclusion records, the video database rows, the persisted offset and the token
     * lookup.
     */
    String slotId;
    /**
     * Loaded on first need in requestCampaigns or getValidCache; getValidCache reads the cache
     * validity time from it in milliseconds.
     */
    AppSettings settings;
    /**
     * Loaded on first need with getConfig(slotId, 94) in requestCampaigns and downloadVideo. It
     * supplies the wifi-only flag, the offset page limit, the request count and the video download
     * timeout.
     */
    SlotConfig config;
    /**
     * get() returns null once the context is collected, so the methods that need a context read it
     * through this reference, and several of them return early on null.
     */
    WeakReference<Context> contextRef;
    /**
     * Sent as the load count on each campaign request and passed to clearAdCache; it starts at 0
     * and resetLoadCount sets it to 94.
     */
    int loadCount;
    /**
     * Fixed at 1 by the constructor. It caps the ads kept from a response and is sent as the ad
     * number, and resolveCount uses it when the config asks for OFFSET_AUTO.
     */
    int maxAds;
    private AdListener listener;

    /**
     * A configured request count equal to this value makes resolveCount use maxAds instead.
     */
    public static final int OFFSET_AUTO = -2;
    public static final int OFFSET_NONE = 0;

    /**
     * Copied onto every ad of a response, but sent with the request only when it is 1 or 2.
     */
    int adMode = 0;

    /**
     * Bound to the main looper; it runs the download timeout whatever thread downloadVideo is
     * called on.
     */
    private Handler handler;
    /**
     * Maps the UUID of one load to the token that TokenFetchTask read for it. requestCampaigns
     * removes the entry when it builds that load's request, so each token is used once.
     */
    Map<UUID, String> pendingTokens = new HashMap<UUID, String>();
    /**
     * Set lazily by TokenFetchTask the first time it runs with a context.
     */
    private DbHelper dbHelper;
    /**
     * Sends the tracking URLs and resolves the click URL for the per-ad calls.
     */
    private RequestHelper requestHelper;
    /**
     * Paging offset sent with each request. It advances by the number of ads kept, is reset to 0
     * on no fill or failure, and is saved to preferences after each change.
     */
    int offset;
    /** The ad a page shows, for the per-ad calls below. */
    private AdInfo adInfo;

    /** Keeps the installed apps of a response as this slot's records, so they are excluded. */
    private final UiDispatcher.InstallCallback installCallback = new UiDispatcher.InstallCallback() {
        // Runs through UiDispatcher only while setInstallCallback(true) has registered this
        // instance.
        @Override
        public void onAppsInstalled(List<InstalledAppRecord> records) {
            // With the context gone the reported installs are dropped and no record is written.
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            RecordHandler rcdHandler = RecordHandler.getInstance(DbHelper.getInstance(context));
            for (InstalledAppRecord installed : records) {
                // The existence check keeps one record per id and slot when the same app is
                // reported again.
                if (!rcdHandler.exists(installed.getId(), slotId)) {
                    AdRecord record = new AdRecord();
                    record.setId(installed.getId());
                    record.setTime(installed.getTime());
                    rcdHandler.insert(record, slotId);
                }
            }
        }
    };

    /**
     * Instantiates a new video ad loader.
     * 
     * @param context
     *            the context
     * @param slotId
     *            the slot id
     */
    public VideoAdLoader(Context context, String slotId) {
        // The context is held weakly, so the loader does not keep an activity alive.
        contextRef = new WeakReference<Context>(context);
        this.slotId = slotId;
        this.maxAds = 1;
        requestHelper = new RequestHelper(context, slotId);
        // Restores this slot's offset from the previous session, or 0 when none was saved.
        offset = PrefUtils.getInt(contextRef.get(), Constants.SP_NAME, "offset_" + this.slotId, 0);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A loader for one ad that a page shows: it sends the ad's tracking, impression, reward request
     * and click.
     */
    public VideoAdLoader(String slotId, Context context, AdInfo adInfo) {
        // Delegates so the request helper, offset and handler are set up the same way, then binds
        // the ad.
        this(context, slotId);
        this.adInfo = adInfo;
    }

    /** Answers the server-to-server reward request. */
    public interface Callback {
        void success();

        void failed(String msg);
    }

    public final void setListener(AdListener listener) {
        this.listener = listener;
    }
    
    private int getAdMode() {
        return adMode;
    }

    private void setAdMode(int adMode) {
        this.adMode = adMode;
    }
    
    private int getLoadCount() {
        return loadCount;
    }

    public final void resetLoadCount() {
        // The value is sent as the load count on the next request and passed to clearAdCache by
        // loadAds.
        this.loadCount = 94;
    }

    public final void loadAds() {
        try {
            // Clears the dispatcher's ad cache for the slot first. The delete after it removes the
            // version-1 rows that saveRecord writes, so getCachedAd finds no ad from an earlier
            // load while the new one runs.
            UiDispatcher.getInstance().clearAdCache(slotId, loadCount);
            VideoAdDao videoDao = VideoAdDao.getInstance(VideoDbHelper.getInstance(contextRef.get()));
            videoDao.deleteByPlacementAndAdsId(slotId, 1);
            Context context = contextRef.get();
            // With the context gone nothing is requested and the listener hears nothing.
            if (context != null) {
                requestCampaigns(context);
            }
        } catch (Exception e) {
            // Any exception while clearing or starting the request is reported once as code 999.
            AdError apiError = new AdError();
            apiError.setCode(999);
            apiError.setMessage("UNKNOW ERROR");
            notifyError(apiError);
        }
    }

    /**
     * While enabled, the installed apps found in later responses are kept as this slot's records.
     */
    public final void setInstallCallback(boolean enabled) {
        // The install callback slot in UiDispatcher is global, so enabling replaces whatever
        // callback another loader set. Disabling clears it only when it still holds this loader's
        // callback, so one loader cannot remove another's.
        if (enabled) {
            UiDispatcher.setInstallCallback(installCallback);
        } else if (UiDispatcher.getInstallCallback() == installCallback) {
            UiDispatcher.setInstallCallback(null);
        }
    }

    /** Sends the ad's play tracking. */
    public final void play() {
        // Needs the AdInfo passed to the second constructor.
        requestHelper.track(adInfo.getVideoTracking());
    }

    public final void reportImpression() {
        requestHelper.track(adInfo.getImpressionUrl());
    }

    /**
     * Sends the signed reward request to the server's S2S address; the callback runs on the main
     * thread with the decoded reply.
     */
    public final void requestS2S(final String slotId, final String s2sParams, final Callback callback) {
        // The context is read on the calling thread before the work moves to the background
        // executor.
        final Context context = contextRef.get();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String failure;
                try {
                    // The request carries the app id, the slot, the caller's signed parameters,
                    // the current time in milliseconds and the device id.
                    com.jalsaro.video.request.AdRequest request = new com.jalsaro.video.request.AdRequest(
                                    UiDispatcher.getInstance().getAppId(), slotId, s2sParams,
                                    System.currentTimeMillis(), DeviceUtils.getDeviceId(context));
                    request.setUrl(UiDispatcher.getInstance().getServerUrl() + Constants.Paths.S2S);
                    JSONObject reply = new JSONObject((String) request.execute());
                    // A reply counts as success only when "code" is 0; a missing code defaults to
                    // -1 and fails. For example, {"code":0} yields success(), while {"code":5}
                    // with no "msg" yields failed("S2S REFUSED").
                    failure = reply.optInt("code", -1) == 0 ? null : reply.optString("msg", "S2S REFUSED");
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so reason is never
                    // null after a failure and the failure is never mistaken for success.
                    failure = String.valueOf(e.getMessage());
                }
                // A final copy is needed so the posted Runnable can read the outcome.
                final String reason = failure;
                UiDispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == null) {
                            callback.success();
                        } else {
                            callback.failed(reason);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the ad's click URL where its redirects end; the listener hears onAdClickStart before
     * and onAdClickEnd after.
     */
    public final void show() {
        // With the context gone the method returns before onAdClickStart, so the listener hears
        // neither click event.
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        if (listener != null) {
            // The start event fires before resolution begins, so the listener hears it before any
            // background work.
            listener.onAdClickStart(adInfo);
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Resolution runs on the background executor, and only the Intent is started from
                // the dispatcher post.
                final String target = requestHelper.resolve(adInfo.getClickUrl());
                UiDispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the held context
                            // is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            // A failure to open the target is only logged, and onAdClickEnd still
                            // follows.
                            Logger.error(TAG, "cannot open " + target, e);
                        }
                        if (listener != null) {
                            listener.onAdClickEnd(adInfo);
                        }
                    }
                });
            }
        });
    }

    public final void destroy() {
        // Unregisters this loader's install callback before release drops the listener, the tokens
        // and the handler.
        setInstallCallback(false);
        release();
    }

    /**
     * Check network.
     * 
     * @param context
     *            the ctx
     * @return true, if successful
     */
    private boolean checkNetwork(Context context) {
        try {
            // The connection is tested only when ACCESS_NETWORK_STATE is granted. Without the
            // permission the device is taken as online, and the request itself decides.
            boolean hasPermission = NetworkUtils.hasPermission("android.permission.ACCESS_NETWORK_STATE",
                            context);
            if (hasPermission) {
                boolean isOnline = NetworkUtils.isNetworkAvailable(context);
                if (!isOnline) {
                    VideoAdError e = new VideoAdError();
                    e.setCode(2);
                    e.setMessage("NETWORK ERROR");
                    // The offline error (code 2) is reported here, so callers only need to return
                    // on false.
                    notifyError(e);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
        }
        // An exception during the check counts as online.
        return true;
    }

    private void requestCampaigns(Context context) {
        try {
            if (!checkNetwork(context)) {
                return;
            }
            // The UUID ties this load to the token that the task stores in pendingTokens.
            final UUID uuid = DeviceUtils.newUuid();
            final TokenFetchTask task = new TokenFetchTask(uuid, context);
            TaskRunner taskRunner = new TaskRunner(context);
            // Only the FINISHED state continues the load; any other state leaves the load without
            // a callback.
            taskRunner.run(task, new Task.StateListener() {

                @Override
                public void onStateChanged(int state) {
                    if (state == Task.State.FINISHED) {
                        UiDispatcher.getInstance().post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Connectivity is checked again because the token fetch ran
                                    // first and the network may have dropped.
                                    if (!checkNetwork(context)) {
                                        return;
                                    }
                                    if (VideoAdLoader.this.settings == null) {
                                        VideoAdLoader.this.settings = AppSettingsManager.getInstance(
                                                        UiDispatcher.getInstance().getContext()).getSettings(
                                                        UiDispatcher.getInstance().getAppId());
                                    }
                                    if (VideoAdLoader.this.config == null) {
                                        VideoAdLoader.this.config = SlotConfigManager.getInstance(
                                                        UiDispatcher.getInstance().getContext()).getConfig(
                                                        slotId, 94);
                                    }
                                    if (VideoAdLoader.this.config.isWifiOnly()) {
                                        // With wifi-only set, any network type other than wifi
                                        // stops the load with code 302.
                                        if (DeviceUtils.getNetworkType(contextRef.get()) != DeviceUtils.NETWORK_WIFI) {
                                            AdError e = new AdError();
                                            e.setCode(302);
                                            e.setMessage("ONLY WIFI TO LOAD");
                                            notifyError(e);
                                            return;
                                        }
                                    }
                                    AdRequest requester = new AdRequest(context, slotId, false);
                                    // The campaign result arrives in CampaignLoadCallback, which
                                    // may call downloadVideo.
                                    requester.setCallback(new CampaignLoadCallback());
                                    requester.addDefaultParams();
                                    requester.setLoadCount(loadCount + "");
                                    final int max = maxAds;
                                    // Start again from the first page once the offset passes the configured limit.
                                    if (offset > VideoAdLoader.this.config.getMaxOffsetPages() * max) {
                                        offset = 0;
                                        PrefUtils.putInt(contextRef.get(), Constants.SP_NAME,
                                                        "offset_" + slotId, offset);
                                    }
                                    requester.setOffset(offset);
                                    requester.setAdNum(max);
                                    // For example, a configured count of -2 becomes maxAds (1), a
                                    // count of 0 becomes -1 and stops here with code 3, and a
                                    // count of 3 is sent unchanged.
                                    final int requestCount = VideoAdLoader.this
                                                    .resolveCount(VideoAdLoader.this.config.getRequestCount());
                                    if (requestCount <= 0) {
                                        VideoAdError e = new VideoAdError();
                                        e.setCode(3);
                                        e.setMessage("SERVER ERROR");
                                        notifyError(e);
                                        return;
                                    }

                                    requester.setCount(requestCount);
                                    // Other modes, including the default 0, send no ad mode.
                                    if (adMode == 2 || adMode == 1) {
                                        requester.setAdMode(adMode);
                                    }
                                    JSONArray jsArray = new JSONArray();
                                    RecordHandler rcdHandler = RecordHandler
                                                    .getInstance(DbHelper.getInstance(context));
                                    // Exclusion ids come from this slot's records, which
                                    // CampaignLoadCallback and the install callback write, so ads
                                    // already served or installed are not returned again.
                                    long[] excludes = rcdHandler.getExcludeIds(slotId);
                                    if (excludes != null) {
                                        for (long e : excludes) {
                                            jsArray.put(e);
                                        }
                                    }
                                    // The parameter is omitted when no records exist; otherwise it
                                    // is a JSON array such as [12,34].
                                    if (jsArray.length() > 0) {
                                        requester.setExcludeIds(jsArray.toString());
                                    }
                                    // The entry is removed after use. When the task failed and
                                    // stored nothing, the request goes out without a token.
                                    if (pendingTokens != null && pendingTokens.containsKey(uuid)) {
                                        String token = pendingTokens.get(uuid);
                                        requester.setToken(token);
                                        pendingTokens.remove(uuid);
                                    }
                                    requester.setVideoFlag("1");
                                    requester.load(true);
                                } catch (Exception ex) {
                                    // Any exception while building or sending the request is
                                    // reported as code 3.
                                    VideoAdError e = new VideoAdError();
                                    e.setCode(3);
                                    e.setMessage("SERVER ERROR");
                                    notifyError(e);
                                }
                            }
                        });

                    }
                }
            });
        } catch (Exception e) {
            // Failures while starting the token task are reported as code 3.
            VideoAdError e1 = new VideoAdError();
            e1.setCode(3);
            e1.setMessage("SERVER ERROR");
            notifyError(e1);
        }
    }

    private int resolveCount(int count) {
        // The configured count comes from the config's request count. OFFSET_AUTO means one
        // request per ad slot, and any other count below 1 is marked invalid with -1.
        if (count == OFFSET_AUTO) {
            return maxAds;
        }
        if (count <= 0) {
            return -1;
        }
        return count;
    }

    /**
     * Download video.
     * 
     * @param ad
     *            the ad
     */
    public final void downloadVideo(final AdInfo ad) {
        // The start time gives the elapsed seconds reported on success.
        final long startTime = System.currentTimeMillis();
        // The target path is the cache directory, plus the video folder, plus a hash of the URL,
        // so the same URL always maps to the same file. A null URL gives a null path.
        final DownloadTask task = new DownloadTask(ad.getVideoUrl(), ad.getVideoUrl() == null ? null
                        : StorageUtils.getCacheDirPath() + Constants.Paths.VIDEO_DIR
                                        + HashUtils.hash(ad.getVideoUrl()));
        // If the timeout fires first, it reports a stats event and cancels the task.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "download video file over time--------");
                StatsReporter.report(1004706, "type=2");
                task.cancel();
            }
        };
        task.setCallback(new DownloadTask.Callback() {
            @Override
            public void onSuccess(String filePath, boolean outCache) {
                // The timeout is removed first, so it cannot cancel a download that has already
                // ended.
                handler.removeCallbacks(timeoutTask);
                // Integer division gives whole seconds; for example, 2500 ms is reported as 2.
                long timeSpent = (System.currentTimeMillis() - startTime) / 1000;
                if (outCache) {
                    StatsReporter.report(1004706, "type=4");
                } else {
                    StatsReporter.report(1004706, "type=1&msg1=" + timeSpent + "&msg2=" + ad.getVideoSize()
                                    + "&msg3=" + ad.getVideoLength());
                }
                File file = new File(filePath);
                // The reported path must name an existing regular file; otherwise the load ends
                // with code 3.
                if (!file.exists() || !file.isFile()) {
                    UiDispatcher.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            VideoAdError e = new VideoAdError();
                            e.setCode(3);
                            e.setMessage("SERVER ERROR");
                            notifyError(e);
                        }
                    });
                    return;
                }
                // The file row is keyed by package name, which is how getCachedAd looks it up
                // later.
                CachedAdFile cFile = new CachedAdFile();
                cFile.setFilePath(filePath);
                cFile.setPackageName(ad.getPackageName());
                cFile.setCacheTime(System.currentTimeMillis());
                VideoAdFileDao dao = VideoAdFileDao.getInstance(VideoDbHelper
                                .getInstance(contextRef.get()));
                dao.insertOrUpdate(cFile);
                // Replaces the slot's version-1 ad row, so getCachedAd can return this ad on a
                // later call.
                saveRecord(ad, 1);
                Logger.info(TAG, "download video file success--------");
                UiDispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // The image and the icon are fetched ahead of time, but their results are
                        // ignored and notifyLoaded does not wait for them.
                        ImageLoader.with(contextRef.get()).load(ad.getImageUrl(),
                                        new ImageLoadCallback() {
                                            @Override
                                            public void onSuccessLoad(final Bitmap bitmap,
                                                            String url) {

                                            }

                                            @Override
                                            public void onFailedLoad(String url, String errorInfo) {
                                            }
                                        });
                        ImageLoader.with(contextRef.get()).load(ad.getIconUrl(), new ImageLoadCallback() {
                            @Override
                            public void onSuccessLoad(final Bitmap bitmap, String url) {

                            }

                            @Override
                            public void onFailedLoad(String url, String errorInfo) {
                            }
                        });
                        // The listener receives a list with the single downloaded ad.
                        List<Ad> entities = new ArrayList<Ad>();
                        entities.add(ad);
                        notifyLoaded(entities);
                    }
                });

            }

            @Override
            public void onFailed(final String reason) {
                StatsReporter.report(1004706, "type=3");
                // The timeout is removed, and the ad's row is deleted, so getCachedAd cannot
                // return an ad without a file.
                handler.removeCallbacks(timeoutTask);
                Logger.info(TAG, "download video file fail--------");
                VideoAdDao dao = VideoAdDao.getInstance(VideoDbHelper.getInstance(contextRef.get()));
                dao.deleteByIdAndPlacement(ad.getId(), slotId);
                // The report is posted 200 ms later. If the network is down by then, the offline
                // error (code 2) is sent instead.
                UiDispatcher.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!checkNetwork(contextRef.get())) {
                            return;
                        }
                        // Only this exact reason maps to code 301; every other failure is reported
                        // as code 3.
                        if ("VIDEO DONWLOAD TIME_OUT".equals(reason)) {
                            VideoAdError e = new VideoAdError();
                            e.setCode(301);
                            e.setMessage("VIDEO DONWLOAD TIME_OUT");
                            notifyError(e);
                        } else {
                            VideoAdError e = new VideoAdError();
                            e.setCode(3);
                            e.setMessage("SERVER ERROR");
                            notifyError(e);
                        }
                    }
                }, 200);
            }
        });
        Logger.info(TAG, "start to download video file--------");
        // The download starts before the timeout is scheduled. The config is loaded here when no
        // request has loaded it yet.
        BackgroundExecutor.getInstance().execute(task);
        if (config == null) {
            config = SlotConfigManager.getInstance(UiDispatcher.getInstance().getContext()).getConfig(slotId, 94);
        }
        // Fall back to one hour when no download timeout is configured.
        long timeout = config.getVideoTimeout() == 0 ? 60 * 60 * 1000 : config.getVideoTimeout();
        // For example, a configured timeout of 0 schedules the cancel after 3,600,000 ms.
        handler.postDelayed(timeoutTask, timeout);
    }

    /**
     * Save record.
     * 
     * @param ad
     *            the ad
     * @param version
     *            the version
     */
    private void saveRecord(AdInfo ad, int version) {
        // Any exception is swallowed, so a record can be missing without any error reaching the
        // listener.
        try {
            Context context = contextRef.get();
            if (context != null) {
                VideoAdDao videoDao = VideoAdDao.getInstance(VideoDbHelper.getInstance(context));
                // The slot's rows for this version are deleted before the insert, so a new save
                // replaces the previous ad of that version.
                videoDao.deleteByPlacementAndAdsId(slotId, version);
                if (ad != null) {
                    // Stored under the version and time that queryByPlacement and getValidCache
                    // read back.
                    ad.setAdsId(version);
                    ad.setTimestamp(System.currentTimeMillis());
                    videoDao.insertOrUpdate(ad, slotId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Release.
     */
    private void release() {
        try {
            // The notify methods check for a null listener, so every later callback is dropped.
            listener = null;
            if (pendingTokens != null) {
                pendingTokens.clear();
            }
            handler = null;
        } catch (Exception e) {
        }
    }

    /**
     * Gets the valid cache.
     * 
     * @return the valid cache
     */
    private List<AdInfo> getValidCache() {
        // Returns null when the context is gone, when nothing is cached, when the cache is stale
        // or on any exception.
        try {
            Context context = contextRef.get();
            if (context != null) {
                VideoAdDao videoDao = VideoAdDao.getInstance(VideoDbHelper.getInstance(context));
                List<AdInfo> caches = videoDao.queryByPlacement(slotId);
                if (caches != null && caches.size() > 0) {
                    if (settings == null) {
                        settings = AppSettingsManager.getInstance(UiDispatcher.getInstance().getContext())
                                        .getSettings(UiDispatcher.getInstance().getAppId());
                    }
                    // The validity time is compared with a difference of currentTimeMillis values,
                    // so it is taken in milliseconds.
                    long validCache = settings.getCacheValidTime();
                    final AdInfo ad = caches.get(0);
                    // Freshness is judged by the first row's timestamp alone. For example, with a
                    // validity of 1,800,000 ms, an ad saved 2,000,000 ms ago is too old, so the
                    // version-1 rows are deleted and null is returned.
                    long timeSpan = System.currentTimeMillis() - ad.getTimestamp();
                    if (timeSpan <= validCache) {
                        return caches;
                    } else {
                        videoDao.deleteByPlacementAndAdsId(slotId, 1);
                    }
                }
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Load a cached ad.
     * 
     * @return the newest cached ad whose video file exists, or null
     */
    public final AdInfo getCachedAd() {
        // Iterates from the last entry to the first, so removing index i does not shift the
        // entries still to be visited. The first usable entry from the end is returned.
        List<AdInfo> caches = getValidCache();
        if (caches != null && caches.size() > 0) {
            for (int i = caches.size() - 1; i >= 0; i--) {
                AdInfo entity = caches.get(i);
                // Expired entries are skipped but stay in the database.
                if (!entity.isExpired()) {
                    VideoAdFileDao dao = VideoAdFileDao.getInstance(VideoDbHelper
                                    .getInstance(contextRef.get()));
                    CachedAdFile cFile = dao.queryByPackageName(entity.getPackageName());
                    // An entry whose file row or file is missing is removed from the list and its
                    // database row is deleted, so later calls skip it without a lookup.
                    if (cFile != null && !TextUtils.isEmpty(cFile.getFilePath())) {
                        File f = new File(cFile.getFilePath());
                        if (f.exists()) {
                            return entity;
                        } else {
                            caches.remove(i);
                            VideoAdDao videoDao = VideoAdDao.getInstance(VideoDbHelper
                                            .getInstance(contextRef.get()));
                            videoDao.deleteByIdAndPlacement(entity.getId(), slotId);
                        }
                    } else {
                        caches.remove(i);
                        VideoAdDao videoDao = VideoAdDao.getInstance(VideoDbHelper
                                        .getInstance(contextRef.get()));
                        videoDao.deleteByIdAndPlacement(entity.getId(), slotId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clear ad cache.
     */
    private void clearAdCache() {
        // Clears the dispatcher's ad cache for the slot using the current load count.
        UiDispatcher.getInstance().clearAdCache(slotId, loadCount);
    }

    /**
     * On load ad callback.
     * 
     * @param entities
     *            the entities
     */
    private void notifyLoaded(final List<Ad> entities) {
        Logger.info(TAG, "onLoadAdCallback");
        // With no listener set, the loaded ads are dropped silently.
        if (listener != null) {
            listener.onAdLoaded(entities);
        }
    }

    /**
     * On load ad error callback.
     * 
     * @param e
     *            the e
     */
    private void notifyError(AdError e) {
        // The error is logged and delivered only when a listener is set.
        if (listener != null) {
            Logger.info(TAG, "onLoadErrorCallback");
            listener.onLoadError(e);
        }
    }

    /**
     * Turns a campaign response into at most maxAds ads that are not installed, records them for
     * exclusion, advances the offset and downloads the first one. On no fill it resets the offset
     * and reports through onFailed.
     */
    final class CampaignLoadCallback implements AdRequest.Callback {

        @Override
        public void onSuccess(CampaignResponse response) {
            try {
                Logger.info(TAG, "load campaign onSuccess");
                // A null response is no fill, as onFailed reports it.
                if (response == null) {
                    onFailed("result is null");
                    return;
                }
                List<Ad> results = response.getAds();
                Context context = contextRef.get();
                // temp collects candidate ads that are not installed, in response order, up to
                // maxAds.
                List<AdInfo> temp = new ArrayList<AdInfo>();
                List<AdInfo> filteredResults = null;
                if (results != null && results.size() > 0) {
                    boolean appInstalled = false;
                    for (int i = 0; i < results.size(); i++) {
                        Ad result = results.get(i);
                        // Each Ad must be an AdInfo; any other type throws and the load ends with
                        // code 3.
                        AdInfo ad = ((AdInfo) result);
                        ad.setAdMode(adMode);
                        // Ratings below 3 are shown as 4 or 5, chosen by the parity of the id.
                        if (ad.getRating() < 3) {
                            // A non-numeric id throws here and the load ends with code 3. For
                            // example, a rating of 2 with id "17" becomes 5.
                            long id = Long.parseLong(ad.getId());
                            if (id % 2 == 0) {
                                ad.setRating(4f);
                            } else {
                                ad.setRating(5f);
                            }
                        }
                        // An installed app is recorded and skipped only while an install callback
                        // is registered; with no callback it is still dropped, just not recorded.
                        // Uninstalled ads are kept until temp holds maxAds, so installed ads near
                        // the front leave their places to the ads after them.
                        if (UiDispatcher.isAppInstalled(result.getPackageName())) {
                            if (UiDispatcher.getInstallCallback() != null) {
                                UiDispatcher.addInstalledRecord(new InstalledAppRecord(result.getId(), result
                                                .getPackageName(), System.currentTimeMillis()));
                                appInstalled = true;
                                continue;
                            }
                        } else if (temp.size() < maxAds) {
                            temp.add(ad);
                        }
                    }
                    // The recorded installs are flushed once after the loop, not once per ad.
                    if (appInstalled) {
                        UiDispatcher.getInstance().flushInstalledRecords();
                    }
                    if (temp.size() > 0) {
                        filteredResults = new ArrayList<AdInfo>();
                        if (context != null) {
                            final RecordHandler rcdHandler = RecordHandler
                                            .getInstance(DbHelper.getInstance(context));
                            // Expired records are removed before the existence checks, so an ad
                            // whose record expired gets a new one.
                            rcdHandler.removeExpired();
                            for (int i = 0; i < temp.size(); i++) {
                                AdInfo entity = temp.get(i);
                                // Ads with status 99 are not kept. Each kept ad gets an unread
                                // record with status 0, so later requests exclude it.
                                if (i < maxAds && entity.getStatus() != 99) {
                                    filteredResults.add(entity);
                                    if (!rcdHandler.exists(entity.getId(), slotId)) {
                                        AdRecord record = new AdRecord();
                                        record.setId(entity.getId());
                                        record.setCampaignType(entity.getCampaignType());
                                        record.markUnread();
                                        record.setStatus(0);
                                        record.setTime(System.currentTimeMillis());
                                        rcdHandler.insert(record, slotId);
                                    }
                                }
                            }
                        }
                    }
                    if (filteredResults != null && filteredResults.size() > 0) {
                        // For example, an offset of 3 with one kept ad becomes 4 and is saved for
                        // the next load.
                        offset = offset + filteredResults.size();
                        PrefUtils.putInt(contextRef.get(), Constants.SP_NAME, "offset_"
                                        + slotId, offset);
                    } else {
                        // With nothing kept the offset returns to 0, so the next load starts at
                        // the first page.
                        offset = 0;
                        PrefUtils.putInt(contextRef.get(), Constants.SP_NAME, "offset_"
                                        + slotId, offset);
                    }
                    if (filteredResults != null && filteredResults.size() > 0) {
                        // Only the first kept ad is downloaded; notifyLoaded runs after its
                        // download succeeds.
                        final AdInfo ad = filteredResults.get(0);
                        downloadVideo(ad);
                    } else {
                        // Code 4 also covers the cases where every candidate had status 99 or the
                        // context was gone, not only installed apps.
                        VideoAdError e = new VideoAdError();
                        e.setMessage("APP INSTALLED");
                        e.setCode(4);
                        notifyError(e);
                    }
                } else {
                    // An empty ad list resets the offset and is no fill, as onFailed reports it.
                    offset = 0;
                    PrefUtils.putInt(contextRef.get(), Constants.SP_NAME, "offset_" + slotId,
                                    offset);
                    onFailed("result is null");
                    return;
                }
            } catch (Exception e) {
                // Any exception while processing the response ends the load with code 3.
                AdError apiError = new AdError();
                apiError.setCode(3);
                apiError.setMessage("SERVER ERROR");
                notifyError(apiError);
            }
        }

        @Override
        public void onFailed(String reason) {
            Logger.info(TAG, "load campaign onFailed");
            // The offset is reset before the network check, so it is cleared even when the device
            // is offline.
            offset = 0;
            PrefUtils.putInt(contextRef.get(), Constants.SP_NAME, "offset_" + slotId,
                            offset);
            // When offline, code 2 has already been reported by checkNetwork and nothing more is
            // sent.
            if (!checkNetwork(contextRef.get())) {
                return;
            }
            VideoAdError e = new VideoAdError();
            // The "result is null" reason that onSuccess passes maps to code 7; every other reason
            // maps to code 3.
            if ("result is null".equals(reason)) {
                e.setCode(7);
                e.setMessage("NO ADS FILLED");
            } else {
                e.setCode(3);
                e.setMessage("SERVER ERROR");
            }
            notifyError(e);
        }
    }

    /**
     * Runs through TaskRunner before the campaign request is built. It removes expired tokens,
     * reads the slot's token and stores it in pendingTokens under the load's UUID, where the
     * FINISHED handler in requestCampaigns picks it up.
     */
    final class TokenFetchTask extends Task {

        private UUID requestId;
        private Context context;

        public TokenFetchTask(UUID requestId, Context context) {
            this.requestId = requestId;
            this.context = context;
        }

        @Override
        public void runTask() {
            try {
                if (context != null) {
                    // Shares one DbHelper across the loader's tasks once it has been obtained.
                    if (dbHelper == null) {
                        dbHelper = DbHelper.getInstance(context);
                    }
                    TokenHandler tokenHandler = TokenHandler.getInstance(dbHelper);
                    tokenHandler.removeExpired();
                    String token = tokenHandler.getToken(slotId);
                    if (pendingTokens != null) {
                        // The token is stored even when it is null, so the request then receives a
                        // null token.
                        pendingTokens.put(requestId, token);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onRelease() {

        }
    }
}
