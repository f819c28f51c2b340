package com.jalsaro.video.api;

/**
 * How the host wants the ad shown. Orientation: 1 portrait, 2 landscape, anything else free. The
 * button colours are colour resource ids; 0 leaves the default colours.
 */
public class VideoConfig {

    private final int mOrientation;
    private final boolean silent;
    private final int buttonBgColor;
    private final int buttonTextColor;

    public VideoConfig(int orientation, boolean silent, int buttonBgColor, int buttonTextColor) {
        this.mOrientation = orientation;
        this.silent = silent;
        this.buttonBgColor = buttonBgColor;
        this.buttonTextColor = buttonTextColor;
    }

    public int getmOrientation() {
        return mOrientation;
    }

    public boolean isSilent() {
        return silent;
    }

    public int getButtonBgColor() {
        return buttonBgColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }
}
