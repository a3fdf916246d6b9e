/*
 * Life stages of a cache item, which are saved and broadcast by constant name.
 */
package com.GalnoRia;

/** Statut d'un élément du cache, diffusé par son nom (STATUS_CHANGE). */
public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
