/*
 * Sets up process-wide state when the application starts: Helper gets the application context,
 * then the file logger starts writing under a log directory in the app's files directory. After
 * that, PreferenceHelper runs its upgrade and the CallHandler singleton is created. Logger is
 * initialized before the first log call in this class. The application registers itself as the
 * logger's status listener, so each time a new log file starts, a header with version, device and
 * locale details is written into it.
 */
package com.nordadex.android.ramkol;

import android.app.Application;
import android.os.Build;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.utils.CallHandler;
import com.nordadex.android.ramkol.utils.PreferenceHelper;
import com.nordadex.android.utils.Helper;

import java.io.File;
import java.util.Locale;

public class RamkolApplication extends Application implements Logger.LoggerStatusListener  {
	
	public void onCreate() {
		super.onCreate();
		          
		Helper.init(this);
		
		// This object is passed as the listener, which is how newFileStarted below gets called;
		// "logger-%d.txt" is the numbered file name pattern given alongside the main file name.
		Logger.init("RAMKOL", new File(getFilesDir(),"log"), "logger.txt", "logger-%d.txt", null, null, this);
	
		Logger.info("Application started");

		// check for upgrades
		PreferenceHelper.upgrade();
		
		// get call handler and start it
		CallHandler.getInstance();
	}
	
	public void onTerminate() {
		super.onTerminate();
		Logger.info("Application terminated");
	}

	/**
	 * Writes a header into each new log file so that every file records the app version (literal
	 * "6.0", code 40), the device build fields and the default locale.
	 */
	@Override
	public void newFileStarted() {
		Logger.info("=======================================================================================================================");

		// Application
		Logger.info("Application version: %s(%d)", "6.0", 40);

		// Device
		Logger.info("Build.ID: %s", Build.ID);
		Logger.info("Build.PRODUCT: %s", Build.PRODUCT);
		Logger.info("Build.MANUFACTURER: %s", Build.MANUFACTURER);
		Logger.info("Build.BRAND: %s", Build.BRAND);
		Logger.info("Build.DEVICE: %s", Build.DEVICE);
		Logger.info("Build.MODEL: %s", Build.MODEL);
		Logger.info("Build.HARDWARE: %s", Build.HARDWARE);
		Logger.info("Build.FINGERPRINT: %s", Build.FINGERPRINT);
		Logger.info("Build.SERIAL: %s", Build.SERIAL);

		// Locale
		Logger.info("Locale: %s", Locale.getDefault());
		
		Logger.info("=======================================================================================================================");
		
	}


}
