/*
 * Wraps an indeterminate, cancelable progress dialog that is shown while sign-in runs. The owning
 * AuthenticationFragment must be set through setAuthFragment before the user can cancel, because
 * onCancel calls its cleanupAfterDialog, which detaches the sign-in handler and clears the
 * fragment's progress flag.
 */
package com.elrivik.andersen.patternbook.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elrivik.andersen.patternbook.R;

public class AuthProgressDialog extends DialogFragment {
    
    private AuthenticationFragment _fragment = null;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(this.getActivity());
        dialog.setMessage(this.getResources().getString(R.string.auth_progress_message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }
    
    @Override
	public void onCancel(DialogInterface dialog) {
	    this._fragment.cleanupAfterDialog();
	}
    
    public void setAuthFragment(AuthenticationFragment fragment) {
        this._fragment = fragment;
    }
}
