/*
 * Screen-less activity launched by the widget button that flips the stored active flag, refreshes
 * all widgets and closes at once.
 */
package com.nordadex.android.ramkol.widget;

import android.app.Activity;
import android.os.Bundle;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.utils.PreferenceHelper;

public class WidgetActiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            boolean current = PreferenceHelper.isActive();
            PreferenceHelper.setActive(!current);
            // Must follow setActive so onUpdate reads the new value.
            ActiveProvider.updateWidgets(this);

        }
        catch (Exception ex)
        {
            Logger.error(ex, "Error handling WidgetActiveActivity");
        }
        // Outside the try, so the activity closes even if toggling failed.
        finish();
    }


}
