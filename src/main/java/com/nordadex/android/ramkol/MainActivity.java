/*
 * Settings screen built from a preference resource. It also leads the user through runtime
 * permissions and offers menu actions to send the log, reset the saved Bluetooth headset address,
 * email support and open the store page. On start it may show a one-time popup, then asks for
 * phone-state access. Once that is granted, it checks whether overlay drawing is needed for the
 * control button. Permission answers come back through onRequestPermissionsResult and
 * onActivityResult, which either carry the chain on or turn the control button off. Preference
 * clicks refresh widgets or open follow-up dialogs.
 */
package com.nordadex.android.ramkol;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.ui.preference.BluetoothDevicePreference;
import com.nordadex.android.ramkol.utils.InAppHelper;
import com.nordadex.android.ramkol.utils.PreferenceHelper;
import com.nordadex.android.ramkol.widget.ActiveProvider;
import com.nordadex.android.utils.Helper;

import java.io.File;

public class MainActivity extends PreferenceActivity {
    /**
     * Request codes that send each permission answer and the overlay settings result to the right
     * case below.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE = 10;
    private static final int PERMISSIONS_REQUEST_PHONE = 11;
    private static final int PERMISSIONS_REQUEST_DRAW_OVER_OTHER_APPS = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // InAppHelper is set up here and released in onDestroy, so it lasts for the whole life of
        // this activity.
        InAppHelper.init();
        // If the preference resource cannot be inflated, the error is logged, a message is shown,
        // and the rest of setup is skipped, including the permission checks.
        try {
            addPreferencesFromResource(R.xml.settings);
        } catch (Exception e) {
            Logger.error(e, "Unexpected error 102 - Failed to inflate main layout");
            Helper.showMessage("Unexpected error 102");
            return;
        }

        setContentView(R.layout.preferences_layout);

        Preference iconTypePreference = findPreference("icon_type");
        // A change of icon type refreshes the widgets. Returning true lets the new value be saved.
        if (iconTypePreference != null) {
            iconTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ActiveProvider.updateWidgets(MainActivity.this);
                    return true;
                }
            });
        }

        // The popup shows only once, because the flag is cleared right after it is shown. The
        // phone permission check waits until the popup is dismissed, so it starts only after the
        // popup is gone.
        if (PreferenceHelper.isShowDialogOnStartup()) {
            // Popup.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.popup_title);
            builder.setMessage(R.string.popup_text);
            builder.setPositiveButton(R.string.popup_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    verifyPhonePermission();
                }
            });

            alertDialog.show();
            PreferenceHelper.setShowDialogOnStartup(false);
        } else {
            verifyPhonePermission();
        }
    }

    /**
     * First step of the permission chain. Below Android M, or when READ_PHONE_STATE is already
     * granted, it goes straight to the overlay check. Otherwise it asks for the permission, and
     * first shows an explanation when the system says a rationale should be shown. The answer
     * arrives in onRequestPermissionsResult with PERMISSIONS_REQUEST_PHONE.
     */
    private void verifyPhonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {

                Logger.info("Show explanation for READ_PHONE_STATE permission");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.permission_title);
                builder.setMessage(getString(R.string.permission_phone, getString(R.string.app_name)));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                PERMISSIONS_REQUEST_PHONE);
                    }
                });
                // Cancelling ends the chain here, and the overlay check is not reached.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Logger.info("User denied READ_PHONE_STATE info!");
                        Helper.showMessage(getString(R.string.permission_denied_phone));
                    }
                });

                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSIONS_REQUEST_PHONE);
            }
        } else {
            verifyShowOnOtherPermission();
        }
    }

    /**
     * Second step of the chain. It also runs when the control button box is checked, since overlay
     * drawing is only needed while the control button is in use.
     */
    private void verifyShowOnOtherPermission() {
        // Android M Permission check
        boolean hasPermission = !PreferenceHelper.useControlButton() ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(Helper.getContext());

        // hasPermission is true when the control button is off, when the device is below M, or
        // when overlays are already allowed. For example, on M with the button on and overlays off
        // it is false and the dialog is shown; otherwise the method returns without showing
        // anything.
        if (!hasPermission) {
            Logger.info("Show explanation for SYSTEM_ALERT_WINDOW permission");
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.permission_title);
            builder.setMessage(getString(R.string.permission_draw_over_other_apps,
                    getString(R.string.app_name)));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Overlay access is granted on a system settings screen, not through
                    // requestPermissions, so the result comes back in onActivityResult.
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivityForResult(myIntent, PERMISSIONS_REQUEST_DRAW_OVER_OTHER_APPS);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Logger.info("User denied SYSTEM_ALERT_WINDOW info!");
                    Helper.showMessage(getString(R.string.permission_denied_draw_over_other_apps));
                    // Declining turns the control button off both in storage and in its checkbox
                    // on screen.
                    disableControlButton();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what InAppHelper.init set up in onCreate.
        InAppHelper.dispose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_DRAW_OVER_OTHER_APPS:
                // resultCode is not used. The overlay state is read again directly, by the same
                // rule as the control button check but without the button setting.
                boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(Helper.getContext());
                if (hasPermission) {
                    Logger.info("User allowed SYSTEM_ALERT_WINDOW");
                } else {
                    Logger.info("User denied SYSTEM_ALERT_WINDOW");
                    Helper.showMessage(getString(R.string.permission_denied_draw_over_other_apps));
                    disableControlButton();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_STORAGE:
                // Only index 0 is read because each request made here asks for a single
                // permission; an interrupted request gives empty arrays and counts as a denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Logger.info("User denied WRITE_EXTERNAL_STORAGE info!");
                    Helper.showMessage(getString(R.string.permission_denied_storage));
                } else {
                    // Once storage access is granted, the log send that the menu started goes
                    // ahead.
                    sendLog();
                }
                break;
            case PERMISSIONS_REQUEST_PHONE:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Logger.info("User denied READ_PHONE_STATE info!");
                    Helper.showMessage(getString(R.string.permission_denied_phone));
                } else {
                    // Granting phone access moves on to the overlay check, the next step of the
                    // chain.
                    verifyShowOnOtherPermission();
                }
                break;
            // This case only logs a denial. Overlay access is sought through
            // startActivityForResult, and that result is handled in onActivityResult.
            case PERMISSIONS_REQUEST_DRAW_OVER_OTHER_APPS:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Logger.info("User denied SYSTEM_ALERT_WINDOW info!");
                    Helper.showMessage(getString(R.string.permission_denied_draw_over_other_apps));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ret stays true for the items handled here; any other item is passed to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menuSendLog:
                // Same pattern as the phone check. Below M, or with storage access granted, the
                // log is sent at once. Otherwise the permission is requested, with an explanation
                // first when a rationale should be shown, and sendLog then runs from
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        Logger.info("Show explanation for WRITE_EXTERNAL_STORAGE permission");
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.permission_title);
                        builder.setMessage(getString(R.string.permission_send_log, getString(R.string.app_name)));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSIONS_REQUEST_STORAGE);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Logger.info("User denied WRITE_EXTERNAL_STORAGE info!");
                                Helper.showMessage(getString(R.string.permission_denied_storage));
                            }
                        });

                        final AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_STORAGE);
                    }
                } else {
                    sendLog();
                }
                break;
            case R.id.menuResetBluetoothStatus:
                Logger.info("Reset bluetooth status");
                // Clears the headset address stored by PreferenceHelper.
                PreferenceHelper.resetBluetoothHeadsetAddress();
                break;
            case R.id.menuContactUs:
                // The support email puts the app name in the subject and the Android release and
                // device name in the body, with no attachment.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
                emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailText());
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.setType("text/plain");
                startActivity(Intent.createChooser(emailIntent, "Email:"));
                break;
            case R.id.menuRate:
                final Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the store listing for this package through a market URI.
                rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(rateIntent);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Keeps the stored setting and the on-screen checkbox in step. The instanceof check skips the
     * box if the key is missing or has another type.
     */
    private void disableControlButton() {
        PreferenceHelper.disableControlButton();
        Preference p = findPreference("use_control_button");
        if (p instanceof CheckBoxPreference) {
            ((CheckBoxPreference) p).setChecked(false);
        }
    }

    private void sendLog() {
        try {
            // The log is written to a hidden folder on external storage, which is why storage
            // permission is requested before this runs.
            File dir = new File(Environment.getExternalStorageDirectory(), ".ramkol");
            if (dir.isDirectory() || dir.mkdirs()) {
                File file = new File(dir, "auto-speaker.log");
                // dumpLog replaces any earlier copy of this file with the rotated backups and the
                // current log joined into one.
                Logger.dumpLog(file);

                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
                emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailText());

                // The file is shared as a FileProvider content URI instead of a file path.
                // getUriForFile throws if the authority or path is not set up for the provider,
                // and the catch below turns that into a message.
                Uri uri = FileProvider.getUriForFile(this, "com.example.android.ramkol.provider", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.setType("text/plain");
                startActivity(Intent.createChooser(emailIntent, "Email:"));
            } else {
                Logger.error("Failed to create directory: %s", dir.getAbsolutePath());
                Helper.showMessage("Failed to send log");
            }
        } catch (Exception e) {
            Logger.error(e, "Failed to send log file");
            Helper.showMessage("Failed to send log: " + e.getMessage());
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String key = preference.getKey();
        // Toggling the active switch refreshes the home screen widgets.
        if ("active".equals(key)) {
            ActiveProvider.updateWidgets(this);
        } else if ("manual_bluetooth_configuration".equals(key)) {
            // Checking manual Bluetooth configuration opens the device picker held by the
            // audio_bluetooth_devices preference. Unchecking it does nothing more.
            if (preference instanceof CheckBoxPreference) {
                if (((CheckBoxPreference) preference).isChecked()) {
                    Preference p = findPreference("audio_bluetooth_devices");
                    if (p instanceof BluetoothDevicePreference) {
                        ((BluetoothDevicePreference) p).show();
                    } else {
                        Logger.error("Wrong preference type for %s: %s",
                                "audio_bluetooth_devices",
                                p == null ? null : p.getClass().getName());
                    }
                }
            } else {
                Logger.error("Wrong preference type for %s: %s",
                        "manual_bluetooth_configuration",
                        preference.getClass().getName());
            }
        } else if ("use_control_button".equals(key)) {
            if (preference instanceof CheckBoxPreference) {
                // Checking the control button runs the overlay check again, so the user can grant
                // access right away.
                if (((CheckBoxPreference) preference).isChecked()) {
                    verifyShowOnOtherPermission();
                }
            }
        }
        // The superclass call runs for every key, so the default click handling is kept.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private String getEmailSubject() {
        // The subject is the app name followed by a fixed version string.
        return String.format("%s %s", getString(R.string.app_name), "6.0");
    }

    private String getEmailText() {
        // The body lists the Android release and the device name, one per line.
        return String.format("Android version: %s\nDevice: %s\n", Build.VERSION.RELEASE, Helper.getDeviceName());
    }
}
