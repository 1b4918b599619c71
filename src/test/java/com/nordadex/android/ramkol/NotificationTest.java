/*
 * Tests the service's foreground notification, whose icons and text follow the call state, the
 * icon type and a wired headset. Tapping it flips the speaker through an activity that finishes at
 * once. notification() starts a service from a given intent and returns its last foreground
 * notification. lastServiceStart() reuses the intent the app itself most recently sent to start
 * the service, so the notification reflects the state the app just reached.
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.app;
import static com.nordadex.android.ramkol.TestSupport.audio;
import static com.nordadex.android.ramkol.TestSupport.call;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * startCommand(0, 1) passes no flags and start id 1.
     */
    private static Notification notification(Intent start) {
        RamkolService service = Robolectric.buildService(RamkolService.class, start).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Fails with an index error if no service has been started yet, so tests call it only after
     * call() or a tap.
     */
    private static Intent lastServiceStart() {
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    /**
     * Checks that the content intent names the expected activity, then runs that activity with the
     * saved intent and asserts it is already finishing after onCreate.
     */
    private static void tap(Notification notification, Class<? extends Activity> expected) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(expected, intent).create().get().isFinishing());
    }

    @Test
    public void notificationShowsStateAndFlipsTheCall() {
        // Ringing followed by off-hook puts the app into an active call, which starts the service.
        call();
        Notification active = notification(lastServiceStart());
        assertEquals(R.drawable.ic_notification_on, active.getSmallIcon().getResId());
        assertEquals(app().getString(R.string.notification_active), active.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tap(active, NotificationActiveActivity.class);
        // Tapping the active notification turns the speaker off and restarts the service in the
        // suspended state, read next through lastServiceStart.
        assertFalse(audio().isSpeakerphoneOn());

        Notification suspended = notification(lastServiceStart());
        assertEquals(R.drawable.ic_notification_off, suspended.getSmallIcon().getResId());
        assertEquals(app().getString(R.string.notification_not_active), suspended.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(suspended, NotificationSuspendedActivity.class);
        assertTrue(audio().isSpeakerphoneOn());
    }

    @Test
    public void iconTypeAndHeadsetChooseTheIcons() {
        // With legacy icons and no headset extra, both the small and the large icon use the on
        // drawable.
        prefs().edit().putString("icon_type", "legacy").commit();
        Intent start = new Intent(app(), RamkolService.class);
        Notification on = notification(start);
        assertEquals(R.drawable.ic_legacy_on, on.getSmallIcon().getResId());
        assertEquals(R.drawable.ic_legacy_on, on.getLargeIcon().getResId());

        // putExtra changes the same start intent and returns it, so the second service sees the
        // headset flag and both icons switch to the off drawable.
        Notification withHeadset = notification(start.putExtra(RamkolService.EXTRA_HAS_WIRED_HEADSET, true));
        assertEquals(R.drawable.ic_legacy_off, withHeadset.getSmallIcon().getResId());
        assertEquals(R.drawable.ic_legacy_off, withHeadset.getLargeIcon().getResId());
    }
}
