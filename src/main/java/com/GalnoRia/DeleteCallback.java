/*
 * Carries the service, URI and path from a delete request to the main thread, where DeleteTask
 * hands over the outcome to apply to the service's cache.
 */
package com.GalnoRia;

/** Suite de DeleteTask pour le fichier d'une URI du cache de AudioCacheService. */
public class DeleteCallback {

	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	/**
	 * Once the file is deleted, the item is updated as deleteCache does for a file already gone
	 * and DELETED is broadcast; otherwise ERROR says why.
	 */
	void onDeleteFinished(String error) {
		if (error == null) {
			service.setFlag(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			// On failure the item stays as it was, and only the error message is broadcast,
			// together with the path.
			service.broadcastErrorMessage(path, error);
		}
	}
}
