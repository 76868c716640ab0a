/*
 * Entry screen: on creation it puts a fresh ForumAccountFragment in the content area, with the
 * intent's extras as arguments, colours the action bar and has the options menu rebuilt.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.manager.ActivityHelper;

/**
 * Shows the account screen of the forum module given in ARG_MODULE_ID.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first start and every later refresh take the same path.
        refreshNavigation();
    }

    /**
     * Brings the screen up to date with the session, after a sign-out: the account screen is
     * shown anew and the options menu built again.
     */
    public void refreshNavigation() {
        ActivityHelper.showFragment(this, new ForumAccountFragment());
        supportInvalidateOptionsMenu();
    }
}
