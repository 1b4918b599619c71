/*
 * Robolectric tests for the main activity's options menu: sending the log, resetting the Bluetooth
 * status, contacting, and rating. Each test starts from a settings activity built after the
 * startup dialog is switched off and the phone-state permission is granted. That way menu clicks
 * reach their handlers instead of a dialog or a permission prompt. Share actions are checked by
 * unwrapping the chooser intent the activity starts, through chosen().
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.app;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.utils.PreferenceHelper;
import com.nordadex.android.utils.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Built anew before each test; the denied-permission test replaces it with an activity of its
     * own.
     */
    private MainActivity activity;

    @Before
    public void openSettings() {
        prefs().edit().putBoolean("dialog_on_startup", false).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops whatever the activity launched during setup, so getNextStartedActivity in a test
        // returns only what the menu click started.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Takes the next started activity, asserts it is a chooser, and returns the intent it wraps in
     * EXTRA_INTENT; a click that started nothing ends in a NullPointerException here.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendLogAsksForStorageThenSharesTheJoinedLog() throws Exception {
        Logger.info("a line to send");
        shadowOf(activity).clickMenuItem(R.id.menuSendLog);
        // The click must first ask for write access to external storage. The test then grants it
        // and replays the answer by calling onRequestPermissionsResult itself, since the request
        // alone delivers no result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The joined log is expected as a file in a hidden folder on external storage, and the
        // shared stream must name the same relative path through a content URI.
        File log = new File(Environment.getExternalStorageDirectory(), ".ramkol/auto-speaker.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("a line to send"));
        Intent email = chosen();
        assertEquals(Uri.parse("content://com.example.android.ramkol.provider/ramkol/auto-speaker.log"),
                email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendLogWhileThePhoneRequestIsOpenCountsAsDenied() {
        // Denying phone state before building a fresh activity leaves that permission request
        // open. The storage request from the menu then counts as denied, and the activity says so
        // in a toast.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuSendLog);
        assertEquals(app().getString(R.string.permission_denied_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherMenuItems() {
        // Stores one headset address so the reset item has something to clear.
        PreferenceHelper.addBluetoothHeadsetAddress("00:11:22:33:44:55");
        shadowOf(activity).clickMenuItem(R.id.menuResetBluetoothStatus);
        assertTrue(PreferenceHelper.getBluetoothHeadsetAddresses().isEmpty());

        shadowOf(activity).clickMenuItem(R.id.menuContactUs);
        Intent email = chosen();
        // The subject carries the app name and version; the body lists the Android release and the
        // device name, each line ending in a newline.
        assertEquals("Ramkol 6.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Android version: " + Build.VERSION.RELEASE + "\nDevice: " + Helper.getDeviceName() + "\n",
                email.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menuRate);
        // Rating starts its activity directly, without a chooser, so the next started intent's
        // data is the store URI.
        assertEquals(Uri.parse("market://details?id=com.nordadex.android.ramkol"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
