/*
 * Turns seek bar movement into a frequency for the label. The bar's progress counts up from the
 * offset of the unit currently chosen in the spinner.
 */
package net.lantalix.priceeye.chrome;

import android.widget.SeekBar;

import net.lantalix.priceeye.lib.PriceUtils;

// freq seekbar responder when slide changed
class FreqSeekBarListener implements
        SeekBar.OnSeekBarChangeListener {
    final PriceWatchCreatorFragment fragment;

    FreqSeekBarListener(PriceWatchCreatorFragment fragment) {
        this.fragment = fragment;
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        int index = fragment.timeUnitSpinner.getSelectedItemPosition();
        int offset = PriceUtils.unitOffset(index);
        // For example, with an offset of 5, progress 3 is shown as frequency 8.
        progress = offset + progress;
        fragment.updateFreqLabel(progress, index);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
};
