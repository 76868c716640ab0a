/*
 * A per-module cache that ForumSessionStore fills, with yes-or-no questions answered from the
 * cached settings and user.
 */
package com.wellaren.model.forum;

/**
 * What the app knows of one forum module: its settings, the signed-in member and the statistics.
 */
public final class ForumAccount {
    /**
     * Equals the key under which ForumSessionStore keeps this account, and forms the credential
     * keys.
     */
    public final long moduleId;
    public Settings settings;
    public User user;
    public ForumStatistics statistics;

    public ForumAccount(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        // Signed in here means a user was loaded, not merely that a cookie exists.
        return user != null;
    }

    public boolean canGuestSearch() {
        // Only the exact string "1" counts; null settings, a null flag or "0" all give false.
        return settings != null && "1".equals(settings.guestSearch);
    }

    public boolean hasConversations() {
        return settings != null && "1".equals(settings.conversations);
    }

    public boolean isPeopleHidden() {
        return settings != null && "1".equals(settings.hidePeople);
    }

    public boolean canSendMessages() {
        return user != null && "1".equals(user.canPm);
    }

    /** The forum's settings; each flag is "1" or "0". */
    public static final class Settings {
        public String signUpEnabled;
        public String peopleForGuests;
        public String guestSearch;
        public String conversations;
        public String hidePeople;
    }

    public static final class User {
        public String userId;
        public String userName;
        public String avatarUrl;
        public String canPm;
    }
}
