/*
 * A command-line entry that runs one screen of the app inside Robolectric and prints it as text.
 * main hands its arguments to the JUnit run through a system property, since JUnitCore passes no
 * arguments to the test. The run parses them, prepares a Screen and optionally stores a member. It
 * then starts the activity, prints logged errors to stderr and prints the described screen to
 * stdout.
 */
package com.wellaren;

import android.os.Bundle;

import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README.md): starts the stand-in forum server with a data file, runs an
 * activity under Robolectric and prints what its screen shows.
 *
 * Arguments: [--data=FILE] [--no-server] [--dark] [--member=NAME:PASSWORD] [ACTIVITY] [KEY=VALUE ...]
 * where ACTIVITY is MainActivity (the default) or ForumProfileActivity, ForumStatisticsActivity or
 * ForumSettingsActivity, and each KEY=VALUE is an extra (ARG_MODULE_ID a number).
 */
public final class Launcher {
    public static void main(String[] args) {
        // Joined with newlines so that arguments containing spaces survive; no arguments at all
        // become one empty string, which is skipped below.
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 when the run passed and 1 when it failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void run() throws Exception {
            String data = "stubs/forum-data.json";
            String member = null;
            boolean dark = false;
            Class<?> activity = MainActivity.class;
            Bundle extras = new Bundle();
            for (String arg : System.getProperty("launcher.args").split("\n")) {
                // Options are tested before the general KEY=VALUE case because they contain '='
                // too. A later --data or --no-server overrides an earlier one.
                if (arg.startsWith("--data=")) {
                    data = arg.substring("--data=".length());
                } else if (arg.equals("--no-server")) {
                    data = null;
                } else if (arg.equals("--dark")) {
                    dark = true;
                } else if (arg.startsWith("--member=")) {
                    member = arg.substring("--member=".length());
                } else if (arg.contains("=")) {
                    String[] extra = arg.split("=", 2);
                    if (extra[0].equals("ARG_MODULE_ID")) {
                        // Only ARG_MODULE_ID is stored as a long, since the screens read it with
                        // getLong; every other extra is a string.
                        extras.putLong(extra[0], Long.parseLong(extra[1]));
                    } else {
                        extras.putString(extra[0], extra[1]);
                    }
                } else if (!arg.isEmpty()) {
                    // MainActivity lives one package up. Any other name is looked up among the
                    // forum activities, and an unknown name fails the run.
                    activity = Class.forName((arg.equals("MainActivity") ? "com.wellaren.activity." : "com.wellaren.activity.forum.") + arg);
                }
            }
            Screen screen = new Screen(data);
            if (dark) {
                screen.app.preferences.theme.PrimaryBgColor = "DARK";
            }
            if (member != null) {
                // NAME:PASSWORD must contain a colon, and the password may contain more colons.
                // Without ARG_MODULE_ID, the member is stored for module 0.
                screen.storeMember(extras.getLong("ARG_MODULE_ID"), member.split(":", 2)[0], member.split(":", 2)[1]);
            }
            String shown = screen.describe(screen.start(activity.asSubclass(android.app.Activity.class), extras));
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Forum")) {
                System.err.println("logged: " + log.msg);
            }
            System.out.print(shown);
        }
    }
}
