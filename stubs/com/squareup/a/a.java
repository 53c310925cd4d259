package com.squareup.a;

/**
 * A plain stand-in for the leak watcher of the outside library com.squareup (its shrunk class a),
 * on no framework class: the static field a is the watcher the app takes, one that watches
 * nothing. The app only keeps it.
 */
public final class a {
	public static final a a = new a();

	private a() {
	}
}
