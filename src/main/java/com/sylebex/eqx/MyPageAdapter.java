/*
 * Supplies a ViewPager with one center-cropped ImageView for each resource id in mImgIds, and
 * makes only the page at the last index clickable. A click there passes null to OnEndCallback.
 * Both fields must be set before the pager first calls getCount.
 */
package com.sylebex.eqx;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of the first-run start images, one image a page; a click on the last page calls
 * OnEndCallback.
 */
public class MyPageAdapter extends PagerAdapter {
    public int[] mImgIds;
    public UICallback OnEndCallback;

    @Override
    public int getCount() {
        return mImgIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page's key, so a view matches its
        // key only when it is that same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(container.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(mImgIds[position]);
        // With a single id, page 0 is also the last page, so it gets the listener.
        if (position == mImgIds.length - 1) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnEndCallback.callBack(null);
                }
            });
        }
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the view added in instantiateItem, so removing it undoes that add.
        container.removeView((View) object);
    }
}
