package com.jalsaro.video.playback;

/**
 * 播放器错误消息定义.
 */
public final class PlayerErrorMessages {
	/**
	 * 播放地址为空.
	 */
	public static final String PLAY_URL_NULL = "Play url is null";

	/**
	 * 视频不存在.
	 */
	public static final String VIDEO_NOT_EXISTS = "Video not exists";

	/**
	 * 播放器初始化错误.
	 */
	public static final String MEDIAPLAYER_INIT_ERROR = "MediaPlayer init error";

	/**
	 * 播放器无法播放.
	 */
	public static final String MEDIAPLAYER_CANNOT_PLAY = "Mediaplayer cannot play";

	/**
	 * 播放器准备超时.
	 */
	public static final String MEDIAPLAYER_PREPARE_TIMEOUT = "Mediaplayer prepare timeout";

	/**
	 * 未知错误.
	 */
	public static final String UNKNOWN_ERROR = "Unknow error";

	/**
	 * 视频签名错误.
	 */
	public static final String VIDEO_SIGN_ERROR = "Video sign error";

	/**
	 * 非法的视频地址.
	 */
	public static final String ILLEGAL_VIDEO_ADDRESS = "Illegal video address";

	/**
	 * 广告信息为空导致的播放器初始化错误.
	 */
	public static final String MEDIAPLAYER_INIT_ERROR_AD_NULL = "MediaPlayer init error by AD info is null";

}
