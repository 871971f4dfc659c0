package com.zalmevia.snap.pic.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of icon tabs over a ViewPager, one per page. A tap on a tab selects its page, and a bar
 * under the tabs follows the pager as it scrolls. The icons come from the pager's adapter, which
 * must implement IconTabProvider.
 */
public class SlidingIconsTabLayout extends HorizontalScrollView {

    /** Colours of the indicator bar and the tab dividers for each page. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /** Implemented by the pager's adapter to give each page's tab icon. */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private final TabStrip strip;
    private boolean distributeEvenly;

    public SlidingIconsTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        strip.colorizer = colorizer;
        strip.invalidate();
    }

    public void setViewPager(final ViewPager pager) {
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView tab = new ImageView(getContext());
            tab.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
            tab.setPadding(pad, pad, pad, pad);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            strip.addView(tab, lp);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                strip.position = position;
                strip.offset = offset;
                strip.invalidate();
                View tab = strip.getChildAt(position);
                if (tab != null)
                    scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
            }

            @Override
            public void onPageSelected(int position) {
                strip.position = position;
                strip.offset = 0;
                strip.invalidate();
                for (int i = 0; i < strip.getChildCount(); i++)
                    strip.getChildAt(i).setSelected(i == position);
            }
        });
        strip.position = pager.getCurrentItem();
        if (strip.getChildCount() > 0)
            strip.getChildAt(strip.position).setSelected(true);
    }

    /** The tabs' row; draws the indicator under the current tab and dividers between tabs. */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final float dp;
        TabColorizer colorizer;
        int position;
        float offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            dp = getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(position);
            if (tab == null || colorizer == null)
                return;
            int h = getHeight();
            float left = tab.getLeft(), right = tab.getRight();
            View next = getChildAt(position + 1);
            if (next != null && offset > 0) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            paint.setColor(colorizer.getIndicatorColor(offset > 0.5f && next != null ? position + 1 : position));
            canvas.drawRect(left, h - 3 * dp, right, h, paint);
            for (int i = 0; i < getChildCount() - 1; i++) {
                paint.setColor(colorizer.getDividerColor(i));
                float x = getChildAt(i).getRight();
                canvas.drawRect(x, h / 4f, x + dp, h * 3 / 4f, paint);
            }
        }
    }
}
