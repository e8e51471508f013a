package com.renvatro.android.smartpanicsNG.features.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can be changed by swiping only while list tabs are enabled; the tabs
 * change them in either case.
 */
public class CustomSwipeViewPager extends ViewPager {

    private boolean listTabsEnabled = true;

    public CustomSwipeViewPager(Context context) {
        super(context);
    }

    public CustomSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListTabsEnabled(boolean enabled) {
        this.listTabsEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return listTabsEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return listTabsEnabled && super.onTouchEvent(event);
    }
}
