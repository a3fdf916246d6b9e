package com.GalnoRia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService _service) {
		super();
		this.service = _service;
	}
			
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each outcome is handled only for the file in currentSaveFile. Broadcasts for any other
        // file are ignored.
        if ("com.GalnoRia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        	String path = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
        	if (path != null && path.equals(this.service.currentSaveFile)) {
        		this.service.broadcastSaved(path);
        		this.service.saving = false;
        		// Cleared before the pending load starts, so a later save of the same file is
        		// accepted.
        		this.service.currentSaveFile = "";
        		// Lance le chargement en attente de la fin de la sauvegarde
        		if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
        			// The load waiting in requestLoad starts on every save outcome, not only on
        			// SAVED, so a failed or cancelled save never blocks it.
        			this.service.loadCache(this.service.pendingLoadFile);
        			this.service.pendingLoadFile = "";
        		}
        	}
        } else if ("com.GalnoRia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        	String path = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
        	if (path != null && path.equals(this.service.currentSaveFile)) {
        		this.service.broadcastCancelled(path);
        		this.service.saving = false;
        		this.service.currentSaveFile = "";
        		// Same rule as SAVED: the pending load starts even though the save was cancelled.
        		if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
        			this.service.loadCache(this.service.pendingLoadFile);
        			this.service.pendingLoadFile = "";
        		}
        	}
        } else if ("com.GalnoRia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        	String path = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
        	if (path != null && path.equals(this.service.currentSaveFile)) {
        		this.service.broadcastError();
        		this.service.saving = false;
        		this.service.currentSaveFile = "";
        		// Same rule as SAVED: the pending load starts even though the save failed.
        		if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
        			this.service.loadCache(this.service.pendingLoadFile);
        			this.service.pendingLoadFile = "";
        		}
        	}
        }
		
	}		
}
