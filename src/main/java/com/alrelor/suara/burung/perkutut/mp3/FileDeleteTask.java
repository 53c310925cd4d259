/*
 * execute(paths) runs doInBackground over every path, then onPostExecute passes its single Boolean
 * to the DeleteCallback, which may be null.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A failed delete of a file that no longer exists still counts as success. With no
			// paths at all the result is true.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onDeleteResult(success);
		}
	}
}
