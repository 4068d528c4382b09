/*
 * Main library screen. It hosts either HtmlLibraryFragment or NativeLibraryFragment under the tag
 * "libraryFragmentTag", choosing HTML whenever AssetUtils reports the HTML library as available;
 * the same check decides whether native alerts are turned off. It also opens the authentication
 * dialog on demand and routes sign-in requests, first to the library fragment if that fragment
 * implements ISignInHandler, otherwise to the library model. Its fields are filled from the
 * application graph in the constructor, so they are set before onCreate runs.
 */
package com.elrivik.andersen.patternbook;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.elrivik.andersen.patternbook.auth.AuthProgressDialogFactory;
import com.elrivik.andersen.patternbook.auth.AuthenticationFragment;
import com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory;
import com.elrivik.andersen.patternbook.auth.ISignInHandler;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.SignIn;
import com.elrivik.andersen.patternbook.purchasing.PurchasingActivity;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.AssetUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler
{
    @Inject DeviceUtils                 _deviceUtils;
    @Inject LibraryModel                _libraryModel;
    @Inject ExternalIntentHandler       _externalIntentHandler;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory   _authProgressDialogFactory;
    @Inject NetworkUtils				_networkUtils;
    @Inject SettingsService				_settingsService;
    @Inject AssetUtils					_assetUtils;

    public LibraryActivity() {

        MainApplication.getApplication().getApplicationGraph().inject(this);

    }

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// When started in a new task without being the task root, finish so that only the
		// root library activity remains.
		if ( !isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK ) {

			// Both conditions must hold: a task root is kept even when launched with
			// FLAG_ACTIVITY_NEW_TASK, and a non-root launched without that flag is kept too;
			// finishing here skips all layout and fragment setup.
			DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
			finish();

		}
		else {

		    // Set the orientation lock based on the manifest flags.
		    _deviceUtils.setOrientationFromManifestLock(this);

		    // Set the main view for this activity.
		    super.setContentView(R.layout.activity_library);

		    FragmentTransaction tran = getFragmentManager().beginTransaction();

		    // A fragment already under this tag, such as one restored by the fragment manager
		    // after recreation, is reused, so the HTML or native choice is made only when none
		    // exists yet.
		    Fragment f = getFragmentManager().findFragmentByTag("libraryFragmentTag");

		    if (f == null) {

		    	if (isHTMLLibraryEnabled()) {

		    		f = new HtmlLibraryFragment();

		    	} else {

		    		f = new NativeLibraryFragment();

		    	}

		    }

		    // replace runs in both cases with the same tag, leaving exactly this fragment in the
		    // container.
		    tran.replace(R.id.library_fragment, f, "libraryFragmentTag");
		    tran.commit();

		}

	}

	public void showAuthentication()
	{

		// The tag check stops a second dialog when one is already showing;
		// executePendingTransactions makes the new dialog findable by tag at once, so an immediate
		// second call also sees it.
		if (getFragmentManager().findFragmentByTag("authDialog") == null)
		{
			new AuthenticationFragment().show(getFragmentManager(), "authDialog");
			getFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * True exactly when the HTML library is in use, the same test onCreate uses to pick the
	 * fragment.
	 */
	public boolean shouldDisableNativeAlert(){

		return isHTMLLibraryEnabled();

	}

	private boolean isHTMLLibraryEnabled()
	{
		return _assetUtils.isHtmlLibraryAvailable();
	}

	// Delegates to the library fragment if it handles sign-in; retries once the current operation is removed.
	@Override
	public SignIn signIn(final String username, final String password) {

		SignIn signInOperation;

		// Looked up with the same tag onCreate uses; if no fragment is found, instanceof is false
		// and the model handles sign-in.
		Fragment currentFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");

		if (currentFragment instanceof ISignInHandler) {

			signInOperation = ((ISignInHandler) currentFragment).signIn(username, password);

		} else {

			signInOperation = _libraryModel.signIn(username, password);

		}

		// Null means no sign-in operation started now; the retry is registered with addOnce, so it
		// fires a single time, and a retry that gets null again registers another handler. The
		// caller still receives null and gets no handle on the retried operation.
		if(signInOperation == null) {

			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {

				@Override
				public void onDispatch(Object payload) {

					signIn(username, password);

				}

			});

		}

		return signInOperation;

	}

}
