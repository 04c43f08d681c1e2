package net.lantalix.priceeye.chrome;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the content once its fade-in ends; LoadingFadeListener hides the spinner the same way.
 */
class ContentFadeInListener implements Animation.AnimationListener {

    final PriceWatchDetailFragment fragment;

    ContentFadeInListener(PriceWatchDetailFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
