/*
 * Lets the user place the control button with two seek bars, horizontal and vertical, each ranging
 * from 0 to 200. The position is persisted as the text "x,y" of the two bar values, and the dialog
 * view parses it into currentX and currentY. Each bar change updates one of those fields and shows
 * a preview dialog at the matching fractional position. Closing the dialog removes the preview
 * and, if confirmed, persists the pair. The preview closes itself 3000 ms after the last change
 * through a handler task kept in shared fields.
 */
package com.nordadex.android.ramkol.ui.preference;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.R;
import com.nordadex.android.ramkol.utils.DialogHelper;
import com.nordadex.android.utils.Helper;

public class PositionPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Namespace used to read the standard defaultValue attribute directly from the XML attributes.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String ATTR_DEFAULT_VALUE = "defaultValue";

    /**
     * Upper end of both bars; positions are stored in bar units, not pixels.
     */
    private static final int MAX_BAR_VALUE = 200;

    private int currentX;
    private int currentY;

    /**
     * Raw default text, "0,0" when the attribute is absent.
     */
    private String defaultValue;

    public PositionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleCustomAttributes(attrs);
        // Field initializers run before the constructor body, so the field's null initializer does
        // not reset the handler assigned here.
        showControlPositionHandler = new Handler();
    }

    public PositionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handleCustomAttributes(attrs);
        showControlPositionHandler = new Handler();
    }

    @Override
    protected View onCreateDialogView() {
        // The stored text is read again each time the view is created, so a cancelled dialog
        // reopens at the last saved position.
        String persistedString = getPersistedString(defaultValue);
        try {
            // Text without a comma or with non-numeric parts lands in the catch and resets both
            // coordinates to 0. For example, "50,120" gives currentX 50 and currentY 120.
            String[] split = persistedString.split(",");
            currentX = Integer.parseInt(split[0]);
            currentY = Integer.parseInt(split[1]);
        } catch (Exception e) {
            Logger.error(e, "Fail to handle position: %s", defaultValue);
            currentX = 0;
            currentY = 0;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.preference_control_position, null);

        SeekBar seekBarHorizontal = view.findViewById(R.id.seek_bar_horizontal);
        seekBarHorizontal.setMax(MAX_BAR_VALUE);
        // Progress is set before the listener is attached, so these initial values do not trigger
        // onProgressChanged.
        seekBarHorizontal.setProgress(currentX);
        seekBarHorizontal.setOnSeekBarChangeListener(this);

        SeekBar seekBarVertical = view.findViewById(R.id.seek_bar_vertical);
        seekBarVertical.setMax(MAX_BAR_VALUE);
        seekBarVertical.setProgress(currentY);
        seekBarVertical.setOnSeekBarChangeListener(this);

        // Shows the preview at the loaded position as soon as the dialog view exists.
        showPosition();

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The preview is removed first, whether the dialog was confirmed or cancelled.
        dismissDialog();
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            if (shouldPersist()) {
                // Saves in the same "x,y" form that onCreateDialogView parses.
                persistString(currentX + "," + currentY);
            }
            notifyChanged();
        }
    }

    private void handleCustomAttributes(AttributeSet attrs) {
        defaultValue = attrs.getAttributeValue(ANDROID_NS, ATTR_DEFAULT_VALUE);
        if (defaultValue == null) {
            defaultValue = "0,0";
        }
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        int id = seek.getId();
        // The bar's id decides which coordinate changes; a bar with any other id changes neither,
        // but the preview is still refreshed.
        switch (id) {
            case R.id.seek_bar_horizontal:
                currentX = value;
                break;

            case R.id.seek_bar_vertical:
                currentY = value;
                break;
        }
        showPosition();
    }

    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onStopTrackingTouch(SeekBar seek) {
    }

    private Handler showControlPositionHandler = null;
    private ShowControlPositionTask showControlPositionTask = null;
    private Dialog showControlPositionDialog = null;

    private void showPosition() {
        try {
            // Converts bar units to a fraction from 0 to 1. For example, currentX 100 gives x 0.5,
            // and currentY 50 gives y 0.25.
            float x = (float) currentX / MAX_BAR_VALUE;
            float y = (float) currentY / MAX_BAR_VALUE;

            // Cancelling the pending close before scheduling a new one keeps at most one close
            // task pending.
            showControlPositionHandler.removeCallbacks(showControlPositionTask);
            showControlPositionTask = null;

            // position it
            if (showControlPositionDialog == null) {
                showControlPositionDialog = DialogHelper.createDialog();
            }
            DialogHelper.setControlPosition(showControlPositionDialog, x, y);
            showControlPositionDialog.show();

            // Close it after few seconds
            showControlPositionTask = new ShowControlPositionTask();
            showControlPositionHandler.postDelayed(showControlPositionTask, 3000);
        } catch (Exception e) {
            Logger.error(e, "Unexpected error 100 - Failed to show Control Button");
            Helper.showMessage("Unexpected error 100");
        }
    }

    private class ShowControlPositionTask implements Runnable {
        public void run() {
            dismissDialog();
        }
    }

    private void dismissDialog() {
        showControlPositionHandler.removeCallbacks(showControlPositionTask);
        showControlPositionTask = null;

        // Clearing the field first means the next showPosition creates a new dialog even if this
        // dismiss throws.
        Dialog dialog = showControlPositionDialog;
        showControlPositionDialog = null;

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.error(e, "Unexpected error 101 - Failed to hide Control Button");
                Helper.showMessage("Unexpected error 101");
            }
        }
    }
}
