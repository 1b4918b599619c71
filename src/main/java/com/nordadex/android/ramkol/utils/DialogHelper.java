/*
 * Builds and tunes the floating call-control dialog used by CallHandler. The screen size is read
 * once when the class loads; setControlPosition needs it to turn stored fractional coordinates
 * into pixel offsets. createDialog must come first, since the other two methods work on its window
 * and button.
 */
package com.nordadex.android.ramkol.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.R;
import com.nordadex.android.utils.Helper;

public class DialogHelper {

    /**
     * Stays null when no WindowManager is available, and setControlPosition then leaves the
     * position unchanged.
     */
    private static Point windowSize = null;
    static {
        WindowManager windowManager = (WindowManager)Helper.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {

            Display display = windowManager.getDefaultDisplay();

            windowSize = new Point(display.getWidth(), display.getHeight());
            Logger.info("Window size: %s", windowSize);

        } else {

            windowSize = null;
            Logger.error("Could not get window size");
        }
    }
    public static Dialog createDialog() {

        // The layout comes from the chosen IconType. The dialog cannot be cancelled, so back
        // presses do not close the control.
        final Dialog dialog = new Dialog(Helper.getContext(), R.style.ThemeCallControl);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(PreferenceHelper.getIconType().layout_call_control);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later allow only the application-overlay type for app windows drawn over
            // other apps.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE);
        }
        // Mask 255 clears the remaining low flag bits
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                255);

        dialog.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Top-left gravity makes the params.x and params.y set in setControlPosition offsets from
        // the screen's top-left corner.
        dialog.getWindow().setGravity(Gravity.LEFT|Gravity.TOP);
        return dialog;
    }

    /**
     * Positions act as fractions: 0 puts the control at the left or top edge, and larger values
     * move it by that share of the screen size less the window dimension used.
     */
    public static void setControlPosition(Dialog d, float xPosition, float yPosition) {

        if (windowSize != null) {
            WindowManager.LayoutParams params = d.getWindow().getAttributes();
            if (params != null) {
                int x = (int) ((windowSize.x - params.height)*xPosition);
                int y = (int) ((windowSize.y - params.width)*yPosition);
                params.x = x;
                params.y = y;
                d.getWindow().setAttributes(params);
                Logger.info("Set control position: (%d,%d)", x, y);
            } else {
                Logger.error("Fail to set control position, LayoutParams is null");
            }
        } else {
            Logger.error("Fail to set control position, windowSize is null");
        }
    }

    /**
     * Transparency is a percentage, mapped to alpha 255 at 0 and 0 at 100; 40 gives 153. Null
     * drawable slots are skipped.
     */
    public static void setTransparency(ToggleButton button, int transparency) {

        int alpha = (int)(255-transparency*255/100f);
        Drawable[] drawables = button.getCompoundDrawables();
        if (drawables != null) {
            for (Drawable d :drawables) {
                if (d != null) {
                    d.setAlpha(alpha);
                }
            }
        }
    }
}
