/*
 * Ends the fade-in of the power save box. The fragment sets the box INVISIBLE before the animation
 * starts, and this listener makes it VISIBLE once the animation ends.
 */
package net.lantalix.priceeye.chrome;

import android.view.View;
import android.view.animation.Animation;

// for when visibility change animation shows up on freq increase
class ShowAnimationListener implements Animation.AnimationListener {
    final PriceWatchCreatorFragment fragment;

    ShowAnimationListener(PriceWatchCreatorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.powerSaveBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
};
