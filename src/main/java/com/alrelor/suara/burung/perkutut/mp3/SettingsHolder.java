/*
 * Holds one stateless SettingsHolder; the nested class delays creating it until INSTANCE is first
 * read, and class initialization runs only once.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * App-wide settings singleton, created on first use of InstanceHolder.INSTANCE (AndromoApplication
 * touches it at startup).
 */
public final class SettingsHolder {
	private SettingsHolder() {
	}

	static class InstanceHolder {
		static final SettingsHolder INSTANCE = new SettingsHolder();
	}
}
