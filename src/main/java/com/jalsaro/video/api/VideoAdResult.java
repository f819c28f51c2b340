package com.jalsaro.video.api;

/**
 * How the playback of a video ad ended.
 */
public class VideoAdResult {

    public enum PLAYSTATUS {
        PLAYING, PLAYED, PLAYFAILED_FILE_ERROR, PLAYFAILED_FILE_NOT_EXSITS
    }

    public PLAYSTATUS playStatus;

    public boolean isClosedByUser = false;
}
