/*
 * Hides the loading spinner of a PriceWatchDetailFragment when its fade-out animation ends, so the
 * spinner leaves the layout; start and repeat events are ignored.
 */
package net.lantalix.priceeye.chrome;

import android.view.View;
import android.view.animation.Animation;

class LoadingFadeListener implements Animation.AnimationListener {

    final PriceWatchDetailFragment fragment;

    LoadingFadeListener(PriceWatchDetailFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
