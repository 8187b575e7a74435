/*
 * Dialog asking for a new map name in a single text field. OK passes the text as typed to
 * dialogsNewMap, which refuses duplicate names, and Cancel only dismisses.
 */
package maps;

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
    final String LOG_TAG="NewMapDialog";

    private Context context;
    private DialogsCallbacks callbacks;

    public NewMapDialog() {
    }

    /**
     * The target fragment is kept so the callbacks can be found again if the system recreates the
     * dialog.
     */
    public static NewMapDialog newInstance(Context context, DialogsCallbacks callbacks) {
        NewMapDialog dialog = new NewMapDialog();
        dialog.context = context;
        dialog.callbacks = callbacks;
        if (callbacks instanceof Fragment) dialog.setTargetFragment((Fragment) callbacks, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog rebuilt by the system through the empty constructor gets both back here.
        if (context == null) context = getActivity();
        if (callbacks == null) callbacks = (DialogsCallbacks) getTargetFragment();

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Both buttons close the alert dialog. The text is not trimmed or checked here, so a blank
        // name still reaches dialogsNewMap.
        AlertDialog.Builder adb=new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.dialogs_new_map))
                .setView(input)
                .setNegativeButton(R.string.dialogs_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewMapDialog.this.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbacks.dialogsNewMap(input.getText().toString());
                    }
                });

        return adb.create();
    }


}
