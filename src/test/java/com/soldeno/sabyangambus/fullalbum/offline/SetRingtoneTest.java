/*
 * Sets a shipped track as ringtone, notification or alarm sound by picking the context entries on
 * the real screen, then checks where the copy lands and what the media store and RingtoneManager
 * hold. LegacyMediaStore, registered under MediaStore.AUTHORITY, records every inserted row so the
 * default sound's URI can be mapped back to the values written. Setup mounts external storage and
 * grants write permission before the activity opens. The other tests deny the write-settings app
 * op, or take away telephony, a track's asset type or the storage.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone / notification / alarm sound through the real activity and SetRingtoneService (jobs 13, 26). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private Audio321294 a;
	private LegacyMediaStore store;

	/**
	 * The phone's media store as this app (target 28, legacy storage) sees it: it takes the _data path
	 * (Robolectric's FakeMediaProvider refuses _data, as Android 10+ does for scoped-storage apps).
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Row i of this list has id i + 1, because insert appends first and then uses the new size
		 * as the id.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Example: the first insert returns the table URI with id 1 appended, the second with
			// id 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		/**
		 * Only insert keeps anything; queries, deletes and updates change nothing and report
		 * nothing.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void open() throws Exception {
		// Registered before the activity starts so its inserts reach this provider.
		store = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a = Host.<Audio321294>start(new Intent(RuntimeEnvironment.getApplication(), Audio321294.class)).get();
	}

	@Test
	public void setsTheCopyOfTheTrackAsTheDefaultOfEachType() throws Exception {
		// The bytes of the shipped asset of row 1, to compare with each copy.
		byte[] asset = a.getAssets().open("Audio321294/track2.wav").readAllBytes();
		String[] titles = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// Row 1 each time: each type copies the same file into its own public folder.
		for (int i = 0; i < 3; i++) {
			ScreenTest.clickContextItem(ScreenTest.longPress(a, 1), titles[i]);
			// The default uri is the media store row of the copy.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, types[i]);
			// parseId gives the row id; minus 1 turns it into the list index, as the insert
			// numbering above shows.
			ContentValues values = store.rows.get((int) ContentUris.parseId(uri) - 1);
			File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
			// The copy keeps the asset's file name and goes in the public folder of that sound
			// type.
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track2.wav"), copy);
			assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
			assertEquals("Track 2", values.getAsString(MediaStore.MediaColumns.TITLE));
		}
	}

	@Test
	public void refusedWriteSettingsScreenSetsNothing() throws Exception {
		// MODE_ERRORED makes the app unable to write system settings, so picking an entry first
		// shows the dialog accepted below.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
		ScreenTest.clickContextItem(ScreenTest.longPress(a, 0), "Set as ringtone");
		// Accepting the dialog opens the system write-settings screen for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		ShadowActivity.IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		// Returning cancelled, as if the user left without allowing it, so no default sound is
		// changed.
		shadowOf(a).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		Host.pump();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusesLiveStreamsMissingStorageAndRingtonesWithoutTelephony() throws Exception {
		// The menu offers the ringtone while the device has telephony; it is gone by the time the entry is picked.
		AlertDialog menu = ScreenTest.longPress(a, 0);
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ScreenTest.clickContextItem(menu, "Set as ringtone");
		// The check is made when the entry is picked, not only when the menu is built.
		assertEquals("This device has no telephony, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());

		RecyclerView list = a.findViewById(R.id.recycler);
		((PlaylistAdapter) list.getAdapter()).playlist.getItem(0).type = AudioItem.Type.STREAM;
		ScreenTest.clickContextItem(ScreenTest.longPress(a, 0), "Set as alarm sound");
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

		// Storage goes after setup, so the copy has nowhere to go; row 1 is still an asset, so
		// only the storage check can refuse it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ScreenTest.clickContextItem(ScreenTest.longPress(a, 1), "Set as notification sound");
		assertEquals("Unable to set the notification sound: no external storage is available", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
	}
}
