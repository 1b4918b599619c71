/*
 * Logs a notification active event, passes false to the shared CallHandler's notificationEvent,
 * and finishes at once without setting any content of its own.
 */
package com.nordadex.android.ramkol;

import android.app.Activity;
import android.os.Bundle;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.utils.CallHandler;

public class NotificationActiveActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("Notification active event");
        CallHandler.getInstance().notificationEvent(false);
        finish();
    }
}
