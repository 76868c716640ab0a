/*
 * Creates, once per process, the objects every screen shares: the theme preferences, the forum
 * session pointed at the forum_base_url string resource, and the on-device credential store. It
 * then initializes Fresco for image loading.
 */
package com.wellaren.context;

import android.app.Application;

import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumSessionStore;
import com.correct.score.fixed.matches.R;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The application: holds the theme settings, the forum session and the stored credentials that
 * every screen reads through getApplicationContext().
 */
public class ApplicationContext extends Application {
    /**
     * These fields stay null until onCreate has run, and Android runs it before any activity is
     * created.
     */
    public Preferences preferences;
    public ForumSessionStore forumSession;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new Preferences();
        forumSession = new ForumSessionStore(getString(R.string.forum_base_url));
        credentialStore = new CredentialStore(this);
        Fresco.initialize(this);
    }

    /**
     * Holds one Theme, which is changed in place; the launcher sets PrimaryBgColor this way.
     */
    public static final class Preferences {
        public final Theme theme = new Theme();
    }

    public static final class Theme {
        /** Only "DARK" picks the dark layouts; any other value gives the light ones. */
        public String PrimaryBgColor = "LIGHT";
        /** The action bar colour, #RRGGBB. */
        public String ActionBarBgColor = "#3F51B5";
    }
}
