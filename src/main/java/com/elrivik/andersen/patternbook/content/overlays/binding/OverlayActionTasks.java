/*
 * Turns overlay action models into Runnable tasks and runs them. internalCreateTaskForAction picks
 * a task class by the action's runtime type and recurses into groups, so each group becomes a tree
 * of tasks built once up front. Sequence groups run their children in order on the calling thread,
 * while parallel groups hand each child to a BackgroundExecutor and wait on a latch. A
 * CancellationException from a leaf, or from an interrupted wait or sleep, unwinds to the
 * enclosing groups and stops their loops.
 */
package com.elrivik.andersen.patternbook.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.analytics.UrlDestination;
import com.elrivik.andersen.patternbook.content.overlays.IOverlayView;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.BaseOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OpenLinkAction;
import com.elrivik.andersen.patternbook.foliomodel.OverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.OverlayActionGroup;
import com.elrivik.andersen.patternbook.foliomodel.SleepOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.UriUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OverlayActionTasks {

    /**
     * Entry point for a top-level action; insideGroup false means a simple action here starts its
     * work and returns without waiting for it to end. May return null for unsupported types.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender, String itemId, OnEventOverlayBinding.Type eventType, OverlayBindingActionService bindingService) {
        return internalCreateTaskForAction(action, sender, itemId, eventType, bindingService, false);
    }

    /**
     * insideGroup is passed to every child, so only simple actions nested in a group block; a bare
     * action or a collapsed single-child group keeps the caller's value.
     */
    private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender, String itemId, OnEventOverlayBinding.Type eventType, OverlayBindingActionService bindingService, boolean insideGroup) {
        Runnable runnable = null;

        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // a parallel group with a single action and a loop count of 1 runs that action directly
                if (group.actions != null && group.actions.size() == 1 && group.loopCount == 1) {
                    // The group is unwrapped instead of wrapped in a ParallelActionTask, saving an
                    // executor hop and a latch for one child; insideGroup is kept, so at top level
                    // that child still does not block.
                    return internalCreateTaskForAction(group.actions.get(0), sender, itemId, eventType, bindingService, insideGroup);
                }
                runnable = new ParallelActionTask(group, sender, itemId, eventType, bindingService);
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                runnable = new SequenceActionTask(group, sender, itemId, eventType, bindingService);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // a non-positive loop count sleeps once
            int loopCount = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
            // The whole loop becomes one sleep of the product, e.g. 250 ms with loopCount 4 gives
            // one 1000 ms sleep, while loopCount 0 or -1 gives 250 ms.
            runnable = new SleepActionTask(sleepAction.timeInMs * loopCount);
        } else if (action instanceof OpenLinkAction) {
            OpenLinkAction linkAction = (OpenLinkAction) action;
            // Only the link and the item id are kept; sender, event type, binding service and
            // insideGroup play no part, so a link never makes a group wait.
            runnable = new OpenLinkActionTask(linkAction, itemId);
        } else if (action instanceof OverlayAction) {
            runnable = new SimpleActionTask((OverlayAction) action, sender, eventType, bindingService, insideGroup);
        }

        // Null is still returned after logging; both group constructors drop null children, so an
        // unsupported child is simply skipped.
        if (runnable == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
        }

        return runnable;
    }

    /**
     * Runs the group's children one after another on whatever thread calls run, repeating the
     * whole list loopCount times.
     */
    private static class SequenceActionTask implements Runnable {
        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();

        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String itemId, OnEventOverlayBinding.Type eventType, OverlayBindingActionService bindingService) {
            _group = group;
            // prepare a list to avoid unnecessary object allocations during run()
            for (BaseOverlayAction action : _group.actions) {
                // Children are built with insideGroup true, so each simple child waits for its
                // action to end before the next child starts.
                Runnable task = internalCreateTaskForAction(action, sender, itemId, eventType, bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats forever and ends only through a
                    // CancellationException from a child; 0 runs nothing and 2 runs the list
                    // twice.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int n = _group.loopCount; n > 0; --n) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // thrown if any action in the group requests cancelation
                    // not an error, just bale out quietly
                }
            }
            // Logged on every exit, whether the loops finished, were canceled or the list was
            // empty.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (Runnable task : _tasks) {
                task.run();
            }
        }
    }

    /**
     * Starts all children at once on the background executor for each pass and waits for every one
     * to end before the next pass; loopCount works as in the sequence task.
     */
    public static class ParallelActionTask implements Runnable {
        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();
        @Inject
        BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String itemId, OnEventOverlayBinding.Type eventType, OverlayBindingActionService bindingService) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
            // prepare a list to avoid unnecessary object allocations during run()
            _group = group;
            for (BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(action, sender, itemId, eventType, bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int n = _group.loopCount; n > 0; --n) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // thrown if any action in the group requests cancelation
                    // not an error, just bale out quietly
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            // A fresh latch and flag for each pass, since a latch cannot be reset and a flag left
            // set would cancel the next pass.
            final CountDownLatch latch = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            // Cancellation on a worker thread is recorded instead of thrown,
                            // because an exception there would not reach the group's thread.
                            canceled.set(true);
                        } finally {
                            // Counted down in finally so the wait below also ends when a child
                            // fails with another exception.
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                // Waits for all children even after one has canceled, so none is still running
                // when the next pass or the parent goes on.
                latch.await();
            } catch (InterruptedException e) {
                // treat interrupting the wait as a cancelation signal
                throw new CancellationException();
            }
            // Rethrown on the group's own thread so the cancel reaches any enclosing group and
            // stops its loop too.
            if (canceled.get()) {
                throw new CancellationException();
            }
        }
    }

    private static class SleepActionTask implements Runnable {
        private int _timeInMs;

        SleepActionTask(int iTime) {
            _timeInMs = iTime;
        }

        @Override
        public void run() {
            try {
                // Blocks the calling thread, which is the group's thread in a sequence or a pool
                // thread in a parallel group; an interrupt becomes the same cancel signal the
                // other tasks use.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                // treat interrupting a sleep as a cancelation signal
                throw new CancellationException();
            }
        }
    }

    /**
     * Applies one overlay action to a target view looked up at run time, not at construction, so
     * the lookup sees the article's current overlays.
     */
    private static class SimpleActionTask implements Runnable {
        private final OverlayBindingActionService _bindingService;
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type eventType, OverlayBindingActionService bindingService, boolean insideGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = insideGroup;
            _event = eventType;
        }

        @Override
        public void run() {
            // When no target is found the task does nothing and does not cancel its group.
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            final ActionTaskDelegate delegate;
            // _forGroup decides whether run waits for the action to end, so in a group the next
            // step starts only after this one finishes.
            if (_forGroup) {
                // will block waiting for delegate.done() which might
                // never be called (because the action never ends)
                delegate = new BlockingDelegate();
            } else {
                // will return immediately and never block
                delegate = new NonBlockingDelegate();
            }
            target.executeAction(_action, delegate, _event);
            // With a BlockingDelegate this returns once the target calls done or cancel, and
            // throws if the thread is interrupted; with a NonBlockingDelegate it returns at once
            // and isCanceled stays false.
            delegate.await();
            if (delegate.isCanceled()) {
                // thrown if the action requests cancelation
                // not an error, just bale out quietly
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;
            // Lookup by id needs both an article and a target id; if either is missing, the sender
            // itself is used when it can act as a target. A view found by id that is not an
            // IOverlayActionTarget yields null.
            if (_sender.getArticle() != null && _action.target != null) {
                // resolve the target
                View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (view instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget) view;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                target = (IOverlayActionTarget) _sender;
            }
            return target;
        }
    }

    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        void await();

        boolean isCanceled();
    }

    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {
            // no op
        }

        @Override
        public void await() {
            // no op, never block
        }

        @Override
        public void cancel() {
            // no op
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * Lets one thread wait until a target reports the end of an action, possibly from another
     * thread.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {

        /**
         * One count, so whichever of done or cancel comes first releases the waiter and later
         * calls change nothing.
         */
        private final CountDownLatch _flag = new CountDownLatch(1);
        private volatile boolean _canceled = false;

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                // treat interrupting the wait as a cancelation signal
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before the latch opens, so a waiter woken by cancel already sees it
            // as true when it checks isCanceled.
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

    /**
     * Opens the link of an OpenLinkAction. The target URI is fixed in the constructor; run only
     * posts the work to the UI thread and returns, so a group goes on without waiting for the
     * link.
     */
    public static class OpenLinkActionTask implements Runnable {
        private final Uri _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;
        @Inject
        TrackerService _trackerService;
        @Inject
        NavigationController _navigationController;
        @Inject
        ExternalIntentHandler _externalIntentHandler;
        @Inject
        FolioViewModel _folioViewModel;
        @Inject
        FileUtils _fileUtils;
        @Inject
        ThreadUtils _threadUtils;


        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            MainApplication.getApplication().getApplicationGraph().inject(this);

            if (action.uri != null && action.uri.getScheme() == null) {
                File htmlResourcesDir = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResourcesDir.getAbsolutePath()));
            } else {
                _uri = action.uri;
            }
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null URI, or one still schemeless after resolution, ends here with an
                    // error log and no navigation.
                    String scheme = _uri != null ? _uri.getScheme() : null;
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    } else {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // Any other scheme counts as an overlay start; HTTP links also count as a
                        // URL click to the device browser, recorded before any confirmation and
                        // whatever the user then answers.
                        if (UriUtils.isHttpUri(_uri)) {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }

                        // Confirmation is asked only for links that open outside the app and are
                        // flagged for it; all others open right away.
                        if (!_openInApp && _requestConfirmation) {
                            // The dialog needs an activity context; with none, the link is not
                            // opened at all.
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.are_you_sure);
                                builder.setMessage(R.string.are_you_sure_you_want_to_open_external_link);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openUri();
                                    }
                                });
                                // A null listener makes No just dismiss the dialog without opening
                                // anything.
                                builder.setNegativeButton(R.string.no, null);

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        } else {
                            openUri();
                        }
                    }

                }
            });

        }

        private void openUri() {
            // Shared by the Yes button and the direct path, so both hand the same URI and in-app
            // flag to the navigation controller.
            _navigationController.handleUri(_uri, _openInApp);
        }
    }
}
