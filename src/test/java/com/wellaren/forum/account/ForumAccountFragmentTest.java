/*
 * Robolectric tests for the account card and forum card that MainActivity shows for a forum
 * module, driven through the Screen helper against the stub forum data. Each test builds a Screen,
 * may store a member's credentials, starts the activity with an ARG_MODULE_ID extra and compares
 * the text that describe returns, or clicks rows and menu items and checks the intents they start.
 * Credentials must be stored before start, or before a reload, for the screen to come up signed
 * in. Which rows appear depends on the module: 7 offers sign-up and people to guests, 8 and 9 do
 * not.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.TextView;

import com.correct.score.fixed.matches.R;
import com.wellaren.Screen;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.wellaren.Screen.extras;
import static com.wellaren.Screen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    /**
     * Rows a guest sees when the module offers neither sign-up nor people to guests; it is also
     * the fallback when no server answers, as in withoutTheServerTheScreenStillOpens.
     */
    private static final String SIGNED_OUT = "Account\n  Sign in\nForum\n  Statistics\n";

    @Test
    public void signedOutRowsFollowTheForumSettings() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        assertEquals("Account\n  Sign in\n  Sign up\nForum\n  People\n  Statistics\n",
                screen.describe(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L))));
        assertEquals(SIGNED_OUT, screen.describe(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 8L))));
    }

    @Test
    public void withoutTheServerTheScreenStillOpens() throws Exception {
        // A null data path gives a Screen with no stub data, yet module 7 still shows the plain
        // guest rows rather than failing.
        Screen screen = new Screen(null);
        assertEquals(SIGNED_OUT, screen.describe(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L))));
    }

    @Test
    public void storedCredentialsSignTheMemberIn() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        // Stored before the activity starts, so the first load finds the credentials and signs
        // alice in.
        screen.storeMember(7, "alice", "wonderland");
        MainActivity alice = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L));
        assertEquals("alice\n  Messages\n  Conversations\n  Profile\n  Sign out\nForum\n  People\n  Statistics\n", screen.describe(alice));
        // alice has her own avatar file, while bob below falls back to the bundled light default
        // avatar.
        assertTrue(Screen.avatar(alice).contains("file:///forum/avatars/alice.png"));
        // bob may not send messages, module 8 has no conversations and shows people to members only
        screen.storeMember(8, "bob", "builder");
        MainActivity bob = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 8L));
        assertEquals("bob\n  Profile\n  Sign out\nForum\n  People\n  Statistics\n", screen.describe(bob));
        assertTrue(Screen.avatar(bob).contains("res:/" + R.drawable.default_avatar_light));
        // module 9 hides people
        screen.storeMember(9, "bob", "builder");
        assertEquals("bob\n  Profile\n  Sign out\nForum\n  Statistics\n",
                screen.describe(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 9L))));
    }

    @Test
    public void aCookieTheServerDoesNotKnowStaysSignedOut() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        // The cookie and token are written straight into the credential store for module 8's
        // account, so the load tries a session the stub server does not recognise and the card
        // must stay signed out.
        ForumAccount account = screen.app.forumSession.getAccount(8);
        screen.app.credentialStore.setCookie(account, "forgotten");
        screen.app.credentialStore.setToken(account, "forgotten");
        assertEquals(SIGNED_OUT, screen.describe(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 8L))));
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        MainActivity guest = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L));
        // Guest rows start their screens for a result from the activity itself, so they are read
        // from the activity's shadow, not the application's.
        row(guest, R.id.card_account, "Sign in").performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(guest).getNextStartedActivityForResult();
        row(guest, R.id.card_account, "Sign up").performClick();
        ShadowActivity.IntentForResult signUp = shadowOf(guest).getNextStartedActivityForResult();
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Each guest row uses its own request code: 3 for sign-in and 7 for sign-up.
        assertEquals(3, signIn.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(7, signUp.requestCode);
        // resolveActivity only succeeds when the manifest declares the target, so this catches a
        // row whose screen was never registered.
        assertNotNull(screen.app.getPackageManager().resolveActivity(signIn.intent, 0));
        assertNotNull(screen.app.getPackageManager().resolveActivity(signUp.intent, 0));

        screen.storeMember(7, "alice", "wonderland");
        MainActivity activity = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L));
        // Each entry holds the card id, the row title and the activity the row should open.
        Object[][] rows = {{R.id.card_account, "Messages", ForumMessageActivity.class},
                {R.id.card_account, "Conversations", ForumConversationActivity.class},
                {R.id.card_account, "Profile", ForumProfileActivity.class},
                {R.id.card_forum, "People", ForumPeopleActivity.class},
                {R.id.card_forum, "Statistics", ForumStatisticsActivity.class}};
        // Android before 7, as any target from 9 on, refuses a start outside an activity without a new task.
        screen.app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        // Member rows start through the application context, so each intent is read from the
        // application's shadow, and every one must carry module 7 on to the next screen.
        for (Object[] row : rows) {
            row(activity, (Integer) row[0], (String) row[1]).performClick();
            Intent started = shadowOf(screen.app).getNextStartedActivity();
            assertEquals(((Class<?>) row[2]).getName(), started.getComponent().getClassName());
            assertEquals(7L, started.getLongExtra("ARG_MODULE_ID", 0));
            assertNotNull(screen.app.getPackageManager().resolveActivity(started, 0));
        }
        // The Profile row also passes the signed-in member's name and id, "alice" and "1", so the
        // profile opens on her own account.
        row(activity, R.id.card_account, "Profile").performClick();
        Intent profile = shadowOf(screen.app).getNextStartedActivity();
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void signOutAsksThenSignsOut() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        screen.storeMember(8, "bob", "builder");
        MainActivity activity = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 8L));
        row(activity, R.id.card_account, "Sign out").performClick();
        // The negative button dismisses the prompt and leaves bob signed in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.settle();
        assertTrue(screen.describe(activity).startsWith("bob\n"));

        row(activity, R.id.card_account, "Sign out").performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to sign out?", shadowOf(prompt).getMessage().toString());
        // Confirming clears the cookie in the credential store and the session's cookie and token,
        // so both this activity and a freshly started one show the guest rows.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle();
        assertEquals(SIGNED_OUT, screen.describe(activity));
        assertNull(screen.app.credentialStore.getCookie(screen.app.forumSession.getAccount(8)));
        assertNull(screen.app.forumSession.cookie);
        assertNull(screen.app.forumSession.token);
        assertEquals(SIGNED_OUT, screen.describe(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 8L))));
    }

    @Test
    public void searchShowsForGuestsWhenAllowedAndForMembers() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        // A guest on module 8 gets one menu item and a member gets two, so search is offered to
        // guests only where the module allows it.
        assertEquals(1, Screen.menu(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 8L))).size());
        screen.storeMember(8, "bob", "builder");
        assertEquals(2, Screen.menu(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 8L))).size());

        // Module 7 lets guests search, so search is the first menu item here.
        MainActivity activity = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L));
        MenuItem search = Screen.menu(activity).get(0);
        assertEquals(R.id.menu_search, search.getItemId());
        assertTrue(search.expandActionView());
        // Android before 7, as any target from 9 on, refuses a start outside an activity without a new task.
        screen.app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        ((SearchView) search.getActionView()).setQuery("offside", true);
        // Submitting the query opens the search screen with module 7 and the query, then collapses
        // the search view again.
        Intent started = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7L, started.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("offside", started.getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void iconsContrastWithTheActionBar() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        // Each case gives an action bar colour and the search and refresh icons expected with it:
        // a dark colour gives white icons, a light one black, and an unparseable value falls back
        // to the framework's menu icons.
        String[][] cases = {{"#3F51B5", "ic_search_white_24dp", "ic_refresh_white_24dp"},
                {"#FFEB3B", "ic_search_black_24dp", "ic_refresh_black_24dp"},
                {"yellow-ish", "ic_menu_search", "ic_menu_rotate"}};
        for (String[] icons : cases) {
            screen.app.preferences.theme.ActionBarBgColor = icons[0];
            List<MenuItem> menu = Screen.menu(screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L)));
            // The icon is checked by the resource entry name it was created from, not by its
            // pixels.
            assertEquals(icons[1], screen.app.getResources().getResourceEntryName(shadowOf(menu.get(0).getIcon()).getCreatedFromResId()));
            assertEquals(icons[2], screen.app.getResources().getResourceEntryName(shadowOf(menu.get(1).getIcon()).getCreatedFromResId()));
        }
    }

    @Test
    public void refreshReloadsOneLoadAtATime() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        MainActivity activity = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 8L));
        // a sign-in elsewhere stores the member's session
        screen.storeMember(8, "bob", "builder");
        MenuItem refresh = Screen.menu(activity).get(0);
        assertEquals(R.id.menu_refresh, refresh.getItemId());
        // secondTapQueuesALoad reports whether a second tap during a running load queued another
        // load; it must not, yet the one load that does run must still pick up bob.
        assertFalse("a second refresh while loading is ignored", screen.secondTapQueuesALoad(activity, refresh));
        assertTrue(screen.describe(activity).startsWith("bob\n"));
    }

    @Test
    public void result111Reloads() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        MainActivity other = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L));
        screen.storeMember(7, "alice", "wonderland");
        // Request code 111 is handed straight to the fragment, with result code 0 and no data, and
        // must reload it on its own, turning the guest card into alice's.
        other.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        screen.settle();
        assertTrue(screen.describe(other).startsWith("alice\n"));
    }

    @Test
    public void darkThemeGivesTheDarkLayouts() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        int[] titles = {R.color.theme_light_title, R.color.theme_dark_title};
        int[] backgrounds = {R.color.theme_light_background, R.color.theme_dark_background};
        // Index 0 sets "dark" and index 1 "DARK", and the colour arrays are indexed the same way:
        // only the upper-case value yields the dark title and background colours, so the match is
        // case-sensitive.
        for (int dark = 0; dark < 2; dark++) {
            screen.app.preferences.theme.PrimaryBgColor = dark == 1 ? "DARK" : "dark";
            MainActivity activity = screen.start(MainActivity.class, extras("ARG_MODULE_ID", 7L));
            TextView title = (TextView) activity.findViewById(R.id.card_header_title);
            assertEquals(screen.app.getColor(titles[dark]), title.getCurrentTextColor());
            assertEquals(screen.app.getColor(backgrounds[dark]), ((ColorDrawable) row(activity, R.id.card_forum, "Statistics").getBackground()).getColor());
        }
    }
}
