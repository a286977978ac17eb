package com.melbevex.learnread.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewPagerAdapter(List<View> views){
        this.views = views;
    }

    // page count
    @Override
    public int getCount() {
        return views.size();
    }

    // adds the page view to the container
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same View objects are reused across instantiations, so a view must be detached
        // before it is added again.
        container.addView(views.get(position));
        return views.get(position);
    }

    // removes the page view from the container
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    // whether the view belongs to the page object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their View, since instantiation returns the view itself.
        return view == object;
    }
}
