/*
 * Declares the per-URI cache operations that AudioCacheMap implements. The path methods derive
 * file locations from the URI, the getters read one CacheItem per URI and the setters change it.
 * Status changes are reported to the listener.
 */
package com.GalnoRia;

/**
 * Cache des fichiers audio : pour chaque URI, le chemin du fichier sur le disque, son statut,
 * sa progression et son drapeau (fichier présent).
 */
public interface CacheStore {

	boolean hasItem(String uri);

	String getPath(String uri);

	String getTempPath(String uri);

	/** Chemin où le fichier de l'URI est enregistré une fois téléchargé. */
	String getSavePath(String uri);

	boolean isLoaded(String uri);

	/** Répertoire des fichiers audio téléchargés. */
	String getDirectory();

	CacheStatus getStatus(String uri);

	void setStatus(String uri, CacheStatus status);

	void setFlag(String uri, boolean value);

	void setProgress(String uri, int progress);

	void setProgressStatus(String uri, int progress, CacheStatus status);

	void setPath(String uri, String path);

	CacheItem getItem(String uri);

	/** The listener is told of every status change. */
	void setListener(CacheListener listener);
}
