/*
 * Reads and writes each module's sign-in values in the private "forum_credentials" preferences
 * file, with one key per value and the module id appended.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumAccount;

/**
 * The sign-in details kept on the device for each forum module: user name, password, and the
 * cookie and token of the last session.
 */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        // Screen writes the user name and password into this file directly, using this same file
        // name and these keys, so renaming either breaks it.
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getCookie(ForumAccount account) {
        // For module 7 the key is "FORUM_COOKIE_7". Returns null when nothing was stored.
        return preferences.getString("FORUM_COOKIE_" + account.moduleId, null);
    }

    public void setCookie(ForumAccount account, String cookie) {
        // apply() updates memory at once and writes to disk later. A null cookie removes the key.
        preferences.edit().putString("FORUM_COOKIE_" + account.moduleId, cookie).apply();
    }

    public String getToken(ForumAccount account) {
        return preferences.getString("FORUM_TOKEN_" + account.moduleId, null);
    }

    public void setToken(ForumAccount account, String token) {
        preferences.edit().putString("FORUM_TOKEN_" + account.moduleId, token).apply();
    }

    public String getUserName(ForumAccount account) {
        return preferences.getString("FORUM_USER_NAME_" + account.moduleId, null);
    }

    public String getPassword(ForumAccount account) {
        return preferences.getString("FORUM_PASSWORD_" + account.moduleId, null);
    }
}
