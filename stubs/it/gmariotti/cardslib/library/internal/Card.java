/*
 * Stand-in for the card library's Card (the library is not served). A small replacement written
 * from the forum screens' calls: a card has a context, a header and rows that CardViewNative shows.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    /** The context that the card's views are made with. */
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }
}
