/*
 * Shows the sign-in dialog: email and password fields, a sign-in button, a single error line, and
 * two optional web links read from settings. onAttach injects its collaborators before
 * onCreateDialog builds the view and asks the factory for an AuthenticationHandler, which runs
 * sign-in and reports back through showProgressDialog, dismissDialog and the error methods. Each
 * transient error is paired with a text watcher on its field, kept in a SparseArray keyed by view
 * id. The watched messages and the progress flag are saved with the instance state so a recreated
 * fragment can restore the watchers and, in onResume, either reattach to a running sign-in or
 * settle its result.
 */
package com.elrivik.andersen.patternbook.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.OperationState;
import com.elrivik.andersen.patternbook.library.operation.SignIn;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class AuthenticationFragment extends DialogFragment {

	/**
	 * The inflated authentication layout. Every field and error lookup goes through it, so those
	 * methods need onCreateDialog to have run first.
	 */
	private View _view = null;
	/**
	 * Maps an EditText id to the watcher that clears its transient error. It holds at most one
	 * watcher per id, because adding a new one removes the old one. The capacity of 2 covers email
	 * and password.
	 */
	private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>( 2 );
	/**
	 * Set by showProgressDialog and reset by cleanupAfterDialog. It survives recreation through
	 * the saved state so onResume can find the dialog again.
	 */
	private boolean progressDialogShowing = false;
	/**
	 * Created in onCreateDialog. onPause and cleanupAfterDialog detach it from the library model.
	 */
	private AuthenticationHandler _handler = null;

	/**
	 * The injected fields are package-private so the injection adapter in this package can assign
	 * them directly.
	 */
	@Inject
	LibraryModel _libraryModel;
    @Inject
	AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
	AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
	NetworkUtils _networkUtils;
    @Inject
	SettingsService _settingsService;
    @Inject
	ExternalIntentHandler _externalIntentHandler;	
	
	@Override
	public void onAttach( Activity activity ) {
	    super.onAttach( activity );
	    
        ( ( MainApplication ) activity.getApplicationContext() ).getApplicationGraph().inject( this );
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

		builder.setTitle( getResources().getString(R.string.auth_dialog_title) );
		builder.setIcon( R.drawable.patternbook_icon );

		// The current Activity handles the sign-in, if it is able to.
		ISignInHandler handler = null;
		
		// If the current activity is not an ISignInHandler, null is passed to the factory.
		if ( MainApplication.getCurrentActivity() instanceof ISignInHandler ) {
			handler = ( ISignInHandler )MainApplication.getCurrentActivity();
		}
		
		_handler = _authenticationHandlerFactory.createAuthenticationHandler( this, handler );
		
		_view = this.getActivity().getLayoutInflater().inflate( R.layout.authentication, null );

		Button signInButton = ( Button )_view.findViewById( R.id.sign_in_button );
		signInButton.setOnClickListener( _signInButtonClickListener );
		
		EditText passwordView = ( EditText )_view.findViewById( R.id.password );
		passwordView.setOnEditorActionListener( _doneButtonHandler );

		// Each link stays visible only when its setting parses to a URI that has a scheme.
		// Otherwise connectWebLink hides it.
		connectWebLink( R.id.forgot_password_link, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener );
		connectWebLink( R.id.create_account_link, "SignInUi/CreateAccountUrl", _createAccountListener );

		// On recreation this re-adds the watchers for errors saved in onSaveInstanceState and
		// keeps the progress flag. The progress dialog itself is found again by tag in onResume.
		if ( savedInstanceState != null ) {
			restoreTextWatchers( savedInstanceState );
			
			if ( savedInstanceState.getBoolean( "progressDialogShowing" ) ) {
				progressDialogShowing = true;
			}
		}

		builder.setView( _view );

		Dialog dialog = builder.create();
		// ADJUST_PAN pans the window so the focused field stays visible above the soft keyboard
		// instead of the dialog being resized.
		dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		dialog.setCanceledOnTouchOutside( true );

		return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Shows or clears the offline message each time the fragment comes back, because
		// connectivity may have changed while it was paused.
		validateNetwork();
		
		// validate each input field when it loses focus
		( ( EditText )_view.findViewById( R.id.email ) ).setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
		    public void onFocusChange( View v, boolean hasFocus ) {
				if ( !hasFocus ) {
					validateAuthIdInput();
				}
			}
		});
		( ( EditText )_view.findViewById( R.id.password ) ).setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
		    public void onFocusChange( View v, boolean hasFocus ) {
				if ( !hasFocus ) {
					validatePasswordInput();
				}
			}
		});

		// This only happens after recreation while a progress dialog was up. The dialog gets its
		// fragment reference back so cancelling still reaches cleanupAfterDialog.
		if ( progressDialogShowing ) {
			AuthProgressDialog progressDialog = ( AuthProgressDialog ) this.getFragmentManager()
					.findFragmentByTag( "AuthProgressDialog" );
			progressDialog.setAuthFragment( this );
			Operation operation = _libraryModel.getCurrentStateChangingOperation();
			// A SignIn in any state but FAILED is treated as still running, so the handler
			// reattaches to wait for its work-done signal. Otherwise the result arrived while the
			// fragment was away. respondToAuthentication(null) then dismisses the dialog if the
			// model is signed in, or shows the invalid-credentials message.
			if ( operation instanceof SignIn && operation.getState() != OperationState.FAILED ) {
				DpsLog.d( DpsLogCategory.AUTH_VIEW, "Auth In Progress." );
				_handler.attach();
			} else {
				DpsLog.d( DpsLogCategory.AUTH_VIEW, "Auth Complete." );
				dismissDialog();
				_handler.respondToAuthentication( null );
			}
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

        // Saves each watched field's current error under the decimal string of the field's view
        // id. restoreTextWatcher reads back the same keys.
        for ( int i = 0; i < _viewsWithTextWatchers.size(); i++ ) {
            int key = _viewsWithTextWatchers.keyAt( i );
            // get the object by the key.
            ErrorClearingTextWatcher textWatcher = _viewsWithTextWatchers.get( key );
            String message = textWatcher.getErrorText();
			outState.putString( Integer.toString( key ), message );
        }
        
        // The flag is stored only when true. When it is absent, getBoolean in onCreateDialog
        // returns false.
        if ( progressDialogShowing ) {
        	outState.putBoolean( "progressDialogShowing", true );
        }
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops listening to the model while paused. onResume reattaches only when the progress
		// flag is set.
		_handler.detach();
	}
	
	public String getAuthId() {
		return ((EditText) _view.findViewById( R.id.email )).getText().toString();
	}
	
	public String getPassword() {
		return (( EditText ) _view.findViewById( R.id.password ) ).getText().toString();
	}
	
	/**
	 * If the error box does not currently have error text,
	 * then set the error message on the TextView and return true
	 * Otherwise return false
	 * @param message
	 */
	public boolean showError( String message ) {
		// Returns true only when the error line is empty. An existing message is never
		// overwritten, so the first error wins. For example, while the offline message is shown, a
		// blank-login error returns false and no watcher is added.
		TextView errorText = ( TextView ) _view.findViewById( R.id.error );
		
		if ( errorText.getText() == null || errorText.getText().length() < 1  ) {
			errorText.setText( message );
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears the line only when it shows exactly this message, so an unrelated error is left in
	 * place.
	 */
	public boolean clearError( String message ){
    	TextView errorText = ( TextView ) _view.findViewById( R.id.error );

    	if ( errorText.getText() != null && errorText.getText().equals( message ) ) {
    		errorText.setText( "" );
    		return true;
    	}
    	
    	return false;
    }
	
	/**
	 * Clears *any* error. This is currently only called when trying to sign in.
	 * @return TRUE if there was an error to clear.
	 */
	public boolean clearError() {
    	TextView errorText = ( TextView ) _view.findViewById( R.id.error );
		boolean rc = false;
    	
    	// Clears whatever error is shown and detaches every watcher. Removal is posted, but the
    	// map is emptied at once, so later adds start from an empty map.
    	if ( errorText.getText() != null && errorText.getText().length() > 0 ) {
    		errorText.setText( "" );
    		for ( int i = 0; i < _viewsWithTextWatchers.size(); i++ ) {
				int key = _viewsWithTextWatchers.keyAt( i );
				// get the object by the key.
				ErrorClearingTextWatcher textWatcher = _viewsWithTextWatchers.get( key );
				removeTextWatcher( key, textWatcher );
			}
    		_viewsWithTextWatchers.clear();
    		rc = true;
    	}
    	
    	return rc;
    }

	/**
	 * If an error message should be displayed temporarily, then we want to set the error
	 * message AND we also want to *clear* the error message when the text inside either
	 * EditText box changes.
	 */
	public void showTransientError( String errorMessage ) {
		// Watchers are added only when the message was actually displayed, so a rejected message
		// leaves no watcher behind.
		if ( showError( errorMessage ) ) {
			addClearingTextWatcher( R.id.email, errorMessage );
			addClearingTextWatcher( R.id.password, errorMessage );
		}
	}
	
	public void showTransientError( String errorMessage, int field ) {
		if ( showError( errorMessage ) ) {
			addClearingTextWatcher( field, errorMessage );
		}
	}

	/**
	 * Acts only while originalErrorMessage is still displayed. It then forgets the watcher stored
	 * under key and detaches it from the field with that id.
	 */
	public void clearTransientError( int key, ErrorClearingTextWatcher errorClearingTextWatcher, String originalErrorMessage ) {
		if ( clearError( originalErrorMessage ) ) {
			_viewsWithTextWatchers.delete( key );
			removeTextWatcher( key, errorClearingTextWatcher );
		}
	}
	
	public boolean validateAuthIdInput() {
	    String authIdString = ( ( EditText )_view.findViewById( R.id.email ) ).getText().toString();
	    // Guava's isNullOrEmpty treats both null and "" as blank. Whitespace alone counts as
	    // input.
	    boolean rc = !Strings.isNullOrEmpty( authIdString );
	    
	    if ( !rc ) {
	    	showTransientError( getResources().getString( R.string.auth_msg_blank_login ), R.id.email );
	    }
	    
	    return rc;
	}
	
	public boolean validatePasswordInput() {
	    String passwordString = getPassword();
	    boolean rc = passwordString != null && passwordString.length() > 0;

	    if ( !rc ) {
	    	showTransientError( getResources().getString( R.string.auth_msg_blank_password ), R.id.password );
	    }
	    
	    return rc;
	}

	/**
	 * Shows the offline message when there is no network connection and clears it otherwise.
	 *
	 * @return true if the device is online
	 */
	public boolean validateNetwork() {
		// When offline, showError will not replace another error already shown. When online, only
		// the offline message is removed, so any other error stays.
		String message = getResources().getString( R.string.auth_msg_offline );
		boolean online = _networkUtils.isOnline();

		if ( !online ) {
			showError( message );
		}
		else {
	    	clearError( message );
	    }

		return online;
	}

    /**
     * The tag "AuthProgressDialog" is what dismissDialog and onResume use to find this dialog
     * again. Setting the fragment lets a cancel reach cleanupAfterDialog.
     */
    public void showProgressDialog(){
    	AuthProgressDialog authProgressDialog = _authProgressDialogFactory.createAuthProgressDialog();
    	authProgressDialog.setAuthFragment(this);
        authProgressDialog.show( this.getFragmentManager(), "AuthProgressDialog" );
        progressDialogShowing = true;
        DpsLog.d( DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", authProgressDialog.toString() );
    }
    
    /**
     * The cleanup runs even when no dialog is found, so the flag is always reset and the handler
     * detached.
     */
    public void dismissDialog() {
    	AuthProgressDialog progressDialog = ( AuthProgressDialog ) this.getFragmentManager()
				.findFragmentByTag( "AuthProgressDialog" );
        
        if ( progressDialog != null ) {
        	progressDialog.dismiss();
        }
        else {
        	DpsLog.i( DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss." );
        }
        
        cleanupAfterDialog();
    }
    
    public void cleanupAfterDialog() {
    	_handler.detach();
        progressDialogShowing = false;
    }

	/**
	 * Only email and password are restored, matching the two fields that can carry watchers.
	 */
	private void restoreTextWatchers( Bundle savedInstanceState ) {
		int[] viewIds = new int[] { R.id.email, R.id.password };
		
		for ( int viewId : viewIds ) {
			restoreTextWatcher( savedInstanceState, viewId );
		}
	}

	private void restoreTextWatcher( Bundle savedInstanceState, int viewId ) {
		String message = savedInstanceState.getString( Integer.toString( viewId ) );
		if ( message != null ) {
			addClearingTextWatcher( viewId, message );
		}
	}

	/**
	 * Callers must pass the id of an EditText inside _view.
	 */
	private void addClearingTextWatcher( int viewId, String errorMessage ) {
		EditText view = ( EditText )_view.findViewById( viewId );
		addClearingTextWatcherToView( view, errorMessage );
	}	
	
	/**
	 * The new watcher is attached before the old one is removed, and that removal is posted. Both
	 * can stay on the field until the posted Runnable runs, but only the new one is kept in the
	 * map.
	 */
	private void addClearingTextWatcherToView( EditText view, String errorMessage ) {
		ErrorClearingTextWatcher errorClearingTextWatcher = new ErrorClearingTextWatcher( this, view.getId(), errorMessage );
		
		view.addTextChangedListener( errorClearingTextWatcher );
		
		ErrorClearingTextWatcher oldTextWatcher = _viewsWithTextWatchers.get(view.getId());
		
		if ( oldTextWatcher != null ) {
			removeTextWatcher( view.getId(), oldTextWatcher );
			DpsLog.d( DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), errorMessage );
		}
		
		_viewsWithTextWatchers.put( view.getId(), errorClearingTextWatcher );
	}
	
	/**
	 * Removal is deferred to a Runnable posted to the field's queue, so the watcher stays attached
	 * until that Runnable runs.
	 */
	private void removeTextWatcher( final int editTextId, final ErrorClearingTextWatcher textWatcher ) {
		final EditText foundView = ( EditText )_view.findViewById( editTextId );
		foundView.post( new Runnable(){
			@Override
			public void run() {
				foundView.removeTextChangedListener( textWatcher );
				DpsLog.d( DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText() );
			}
		});
	}
	
	/**
	 * If the forgot password/create new account link is empty or invalid, then DON'T display the link
	 * @param viewId
	 * @param configName
	 */
	private void connectWebLink( int viewId, String configName, View.OnClickListener clickListener ) {
		// The link is hidden when the setting is null, when it fails to parse (the failure is
		// logged), or when the parsed URI has no scheme.
		TextView linkTextView = ( TextView )_view.findViewById( viewId );
		URI linkUri = null;
		String urlString = _settingsService.getString( configName );
		
		if ( urlString != null ) {
			try {
				linkUri = UriUtils.stringToJavaUri( urlString );
			} catch ( URISyntaxException e ) {
				DpsLog.w( DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", urlString );
			}
		}
		
		if ( linkUri != null && linkUri.getScheme() != null) {
			linkTextView.setOnClickListener( clickListener );
		}
		else {
			linkTextView.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Re-reads the setting on each click rather than reusing the URI checked in connectWebLink.
	 */
	private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick( View view ) {
			Uri uri = Uri.parse( _settingsService.getString( "SignInUi/ForgotPasswordUrl" ) );
			_externalIntentHandler.handleUriWithAnalytics( uri, null, OverlayType.APPLICATION );
		}
	};
			
	private View.OnClickListener _createAccountListener = new View.OnClickListener() {
		@Override
		public void onClick( View view ) {
			Uri uri = Uri.parse( _settingsService.getString( "SignInUi/CreateAccountUrl" ) );
			_externalIntentHandler.handleUriWithAnalytics( uri, null, OverlayType.APPLICATION );
		}
	};
	
    // referenced from onCreateDialog
	private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
		// All validation and the start of sign-in happen in the handler's handleAuthentication.
		@Override
		public void onClick( View view ) {
			_handler.handleAuthentication();
		}
	};

	// referenced from onCreateDialog
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener(){
        @Override
        public boolean onEditorAction( TextView view, int textViewId, KeyEvent event ) {
			// Fires on the keyboard's Done action or on an Enter key event, where event may be
			// null for IME actions. Returning false leaves the event unconsumed.
			if ( ( textViewId == EditorInfo.IME_ACTION_DONE ) ||
					 ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
				_handler.handleAuthentication();
			 }
            return false;
        }
    };
}
