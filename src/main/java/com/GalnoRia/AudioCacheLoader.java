/*
 * Loads a saved cache without blocking the main thread. onStartCommand reads FILENAME and queues
 * the work on the WorkerService thread. The queued task parses the private file with
 * AudioCacheMap.read and broadcasts either LOADED, carrying the new map, or ERROR. Both broadcasts
 * carry FILENAME, so a receiver can tell which request they answer.
 */
package com.GalnoRia;

import android.app.Service;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lit le cache enregistré par AudioCacheSaver dans le fichier privé FILENAME de l'application,
 * hors du thread principal, puis diffuse LOADED avec FILENAME et AUDIO_CACHE, ou ERROR avec
 * FILENAME si le fichier manque ou ne se lit pas.
 */
public class AudioCacheLoader extends WorkerService {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String filename = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
		runQueued(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent();
				try (InputStream in = openFileInput(filename)) {
					i.putExtra("com.GalnoRia.extra.AUDIO_CACHE", AudioCacheMap.read(in));
					// The action is set only after read returns, so a failed parse leaves the
					// choice to the catch block.
					i.setAction("com.GalnoRia.AudioCacheLoader.broadcast.LOADED");
				} catch (IOException | IllegalArgumentException e) {
					// Missing file, or not a saved cache
					i.setAction("com.GalnoRia.AudioCacheLoader.broadcast.ERROR");
				}
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.GalnoRia.extra.FILENAME", filename);
				broadcast(i);
			}
		});
		return Service.START_NOT_STICKY;
	}
}
