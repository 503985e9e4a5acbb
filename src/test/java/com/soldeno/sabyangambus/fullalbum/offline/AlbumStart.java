/*
 * Runs the launcher start under Robolectric. It first sizes the fake MediaPlayer to the longest
 * bundled WAV, so the total-time label shows a real length. It then launches the activity through
 * Host and lays the window out at 480 by 800. Finally it prints the title, the visible rows and
 * the controls, and draws the window into a PNG under target.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The launcher's part: starts the app's MAIN/LAUNCHER activity, prints the screen, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumStart {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		int longest = 0;
		// Every asset in the folder is assumed to be a WAV. The maximum goes to Host.media before
		// start, because start would otherwise set 3000 ms.
		for (String track : app.getAssets().list("Audio321294")) {
			longest = Math.max(longest, wavMillis(app, "Audio321294/" + track));
		}
		Host.media(longest);
		Activity screen = Host.<Activity>start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
		View decor = screen.getWindow().getDecorView();
		// Measuring and laying out at the bitmap's own size lets the RecyclerView create its
		// visible rows before they are printed and drawn.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);

		System.out.println("Title: " + screen.getActionBar().getTitle());
		RecyclerView rows = screen.findViewById(R.id.recycler);
		// Only rows laid out on screen are children, so a long playlist prints only those that fit
		// in 800 pixels.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
		}
		System.out.println("Controls: " + text(decor, R.id.track_title) + "  " + text(decor, R.id.time_current)
				+ " / " + text(decor, R.id.time_total));

		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/album-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/album-screen.png");
	}

	private static CharSequence text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText();
	}

	/** A track's length as a decoder finds it: the WAV data size over its byte rate. */
	private static int wavMillis(Context app, String asset) throws Exception {
		byte[] head = new byte[44];
		try (InputStream in = app.getAssets().open(asset)) {
			new java.io.DataInputStream(in).readFully(head);
		}
		ByteBuffer wav = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		// In the canonical 44-byte header the byte rate is at offset 28 and the data size at
		// offset 40. For example, 441000 bytes at 88200 bytes/s gives 5000 ms. Multiplying as a
		// long keeps data sizes above about 2 MB from overflowing an int.
		return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
	}
}
