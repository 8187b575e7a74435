/*
 * Counts down on a TextView. The view is disabled at construction and shows the whole seconds left
 * on each tick; when the countdown ends it gets the given text back and is re-enabled.
 */
package ui;

import android.os.CountDownTimer;
import android.widget.TextView;

public class CountDownClock extends CountDownTimer{
	
	private TextView view;
	private String default_text = "";

	public CountDownClock(long millisInFuture, long countDownInterval, TextView view, String default_text) {
		super(millisInFuture, countDownInterval);
		this.view = view;
		this.default_text = default_text;
		view.setEnabled(false);
	}

	@Override
	public void onFinish() {
		view.setText(default_text);
		view.setEnabled(true);
		
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, e.g. 4999 ms left shows as 4.
		view.setText(Long.toString(millisUntilFinished / 1000));
	}

}
