/*
 * Html.ImageGetter that resolves each image source name to a drawable resource in the app's own
 * package.
 */
package net.lantalix.priceeye.chrome;

import android.graphics.drawable.Drawable;
import android.text.Html;

class DrawableImageGetter implements Html.ImageGetter {
	final PriceWatchListFragment fragment;
	DrawableImageGetter(PriceWatchListFragment fragment){
		this.fragment = fragment;
	}
	@Override
    public Drawable getDrawable(String source) {
        int id;

        // The source is used as a resource name, so a tag with source "ic_star" maps to
        // R.drawable.ic_star.
        id = fragment.getActivity().getApplicationContext().getResources().getIdentifier(source, "drawable", fragment.getActivity().getPackageName());

        Drawable d = fragment.getActivity().getApplicationContext().getResources().getDrawable(id);
        if(d != null){
        	// Html draws an image only within its bounds, so they are set to the drawable's
        	// intrinsic size.
        	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        return d;

    }
}
