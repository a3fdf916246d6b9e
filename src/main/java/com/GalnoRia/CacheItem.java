/*
 * Holds the per-URI fields that AudioCacheMap sets directly through package access and that
 * callers read through the getters.
 */
package com.GalnoRia;

/** Un élément du cache : le fichier d'une URI. */
public class CacheItem {

	String path = "";
	/**
	 * These defaults describe an unknown URI: an empty path, NONE, zero progress and no file.
	 */
	CacheStatus status = CacheStatus.NONE;
	int progress;
	// TRUE once the file is downloaded, FALSE once it is deleted
	boolean flag;

	/** The item returned for an unknown URI or when there is no cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public String getPath() {
		return path;
	}

	public CacheStatus getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public boolean getFlag() {
		return flag;
	}
}
