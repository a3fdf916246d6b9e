/*
 * Connects an AudioCacheMap to its AudioCacheService. The service's listener field is read on
 * every change, so a listener set later still hears the changes that follow.
 */
package com.GalnoRia;

/**
 * Listener of the service cache: broadcasts each status change (STATUS_CHANGE), then hands it
 * on to the listener given to AudioCacheService.setListener, if any.
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatus(uri, status);
		if (service.listener != null) {
			service.listener.onStatusChanged(uri, status);
		}
	}
}
