/*
 * Gives each subclass one single-thread executor, so its queued work runs in arrival order. It
 * also gives a main-looper Handler that posts the sendBroadcast calls. onDestroy refuses new work,
 * but tasks already queued still run to the end.
 */
package com.GalnoRia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of FileDownloader, AudioCacheSaver and AudioCacheLoader: their requests run one after
 * another off the main thread, and their broadcasts are sent from the main thread, where the
 * receivers run.
 */
abstract class WorkerService extends Service {

	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		queue.shutdown();
	}

	final void runQueued(Runnable work) {
		queue.execute(work);
	}

	final void broadcast(final Intent i) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(i);
			}
		});
	}
}
