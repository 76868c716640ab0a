/*
 * Runs the app's own start-up under Robolectric after putting SoLoader into test mode.
 */
package com.wellaren;

import com.facebook.soloader.SoLoader;
import com.wellaren.context.ApplicationContext;

/**
 * The app under Robolectric, which has no native library folder for SoLoader (inside
 * Fresco.initialize) to read.
 */
public class RobolectricApplication extends ApplicationContext {
    @Override
    public void onCreate() {
        // This has to come before super.onCreate(), where Fresco is initialized.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
