/*
 * TextWatcher bound to one view of an AuthenticationFragment. After every edit to that view, it
 * asks the fragment to clear the transient error. It passes the view id, the watcher itself and
 * the error message it was built with. The before-change and on-change callbacks do nothing, so
 * only completed edits trigger the call.
 */
package com.elrivik.andersen.patternbook.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {
	
	private String _errorText = null;
	private int _myViewId = -1;
	private AuthenticationFragment _authFragment = null;
	public ErrorClearingTextWatcher(AuthenticationFragment af, int viewId, String errorText) {
		_authFragment = af;
		_myViewId = viewId;
		_errorText = errorText;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s]." , _myViewId, _errorText);
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, not only the first one, so the fragment receives this call each time
		// the text changes while the watcher stays attached.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s]." , _myViewId, _errorText);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	/**
	 * Exposes the message the watcher was created with, so callers can match a watcher to the
	 * error it represents.
	 */
	public String getErrorText() {
		return _errorText;
	}

}
