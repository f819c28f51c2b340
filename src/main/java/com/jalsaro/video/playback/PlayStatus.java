package com.jalsaro.video.playback;

import com.jalsaro.video.api.VideoAdResult;

/**
 * 播放状态.
 */
public final class PlayStatus extends VideoAdResult {
    /**
     * 前端主动关闭广告的提示.
     */
    public static final String CLOSED_BY_USER = "closed by user";

    /**
     * 自动播放：true(是)；false(否).
     */
    public boolean autoPlay = true;

    /**
     * 当前状态.
     */
    public int state = 0;

    /**
     * 错误状态码.
     */
    public int errorCode = Status.STATUS_IDLE;

    /**
     * 消息.
     */
    public String message = "";

    /**
     * 是否完成播放过程.
     */
    public boolean completed = false;

    /**
     * 当前播放视频时间（单位：毫秒）.
     */
    public long position = 0;


    /**
     * 状态值定义.
     */
    public static final class Status {
        /**
         * 未初始化.
         */
        public static int STATUS_IDLE = 0;
        /**
         * 播放状态.
         */
        public static int STATUS_PLAYING = 1;
        /**
         * 暂停状态.
         */
        public static int STATUS_PAUSED = 2;
        /**
         * 未知状态.
         */
        public static int STATUS_UNKNOWN = -1;
    }
}
