/*
 * Reports true when a task slot is free: the task is null, cancelled or finished.
 */
package com.rennevo.ljclient.utils;

import android.os.AsyncTask;

public class AsyncTaskUtil {
	public static boolean checkAsyncTask(AsyncTask<?, ?, ?> asyncTask) {
		if ((asyncTask == null) || (asyncTask.isCancelled())
				|| (asyncTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
			return true;
		}
		return false;
	}
}
