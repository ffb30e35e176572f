/*
 * Sets up the shared PandoraDialog for installing an option with a passcode. It sets the title,
 * message, hint and button texts, then hands off to the base class to build the dialog. Unlike the
 * accuracy-option dialog, the positive button calls startRequest() with no code ID. When
 * mChangeOption is true on cancel or dismiss, an activity broadcast asks receivers to refresh the
 * installed-option query and show the completion dialog.
 */
package com.renveren.gnssloader.Pandora;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renveren.gnssloader.R;

public class RtxDataDialog extends PandoraDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Cleared on each creation so only a change made during this showing causes the broadcast.
		mChangeOption = false;
		mMessageId = R.string.info_passcode;
		mMessageHint = R.string.form_passcode;
		mMessageTitle = R.string.install_option;
		mMessageOK = R.string.install;
		mMessageInstalOptionOk = R.string.option_has_been_successfully_installed;
		mMessageInstalOptionFalse = R.string.option_has_not_been_installed;
		// Unknown outcomes show the not-installed text as well.
		mMessageInstalOptionUnknown = R.string.option_has_not_been_installed;
		
		mPositiveClick = new View.OnClickListener(){

			@Override
			public void onClick(View view) {	
				startRequest();
			}
			
		};
		
		mNegativeClick = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
			
		};
		// The assignments above must come before this call so the base class builds the dialog
		// from them.
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (mChangeOption) {
			Intent broadcastIntent = new Intent("com.renveren.gnssloader.REFRESH_QUERY_INSTALL_OPTION");
			broadcastIntent.putExtra("com.renveren.gnssloader.PARAMETER_SHOW_COMPLETE_DIALOG", true);					
			getActivity().sendBroadcast(broadcastIntent);
						 
		}
		dialog.dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {	
		// The broadcast is sent after the base class has handled the dismissal.
		super.onDismiss(dialog);
		if (mChangeOption) {
			Intent broadcastIntent = new Intent("com.renveren.gnssloader.REFRESH_QUERY_INSTALL_OPTION");
			broadcastIntent.putExtra("com.renveren.gnssloader.PARAMETER_SHOW_COMPLETE_DIALOG", true);					
			getActivity().sendBroadcast(broadcastIntent);
		}
	}
	
}
