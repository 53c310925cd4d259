/*
 * Application subclass that installs multidex before any other startup work. On creation it
 * disables leak watching, stores static handles to the application context and resources, and
 * forces the settings, ad and theme singletons to be created at launch.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

  private static Context appContext;
  private static Resources resources;

  private RefWatcher refWatcher;

  /**
   * Null until onCreate has run.
   */
  static Context getAppContext() {
    return appContext;
  }

  @Override
  protected void attachBaseContext(Context base) {

    super.attachBaseContext(base);
    // MultiDex.install must run here, in attachBaseContext, before classes from secondary dex
    // files are loaded.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {

    super.onCreate();

    refWatcher = RefWatcher.DISABLED;
    resources = getResources();
    appContext = getApplicationContext();

    // Touch the singletons so they are created at startup
    SettingsHolder settingsHolder = SettingsHolder.InstanceHolder.INSTANCE;
    AdHelper.initialize();
    ThemeHolder themeHolder = ThemeHolder.InstanceHolder.INSTANCE;
  }
}
