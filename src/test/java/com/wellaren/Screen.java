/*
 * A test harness around Robolectric. It routes the app's AsyncTasks to a paused executor and
 * points the shared session at a local forum server. It can start an activity, run its pending
 * work to the end, and render the visible screen as plain text. Helpers find card rows, the avatar
 * request and the action-bar items, and storeMember prepares saved credentials as a real sign-in
 * would.
 */
package com.wellaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.correct.score.fixed.matches.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;

import forumserver.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens under Robolectric against the stand-in forum server on this machine,
 * and tells what a screen shows. The launcher and the tests use it.
 */
public final class Screen {
    /**
     * Reads the application Robolectric created, so its onCreate has already built the session and
     * credential store.
     */
    public final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    /** The stand-in forum server; with none running, the app is pointed at a closed port. */
    public final ForumServer server;
    /** Where the app's background tasks wait until settle() runs them. */
    public final PausedExecutorService background = new PausedExecutorService();

    public Screen(String dataFile) throws Exception {
        // Must come first so that every AsyncTask the app starts is queued here instead of running
        // on its own.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ForumServer started = new ForumServer(dataFile != null ? dataFile : "stubs/forum-data.json");
        // Started even when no server is wanted, so that the app gets a real local address; in
        // that case the server is stopped below.
        app.forumSession.baseUrl = started.start();
        if (dataFile == null) {
            // the app is left pointing at a port of this machine where nothing listens
            started.stop();
            started = null;
        }
        server = started;
    }

    /**
     * Stores the member's user name and password for the module, and the cookie and token of a
     * sign-in, as a sign-in screen would; the session in memory stays empty.
     */
    public void storeMember(long moduleId, String userName, String password) throws Exception {
        ForumAccount account = app.forumSession.getAccount(moduleId);
        // Mode 0 is MODE_PRIVATE. The file name and keys must match CredentialStore's, and
        // commit() writes at once.
        app.getSharedPreferences("forum_credentials", 0).edit().putString("FORUM_USER_NAME_" + moduleId, userName)
                .putString("FORUM_PASSWORD_" + moduleId, password).commit();
        // A real sign-in against the server; the cookie and token it sets are copied to the
        // credential store below.
        app.forumSession.login(userName, password);
        // If the login was refused, the cookie is whatever the session already held. On a fresh
        // session that is null, which removes the stored key.
        app.credentialStore.setCookie(account, app.forumSession.cookie);
        app.credentialStore.setToken(account, app.forumSession.token);
        app.forumSession.restoreSession(null, null);
    }

    public <T extends Activity> T start(Class<T> activity, Bundle extras) {
        // setup() takes the activity through create, start and resume and makes it visible;
        // settle() then runs the loads it queued.
        T started = Robolectric.buildActivity(activity, new Intent(app, activity).putExtras(extras)).setup().get();
        settle();
        return started;
    }

    public static Bundle extras(Object... keysAndValues) {
        Bundle extras = new Bundle();
        // Takes pairs of key and value. A Long goes in with putLong and anything else must be a
        // String, so pass 5L, not 5; an odd count throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Long) {
                extras.putLong((String) keysAndValues[i], (Long) keysAndValues[i + 1]);
            } else {
                extras.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
            }
        }
        return extras;
    }

    /** The row of the card that shows this label. */
    public static View row(Activity activity, int card, String label) {
        ViewGroup rows = (ViewGroup) activity.findViewById(card);
        // Child 0 is the card header, so rows start at 1, and labels must match exactly.
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(label)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The image request of the first card header's avatar. */
    public static String avatar(Activity activity) {
        // Gives "null" when the view has no controller yet.
        return String.valueOf(((SimpleDraweeView) activity.findViewById(R.id.card_header_ico)).getController());
    }

    /** The items that the action bar shows. */
    public static List<MenuItem> menu(Activity activity) {
        List<MenuItem> items = new ArrayList<MenuItem>();
        menu(activity.getWindow().getDecorView(), items);
        return items;
    }

    private static void menu(View view, List<MenuItem> items) {
        // Only items the bar shows as buttons are ActionMenuItemViews, so items in the overflow
        // menu are not found.
        if (view instanceof ActionMenuItemView) {
            items.add(((ActionMenuItemView) view).getItemData());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                menu(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    /**
     * Taps the menu item twice before the first load can run, runs that load, and tells whether
     * the second tap queued another one.
     */
    public boolean secondTapQueuesALoad(FragmentActivity activity, MenuItem item) {
        activity.onMenuItemSelected(0, item);
        activity.onMenuItemSelected(0, item);
        // runNext runs only the first queued task. The main looper is not idled yet, so nothing
        // that task posts can queue more work before the check.
        background.runNext();
        boolean queued = background.hasQueuedTasks();
        settle();
        return queued;
    }

    /** Runs the background tasks and the main thread's messages until none is left. */
    public void settle() {
        // Repeats because a finished load's onPostExecute, run when the looper idles, can start
        // another task that needs another round.
        do {
            background.runAll();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    /**
     * What the activity shows: each card's title and rows, the current tab, lists, empty views,
     * and the toast shown since the last call.
     */
    public String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out, ((FragmentActivity) activity).getSupportFragmentManager());
        // Only the latest toast is reported, even when several were shown.
        if (ShadowToast.shownToastCount() > 0) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            ShadowToast.reset();
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, FragmentManager fragments) {
        // Skips INVISIBLE and GONE views together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Cards and lists are ViewGroups too, so they are tested before the generic ViewGroup
        // branch, which would otherwise walk their children.
        if (view instanceof CardViewNative) {
            ViewGroup card = (ViewGroup) view;
            out.append(((TextView) card.getChildAt(0).findViewById(R.id.card_header_title)).getText()).append('\n');
            for (int i = 1; i < card.getChildCount(); i++) {
                CharSequence value = ((TextView) card.getChildAt(i).findViewById(R.id.row_value)).getText();
                // A row with an empty value prints its label alone, for example "  Posts: 12" but
                // "  Online".
                out.append("  ").append(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText())
                        .append(value.length() > 0 ? ": " + value : "").append('\n');
            }
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Preference rows print title: text; other items print their toString().
                out.append("- ").append(item instanceof EditTextPreference
                        ? ((EditTextPreference) item).getTitle() + ": " + ((EditTextPreference) item).getText() : item).append('\n');
            }
        } else if (view.getId() == R.id.empty || view.getId() == android.R.id.empty) {
            // Matched by id, so only a visible empty view is printed; a list hides its empty view
            // once it has items.
            out.append("empty: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            // The pager's own children are not walked, so offscreen pages are skipped and only the
            // page found below is described.
            out.append("tab: ").append(pager.getAdapter().getPageTitle(pager.getCurrentItem())).append('\n');
            // the pager's pages are the child fragments of the fragment that holds it; the shown one is user-visible
            for (Fragment holder : fragments.getFragments()) {
                for (Fragment page : holder.getChildFragmentManager().getFragments()) {
                    // The parent check keeps out pages of other pagers that happen to be visible
                    // too.
                    if (page.getUserVisibleHint() && page.getView() != null && page.getView().getParent() == pager) {
                        describe(page.getView(), out, fragments);
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, fragments);
            }
        }
    }
}
