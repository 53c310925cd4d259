/*
 * Holds one stateless ThemeHolder, created when InstanceHolder is first initialized, which the JVM
 * does only once.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * App-wide theme singleton, created on first use of InstanceHolder.INSTANCE (AndromoApplication
 * touches it at startup).
 */
public final class ThemeHolder {
	private ThemeHolder() {
	}

	static class InstanceHolder {
		static final ThemeHolder INSTANCE = new ThemeHolder();
	}
}
