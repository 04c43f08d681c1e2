/*
 * Lets the user set the default check frequency from a seek bar for the amount, a spinner for the
 * time unit and a label. The bar never holds the frequency itself: its position is the frequency
 * minus PriceUtils.unitOffset for the unit, and its max is PriceUtils.remainingInUnit. Loading
 * subtracts the offset and saving adds it back. Every change of bar or unit relabels through
 * PriceWatchCreatorFragment.formatFreq, so the dialog and the creator show the same text.
 */
package net.lantalix.priceeye.widget;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.chrome.PriceWatchCreatorFragment;
import net.lantalix.priceeye.lib.PriceUtils;

/**
 * The default check frequency: a dialog with the creator's frequency controls, starting at the
 * stored default. OK stores the frequency and its time unit index as the creator reads them.
 */
public class FrequencyPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Looked up again on every onBindDialogView; the listeners below assume that bind has already
     * run.
     */
    private TextView freqLabel;
    private SeekBar freqSeekBar;
    private Spinner timeUnitSpinner;

    public FrequencyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.include_choose_time);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        freqLabel = (TextView) view.findViewById(R.id.incl_ct_tx_freqAmt);
        freqSeekBar = (SeekBar) view.findViewById(R.id.incl_ct_sb_freqAmt);
        timeUnitSpinner = (Spinner) view.findViewById(R.id.incl_ct_sp_timeUnitAmt);
        // The creator's defaults: 6 with unit index 2, hours.
        int unit = getSharedPreferences().getInt(getContext().getString(R.string.pref_key_timeunitindex), 2);
        // The max is set before the progress because SeekBar clamps progress to its current max.
        freqSeekBar.setMax(PriceUtils.remainingInUnit(unit));
        // Converts the stored absolute frequency into a position within the unit's range.
        freqSeekBar.setProgress(getSharedPreferences().getInt(getContext().getString(R.string.pref_key_defaultfreq), 6)
                - PriceUtils.unitOffset(unit));
        // The listeners are attached only after the initial values are in place.
        timeUnitSpinner.setSelection(unit);
        freqSeekBar.setOnSeekBarChangeListener(this);
        timeUnitSpinner.setOnItemSelectedListener(this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int unit = timeUnitSpinner.getSelectedItemPosition();
            // The reverse of the load step: the unit's offset plus the bar position gives the
            // absolute frequency that is stored.
            int freq = PriceUtils.unitOffset(unit) + freqSeekBar.getProgress();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            getSharedPreferences().edit().putInt(getContext().getString(R.string.pref_key_defaultfreq), freq)
                    .putInt(getContext().getString(R.string.pref_key_timeunitindex), unit).apply();
            setSummary(PriceWatchCreatorFragment.formatFreq(getContext().getResources(), freq, unit));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads the spinner rather than the stored unit, so the label follows a unit that has been
        // chosen but not yet saved.
        int unit = timeUnitSpinner.getSelectedItemPosition();
        freqLabel.setText(PriceWatchCreatorFragment.formatFreq(getContext().getResources(),
                PriceUtils.unitOffset(unit) + progress, unit));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // a new unit brings its own range; the seek bar keeps its place, within it
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        freqSeekBar.setMax(PriceUtils.remainingInUnit(position));
        // Relabels explicitly, because setMax does not report a change when the progress stays the
        // same.
        onProgressChanged(freqSeekBar, freqSeekBar.getProgress(), false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
