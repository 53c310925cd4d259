/*
 * Runs in a fixed order: asset durations are registered, the two services are made bindable, the
 * launcher screen is built, then run pumps the looper and the started services before an optional
 * tap and the printout. services keeps one instance per class name, so an intent that starts a
 * service reaches the same object that serves its binder.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in Robolectric, its host here, and prints what the screen shows.
 * The host's part: it launches the launcher activity that the manifest names (property "screen", default
 * Audio156892), creates the services that the app binds or starts, tells the MediaPlayer each asset's
 * length (as a device would learn by decoding it), taps a row when property "row" names one, and runs the
 * main looper.
 *
 * mvn -B -q test -Dtest=Start -Dscreen=Audio157089 -Drow=0
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	private final Map<String, Service> services = new HashMap<>();

	@Test
	public void start() throws Exception {
		// Done before the screen exists, so any player it sets up can find its asset's length.
		describeAssets();
		bindable(AudioService.class, "com.alrelor.suara.burung.perkutut.mp3.audio.action.START");
		bindable(AudioCacheService.class, "com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.START");

		Class<? extends Activity> screen = launcher(System.getProperty("screen", "Audio156892"));
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		run();

		// The row property counts from 0; when it is empty, no row is tapped.
		String row = System.getProperty("row", "");
		if (!row.isEmpty()) {
			ViewGroup rows = list(activity.findViewById(R.id.recycler));
			rows.getChildAt(Integer.parseInt(row)).performClick();
			run();
		}
		print(activity);
	}

	/** The MAIN/LAUNCHER activity of this package whose class name ends with the given name. */
	@SuppressWarnings("unchecked")
	private Class<? extends Activity> launcher(String name) throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			// Matching on "." plus the name accepts only a whole simple class name, not one that
			// merely ends the same way.
			if (info.activityInfo.name.endsWith("." + name)) {
				return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			}
		}
		throw new IllegalArgumentException("no launcher activity " + name);
	}

	/** Gives each asset's stream its duration, read from its WAV header. */
	private void describeAssets() throws Exception {
		// Each asset descriptor becomes a key built from its start offset, the same key registered
		// below from openFd, so the player's data source and its media info meet.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : app.getAssets().list("")) {
			if (!name.endsWith(".wav")) {
				continue;
			}
			// 44 bytes is the canonical WAV header, with the data size at offset 40 and the byte
			// rate at offset 28.
			byte[] header = new byte[44];
			try (InputStream in = app.getAssets().open(name)) {
				in.read(header);
			}
			ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			// Milliseconds = data bytes × 1000 / bytes per second, computed in long so the product
			// cannot overflow: 441,000 bytes at 88,200 bytes/s gives 5,000 ms.
			int duration = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
			try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
						new ShadowMediaPlayer.MediaInfo(duration, 0));
			}
		}
	}

	/** Lets the screens' bind intent (its action and component) reach the service. */
	private void bindable(Class<? extends Service> type, String action) throws Exception {
		Intent bind = new Intent(action).setClass(app, type);
		// The binder comes from the shared instance, so a later start of the same class goes to
		// that object.
		host.setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				service(bind.getComponent()).onBind(bind));
	}

	private Service service(ComponentName component) throws Exception {
		Service service = services.get(component.getClassName());
		if (service == null) {
			Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
			service = Robolectric.buildService(type).create().get();
			services.put(component.getClassName(), service);
		}
		return service;
	}

	/** Runs the main looper and hands each started service its intent, until the app is idle. */
	private void run() throws Exception {
		// Start ids keep rising across rounds, one per onStartCommand call.
		int startId = 1;
		// Always 40 rounds of about 25 ms each, so work done on background threads has time to
		// post back and be handled.
		for (int round = 0; round < 40; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = host.getNextStartedService()) != null) {
				service(started.getComponent()).onStartCommand(started, 0, startId++);
			}
			Thread.sleep(25);
		}
	}

	private static ViewGroup list(View recycler) {
		ViewGroup group = (ViewGroup) recycler;
		// Descends through single, non-clickable ViewGroup children until it reaches the container
		// whose children are the clickable rows.
		while (group.getChildCount() == 1 && group.getChildAt(0) instanceof ViewGroup
				&& !group.getChildAt(0).isClickable()) {
			group = (ViewGroup) group.getChildAt(0);
		}
		return group;
	}

	private static void print(Activity activity) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("Screen: " + activity.getClass().getSimpleName() + "  \"" + toolbar.getTitle() + "\"");
		ViewGroup rows = list(activity.findViewById(R.id.recycler));
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("  row " + i + ": " + texts(rows.getChildAt(i)));
		}
		System.out.println("Track: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		// A visible pause button is read as playing.
		boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
		System.out.println("Button shown: " + (playing ? "pause" : "play"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Collects a view's non-empty texts depth-first, joined with " | ".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty()) {
					out.append(out.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return out.toString();
	}
}
