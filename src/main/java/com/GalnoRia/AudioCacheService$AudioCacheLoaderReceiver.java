package com.GalnoRia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService _service) {
		super();
		this.service = _service;
	}	
			
	@Override
	public void onReceive(Context context, Intent intent) {
		AudioCacheMap localCache;
        String action = intent.getAction();
        // Each outcome is handled only for the file in currentLoadFile, so late broadcasts from an
        // earlier request are ignored.
        if ("com.GalnoRia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        	String path = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
        	if (path != null && path.equals(this.service.currentLoadFile)) {
        		// The loaded file becomes the file the service saves before the next load and in
        		// onDestroy.
        		this.service.pendingSaveFile = path;
        		// Le cache chargé remplace le cache courant du service
        		localCache = intent.getParcelableExtra("com.GalnoRia.extra.AUDIO_CACHE");
        		// The received cache replaces the service cache. The listener is then attached to
        		// the new instance, because the old one is dropped.
        		this.service.cache = localCache;
        		if (path.equals(this.service.pendingLoadFile)) {
        			this.service.pendingLoadFile = "";
        		}
        		this.service.cache.setListener(new LoaderCacheListener(this));
        		this.service.broadcastLoaded(path);
        		this.service.loading = false;
        		this.service.currentLoadFile = "";
        	}
        } else if ("com.GalnoRia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        	String path = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
        	if (path != null && path.equals(this.service.currentLoadFile)) {
        		this.service.broadcastCancelled(path);
        		this.service.loading = false;
        		this.service.currentLoadFile = "";
        	}
        } else if ("com.GalnoRia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        	String path = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
        	if (path != null && path.equals(this.service.currentLoadFile)) {
        		// A load error is broadcast without a file name.
        		this.service.broadcastError();
        		this.service.loading = false;
        		this.service.currentLoadFile = "";
        	}
        }
		
	}		
}
