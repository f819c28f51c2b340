/*
 * Draws like a plain ImageView but swallows any Exception or Error thrown while drawing, so a
 * failed draw leaves the view unpainted instead of crashing.
 */
package com.jalsaro.video.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *  封装ImageView，忽略绘制时抛出的异常和错误
 */
public class RecycleImageView extends ImageView {

    public RecycleImageView(Context context) {
        super(context);
    }

    public RecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    /**
     * Catching Error as well covers failures such as running out of memory while drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        }catch (Exception e){

        }catch (Error e){

        }

    }
}
