/*
 * Each test first sets the storage permission and the write-settings app-op, then selects the menu
 * item for row 0 and inspects the SetRingtoneService start that the screen queues. Only the first
 * test runs that service; it polls the system setting the service writes, then checks the media
 * row and the copied file behind it.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The context menu's Notification sound: the screen's permission steps, then SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String P = "com.alrelor.suara.burung.perkutut.mp3.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	/**
	 * Only assigned, never read: the array keeps the bound services reachable while the screen
	 * uses them.
	 */
	private Service[] services;
	private Audio156892 screen;

	@Before
	public void setUp() {
		services = new Service[] { TrackInfoTest.bindable(AudioService.class, "audio.action.START"),
				TrackInfoTest.bindable(AudioCacheService.class, "AudioCache.action.START") };
		// Set before the screen is built, so storage reads as mounted from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Robolectric.buildActivity(Audio156892.class).setup().get();
	}

	@Test
	public void notificationSoundOnAssetBecomesTheDefault() throws Exception {
		host.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setCanWriteSettings(true);
		screen.onContextItemSelected(notificationSound(0));
		Intent request = ringtoneRequest();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// Robolectric only records started services, so the test starts this one by hand; the
		// setting appears only after startCommand returns, so it is polled up to 200 × 25 ms = 5
		// s.
		Robolectric.buildService(SetRingtoneService.class, request).create().startCommand(0, 1);
		String setting = null;
		for (int i = 0; i < 200 && setting == null; i++) {
			Thread.sleep(25);
			setting = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
		}
		assertNotNull(setting);

		String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.IS_PENDING };
		try (Cursor row = app.getContentResolver().query(Uri.parse(setting), columns, null, null, null);
				InputStream asset = app.getAssets().open("perkutut_1.wav")) {
			assertTrue(row.moveToFirst());
			File copy = new File(row.getString(0));
			// The copy sits in a folder named after DIRECTORY_NOTIFICATIONS, starts with the
			// asset's name and holds the asset's exact bytes; its row is flagged as a notification
			// sound, not a ringtone, and no longer pending.
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
			assertTrue(copy.getName().startsWith("perkutut_1"));
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
			assertEquals(1, row.getInt(1));
			assertEquals(0, row.getInt(2));
			assertEquals(0, row.getInt(3));
		}
		assertEquals(P + "SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
	}

	@Test
	public void unwritableSettingsLeadToTheWriteSettingsScreen() {
		host.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setCanWriteSettings(false);
		screen.onContextItemSelected(notificationSound(0));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				shadowOf(confirm).getMessage().toString());
		// Confirming opens the system write-settings screen for this package, started for a
		// result; nothing is sent to the ringtone service yet.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
		assertNull(ringtoneRequest());

		// Once allowed, the answer carries on to the sound.
		setCanWriteSettings(true);
		// Delivering the result only once the app-op is allowed is what lets the screen go on to
		// the request.
		shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				ringtoneRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void deniedStoragePermissionSetsNothing() {
		host.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onContextItemSelected(notificationSound(0));
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);

		// Answering the request with a denial ends the flow: no start and no notification sound
		// setting.
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ringtoneRequest());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
	}

	private void setCanWriteSettings(boolean allowed) {
		// MODE_ERRORED stands for not allowed; the assert confirms that Settings.System.canWrite
		// reads the mode just set.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(app));
	}

	/** The next start of SetRingtoneService, or null; other services' starts are passed over. */
	private Intent ringtoneRequest() {
		// Idling first runs the work the screen posted, so its starts are queued before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = host.getNextStartedService()) != null) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private Intent lastBroadcast() {
		List<Intent> sent = host.getBroadcastIntents();
		// Throws if nothing was broadcast, since index -1 is out of range.
		return sent.get(sent.size() - 1);
	}

	private static RoboMenuItem notificationSound(int position) {
		// The row position becomes the item id; group 2 is the one these tests see leading to a
		// TYPE_NOTIFICATION request.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(2);
		return item;
	}
}
