/*
 * Keeps one CacheItem per URI string, in insertion order, and turns the whole map into bytes and
 * back. Getters fall back to a fresh empty item for an unknown URI, while the setters and read
 * create the item first. The same byte layout serves the Parcel and the private files that
 * AudioCacheSaver writes and AudioCacheLoader reads. The listener is left out of that layout, so a
 * map read back has none until setListener is called.
 */
package com.GalnoRia;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache des fichiers audio, indexé par URI. Les fichiers sont enregistrés dans le répertoire
 * temporaire de l'application (sur Android, java.io.tmpdir est son répertoire de cache).
 * Transmis aux services AudioCacheSaver et AudioCacheLoader dans un Intent : il est Parcelable,
 * l'écouteur n'est pas transmis.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** A cache with no item, replaced by a new one in AudioCacheService.onCreate. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, which toBytes writes out and read restores.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	/**
	 * Told only when setStatus really changes a status; while null, nobody is told.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/** The file being written while the URI downloads. */
	@Override
	public String getTempPath(String uri) {
		return getSavePath(uri) + ".tmp";
	}

	/** The directory plus the last path segment of the URI. */
	@Override
	public String getSavePath(String uri) {
		return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
	}

	@Override
	public boolean isLoaded(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "com.GalnoRia_audio").getPath();
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		// The item is created even when the status does not change, so setStatus(uri, NONE) on an
		// unknown URI makes hasItem true without telling the listener.
		CacheItem item = item(uri);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setFlag(String uri, boolean value) {
		item(uri).flag = value;
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheStatus status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The empty item is a new object on each call, so changing it stores nothing.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/** The item of the URI, added when it is new. */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** The items as AudioCacheSaver writes them and read() reads them back. */
	byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Layout: the item count, then for each item its URI, path, status name, progress and
			// flag. writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes,
			// and that surfaces here as UncheckedIOException.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.path);
				// The status is stored by name, so reordering CacheStatus keeps saved files
				// readable, but renaming a constant makes valueOf fail in read.
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.flag);
			}
		} catch (IOException e) {
			// A ByteArrayOutputStream does not throw
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	static AudioCacheMap read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map, and a stream that ends too early throws
		// EOFException.
		for (int n = in.readInt(); n > 0; n--) {
			// A repeated URI reuses its item, so the fields of the later record win.
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.flag = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		// No file descriptors travel in the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(toBytes());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				// createFromParcel cannot throw IOException, so a parse error is rethrown
				// unchecked; an unknown status name already throws IllegalArgumentException from
				// valueOf.
				return read(new ByteArrayInputStream(source.createByteArray()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
