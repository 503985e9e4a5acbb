/*
 * Opens Audio321294 through Host with its real services and checks the album screen: action bar
 * title, rows, player controls, mode indicators, options menu, the context menu a long-press
 * opens, and the track info dialog across recreation. Every user action is followed by Host.pump
 * so the activity and services settle before anything is asserted. The row, long-press and
 * context-menu helpers are static and package-visible, so other tests drive the screen through
 * them. Modes are written to the PREFS file before opening when a test needs stored modes.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The album screen through the real activity and services (jobs 1, 3, 6, 8-11, 14, 17). */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Opaque white; an enabled mode's indicator is tinted with it in SRC_IN, checked by comparing
	 * equal PorterDuffColorFilter objects.
	 */
	private static final int ON = 0xffffffff;

	/**
	 * The same preferences file PlaylistManagerTest writes, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private static final String PREFS = "com.soldeno.sabyangambus.fullalbum.offline.AudioActivity";

	private static ActivityController<Audio321294> start() throws Exception {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), Audio321294.class));
	}

	private static Audio321294 open() throws Exception {
		return start().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View row(Audio321294 a, int position) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row not laid out, so this fails with
		// NullPointerException for a position outside the three shown rows.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static Menu menu(Audio321294 a) {
		// The options menu is kept from creation; calling onPrepareOptionsMenu each time refreshes
		// checked states before they are read.
		Menu menu = shadowOf(a).getOptionsMenu();
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void select(Audio321294 a, int id) {
		menu(a).performIdentifierAction(id, 0);
		Host.pump();
	}

	private static String sent(Audio321294 a) {
		// getNextStartedActivity consumes the intent, so each share must be read once, in order.
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Long-presses a row and returns the context menu's dialog. */
	static AlertDialog longPress(Audio321294 a, int position) {
		// performLongClick returns true only when the row handled the press.
		assertTrue(row(a, position).performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static MenuItem contextItem(AlertDialog dialog, int i) {
		// The dialog's adapter holds the menu items themselves, so index i is the i-th entry as
		// shown.
		return (MenuItem) dialog.getListView().getAdapter().getItem(i);
	}

	/** Picks the entry without running what it starts, so a test can act while that runs. */
	static void pickContextItem(AlertDialog dialog, String title) {
		// Matches by visible title and fails loudly when the entry is absent, instead of clicking
		// nothing.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			if (title.equals(contextItem(dialog, i).getTitle().toString())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(title + " not in the context menu");
	}

	static void clickContextItem(AlertDialog dialog, String title) {
		pickContextItem(dialog, title);
		// Picking and then pumping runs what the entry started, unlike pickContextItem alone.
		Host.pump();
	}

	@Test
	public void opensWithTitleRowsResetControlsAndStoredModes() throws Exception {
		// Written before opening because the activity reads the modes at startup.
		RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, 0)
				.edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		Audio321294 a = open();
		assertEquals("Full Album", a.getActionBar().getTitle().toString());
		assertEquals("Track 2", text(row(a, 1), R.id.row_title));
		assertEquals("The second track of the album", text(row(a, 1), R.id.row_description));
		assertEquals("No track selected", text(a.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_total));
		ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		// SHUFFLE tints the shuffle indicator ON; ONE_TRACK swaps the repeat icon for the
		// repeat-one drawable.
		assertEquals(new PorterDuffColorFilter(ON, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void stopInTheMenuStopsPlayback() throws Exception {
		Audio321294 a = open();
		row(a, 0).performClick();
		Host.pump();
		AudioService service = Host.service(AudioService.class);
		assertTrue(service.isPlaying());
		select(a, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void modeSubmenusCheckTheStoredModesAndChangeThem() throws Exception {
		Audio321294 a = open();
		// A fresh test has no stored modes, so both submenus start on off.
		assertTrue(menu(a).findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu(a).findItem(R.id.repeat_mode_off).isChecked());
		select(a, R.id.shuffle_mode_on);
		select(a, R.id.repeat_mode_all);
		assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		assertEquals(new PorterDuffColorFilter(ON, PorterDuff.Mode.SRC_IN), repeat.getColorFilter());
		// The chosen mode is written back to the preferences under the same key it is read from.
		assertEquals("SHUFFLE", a.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void refreshShowsProgressUntilTheExpandedPlaylistArrives() throws Exception {
		Audio321294 a = open();
		MenuItem refresh = menu(a).findItem(R.id.refresh);
		// The refresh item's action view is expanded as progress while the expansion runs and
		// collapsed once the pump delivers the new playlist.
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(menu(a).performIdentifierAction(R.id.refresh, 0));
		assertTrue(refresh.isActionViewExpanded());
		Host.pump();
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void shareSendsThePlayingTrack() throws Exception {
		Audio321294 a = open();
		row(a, 1).performClick();
		Host.pump();
		select(a, R.id.share);
		// The text is built from the title of the track that is playing: row 1 gives "Track 2".
		assertEquals("Listening to Track 2", sent(a));
	}

	@Test
	public void gotoCurrentTrackShowsItsToast() throws Exception {
		Audio321294 a = open();
		select(a, R.id.goto_current_track);
		// No row was clicked, so there is no current track.
		assertEquals("There is no current track to go to", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOpensTheContextMenuHeadedByTheTrack() throws Exception {
		AlertDialog dialog = longPress(open(), 1);
		// The dialog is headed by the long-pressed row's title.
		assertEquals("Track 2", shadowOf(dialog).getTitle().toString());
		assertEquals("Track info", contextItem(dialog, 0).getTitle().toString());
		// an asset row offers no audio cache entries
		assertEquals(5, dialog.getListView().getAdapter().getCount());
		assertEquals("Share", contextItem(dialog, 4).getTitle().toString());
	}

	@Test
	public void contextShareSendsTheTrack() throws Exception {
		Audio321294 a = open();
		// Row 2 is shared straight from its context menu without being played.
		clickContextItem(longPress(a, 2), "Share");
		assertEquals("Listening to Track 3", sent(a));
	}

	@Test
	public void recreationKeepsStatusTextAndTrackInfoDialog() throws Exception {
		ActivityController<Audio321294> c = start();
		row(c.get(), 0).performClick();
		Host.pump();
		// Captured after playing so the same text can be expected on the rebuilt screen.
		String status = text(c.get().getWindow().getDecorView(), R.id.track_title);
		assertNotEquals("No track selected", status);
		clickContextItem(longPress(c.get(), 0), "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Track 1", text(info.getWindow().getDecorView(), R.id.title_text));

		// Destroys and rebuilds the activity; the pump lets the new one get its playlist back
		// before the checks.
		c.recreate();
		Host.pump();
		assertEquals(status, text(c.get().getWindow().getDecorView(), R.id.track_title));
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 1", text(info.getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void recreationWhileAShippedTracksInfoLoadsShowsItBeforeThePlaylistIsBack() throws Exception {
		ActivityController<Audio321294> c = start();
		// the fetch never ends, so the new screen has the track info still to get
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		clickContextItem(longPress(c.get(), 1), "Track info");
		c.recreate();
		// Android restores the managed progress dialog (id 3) at once; Robolectric's activity keeps none
		c.get().showDialog(3);
		Host.pump();
		// Although the first fetch was dropped, after the pump the latest dialog shows row 1's
		// title.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 2", text(info.getWindow().getDecorView(), R.id.title_text));
	}
}
