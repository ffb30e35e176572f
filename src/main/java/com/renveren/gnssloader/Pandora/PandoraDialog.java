/*
 * Builds an option-install dialog in code: a message TextView sits above a single-line EditText,
 * and the texts and handlers come from protected fields that a subclass must fill before
 * onCreateDialog runs. The subclass's positive handler calls one of the startRequest overloads.
 * That call sends the option ID and unlock code to GpsService as an install command. The service's
 * answer comes back as a broadcast, which this fragment listens for between onStart and onStop and
 * shows in place of the message text. A result of 1 also sets mChangeOption.
 */
package com.renveren.gnssloader.Pandora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.R;

/**
 * Code-entry dialog for installing a receiver option. Subclasses set the texts and the button
 * handlers before calling onCreateDialog; the positive button leaves the dialog open so the
 * install result can be shown in it.
 */
public class PandoraDialog extends DialogFragment {

	/**
	 * String resource id shown as the first message text; it is also reused as the EditText error
	 * when the code is empty.
	 */
	protected int mMessageId;
	protected int mMessageTitle;
	protected int mMessageHint;
	protected int mMessageOK;
	/**
	 * These three resource ids are the texts shown for install result 1, result 0 and any other
	 * value, including the -1 used when the extra is missing.
	 */
	protected int mMessageInstalOptionOk;
	protected int mMessageInstalOptionFalse;
	protected int mMessageInstalOptionUnknown;
	protected View.OnClickListener mPositiveClick;
	protected DialogInterface.OnClickListener mNegativeClick;
	/**
	 * Set once an option has been installed, so the subclasses ask for a refresh on close.
	 */
	protected boolean mChangeOption = false;

	private TextView mMessage;
	private EditText mCode;
	private final BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 is the fallback when the broadcast carries no result, and it lands in the unknown
			// branch.
			int result = intent.getIntExtra("com.renveren.gnssloader.RESULT_INSTALL_OPTION", -1);
			if (result == 1) {
				mChangeOption = true;
				mMessage.setText(mMessageInstalOptionOk);
			} else if (result == 0) {
				mMessage.setText(mMessageInstalOptionFalse);
			} else {
				mMessage.setText(mMessageInstalOptionUnknown);
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding values are raw pixels, not dp.
		layout.setPadding(48, 24, 48, 0);
		mMessage = new TextView(getActivity());
		mMessage.setText(mMessageId);
		mCode = new EditText(getActivity());
		mCode.setHint(mMessageHint);
		mCode.setSingleLine(true);
		layout.addView(mMessage);
		layout.addView(mCode);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(mMessageTitle)
				.setView(layout)
				.setPositiveButton(mMessageOK, null)
				.setNegativeButton(R.string.cancel, mNegativeClick)
				.create();
		// The builder gets a null positive listener, and the real listener is put on the button
		// view in onShow, because the button view is only available once the dialog is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(mPositiveClick);
			}
		});
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so results arrive only while the fragment
		// is started. The two calls must stay paired, or unregisterReceiver throws.
		getActivity().registerReceiver(mInstallReceiver, new IntentFilter("com.renveren.gnssloader.INSTALL_OPTION"));
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(mInstallReceiver);
		super.onStop();
	}

	/**
	 * The RTX passcode carries its option ID as the first character; the rest is the code.
	 */
	protected void startRequest() {
		// Example: the text " Kabc123 " trims to "Kabc123" and is sent as option ID "K" with code
		// "abc123". A one-character entry leaves an empty code and so only sets the error.
		String passcode = mCode.getText().toString().trim();
		if (passcode.isEmpty()) {
			// An empty field goes through the one-argument overload, which re-reads the same empty
			// text and so ends at the error in the private overload.
			startRequest("");
		} else {
			startRequest(passcode.substring(0, 1), passcode.substring(1));
		}
	}

	/**
	 * For a subclass whose option ID is fixed; here the whole trimmed field is the code.
	 */
	protected void startRequest(String optionId) {
		startRequest(optionId, mCode.getText().toString().trim());
	}

	private void startRequest(String optionId, String code) {
		// Nothing is sent for an empty code; the error shows on the field instead.
		if (code.isEmpty()) {
			mCode.setError(getString(mMessageId));
			return;
		}
		Intent intent = new Intent(getActivity(), GpsService.class);
		intent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_INSTALL_RECEIVER_OPTION);
		intent.putExtra(GpsService.EXTRA_OPTION_ID, optionId);
		intent.putExtra(GpsService.EXTRA_UNLOCK_CODE, code);
		getActivity().startService(intent);
	}
}
