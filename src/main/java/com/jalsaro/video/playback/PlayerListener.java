package com.jalsaro.video.playback;

/**
 * 广告播放控制器回调接口.
 */
public interface PlayerListener {
    /**
     * 初始化回调.
     *
     * @param isSuccess true表示初始化成功, 否则失败
     */
    void onInitCallBack(boolean isSuccess);

    /**
     * 播放开始时回调.
     *
     * @param errorCode 错误码
     */
    void onPlayStarted(int errorCode);

    /**
     * 播放完成时回调.
     */
    void onPlayCompleted();

    /**
     * 播放过程中发生错误回调.
     * @param errMessage 错误信息
     */
    void onPlayError(String errMessage);

    /**
     * 关闭广告页面.
     */
    void closeADView();

    /**
     * 广告点击回调.
     */
    void onAdClicked();

    /**
     * 播放进度更新回调.
     *
     * @param currentPosition 当前播放时间
     * @param totalDuration   总时间
     */
    void onPlayProgress(int currentPosition, int totalDuration);

    /**
     * 视频缓冲开始时回调.
     * @param extra 额外信息
     */
    void onBufferingStart(String extra);

    /**
     * 视频缓冲结束时回调.
     */
    void onBufferingEnd();

    /**
     * 设置数据源出错时回调.
     *
     * @param errorMessage  异常信息
     */
    void onPlaySetDataSourceError(String errorMessage);

    /**
     * 视频开始重播回调.
     *
     * @param currentPosition 当前播放时间
     * @param totalDuration   总时间
     */
    void onPlayRestart(int currentPosition, int totalDuration);

    /**
     * 视频暂停回调.
     *
     * @param currentPosition 当前播放时间
     */
    void onPlayPause(int currentPosition);

    /**
     * 视频恢复播放回调.
     *
     * @param currentPosition 当前播放时间
     */
    void onPlayResume(int currentPosition);

    /**
     * 静音按钮事件回调.
     *
     * @param isSilent 是否静音.
     */
    void onSoundStat(boolean isSilent);

    /**
     * 关闭播放页面的回调.
     */
    void onPlayClose();
    
}
