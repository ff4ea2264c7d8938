package com.rennevo.ljclient.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Appends the trace of an uncaught exception to ljclient.stacktrace in localPath, then hands the
 * exception to the handler that was installed before. The url would receive the traces; this
 * build passes null and keeps them local only.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private String mLocalPath;

	public CustomExceptionHandler(String localPath, String url) {
		mLocalPath = localPath;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		try {
			FileWriter writer = new FileWriter(mLocalPath + "/ljclient.stacktrace", true);
			writer.write("\n\n" + new Date() + "\n" + trace);
			writer.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, e);
		} else {
			e.printStackTrace();
		}
	}
}
