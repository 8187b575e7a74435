/*
 * Dialog fragment that edits one number and passes the result to a Callback. The caller must call
 * setCallback and setValueAndUnits before showing it, because onCreateView and the button handler
 * read what they store. The OK button parses the text and calls OnOkClicked. Any other dismissal
 * with parseable text calls OnCancelClicked instead. The mOn_ok_clicked flag tells the two paths
 * apart.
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
import android.widget.EditText;
import android.widget.TextView;

import com.solsaren.dosimeter.R;

import java.util.Locale;

public class SetThresholdDialog extends DialogFragment {
    public SetThresholdDialog() {
        mOn_ok_clicked = false;
    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.set_threshold_dialog, container, false);
        // requestFeature has to be called before the window receives its content, which
        // DialogFragment does after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mEditText = (EditText)rootView.findViewById(R.id.editText);
        mLabel = (TextView) rootView.findViewById(R.id.label);
        mEditText.setText(mText);
        mLabel.setText(mLabelText);
        mButton = (Button)rootView.findViewById(R.id.ok_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text closes the dialog without a callback. Commas become dots before
                // parsing, so "0,5" is read as 0.5. Text that still fails to parse also closes
                // without a callback.
                if (mEditText.getText().length() == 0) {
                    SetThresholdDialog.this.dismiss();
                } else {
                    float newValue;
                    try {
                        newValue = Float.parseFloat(mEditText.getText().toString().replace(',','.'));
                    } catch (NumberFormatException e) {
                        SetThresholdDialog.this.dismiss();
                        return;
                    }
                    mCallback.OnOkClicked(newValue);
                    // Set after the callback and before dismiss, so the onDismiss that dismiss
                    // triggers skips the cancel path.
                    mOn_ok_clicked = true;
                    SetThresholdDialog.this.dismiss();
                }
            }
        });
        return rootView;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached on any dismissal not preceded by a successful OK, such as back or a touch
        // outside the dialog. The text is parsed the same way as for OK and passed to
        // OnCancelClicked.
        if (mOn_ok_clicked == false) {
            if (mEditText.getText().length() == 0) {
                SetThresholdDialog.this.dismiss();
            } else {
                float newValue;
                try {
                    newValue = Float.parseFloat(mEditText.getText().toString().replace(',','.'));
                } catch (NumberFormatException e) {
                    SetThresholdDialog.this.dismiss();
                    return;
                }
                mCallback.OnCancelClicked(newValue);
            }
        }
    }

    public interface Callback {
        void OnOkClicked(float value);
        void OnCancelClicked(float value);
    }

    private boolean mOn_ok_clicked;
    private Callback mCallback;
    private Button mButton;
    private EditText mEditText;
    private TextView mLabel;
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    public void setValueAndUnits(float value, String valueFmt, String units) {
        // The format must match the argument type: "%d" goes with the int overload, and a float
        // format such as "%.2f" goes with this one. Otherwise String.format throws.
        mText = String.format(Locale.getDefault(), valueFmt, value);
        mLabelText = units;
    }

    public void setValueAndUnits(int value, String valueFmt, String units) {
        mText = String.format(Locale.getDefault(), valueFmt, value);
        mLabelText = units;
    }

    private String mText;
    private String mLabelText;
}
