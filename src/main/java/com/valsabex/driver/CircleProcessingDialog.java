/*
 * Shows a non-cancelable progress dialog whose text comes from the shared
 * applicationData.processingMsg. When applicationData.countDownTime is above zero, a
 * CountDownTimer rewrites the text every second with the seconds left. When the timer expires it
 * plays the notification sound and shows a timeout alert whose OK dismisses this fragment. While
 * the countdown runs, Back opens a confirmation alert instead of closing the dialog. onDismiss
 * clears the shared message when no countdown is set or when a started timer is still counting,
 * and in the second case also zeroes the countdown and cancels the timer.
 */
package com.valsabex.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CircleProcessingDialog extends DialogFragment {
	private View view;
	private TextView msg;
	private int countDownRemained;
	private String countDownMsg;
	private CountDownTimer countDownTimer;
	/**
	 * Holds the Back-key confirmation alert. onKey reads it to avoid opening a second one, and
	 * onFinish reads it to close it before showing the timeout alert.
	 */
	private AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// keep the screen on while the dialog is shown: the flag goes with the dialog's window
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Returns true for every key, so every key is consumed and Back never closes the dialog by
		// itself; with no countdown running, Back does nothing.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				// Reacts only while a countdown runs and no confirmation alert is already on
				// screen, so repeated Back presses do not stack alerts.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (ValsaBexDriverApp.applicationData.countDownTime > 0)
						&& (alertDialog == null || !alertDialog.isShowing())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							view.getContext());
					builder.setTitle(getString(R.string.cancel_waiting_for_confirm));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(getString(R.string.need_select_other_payment));
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.dismiss();
									dismiss();
								}
							});
					builder.setNegativeButton(getString(R.string.btn_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.dismiss();
								}
							});
					alertDialog = builder.create();
					alertDialog.show();
				}
				return true;
			}
		});

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// When countDownTime is 0, only the message is cleared. Otherwise the countdown is also
		// zeroed and the timer cancelled, so its onFinish cannot later show the timeout alert for
		// a dismissed dialog.
		if (ValsaBexDriverApp.applicationData.countDownTime == 0) {
			ValsaBexDriverApp.applicationData.processingMsg = "";
		} else if (countDownTimer != null
				&& ValsaBexDriverApp.applicationData.countDownTime > 0) {
			ValsaBexDriverApp.applicationData.processingMsg = "";
			ValsaBexDriverApp.applicationData.countDownTime = 0;
			countDownTimer.cancel();
		}
		super.onDismiss(dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_circleprocessing, container,
				true);
		msg = ((TextView) view.findViewById(R.id.circle_progress_message));
		String processingMsg = ValsaBexDriverApp.applicationData.processingMsg;
		if (ValsaBexDriverApp.applicationData.countDownTime > 0) {
			// The message becomes a format pattern: "Waiting" gives "Waiting (%ds)", which is
			// shown as "Waiting (42s)" when 42 seconds remain.
			countDownMsg = processingMsg + " (%ds)";

			// countDownTime is used as milliseconds, and one extra second is added to it. For
			// example, 30000 runs the timer for 31000 ms with a tick every 1000 ms.
			countDownTimer = new CountDownTimer(
					ValsaBexDriverApp.applicationData.countDownTime + 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					try {
						// The cast applies before the division, so the millis are truncated to int
						// and then to whole seconds: 29870 gives 29.
						countDownRemained = (int) millisUntilFinished / 1000;
						msg.setText(String.format(countDownMsg,
								countDownRemained));
					} catch (Exception e2) {
					}
				}

				@Override
				public void onFinish() {
					// Closes a pending Back confirmation first, so only the timeout alert remains.
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}

					// A missing or unplayable ringtone is ignored, so the timeout alert is still
					// shown.
					try {
						Uri notification = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(
								view.getContext(), notification);
						r.play();
					} catch (Exception e1) {
					}

					new AlertDialog.Builder(view.getContext())
							.setTitle(
									getString(R.string.company_payment_timeout_title))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(
									getString(R.string.company_payment_timeout_msg))
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											dismiss();
										}
									}).create().show();
				}
			}.start();
		} else {
			msg.setText(processingMsg);
		}
		return view;
	}
}
