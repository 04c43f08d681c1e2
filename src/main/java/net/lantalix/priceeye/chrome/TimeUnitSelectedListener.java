/*
 * Keeps the seek bar consistent when the time unit changes. It resets the bar's range for the new
 * unit and carries the earlier frequency over where it fits. It then refreshes the label and
 * stores the new unit's offset in baseFrequency.
 */
package net.lantalix.priceeye.chrome;

import android.view.View;
import android.widget.AdapterView;

import net.lantalix.priceeye.lib.PriceUtils;

// time unit that is selected responder
class TimeUnitSelectedListener implements AdapterView.OnItemSelectedListener {
    final PriceWatchCreatorFragment fragment;

    TimeUnitSelectedListener(PriceWatchCreatorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int position, long id) {
        int maxFreq = PriceUtils.remainingInUnit(position);
        int minFreq = PriceUtils.unitOffset(position);

        int progress = fragment.freqSeekBar.getProgress();
        int currentSelection = fragment.baseFrequency + progress;

        fragment.freqSeekBar.setMax(maxFreq);
        fragment.freqSeekBar.setProgress(0);
        // The earlier frequency is kept if it lies in the new range, and clamped to the maximum if
        // it is above it. With offset 10 and max 20, a frequency of 35 gives progress 20 and 15
        // gives progress 5.
        if (currentSelection <= minFreq + maxFreq &&
                currentSelection > minFreq) {
            fragment.freqSeekBar.setProgress(currentSelection - minFreq);
        } else if (currentSelection > minFreq + maxFreq) {
            fragment.freqSeekBar.setProgress(maxFreq);
        } else {
            fragment.freqSeekBar.setProgress(progress - minFreq);
        }
        fragment.updateFreqLabel(minFreq + fragment.freqSeekBar.getProgress(), position);

        // This is updated last because currentSelection above needs the old unit's offset.
        fragment.baseFrequency = minFreq;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing selected, meh.
    }
};
