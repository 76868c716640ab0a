/*
 * Filled by ForumSessionStore.getStatistics from the server's counts, and also cached on the
 * module's ForumAccount.
 */
package com.wellaren.model.forum;

/**
 * The forum's counts. A count the server did not give stays null.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
