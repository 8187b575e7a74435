/*
 * A dialog for picking a whole number from 1 to 30 that reports the result through Callback. The
 * OK button reports the value as OK and dismisses the dialog, and any other dismissal reports the
 * picker's current value as a cancel. setValue and setCallback must be called before the dialog is
 * shown, because onCreateView reads the value and both paths call callback without a null check.
 */
package ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.solsaren.dosimeter.R;

public class NumberPickerDialog extends DialogFragment {

    private Callback callback;

    private NumberPicker numberPicker;
    private Button button;
    private int value;

    private String text;
    private String label_text;

    /**
     * Set before dismiss on OK, so onDismiss skips the cancel callback.
     */
    private boolean ok_clicked = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.numberpicker_dialog, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        numberPicker = (NumberPicker) rootView.findViewById(R.id.numberpicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(30);

        // Values below 1, including the default 0 when setValue was never called, start the picker
        // at 1.
        if(value < 1) value = 1;
        numberPicker.setValue(value);

        button = (Button) rootView.findViewById(R.id.ok_button);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing focus applies any text typed into the picker before getValue is
                        // read.
                        numberPicker.clearFocus();
                        callback.NumberPickerDialogOnOkClicked(numberPicker.getValue());
                        ok_clicked = true;
                        dismiss();
                    }
                }
        );

        return rootView;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if(!ok_clicked) {
            numberPicker.clearFocus();
            callback.NumberPickerDialogOnCancelClicked(numberPicker.getValue());
        }
    }

    public interface Callback {
        void NumberPickerDialogOnOkClicked(int value);
        void NumberPickerDialogOnCancelClicked(int value);
    }
}
