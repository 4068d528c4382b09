/*
 * Runs the native library screen: a cover grid fed by the library view model, an info view with
 * sign-in and "no content" hints, and an options menu for sign in, sign out and settings. Handlers
 * registered in onCreate and removed in onDestroy answer view-model, library-model and network
 * changes by refreshing the info view or starting a library update. onResume builds the folio list
 * on the background executor and requests an update, which is queued only when online. Info
 * refreshes are posted to the UI thread and skipped while no view or activity is attached.
 */
package com.elrivik.andersen.patternbook;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.auth.ISignInHandler;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.library.CoverAdapter;
import com.elrivik.andersen.patternbook.library.CoverGridView;
import com.elrivik.andersen.patternbook.library.LibraryInfoView;
import com.elrivik.andersen.patternbook.library.PreviewCachingStrategyFactory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.model.LibraryViewModel;
import com.elrivik.andersen.patternbook.library.operation.LibraryUpdate;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.SignIn;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.library.settings.SettingsActivity;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.AlertUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.PreferencesService;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * The native library: a grid of covers, shown when the app has no HTML library.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler
{
	/**
	 * Filled by the application graph in the constructor, so all of these are usable from the
	 * first lifecycle callback.
	 */
	@Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
	@Inject LibraryModel _libraryModel;
	@Inject LibraryViewModel _libraryViewModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject FolioPreviewProvider _previewProvider;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject PreferencesService _preferencesService;
	@Inject TrackerServiceUtils _trackerServiceUtils;
	@Inject AlertUtils _alertUtils;

	/**
	 * Set in onCreateView and cleared in onDestroyView; refreshLibraryInfo checks it because model
	 * signals can arrive while no view exists.
	 */
	private LibraryInfoView _libraryInfoView;

	private final Signal.Handler<Void> _displayableFoliosChangedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void message)
		{
			refreshLibraryInfo();
		}
	};

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes)
		{
			refreshLibraryInfo();
			// a reader who has just signed in gets the folios of the account
			for (PropertyChange<LibraryModel> change : changes)
			{
				// Checked per change, so a batch holding several SignIn changes requests one
				// update for each.
				if (change.getOldValue() instanceof SignIn && _libraryModel.isSignedIn())
				{
					requestUpdate();
				}
			}
		}
	};

	private final Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>()
	{
		@Override
		public void onDispatch(NetworkInfo networkInfo)
		{
			// Changes while paused are ignored; onResume requests an update anyway.
			if (isResumed())
			{
				requestUpdate();
			}
		}
	};

	private final LibraryInfoView.OnLinkClickListener _linkClickListener = new LibraryInfoView.OnLinkClickListener()
	{
		@Override
		public void onClick(String url)
		{
			// "signin" is the info view's link for the sign-in hint; any other link is handed on
			// as a URI.
			if ("signin".equals(url))
			{
				showSignIn();
			}
			else
			{
				_externalIntentHandler.handleUri(Uri.parse(url));
			}
		}
	};

	public NativeLibraryFragment()
	{
		// Injection happens here, before onCreate, which subscribes to signals of injected
		// objects.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Keep this fragment instance across configuration changes such as orientation changes.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);

		// Subscribing in onCreate rather than onCreateView keeps the handlers across view
		// recreation of the retained instance; onDestroy removes them.
		_libraryViewModel.getChangedSignal().add(_displayableFoliosChangedHandler);
		_libraryModel.getChangedSignal().add(_libraryChangedHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_native_library, container, false);

		_libraryInfoView = (LibraryInfoView) view.findViewById(R.id.library_info);
		_libraryInfoView.setOnLinkClickListener(_linkClickListener);

		CoverGridView coverGridView = (CoverGridView) view.findViewById(R.id.library_cover_grid);
		coverGridView.setAdapter(new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider,
				_libraryViewModel.getDisplayableFolios()));
		// The caching strategy acts as the grid's scroll listener.
		coverGridView.setOnScrollListener(_cachingStrategyFactory.create(coverGridView));

		// Needed here because refreshes that ran before the view existed returned early on the
		// null check.
		refreshLibraryInfo();
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The setting may be absent (null). The prompt shows only when it is true and no analytics
		// preference has been stored yet.
		Boolean showUsageTrackingOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");

		if( showUsageTrackingOptIn != null   &&
			showUsageTrackingOptIn == true   &&
			_preferencesService.getBoolean(R.string.prefs_analytics_enabled) == null )
		{
			_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
		}

		// Reading the folios may hit the database, so the list is built in the background.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				_libraryViewModel.updateDisplayableFolios();
			}
		});
		// Runs alongside the folio listing above; requestUpdate queues nothing while offline.
		requestUpdate();
	}

	@Override
	public void onDestroyView()
	{
		// Cleared so a later refresh from a signal does not touch the detached view of this
		// retained fragment.
		_libraryInfoView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		_libraryViewModel.getChangedSignal().remove(_displayableFoliosChangedHandler);
		_libraryModel.getChangedSignal().remove(_libraryChangedHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.native_library, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		final boolean isSignedIn = _libraryModel.isSignedIn();
		// Exactly one of sign in and sign out is visible; refreshLibraryInfo calls
		// invalidateOptionsMenu so this reruns after the sign-in state changes.
		menu.findItem(R.id.library_menu_sign_in).setVisible(!isSignedIn);
		menu.findItem(R.id.library_menu_sign_out).setVisible(isSignedIn);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.library_menu_sign_in)
		{
			showSignIn();
			return true;
		}
		else if (item.getItemId() == R.id.library_menu_sign_out)
		{
			_libraryModel.signOut();
			return true;
		}
		else if (item.getItemId() == R.id.library_menu_settings)
		{
			// as the page's settingsService opens it
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			// Brings an existing SettingsActivity forward instead of stacking a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Started from the activity, so the activity, not this fragment, receives the result
			// with request code 0.
			getActivity().startActivityForResult(intent, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A running library update is cancelled first; LibraryActivity signs in again once it has been
	 * removed.
	 */
	@Override
	public SignIn signIn(String username, String password)
	{
		// Only a LibraryUpdate is cancelled; any other running operation is left alone.
		Operation<?> current = _libraryModel.getCurrentStateChangingOperation();
		if (current instanceof LibraryUpdate)
		{
			current.cancel();
		}
		return _libraryModel.signIn(username, password);
	}

	private void showSignIn()
	{
		// Outside LibraryActivity there is no sign-in screen, and the request does nothing.
		if (getActivity() instanceof LibraryActivity)
		{
			((LibraryActivity) getActivity()).showAuthentication();
		}
	}

	private void requestUpdate()
	{
		// Offline, nothing is queued; the network handler tries again on the next change while
		// resumed.
		if (_networkUtils.isOnline())
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					_libraryModel.update();
				}
			});
		}
	}

	/**
	 * Shows the sign-in hint while signed out in viewer mode and the "no content" hint when there is
	 * nothing to show and no library update is running; refreshes the sign in/out menu items.
	 */
	private void refreshLibraryInfo()
	{
		// The view work is posted to the UI thread so signal handlers on other threads can call
		// this.
		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Activity activity = getActivity();
				// Checked when the runnable runs, not when it is posted, since the view or
				// activity may be gone by then.
				if (_libraryInfoView == null || activity == null)
				{
					return;
				}

				final boolean isSignedIn = _libraryModel.isSignedIn();
				final boolean isEmpty = _libraryViewModel.getDisplayableFolios().isEmpty();
				// A running update hides the "no content" hint, so an empty grid during loading is
				// not reported as empty.
				final boolean isUpdating = _libraryModel.getCurrentStateChangingOperation() instanceof LibraryUpdate;

				// only where signing in is what lists the folios (viewer mode)
				_libraryInfoView.findViewById(R.id.library_info_sign_in).setVisibility(isSignedIn || !_settingsService.isAdobeContentViewer() ? View.GONE : View.VISIBLE);
				// For example, signed out in viewer mode with no folios and no update running,
				// both hints are visible.
				_libraryInfoView.findViewById(R.id.library_info_learn_more).setVisibility(isEmpty && !isUpdating ? View.VISIBLE : View.GONE);
				activity.invalidateOptionsMenu();
			}
		});
	}
}
