/*
 * Counterpart of the active notification activity: it logs a suspended event, passes true to the
 * shared CallHandler's notificationEvent, then finishes at once without setting any content view.
 */
package com.nordadex.android.ramkol;

import android.app.Activity;
import android.os.Bundle;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.utils.CallHandler;

public class NotificationSuspendedActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("Notification suspended event");
        CallHandler.getInstance().notificationEvent(true);
        finish();
    }
}
