package net.lantalix.priceeye.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentManager;

import b.a.a.a.a.o;
import b.a.a.a.a.r;

import net.lantalix.priceeye.R;

/**
 * Shows the app's name and version, with an OK button.
 */
public class AboutDialog extends o {

    public static r b(Context context, FragmentManager fragmentManager) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The cast picks the message setter; a(String) would set the tag.
        return new r(context, fragmentManager, AboutDialog.class)
                .a((CharSequence) context.getString(R.string.lbl_about_version,
                        context.getString(R.string.app_name), version))
                .d(R.string.lbl_okay);
    }
}
