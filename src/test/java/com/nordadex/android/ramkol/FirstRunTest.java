/*
 * Exercises the first-run chain in MainActivity: a one-time popup, then the phone-state permission
 * request, then the overlay permission question, where refusing overlay turns use_control_button
 * off. press clicks a dialog button and runs the looper, and answerPhone answers the activity's
 * last permission request. The second test shows how a refused rationale, a denied permission, or
 * an overlay already allowed each end the chain early.
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.app;
import static com.nordadex.android.ramkol.TestSupport.click;
import static com.nordadex.android.ramkol.TestSupport.idle;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs work posted by the click so the next dialog or request exists before the next
        // assertion.
        idle(0);
    }

    private static void answerPhone(MainActivity activity, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PHONE, request.requestedPermissions[0]);
        // Answers with one result under the request code the activity chose.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
        idle(0);
    }

    @Test
    public void popupThenPhoneThenOverlayWhoseRefusalTurnsTheButtonOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog popup = latest();
        assertEquals(app().getString(R.string.popup_text), shadowOf(popup).getMessage().toString());
        // The flag is cleared as soon as the popup shows, and nothing is requested before it is
        // accepted.
        assertFalse(prefs().getBoolean("dialog_on_startup", true));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        press(popup, DialogInterface.BUTTON_POSITIVE);

        // Granted on the app too so later permission checks agree with the answer.
        shadowOf(app()).grantPermissions(PHONE);
        answerPhone(activity, PackageManager.PERMISSION_GRANTED);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // Result code 0 with overlay still not allowed counts as refusal: a toast, the preference
        // off and the checkbox unticked.
        shadowOf(activity).receiveResult(overlay.intent, 0, null);
        idle(0);
        assertEquals(app().getString(R.string.permission_denied_draw_over_other_apps), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("use_control_button", true));
        assertFalse(((CheckBoxPreference) activity.findPreference("use_control_button")).isChecked());

        // ticking the box again asks again; cancelling turns it off again
        click(activity, "use_control_button");
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("use_control_button", true));

        // the popup shows only once
        AlertDialog last = latest();
        // A second start with the flag cleared must create no new dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(last, latest());
    }

    @Test
    public void refusalsEndTheChain() {
        prefs().edit().putBoolean("dialog_on_startup", false).commit();
        // With a rationale due, an explanation dialog comes first; refusing it gives a toast and
        // no request.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app().getString(R.string.permission_denied_phone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Without a rationale the request goes out directly; denying it skips the overlay
        // question.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog before = latest();
        answerPhone(activity, PackageManager.PERMISSION_DENIED);
        assertSame("no overlay question", before, latest());

        // Phone granted and overlay allowed: no dialog at all, and the button preference stays on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(PHONE);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame("overlay already allowed", before, latest());
        assertTrue(prefs().getBoolean("use_control_button", false));
    }
}
