/*
 * setViewPager rebuilds the strip with one TextView per adapter page and registers a page
 * listener. Taps and page changes both end in selectTab, which records the position in TabStrip,
 * marks that child selected, scrolls it to the centre and redraws. TabStrip draws over its
 * children: a divider at each tab's right edge except the last, and a 3 dp underline under the
 * selected tab. setFixed must come before setViewPager, since it only shapes tabs created
 * afterwards.
 */
package com.renvatro.android.smartpanicsNG.features.common.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, titled with the adapter's page titles. A tap shows
 * the page; the tab of the page shown is underlined. The row scrolls when the tabs don't fit,
 * unless it is fixed, in which case the tabs share its width. Dividers between the tabs take the
 * divider colours in turn.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean fixed;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so weighted fixed tabs have the full
        // row to share.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDividerColors(int... colors) {
        tabStrip.dividerColors = colors;
        tabStrip.invalidate();
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Old tabs are removed before the new set is built, so calling this again does not
        // duplicate them.
        tabStrip.removeAllViews();
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        // The pager's adapter must be set before this call, since the tabs are built from it here.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            int padding = dp(12);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(view -> this.viewPager.setCurrentItem(position));
            // When fixed, zero width with weight 1 splits the row evenly; otherwise each tab takes
            // its text width and the row scrolls.
            LinearLayout.LayoutParams params = fixed
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, params);
        }
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        tabStrip.selectedPosition = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Centres the tab: with a view width of 400, a tab left of 500 and a tab width of 100,
            // scroll x is 500 - 150 = 350. The scroll view clamps values past either end.
            smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
        }
        tabStrip.invalidate();
    }

    private int dp(int value) {
        // Converts dp to pixels, so 12 dp on a 2.0-density screen is 24 px; the cast truncates any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private int[] dividerColors = {Color.WHITE};
        private int selectedPosition;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this flag makes the dividers and the underline
            // get drawn.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            paint.setStrokeWidth(dp(1));
            // Stops one short of the child count, so n tabs get n - 1 dividers.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View tab = getChildAt(i);
                // Colours repeat in turn: with two colours, dividers 0, 1 and 2 use colours 0, 1
                // and 0.
                paint.setColor(dividerColors[i % dividerColors.length]);
                // Each divider spans the middle half of the strip's height, from one quarter to
                // three quarters.
                canvas.drawLine(tab.getRight(), height / 4f, tab.getRight(), height * 3 / 4f, paint);
            }
            View selected = getChildAt(selectedPosition);
            if (selected != null) {
                paint.setColor(Color.WHITE);
                canvas.drawRect(selected.getLeft(), height - dp(3), selected.getRight(), height, paint);
            }
        }
    }
}
