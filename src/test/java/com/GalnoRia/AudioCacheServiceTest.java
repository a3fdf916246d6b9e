/*
 * Tests the cache service end to end. setUp starts a loopback HttpServer with a normal MP3, an
 * HTML page and an MP3 that never ends, then creates and binds the service through
 * AudioCacheServiceHost. Each helper sends an intent straight to onStartCommand and settles for
 * 300 ms. The assertions then read the service state, the files on disk and the broadcast list
 * that the shadow application records. tearDown releases the latch before stopping the server, so
 * held answers end.
 */
package com.GalnoRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of AudioCacheService, run through the start's host against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * song.mp3 and slow.mp3 serve this as audio/mpeg and page.html serves it as text/html; tests
	 * compare the downloaded bytes with it.
	 */
	static final byte[] SONG = "ID3 not really an mp3, but audio/mpeg all the same".getBytes();

	AudioCacheServiceHost host;
	AudioCacheService service;
	HttpServer server;
	/**
	 * Keeps slow.mp3 streaming until tearDown counts it down.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws IOException {
		// Port 0 takes a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool thread per exchange, so a held slow.mp3 does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", x -> answer(x, "audio/mpeg", SONG, false));
		server.createContext("/page.html", x -> answer(x, "text/html; charset=utf-8", SONG, false));
		server.createContext("/slow.mp3", x -> answer(x, "audio/mpeg", SONG, true));
		server.start();
		host = new AudioCacheServiceHost();
		service = host.start();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Sends the body; a held answer then keeps it open, a byte at a time, until the test ends. */
	void answer(HttpExchange x, String type, byte[] body, boolean hold) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		// A length of 0 tells HttpServer the body has no fixed length, so a held answer can keep
		// sending.
		x.sendResponseHeaders(200, hold ? 0 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
			// Writes a zero byte every 50 ms, so the download keeps receiving data and stays in
			// DOWNLOADING.
			while (hold && !release.await(50, TimeUnit.MILLISECONDS)) {
				out.write(0);
				out.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	void send(String action, String extra, String value) {
		service.onStartCommand(host.action(action, extra, value), 0, 1);
		host.settle(300);
	}

	void download(String uri, boolean overwrite, boolean autoplay) {
		Intent i = host.action("DOWNLOAD", "FROM_URI", uri);
		// OVERWRITE and AUTOPLAY are always set, and are false when not asked for.
		service.onStartCommand(i.putExtra("com.GalnoRia.extra.OVERWRITE", overwrite)
				.putExtra("com.GalnoRia.extra.AUTOPLAY", autoplay), 0, 1);
		host.settle(300);
	}

	/** The broadcasts sent so far with that action, as "com.GalnoRia.X.broadcast.NAME". */
	List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			// The match is on the full action, so AudioCache.broadcast.ERROR does not pick up
			// FileDownloader.broadcast.ERROR.
			if (i.getAction().equals("com.GalnoRia." + action)) {
				found.add(i);
			}
		}
		return found;
	}

	List<String> statusChanges() {
		List<String> statuses = new ArrayList<String>();
		for (Intent i : sent("AudioCache.broadcast.STATUS_CHANGE")) {
			statuses.add(i.getStringExtra("com.GalnoRia.extra.STATUS"));
		}
		return statuses;
	}

	AudioCacheMap savedFile(String name) throws IOException {
		return AudioCacheMap.read(host.app.openFileInput(name));
	}

	@Test
	public void boundClientQueriesTheCacheUntilDestroy() {
		String uri = url("song.mp3");
		download(uri, false, false);
		AudioCacheService bound = host.binder.getService();
		assertEquals(CacheStatus.DOWNLOADED, bound.getStatus(uri));
		// The file name is the last segment of the URI, inside the cache directory.
		assertEquals(new File(bound.getDirectory(), "song.mp3").getPath(), bound.getPath(uri));
		assertTrue(bound.getItem(uri).getFlag());

		// The test expects destroy to leave the still-bound service with no items, so every getter
		// falls back to the empty item.
		host.controller.destroy();
		assertEquals(CacheStatus.NONE, bound.getStatus(uri));
		assertEquals("", bound.getPath(uri));
		assertFalse(bound.hasItem(uri));
		assertFalse(bound.getItem(uri).getFlag());
	}

	@Test
	public void downloadWritesTheServedFileAndEchoesAutoplay() throws IOException {
		String uri = url("song.mp3");
		download(uri, false, true);
		assertEquals(1, sent("AudioCache.broadcast.DOWNLOADING").size());
		Intent done = sent("AudioCache.broadcast.DOWNLOADED").get(0);
		assertEquals(uri, done.getStringExtra("com.GalnoRia.extra.FROM_URI"));
		// AUTOPLAY, asked for at request time, comes back in DOWNLOADED.
		assertTrue(done.getBooleanExtra("com.GalnoRia.extra.AUTOPLAY", false));
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		assertTrue(service.getItem(uri).getFlag());
	}

	@Test
	public void fileOnDiskIsAlreadyInCacheUnlessOverwritten() {
		String uri = url("song.mp3");
		download(uri, false, false);
		// The first download left the file on disk, so without OVERWRITE the test expects
		// ALREADY_IN_CACHE with AUTOPLAY, status READY and no second download.
		download(uri, false, true);
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		Intent already = sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
		assertTrue(already.getBooleanExtra("com.GalnoRia.extra.AUTOPLAY", false));
		assertEquals(1, sent("AudioCache.broadcast.DOWNLOADED").size());

		// OVERWRITE true downloads the file again even though it is on disk.
		download(uri, true, false);
		assertEquals(2, sent("AudioCache.broadcast.DOWNLOADED").size());
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
	}

	@Test
	public void failedDownloadsEndInError() {
		// missing.mp3 has no context, so the server answers 404; page.html is served as text/html,
		// which the test expects to be refused.
		for (String name : Arrays.asList("missing.mp3", "page.html")) {
			download(url(name), false, false);
			assertEquals(name, CacheStatus.ERROR, service.getStatus(url(name)));
			assertFalse(name, new File(service.getPath(url(name))).exists());
		}
		List<Intent> errors = sent("AudioCache.broadcast.ERROR");
		assertEquals(2, errors.size());
		// The FILE extra of the first error holds the message built from the response code, here
		// HTTP 404.
		assertEquals("HTTP 404", errors.get(0).getStringExtra("com.GalnoRia.extra.FILE"));

		// An empty URI is refused before any service is started.
		assertFalse(service.download("", false, false));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		String uri = url("slow.mp3");
		// slow.mp3 never ends, so after settling the download is still running.
		download(uri, false, false);
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));

		// The cancel goes through the bound service, and the test expects neither the final file
		// nor the .tmp file to remain.
		host.binder.getService().cancelDownload(uri);
		host.settle(300);
		assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(new File(service.getPath(uri) + ".tmp").exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		String uri = url("song.mp3");
		download(uri, false, false);
		String path = service.getPath(uri);
		send("DELETE", "FROM_URI", uri);
		assertFalse(new File(path).exists());
		assertFalse(service.getItem(uri).getFlag());
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		Intent deleted = sent("AudioCache.broadcast.DELETED").get(0);
		assertEquals(uri, deleted.getStringExtra("com.GalnoRia.extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra("com.GalnoRia.extra.TO_PATH"));

		// Counting broadcasts before and after shows that deleting an unknown URI broadcasts
		// nothing.
		int before = shadowOf(host.app).getBroadcastIntents().size();
		assertFalse(service.deleteCache(url("unknown.mp3")));
		host.settle(300);
		assertEquals(before, shadowOf(host.app).getBroadcastIntents().size());
	}

	@Test
	public void saveWritesTheNamedOrTheDefaultFile() {
		send("SAVE_CACHE", "FILENAME", "mine.dat");
		// An empty file name falls back to com.GalnoRia_cache.dat in the files directory.
		send("SAVE_CACHE", "FILENAME", "");
		List<Intent> saved = sent("AudioCache.broadcast.SAVED");
		assertEquals("mine.dat", saved.get(0).getStringExtra("com.GalnoRia.extra.FILENAME"));
		assertEquals("com.GalnoRia_cache.dat", saved.get(1).getStringExtra("com.GalnoRia.extra.FILENAME"));
		assertTrue(new File(host.app.getFilesDir(), "mine.dat").exists());
		assertTrue(new File(host.app.getFilesDir(), "com.GalnoRia_cache.dat").exists());
	}

	@Test
	public void loadRestoresTheSavedItems() {
		String uri = url("song.mp3");
		download(uri, false, false);
		send("SAVE_CACHE", "FILENAME", "s.dat");
		// The status is changed after saving, so LOAD_CACHE must bring back DOWNLOADED for the
		// test to pass.
		service.setStatus(uri, CacheStatus.ERROR);

		send("LOAD_CACHE", "FILENAME", "s.dat");
		assertEquals(1, sent("AudioCache.broadcast.LOADED").size());
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.getItem(uri).getFlag());

		// A file that was never written gives one ERROR and leaves the current items as they were.
		send("LOAD_CACHE", "FILENAME", "never-saved.dat");
		assertEquals(1, sent("AudioCache.broadcast.ERROR").size());
		assertTrue(service.hasItem(uri));
	}

	@Test
	public void requestLoadSavesTheLoadedCacheFirst() throws IOException {
		// Sequence: a.dat starts empty, b.dat holds only b, then a.dat is loaded and a is added in
		// memory. requestLoad must first save a into a.dat and then load b.dat, leaving b and not
		// a.
		send("SAVE_CACHE", "FILENAME", "a.dat");
		service.setStatus("http://h/b.mp3", CacheStatus.READY);
		send("SAVE_CACHE", "FILENAME", "b.dat");
		send("LOAD_CACHE", "FILENAME", "a.dat");
		service.setStatus("http://h/a.mp3", CacheStatus.READY);

		host.binder.getService().requestLoad("b.dat");
		host.settle(300);
		List<Intent> saved = sent("AudioCache.broadcast.SAVED");
		assertEquals("a.dat", saved.get(saved.size() - 1).getStringExtra("com.GalnoRia.extra.FILENAME"));
		assertEquals("b.dat", sent("AudioCache.broadcast.LOADED").get(1).getStringExtra("com.GalnoRia.extra.FILENAME"));
		// The file is read from disk with AudioCacheMap.read to show that the save really
		// happened.
		assertTrue(savedFile("a.dat").hasItem("http://h/a.mp3"));
		assertTrue(service.hasItem("http://h/b.mp3"));
		assertFalse(service.hasItem("http://h/a.mp3"));
	}

	@Test
	public void destroySavesToTheLoadedFile() throws IOException {
		send("SAVE_CACHE", "FILENAME", "a.dat");
		send("LOAD_CACHE", "FILENAME", "a.dat");
		service.setStatus("http://h/a.mp3", CacheStatus.READY);
		// The test expects destroy to save the in-memory cache to the file it was loaded from,
		// here a.dat.
		host.controller.destroy();
		host.settle(300);
		assertEquals(CacheStatus.READY, savedFile("a.dat").getStatus("http://h/a.mp3"));
	}

	@Test
	public void statusChangesAreBroadcastAndHandedToTheListener() {
		final List<String> heard = new ArrayList<String>();
		service.setListener((uri, status) -> heard.add(status.name()));
		// OVERWRITE true makes the service download even when song.mp3 is already on disk, so the
		// whole QUEUED, DOWNLOADING, DOWNLOADED sequence is broadcast.
		download(url("song.mp3"), true, false);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
		assertEquals(statusChanges(), heard);
		// The STATUS_CHANGE broadcast names the URI in its FILE extra.
		assertEquals(url("song.mp3"), sent("AudioCache.broadcast.STATUS_CHANGE").get(0).getStringExtra("com.GalnoRia.extra.FILE"));

		// An unchanged status is no change
		service.setStatus(url("song.mp3"), CacheStatus.DOWNLOADED);
		assertEquals(3, heard.size());
	}

	@Test
	public void cacheMapRulesAndParcel() {
		AudioCacheMap map = new AudioCacheMap();
		assertFalse(map.hasItem("http://h/x.mp3"));
		assertEquals(CacheStatus.NONE, map.getStatus("http://h/x.mp3"));
		assertEquals("", map.getPath("http://h/x.mp3"));
		// The query ?v=2 is dropped, and only the last path segment y.mp3 names the file.
		assertEquals(new File(map.getDirectory(), "y.mp3").getPath(), map.getSavePath("http://h/x/y.mp3?v=2"));

		map.setPath("http://h/x.mp3", "/a/x.mp3");
		map.setProgressStatus("http://h/x.mp3", 40, CacheStatus.CANCELLED);
		map.setFlag("http://h/x.mp3", true);
		Parcel parcel = Parcel.obtain();
		// Round trip through a real Parcel: write, rewind to position 0, then rebuild with
		// CREATOR.
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		CacheItem copy = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("http://h/x.mp3");
		parcel.recycle();
		assertEquals("/a/x.mp3", copy.getPath());
		assertEquals(CacheStatus.CANCELLED, copy.getStatus());
		assertEquals(40, copy.getProgress());
		assertTrue(copy.getFlag());
	}
}
