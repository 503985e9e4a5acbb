/*
 * Asks the activity for a row's track info the way its context menu does, and reads first the
 * progress dialog, then the info dialog. For a live stream, row 0 is pointed at a loopback
 * HttpServer that answers /7.html; the requested latch lets a test wait until the request arrives,
 * and release holds the answer back until counted down. The after-method always counts down
 * release so a server thread still waiting ends, then stops the server.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Track info (job 12) through the real activity: a shipped track, a live stream, a dead one, a cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Expected texts join their lines with the platform separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	private Audio321294 a;
	private HttpServer server;
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void open() throws Exception {
		a = Host.<Audio321294>start(new Intent(RuntimeEnvironment.getApplication(), Audio321294.class)).get();
	}

	@After
	public void stop() {
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Asks for the info of a row, as its context menu does. */
	private ProgressDialog trackInfo(int index) {
		// The item id is the row index and group 6 is the group the activity takes as track info.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		a.onContextItemSelected(item);
		// The progress dialog must already be the latest and showing, before any pump.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		return progress;
	}

	/** Makes row 0 a live stream at that URL. */
	private void stream(String url) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// Mutates the item held by the adapter's playlist, so the activity sees the stream on the
		// next request.
		AudioItem item = ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0);
		item.type = AudioItem.Type.STREAM;
		item.uri = url;
	}

	/** A SHOUTcast server on loopback answering /7.html (only to a browser) once released. */
	private String serve(String line) throws Exception {
		// Port 0 lets the system choose a free port; the returned URL uses the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requested.countDown();
			try {
				// Waits at most ten seconds, so a test that never releases still ends.
				release.await(10, SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
					+ line + "</body></html>").getBytes(UTF_8);
			// A User-Agent starting with "Mozilla/" gets 200 and any other 403, so the stream
			// section can appear only if the app's request presents itself as a browser.
			boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
			exchange.sendResponseHeaders(browser ? 200 : 403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Only /7.html is served, so the info shown must come from that page on the stream's host
		// and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private View info() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void shippedTrackShowsProgressThenTitleAndDescription() throws Exception {
		trackInfo(1);
		Host.pump();
		View info = info();
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals("The second track of the album", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsTheServersStatusListenersAndBitrate() throws Exception {
		// Read against the expected text: 12 listeners, 1 for online, peak 30, maximum 100, 9
		// unique, 128 kbps, and the rest, commas included, is the song title.
		stream(serve("12,1,30,100,9,128,Band - Song, live"));
		// Released before asking, so the answer comes at once.
		release.countDown();
		trackInfo(0);
		Host.pump();
		View info = info();
		assertEquals("Track 1" + NL + NL + "Band - Song, live", text(info, R.id.title_text));
		assertEquals("Status: online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
				+ "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void unreachableStreamShowsTheDialogWithoutStreamSection() throws Exception {
		int port;
		// Binding and closing a socket yields a port nothing listens on, so the connection is
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		stream("http://127.0.0.1:" + port + "/");
		trackInfo(0);
		Host.pump();
		View info = info();
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
		stream(serve("1,1,1,1,1,64,Song"));
		ProgressDialog progress = trackInfo(0);
		// Waiting for the request makes the cancel happen while the fetch is in flight.
		assertTrue(requested.await(10, SECONDS));
		progress.cancel();
		// Handles the cancel on the main looper before the server is released.
		shadowOf(Looper.getMainLooper()).idle();
		release.countDown();
		Host.pump();
		// The late answer opened no new dialog: the closed progress dialog is still the latest.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}
}
