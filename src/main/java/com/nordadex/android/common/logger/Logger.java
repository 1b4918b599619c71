/*
 * Static file logger that sends each message to logcat and to a UTF-8 log file in a set directory,
 * and rotates that file when it reaches a size limit. init must first succeed with a usable
 * directory; until then info and error do nothing. Every write goes through ensureOpen. It moves
 * the current file into numbered backups when the file is too big, then reopens or recreates it,
 * and tells the listener when a new file starts. dumpLog joins the backups, oldest first, and the
 * current file into one file.
 */
package com.nordadex.android.common.logger;

import android.util.Log;

import com.nordadex.android.common.io.IoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

public class Logger {
	private static String tag = "Sample-Group";
	private static File logDir = null;
	private static String fileName = "logger.log";
	private static String filePattern = "logger-%d.log";
	private static int maxFileSize = 50 * 1024;
	private static int maxOldFiles = 3;
	private static LoggerStatusListener listener = null;

	private static boolean enable = false;
	private static File logFile = null;
	private static PrintStream logPs = null;

	// set while the listener runs, so its own log calls skip the size check
	private static boolean skipFileSizeCheck = false;

	/**
	 * A null argument keeps the current value, so a later call changes only what it passes.
	 * Logging is enabled only when the directory exists or can be created and is writable, and the
	 * file is then opened.
	 */
	public static synchronized void init(String tag, File logDir, String fileName, String filePattern, Integer maxFileSize, Integer maxOldFiles, LoggerStatusListener listener) {
		if (tag != null) Logger.tag = tag;
		if (logDir != null) Logger.logDir = logDir;
		if (fileName != null) Logger.fileName = fileName;
		if (filePattern != null) Logger.filePattern = filePattern;
		if (maxFileSize != null) Logger.maxFileSize = maxFileSize;
		if (maxOldFiles != null) Logger.maxOldFiles = maxOldFiles;
		if (listener != null) Logger.listener = listener;

		if (Logger.logDir == null) {
			enable = false;
			logcatError("Logger directory cannot be null!");
		} else if (!Logger.logDir.isDirectory() && !Logger.logDir.mkdirs()) {
			enable = false;
			logcatError("Failed to create logger directory: %s", Logger.logDir);
		} else if (!Logger.logDir.canWrite()) {
			enable = false;
			logcatError("Cannot write to logger directory: %s", Logger.logDir);
		} else {
			ensureClose();
			logFile = new File(Logger.logDir, Logger.fileName);
			enable = true;
			ensureOpen();
		}
	}

	public static synchronized void dumpLog(File file) throws IOException {
		// With maxOldFiles 3 the list holds pattern index 3, 2, 1 and then the current file, so
		// the output runs from oldest to newest.
		File[] src = new File[maxOldFiles + 1];
		for (int i = maxOldFiles; i > 0; i--) {
			src[maxOldFiles - i] = new File(logDir, String.format(filePattern, i));
		}
		src[maxOldFiles] = logFile;

		IoHelper.append(src, file);
	}

	public static synchronized void info(String msg, Object... values) {
		if (ensureOpen()) {
			writeLog(formatMessage(msg, values), null);
			logcatInfo(msg, values);
		}
	}

	public static void error(String msg, Object... values) {
		error((Throwable) null, msg, values);
	}

	public static synchronized void error(Throwable tr, String msg, Object... values) {
		if (ensureOpen()) {
			writeLog(formatMessage(msg, values), tr);
			logcatError(tr, msg, values);
		}
	}

	public static void logcatInfo(String msg, Object... values) {
		String s = formatMessage(msg, values);
		Log.i(tag, s);
	}

	public static void logcatError(String msg, Object... values) {
		logcatError(null, msg, values);
	}

	public static void logcatError(Throwable tr, String msg, Object... values) {
		String s = formatMessage(msg, values);
		if (tr == null) {
			Log.e(tag, s);
		} else {
			Log.e(tag, s, tr);
		}
	}

	private static String formatMessage(String msg, Object[] values) {
		if (msg == null) msg = "null";
		if (values != null && values.length > 0) {
			msg = String.format(msg, values);
		}

		// The result is the date, the time, the thread name in brackets, then the message.
		return String.format("%1$tF %1$tT [%2$s] - %3$s", new Date(), Thread.currentThread().getName(), msg);
	}

	private static void writeLog(String msg, Throwable e) {
		try {
			logPs.println(msg);
			if (e != null) e.printStackTrace(logPs);
		} catch (Exception ex) {
			// A failed write closes the stream, so the next ensureOpen finds the file present but
			// not open and reopens it in append mode.
			ensureClose();
			logcatError(ex, "Failed to write log: " + msg);
		}
	}

	private static boolean ensureOpen() {
		if (isEnable()) {

			if (!skipFileSizeCheck) {
				// Rotation renames the current file away, so the exists check below then finds no
				// file and starts a new one.
				if (logFile.length() >= maxFileSize) flipFiles();
				if (!logFile.exists()) {
					open(false);
					if (listener != null) {
						try {
							// The flag stops log calls made inside the listener from running
							// rotation again and notifying a second time.
							skipFileSizeCheck = true;
							listener.newFileStarted();
						} finally {
							skipFileSizeCheck = false;
						}
					}
				} else if (!isOpen()) {
					open(true);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	private static void open(boolean append) {
		if (isEnable()) {
			ensureClose();
			try {
				OutputStream logFos = new FileOutputStream(logFile, append);
				// always use UTF-8 encoding - do not use default encoding
				logPs = new PrintStream(logFos, true, "UTF-8");
			} catch (Exception e) {
				// On failure logging stays off until init runs again, and ensureOpen returns false
				// for every later call.
				logcatError(e, "Failed to open log file: %s", logFile);
				logPs = null;
				enable = false;
			}
		}
	}

	private static void ensureClose() {
		if (isOpen()) {
			if (logPs != null) {
				logPs.close();
			}
			logPs = null;
		}
	}

	private static void flipFiles() {
		ensureClose();
		// Works from the highest index down, so each backup moves up before its slot is reused.
		// The oldest backup is deleted and the current file becomes index 1.
		for (int i = maxOldFiles; i > 0; i--) {
			flipFiles(i);
		}
	}

	private static void flipFiles(int index) {
		if (index >= 1) {
			File newFile = new File(logDir, String.format(filePattern, index));
			File oldFile;
			if (index == 1) {
				oldFile = logFile;
			} else {
				oldFile = new File(logDir, String.format(filePattern, index - 1));
			}
			if (newFile.exists()) newFile.delete();
			if (oldFile.exists()) oldFile.renameTo(newFile);
		}
	}

	public static boolean isEnable() {
		return enable;
	}

	private static boolean isOpen() {
		return logPs != null;
	}

	public static interface LoggerStatusListener {
		void newFileStarted();
	}
}
