/*
 * Stand-in for the card library's CardHeader (the library is not served): a title and a layout
 * that CardViewNative inflates and hands to setupInnerViewElements(View) to fill in.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    /** The title. */
    public String mTitle;
    private final int layout;

    public CardHeader(Context context, int layout) {
        // The context is dropped in this stub; the library's CardHeader keeps it.
        this.layout = layout;
    }

    public int getLayout() {
        return layout;
    }

    /** Fills in the header's views once its layout is inflated. */
    public void setupInnerViewElements(View view) {
    }
}
