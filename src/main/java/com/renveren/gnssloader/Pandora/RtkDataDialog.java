/*
 * Sets up the shared PandoraDialog for installing an accuracy option. It fills in the text
 * resources and then lets the base class build the dialog. The positive button starts a request
 * with Pandora.mStrRtkCodeID, and the negative button cancels the dialog. mChangeOption starts
 * false on every creation. If it is true when the dialog is cancelled or dismissed, an activity
 * broadcast asks receivers to refresh the installed-option query and show the completion dialog.
 */
package com.renveren.gnssloader.Pandora;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renveren.gnssloader.R;

public class RtkDataDialog extends PandoraDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reset on each creation, so a flag left over from an earlier showing does not trigger the
		// refresh broadcast.
		mChangeOption = false;
		mMessageId = R.string.register_app_msg;	
		mMessageTitle = R.string.install_accuracy_option;
		mMessageHint = R.string.form_popn;		
		mMessageOK = R.string.install;
		mMessageInstalOptionOk = R.string.option_has_been_successfully_installed;
		mMessageInstalOptionFalse = R.string.option_has_not_been_installed;
		// An unknown outcome reuses the same not-installed message as a failure.
		mMessageInstalOptionUnknown = R.string.option_has_not_been_installed;
		
		mPositiveClick = new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				startRequest(Pandora.mStrRtkCodeID);	
			}
			
		};
		
		mNegativeClick = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
			
		};
		// The fields are assigned first so they are in place when the base class builds the
		// dialog.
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
		// The base dismissal runs first; the broadcast follows only when mChangeOption is true.
		super.onDismiss(dialog);
		if (mChangeOption) {
			Intent broadcastIntent = new Intent("com.renveren.gnssloader.REFRESH_QUERY_INSTALL_OPTION");
			broadcastIntent.putExtra("com.renveren.gnssloader.PARAMETER_SHOW_COMPLETE_DIALOG", true);					
			getActivity().sendBroadcast(broadcastIntent);
		}
	}
}
