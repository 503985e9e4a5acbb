/*
 * Each test drives the cache through the real activity's context menu, then uses Host.pump to let
 * services and downloads finish. It then checks AudioCacheService's map, the files on disk and the
 * notifications. setUp serves a bundled WAV from a local HttpServer and writes the three items as
 * the saved playlist before the activity starts. It also clears the static map registry. Two
 * latches can hold the slow download half way: halfServed opens once half is sent, and release
 * lets the rest go.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio cache through the real screen and services, against an HTTP server on 127.0.0.1 that
 * serves a track (index 0), an HTML page (index 1) and a track that pauses half way (index 2),
 * all three REMOTE items of the saved playlist the playlist manager loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Name under which the map is registered and saved; several tests read it back from disk with
	 * AudioCacheMap.read.
	 */
	private static final String CACHE = "audio_cache.dat";
	/**
	 * Each path's index is also its playlist row, so select, url and download all take the same
	 * index.
	 */
	private static final String[] PATHS = {"/track.wav", "/page.html", "/slow.wav"};

	private final CountDownLatch halfServed = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private HttpServer server;
	private byte[] audio;
	private String base;
	private ActivityController<Audio321294> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (InputStream in = app.getAssets().open("Audio321294/track1.wav")) {
			audio = in.readAllBytes();
		}
		// Port 0 lets the system choose a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATHS[0], exchange -> serve(exchange, "audio/x-wav", audio, false));
		server.createContext(PATHS[1], exchange -> serve(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(UTF_8), false));
		// Same bytes as the first track, but sent with a stop half way.
		server.createContext(PATHS[2], exchange -> serve(exchange, "audio/x-wav", audio, true));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		JSONArray items = new JSONArray();
		for (String path : PATHS) {
			items.put(new JSONObject().put("uri", base + path).put("title", path).put("type", "REMOTE"));
		}
		String playlist = new JSONObject().put("timestampMillis", System.currentTimeMillis())
				.put("id", Audio321294.class.getName()).put("name", "Audio321294/playlist_802442_653135_321294")
				.put("folder", "Audio321294").put("items", items).toString();
		try (OutputStream out = app.openFileOutput("Audio321294_playlist.json", Context.MODE_PRIVATE)) {
			out.write(playlist.getBytes(UTF_8));
		}
		// the registry is static: forget a map left by an earlier test
		AudioCacheService.putMap(CACHE, null);
		controller = Host.start(new Intent(app, Audio321294.class));
		cache = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Opening release before stopping lets a slow.wav handler still in await finish at once
		// instead of waiting out its 10 s.
		release.countDown();
		server.stop(0);
	}

	/** Sends body; with pause, half of it first and the rest once the test releases it. */
	private void serve(HttpExchange exchange, String type, byte[] body, boolean pause) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full length is announced up front, so a client that has read half sees a transfer
		// still running, not a finished body.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			int half = pause ? body.length / 2 : body.length;
			out.write(body, 0, half);
			out.flush();
			if (pause) {
				halfServed.countDown();
				try {
					// Waits at most 10 s; if release never opens, the rest is sent anyway.
					release.await(10, SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			out.write(body, half, body.length - half);
		}
	}

	/** Long-presses the row at index and picks the context menu entry, as a user does. */
	private void select(String entry, int index) {
		ScreenTest.pickContextItem(ScreenTest.longPress(controller.get(), index), entry);
	}

	private String url(int index) {
		return base + PATHS[index];
	}

	/**
	 * Queues the download through the menu and pumps until it is handled. Returns the path the
	 * service reports, whether or not a file was written there.
	 */
	private File download(int index) {
		select("Download", index);
		Host.pump();
		return new File(cache.getCachePath(url(index)));
	}

	@Test
	public void downloadStoresTheFileAndMarksItDownloaded() throws Exception {
		File file = download(0);

		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertTrue(file.getName().endsWith(".wav"));
		assertTrue(cache.isStored(url(0)));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url(0)).status);
	}

	@Test
	public void cacheAndPlayPlaysTheDownloadedCopy() {
		Set<DataSource> sources = new HashSet<>();
		// Records every source the fake MediaPlayer opens, so the test can show which one was
		// played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});

		select("Cache and play", 0);
		Host.pump();

		String path = cache.getCachePath(url(0));
		assertTrue(new File(path).exists());
		// A set holding only the file path means the remote URL was never opened.
		assertEquals(Set.of(DataSource.toDataSource(path)), sources);
		assertTrue(Host.service(AudioService.class).isPlaying());
	}

	@Test
	public void cancelDownloadStopsARunningOne() throws Exception {
		// the download is handed over by hand, so the test can act while it runs
		select("Download", 2);
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Host.service(FileDownloader.class);
		// onStartCommand returns while the server is still holding the body, so the transfer runs
		// on another thread; halfServed tells when half of it has been sent.
		downloader.onStartCommand(request, 0, 1);
		assertTrue(halfServed.await(10, SECONDS));
		// Idling the main looper delivers the status change posted for the running download.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url(2)).status);

		select("Cancel download", 2);
		// The cancel is delivered while the first transfer is still held, and only then is the
		// server released, so the cancel always arrives before the download could complete.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		release.countDown();
		Host.pump();

		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url(2)).status);
		assertFalse(new File(cache.getCachePath(url(2))).exists());
		assertFalse(cache.isStored(url(2)));
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		File file = download(0);
		assertTrue(file.exists());

		select("Delete downloaded file", 0);
		Host.pump();

		assertFalse(file.exists());
		assertFalse(cache.isStored(url(0)));
		assertEquals(CacheItem.Status.READY, cache.getItem(url(0)).status);
	}

	@Test
	public void resetPositionSetsTheStoredPositionToZero() {
		// Sets the progress directly on the registered map, without any playback.
		AudioCacheService.getMap(CACHE).setProgress(url(0), 1500);

		select("Reset position", 0);
		Host.pump();

		assertEquals(0, cache.getItem(url(0)).progress);
	}

	@Test
	public void theCacheMapIsSavedAndLoadedAgainAfterARestart() {
		File file = download(0);
		assertTrue(app.getFileStreamPath(CACHE).exists());

		// a new process: no map in memory, so the service loads the saved file
		AudioCacheService.putMap(CACHE, null);
		// With no map in memory, setCurrent starts a load, so the entry is unknown until the pump
		// below lets the load finish.
		cache.setCurrent(CACHE, false);
		assertFalse(cache.isCached(url(0)));
		Host.pump();

		assertTrue(cache.isStored(url(0)));
		assertEquals(file.getPath(), cache.getCachePath(url(0)));
	}

	@Test
	public void aStatusChangedWhileTheMapIsSavedIsSavedWhenTheServiceEnds() throws Exception {
		download(0);
		cache.save(CACHE);
		// the saver has written the map; its SAVED is handled after the cache sync's change
		Host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		cache.setStatus(url(0), CacheItem.Status.STOPPED);
		Host.pump();

		// onDestroy has to write the newer STOPPED status; the assertion reads the file, not
		// memory.
		cache.onDestroy();
		Host.pump();
		assertEquals(CacheItem.Status.STOPPED, AudioCacheMap.read(app, CACHE).getItem(url(0)).status);
	}

	@Test
	public void anHtmlAnswerIsRefusedWithAnError() {
		// The server answers with text/html and a 200 status, so only the content type can make
		// the download fail.
		File file = download(1);

		assertEquals(CacheItem.Status.ERROR, cache.getItem(url(1)).status);
		assertFalse(file.exists());
		assertFalse(cache.isStored(url(1)));
	}

	@Test
	public void downloadOfAStoredTrackOrOfflineQueuesNothingAndLeavesNoNotification() {
		// First a second download of a track already stored, then a download with no active
		// network. Neither may add an entry or leave the download notification.
		download(0);
		select("Download", 0);
		Host.pump();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		select("Download", 2);
		Host.pump();

		assertFalse(cache.isCached(url(2)));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void playPauseAndStopActOnTheRemoteTrack() {
		AudioService player = Host.service(AudioService.class);
		select("Play", 0);
		Host.pump();
		assertTrue(player.isPlaying());
		select("Pause", 0);
		Host.pump();
		assertTrue(player.isPaused());
		select("Stop", 0);
		Host.pump();
		assertTrue(player.isStopped());
	}

	@Test
	public void cacheSyncUnmarksAnEntryWhoseFileHasGone() {
		File file = download(0);
		// Deleting the file outside the service leaves the map still marking it as stored.
		assertTrue(file.delete());

		// leaving and returning binds the cache service again, which starts the sync
		controller.pause().stop().restart().resume();
		Host.pump();

		// The entry remains; only its stored mark is removed.
		assertTrue(cache.isCached(url(0)));
		assertFalse(cache.isStored(url(0)));
	}

	@Test
	public void theScreensOwnCacheFileIsMergedAndDeleted() throws Exception {
		// Writes a progress value under the screen's own cache file name, which the loader must
		// merge into the shared map.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setProgress(url(0), 1500);
		own.write(app, "Audio321294_cache.dat");

		// binding the cache service again asks the loader to merge the file and delete it
		controller.pause().stop().restart().resume();
		Host.pump();

		assertEquals(1500, cache.getItem(url(0)).progress);
		assertFalse(app.getFileStreamPath("Audio321294_cache.dat").exists());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		select("Download", 0);
		// The path is fixed when the download is queued, before the pump runs it.
		String path = cache.getCachePath(url(0));
		// the current file changes while the download runs; the old map is unloaded
		cache.setCurrent("other_cache.dat", false);
		AudioCacheService.putMap(CACHE, null);
		Host.pump();

		// Read from disk: the finished download is recorded in the file it was started for, not in
		// the new current one.
		AudioCacheMap saved = AudioCacheMap.read(app, CACHE);
		assertTrue(saved.isStored(url(0)));
		assertEquals(path, saved.getPath(url(0)));
		assertFalse(cache.isCached(url(0)));
	}
}
