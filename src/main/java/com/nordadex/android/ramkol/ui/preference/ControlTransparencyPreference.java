/*
 * Shows a transparency value as an integer label and, whenever the current value changes, pops up
 * a preview of the control button with that transparency applied. The preview dialog and its
 * auto-close task are shared fields. Each change cancels the pending close, reuses or creates the
 * dialog, and schedules a new close 3000 ms later. As a result, the preview stays up while the
 * user drags and closes three seconds after the last change. dismissDialog clears both fields, so
 * the next change builds a fresh dialog.
 */
package com.nordadex.android.ramkol.ui.preference;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.R;
import com.nordadex.android.ramkol.utils.DialogHelper;
import com.nordadex.android.ui.preference.SeekBarPreference;
import com.nordadex.android.utils.Helper;

/**
 * Custom preference for the control button transparency selection.
 */
public class ControlTransparencyPreference extends SeekBarPreference {

    private Handler showControlHandler = null;
    private ShowControlTask showControlTask = null;
    private Dialog showControlDialog = null;

    public ControlTransparencyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        showControlHandler = new Handler();
    }

    public ControlTransparencyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showControlHandler = new Handler();
    }

    @Override
    protected void setValue(View seekBarLabel, ValueType valueType, int value) {
        ((TextView) seekBarLabel).setText(String.format("%d", value));

        // Only the current value triggers the preview; other label kinds just show their number.
        if (valueType == ValueType.current) {
            showControl(value);
        }
    }

    private void showControl(int value) {
        // The preview is always placed at position (0, 0).
        float x = 0;
        float y = 0;
        try {
            // Close previous dialog
            showControlHandler.removeCallbacks(showControlTask);
            showControlTask = null;

            // position it
            if (showControlDialog == null) {
                showControlDialog = DialogHelper.createDialog();
            }
            DialogHelper.setControlPosition(showControlDialog, x, y);

            // Close it after few seconds
            showControlTask = new ShowControlTask();
            showControlHandler.postDelayed(showControlTask, 3000);

            showControlDialog.hide();

            // The transparency is applied only when the view with id active is a ToggleButton;
            // otherwise the dialog is shown as it was.
            View content = showControlDialog.getWindow().findViewById(R.id.active);
            if (content instanceof ToggleButton) {
                DialogHelper.setTransparency((ToggleButton) content, value);
            }
            showControlDialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the preview is logged and reported to the user
            // instead of propagating into the seek bar callback.
            Logger.error(e, "Unexpected error 100 - Failed to show Control Button");
            Helper.showMessage("Unexpected error 100");
        }
    }

    private class ShowControlTask implements Runnable {
        public void run() {
            dismissDialog();
        }
    }

    private void dismissDialog() {
        showControlHandler.removeCallbacks(showControlTask);
        showControlTask = null;

        // The field is cleared before dismissing, so even if dismiss throws, the next showControl
        // creates a new dialog.
        Dialog dialog = showControlDialog;
        showControlDialog = null;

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
