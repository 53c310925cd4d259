/*
 * A client reads the service through serviceRef.get(), which returns null once the service has
 * been garbage-collected, so every use must check for null.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the local services return from onBind. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
