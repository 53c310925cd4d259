/*
 * Robolectric tests that build the app's real activities and check what they show. A @Before step
 * creates the two services the screens bind to and registers their binders with the shadow
 * application, so each activity's bindService succeeds. The list keeps those services reachable
 * for as long as the test runs. Each test then builds a screen through setup() and checks its
 * views, menu, started intents and finishing state.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import android.widget.Toolbar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App start, the screen base (toolbar, title, menu, Up), the About screen and the custom views,
 * all through the app's own activities and layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {
	/** colorPrimary of the app theme. */
	private static final int PRIMARY = 0xFF2E7D32;

	/** Held here as the system holds a bound service (the binders keep weak references). */
	private final List<Service> services = new ArrayList<>();

	/** Robolectric binds no service by itself: the screens' two services are created and handed over. */
	@Before
	public void bindServices() {
		// The intent's action and class must match what a screen binds with, or the registered
		// binder is never handed out.
		bind(AudioService.class, "com.alrelor.suara.burung.perkutut.mp3.audio.action.START");
		bind(AudioCacheService.class, "com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.START");
	}

	private void bind(Class<? extends Service> type, String action) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, null, app, type);
		// create() runs onCreate before onBind is asked for a binder.
		Service service = Robolectric.buildService(type).create().get();
		services.add(service);
		// Registers this exact intent, so a bindService call with an equal intent receives the
		// service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
	 * is absent.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void appStartsAndScreenShowsItsToolbarTitleAndColours() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		// setup() drives create, start, postCreate, resume and visible, so the layout, toolbar and
		// menu are all in place before any check runs.
		Audio156892 screen = Robolectric.buildActivity(Audio156892.class).setup().get();

		// The toolbar is the action bar, and it shows the screen's title.
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		String title = screen.getString(R.string.Audio156892_activity_title);
		assertEquals(title, toolbar.getTitle().toString());
		assertEquals(title, screen.getActionBar().getTitle().toString());
		// onToolbarSwatchReady ran after the controls were inflated: they carry the toolbar colour.
		View controls = screen.findViewById(R.id.music_controls);
		assertTrue(controls instanceof SlidingPanel);
		// Either cast fails if that background is not a plain ColorDrawable.
		assertEquals(PRIMARY, ((ColorDrawable) controls.getBackground()).getColor());
		assertEquals(PRIMARY, ((ColorDrawable) toolbar.getBackground()).getColor());
	}

	@Test
	public void aboutItemOfAScreenStartsTheAboutScreen() {
		Audio156892 screen = Robolectric.buildActivity(Audio156892.class).setup().get();
		// The options menu is the toolbar's: pick About there, as a tap in its overflow does.
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(menu.findItem(R.id.share));
		// True only when the menu handled the item.
		assertTrue(menu.performIdentifierAction(R.id.about, 0));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());
		// Opening About leaves the calling screen running.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void upGoesToTheFirstOtherParentOrJustFinishes() {
		// Audio157089's parent is Audio156892: Up starts it and leaves.
		Audio157089 second = Robolectric.buildActivity(Audio157089.class).setup().get();
		assertTrue(second.isParentReachable());
		assertTrue(shadowOf(second).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(second).getNextStartedActivity();
		assertEquals(Audio156892.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP brings back the parent already on the stack instead of stacking a new one
		// above this screen.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(second.isFinishing());

		// Audio156892 names only itself: Up has nowhere to go, so it just finishes.
		Audio156892 first = Robolectric.buildActivity(Audio156892.class).setup().get();
		assertTrue(shadowOf(first).clickMenuItem(android.R.id.home));
		// Null means no activity was started at all.
		assertNull(shadowOf(first).getNextStartedActivity());
		assertTrue(first.isFinishing());
	}

	@Test
	public void aboutScreenShowsItsTextsHidesTheMakersSectionsAndUpFinishesIt() {
		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();

		// The expected title is about_dialog_title formatted with the app name as its argument.
		assertEquals(about.getString(R.string.about_dialog_title, about.getString(R.string.app_name)),
				about.getActionBar().getTitle().toString());
		assertTrue(text(about, R.id.app_version).contains("1.0"));
		assertTrue(text(about, R.id.app_developer).contains("Example Developer"));
		assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
		assertTrue(text(about, R.id.build_version).contains("5.0.8/428"));
		assertTrue(text(about, R.id.copyright).contains("2017"));
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
		// Each of these sections must be GONE, not merely INVISIBLE.
		for (int id : new int[] { R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner,
				R.id.custom_text }) {
			assertEquals(View.GONE, about.findViewById(id).getVisibility());
		}

		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void customViewsReadTheirAttributesFromXml() throws Exception {
		// SlidingPanel: the music_controls root sets a 200 ms duration (300 when unset).
		Audio156892 screen = Robolectric.buildActivity(Audio156892.class).setup().get();
		// The field is read by reflection, so renaming the private field breaks this test.
		Field duration = SlidingPanel.class.getDeclaredField("duration");
		duration.setAccessible(true);
		assertEquals(200, duration.getInt(screen.findViewById(R.id.music_controls)));

		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		// TintableImageView: tintColor="?attr/colorPrimary", applied SRC_IN.
		TintableImageView logo = (TintableImageView) about.findViewById(R.id.andromo_logo);
		assertEquals(new PorterDuffColorFilter(PRIMARY, PorterDuff.Mode.SRC_IN), logo.getColorFilter());

		// AspectRatioImageView: fits width and height, capped at a quarter of the scroll view's height.
		AspectRatioImageView banner = (AspectRatioImageView) about.findViewById(R.id.andromo_banner);
		View scroll = about.findViewById(R.id.about_scroll);
		// Truncated only for the range check; the expected size below uses the unrounded product.
		int cap = (int) (scroll.getMeasuredHeight() * 0.25);
		// The cap must lie below the uncapped height of 150, so that the cap is what sets the
		// size.
		assertTrue(cap > 0 && cap < 150);
		GradientDrawable image = new GradientDrawable();
		image.setSize(200, 100);
		banner.setImageDrawable(image);
		// An exact 300x300 box; fitting the 200x100 image at scale min(300/200, 300/100) = 1.5
		// would give 300x150.
		banner.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// Uncapped the box 300x300 would give 300x150; the cap scales the image to cap/100.
		double scale = (scroll.getMeasuredHeight() * 0.25) / 100;
		// The expected values round to the nearest pixel: with a scroll height of 400 the cap is
		// 100 and the scale 1.0, so the banner is 200 wide and 100 high.
		assertEquals((int) (100 * scale + 0.5), banner.getMeasuredHeight());
		assertEquals((int) (200 * scale + 0.5), banner.getMeasuredWidth());
	}
}
