/*
 * Drives a home-screen widget whose single button shows an on or off icon from the stored active
 * flag and opens WidgetActiveActivity when tapped. onUpdate reads the flag and icon set from
 * PreferenceHelper and rebuilds every instance it is given, while updateWidgets makes the system
 * call onUpdate again for all placed instances.
 */
package com.nordadex.android.ramkol.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nordadex.android.ramkol.R;
import com.nordadex.android.ramkol.utils.IconType;
import com.nordadex.android.ramkol.utils.PreferenceHelper;

public class ActiveProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Read once before the loop, so every instance refreshed in this pass shows the same
        // state.
        boolean active = PreferenceHelper.isActive();
        final int N = appWidgetIds.length;


        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_active);

            Intent intent = new Intent(context, WidgetActiveActivity.class);
            // Same intent and request code for each instance, so all buttons share one
            // PendingIntent; FLAG_UPDATE_CURRENT reuses it rather than creating duplicates.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widgetButton, pendingIntent);

            IconType iconType = PreferenceHelper.getIconType();
            if(active){
                views.setImageViewResource(R.id.widgetButton, iconType.ic_widget_on);
            }else{
                views.setImageViewResource(R.id.widgetButton, iconType.ic_widget_off);
            }

            // Without this push the widget keeps its previous icon.
            appWidgetManager.updateAppWidget (appWidgetId, views);
        }

    }



    // Broadcasts an update request to every placed instance of this widget
    public static void updateWidgets(Context context){
        Intent intent = new Intent(context,ActiveProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        ComponentName thisWidget = new ComponentName(context, ActiveProvider.class);
        // With no placed instances this is an empty array and onUpdate loops zero times.
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

}
