package com.chinaums.pppay.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;

import com.chinaums.pppay.R;

/**
 * A button that counts down before it can be tapped again, e.g. "get the SMS code again".
 */
public class TimerButton extends Button {

	public TimerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Disables the button and shows the seconds left, once a second. At the end it shows its own
	 * text again, is enabled and runs onFinish (if any). input gets the focus for the code.
	 */
	public void startCountdown(final Activity activity, final int seconds, EditText input, final Runnable onFinish) {
		final CharSequence label = getText();
		setEnabled(false);
		if (input != null) {
			input.requestFocus();
		}
		post(new Runnable() {
			int left = seconds;

			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				if (left > 0) {
					setText(getContext().getString(R.string.ppplugin_countdown_seconds, left--));
					postDelayed(this, 1000);
				} else {
					setText(label);
					setEnabled(true);
					if (onFinish != null) {
						onFinish.run();
					}
				}
			}
		});
	}
}
