/*
 * Filled by getUserProfile. Boxed types let every count, flag and date stay null when absent, and
 * customFields stays null without that array.
 */
package com.wellaren.model.forum;

import com.wellaren.model.ProfileItem;

import java.util.Date;
import java.util.List;

/**
 * A member's public profile. A field the server did not give stays null.
 */
public final class UserProfile {
    public String userName;
    public String avatarUrl;
    public Boolean isOnline;
    public Date lastActivity;
    public Date registerDate;
    public Long postCount;
    public Long followingCount;
    public Long followerCount;
    public List<ProfileItem> customFields;
}
