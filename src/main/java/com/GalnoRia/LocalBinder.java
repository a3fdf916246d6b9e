/*
 * Binder holding the AudioCacheService instance, so a client in the same process can call its
 * methods directly.
 */
package com.GalnoRia;

import android.os.Binder;

/** Binder returned by AudioCacheService.onBind: gives the bound client the service. */
public class LocalBinder extends Binder {

	private final AudioCacheService service;

	public LocalBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
