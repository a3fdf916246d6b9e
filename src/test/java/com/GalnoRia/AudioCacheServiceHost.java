/*
 * Drives AudioCacheService under Robolectric the way Android would. start() creates and binds the
 * service. run() turns each step of the steps property into an intent or a bound call. settle()
 * then handles started services, the main looper and the broadcast list until the app goes quiet.
 * Started services are kept by class name, so each worker service keeps its queue and state across
 * intents.
 */
package com.GalnoRia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric hosts AudioCacheService in place of Android. It creates and binds the
 * service, runs the steps of -Dsteps="STEP; STEP; ...", creates once and keeps each service the
 * app starts, hands it each intent through onStartCommand, runs the main looper and prints every
 * broadcast the app sends. Tests use it as their host too.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceHost {

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<AudioCacheService> controller;
	LocalBinder binder;
	/**
	 * One instance per service class, so a CANCEL reaches the FileDownloader object whose download
	 * is running.
	 */
	private final Map<String, Service> started = new HashMap<String, Service>();
	private int startId;
	/**
	 * Index of the first broadcast not yet printed.
	 */
	private int broadcastsSeen;

	@Test
	public void run() {
		AudioCacheService service = start();
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] w = step.trim().split("\\s+");
			String arg = w.length > 1 ? w[1] : null;
			switch (w[0]) {
			// A blank step, such as one left by a trailing semicolon or an empty property, is
			// skipped without settling.
			case "": continue;
			case "DOWNLOAD":
				Intent i = action("DOWNLOAD", "FROM_URI", arg);
				for (int k = 2; k < w.length; k++) {
					// Each word after the URI becomes a true boolean extra: autoplay sets
					// com.GalnoRia.extra.AUTOPLAY.
					i.putExtra("com.GalnoRia.extra." + w[k].toUpperCase(), true);
				}
				service.onStartCommand(i, 0, ++startId);
				break;
			case "DELETE": service.onStartCommand(action("DELETE", "FROM_URI", arg), 0, ++startId); break;
			case "SAVE_CACHE": case "LOAD_CACHE": service.onStartCommand(action(w[0], "FILENAME", arg), 0, ++startId); break;
			case "CANCEL": binder.getService().cancelDownload(arg); break;
			case "REQUEST_LOAD": binder.getService().requestLoad(arg); break;
			case "STATUS":
				CacheItem item = service.getItem(arg);
				File file = new File(item.getPath());
				System.out.println("status " + arg + " " + item.getStatus() + " path=" + item.getPath() + " flag="
						+ item.getFlag() + " bytes=" + (file.isFile() ? file.length() : -1));
				break;
			case "STOP": controller.destroy(); break;
			default: throw new IllegalArgumentException("unknown step: " + step);
			}
			// Each step waits for one quiet second, so the next step sees its effects.
			settle(1000);
		}
	}

	/** Creates and binds AudioCacheService. */
	AudioCacheService start() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind is called directly, without a ServiceConnection, and the binder returns the same
		// service object the controller created.
		binder = (LocalBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
		return binder.getService();
	}

	/** An AudioCache action intent, with one extra when its value is given. */
	Intent action(String name, String extra, String value) {
		Intent i = new Intent(app, AudioCacheService.class).setAction("com.GalnoRia.AudioCache.action." + name);
		// A null value adds no extra; for example, DELETE with no argument sends no FROM_URI.
		return value == null ? i : i.putExtra("com.GalnoRia.extra." + extra, value);
	}

	/**
	 * Does what Android would until nothing new has happened for quietMillis: each started
	 * service gets its intents, the main looper runs, each broadcast is printed.
	 */
	void settle(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			boolean busy = false;
			Intent next;
			// Intents the app passed to startService are taken here and handed to the kept
			// instance of their target class.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
				busy = true;
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
				System.out.println("broadcast " + sent.get(broadcastsSeen).getAction() + " " + extras(sent.get(broadcastsSeen)));
				busy = true;
			}
			if (busy) {
				// Any activity restarts the quiet window, so settle(300) returns only after 300 ms
				// with nothing new.
				quietSince = System.currentTimeMillis();
			} else {
				try {
					// A short sleep lets worker threads post their broadcasts to the main looper.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** The started service of that class, created at its first intent and kept. */
	Service service(String className) {
		Service s = started.get(className);
		if (s == null) {
			try {
				s = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			started.put(className, s);
		}
		return s;
	}

	private static String extras(Intent i) {
		Bundle b = i.getExtras();
		StringBuilder s = new StringBuilder();
		// Keys are sorted and stripped of the extra prefix so that printed lines stay stable, as
		// in FROM_URI=… TO_PATH=….
		for (String key : b == null ? new TreeSet<String>() : new TreeSet<String>(b.keySet())) {
			s.append(key.replace("com.GalnoRia.extra.", "")).append('=').append(b.get(key)).append(' ');
		}
		return s.toString().trim();
	}
}
