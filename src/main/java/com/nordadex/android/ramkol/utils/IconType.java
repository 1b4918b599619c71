/*
 * Groups, for each control-icon style, the resource ids of its floating-control layout and its
 * icons for the control, the widget and the notification. DialogHelper.createDialog reads
 * layout_call_control from the style returned by PreferenceHelper.getIconType(). The legacy style
 * reuses its control icons for the notification, while the other two share common notification
 * icons.
 */
package com.nordadex.android.ramkol.utils;

import com.nordadex.android.ramkol.R;

public enum IconType {

    legacy(R.layout.call_control_legacy, R.drawable.ic_legacy_on,  R.drawable.ic_legacy_off,
            R.drawable.ic_legacy_widget_on, R.drawable.ic_legacy_widget_off,
            R.drawable.ic_legacy_on, R.drawable.ic_legacy_off),
    type_a(R.layout.call_control_type_a, R.drawable.ic_type_a_on, R.drawable.ic_type_a_off,
            R.drawable.ic_type_a_widget_on, R.drawable.ic_type_a_widget_off,
            R.drawable.ic_notification_on, R.drawable.ic_notification_off),
    type_b(R.layout.call_control_type_b, R.drawable.ic_type_b_on, R.drawable.ic_type_b_off,
            R.drawable.ic_type_b_widget_on, R.drawable.ic_type_b_widget_off,
            R.drawable.ic_notification_on, R.drawable.ic_notification_off);

    public int layout_call_control;
    public int ic_on;
    public int ic_off;
    public int ic_widget_on;
    public int ic_widget_off;
    public int ic_notification_on;
    public int ic_notification_off;

    IconType(int layout_call_control, int ic_on, int ic_off, int ic_widget_on, int ic_widget_off, int ic_notification_on, int ic_notification_off) {
        this.layout_call_control = layout_call_control;
        this.ic_on = ic_on;
        this.ic_off = ic_off;
        this.ic_widget_on = ic_widget_on;
        this.ic_widget_off = ic_widget_off;
        this.ic_notification_on = ic_notification_on;
        this.ic_notification_off = ic_notification_off;
    }
}
