/*
 * Fills a caller-supplied ad layout with one ad's banner, icon, title, rating, description and
 * call-to-action text, and turns taps on it into listener calls. initView looks up the child views
 * inside the given view and styles the download button and the banner width. initData then fills
 * those views, starts image loads whose callbacks use each view's tag to ignore stale results, and
 * wires the click handlers. Click, close and button-state changes are posted to a Handler on the
 * main looper, so callers on any thread reach the views and the listener on the UI thread.
 */
package com.jalsaro.video.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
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

public class VideoAdDialogView extends RelativeLayout
{
    private static final String logTag = VideoAdDialogView.class.getSimpleName();
    /**
     * Receives onAdClicked and closeADView. initData replaces it only with a non-null listener, so
     * passing null keeps the earlier one.
     */
    PlayerListener adListener;

    /**
     * The ad last passed to initData, read for the image URLs and the texts.
     */
    AdInfo adInfo;

    RecycleImageView closeButton;    //右上角关闭按钮
    RecycleImageView bannerImage;    //大图
    RecycleImageView appIcon;        //图标
    TextView appName;      //名称
    AppRatingView appRating;
    TextView appDesc;
    Button downloadButton;
    RelativeLayout contentView;
    RelativeLayout adBaseLayout; //横屏时以大图作为背景的容器
    LoadingView loadingView;

    LinearLayout bottomLayout; //底部图标信息的容器
    RelativeLayout  rootLayout; //大图为空时背景点击控件

    /**
     * Read by the banner callback to choose between showing the bitmap in bannerImage and painting
     * it as the adBaseLayout background.
     */
    private boolean isLandscape;

    public VideoAdDialogView(Context context) {
        super(context);
    }

    public VideoAdDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * initData hides bannerImage, so this is what brings the banner back. The close button is
     * shown with it, and either view may be absent.
     */
    public void showBigPic() {
        if (bannerImage != null) {
            bannerImage.setVisibility(View.VISIBLE);
        }
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE also frees the close button's space in the layout, unlike INVISIBLE.
     */
    public void setGoneClose() {
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before initData, which uses appRating, appName, appDesc and downloadButton without
     * null checks. Every child, rootLayout too, is looked up on mView.
     */
    public void initView(View mView) {

        // Children are found by resource name at runtime, so the view passed in must use these id
        // names. A name with no match leaves its field null, which later code tolerates for the
        // banner, icon, close button, bottom layout and content view.
        int layoutId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_layout", "id");
        rootLayout = (RelativeLayout) mView.findViewById(layoutId);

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

        int bottomLayoutId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_icon_Bottom", "id");
        bottomLayout = (LinearLayout) mView.findViewById(bottomLayoutId);

        int contentViewId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_content_view", "id");
        contentView = (RelativeLayout) mView.findViewById(contentViewId);

        int loadingViewId = ResourceHelper.getIdentifier(getContext(), "jalsaro_video_loading_view", "id");
        loadingView = (LoadingView) mView.findViewById(loadingViewId);

        // appRating is used without a check here, so a layout without the rating view makes this
        // call throw NullPointerException.
        appRating.setStarNum(5, 12);

        // The default download button is a pill: the color resource fills a GradientDrawable whose
        // 20 dp corner radius is converted to pixels. initData may swap in a configured color.
        int btColorId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_button_bg_color", "color");
        int tempColor = getContext().getResources().getColor(btColorId);
        int borderRadius = ResourceHelper.dip2px(getContext(), 20.0F);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(tempColor);
        gradientDrawable.setCornerRadius(borderRadius);
        downloadButton.setBackgroundDrawable(gradientDrawable);

        // The banner gets 450/640 of the screen width, multiplied before dividing so integer math
        // loses only the final fraction. A 1080 px screen gives 486000 / 640 = 759 px.
        int bannerW = ScreenUtils.getScreenWidth(getContext()) * 450 / 640;
        // The cast requires bannerImage's parent to be a RelativeLayout. With no banner the resize
        // is skipped.
        RelativeLayout.LayoutParams lp = bannerImage != null ? (LayoutParams) bannerImage.getLayoutParams() : null;
        if (lp != null) {
            lp.width = bannerW;
            bannerImage.setLayoutParams(lp);
        }
    }

    /**
     * Returns false only when mAdData is null, leaving every view untouched, and otherwise returns
     * true. width sizes the bottom or content container and, together with height, the banner once
     * its image arrives. slotId selects the per-slot tap switch.
     */
    public boolean initData(final AdInfo mAdData, String slotId, final VideoConfig config, int width, int height, PlayerListener mListener) {
        Logger.debug(logTag, "initData........");

        if (null == mAdData) {
            return false;
        }

        if (mListener != null) {
            adListener = mListener;
        }

        adInfo = mAdData;

        // Only one container takes the width: bottomLayout when present, else contentView.
        if (bottomLayout != null) {
            ViewGroup.LayoutParams lp = bottomLayout.getLayoutParams();
            lp.width = width;
            bottomLayout.setLayoutParams(lp);
        }
        else {
            if (contentView != null) {
                ViewGroup.LayoutParams lp = contentView.getLayoutParams();
                lp.width = width;
                contentView.setLayoutParams(lp);
            }
        }

        if (bannerImage != null) {
            // The tag records which URL this view now waits for. A late result for an earlier ad
            // then fails the equals check in the callback and is dropped.
            bannerImage.setTag(adInfo.getImageUrl());
            bannerImage.setImageDrawable(null);
            int bgId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_icon_bg", "color");
            int bgColor = getResources().getColor(bgId);
            bannerImage.setBackgroundColor(bgColor);
            // The banner stays hidden after its image loads; only showBigPic makes it visible.
            bannerImage.setVisibility(View.GONE);

            ImageLoadCallback callback = new ImageLoadCallback() {
                @Override
                public void onSuccessLoad(final Bitmap bitmap, final String bigPicUrl) {
                    // Any exception here, such as a null tag reaching equals, is caught and the
                    // update is skipped.
                    try {
                        String tag = (String) bannerImage.getTag();
                        if (tag.equals(bigPicUrl)) {
                            if (!isLandscape) {
                                // A recycled bitmap can't be drawn, so it falls back to the
                                // placeholder color just as a null one does.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bannerImage.setImageBitmap(bitmap);
                                }
                                else {
                                    int bgId = ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_icon_bg", "color");
                                    int bgColor = getResources().getColor(bgId);
                                    bannerImage.setBackgroundColor(bgColor);
                                }
                            } else {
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

                            // The banner is resized to the width and height passed to initData,
                            // not to the bitmap's own size.
                            LayoutParams lp = (LayoutParams) bannerImage.getLayoutParams();
                            if (lp != null) {
                                lp.width = width;
                                lp.height = height;
                                bannerImage.setLayoutParams(lp);
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onFailedLoad(String imageUrl, String message) {
                }
            };

            // The result arrives through the callback. onFailedLoad does nothing, so a failed load
            // leaves the placeholder color in place.
            ImageLoader.with(getContext()).load(adInfo.getImageUrl(), callback);

            bannerImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickADView();
                }
            });
        }
        else {
            // With no banner, the whole rootLayout counts as the ad area, so rootLayout must then
            // have been found by initView.
            rootLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickADView();
                }
            });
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
            ImageLoader.with(getContext()).load(adInfo.getIconUrl(), callback);
            appIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickADView();
                }
            });
        }

        // The int cast on the rating drops any fractional part, so 4.7 shows as 4 stars.
        appName.setText(adInfo.getTitle());
        appRating.setRating((int) adInfo.getRating());
        appDesc.setText(adInfo.getBody());
        downloadButton.setText(adInfo.getCta());

        // Config colors are resource ids. A value of 0 or less keeps the default pill from
        // initView; otherwise the same 20 dp pill is rebuilt in the configured color.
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

        // When this slot's switch status is nonzero, a tap anywhere on the view counts as an ad
        // click, not only taps on the button or icon.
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
     * Blocks repeat taps on the download button and shows the loading view until endClickButton
     * posts the reverse. This variant clears any animation rather than starting one.
     */
    public void startClickButton() {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadButton.setClickable(false);
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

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
     * Every ad click target wired in initData ends here. The listener call is posted to the main
     * thread with the same double null check as closeADView.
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
