package com.GalnoRia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService _service) {
		super();
		this.service = _service;
	}
	
	/**
	 * Méthode appelée à chaque diffusion du service FileDownloader
	 * (téléchargement en cours, terminé, annulé ou en erreur).
	 * Cette méthode :
	 * - récupère l'URI contenue dans les extras de l'intent
	 * - positionne les statuts et drapeaux appropriés en envoyant les requêtes adéquates au cache 
	 * - rediffuse l'événement à destination des activités
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.GalnoRia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        	String uri = intent.getStringExtra("com.GalnoRia.extra.FROM_URI");
        	// URIs for which the cache reports isLoaded false are ignored on every branch, so
        	// downloads requested before a new cache was loaded leave the current cache unchanged.
        	if (uri == null || uri.length() <= 0 || this.service.cache.isLoaded(uri) == false) {
        		// URI absente ou inconnue du cache : rien à faire
        	} else {
        		String path = intent.getStringExtra("com.GalnoRia.extra.TO_PATH");
        		// Moves the item from QUEUED to DOWNLOADING. From this point cancelDownload sends
        		// a cancel request to FileDownloader.
        		this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
        		this.service.broadcastDownloading(uri, path);
        	}
        } 
    	
        if ("com.GalnoRia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        	String uri = intent.getStringExtra("com.GalnoRia.extra.FROM_URI");
        	if (uri == null || uri.length() <= 0 || this.service.cache.isLoaded(uri) == false) {
        		// URI absente ou inconnue du cache : rien à faire
        	} else {
        		String path = intent.getStringExtra("com.GalnoRia.extra.TO_PATH");
        		// The flag is set true once the file is written. deleteCache clears it when the
        		// file is no longer on disk.
        		this.service.cache.setFlag(uri, true);
        		this.service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
        		// Rediffuse la fin du téléchargement avec le drapeau autoplay reçu
        		boolean autoplay = intent.getBooleanExtra("com.GalnoRia.extra.AUTOPLAY", false);     
        		// The autoplay value first passed to download() comes back from FileDownloader and
        		// is forwarded to the activities.
        		this.service.broadcastDownloaded(uri, path, autoplay);
        	}
        } else if ("com.GalnoRia.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String uri = intent.getStringExtra("com.GalnoRia.extra.FROM_URI");
        	if (uri == null || uri.length() <= 0 || this.service.cache.isLoaded(uri) == false) {
        		// URI absente ou inconnue du cache : rien à faire
        	} else {
	        	// Only the status changes. Unlike the other branches, no broadcast is sent from
	        	// here.
	        	this.service.cache.setStatus(uri, CacheStatus.CANCELLED);
        	}
        } else if ("com.GalnoRia.FileDownloader.broadcast.ERROR".equals(action)) {
        	String uri = intent.getStringExtra("com.GalnoRia.extra.FROM_URI");
        	if (uri == null || uri.length() <= 0 || this.service.cache.isLoaded(uri) == false) {
        		// URI absente ou inconnue du cache : rien à faire
        	} else {
        		this.service.cache.setStatus(uri, CacheStatus.ERROR);		        		
        		String error = intent.getStringExtra("com.GalnoRia.extra.ERROR_MESSAGE");
	        	// An absent or empty error message falls back to the generic ERROR broadcast with
	        	// an empty FILE extra.
	        	if (error != null && error.length() > 0) {
	        		this.service.broadcastFileError(error);
	        	} else {
	        		this.service.broadcastError();
	        	}
        	}
        }
		
	}		
}
