/*
 * Subviews of one list item, looked up once in newView and kept as the view's tag so that bindView
 * can reuse them without further lookups.
 */
package net.lantalix.priceeye.lib;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {
    LinearLayout mainLayout;
    TextView description;
    ImageView trendArrow;
    TextView currentPrice;
    TextView lowPrice;
    TextView highPrice;
    LinearLayout refreshLayout;
    ImageButton refreshButton;
    ImageView refreshX;
    ImageView warningIcon;
}
