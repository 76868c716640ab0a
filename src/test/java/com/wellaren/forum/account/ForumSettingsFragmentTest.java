/*
 * Robolectric tests for ForumSettingsActivity: the signature preference is stored under a key
 * suffixed with the module id, so each module keeps its own. The activity needs an ARG_MODULE_ID
 * extra and finishes without one, and its action bar takes the theme colour both at start and
 * after a configuration change.
 */
package com.wellaren.forum.account;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.support.v4.app.Fragment;

import com.wellaren.Screen;
import com.wellaren.activity.forum.ForumSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.wellaren.Screen.extras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForumSettingsFragmentTest {
    @Test
    public void signatureIsKeptPerModule() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        ForumSettingsActivity activity = screen.start(ForumSettingsActivity.class, extras("ARG_MODULE_ID", 7L));
        assertEquals("- Signature: null\n", screen.describe(activity));
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The key ends in the module id, 7, so module 8 reads a different key and still shows null
        // below.
        EditTextPreference signature = (EditTextPreference) ((ForumSettingsFragment) fragment).findPreference("FORUM_SETTINGS_SIGNATURE_7");
        signature.setText("Up the Reds");
        // setText writes straight to the shared preferences, so a new activity for module 7 shows
        // the saved signature.
        assertEquals("Up the Reds", signature.getSharedPreferences().getString("FORUM_SETTINGS_SIGNATURE_7", null));
        assertEquals("- Signature: Up the Reds\n", screen.describe(screen.start(ForumSettingsActivity.class, extras("ARG_MODULE_ID", 7L))));
        assertEquals("- Signature: null\n", screen.describe(screen.start(ForumSettingsActivity.class, extras("ARG_MODULE_ID", 8L))));
    }

    @Test
    public void withoutAModuleTheActivityFinishes() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        assertTrue(screen.start(ForumSettingsActivity.class, extras()).isFinishing());
    }

    @Test
    public void theActionBarTakesTheThemeColour() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        screen.app.preferences.theme.ActionBarBgColor = "#8BC34A";
        ForumSettingsActivity activity = screen.start(ForumSettingsActivity.class, extras("ARG_MODULE_ID", 7L));
        android.view.View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar container keeps its background in the mBackground field, read here by
        // reflection.
        assertEquals(Color.parseColor("#8BC34A"), ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());

        screen.app.preferences.theme.ActionBarBgColor = "#795548";
        // A configuration change must apply the new theme colour to the same bar view.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(Color.parseColor("#795548"), ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
    }
}
