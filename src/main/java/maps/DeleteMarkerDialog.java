package maps;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.solsaren.dosimeter.R;

/**
 * Asks the user to confirm a marker deletion. dialogDeleteMarker carries no id, so the owner must
 * track which marker is meant.
 */
public class DeleteMarkerDialog extends DialogFragment {
    final String LOG_TAG = "NewMapDialog";

    private Context context;
    private DialogsCallbacks callbacks;

    public static DeleteMarkerDialog newInstance(Context c, DialogsCallbacks owner) {
        DeleteMarkerDialog p = new DeleteMarkerDialog();
        p.context = c;
        p.callbacks = owner;
        return p;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog rebuilt by the system through the empty constructor gets its context back here.
        if (context == null) context = getActivity();
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete_marker_dialog_title))
                .setNegativeButton(R.string.dialogs_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DeleteMarkerDialog.this.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // callbacks is null when the dialog was not built with newInstance, and
                        // when the system rebuilt it, since the owner's selected marker is gone
                        // then. OK then only closes the dialog.
                        if (callbacks != null) {
                            callbacks.dialogDeleteMarker();
                        }
                    }
                });

        return adb.create();
    }
}
