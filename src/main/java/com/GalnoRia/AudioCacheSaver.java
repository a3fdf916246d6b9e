/*
 * Saves a cache to a private app file without blocking the main thread. The map becomes bytes in
 * onStartCommand. The queued task writes them with MODE_PRIVATE, replacing any earlier file of
 * that name, then broadcasts SAVED or ERROR with FILENAME.
 */
package com.GalnoRia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Écrit le cache AUDIO_CACHE dans le fichier privé FILENAME de l'application, hors du thread
 * principal, puis diffuse SAVED ou ERROR avec FILENAME.
 */
public class AudioCacheSaver extends WorkerService {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String filename = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.GalnoRia.extra.AUDIO_CACHE");
		// The items are copied here, on the thread that changes them
		final byte[] content = cache.toBytes();
		runQueued(new Runnable() {
			@Override
			public void run() {
				String outcome = "SAVED";
				try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(content);
				} catch (IOException e) {
					outcome = "ERROR";
				}
				// The outcome word completes the action name, for example
				// com.GalnoRia.AudioCacheSaver.broadcast.SAVED.
				Intent i = new Intent("com.GalnoRia.AudioCacheSaver.broadcast." + outcome);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.GalnoRia.extra.FILENAME", filename);
				broadcast(i);
			}
		});
		return Service.START_NOT_STICKY;
	}
}
