/*
 * Turns ViewPager's horizontal paging into vertical paging. Touch events are rescaled onto
 * ViewPager's axis, and the page transformer moves each page from its sideways slot to a place
 * below or above. The nested adapter hands the pager a fixed list of views that are built
 * beforehand.
 */
package ru.cd.emojiletters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * ViewPager that pages up and down: a swipe up shows the next page, a swipe down the one before.
 * Touches reach ViewPager with x and y swapped, and each page is drawn below the one before.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Undo the sideways offset and move the page down by as much.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    /**
     * Changes the event in place: y is scaled from the height onto the width and x from the width
     * onto the height, so a second call restores it. For example, at 1000×400, (500, 100) becomes
     * (250, 200) and then back to (500, 100).
     */
    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The children get the event as it came.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }

    /**
     * Shows the page views in the order they are added.
     */
    public static class MainPagerAdapter extends PagerAdapter {

        /**
         * Views are kept for the adapter's whole life, so a page that destroyItem removed is the
         * same view that instantiateItem adds back later.
         */
        private final ArrayList<View> views = new ArrayList<View>();

        public void addView(View view) {
            views.add(view);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so matching is by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
