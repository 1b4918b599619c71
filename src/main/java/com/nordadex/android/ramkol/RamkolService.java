/*
 * Runs as a foreground service that keeps one ongoing status notification up to date. Each start
 * command carries three flags, and from them updateNotification picks either the "active" icon,
 * text and target activity or the "suspended" ones. On Android O and later, the notification
 * channel is created in onCreate, before any start command posts a notification on it. The service
 * cannot be bound. Stopping it removes the notification through stopForeground(true).
 */
package com.nordadex.android.ramkol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.utils.IconType;
import com.nordadex.android.ramkol.utils.PreferenceHelper;
import com.nordadex.android.utils.Helper;

public class RamkolService extends Service {
	
	private static final String CHANNEL_DEFAULT_IMPORTANCE = "Default Channel";
	
	public static final String EXTRA_CURRENT_CALL_ACTIVE= "EXTRA_CURRENT_CALL_ACTIVE";
	public static final String EXTRA_HAS_BLUETOOTH_HEADSET = "EXTRA_HAS_BLUETOOTH_HEADSET";
	public static final String EXTRA_HAS_WIRED_HEADSET = "EXTRA_HAS_WIRED_HEADSET";
	
	@Override
	public void onCreate() {
		// On O and later, startForeground needs this channel to exist; creating it again with the
		// same id does not duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_DEFAULT_IMPORTANCE, CHANNEL_DEFAULT_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
        }
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		super.onStartCommand(intent, flags, startId);
		// A missing call-active extra defaults to true and the headset extras default to false, so
		// an intent without extras shows the active state.
		boolean currentCallActive = intent.getBooleanExtra(EXTRA_CURRENT_CALL_ACTIVE, true);
		boolean hasBluetoothHeadset = intent.getBooleanExtra(EXTRA_HAS_BLUETOOTH_HEADSET, false);
		boolean hasWiredHeadset = intent.getBooleanExtra(EXTRA_HAS_WIRED_HEADSET, false);
		updateNotification(currentCallActive,hasBluetoothHeadset,hasWiredHeadset);
		
		return Service.START_NOT_STICKY;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void updateNotification(boolean currentCallActive, boolean hasBluetoothHeadset,
			boolean hasWiredHeadset) {
		Notification notification = null;
		int icon;
		int iconImageSource;
		Class<?> intentActivity;
		String message;
		
		// get the icon type
		IconType iconType = PreferenceHelper.getIconType();
		
		Logger.info("update notification: %s, %s, %s", currentCallActive, hasBluetoothHeadset, hasWiredHeadset);
		// Active only when a call is active and neither headset kind is present; for example, an
		// active call with a wired headset takes the suspended branch.
		if (currentCallActive && !hasBluetoothHeadset && !hasWiredHeadset) {
			iconImageSource = iconType.ic_on;
			icon = iconType.ic_notification_on;
			intentActivity = NotificationActiveActivity.class;
			message = Helper.getContext().getResources().getString(R.string.notification_active);
		} else {
			iconImageSource = iconType.ic_off;
			icon = iconType.ic_notification_off;
			intentActivity = NotificationSuspendedActivity.class;
			message = Helper.getContext().getResources().getString(R.string.notification_not_active);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			notification = new Notification.Builder(this, CHANNEL_DEFAULT_IMPORTANCE)
					.setSmallIcon(icon)
			        .setLargeIcon(Icon.createWithResource(this, iconImageSource))
			        .setContentTitle(getText(R.string.app_name))
			        .setContentText(message)
					.build();
		}
		else {
			// Before O, the notification is built with the legacy constructor and a custom
			// RemoteViews layout; the icon passed as 0 is replaced by the chosen icon just below.
			notification = new Notification(
					0,Helper.getContext().getResources().getString(R.string.notification_service),0);	
			notification.contentView = new RemoteViews(Helper.getContext().getPackageName(),R.layout.notification_layout);	
			notification.icon = icon;	
			notification.contentView.setImageViewResource(R.id.image, iconImageSource);
			notification.contentView.setTextViewText(R.id.title, Helper.getContext().getResources().getString(R.string.app_name));
			notification.contentView.setTextViewText(R.id.displayText, message);
		}
		
		Intent intent = new Intent(Helper.getContext(), intentActivity);	
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);	
		// The content intent and the no-clear flag are applied after either build path. Posting
		// with the fixed id 1 on each start command replaces the previous notification instead of
		// adding another.
		notification.contentIntent = PendingIntent.getActivity(this, 0, intent,0);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(1, notification);
	}

}
