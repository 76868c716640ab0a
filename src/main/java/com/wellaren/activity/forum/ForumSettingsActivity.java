/*
 * Fills the window with a new ForumSettingsFragment through ActivityHelper.showFragment, which
 * also colours the action bar.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.account.ForumSettingsFragment;
import com.wellaren.manager.ActivityHelper;

/**
 * Hosts ForumSettingsFragment, with the intent's extras as its arguments.
 */
public class ForumSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, re-creation too, so any restored fragment is replaced.
        ActivityHelper.showFragment(this, new ForumSettingsFragment());
    }
}
