/*
 * Builds, but does not show, the about dialog: the version name read from the package manager goes
 * with the app name into the version label, and the dialog has an OK button.
 */
package net.lantalix.priceeye.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentManager;

import simpledialog.SimpleDialogBuilder;
import simpledialog.SimpleDialogFragment;

import net.lantalix.priceeye.R;

/**
 * Shows the app's name and version, with an OK button.
 */
public class AboutDialog extends SimpleDialogFragment {

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        // If the package lookup fails, the version stays empty and the message still shows, after
        // the stack trace is printed.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new SimpleDialogBuilder(context, fragmentManager, AboutDialog.class)
                .setMessage(context.getString(R.string.lbl_about_version,
                        context.getString(R.string.app_name), version))
                .setPositiveButtonText(R.string.lbl_okay);
    }
}
