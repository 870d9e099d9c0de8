// Stand-in for the TV card library's recommend card (com.tv.ui.metro.view.RecommendCardView,
// outside code): a view with a title and an info line, and the card data `r` with the members
// the app reads, under the names the app uses.
package com.tv.ui.metro.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecommendCardView extends LinearLayout {

    /** The card's data. */
    public static class Item {
        public Target h = new Target();
        /** Category name. */
        public String i;
    }

    /** Where a click on the card goes. */
    public static class Target {
        public Params f = new Params();
    }

    public static class Params {
        /** Download address of the app that opens the target. */
        public String b;
        /** Lowest version code of that app, as text. */
        public String c;
        /** Target uri. */
        public String e;
    }

    public Item r = new Item();

    private TextView titleView;
    private TextView infoView;

    public RecommendCardView(Context context, int itemViewType) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        infoView = new TextView(context);
        addView(titleView);
        addView(infoView);
    }

    /** Shows a title and an info line on the card. */
    public void a(String title, String info) {
        titleView.setText(title);
        infoView.setText(info);
    }
}
