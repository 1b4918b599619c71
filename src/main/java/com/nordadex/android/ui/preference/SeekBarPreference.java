/*
 * Stores an int preference picked on a SeekBar inside a dialog. The bar works in offsets from
 * minValue: binding sets its max to maxValue - minValue and its progress to value - minValue, and
 * both the progress listener and the close handler add minValue back. The concrete subclass draws
 * the min, max and current labels through setValue, always receiving real values rather than
 * offsets. The value is loaded from storage or the XML default in onSetInitialValue, and written
 * only when the dialog closes positively and the change listener accepts it.
 */
package com.nordadex.android.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.nordadex.android.utils.R;

/**
 * Int preference chosen on a seek bar in a dialog, between the minValue and maxValue attributes.
 * Subclasses format each label through setValue; the value is saved on the positive button.
 */
public abstract class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * The label that setValue is asked to fill.
     */
    public enum ValueType {
        current, min, max
    }

    /**
     * Bounds come from the minValue and maxValue XML attributes, defaulting to 0 and 100.
     */
    private int minValue;
    private int maxValue;
    private int value;

    /**
     * Both are set in onBindDialogView and read back later, so they always refer to the views of
     * the dialog that was bound last.
     */
    private SeekBar seekBar = null;
    private View currentValueLabel = null;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled once both bounds are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, defStyle, 0);
        minValue = a.getInt(R.styleable.SeekBarPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.SeekBarPreference_maxValue, 100);
        a.recycle();
        // The layout must hold the min_value, max_value, current_value and seek_bar ids looked up
        // in onBindDialogView.
        setDialogLayoutResource(R.layout.preference_seek_bar);
    }

    protected abstract void setValue(View seekBarLabel, ValueType valueType, int value);

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        setValue(view.findViewById(R.id.min_value), ValueType.min, minValue);
        setValue(view.findViewById(R.id.max_value), ValueType.max, maxValue);

        currentValueLabel = view.findViewById(R.id.current_value);
        seekBar = view.findViewById(R.id.seek_bar);
        // Example: min 10, max 50, stored 30 gives a bar max of 40 and progress 20.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(value - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        // Filled explicitly because the listener is attached only after setProgress has run.
        setValue(currentValueLabel, ValueType.current, value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 20 with minValue 10 is shown as 30.
        setValue(currentValueLabel, ValueType.current, progress + minValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // On a negative close this value is discarded and value keeps its old content.
        int newValue = seekBar.getProgress() + minValue;
        // callChangeListener can veto the change, in which case nothing is stored.
        if (positiveResult && callChangeListener(newValue)) {
            value = newValue;
            persistInt(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute without an integer falls back to minValue.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // With nothing stored yet, minValue is used.
            value = getPersistedInt(minValue);
        } else {
            // defaultValue is the Integer from onGetDefaultValue; it is persisted at once so later
            // restores find it.
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }
}
