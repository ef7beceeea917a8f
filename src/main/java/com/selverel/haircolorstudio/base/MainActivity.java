package com.selverel.haircolorstudio.base;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.selverel.mfehairkit.R;

/**
 * The try-on screen of an app edition: the edition says whether it is the premium one and which
 * app is the premium one, and this offers that app.
 */
public abstract class MainActivity extends com.selverel.mfehairkit.MainActivity {

    public abstract boolean isPremium();

    public abstract String getPremiumPackageName();

    /**
     * A dialog offering the premium app; its button opens the app's store page.
     */
    public void showPremiumPopup() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.premium_title)
                .setMessage(R.string.premium_message)
                .setPositiveButton(R.string.premium_get, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(getPremiumPackageName());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openStorePage(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
