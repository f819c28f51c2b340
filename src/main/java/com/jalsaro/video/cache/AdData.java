package com.jalsaro.video.cache;

import com.fhcore.common.core.UiDispatcher;
import com.jalsaro.video.api.VideoAdListener;
import com.jalsaro.video.api.VideoConfig;
import com.jalsaro.video.cache.model.CachedAdFile;
import com.jalsaro.video.cache2.VideoAdFileDao;
import com.jalsaro.video.cache2.VideoDbHelper;

import java.io.File;

/**
 * What the host hands over to show a slot's ad: the slot, how to show it, who hears of it and the
 * parameters of its server-to-server reward request.
 */
public class AdData {

    private final String slotId;
    private final VideoConfig config;
    private final VideoAdListener listener;
    private final String s2sParams;

    public AdData(String slotId, VideoConfig config, VideoAdListener listener, String s2sParams) {
        this.slotId = slotId;
        this.config = config;
        this.listener = listener;
        this.s2sParams = s2sParams;
    }

    public String getSlotId() {
        return slotId;
    }

    public VideoConfig getConfig() {
        return config;
    }

    public VideoAdListener getListener() {
        return listener;
    }

    public String getS2SParams() {
        return s2sParams;
    }

    /**
     * The package's video failed to play: its file and file row are dropped, so a later load
     * downloads it again.
     */
    public void reportFailed(String packageName) {
        VideoAdFileDao dao = VideoAdFileDao.getInstance(VideoDbHelper.getInstance(UiDispatcher.getInstance().getContext()));
        CachedAdFile file = dao.queryByPackageName(packageName);
        if (file != null && file.getFilePath() != null) {
            new File(file.getFilePath()).delete();
        }
        dao.deleteByPackageNames(packageName);
    }
}
