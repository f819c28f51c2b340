/*
 * Runs DownloadTask synchronously on the test thread and records each callback as text in one
 * string. Comparing the whole string checks both the outcome and that it arrived exactly once.
 */
package com.jalsaro.video.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every callback appends a line ending in ";", so an extra or repeated callback shows up in
     * the comparison.
     */
    private final StringBuilder outcome = new StringBuilder();

    private DownloadTask task(String url, String path) {
        DownloadTask task = new DownloadTask(url, path);
        task.setCallback(new DownloadTask.Callback() {
            @Override
            public void onSuccess(String filePath, boolean outCache) {
                outcome.append("success ").append(filePath).append(" ").append(outCache).append(";");
            }

            @Override
            public void onFailed(String reason) {
                outcome.append("failed ").append(reason).append(";");
            }
        });
        return task;
    }

    @Test
    public void aVideoAlreadyOnDiskIsReportedFromTheCacheWithoutARequest() throws Exception {
        File video = folder.newFile("video");
        // The file already exists, so the task reports success from the cache with outCache true
        // and never contacts the URL.
        task("http://127.0.0.1:9/never-asked", video.getPath()).run();
        assertEquals("success " + video.getPath() + " true;", outcome.toString());
    }

    @Test
    public void aCancelledDownloadFailsOnceWithTheTimeoutAndLeavesNoFile() throws Exception {
        File video = new File(folder.getRoot(), "video");
        DownloadTask task = task("http://127.0.0.1:9/never-asked", video.getPath());
        // Cancelled before run(): the single callback is a failure with the timeout text, and no
        // file is created.
        task.cancel();
        task.run();
        assertEquals("failed VIDEO DONWLOAD TIME_OUT;", outcome.toString());
        assertTrue(!video.exists());
    }
}
