/*
 * Ignores the dialog and which button fired, and opens the Play Store details page for the running
 * app's package name through an ACTION_VIEW intent, so the link follows the installed package id.
 */
package util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * UPDATE NOW: opens the app's page in the Play Store.
 */
public final class UpdateClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public UpdateClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }
}
