package com.fhcore.common.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.fhcore.common.model.InstalledAppRecord;
import com.jalsaro.core.api.Ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's start and its shared state: the application context, the app id and the server
 * address the host gives to {@link #init}, and a main-thread handler.
 */
public final class UiDispatcher {

    /** Told of the installed apps found in a campaign response. */
    public interface InstallCallback {
        void onAppsInstalled(List<InstalledAppRecord> records);
    }

    private static UiDispatcher instance;
    private static InstallCallback installCallback;
    private static final List<InstalledAppRecord> installedRecords = new ArrayList<InstalledAppRecord>();

    private final Context context;
    private final String appId;
    private final String serverUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The ads of each slot's last campaign response. */
    private final Map<String, List<Ad>> adCache = new HashMap<String, List<Ad>>();

    private UiDispatcher(Context context, String appId, String serverUrl) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /**
     * Starts the SDK. Until then getInstance returns null and a load ends in code 999.
     *
     * @param serverUrl the ad server's address, such as http://127.0.0.1:8080
     */
    public static synchronized void init(Context context, String appId, String serverUrl) {
        instance = new UiDispatcher(context, appId, serverUrl);
    }

    public static UiDispatcher getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public synchronized void cacheAds(String slotId, List<Ad> ads) {
        adCache.put(slotId, ads);
    }

    /** Drops the slot's ads of the last response, whatever the ad type asked for. */
    public synchronized void clearAdCache(String slotId, int adType) {
        adCache.remove(slotId);
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            instance.context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static synchronized InstallCallback getInstallCallback() {
        return installCallback;
    }

    public static synchronized void setInstallCallback(InstallCallback callback) {
        installCallback = callback;
    }

    public static synchronized void addInstalledRecord(InstalledAppRecord record) {
        installedRecords.add(record);
    }

    /** Hands the installed apps gathered so far to the install callback. */
    public void flushInstalledRecords() {
        List<InstalledAppRecord> records;
        InstallCallback callback;
        synchronized (UiDispatcher.class) {
            records = new ArrayList<InstalledAppRecord>(installedRecords);
            installedRecords.clear();
            callback = installCallback;
        }
        if (callback != null && !records.isEmpty()) {
            callback.onAppsInstalled(records);
        }
    }
}
