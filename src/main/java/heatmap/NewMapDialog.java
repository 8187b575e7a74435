/*
 * Asks for a new map's name in a one-field alert dialog and hands the entered text to the
 * callbacks owner on OK, while Cancel only closes it. newInstance sets context and callbacks and
 * keeps a Fragment owner as target so a rebuilt dialog can recover them.
 */
package heatmap;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.solsaren.dosimeter.R;

public class NewMapDialog extends DialogFragment {
    final String LOG_TAG = "NewMapDialog";

    private Context context;
    private DialogsCallbacks callbacks;

    public static NewMapDialog newInstance(Context c, DialogsCallbacks owner) {
        NewMapDialog p = new NewMapDialog();
        p.context = c;
        p.callbacks = owner;
        if (owner instanceof Fragment) p.setTargetFragment((Fragment) owner, 0);
        return p;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog rebuilt by the system through the empty constructor gets both back here.
        if (context == null) context = getActivity();
        // A non-Fragment owner leaves no target fragment, so callbacks stays null after a rebuild.
        if (callbacks == null) callbacks = (DialogsCallbacks) getTargetFragment();
        // input is final so the OK listener can read it when the button is pressed.
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.dialogs_new_map))
                .setView(input)
                .setNegativeButton(R.string.dialogs_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NewMapDialog.this.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text goes out unchecked, so an empty or repeated name reaches
                        // dialogsNewMap as typed; the alert dialog closes itself after the click.
                        callbacks.dialogsNewMap(input.getText().toString());
                    }
                });
        return adb.create();
    }
}
