/*
 * Stand-in for the card library's CardViewNative (the library is not served): shows a
 * CardWithList as its header's layout followed by one view per row.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // A card that is not a CardWithList throws ClassCastException here, unlike the library's
        // CardViewNative, which also shows plain cards.
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View header = inflater.inflate(list.getCardHeader().getLayout(), this, false);
        list.getCardHeader().setupInnerViewElements(header);
        addView(header);
        for (final CardWithList.ListObject object : list.getObjects()) {
            View convertView = inflater.inflate(list.getChildLayoutId(), this, false);
            View row = list.setupChildView(object, convertView);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(object);
                    }
                }
            });
            addView(row);
        }
    }

    /** Shows another card in place of the current one. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
