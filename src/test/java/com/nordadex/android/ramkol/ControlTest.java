/*
 * Exercises the floating control button shown as an overlay dialog during a call. The first test
 * checks its position, transparency and icon from preferences, and that toggling it suspends and
 * restores the speaker for the current call; the second that a wired headset unchecks it. The last
 * shows that without overlay permission, or with use_control_button off, no dialog appears while
 * RamkolService still starts with EXTRA_CURRENT_CALL_ACTIVE set.
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.app;
import static com.nordadex.android.ramkol.TestSupport.audio;
import static com.nordadex.android.ramkol.TestSupport.broadcast;
import static com.nordadex.android.ramkol.TestSupport.call;
import static com.nordadex.android.ramkol.TestSupport.idle;
import static com.nordadex.android.ramkol.TestSupport.phone;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static com.nordadex.android.ramkol.TestSupport.proximity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    @Test
    public void controlButtonShowsInCallAndSwitchesIt() {
        // Without overlay permission no dialog is shown, as the last test checks.
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putString("icon_type", "type_a").putString("control_position", "100,50")
                .putInt("control_transparency", 50).commit();
        call();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Display display = ((WindowManager) app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Expected values mirror the position formula: a display 480 wide gives (480 + 2) * 0.5 =
        // 241.
        assertEquals((int) ((display.getWidth() + 2) * 0.5f), dialog.getWindow().getAttributes().x);
        assertEquals((int) ((display.getHeight() + 2) * 0.25f), dialog.getWindow().getAttributes().y);
        ToggleButton button = dialog.findViewById(R.id.active);
        // Alpha 127 is half of 255, truncated, matching a transparency of 50.
        assertEquals(127, button.getBackground().getAlpha());
        assertTrue(button.isChecked());
        // Checked shows the type_a "on" drawable; unchecking swaps to "off".
        assertEquals(R.drawable.ic_type_a_on, shadowOf(button.getBackground().getCurrent()).getCreatedFromResId());

        button.performClick();
        assertEquals(R.drawable.ic_type_a_off, shadowOf(button.getBackground().getCurrent()).getCreatedFromResId());
        assertFalse(audio().isSpeakerphoneOn());
        proximity(5);
        idle(1000);
        // A far reading plus the full 1000 ms on-delay still leaves the speaker off while
        // suspended.
        assertFalse("suspended for this call", audio().isSpeakerphoneOn());
        button.performClick();
        // Re-enabling applies the far state at once, with no delay.
        assertTrue(audio().isSpeakerphoneOn());

        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonIsCheckedOnlyWithoutHeadset() {
        ShadowSettings.setCanDrawOverlays(true);
        call();
        ToggleButton button = ShadowDialog.getLatestDialog().findViewById(R.id.active);
        // Plug state 1 unchecks the button; state 0 checks it again.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(button.isChecked());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(button.isChecked());
    }

    @Test
    public void withoutOverlayPermissionOrWithButtonOffOnlyTheServiceRuns() {
        call();
        assertNull(ShadowDialog.getLatestDialog());
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putBoolean("use_control_button", false).commit();
        // Cleared so the next started service is the one from this second call.
        shadowOf(app()).clearStartedServices();
        call();
        assertNull(ShadowDialog.getLatestDialog());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(RamkolService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(RamkolService.EXTRA_CURRENT_CALL_ACTIVE, false));
    }
}
