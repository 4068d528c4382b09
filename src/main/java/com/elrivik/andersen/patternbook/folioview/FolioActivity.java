/*
 * Shows one folio full screen for reading. onCreate finds the folio from the intent extras, either
 * by id in the library model or by reading a manifest under a root URI, and stores it on the
 * shared view model. It then locks the screen orientation. Only if the device already matches that
 * orientation does it build the drawer view, the gesture and HUD handling, the navigation back
 * button wiring, and a background lazy parse. Handlers fired by the navigation, storage and parse
 * signals post UI work to the main thread, and a failed parse ends the activity. onPause persists
 * the folio on the executor, onDestroy tears everything down, and an orientation mismatch
 * recreates the activity.
 */
package com.elrivik.andersen.patternbook.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.content.ContentFactory;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.RendererFactory;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioReaderException;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewController;
import com.elrivik.andersen.patternbook.folioview.controller.HudViewController;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureListener;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.view.FolioDrawerLayout;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.BitmapPool;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.FolioParse;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.ContentImpl;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.ScrollPosition;
import com.elrivik.andersen.patternbook.pdf.PdfManager;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.DpsActivity;
import com.elrivik.andersen.patternbook.utils.ModificationKey;
import com.elrivik.andersen.patternbook.utils.StorageLocation;
import com.elrivik.andersen.patternbook.utils.StorageUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;

public class FolioActivity extends DpsActivity
{
    /**
     * All injected fields are filled by the application graph in the constructor, so every
     * lifecycle callback can use them.
     */
    @Inject LibraryModel _libraryModel;
    @Inject OperationFactory _operationFactory;
    @Inject BitmapPool _bitmapPool;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewModel _viewModel;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject NavigationController _navigationController;
    @Inject ContentFactory _contentFactory;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewGestureListener _gestureListener;
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject DeviceUtils _deviceUtils;
    @Inject PdfManager _pdfManager;
    @Inject StorageUtils _storageUtils;
    @Inject PersistenceManager _persistenceManager;
    @Inject ThreadUtils _threadUtils;

    private FolioViewController _folioViewController;
    private HudViewController _hudController;
    /**
     * Guards _folioParseOperation. onCreate and onDestroy cancel or replace it, and the completion
     * handler reads and clears it.
     */
    private final Object _folioParseOperationLock = new Object();
    /**
     * Holds at most one running lazy parse; null when none is active or the last one has
     * completed.
     */
    private FolioParse _folioParseOperation;

    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler =
                                              new Signal.Handler<Operation<FolioParse.Progress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioParse.Progress> operation)
        {
            String folioId = null;
            // The id is read before the field is cleared so the log can name the folio. Clearing
            // it under the lock keeps onDestroy from cancelling an operation that has already
            // finished.
            synchronized (_folioParseOperationLock)
            {
                if (_folioParseOperation != null)
                    folioId = _folioParseOperation.getFolioId();
                _folioParseOperation = null;
            }

            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!",
                     (folioId == null) ? "<unknown>" : folioId);

            // Only a failure ends the activity. A successful parse just logs and leaves the view
            // as it is.
            final Throwable throwable = operation.getThrowable();
            if (throwable != null)
                postParseError(throwable);
        }
    };

    /**
     * Stays null until onCreateOptionsMenu runs with a folio controller present.
     */
    private MenuItem _backButton = null;

    /**
     * Set only in onCreate. When true, onCreate skips all view and navigation setup, and onDestroy
     * skips removing navigation handlers that were never added.
     */
    private boolean _activityNeedsRotation = false;
    /**
     * The drawer layout returned by the folio controller. It stays null while a rotation is
     * pending, which toggleToc checks for.
     */
    private FolioDrawerLayout _contentView = null;

    /**
     * Fires when the navigation controller saves a new reading position. It posts to the UI thread
     * before touching the menu item, and does nothing if the menu has not been created yet.
     */
    private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(final Void entity)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Show the back icon / menu item if it's not visible
                    if ((_backButton != null) && (!_backButton.isVisible()))
                        _backButton.setVisible(true);
                }
            });
        }
    };

    /**
     * Fires after the reader jumps back to a saved position. It hides the back item once the stack
     * is empty and restarts the HUD timer so the HUD can hide again.
     */
    private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(final Void entity)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hide the back icon / menu item if there are no more items in the stack
                    if (!_navigationController.canGoToPreviousReadingPosition())
                        _backButton.setVisible(false);

                    // Restart the hud timer after navigating back
                    _hudController.startHudTimer();
                }
            });
        }
    };

    /**
     * Created in onCreate after a viewable folio is found. It finishes the activity when the
     * folio's volume disappears or becomes read-only.
     */
    private Signal.Handler<Void> _storageChangedHandler = null;

    /**
     * Injection must happen here, before any lifecycle method reads the injected fields.
     */
    public FolioActivity()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the folio to be displayed from the activity extras
        Folio folio = getFolioFromExtras(getIntent().getExtras());
        // A missing or non-viewable folio ends the activity before any handler or view is set up.
        if ((folio == null) || (!folio.isViewable()))
        {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
            finish();
            return;
        }

        // Persist the folio on the global folio view model
        _viewModel.setCurrentFolio(folio);

        _storageChangedHandler = new Signal.Handler<Void>()
        {
            @Override public void onDispatch(Void value)
            {
                Folio folio = _viewModel.getCurrentFolio();
                if (folio != null)
                {
                    // A null location means no storage location currently matches the folio's
                    // volume id.
                    StorageLocation sl = _storageUtils.getLocation(folio.getVolumeId());
                    if ((sl == null) || (!sl.canWrite()))
                    {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Storage location removed");
                        finish();
                    }
                }
            }
        };
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

        // Hide Android-specific HUD elements
        _hudController = _controllerFactory.createHudViewController(this, folio);
        // The HUD controller is created before the orientation checks so it exists on every path
        // that continues. onResume and onWindowFocusChanged call it unconditionally.
        _hudController.hideHud();

        // Set the requested orientation programmatically from the SupportedOrientations. Fail
        // immediately if the folio does not support any orientations.
        SupportedOrientations supportedOrientations = _viewModel.getOrientationToRequest();
        // NONE means the folio cannot be shown in any orientation, so the user gets a toast and
        // the activity closes.
        if (supportedOrientations == SupportedOrientations.NONE)
        {
            DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.unsupported_folio_toast));
            finish();
            return;
        }

        // The activity must be recreated if the device orientation is not supported by the folio
        Orientation actualOrientation = _deviceUtils.getCurrentOrientation();
        // Example: a PORTRAIT_ONLY folio opened while the device is in LANDSCAPE sets
        // _activityNeedsRotation to true. Any other SupportedOrientations value leaves the flag
        // false.
        if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
        {
            _activityNeedsRotation = (actualOrientation == Orientation.LANDSCAPE);
        }
        else if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
        {
            _activityNeedsRotation = (actualOrientation == Orientation.PORTRAIT);
        }

        _deviceUtils.setRequestedOrientation(this, supportedOrientations, true);

        // Never start elaborate UI work if _activityNeedsRotation is true. Allow the Activity to
        // recreate itself with the correct orientation before doing any actual work.
        if (!_activityNeedsRotation)
        {
            // Makes the hardware volume keys adjust the media stream while reading.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            _navigationController.setCurrentFolio(folio);
            _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
            _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

            // Set up _folioViewController as the current view
            _folioViewController = _controllerFactory.createFolioController(folio, this);
            // The controller's view is expected to be a FolioDrawerLayout; any other view class
            // fails this cast.
            _contentView = (FolioDrawerLayout)(_folioViewController.getView());
            setContentView(_contentView);
            // Records the orientation being displayed. shouldRecreate later compares it with the
            // device orientation to decide whether to rebuild.
            _viewModel.setCurrentOrientation(actualOrientation);
            _gestureListener.setRoot(_contentView);

            // Set up custom on double tap listener to show / hide the HUD, hide the soft
            // keyboard if it is showing
            _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
            {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e)
                {
                    boolean ret = false;
                    InputMethodManager imm =
                        (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    View focus = getCurrentFocus();
                    if (focus != null)
                    {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        focus.clearFocus();
                    }

                    if (_hudController != null)
                    {
                        // Toggle the visibility of the hud controller
                        if (_hudController.hudIsVisible())
                        {
                            _hudController.hideHud();
                        }
                        else
                        {
                            _hudController.showHud();
                        }
                        ret = true;
                    }

                    return ret;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) { return false; }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) { return false; }
            });

            // Chooses the first article to parse. At the BEGINNING position a left-bound folio
            // starts at 0 and a right-bound folio starts at its last article, for example 11 for a
            // 12-article folio. Any other position uses the saved focus index.
            String folioId = folio.getId();
            int initialParsedArticleIndex = 0;
            if (folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
            {
                // Right binding folios start at the last article
                if (folio.isRightBinding())
                    initialParsedArticleIndex = folio.getArticles().size() - 1;
            }
            else
            {
                // Start parsing from the saved focus index
                initialParsedArticleIndex = folio.getScrollPosition().getFocusIndex();
            }

            // Start a lazy parse of the folio structure
            synchronized (_folioParseOperationLock)
            {
                // Cancels any operation still held before replacing it, so two parses never run
                // for this activity.
                if (_folioParseOperation != null)
                {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }

                _folioParseOperation =
                    _operationFactory.createFolioParse(folio, initialParsedArticleIndex);
                // The completion handler is attached before start, so a parse that finishes
                // quickly still reaches it.
                _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
                try
                {
                    // Runs the parse on the background executor. A DoubleStartException is only
                    // logged, and the activity stays open.
                    _folioParseOperation.start(_executor);
                }
                catch (Operation.DoubleStartException ex)
                {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, ex);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The HUD is hidden again on every resume. If the displayed orientation no longer matches
        // the device, the activity is rebuilt.
        _hudController.hideHud();

        if (shouldRecreate())
        {
            // Recreate the Activity to match the orientation of the device
            recreateActivity();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * All activity-level touch events go to the folio gesture detector, and its result decides
     * whether they are consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return _gestureDetector.onTouchEvent(ev);
    }

    /**
     * Returns null, which makes onCreate finish, in these cases: extras are missing, the id is not
     * in the library, no root directory is given, the manifest cannot be opened or read, or the
     * reflective install marking fails. An id in the extras takes priority over a root directory.
     */
    private Folio getFolioFromExtras(final Bundle extras)
    {
        Folio folio = null;

        if (extras == null)
        {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER,
                     "Bundle extras are null. Arguments are required to start the folio activity");
        }
        else
        {
            // First try to obtain the Folio Model ID from the extras. If it is null, load the
            // folio from its root directory instead.
            String folioId = extras.getString("folioId");
            if (folioId != null)
            {
                // Get the Folio from LibraryModel using the id we got from the extras
                folio = _libraryModel.getFolios().get(folioId);
            }
            else
            {
                // Get the root directory of the unzipped folio from the extras bundle. This should
                // be a URI or String.
                Object objFolioRootDir = extras.get("folio_dir");
                if (objFolioRootDir == null)
                {
                    DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
                }
                else
                {
                    // Get the scheme. Assume file scheme if no scheme is provided.
                    Object objScheme = extras.get("folio_scheme");
                    // A missing or non-String scheme falls back to the file scheme, and a missing
                    // or non-String manifest name falls back to Folio.xml.
                    String scheme = (objScheme instanceof String) ?
                                    (String)objScheme : ContentResolver.SCHEME_FILE;

                    // Get the manifest. Assume Folio.xml if no manifest is provided.
                    Object objManifest = extras.get("folio_manifest");
                    String manifest = (objManifest instanceof String) ?
                                      (String) objManifest : "Folio.xml";

                    // Create a URI out of the folio scheme and folder. If this succeeds, use that
                    // to find the folio.xml file.
                    Uri uriFolioRootDir = (objFolioRootDir instanceof Uri) ?
                                          (Uri)objFolioRootDir:
                                          Uri.parse(scheme + "://" + objFolioRootDir.toString());

                    // Create the uri pointing to Folio.xml and open an InputStream
                    Uri modelUri = Uri.withAppendedPath(uriFolioRootDir, manifest);
                    Context context = getApplicationContext();
                    try
                    {
                        // The content resolver opens the manifest. An unreadable location surfaces
                        // as FileNotFoundException, which is logged and leaves folio null.
                        InputStream inputStream =
                            context.getContentResolver().openInputStream(modelUri);

                        // Read the top level folio xml and use it as the model
                        folio =  _folioXmlReader.readTopLevelFolioXml(inputStream, uriFolioRootDir);

                        // Mark the folio as installed and viewable on internal storage
                        try
                        {
                            // Get the modificationKey field in ContentImpl
                            Field mk = ContentImpl.class.getDeclaredField("modificationKey");

                            // Allow access to the modificationKey field
                            mk.setAccessible(true);

                            // Get the modificationKey object from the folio instance
                            ModificationKey modelKey = (ModificationKey) mk.get(folio);

                            // Set installed, viewable and the internal volume id
                            folio.setInstalled(modelKey, true);
                            folio.setViewable(modelKey, true);
                            // The volume id "internal" is what the storage-changed handler later
                            // passes to getLocation to check that the volume is still writable.
                            folio.setVolumeId(modelKey, "internal");

                            // Set all the parts installed
                            Map<String, FolioPart<?>> parts = folio.getPartsMap().clone();
                            // Marks every part in the parts map as installed with the same key.
                            for (String partId : parts.keySet())
                            {
                                FolioPart folioPart = parts.get(partId);
                                folioPart.setInstalled(modelKey, true);
                            }
                        }
                        catch (Exception ex)
                        {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, ex);
                            folio = null;
                        }
                    }
                    catch (FolioReaderException ex)
                    {
                    }
                    catch (FileNotFoundException ex)
                    {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, ex);
                    }
                }
            }
        }

        return folio;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // If we return to this activity while the HUD is not shown, make sure we add the
        // FLAG_FULLSCREEN. This cannot be done in onResume, before the window has focus.
        if (hasFocus && !_hudController.hudIsVisible())
        {
            // The fullscreen flag is added only once the window has focus and the HUD is hidden,
            // as the comment above explains.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        final Folio folio = _viewModel.getCurrentFolio();
        if (folio != null)
        {
            // Persisting runs on the background executor so the database write stays off the UI
            // thread. The folio is captured here because onDestroy may clear it from the view
            // model before the task runs. A SQLException is only logged.
            _executor.execute(new Runnable()
            {
                @Override public void run()
                {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL,
                             "Persisting folio model for folio view: id = %s",
                             folio.getId());
                    try { folio.persist(); } catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Teardown runs when the activity is finishing or being recreated for a configuration
        // change, which includes recreate(). The parse is cancelled first, then the controller,
        // renderers and bitmap buffers are released.
        if ((isFinishing()) || (isChangingConfigurations()))
        {
            // Cancel active folio parse operation
            synchronized (_folioParseOperationLock)
            {
                if (_folioParseOperation != null)
                {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }

            if (_folioViewController != null)
            {
                _folioViewController.onDestroy();
                _folioViewController = null;
            }

            // Release remaining content renderers from the factory set.
            _rendererFactory.releaseResources();

            // Release cached buffers
            _bitmapFactory.releaseResources(false);

            // Remove current folio and orientation from the view model
            _viewModel.setCurrentFolio(null);
            _viewModel.setCurrentOrientation(null);

            // Remove navigation controller signals, which are added together with the content view
            if (_contentView != null)
            {
                _navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
                _navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
            }

            _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The menu is filled only when the folio view exists. The about item is removed, and the
        // back item's first visibility reflects whether a saved position exists. Returning true
        // shows the menu even when it is empty.
        if (_folioViewController != null)
        {
            getMenuInflater().inflate(R.menu.folio_activity_menu, menu);
            menu.removeItem(R.id.action_folio_about);
            _backButton = menu.findItem(R.id.action_go_to_last_position);
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        // Home returns to the library. Unknown ids fall through to the superclass.
        switch (item.getItemId())
        {
            case R.id.action_folio_about:
                showAboutDialog();
                handled = true;
                break;

            case R.id.action_go_to_last_position:
                _navigationController.goToLastSavedPosition();
                handled = true;
                break;

            case R.id.folio_menu_toc:
                toggleToc();
                handled = true;
                break;

            case android.R.id.home:
                _navigationController.gotoLibrary();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()",
                         this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

        Bundle extras = intent.getExtras();
        // The new extras are parsed with the same rules as onCreate, so a bad intent simply yields
        // null.
        Folio newFolio = getFolioFromExtras(extras);

        // Get additional extras signalling special commands to FolioActivity
        boolean isResetActivity = (extras != null) && extras.getBoolean("isResetActivity");

        // Recreate the Activity if a different folio was loaded from the extras, or if this
        // intent is signalling a reset of the Activity
        if ((newFolio != null) && (newFolio != _viewModel.getCurrentFolio()) || isResetActivity)
        {
            setIntent(intent);
            recreate();
        }
    }

    private void postParseError(final Throwable throwable)
    {
        // The throwable only triggers this path. The user sees the unsupported-folio toast and the
        // activity finishes on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.unsupported_folio_toast));
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()",
                         this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

        super.onConfigurationChanged(newConfig);

        // A configuration change that leaves the displayed orientation different from the device
        // orientation rebuilds the activity.
        if (shouldRecreate())
            recreateActivity();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        boolean handled = false;

        // The hardware menu key toggles the table of contents drawer instead of opening the
        // options menu. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            toggleToc();
            handled = true;
        }

        if (!handled)
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    private void toggleToc()
    {
        if (_contentView != null)
        {
            // The table of contents is the left drawer. The HUD is hidden after every toggle, even
            // when no drawer view exists.
            if (_contentView.isDrawerOpen(Gravity.LEFT))
                _contentView.closeDrawer(Gravity.LEFT);
            else
                _contentView.openDrawer(Gravity.LEFT);
        }

        // Hide the HUD if it's visible
        _hudController.hideHud();
    }

    private void showAboutDialog()
    {
        Folio folio = _viewModel.getCurrentFolio();
        if (folio != null)
        {
            // Add folio id
            String aboutMessage = "Folio ID: " + folio.getLocalStorageId() + "\n";

            // Add current article id
            Article currentArticle = folio.getArticles().get(folio.getScrollPosition().getFocusIndex());
            aboutMessage += "Article ID: " + currentArticle.getLocalStorageId();

            // The dialog is attached to the application's current activity rather than to this
            // instance. If there is none, only an error is logged.
            Activity activity = MainApplication.getCurrentActivity();
            if (activity != null)
            {
                // Build the dialog
                new AlertDialog.Builder(activity)
                    .setMessage(aboutMessage)
                    .setPositiveButton(R.string.about_folio_dialog_ok_button, null)
                    .show();
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is " +
                                 "null");
            }
        }
    }

    private boolean isDisplayedFolioOrientationMatchDeviceOrientation()
    {
        Orientation displayedOrientation = _viewModel.getCurrentOrientation();
        Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();
        // Compares the orientation recorded in the view model with the device's by reference;
        // false triggers recreation through shouldRecreate.
        return (deviceOrientation == displayedOrientation);
    }

    /**
     * All three conditions must hold, so the activity is never recreated while the keyguard
     * restricts input or the screen is off.
     */
    private boolean shouldRecreate()
    {
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        return !isActivityPaused()
               && manager.isScreenOn()
               && !isDisplayedFolioOrientationMatchDeviceOrientation();
    }

    private void recreateActivity()
    {
        // Recreate the FolioActivity instance on the UI thread
        _threadUtils.postOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                recreate();
            }
        }, 1, false);
    }

    /**
     * Treats keyguard-restricted input mode as paused; it is read from the application context's
     * KeyguardManager.
     */
    private boolean isActivityPaused()
    {
        KeyguardManager keyguardManager = (KeyguardManager)
            MainApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);

        return keyguardManager.inKeyguardRestrictedInputMode();
    }
}
