/*
 * Builds a ServiceCacheListener for the service that the loader receiver belongs to, with the same
 * behavior.
 */
package com.GalnoRia;

/** Listener of a cache installed by the loader receiver: the same as ServiceCacheListener. */
public class LoaderCacheListener extends ServiceCacheListener {

	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
