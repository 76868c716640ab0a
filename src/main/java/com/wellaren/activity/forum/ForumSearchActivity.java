package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A launch target of the account screens; its own screen is not part of this module.
 */
public class ForumSearchActivity extends AppCompatActivity {
}
