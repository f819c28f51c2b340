/*
 * Shows a horizontal row of star images, each a StarLevelView, and lights the first N of them. One
 * of the two setStarNum overloads must run first: it rebuilds the row and fills the stars list,
 * which setRating then walks by index to switch each star to its lit or gray image.
 */
package com.jalsaro.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fhcore.common.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 *  星级评分RatingBar
 */

public class AppRatingView extends LinearLayout {
    /**
     * Kept from the constructor and used for the dp-to-pixel conversions when the stars are built.
     */
    private Context context;
    private List<StarLevelView> stars;


    public AppRatingView(Context context) {
        super(context);
        this.context = context;
    }

    public AppRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AppRatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Builds a row of number stars, each 12dp square with a 2dp gap on its right; zero or a
     * negative number leaves the row empty.
     */
    public void setStarNum(int number) {
        if (null == stars) {
            stars = new ArrayList<StarLevelView>();
        }
        // Clearing both the list and the child views keeps them index-aligned, so a repeated call
        // replaces the stars instead of appending to them.
        stars.clear();
        removeAllViews();
        setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < number; i++) {
            StarLevelView starLevelView = new StarLevelView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ResourceHelper.dip2px(this.context, 12), ResourceHelper.dip2px(this.context, 12));
            lp.setMargins(0, 0, ResourceHelper.dip2px(getContext(), 2), 0);
            starLevelView.setLayoutParams(lp);
            addView(starLevelView);
            stars.add(starLevelView);
        }

    }

    /**
     * Same as the single-argument version, but each star is size dp square with a 3dp gap on its
     * right.
     */
    public void setStarNum(int number, int size) {
        if (null == stars) {
            stars = new ArrayList<StarLevelView>();
        }
        stars.clear();
        removeAllViews();
        setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < number; i++) {
            StarLevelView starLevelView = new StarLevelView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ResourceHelper.dip2px(this.context, size), ResourceHelper.dip2px(this.context, size));
            lp.setMargins(0, 0, ResourceHelper.dip2px(getContext(), 3), 0);
            starLevelView.setLayoutParams(lp);
            addView(starLevelView);
            stars.add(starLevelView);
        }
    }

    /**
     * Lights every star whose index is below rating and grays the rest. For example, rating 3 on
     * five stars lights indices 0 to 2. A rating above the star count lights them all, and zero or
     * less lights none. stars is only created by setStarNum.
     */
    public void setRating(int rating) {
        for (int j = 0; j < stars.size(); j++) {
            StarLevelView s = stars.get(j);
            if (j < rating) {
                s.setState(true);
            } else {
                s.setState(false);
            }
        }
    }

}
