/*
 * Covers a layout with a full-size splash image, then fades it out and calls back after a delay.
 * setup adds the image and marks the splash open. complete schedules the fade only while it is
 * open.
 */
package com.sylebex.eqx;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

class Loading {

    private static boolean isOpen = false;
    private static ImageView img = null;

    static void setup(int resID, ViewGroup layout) {
        img = new ImageView(layout.getContext());
        img.setImageResource(resID);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(img);
        isOpen = true;
    }

    /**
     * isOpen is cleared as soon as the task is posted, so a second call before the delay in
     * milliseconds ends does nothing. The Handler posts to the calling thread's looper, so the
     * callback runs on that thread.
     */
    static void complete(int delay, final UICallback cb) {
        if (isOpen) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 1500 ms alpha fade from 1 to 0 is attached as the image is set to GONE,
                    // and the callback receives null.
                    AlphaAnimation animation = new AlphaAnimation(1, 0);
                    animation.setDuration(1500);
                    img.setAnimation(animation);
                    img.setVisibility(View.GONE);
                    cb.callBack(null);
                }
            }, delay);
            isOpen = false;
        }
    }
}
