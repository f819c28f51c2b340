/*
 * Shows an ad's icon, title and call-to-action button over a translucent black background.
 * initData fills the views from an AdInfo and styles the button from VideoConfig, and a tap on the
 * button forwards onAdClicked to the PlayerListener. clickStart and clickEnd bracket the handling
 * of that tap: clickStart disables the button and shows a spinning LoadingView, and clickEnd
 * restores the button and hides the whole view.
 */
package com.jalsaro.video.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fhcore.common.entity.AdInfo;
import com.fhcore.common.utils.ResourceHelper;
import com.jalsaro.video.api.VideoConfig;
import com.jalsaro.video.cache.image.loader.ImageLoadCallback;
import com.jalsaro.video.cache.image.loader.ImageLoader;
import com.jalsaro.video.playback.PlayerListener;

/**
 *    封装CTA自定义布局
 */
public class PlayingCTAView extends LinearLayout {

    private AdInfo adInfo;
    VideoConfig config;
    RecycleImageView iconView;
    TextView titleView;
    TextView ctaView;
    LoadingView loadingView;

    public PlayingCTAView(Context context){
        super(context);
        initViews();
    }



    /**
     * Inflates the layout into this view itself and looks up its children by resource name.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_cta_view", "layout"), this);
        iconView = (RecycleImageView) findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_cta_app_icon", "id"));
        titleView = (TextView) findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_cta_app_name", "id"));
        ctaView = (TextView) findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_cta_download", "id"));
        loadingView = (LoadingView) findViewById(ResourceHelper.getIdentifier(getContext(), "jalsaro_video_cta_loading_view", "id"));
        setBackgroundColor(0x99000000);
        //拦截点击，不向下层传递
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * A null adInfo stores the config but leaves every view untouched. ctaView is used for styling
     * without a null check, so the layout must contain it.
     */
    public void initData(AdInfo adInfo, final VideoConfig config, final PlayerListener listener){
        this.adInfo = adInfo;
        this.config = config;
        if(this.adInfo == null)
            return;
        if (iconView != null) {
            // The icon URL is stored as the view's tag so a late image load can tell whether it
            // still matches the ad being shown. The old image is cleared and a placeholder colour
            // is set until the load finishes.
            iconView.setTag(this.adInfo.getIconUrl());
            iconView.setImageDrawable(null);
            iconView.setBackgroundColor(getResources().getColor(ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_icon_bg", "color")));
            ImageLoadCallback loadCallback = new ImageLoadCallback() {
                @Override
                public void onSuccessLoad(Bitmap bitmap, String url) {
                    try {
                        // A bitmap for a URL that no longer matches the tag is ignored, as happens
                        // when initData runs again before an earlier load returns.
                        if (iconView.getTag().equals(url)) {
                            if (bitmap != null&& ! bitmap.isRecycled()){
                                iconView.setImageBitmap(bitmap);
                                // The icon's own bitmap replaces the placeholder background.
                                iconView.setBackgroundColor(getResources().getColor(ResourceHelper.getIdentifier(getContext(),  "jalsaro_videoad_component_transparent", "color")));
                            } else {
                                // A missing or recycled bitmap keeps the placeholder colour.
                                iconView.setBackgroundColor(getResources().getColor(ResourceHelper.getIdentifier(getContext(), "jalsaro_videoad_icon_bg", "color")));
                            }
                        }

                    }catch (Exception e){
                    }
                }
                @Override
                public void onFailedLoad(String url, String failMsg) {
                }
            };
            ImageLoader.with(getContext()).load(this.adInfo.getIconUrl(),loadCallback);
        }

        if (titleView != null)
            titleView.setText(adInfo.getTitle());

        if (ctaView != null) {
            ctaView.setText(adInfo.getCta());
            ctaView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null){
                        listener.onAdClicked();
                    }
                }
            });
        }
        // The config colour is a resource id. A positive id is used as the button colour;
        // otherwise the default colour applies. Both branches round the corners to 20dp.
        if(config != null && config.getButtonBgColor() > 0){
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getContext().getResources().getColor(config.getButtonBgColor()));
            drawable.setCornerRadius(ResourceHelper.dip2px(getContext(), 20F));
            ctaView.setBackgroundDrawable(drawable);
        }else{
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getContext().getResources().getColor(ResourceHelper.getIdentifier(getContext(),  "jalsaro_videoad_button_bg_color", "color")));
            drawable.setCornerRadius(ResourceHelper.dip2px(getContext(), 20F));
            ctaView.setBackgroundDrawable(drawable);
        }

        // The text colour is also a resource id; zero or less keeps the layout's text colour.
        if(config != null && config.getButtonTextColor() > 0) {
           ctaView.setTextColor(getContext().getResources().getColor(config.getButtonTextColor()));
        }
    }

    /**
     * Blocks repeated taps while the click is handled.
     */
    public void clickStart()
    {
        this.ctaView.setClickable(false);
        this.loadingView.startAnimation();
        this.loadingView.setVisibility(VISIBLE);
    }

    /**
     * Re-enables the button, stops the spinner and hides the whole CTA overlay.
     */
    public void clickEnd() {
        this.ctaView.setClickable(true);
        this.loadingView.clearAnimation();
        this.loadingView.setVisibility(GONE);
        setVisibility(GONE);
    }
}
