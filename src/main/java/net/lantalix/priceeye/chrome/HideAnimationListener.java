/*
 * Ends the fade-out of the power save box. The fragment sets the box INVISIBLE before the
 * animation starts, and this listener removes it from the layout once the animation ends.
 */
package net.lantalix.priceeye.chrome;

import android.view.View;
import android.view.animation.Animation;

// for when visibility change animation hides up on freq decrease
class HideAnimationListener implements Animation.AnimationListener {
    final PriceWatchCreatorFragment fragment;

    HideAnimationListener(PriceWatchCreatorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.powerSaveBox.setVisibility(View.GONE);

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
};
