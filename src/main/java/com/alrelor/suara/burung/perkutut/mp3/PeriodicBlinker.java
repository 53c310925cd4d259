/*
 * Keeps a single tick runnable scheduled on a main-looper Handler, guarded by the running flag.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main looper every 500 ms between start and stop. The screens use it to
 * blink the current time while playback is paused. A second start while running does nothing.
 */
public class PeriodicBlinker {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	/**
	 * Runs the caller's code and then reposts itself, so ticks repeat every 500 ms until stop
	 * removes the pending one. The first tick runs as soon as the looper reaches it after start.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public PeriodicBlinker(Runnable runnable) {
		this.runnable = runnable;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
