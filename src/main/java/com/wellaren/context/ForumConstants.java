/*
 * Constants shared by the forum screens and the session store.
 */
package com.wellaren.context;

public final class ForumConstants {
    /** Which of a member's discussions a list shows. */
    public enum DisplayMode {
        StartedBy, RepliedBy
    }
}
