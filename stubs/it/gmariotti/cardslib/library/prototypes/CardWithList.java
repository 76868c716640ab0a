/*
 * Stand-in for the card library's CardWithList (the library is not served): a card with a header
 * and one row per list object, each row from the layout getChildLayoutId() bound by
 * setupChildView(ListObject, View); a tap on a row calls the object's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> objects;

    public CardWithList(Context context) {
        super(context);
    }

    /** Makes the header. */
    protected abstract CardHeader initCardHeader();

    /** Sets the card up before its rows are made. */
    protected abstract void initCard();

    /** Makes the rows. */
    protected abstract List<ListObject> initChildren();

    /** The layout of one row. */
    public abstract int getChildLayoutId();

    /** Binds a row's object to its view. */
    public abstract View setupChildView(ListObject object, View view);

    /** Builds the card: its header, then its rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        objects = initChildren();
    }

    /** Whether an empty list shows an empty view; this stand-in has none, so the flag is unused. */
    protected void setUseEmptyView(boolean useEmptyView) {
    }

    public CardHeader getCardHeader() {
        return header;
    }

    public List<ListObject> getObjects() {
        return objects;
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /**
         * The card is dropped in this stub, unlike the library's DefaultListObject, which keeps it
         * as its parent card.
         */
        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
