/*
 * Base class for the Robolectric tests. Before each test it clears the static instance fields of
 * the SDK's singletons, starts a local AdServer and initialises UiDispatcher against that server's
 * URL; after each test it stops the server. idleUntil() is the shared wait: it advances the main
 * looper in fake time while real time passes for background threads. load() builds a loader for a
 * slot and waits with idleUntil() until the loader reports ads or an error.
 */
package com.jalsaro.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fhcore.common.core.Constants;
import com.fhcore.common.core.UiDispatcher;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;
import com.jalsaro.core.api.AdListener;
import com.jalsaro.video.cache.VideoAdLoader;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * Starts the stand-in ad server and the SDK for each test, as a host app does, and drops the
 * singletons a previous test left in this sandbox.
 */
public abstract class SdkTestSupport {

    protected Application app;
    protected AdServer server;

    @Before
    public void startSdk() throws Exception {
        // Each named class must have a static field called instance. Setting it to null makes the
        // next getInstance() build a fresh object bound to the current test's application.
        for (String name : new String[] { "com.jalsaro.video.cache2.VideoDbHelper", "com.jalsaro.video.cache2.VideoAdDao",
                        "com.jalsaro.video.cache2.VideoAdFileDao", "com.fhcore.common.db.DbHelper",
                        "com.fhcore.common.db.RecordHandler", "com.fhcore.common.db.TokenHandler",
                        "com.jalsaro.video.cache.AdManager", "com.fhcore.common.config.SlotConfigManager",
                        "com.fhcore.common.config.AppSettingsManager",
                        "com.jalsaro.video.cache.image.loader.ImageLoader" }) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Cleared so a callback set by an earlier test cannot fire in this one.
        UiDispatcher.setInstallCallback(null);
        app = RuntimeEnvironment.getApplication();
        server = new AdServer(new File("stubs/adserver"), 0);
        // Points the SDK at the local server, so every request the tests inspect reaches it.
        UiDispatcher.init(app, "app_test", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets time pass on the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, so a condition that never holds fails after about ten
        // real seconds.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round advances the main looper by 50 ms of fake time, then sleeps 5 ms so
            // background threads and the server can make real progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    protected void setSlotConfig(String slotId, String json) {
        // commit() writes synchronously, so the slot config is in place before the next load reads
        // it.
        app.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit()
                        .putString("slot_94_" + slotId, json).commit();
    }

    /** What one load ended in. */
    public static final class LoadResult implements AdListener {
        /**
         * Volatile, so a result set from a callback is visible to the thread that polls it in
         * idleUntil().
         */
        public volatile List<Ad> ads;
        public volatile AdError error;

        @Override
        public void onAdLoaded(List<Ad> ads) {
            this.ads = ads;
        }

        @Override
        public void onLoadError(AdError error) {
            this.error = error;
        }
    }

    protected LoadResult load(String slotId) throws Exception {
        final LoadResult result = new LoadResult();
        VideoAdLoader loader = new VideoAdLoader(app, slotId);
        loader.setListener(result);
        loader.loadAds();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either outcome ends the wait.
                return result.ads != null || result.error != null;
            }
        });
        return result;
    }
}
