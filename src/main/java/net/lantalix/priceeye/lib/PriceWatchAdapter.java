/*
 * Binds rows of a price-watch cursor to list items. newView inflates the row layout and caches its
 * subviews in a ViewHolder tag, and bindView fills them from the cursor's columns each time a view
 * is reused. bindView formats prices by the row's price-type index, picks a trend arrow from the
 * current and last price, and colours the current price against the high and low. It also shows a
 * warning for a nonzero last status and spins the refresh button while a per-watch refreshing
 * preference exists. Rows updated since the list was last viewed get a highlighted background.
 */
package net.lantalix.priceeye.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.obj.PriceWatch;

/**
 * adapter that binds the rows of a {@link Cursor} of price watches to list item views.
 */
public class PriceWatchAdapter extends android.support.v4.widget.CursorAdapter {
    /**
     * inflater that makes the list item {@link View}s from the layout
     */
    LayoutInflater inflater;

    /**
     * initialize the inflater from the given context.
     * 
     * @param context
     *            context for interfacing with the android OS
     * @param cursor
     *            database Cursor containing the query result
     */
    public PriceWatchAdapter(Context context, Cursor cursor) {
        // Flags of 0 request neither automatic requery nor a content observer.
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Called only when no recycled view is available; the lookups done here are the ones bindView
     * avoids by reading the tag.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // inflate layout from xml
        View v = inflater.inflate(R.layout.listitem_price_watch, parent, false);
        // create the view holder object to hold subviews
        ViewHolder newHolder = new ViewHolder();
        newHolder.mainLayout = (LinearLayout) v.findViewById(R.id.pi_ll_mainlistitem);
        newHolder.description = (TextView) v
                .findViewById(R.id.pi_tx_description);
        newHolder.trendArrow = (ImageView) v
                .findViewById(R.id.pi_iv_priceTrendArrow);
        newHolder.currentPrice = (TextView) v.findViewById(R.id.pi_tx_currentPrice);
        newHolder.lowPrice = (TextView) v.findViewById(R.id.pi_tx_loPrice);
        newHolder.highPrice = (TextView) v.findViewById(R.id.pi_tx_hiPrice);
        newHolder.refreshLayout = (LinearLayout) v.findViewById(R.id.refreshlayout);
        newHolder.refreshButton = (ImageButton) v.findViewById(R.id.pi_ibn_refresh);
        newHolder.refreshX = (ImageView) v.findViewById(R.id.pi_iv_refresh_x);
        newHolder.warningIcon = (ImageView) v.findViewById(R.id.pi_iv_warning);

        // attach it to this view
        v.setTag(newHolder);
        return v;
    }

    @SuppressLint("NewApi")
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        String stringBuffer = null;
        int intBuffer = 0;
        Resources res = context.getResources();

        // get column objects that need modifications to show them correctly
        ViewHolder holder = (ViewHolder) v.getTag();
        View mainLayout = holder.mainLayout;

        TextView prodTitleView = holder.description;
        stringBuffer = cursor.getString(cursor.getColumnIndex("description"));
        prodTitleView.setText(stringBuffer);

        // price type used for formatting
        stringBuffer = cursor.getString(cursor.getColumnIndex("regextypeindex"));
        // A missing or non-numeric type index falls back to 0 for formatting; for example, null
        // text makes parseInt throw and lands here.
        try {
            intBuffer = Integer.parseInt(stringBuffer);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            intBuffer = 0;
        }

        TextView currentPriceView = holder.currentPrice;
        stringBuffer = cursor.getString(cursor.getColumnIndex("curprice"));
        currentPriceView.setText(PriceWatch.formatPrice(stringBuffer, intBuffer));
        // Kept because stringBuffer is reused for the low and high prices below.
        String curPriceBuffer = stringBuffer;

        ImageView trendArrowView = holder.trendArrow;
        int changeDir = 0;
        // The sign of comparePrices picks the arrow, and zero clears it, so a recycled row never
        // keeps an arrow from its previous watch.
        changeDir = PriceWatch
                .comparePrices(stringBuffer, cursor.getString(cursor.getColumnIndex("lastprice")));

        if (changeDir > 0) {
            trendArrowView.setImageResource(R.drawable.ic_up);
        } else if (changeDir < 0) {
            trendArrowView.setImageResource(R.drawable.ic_down);
        } else {
            trendArrowView.setImageDrawable(null);
        }

        TextView loPriceView = holder.lowPrice;
        stringBuffer = cursor
                .getString(cursor.getColumnIndex("loprice"));
        loPriceView.setText(PriceWatch.formatPrice(stringBuffer, intBuffer));

        String loPriceBuffer = stringBuffer;
        TextView hiPriceView = holder.highPrice;
        stringBuffer = cursor
                .getString(cursor.getColumnIndex("hiprice"));
        hiPriceView.setText(PriceWatch.formatPrice(stringBuffer, intBuffer));

        // make the highest price red and the lowest price green
        if (curPriceBuffer.equals(stringBuffer)) {
            // The raw strings are compared and the high test runs first, so a row whose current,
            // low and high prices are all 9.99 shows red.
            currentPriceView.setTextColor(res.getColor(R.color.pricehighred));
        } else if (curPriceBuffer.equals(loPriceBuffer)) {
            currentPriceView.setTextColor(res.getColor(R.color.pricelowgreen));
        } else {
            // Every other row gets the system light-theme text colour, which resets any colour
            // left on a recycled view.
            currentPriceView.setTextColor(Resources.getSystem().getColor(
                    android.R.color.primary_text_light));
        }

        // The row id names the watch for the refresh listener and for the refreshing preference
        // key.
        Long wid = (long) cursor.getInt(cursor.getColumnIndex("_id"));

        LinearLayout refreshLayout = holder.refreshLayout;
        // A new listener is set on every bind, so a recycled view refreshes the watch it now
        // shows.
        refreshLayout.setOnClickListener(new RefreshClickListener(this, wid));

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        ImageButton refreshButton = holder.refreshButton;
        ImageView refreshX = holder.refreshX;
        ImageView warningIcon = holder.warningIcon;

        // Any nonzero status shows the icon; zero hides it with GONE so it takes no space.
        if (cursor.getInt(cursor.getColumnIndex("lastwatchstatus")) != 0) {
            warningIcon.setVisibility(View.VISIBLE);
        } else {
            warningIcon.setVisibility(View.GONE);
        }
        // The key is refreshing followed by the watch id, for example refreshing42; only its
        // presence is checked, not its value.
        if (appPrefs.contains("refreshing" + wid.toString())) {
            // The visibility of refreshX records whether the spin has already started on this
            // view, so rebinding does not restart the animation, and the else branch undoes it
            // only when it was shown.
            if (refreshX.getVisibility() == View.GONE) {
                refreshButton.setImageResource(R.drawable.ic_button_refreshing);
                Animation anim = AnimationUtils.loadAnimation(context,
                        R.anim.refreshing_rotation);
                refreshButton.startAnimation(anim);
                refreshX.setVisibility(View.VISIBLE);
            }
        } else {
            if (refreshX.getVisibility() != View.GONE) {
                refreshX.setVisibility(View.GONE);
                refreshButton.clearAnimation();
                refreshButton.setImageResource(R.drawable.ic_button_refresh);
            }
        }
        long lastUpdatedTime = cursor.getLong(cursor.getColumnIndex("curpricedate"));
        // creationdate is compared with the update time below, and the last-viewed cutoff comes
        // from a preference that defaults to 0.
        long lastViewedTime = cursor.getLong(cursor.getColumnIndex("creationdate"));
        final long lastViewedTimeInDb = PreferenceManager.getDefaultSharedPreferences(context).getLong(
                context.getString(R.string.pref_key_list_last_viewed_date), 0);

        // A row is highlighted when it was updated at or after the last-viewed time and its update
        // time differs from creationdate; with the preference unset (0), every row whose
        // curpricedate differs from its creationdate is highlighted.
        if (lastUpdatedTime >= lastViewedTimeInDb && lastUpdatedTime != lastViewedTime) {
            // price updated since the list was last viewed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.apptheme_activated_background_holo_light_highlighted));
            } else {
                mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.apptheme_item_background_holo_light_highlight));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.apptheme_activated_background_holo_light));
            } else {
                mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.apptheme_item_background_holo_light));
            }
        }
    }
}
