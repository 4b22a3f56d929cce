/*
 * Static front for one FileLogger that is created lazily and shared by the whole process. init
 * only stores the context, the tags and the logcat flag; the first logging call after it builds
 * the FileLogger from them. So init must come first, and later init calls do not change a logger
 * that already exists. Every level method forwards to that one instance.
 */
package com.zalrirel.android.util;

import android.content.Context;

public class AppLogger {
	private static Context appContext;
	private static String tag;
	private static String subTag;
	/**
	 * Read only when the logger is first created; true hides debug and verbose calls from logcat.
	 */
	private static boolean suppressLogcat = true;
	private static FileLogger logger;
	private AppLogger() { }
    
	/**
	 * Creation happens under the class lock so that concurrent first calls share one instance;
	 * once it exists, the parameters are ignored.
	 */
	private static FileLogger getLogger(String tag, String subTag, boolean suppressLogcat) {
		synchronized (AppLogger.class) {
			if (logger == null) {
				logger = new FileLogger(appContext, tag, subTag, suppressLogcat);
			}
		}
		
		return logger;
	}
	
    public static void init(Context appContext, String tag, String subTag, boolean suppressLogcat) {
    	AppLogger.appContext = appContext;
    	AppLogger.tag = tag;
    	AppLogger.subTag = subTag;
    	AppLogger.suppressLogcat = suppressLogcat;
    }
    
    /**
     * @param tag tag to ignore record log into file
     */
    public static void excludeTag(String tag) {
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).excludeTag(tag);
    }
	
    public static void debug(String tag, String msg) {
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).debug(tag, msg);
    }
    
    public static void debugError(String tag, String msg, Throwable tr) {
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).debugError(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
    
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).info(tag, msg);
    }

    public static void warnError(String tag, String msg, Throwable tr) {
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).warnError(tag, msg, tr);
    }
    
    public static void warn(String tag, String msg) {
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).warn(tag, msg);
    }
    
    public static void errorThrowable(String tag, String msg, Throwable tr) {
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).errorThrowable(tag, msg, tr);
    }
    
    public static void error(String tag, String msg) {
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).error(tag, msg);
    }

    public static void verbose(String tag, String msg) {
    	getLogger(AppLogger.tag, AppLogger.subTag, AppLogger.suppressLogcat).verbose(tag, msg);
    }

    /**
     * Unlike the level methods, these two read the field directly, so a logging call must already
     * have created the logger.
     */
    public static void setFileLogging(boolean logToFile) {
    	logger.setFileLogging(logToFile);
    }
    
    public static boolean isFileLogging() {
    	return logger.isFileLogging();
    }
}
