/*
 * Robolectric tests for the forum profile screen, a ViewPager with Profile, Started by and Replies
 * tabs filled from the stub forum server. The profile helper always starts ForumProfileActivity on
 * module 7 and appends whatever member extras a test gives: a name, an id, both or none, where
 * none means the signed-in member's own profile. The tests compare describe output for each tab,
 * the empty view on failures, reloads after refresh or result 111, search, and the dark theme. The
 * default time zone is pinned because the expected date rows are written in that zone.
 */
package com.wellaren.forum.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.correct.score.fixed.matches.R;
import com.wellaren.Screen;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

import static com.wellaren.Screen.extras;
import static com.wellaren.Screen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumProfileFragmentTest {
    /**
     * alice's profile rows as expected in the Asia/Tokyo zone; the motto row is cut short and ends
     * in an ellipsis.
     */
    private static final String ALICE = "alice\n  Online: No\n  Last activity: 3/1/24 9:00 PM\n  Registered: 3/4/21 6:30 PM\n"
            + "  Posts: 3\n  Following: 1\n  Followers: 1\n  Location: Lyon\n  Motto: Curiouser and curio...\n";
    /**
     * Shown whenever the profile cannot be loaded: the Profile tab with only the empty view.
     */
    private static final String EMPTY = "tab: Profile\nempty: Nothing to show\n";

    private final TimeZone zone = TimeZone.getDefault();

    /** Dates show in the device's time zone. */
    @Before
    public void setTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    private static ForumProfileActivity profile(Screen screen, Object... member) {
        // Prepends module 7 to the member pairs: profile(screen, "ARG_USER_NAME", "alice") yields
        // {"ARG_MODULE_ID", 7L, "ARG_USER_NAME", "alice"}, four entries, and a call with no member
        // yields just the module pair.
        Object[] keysAndValues = new Object[member.length + 2];
        keysAndValues[0] = "ARG_MODULE_ID";
        keysAndValues[1] = 7L;
        System.arraycopy(member, 0, keysAndValues, 2, member.length);
        return screen.start(ForumProfileActivity.class, extras(keysAndValues));
    }

    @Test
    public void tabsShowProfileStartedByAndReplies() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        ForumProfileActivity activity = profile(screen, "ARG_USER_NAME", "alice");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Replies", pager.getAdapter().getPageTitle(2));
        PagerSlidingTabStrip strip = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        // With no theme set, the tab strip takes the background colour #3F51B5 with white text.
        assertEquals(Color.parseColor("#3F51B5"), ((ColorDrawable) strip.getBackground()).getColor());
        assertEquals(Color.WHITE, strip.getTextColor());

        pager.setCurrentItem(1);
        // settle lets the selected tab load before describe reads it; the Started by tab lists
        // alice's threads and Replies the thread she answered.
        screen.settle();
        assertEquals("tab: Started by\n- Welcome to the forum\n- Rules of the board\n", screen.describe(activity));
        pager.setCurrentItem(2);
        screen.settle();
        assertEquals("tab: Replies\n- Match predictions\n", screen.describe(activity));

        ForumProfileActivity carol = profile(screen, "ARG_USER_ID", "3");
        ((ViewPager) carol.findViewById(R.id.pager)).setCurrentItem(1);
        screen.settle();
        // carol, member id 3, started no threads, so her Started by tab shows the empty view.
        assertEquals("tab: Started by\nempty: Nothing to show\n", screen.describe(carol));
    }

    @Test
    public void anotherMembersProfileByNameOrId() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        ForumProfileActivity alice = profile(screen, "ARG_USER_NAME", "alice");
        assertEquals("tab: Profile\n" + ALICE, screen.describe(alice));
        // Opening a profile also loads module 7's account settings, here the guest search flag.
        assertEquals("1", screen.app.forumSession.getAccount(7).settings.guestSearch);
        assertTrue(Screen.avatar(alice).contains("file:///forum/avatars/alice.png"));
        // Tapping the shortened motto row shows the whole motto in a toast.
        row(alice, R.id.card_profile_stats, "Motto").performClick();
        assertTrue(screen.describe(alice).endsWith("toast: Curiouser and curiouser, said the forum\n"));

        ForumProfileActivity carol = profile(screen, "ARG_USER_ID", "3");
        // carol has no last activity, location or motto, so those rows are left out rather than
        // shown blank.
        assertEquals("tab: Profile\ncarol\n  Online: No\n  Registered: 11/21/22 3:00 AM\n  Posts: 0\n  Following: 0\n  Followers: 1\n",
                screen.describe(carol));
        assertTrue(Screen.avatar(carol).contains("res:/" + R.drawable.default_avatar_light));
        // When both a name and an id are given, the id decides: "2" opens bob, not alice.
        assertTrue(screen.describe(profile(screen, "ARG_USER_NAME", "alice", "ARG_USER_ID", "2")).startsWith("tab: Profile\nbob\n"));
    }

    @Test
    public void ownProfileSignsInWithStoredCredentials() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        // Without stored credentials, and then with a wrong password, the own-profile screen stays
        // empty; only the right password shows alice, now online.
        assertEquals(EMPTY, screen.describe(profile(screen)));
        screen.storeMember(7, "alice", "wrong");
        assertEquals(EMPTY, screen.describe(profile(screen)));
        screen.storeMember(7, "alice", "wonderland");
        assertEquals("tab: Profile\n" + ALICE.replace("Online: No", "Online: Yes"), screen.describe(profile(screen)));
    }

    @Test
    public void failuresShowTheEmptyView() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        // An unknown name adds a toast, while module 9 and a stopped server both give the bare
        // empty view.
        assertEquals(EMPTY + "toast: No such member\n", screen.describe(profile(screen, "ARG_USER_NAME", "nobody")));
        assertEquals(EMPTY, screen.describe(screen.start(ForumProfileActivity.class,
                extras("ARG_MODULE_ID", 9L, "ARG_USER_NAME", "alice"))));
        screen.server.stop();
        assertEquals(EMPTY, screen.describe(profile(screen, "ARG_USER_NAME", "alice")));
    }

    @Test
    public void refreshAndResult111Reload() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        ForumProfileActivity activity = profile(screen, "ARG_USER_ID", "3");
        List<MenuItem> menu = Screen.menu(activity);
        assertEquals("ic_refresh_white_24dp", screen.app.getResources().getResourceEntryName(shadowOf(menu.get(1).getIcon()).getCreatedFromResId()));
        // Index 2 of the members array is carol, the member with id 3 opened above, so editing
        // this object changes what the next load returns.
        JSONObject carol = screen.server.data.getJSONArray("members").getJSONObject(2);
        carol.put("customFields", new JSONObject().put("Team", "Reds"));
        // Refresh is menu item 1 here; a second tap while loading must not queue another load, and
        // the reload shows the new custom field as the last row.
        assertFalse("a second refresh while loading is ignored", screen.secondTapQueuesALoad(activity, menu.get(1)));
        assertTrue(screen.describe(activity).endsWith("  Team: Reds\n"));

        carol.getJSONObject("customFields").put("Team", "Blues");
        // Request code 111 goes to the first child fragment of the screen's first fragment, which
        // must reload to show the changed team.
        activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0).onActivityResult(111, 0, null);
        screen.settle();
        assertTrue(screen.describe(activity).endsWith("  Team: Blues\n"));
    }

    @Test
    public void searchOpensTheSearchScreen() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        MenuItem search = Screen.menu(profile(screen, "ARG_USER_NAME", "alice")).get(0);
        // Android before 7, as any target from 9 on, refuses a start outside an activity without a new task.
        screen.app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        ((SearchView) search.getActionView()).setQuery("derby", true);
        Intent started = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7L, started.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("derby", started.getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void darkThemeGivesTheDarkLayouts() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        screen.app.preferences.theme.PrimaryBgColor = "DARK";
        ForumProfileActivity activity = profile(screen, "ARG_USER_NAME", "alice");
        assertEquals(screen.app.getColor(R.color.theme_dark_background),
                ((ColorDrawable) row(activity, R.id.card_profile_stats, "Posts").getBackground()).getColor());
    }
}
