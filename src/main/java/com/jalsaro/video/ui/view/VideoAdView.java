/*
 * Builds a full-screen ad by inflating a layout into itself and filling it with one ad's data.
 * initData reruns initView, which reads the current orientation, finds the child views and styles
 * the download button; in portrait it also sizes the banner and lifts the button above the
 * navigation bar. initData then sets the texts, starts image loads guarded by view tags, and wires
 * the clicks. In portrait a loaded banner is shown at screen width with its aspect ratio kept,
 * while in landscape it becomes the background of the base layout. Click, close and button-state
 * changes are posted to a main-looper Handler, so they reach the views and the listener on the UI
 * thread.
 */
package com.jalsaro.video.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fhcore.common.config.SlotConfigManager;
import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.utils.Logger;
import com.fhcore.common.utils.ResourceHelper;
import com.fhcore.common.utils.ScreenUtils;
import com.jalsaro.video.api.VideoConfig;
import com.jalsaro.video.cache.image.loader.ImageLoadCallback;
import com.jalsaro.video.cache.image.loader.ImageLoader;
import com.jalsaro.video.playback.PlayerListener;

public class VideoAdView extends RelativeLayout
{
    private static final String logTag = VideoAdView.class.getSimpleName();
    /**
     * Receives onAdClicked and closeADView. initData replaces it only with a non-null listener, so
     * passing null keeps the earlier one.
     */
    PlayerListener adListener;

    AdInfo adInfo;

    //普通全屏用到的View
    RecycleImageView closeButton;    //右上角关闭按钮
    RecycleImageView bannerImage;    //大图
    RecycleImageView appIcon;        //图标
    TextView appName;      //名称
    AppRatingView appRating;
    TextView appDesc;
    Button downloadButton;
    LoadingView loadingView;
    /**
     * Looked up only in landscape, where the banner callback paints the ad image onto it.
     */
    RelativeLayout adBaseLayout;

    /**
     * Captured by initView from the configuration at that moment. The banner callback reads it
     * later, when the image arrives.
     */
    private boolean isLandscape;

    public VideoAdView(Context context) {
        super(context);
    }

    public VideoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Exceptions from initView are printed and swallowed so initData carries on. View fields may
     * then be null or still point at an earlier layout.
     */
    private void initViewSafely() {
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Can run more than once. Each call inflates a fresh layout, so margins and backgrounds
     * changed here start from the layout file's values, and the previous children are replaced at
     * the end.
     */
    public void initView() {

        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        int layoutID = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_fullscreen", "layout");

        // Inflating with a null parent drops the layout root's own layout params. The addView call
        // below supplies MATCH_PARENT for both sides instead.
        View mView = LayoutInflater.from(getContext()).inflate(layoutID, null);
        if (mView == null) {
            return;
        }
        // Whatever lies behind this view shows through around the inflated layout.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Children are found by name inside the newly inflated tree before it is attached. A name
        // with no match leaves that field null.
        int closeId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_icon_close", "id");
        closeButton = (RecycleImageView) mView.findViewById(closeId);

        int imageId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_app_banner", "id");
        bannerImage = (RecycleImageView) mView.findViewById(imageId);

        int appIconId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_app_icon", "id");
        appIcon = (RecycleImageView) mView.findViewById(appIconId);

        int appNameId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_app_name", "id");
        appName = (TextView) mView.findViewById(appNameId);

        int appRatingId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_app_rating", "id");
        appRating = (AppRatingView) mView.findViewById(appRatingId);

        int descId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_app_desc", "id");
        appDesc = (TextView) mView.findViewById(descId);

        int downloadButtonId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_download", "id");
        downloadButton = (Button) mView.findViewById(downloadButtonId);

        int loadingViewId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_loading_view", "id");
        loadingView = (LoadingView) mView.findViewById(loadingViewId);

        // appRating is used without a check, so a layout without the rating view makes this call
        // throw NullPointerException.
        appRating.setStarNum(5, 12);

        // Portrait: the banner width and the button's bottom margin are set here.
        if (!isLandscape) {

            int btColorId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_button_bg_color", "color");
            int tempColor = getContext().getResources().getColor(btColorId);
            int borderRadius = ResourceHelper.dip2px(getContext(), 20.0F);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(tempColor);
            gradientDrawable.setCornerRadius(borderRadius);
            downloadButton.setBackgroundDrawable(gradientDrawable);

            // 450/640 of the screen width, so 720 px gives 324000 / 640 = 506 px. Once the image
            // arrives in portrait, the callback in initData widens it to the full screen width.
            int bannerW = ScreenUtils.getScreenWidth(getContext()) * 450 / 640;
            RelativeLayout.LayoutParams lp = bannerImage != null ? (LayoutParams) bannerImage.getLayoutParams() : null;
            if (lp != null) {
                lp.width = bannerW;
                bannerImage.setLayoutParams(lp);
            }

            // The bar's height is added to the bottom margin so the button sits above it; a 16 px
            // margin with a 126 px bar becomes 142 px. Each call inflates a fresh layout, so the
            // addition does not pile up across calls.
            int navigationBarHeight = ScreenUtils.getNavigationBarHeight(getContext());
            if (navigationBarHeight > 0) {
                // The cast requires the button's parent to be a RelativeLayout.
                LayoutParams btLp = (LayoutParams) downloadButton.getLayoutParams();
                btLp.bottomMargin += navigationBarHeight;
                downloadButton.setLayoutParams(btLp);
            }
        } else {

            // Landscape: no banner sizing happens, because the image will fill adBaseLayout
            // instead.
            int iconBottomId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_icon_Bottom", "id");
            LinearLayout iconBottom = (LinearLayout) mView.findViewById(iconBottomId);
            if (iconBottom != null && iconBottom.getBackground() != null) {
                // An alpha of 150 out of 255 makes the bottom bar about 59% opaque over the
                // background image. A bar with no background is left as it is.
                iconBottom.getBackground().setAlpha(150);
            }

            int adBaseId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_ad_base", "id");
            adBaseLayout = (RelativeLayout) mView.findViewById(adBaseId);
        }

        // Runs for both orientations, so landscape also gets the default pill. initData may later
        // replace it with the configured color.
        int btColorId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_button_bg_color", "color");
        int tempColor = getContext().getResources().getColor(btColorId);
        int borderRadius = ResourceHelper.dip2px(getContext(), 20.0F);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(tempColor);
        gradientDrawable.setCornerRadius(borderRadius);
        downloadButton.setBackgroundDrawable(gradientDrawable);

        // The layout of an earlier call gives way to this one.
        removeAllViews();
        // The inflated layout fills this view in both directions.
        this.addView(mView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns false for a null ad before any view work. Otherwise it rebuilds the layout, fills it
     * and returns true. slotId selects the per-slot tap switch.
     */
    public boolean initData(AdInfo mAdData, String slotId, final VideoConfig config, PlayerListener mListener) {
        if (null == mAdData) {
            return false;
        }

        // Rebuilding here re-reads the orientation and replaces the views and listeners of any
        // earlier ad.
        initViewSafely();

        if (mListener != null) {
            adListener = mListener;
        }

        adInfo = mAdData;

        if (bannerImage != null) {
            // The tag records which URL the banner now waits for, so a late result for an earlier
            // ad fails the equals check and is dropped.
            bannerImage.setTag(adInfo.getImageUrl());
            bannerImage.setImageDrawable(null);
            int bgId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_icon_bg", "color");
            int bgColor = getResources().getColor(bgId);
            bannerImage.setBackgroundColor(bgColor);
            // Hidden until the image arrives. In portrait the callback shows it; in landscape it
            // stays hidden.
            bannerImage.setVisibility(View.GONE);

            ImageLoadCallback callback = new ImageLoadCallback() {
                @Override
                public void onSuccessLoad(final Bitmap bitmap, final String bigPicUrl) {
                    // Any exception in this callback, such as a null tag reaching equals, is
                    // caught and the rest of the update is skipped.
                    try {
                        String tag = (String) bannerImage.getTag();
                        if (tag.equals(bigPicUrl)) {
                            if (!isLandscape) {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bannerImage.setImageBitmap(bitmap);
                                } else {
                                    int bgId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_icon_bg", "color");
                                    int bgColor = getResources().getColor(bgId);
                                    bannerImage.setBackgroundColor(bgColor);
                                }
                                bannerImage.setVisibility(View.VISIBLE);
                                //大图的宽高
                                int bannerW = bitmap.getWidth();
                                int bannerH = bitmap.getHeight();

                                int scrWidth = ScreenUtils.getScreenWidth(getContext());
                                // Height scales with the screen width to keep the bitmap's aspect
                                // ratio. A 640 x 360 bitmap on a 1080 px screen gives 1080 * 360 /
                                // 640 = 607 px high.
                                int newBannerH = scrWidth * bannerH / bannerW;

                                LayoutParams lp = (LayoutParams) bannerImage.getLayoutParams();
                                if (lp != null) {
                                    lp.width = scrWidth;
                                    lp.height = newBannerH;
                                    bannerImage.setLayoutParams(lp);
                                }
                            } else {
                                // Landscape: the image goes behind the whole ad as adBaseLayout's
                                // background, and a null or recycled bitmap gives the default
                                // button color instead.
                                bannerImage.setVisibility(View.GONE);

                                if (adBaseLayout != null) {
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        adBaseLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                    } else {
                                        int bgId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_button_bg_color_def", "color");
                                        int tempColor = getResources().getColor(bgId);
                                        adBaseLayout.setBackgroundColor(tempColor);
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onFailedLoad(String imageUrl, String message) {
                }
            };
            // onFailedLoad does nothing, so a failed banner load leaves the banner hidden.
            ImageLoader.with(getContext()).load(adInfo.getImageUrl(), callback);
        }

        if (appIcon != null) {
            // Same tag check as the banner, so a stale icon result is dropped.
            appIcon.setTag(adInfo.getIconUrl());
            appIcon.setImageDrawable(null);

            int bgId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_icon_bg", "color");
            int bgColor = getResources().getColor(bgId);
            appIcon.setBackgroundColor(bgColor);

            ImageLoadCallback callback = new ImageLoadCallback() {
                @Override
                public void onSuccessLoad(final Bitmap bitmap, final String bigPicUrl) {
                    try {
                        String tag = (String) appIcon.getTag();
                        if (tag.equals(bigPicUrl)) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                appIcon.setImageBitmap(bitmap);
                                // The icon's own bitmap replaces the placeholder background.
                                int bgId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_component_transparent", "color");
                                int tempColor = getResources().getColor(bgId);
                                appIcon.setBackgroundColor(tempColor);
                            } else {
                                int bgId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_icon_bg", "color");
                                int tempColor = getResources().getColor(bgId);
                                appIcon.setBackgroundColor(tempColor);
                            }
                        }

                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailedLoad(String imageUrl, String message) {
                }
            };
            // A failed icon load keeps the placeholder background color.
            ImageLoader.with(getContext()).load(adInfo.getIconUrl(), callback);
        }

        // These views are used without null checks, so initView must have found them. The int cast
        // on the rating drops any fraction, so 4.7 shows as 4 stars.
        appName.setText(adInfo.getTitle());
        appRating.setRating((int) adInfo.getRating());
        appDesc.setText(adInfo.getBody());
        downloadButton.setText(adInfo.getCta());

        // Config colors are resource ids. A value of 0 or less keeps the default pill; otherwise
        // the same 20 dp pill is rebuilt in the configured color.
        if (config != null && config.getButtonBgColor() > 0) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            int color = getContext().getResources().getColor(config.getButtonBgColor());
            gradientDrawable.setColor(color);
            gradientDrawable.setCornerRadius(ResourceHelper.dip2px(getContext(), 20.0F));
            downloadButton.setBackgroundDrawable(gradientDrawable);
        }

        // A text color id of 0 or less keeps the button's text color from the layout.
        if (config != null && config.getButtonTextColor() > 0) {
            int color = getContext().getResources().getColor(config.getButtonTextColor());
            downloadButton.setTextColor(color);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.info(logTag, "click close view !");
                    closeADView();
                }
            });
        }

        // The download button reports an ad click regardless of the slot switch below.
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickADView();
            }
        });

        // A nonzero switch status for this slot makes a tap anywhere on the view count as an ad
        // click.
        int viewStatus = SlotConfigManager.getInstance(getContext()).getConfig(slotId, 94).getStatus();
        if (viewStatus != 0) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickADView();
                }
            });
        }
        Logger.info(logTag, "show video view success!!");
        return true;
    }

    /**
     * Tied to the main looper so posted work touches views on the UI thread. handleMessage only
     * defers to the base class, because the handler is used just for post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };

    /**
     * Blocks repeat taps on the download button and shows the loading view with its animation
     * started, until endClickButton posts the reverse.
     */
    public void startClickButton() {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadButton.setClickable(false);
                    loadingView.startAnimation();
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Re-enables the button and hides the loading view after clearing its animation. Posting keeps
     * the order of calls made from other threads.
     */
    public void endClickButton() {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadButton.setClickable(true);
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * adListener is checked before posting to skip needless work, and again inside the runnable,
     * because the field is read anew when the runnable runs.
     */
    public void closeADView() {
        Logger.info(logTag, "closeADView ...");
        if (adListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.closeADView();
                    }
                }
            });
        }
    }

    /**
     * The download button and, when the slot switch is on, the whole view end here. The listener
     * call is posted to the main thread with the same double null check as closeADView.
     */
    public void clickADView() {
        Logger.info(logTag, "clickADView ...");
        if (adListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onAdClicked();
                    }
                }
            });
        }
    }
}
