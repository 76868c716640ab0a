/*
 * Filled from each customFields entry of a member's profile answer.
 */
package com.wellaren.model;

/**
 * A labelled value shown as one row of a card.
 */
public final class ProfileItem {
    public String label;
    public String value;
}
