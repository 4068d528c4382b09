package com.elrivik.andersen.patternbook.auth;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.SignIn;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.signal.Signal;

import java.util.List;

/**
 * An object that can be used to handle authentication related events
 * coming from both the LibraryModel and the AuthenticationFragment.
 */
public class AuthenticationHandler {
    
    private final AuthenticationFragment _authFragment;
    private final LibraryModel _libraryModel;
    private final ISignInHandler _signInHandler;
    
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler
			= new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		public void onDispatch( List<PropertyChange<LibraryModel>> changeList ) {
			for ( PropertyChange<LibraryModel> change : changeList ) {
				if ( change.getPropertyName().equals( "currentStateChangingOperation" ) ) {
					Operation operation = _libraryModel.getCurrentStateChangingOperation();
					if ( operation instanceof SignIn ) {
						((SignIn) operation).getWorkDoneSignal().addOnce( _signInDoneHandler );
					}
				}
			}
        }
    };
    
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
        	final Throwable throwable = operation.getThrowable();

			_authFragment.getActivity().runOnUiThread( new Runnable(){
				@Override
				public void run(){
			          respondToAuthentication( throwable );
				}
			});
        }
    };
    
    /**
     * Create a new authentication handler.
     * 
     * @param libraryModel the model to listen for signals from
     */
    protected AuthenticationHandler(
    		AuthenticationFragment authFragment,
    		LibraryModel libraryModel,
    		ISignInHandler signInHandler ) {
        DpsLog.d( DpsLogCategory.AUTH_VIEW, "Now creating new handler." );

        if ( authFragment == null ) {
        	throw new IllegalArgumentException( "AuthenticationHandler must be created with a non-null AuthenticationFragment" );
        }

        _authFragment = authFragment;
        _libraryModel = libraryModel;
        _signInHandler = signInHandler;
    }

	public void handleAuthentication() {
		// either clear an existing transient error or validate the input text boxes
		_authFragment.clearError();
		if ( _authFragment.validateNetwork() && _authFragment.validateAuthIdInput() && _authFragment.validatePasswordInput() ) {
			_authFragment.showProgressDialog();
			attach();
			_signInHandler.signIn( _authFragment.getAuthId(), _authFragment.getPassword() );
			
			// if auth is successful, then the dialog will be dismissed automatically
			// if auth fails, then the progress dialog is dismissed which allows the user to still modify the input text boxes
		}
	}
    
    /**
     * Starts listening for changes of the LibraryModel's current state changing operation.
     */
    public void attach() {
        _libraryModel.getChangedSignal().add( _changeHandler );
        DpsLog.d( DpsLogCategory.AUTH_VIEW, "just attached handler" );
    }
    
    public void detach() {
        DpsLog.d( DpsLogCategory.AUTH_VIEW, "now detaching handler" );
        _libraryModel.getChangedSignal().remove( _changeHandler );
        
        Operation operation = _libraryModel.getCurrentStateChangingOperation();
        if ( operation instanceof SignIn ) {
            ((SignIn)operation).getWorkDoneSignal().remove( _signInDoneHandler );
        }
    }
	
	public void respondToAuthentication( Throwable throwable ) {
        _authFragment.dismissDialog();
        
		if ( _libraryModel.isSignedIn() ) {
            _authFragment.dismiss();
        } else if ( throwable instanceof ViewerException && ( ( ViewerException )throwable ).temporary ) {
			_authFragment.showTransientError( _authFragment.getResources().getString( R.string.auth_msg_service_unavailable ) );
		} else if ( throwable == null || ( throwable instanceof ViewerException && ( ( ViewerException )throwable ).getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS ) ) {
			_authFragment.showTransientError( _authFragment.getResources().getString( R.string.auth_msg_invalid_credentials ) );
		} else {
    		_authFragment.showTransientError( _authFragment.getResources().getString( R.string.auth_msg_no_internet ) );
        }

        // Always detach once the sign-in result has been handled.
        detach();
	}
}
