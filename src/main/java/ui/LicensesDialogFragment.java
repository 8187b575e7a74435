/*
 * Builds the licence text from a flat array of name and licence pairs and shows it in an
 * AlertDialog whose only button dismisses the fragment.
 */
package ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Lists the open-source libraries the app ships with and their licences; the button closes it.
 */
public class LicensesDialogFragment extends DialogFragment {

    private static final String APACHE_2 = "The Apache Software License, Version 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0";

    /** Pairs of library name and licence. */
    private static final String[] LIBRARIES = {
            "Android Support Library 28.0.0 (appcompat-v7, design, support-v4)", APACHE_2,
            "Android-AutofitTextView 0.2.1\nhttps://github.com/grantland/android-autofittextview", APACHE_2,
            "Google Maps Android API utility library 0.4\nhttps://github.com/googlemaps/android-maps-utils", APACHE_2,
            "iirj 1.7\nhttps://github.com/berndporr/iirj", APACHE_2,
    };

    /**
     * Takes no arguments, since the dialog text comes entirely from the static array.
     */
    public static LicensesDialogFragment newInstance() {
        return new LicensesDialogFragment();
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder();
        // Steps through the pairs two at a time, so LIBRARIES must have an even length or the i +
        // 1 read throws; a blank line separates entries, and none precedes the first.
        for (int i = 0; i < LIBRARIES.length; i += 2) {
            if (i > 0) text.append("\n\n");
            text.append(LIBRARIES[i]).append("\n").append(LIBRARIES[i + 1]);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle("Open-source licenses")
                .setMessage(text.toString())
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing through the fragment removes it from its fragment manager
                        // together with its dialog.
                        LicensesDialogFragment.this.dismiss();
                    }
                })
                .create();
    }
}
