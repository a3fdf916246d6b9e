package com.GalnoRia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/** 
  * Service gérant le cache des fichiers audio : téléchargement des fichiers par
  * l'intermédiaire du service FileDownloader, effacement des fichiers téléchargés,
  * ainsi que la sauvegarde et le chargement du cache par les services AudioCacheSaver
  * et AudioCacheLoader.
  * Le service écoute les diffusions de ces services, met à jour les statuts des éléments
  * du cache (en file d'attente, téléchargement en cours, terminé, annulé, erreur...)
  * et rediffuse ces événements à destination des activités.
  * 
  * Les clients liés au service obtiennent un LocalBinder.
  */
public class AudioCacheService extends Service 
implements CacheStore
{		
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;	
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Set in saveCache and loadCache, and cleared by the matching receiver on SAVED/LOADED,
	 * CANCELLED or ERROR, or by onDestroy.
	 */
	boolean saving = false; 
	boolean loading = false;

	// Fichier du cache courant, sauvegardé avant un nouveau chargement et à la destruction du service
	String pendingSaveFile = "";
	// Fichier à charger une fois la sauvegarde en cours terminée
	String pendingLoadFile = "";
	/**
	 * File of the running AudioCacheSaver request, or "" when none runs. saveCache uses it to
	 * refuse a second request for the same file.
	 */
	String currentSaveFile;
	/**
	 * File of the running AudioCacheLoader request, or "" when none runs. Broadcasts naming any
	 * other file are ignored by the loader receiver.
	 */
	String currentLoadFile;
	

	// Cache des éléments audio. Il est remplacé par le cache reçu de AudioCacheLoader après un chargement.
	CacheStore cache = new AudioCacheMap();
	
	/**
	 * setListener stores the listener here only. The inner cache keeps the listener set in
	 * onCreate or by the loader receiver.
	 */
	CacheListener listener;
	
	private final Handler handler = new Handler();	


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind.
        return new LocalBinder(this);    	
    }
    
    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions, START and SET_ITEM fall through and do nothing but leave the service
        // started.
        final String action = intent.getAction();
        if (action.equals("com.GalnoRia.AudioCache.action.START")) {
        } else if (action.equals("com.GalnoRia.AudioCache.action.SAVE_CACHE")) {
        	String filename = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
        	// A missing or empty FILENAME extra falls back to the default cache file name. The
        	// same rule applies to LOAD_CACHE.
        	saveCache(filename == null || filename.length() == 0 ? "com.GalnoRia_cache.dat" : filename);
        } else if (action.equals("com.GalnoRia.AudioCache.action.LOAD_CACHE")) {
        	String filename = intent.getStringExtra("com.GalnoRia.extra.FILENAME");
        	loadCache(filename == null || filename.length() == 0 ? "com.GalnoRia_cache.dat" : filename);
        } else if (action.equals("com.GalnoRia.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.GalnoRia.AudioCache.action.DOWNLOAD")) {
	        String fromUri = intent.getStringExtra("com.GalnoRia.extra.FROM_URI");      
	        boolean mustOverwrite = intent.getBooleanExtra("com.GalnoRia.extra.OVERWRITE", false);      
	        boolean autoplay = intent.getBooleanExtra("com.GalnoRia.extra.AUTOPLAY", false);
        	download(fromUri, mustOverwrite, autoplay);
        } else if (action.equals("com.GalnoRia.AudioCache.action.DELETE")) {
	        String fromUri = intent.getStringExtra("com.GalnoRia.extra.FROM_URI");      
        	deleteCache(fromUri);
        }
        // NOT_STICKY: if the process is killed, the service is not restarted for these requests.
        return Service.START_NOT_STICKY;
    }    

    /**
     * Appelé à la création de l'objet AudioCacheService.
     * Installe un écouteur sur le cache, puis enregistre les récepteurs des diffusions
     * des services FileDownloader, AudioCacheSaver et AudioCacheLoader.
     */
    @Override
    public void onCreate() {
    	// Replaces the AudioCacheMap.EMPTY instance too, so the service listener below is never
    	// attached to it.
    	if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
    		this.cache = new AudioCacheMap();
    	}
    	this.cache.setListener(new ServiceCacheListener(this));
        if (null == this.downloaderReceiver) {
	    	IntentFilter downloadedFilter = new IntentFilter("com.GalnoRia.FileDownloader.broadcast.DOWNLOADED");
	    	downloadedFilter.addAction("com.GalnoRia.FileDownloader.broadcast.DOWNLOADING");
	    	downloadedFilter.addAction("com.GalnoRia.FileDownloader.broadcast.CANCELLED");
	    	downloadedFilter.addAction("com.GalnoRia.FileDownloader.broadcast.ERROR");
	    	downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);    	
	        this.downloaderReceiver = new FileDownloaderReceiver(this);
	        if (null != this.downloaderReceiver) {
	        	this.registerAppReceiver(this.downloaderReceiver, downloadedFilter);
	        }        
        }

        if (null == this.saverReceiver) {
	    	IntentFilter savedFilter = new IntentFilter("com.GalnoRia.AudioCacheSaver.broadcast.SAVED");
	    	savedFilter.addAction("com.GalnoRia.AudioCacheSaver.broadcast.CANCELLED");
	    	savedFilter.addAction("com.GalnoRia.AudioCacheSaver.broadcast.ERROR");
	    	savedFilter.addCategory(Intent.CATEGORY_DEFAULT);    	
	        this.saverReceiver = new AudioCacheSaverReceiver(this);
	        if (null != this.saverReceiver) {
	        	this.registerAppReceiver(this.saverReceiver, savedFilter);
	        	this.saving = false;
	        	// Starts with no save or load running, so the first saveCache or loadCache call
	        	// passes the duplicate check.
	        	currentSaveFile = "";
	        }        
        }
	    	
        if (null == this.loaderReceiver) {
	    	IntentFilter loadedFilter = new IntentFilter("com.GalnoRia.AudioCacheLoader.broadcast.LOADED");
	    	loadedFilter.addAction("com.GalnoRia.AudioCacheLoader.broadcast.CANCELLED");
	    	loadedFilter.addAction("com.GalnoRia.AudioCacheLoader.broadcast.ERROR");
	    	loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);    	
	        this.loaderReceiver = new AudioCacheLoaderReceiver(this);
	        if (null != this.loaderReceiver) {
	        	this.registerAppReceiver(this.loaderReceiver, loadedFilter);
	        	this.loading = false;
	        	currentLoadFile = "";
	        }        
        }
    }


    
    /**
     * Enregistre un récepteur qui ne reçoit que les diffusions de l'application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The not-exported flag exists from API 33. It limits these receivers to broadcasts from
        // this app. Older versions use the flagless call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy () {
    	// On désenregistre les récepteurs
        if (null != this.downloaderReceiver) {
        	// Receivers are unregistered before the cache is set to null below, so they never run
        	// against the null cache left by onDestroy.
        	this.unregisterReceiver(this.downloaderReceiver);
        	this.downloaderReceiver = null;
        }

        if (null != this.saverReceiver) {
        	this.unregisterReceiver(this.saverReceiver);
        	this.saverReceiver = null;
        	this.saving = false;
        	// Reset before the save below, so saveCache does not skip pendingSaveFile when it
        	// equals a save still marked as running. Because the saver receiver is already
        	// unregistered, the outcome of this save is not handled by this service.
        	this.currentSaveFile = "";
        }
            	
        if (null != this.loaderReceiver) {
        	this.unregisterReceiver(this.loaderReceiver);
        	this.loaderReceiver = null;
        	this.loading = false;
        	this.currentLoadFile = "";
        }
        
        // Sauvegarde l'état du cache dans un fichier sur le disque avant de quitter le service.
        this.saveCache(this.pendingSaveFile);
        
        if (null != this.cache) {
        	this.cache.setListener(null);
        }

    	// From here on, every CacheStore method of the service returns its default value.
    	this.cache = null;
    }
    
    
    final void broadcastDownloading(String uri, String path) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.DOWNLOADING");
    	i.addCategory(Intent.CATEGORY_DEFAULT);    	
    	i.putExtra("com.GalnoRia.extra.FROM_URI", uri);
    	i.putExtra("com.GalnoRia.extra.TO_PATH", path);    	
    	this.sendBroadcast(i);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoplay) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.DOWNLOADED");
    	i.addCategory(Intent.CATEGORY_DEFAULT);    	
    	i.putExtra("com.GalnoRia.extra.FROM_URI", uri);
    	i.putExtra("com.GalnoRia.extra.TO_PATH", path);      	
    	i.putExtra("com.GalnoRia.extra.AUTOPLAY", autoplay);         	
    	this.sendBroadcast(i);
    }

    
    final void broadcastDeleted(String uri, String path) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.DELETED");
    	i.addCategory(Intent.CATEGORY_DEFAULT);    	
    	i.putExtra("com.GalnoRia.extra.FROM_URI", uri);
    	i.putExtra("com.GalnoRia.extra.TO_PATH", path);
    	this.sendBroadcast(i);
    }    
    
    final void broadcastStatus(String uri, CacheStatus status) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.STATUS_CHANGE");
    	i.addCategory(Intent.CATEGORY_DEFAULT); 
    	// The status travels as the enum name, a plain String extra.
    	i.putExtra("com.GalnoRia.extra.STATUS", status.name());    	
    	i.putExtra("com.GalnoRia.extra.FILE", uri); 
    	this.sendBroadcast(i); 
    }
    
    final void broadcastSaved(String filename) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.SAVED");
    	i.addCategory(Intent.CATEGORY_DEFAULT); 
    	i.putExtra("com.GalnoRia.extra.FILENAME", filename); 
    	this.sendBroadcast(i);
    	
    }
    
    final void broadcastLoaded(String filename) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.LOADED");
    	i.addCategory(Intent.CATEGORY_DEFAULT); 
    	i.putExtra("com.GalnoRia.extra.FILENAME", filename); 
    	this.sendBroadcast(i);
    }    

    final void broadcastCancelled(String filename) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.CANCELLED");
    	i.addCategory(Intent.CATEGORY_DEFAULT); 
    	i.putExtra("com.GalnoRia.extra.FILENAME", filename); 
    	this.sendBroadcast(i);
    }    
    
    final void broadcastErrorMessage(String filename, String msg) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT); 
    	i.putExtra("com.GalnoRia.extra.ERROR_MESSAGE", msg); 
    	i.putExtra("com.GalnoRia.extra.FILE", filename); 
    	this.sendBroadcast(i);    	
    }
    
    final void broadcastFileError(String filename) {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT); 
    	i.putExtra("com.GalnoRia.extra.FILE", filename); 
    	this.sendBroadcast(i);    	
    }
    
    /**
     * An empty FILE extra marks an error not tied to a specific file.
     */
    final void broadcastError() {
    	Intent i = new Intent();
    	i.setAction("com.GalnoRia.AudioCache.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT); 
    	i.putExtra("com.GalnoRia.extra.FILE", ""); 
    	this.sendBroadcast(i);    	
    }
    

	/**
	 * All CacheStore methods delegate to cache. Once onDestroy has nulled it, getters return
	 * false, "", CacheStatus.NONE or CacheItem.empty(), and setters do nothing.
	 */
	@Override
	public final boolean hasItem(String uri) {
		return this.cache != null ? this.cache.hasItem(uri) : false;
	}

	@Override
	public final String getPath(String uri) {
		return this.cache != null ? this.cache.getPath(uri) : "";
	}
    
	@Override
	public final String getTempPath(String uri) {
		return this.cache != null ? this.cache.getTempPath(uri) : "";
	}

	@Override
	public final String getSavePath(String uri) {
		return this.cache != null ? this.cache.getSavePath(uri) : "";
	}

	@Override
	public final boolean isLoaded(String uri) {
		return this.cache != null ? this.cache.isLoaded(uri) : false;
	}
	
	@Override public final String getDirectory() {
		return this.cache != null ? this.cache.getDirectory() : "";
	}
	
	@Override
	public final CacheStatus getStatus(String uri) {
		return this.cache != null ? this.cache.getStatus(uri) : CacheStatus.NONE;
	}

	
	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(uri, status);
		}
	}


	@Override
	public final void setFlag(String uri, boolean value) {
		if (this.cache != null) {
			this.cache.setFlag(uri, value);
		}
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(uri, progress);
		}		
	}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setProgressStatus(uri, progress, status);
		}		
	}

	@Override
	public final void setPath(String uri, String path) {
		if (this.cache != null) {
			this.cache.setPath(uri, path);
		}
	}

	@Override
	public final CacheItem getItem(String uri) {
		return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	

    
    /**
     * Lance le téléchargement d'un fichier donné par son URI,
     * sauf s'il est déjà présent dans le cache.
     * @param uri l'URI du fichier à télécharger
     * @param mustOverwrite TRUE si le fichier doit être téléchargé à nouveau même s'il existe déjà sur le disque dur
     * @param autoplay valeur transmise avec les diffusions de fin de téléchargement
     * @return TRUE si le fichier est déjà en cache ou si le téléchargement est demandé, sinon FALSE
     */
    public final boolean download(String uri, boolean mustOverwrite, boolean autoplay) {
    	// Null or empty URI, or no cache after onDestroy: nothing is queued and false is returned.
    	if (this.cache == null || uri == null || uri.length() <= 0) {
	    	return false;
    	}
    	String path;
    	// With mustOverwrite, the disk check is skipped and a new download is always requested.
    	// Without it, a known URI whose file has disappeared from disk also falls through to a new
    	// download.
    	if (!mustOverwrite && this.cache.hasItem(uri)) {
    		// Vérifie si le fichier existe toujours sur le disque dur
    		path = this.cache.getPath(uri);
	    	// Si le chemin d'accès existe déjà, c'est tout bon, on ne télécharge pas à nouveau.
	    	if (new File(path).exists() == true) {
	    		// The file is on disk, so the item is marked READY and ALREADY_IN_CACHE is
	    		// broadcast instead of a download.
	    		this.cache.setStatus(uri, CacheStatus.READY);	    	
	    		// Diffusion du message à destination des éventuels intéressés
	    	    Intent i = new Intent();
	    	    i.setAction("com.GalnoRia.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	    i.addCategory(Intent.CATEGORY_DEFAULT);    	
	    	    i.putExtra("com.GalnoRia.extra.FROM_URI", uri);
	    	    i.putExtra("com.GalnoRia.extra.TO_PATH", path);    	    
	    	    i.putExtra("com.GalnoRia.extra.AUTOPLAY", autoplay);
	        	this.sendBroadcast(i);    	    
	        	return true;
	    	}
    	} 
    	
    	// Without a network, the status is left unchanged and false is returned, so the item is
    	// not left QUEUED.
    	if (NetworkUtil.isAvailable() == false) {
	    	return false;    		
    	}    	
    	// On demande au cache de positionner le statut à QUEUED
    	this.cache.setStatus(uri, CacheStatus.QUEUED);
    	// Si le répertoire n'existe pas, il est créé
    	File dest = new File(this.cache.getDirectory());
    	// The mkdirs result is ignored. It is also false when the directory already exists.
    	dest.mkdirs();
    	// On demande au cache de préparer le chemin d'accès à partir des éléments disponibles dans l'URI
    	path = this.cache.getSavePath(uri);
    	// On demande au cache de le positionner
    	this.cache.setPath(uri, path);
    	// Création d'un Intent qui permettra de communiquer avec le service FileDownloader
    	Intent i = new Intent(this, FileDownloader.class);
    	// On passe à l'Intent l'URI à télécharger
	    i.putExtra("com.GalnoRia.extra.FROM_URI", uri);    
	    // On passe à l'Intent le chemin où devra être enregistré le fichier téléchargé    	
	    i.putExtra("com.GalnoRia.extra.TO_PATH", this.cache.getPath(uri));
	    i.putExtra("com.GalnoRia.extra.ACCEPT_HEADER", "audio/*");
	    // On passe à l'Intent un autoplay=true/false
	    i.putExtra("com.GalnoRia.extra.AUTOPLAY", autoplay);
	    // On passe à l'Intent un overwrite=false
	    i.putExtra("com.GalnoRia.extra.OVERWRITE", false);
	    ArrayList<String> unacceptable = new ArrayList<String>();
	    unacceptable.add("text/html");
	    i.putStringArrayListExtra("com.GalnoRia.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
	    // The result comes back through the FileDownloader broadcasts handled by
	    // FileDownloaderReceiver.
	    this.startService(i);
    	return true;    
    }
    
    /**
     * Demande l'annulation du téléchargement de l'URI donnée.
     * L'annulation n'est envoyée à FileDownloader que si le téléchargement est en cours.
     */
    public final void cancelDownload(String uri) {
    	if (this.cache == null || uri == null || uri.length() <= 0) {
    		return;
    	}
    	// On demande au cache quel est le statut de l'item désigné par l'URI
    	CacheStatus statut = this.cache.getStatus(uri);
    	// Only a DOWNLOADING item sends a cancel request. All other statuses return without
    	// effect.
    	if (statut == CacheStatus.QUEUED) {
    		// Le téléchargement n'a pas encore commencé : rien n'est envoyé.
    		return;
    	} else if (statut == CacheStatus.DOWNLOADING) {
    		// On demande au service FileDownloader d'annuler le téléchargement
    		Intent i = new Intent("com.GalnoRia.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
    		i.putExtra("com.GalnoRia.extra.FROM_URI", uri);    
    		this.startService(i);
    	}
    }
    
    public final boolean deleteCache(String uri) {
    	String path;
    	DeleteCallback callback;
    	DeleteTask task;
    	// Returns false for an empty URI, no cache, no network or an unknown URI. Returns true in
    	// every other case, including when there is nothing to delete.
    	if (this.cache == null || uri == null || uri.length() <= 0) {
	    	return false;
    	} else if (NetworkUtil.isAvailable() == false) {
	    	return false;    		
    	} else if (!this.cache.hasItem(uri)) {
    		return false;
    	}
    	path = this.cache.getPath(uri);
    	if (path == null || path.length() <= 0) {
    		// Aucun chemin enregistré pour cette URI : rien à supprimer
    		return true;
    	} else if (!new File(path).exists()) {
    		// The file is already gone: the flag is cleared and the item is marked READY, with no
    		// deletion task and no DELETED broadcast.
    		this.cache.setFlag(uri, false);
    		this.cache.setStatus(uri, CacheStatus.READY);
    	} else {
	    	// si le fichier existe bien, la suppression peut se lancer
	    	callback = new DeleteCallback(this, uri, path);
			task = new DeleteTask(callback);
			// Deletion runs in DeleteTask. Its outcome is handled by DeleteCallback, which holds
			// the service, the URI and the path.
			task.execute(path);
    	}		
		return true;
    }    
    
    private void saveCache(String filename) {
    	Intent requestIntent; // Intent de service passé au service de sauvegarde
     	// Null or empty filename, or no cache: no save is started.
     	if (filename == null || filename.length() <= 0 || this.cache == null) {
    		return;
    	} else if (filename.equals(this.currentSaveFile)) {
    		// Evite de lancer deux instances AudioCacheSaver simultanément pour le même fichier
    		return;
    	} else {
    		// On demande le lancement du service de sauvegarde
    		requestIntent = new Intent(this, AudioCacheSaver.class);
    		// On lui passe le cache à écrire dans le fichier filename.
    		requestIntent.putExtra("com.GalnoRia.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    		requestIntent.putExtra("com.GalnoRia.extra.FILENAME", filename);
    		// La fin de la sauvegarde est signalée par les diffusions Saved, Cancelled ou Error
    		this.saving = true;
    		// Set before startService so that a repeated request for the same file is refused
    		// until the saver receiver clears it.
    		this.currentSaveFile = filename;
    		this.startService(requestIntent);
    	}
    }
    
    /**
     * Does not check saving. Only requestLoad waits for a running save to finish.
     */
    final void loadCache(String filename) {
    	
    	Intent requestIntent; // Intent de service passé au service de chargement
     	if (filename == null || filename.length() <= 0 || this.cache == null) {
    		return;
    	} else if (filename.equals(this.currentLoadFile)) {
    		// Evite de lancer deux instances AudioCacheLoader simultanément pour le même fichier
    		return;
    	} else {
    		// On demande le lancement du service de chargement
    		requestIntent = new Intent(this, AudioCacheLoader.class);
    		requestIntent.putExtra("com.GalnoRia.extra.FILENAME", filename);
    		// La fin du chargement est signalée par les diffusions Loaded, Cancelled ou Error
    		this.loading = true;
    		this.currentLoadFile = filename;
    		this.startService(requestIntent);
    		// The pending load is now running, so it is no longer pending.
    		if (filename.equals(this.pendingLoadFile)) {
    			this.pendingLoadFile = "";
    		}
    	}
    }    
    
    /**
     * pendingSaveFile holds the file the current cache was loaded from. Example: after loading
     * "a.dat", requestLoad("b.dat") sets pendingLoadFile to "b.dat" and saves "a.dat". "b.dat" is
     * loaded when the saver reports SAVED, CANCELLED or ERROR.
     */
    public final void requestLoad(String filename) {
    	if (filename == null || filename.length() <= 0) {
    		// Sans argument on ne charge pas
    	} else if (this.pendingSaveFile == null || this.pendingSaveFile.length() == 0) {
    		// Aucun cache courant : on peut lancer le chargement du fichier filename immédiatement.    		
    		this.loadCache(filename);
    	} else if (!filename.equals(this.pendingSaveFile)) {
    		this.pendingLoadFile = filename;
    		// On sauvegarde d'abord le cache courant ; le chargement sera lancé
    		// à la réception de la diffusion de fin de sauvegarde.
    		this.saveCache(this.pendingSaveFile);
    	} else {
    		// Requesting the file already loaded: there is nothing to save or load, so any pending
    		// load is dropped.
    		this.pendingLoadFile = "";
    	}
    }

	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public FileDownloaderReceiver(AudioCacheService _service) {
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

	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(AudioCacheService _service) {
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

	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(AudioCacheService _service) {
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
}
