/*
 * Drives the About and Donate entries of the settings screen. entry suppresses the startup popup,
 * opens MainActivity, taps an entry by title, confirms the started intent resolves to
 * PreferenceEventActivity, and launches that activity with the same intent. The tests then check
 * the about dialog's texts and links, that an odd-length thanks array is shown in whole pairs,
 * that a purchase result finishes the activity and logs a failure, and that a donate started after
 * the settings screen is destroyed shows a toast.
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.app;
import static com.nordadex.android.ramkol.TestSupport.click;
import static com.nordadex.android.ramkol.TestSupport.idle;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AboutDonateTest {
    /**
     * Kept so a test can tear down the settings activity later.
     */
    private ActivityController<MainActivity> settings;

    /** Taps the settings entry with this title and opens the activity that its intent names. */
    private PreferenceEventActivity entry(int title) {
        // Without this the first-run popup would sit over the list before the tap.
        prefs().edit().putBoolean("dialog_on_startup", false).commit();
        settings = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = settings.get();
        click(activity, app().getString(title));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Resolving through the package manager also covers an intent that names an action rather
        // than a class.
        assertEquals(PreferenceEventActivity.class.getName(),
                app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(PreferenceEventActivity.class, intent).setup().get();
    }

    @Test
    public void aboutShowsNameThanksTranslationsAndLinks() {
        PreferenceEventActivity activity = entry(R.string.about_preference_title);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ramkol 6.0", ((TextView) about.findViewById(R.id.app_text)).getText().toString());
        LinearLayout thanks = about.findViewById(R.id.thanksLayout);
        // The array is read as name pairs, one row per pair: six strings give three rows.
        assertEquals(app().getResources().getStringArray(R.array.special_thanks_data).length / 2, thanks.getChildCount());
        assertEquals("Beta testers", ((TextView) thanks.getChildAt(0).findViewById(R.id.name)).getText().toString());
        LinearLayout translations = about.findViewById(R.id.translationLayout);
        assertEquals("English", ((TextView) translations.getChildAt(0).findViewById(R.id.lang)).getText().toString());
        TextView rate = about.findViewById(R.id.rate);
        assertEquals("Rate Ramkol", rate.getText().toString());

        rate.performClick();
        assertEquals(Uri.parse("market://details?id=com.nordadex.android.ramkol"), shadowOf(activity).getNextStartedActivity().getData());
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted work so the finish triggered by the button has happened.
        idle(0);
        assertTrue(activity.isFinishing());
    }

    /** The about screen with one unpaired name after the thanks pairs. */
    public static class OddThanksActivity extends PreferenceEventActivity {
        /**
         * Cached so every call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            final Resources real = super.getResources();
            if (resources == null) {
                // Wraps the real assets, metrics and configuration, overriding only
                // getStringArray.
                resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] values = real.getStringArray(id);
                        String[] odd = Arrays.copyOf(values, values.length + 1);
                        odd[values.length] = "Unpaired";
                        // Only the thanks array gets the extra element: six strings become seven,
                        // and seven / 2 still expects three rows.
                        return id == R.array.special_thanks_data ? odd : values;
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void unpairedTrailingEntryIsDropped() {
        // Started straight from the action, bypassing the settings screen.
        Intent about = new Intent("com.nordadex.android.ramkol.action.ABOUT");
        Robolectric.buildActivity(OddThanksActivity.class, about).setup();
        LinearLayout thanks = ShadowDialog.getLatestDialog().findViewById(R.id.thanksLayout);
        // Expected count comes from the unmodified resources, so a row for the unpaired name would
        // fail.
        assertEquals(app().getResources().getStringArray(R.array.special_thanks_data).length / 2, thanks.getChildCount());
    }

    @Test
    public void donateEndsUnpaidAndFinishes() throws Exception {
        PreferenceEventActivity activity = entry(R.string.donate_preference_title);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        // The purchase flow must be started for result with request code 10001.
        assertEquals(10001, store.requestCode);

        // An OK result with no data must finish quietly: no toast, only a log line.
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        // Same log file Logger writes under the files directory.
        File log = new File(app().getFilesDir(), "log/logger.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Purchase failed!"));
    }

    @Test
    public void otherResultsAndReleasedHelperAreHandled() throws Exception {
        PreferenceEventActivity activity = entry(R.string.donate_preference_title);
        // Request code 5 is not the purchase code, so the log must not say it was passed to
        // iabHelper.
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        File log = new File(app().getFilesDir(), "log/logger.txt");
        assertFalse(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("handled by iabHelper"));

        // The settings activity is destroyed first; the new donate start is then expected to show
        // a toast, whose text is not checked.
        settings.pause().stop().destroy();
        Intent donate = new Intent("com.nordadex.android.ramkol.action.DONATE");
        activity = Robolectric.buildActivity(PreferenceEventActivity.class, donate).setup().get();
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
