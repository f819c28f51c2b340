/*
 * An ImageView that shows either a lit star or a gray star drawable, picked in setState by looking
 * up the drawable by resource name.
 */
package com.jalsaro.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fhcore.common.utils.ResourceHelper;

public class StarLevelView extends ImageView {

    /**
     * Set by every constructor and used for the drawable lookups. The chained constructors assign
     * the same value more than once.
     */
    Context context;

    public StarLevelView(Context context) {
        this(context, null);
        this.context = context;

    }

    public StarLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public StarLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /***
     * 设置星级显示
     *
     * @param state
     * true 选中
     * false 默认
     */
    public void setState(boolean state) {
        if (state) {
            this.setImageResource( ResourceHelper.getIdentifier(context, "jalsaro_video_star", "drawable"));
        } else {
            this.setImageResource(ResourceHelper.getIdentifier(context, "jalsaro_video_star_gray", "drawable"));
        }
    }


}
