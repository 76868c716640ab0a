/*
 * Helpers that every hosting activity calls. showFragment installs a fragment as the whole screen,
 * then applyConfiguration colours the action bar from the shared theme.
 */
package com.wellaren.manager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ErrorLogger;

public final class ActivityHelper {
    /**
     * Gives the activity's action bar the theme's ActionBarBgColor. A colour that does not parse
     * is logged and the bar keeps its colour.
     */
    public static void applyConfiguration(Activity activity) {
        try {
            ApplicationContext context = (ApplicationContext) activity.getApplicationContext();
            // A non-AppCompat activity fails this cast, and the ClassCastException is caught and
            // logged like a bad colour.
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(context.preferences.theme.ActionBarBgColor)));
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shows the fragment as the activity's screen, with the intent's extras as its arguments.
     */
    public static void showFragment(AppCompatActivity activity, Fragment fragment) {
        Bundle extras = activity.getIntent().getExtras();
        // An empty Bundle is used instead of null, so a fragment's getArguments() is never null
        // here.
        fragment.setArguments(extras != null ? extras : new Bundle());
        // commit() is carried out later on the main thread, so the fragment is not yet attached
        // when the bar is coloured below.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        applyConfiguration(activity);
    }
}
