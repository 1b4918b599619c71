/*
 * Tests the home-screen widget for the active setting. Its button icon follows the stored active
 * flag and the icon type, and tapping it flips the flag through an activity that finishes at once.
 * Widgets are created through Robolectric's widget manager, and icon() reads which drawable
 * resource the widget's button currently shows.
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.app;
import static com.nordadex.android.ramkol.TestSupport.click;
import static com.nordadex.android.ramkol.TestSupport.idle;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import com.nordadex.android.ramkol.utils.IconType;
import com.nordadex.android.ramkol.widget.ActiveProvider;
import com.nordadex.android.ramkol.widget.WidgetActiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Set up per test instance, so it uses the Application of the test being run.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

    private int icon(int widgetId) {
        ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.widgetButton);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsAndFlipsActive() {
        int id = widgets.createWidget(ActiveProvider.class, R.layout.widget_active);
        // With active on by default and the type B icons, the widget shows the type B on icon.
        assertEquals(R.drawable.ic_type_b_widget_on, icon(id));

        widgets.getViewFor(id).findViewById(R.id.widgetButton).performClick();
        // The button's tap starts the activity from the application, so the started intent is
        // found on the application's shadow.
        Intent tap = shadowOf(app()).getNextStartedActivity();
        WidgetActiveActivity activity = Robolectric.buildActivity(WidgetActiveActivity.class, tap).create().get();
        // Runs the looper so the widget update posted after the flip is applied before the icon is
        // read.
        idle(0);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("active", true));
        assertEquals(R.drawable.ic_type_b_widget_off, icon(id));
    }

    @Test
    public void settingsChangesRefreshWidgets() {
        int id = widgets.createWidget(ActiveProvider.class, R.layout.widget_active);
        prefs().edit().putBoolean("dialog_on_startup", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(activity, "active");
        // Tapping the active checkbox turns it off, and the widget already shows the off icon.
        assertEquals(R.drawable.ic_type_b_widget_off, icon(id));

        click(activity, "icon_type");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser rows follow IconType's declaration order, so the ordinal is the row to
        // click. Active is still off, so the widget shows the legacy off icon.
        shadowOf(chooser.getListView()).performItemClick(IconType.legacy.ordinal());
        idle(0);
        assertEquals("legacy", prefs().getString("icon_type", null));
        assertEquals(R.drawable.ic_legacy_widget_off, icon(id));
    }
}
