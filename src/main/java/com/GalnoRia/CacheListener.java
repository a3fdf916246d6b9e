/*
 * Callback that AudioCacheMap.setStatus calls with the URI and its new status.
 */
package com.GalnoRia;

/** Called by the cache each time the status of an item changes. */
public interface CacheListener {

	void onStatusChanged(String uri, CacheStatus status);
}
