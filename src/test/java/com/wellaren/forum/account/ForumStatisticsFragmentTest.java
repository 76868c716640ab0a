/*
 * Robolectric tests for ForumStatisticsActivity, which shows a forum's thread, post and member
 * counts from the stub server. One test writes an enlarged copy of the stub data to a temporary
 * file to check grouped numbers and that the first open loads the account of the stored session.
 * Others cover the empty view for a module without numbers, an unknown forum and a stopped server,
 * a refresh that reloads only the statistics, result 111, and the dark theme.
 */
package com.wellaren.forum.account;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;

import com.correct.score.fixed.matches.R;
import com.wellaren.Screen;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static com.wellaren.Screen.extras;
import static com.wellaren.Screen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    private static final String EMPTY = "empty: Nothing to show\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void countsComeFromTheServerWithGrouping() throws Exception {
        // a forum of 1234 members, one of whom posted
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/forum-data.json")), "UTF-8"));
        JSONArray members = data.getJSONArray("members");
        // The stub holds 3 members, so the loop adds members 3 to 1233, 1231 new ones, for 1234 in
        // all, which must appear grouped as "1,234".
        for (int i = members.length(); i < 1234; i++) {
            members.put(new JSONObject().put("userId", "m" + i).put("userName", "member" + i).put("password", "pw"));
        }
        File file = folder.newFile("forum.json");
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        Screen screen = new Screen(file.getPath());
        // Logging in before the activity starts puts bob's session in place, which the first open
        // then uses to load module 7's account.
        screen.app.forumSession.login("bob", "builder");
        ForumStatisticsActivity activity = screen.start(ForumStatisticsActivity.class, extras("ARG_MODULE_ID", 7L));
        assertEquals("Statistics\n  Threads: 3\n  Posts: 6\n  Members: 1,234\n  Active members: 2\n  Online: 1\n  Guests online: 0\n",
                screen.describe(activity));
        // the first open loaded the account, with the member of the stored session
        assertEquals("bob", screen.app.forumSession.getAccount(7).user.userName);
        // Tapping the Members row repeats the grouped count in a toast.
        row(activity, R.id.card_statistics_stats, "Members").performClick();
        assertTrue(screen.describe(activity).endsWith("toast: 1,234\n"));
    }

    @Test
    public void noNumbersFailuresAndNoServerShowTheEmptyView() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        // Module 9 has no numbers and gives a bare empty view; module 5 is unknown to the server
        // and adds a toast.
        assertEquals(EMPTY, screen.describe(screen.start(ForumStatisticsActivity.class, extras("ARG_MODULE_ID", 9L))));
        assertEquals(EMPTY + "toast: No such forum\n", screen.describe(screen.start(ForumStatisticsActivity.class, extras("ARG_MODULE_ID", 5L))));
        screen.server.stop();
        assertEquals(EMPTY, screen.describe(screen.start(ForumStatisticsActivity.class, extras("ARG_MODULE_ID", 7L))));
    }

    @Test
    public void refreshLoadsOnlyTheStatistics() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        ForumStatisticsActivity activity = screen.start(ForumStatisticsActivity.class, extras("ARG_MODULE_ID", 7L));
        List<MenuItem> menu = Screen.menu(activity);
        assertEquals("ic_refresh_white_24dp", screen.app.getResources().getResourceEntryName(shadowOf(menu.get(0).getIcon()).getCreatedFromResId()));
        // signUpEnabled changes on the server and a fourth thread with one post from member 3 is
        // added; after the refresh the counts rise to 4 threads, 7 posts and 3 active members, but
        // the account setting stays "1", so refresh reloads only the statistics.
        screen.server.module(7).put("signUpEnabled", "0");
        screen.server.data.getJSONArray("discussions").put(new JSONObject().put("title", "Transfers")
                .put("posts", new JSONArray().put(new JSONObject().put("userId", "3").put("time", "2024-04-01T10:00:00Z"))));
        assertFalse("a second refresh while loading is ignored", screen.secondTapQueuesALoad(activity, menu.get(0)));
        assertTrue(screen.describe(activity).startsWith("Statistics\n  Threads: 4\n  Posts: 7\n  Members: 3\n  Active members: 3\n"));
        assertEquals("1", screen.app.forumSession.getAccount(7).settings.signUpEnabled);

        // Index 3 is the thread added above, so removing it brings the count back to 3 once result
        // 111 has reloaded the fragment.
        screen.server.data.getJSONArray("discussions").remove(3);
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        screen.settle();
        assertTrue(screen.describe(activity).startsWith("Statistics\n  Threads: 3\n"));
    }

    @Test
    public void darkThemeGivesTheDarkLayouts() throws Exception {
        Screen screen = new Screen("stubs/forum-data.json");
        screen.app.preferences.theme.PrimaryBgColor = "DARK";
        ForumStatisticsActivity activity = screen.start(ForumStatisticsActivity.class, extras("ARG_MODULE_ID", 7L));
        assertEquals(screen.app.getColor(R.color.theme_dark_background),
                ((ColorDrawable) row(activity, R.id.card_statistics_stats, "Posts").getBackground()).getColor());
    }
}
