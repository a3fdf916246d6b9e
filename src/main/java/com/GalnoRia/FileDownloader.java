/*
 * Downloads files for the cache service. Each DOWNLOAD intent is queued on the single
 * WorkerService thread. A CANCEL intent runs at once on the main thread and stops the running
 * download through the shared volatile fields. download streams the HTTP body into a .tmp file and
 * moves it over TO_PATH only once it is complete. After DOWNLOADING it then broadcasts one of
 * DOWNLOADED, CANCELLED or ERROR.
 */
package com.GalnoRia;

import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Télécharge FROM_URI dans TO_PATH, un fichier après l'autre, hors du thread principal.
 * Diffuse DOWNLOADING au début, puis DOWNLOADED, CANCELLED ou ERROR.
 * L'action CANCEL, traitée dès sa réception, arrête le téléchargement en cours de son URI.
 * OVERWRITE is not read: a requested download always replaces the file.
 */
public class FileDownloader extends WorkerService {

	// The running download, read by CANCEL on the main thread
	private volatile String currentUri;
	private volatile HttpURLConnection currentConnection;
	/**
	 * Set by CANCEL to end the copy loop.
	 */
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String uri = intent.getStringExtra("com.GalnoRia.extra.FROM_URI");
		if ("com.GalnoRia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final HttpURLConnection connection = currentConnection;
			// Only the running download can be cancelled: a CANCEL for a URI still waiting in the
			// queue, or one with no FROM_URI, does nothing.
			if (uri != null && uri.equals(currentUri)) {
				// The copy stops at its next read
				cancelled = true;
				if (connection != null) {
					// Ends a read that waits for data on Android; the JDK's disconnect waits for
					// that read instead, so it runs off the main thread
					new Thread(new Runnable() {
						@Override
						public void run() {
							connection.disconnect();
						}
					}).start();
				}
			}
		} else {
			runQueued(new Runnable() {
				@Override
				public void run() {
					download(intent);
				}
			});
		}
		return Service.START_NOT_STICKY;
	}

	private void download(Intent request) {
		String uri = request.getStringExtra("com.GalnoRia.extra.FROM_URI");
		String toPath = request.getStringExtra("com.GalnoRia.extra.TO_PATH");
		List<String> unacceptable = request.getStringArrayListExtra("com.GalnoRia.extra.UNACCEPTABLE_MIME_TYPES");
		currentUri = uri;
		// This reset is needed because a cancelled download leaves the flag true, which would stop
		// the next copy loop at once.
		cancelled = false;
		Intent downloading = event("DOWNLOADING", uri);
		downloading.putExtra("com.GalnoRia.extra.TO_PATH", toPath);
		broadcast(downloading);

		// The file is written beside TO_PATH and takes its place once whole
		File part = new File(toPath + ".tmp");
		String error = null;
		boolean done = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			currentConnection = connection;
			connection.setRequestProperty("Accept", request.getStringExtra("com.GalnoRia.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			if (code != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + code;
			} else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				error = "refused type " + type;
			} else {
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					int n;
					// Since cancelled is checked before each read, a cancel stops the copy as soon
					// as the read in progress returns.
					while (!cancelled && (n = in.read(buffer)) >= 0) {
						out.write(buffer, 0, n);
					}
				}
				// A cancelled copy is never moved, so TO_PATH keeps any earlier file and the
				// partial file is deleted below.
				if (!cancelled) {
					Files.move(part.toPath(), new File(toPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
					done = true;
				}
			}
			connection.disconnect();
		} catch (IOException e) {
			// When the disconnect from CANCEL makes a read fail, error is set here, but the
			// cancelled check below still reports CANCELLED.
			error = e.toString();
		} finally {
			currentConnection = null;
			currentUri = null;
		}
		// After a move this finds nothing; after a cancel or a failure it removes the partial
		// file.
		part.delete();

		// The cases are checked in this order, so a finished move wins over a late cancel, and a
		// cancel wins over the error it caused.
		if (done) {
			Intent downloaded = event("DOWNLOADED", uri);
			downloaded.putExtra("com.GalnoRia.extra.TO_PATH", toPath);
			downloaded.putExtra("com.GalnoRia.extra.AUTOPLAY", request.getBooleanExtra("com.GalnoRia.extra.AUTOPLAY", false));
			broadcast(downloaded);
		} else if (cancelled) {
			broadcast(event("CANCELLED", uri));
		} else {
			Intent failed = event("ERROR", uri);
			failed.putExtra("com.GalnoRia.extra.ERROR_MESSAGE", error);
			broadcast(failed);
		}
	}

	private static Intent event(String name, String uri) {
		Intent i = new Intent("com.GalnoRia.FileDownloader.broadcast." + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.GalnoRia.extra.FROM_URI", uri);
		return i;
	}
}
