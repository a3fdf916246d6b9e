/*
 * Runs one AsyncTask per delete: doInBackground removes the file, and onPostExecute passes either
 * null or the error text to the DeleteCallback.
 */
package com.GalnoRia;

import android.os.AsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Efface le fichier donné à execute(path) hors du thread principal, puis remet le résultat à
 * son DeleteCallback sur le thread principal.
 */
public class DeleteTask extends AsyncTask<String, Void, String> {

	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/** Returns null once the file is deleted, else why it was not. */
	@Override
	protected String doInBackground(String... paths) {
		try {
			// Only the first path is used. A file that is already gone throws NoSuchFileException
			// and is reported as an error, and so is a non-empty directory.
			Files.delete(Paths.get(paths[0]));
			return null;
		} catch (IOException e) {
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String error) {
		callback.onDeleteFinished(error);
	}
}
