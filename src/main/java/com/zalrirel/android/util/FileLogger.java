/*
 * Writes each message to logcat and, while file logging is on, through a logback file appender to
 * one log file. File output starts off. Turning it on deletes the file, resets the logback context
 * and attaches a fresh appender to the root logger; this also creates the slf4j logger that every
 * file write uses. Excluded tags are kept out of the file and out of debug, debugError and verbose
 * logcat output, but info, warn and error always reach logcat.
 */
package com.zalrirel.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileLogger {
	private final File logFile;
	private final String tag;
	private final boolean suppressLogcat;
	private boolean fileLogging;
	private List<String> excludedTags = new ArrayList<String>();
	private Logger logger;

	FileLogger(Context appContext, String tag, String subTag, boolean suppressLogcat) {
        // Below API 24 the file goes in external storage; from API 24 on, it goes in a logs folder
        // under the app's private files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        	// < Android 7.0
        	logFile = new File(Environment.getExternalStorageDirectory(), "app.heater.log");
        } else {
        	// >= Android 7.0
        	logFile = new File(appContext.getFilesDir(), "logs/" + "app.heater.log");
        }

        // Null parts become empty, so tag "App" with a null subTag gives "[App][]"; this string is
        // the logcat tag and the first field of each file message.
        this.tag = "[" + ((tag == null) ? "" : tag) + "][" + ((subTag == null) ? "" : subTag) + "]";
        this.suppressLogcat = suppressLogcat;

       	// fileLogging is still false here, so this line goes only to logcat, and only when
       	// suppressLogcat is false.
       	debug("MyLog", "The path of log file is " + logFile.getAbsolutePath());
	}

	/**
	 * Resets the process-wide logback context, which drops all of its appenders, not only the ones
	 * added here.
	 */
	private void resetLoggerContext() {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		lc.reset();
	}

	private boolean shouldLogToFile(String tag) {
		return fileLogging && !excludedTags.contains(tag);
	}

	private void attachFileAppender() {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

		// encoder
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(lc);
		encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
		encoder.start();

		// file appender
		FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
		fileAppender.setContext(lc);
		fileAppender.setFile(logFile.getAbsolutePath());
		fileAppender.setEncoder(encoder);
		fileAppender.start();

		// attach
		ch.qos.logback.classic.Logger localLogger = (ch.qos.logback.classic.Logger) LoggerFactory
				.getLogger("ROOT");
		localLogger.addAppender(fileAppender);

		logger = LoggerFactory.getLogger(AppLogger.class);
	}

	private boolean shouldLogToLogcat(String tag) {
		return !suppressLogcat && !excludedTags.contains(tag);
	}

	private void clearLog() {
		// Runs while fileLogging is still false, so this line never reaches the old file.
		debug("MyLog", "clearLog()");
		resetLoggerContext();

		if (logFile.exists()) {
			logFile.delete();
		}

		// Reattach the file appender
		attachFileAppender();
	}

	public void excludeTag(String tag) {
		this.excludedTags.add(tag);
	}

	public void debug(String tag, String msg) {
		if (shouldLogToFile(tag)) {
			// Set only after attachFileAppender has run, because shouldLogToFile needs fileLogging
			// to be true.
			logger.debug("{} - [{}]{}", this.tag, tag, msg);
		}

		if (!shouldLogToLogcat(tag)) {
            return;
		}

		Log.i(this.tag, "[" + tag + "]" + msg);
	}

	public void debugError(String tag, String msg, Throwable tr) {
		if (shouldLogToFile(tag)) {
			// When a Throwable follows the three placeholder arguments, slf4j logs it with its
			// stack trace.
			logger.debug("{} - [{}]{}", this.tag, tag, msg, tr);
		}

		if (!shouldLogToLogcat(tag)) {
            return;
		}

		Log.i(this.tag, "[" + tag + "]" + msg, tr);
	}

	void setFileLogging(boolean logToFile) {
		debug("MyLog", "logToFile(" + logToFile + ")");
		// Only a change from off to on clears the file and reattaches the appender; turning it off
		// leaves the appender attached but unused.
		if ((FileLogger.this.fileLogging == false) && (logToFile == true)) {
			clearLog();
		}

		FileLogger.this.fileLogging = logToFile;
	}

	boolean isFileLogging() {
		return FileLogger.this.fileLogging;
	}

	public void info(String tag, String msg) {
		if (shouldLogToFile(tag)) {
			logger.info("{} - [{}]{}", this.tag, tag, msg);
		}

		Log.i(this.tag, "[" + tag + "]" + msg);
	}

	public void warnError(String tag, String msg, Throwable tr) {
		if (shouldLogToFile(tag)) {
			logger.warn("{} - [{}]{}", this.tag, tag, msg, tr);
		}

		Log.w(this.tag, "[" + tag + "]" + msg, tr);
	}

	public void warn(String tag, String msg) {
		if (shouldLogToFile(tag)) {
			logger.warn("{} - [{}]{}", this.tag, tag, msg);
		}

		Log.w(this.tag, "[" + tag + "]" + msg);
	}

	public void errorThrowable(String tag, String msg, Throwable tr) {
		if (shouldLogToFile(tag)) {
			logger.error("{} - [{}]{}", this.tag, tag, msg, tr);
		}

		Log.e(this.tag, "[" + tag + "]" + msg, tr);
	}

	public void error(String tag, String msg) {
		if (shouldLogToFile(tag)) {
			logger.error("{} - [{}]{}", this.tag, tag, msg);
		}

		Log.e(this.tag, "[" + tag + "]" + msg);
    }

    public void verbose(String tag, String msg) {
		if (shouldLogToFile(tag)) {
			logger.debug("{} - [{}]{}", this.tag, tag, msg);
		}

		if (!shouldLogToLogcat(tag)) {
            return;
		}
		Log.v(this.tag, "[" + tag + "]" + msg);
    }
}
