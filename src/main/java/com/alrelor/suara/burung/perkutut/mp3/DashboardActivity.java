package com.alrelor.suara.burung.perkutut.mp3;

/**
 * Base of the dashboard screens: an AndromoActivity with the same toolbar, menu and Up handling.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
