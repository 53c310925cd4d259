package com.alrelor.suara.burung.perkutut.mp3;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application base (AirBop), which is not part of
 * this build. It is a plain android.app.Application: no registration, no network.
 */
public class AirBopApplication extends Application {
}
