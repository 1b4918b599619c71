/*
 * Shows a seek bar value as seconds, where each bar step is half a second. The current value is
 * labelled with one decimal and other labels with none. For example, 7 shows "3.5s" as the current
 * value, and 20 shows "10s" in the other labels.
 */
package com.nordadex.android.ramkol.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.nordadex.android.ui.preference.SeekBarPreference;

/**
 * Custom preference for a duration in seconds, selected in half-second steps.
 */
public class SpeakerPreference extends SeekBarPreference {

    public SpeakerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeakerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setValue(View seekBarLabel, ValueType valueType, int value) {
        // Dividing by 2f keeps the half second; integer division would turn 7 into 3.
        float realValue = value / 2f;

        if (valueType.equals(ValueType.current)) {
            ((TextView) seekBarLabel).setText(String.format("%.1fs", realValue));
        } else {
            ((TextView) seekBarLabel).setText(String.format("%.0fs", realValue));
        }
    }
}
