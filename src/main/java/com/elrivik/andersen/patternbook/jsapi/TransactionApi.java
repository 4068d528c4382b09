/*
 * Exposes library operations to the bridge as transactionService. An add action from the page
 * carries {type, id, ...}: type names the operation class, id becomes the operation id (the page
 * lists a folio's transactions by these ids), and the remaining keys are its arguments. The
 * operation is built through the id-taking OperationFactory methods and started on the background
 * executor. Every operation in the OperationManager is reported: all of them in the initial JSON
 * at transactionMap, then add and remove updates at transactionMap, and state or progress changes
 * at transactionMap['id'].
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.app.Activity;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload;
import com.elrivik.andersen.patternbook.library.operation.DownloadProgress;
import com.elrivik.andersen.patternbook.library.operation.LoadPreview;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.library.operation.OperationManager;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.purchasing.PurchasingActivity;
import com.elrivik.andersen.patternbook.purchasing.PurchasingService;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * watchOperation takes a raw Operation, which is what the rawtypes and unchecked suppressions
 * cover.
 */
@Singleton
@SuppressWarnings({"rawtypes", "unchecked"})
public class TransactionApi extends JsApiService {

    @Inject OperationFactory _libraryOperationFactory;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject LibraryModel _libraryModel;
    @Inject OperationManager _operationManager;
    @Inject BackgroundExecutor _executor;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    // All three handlers stay null until onActivate creates them, and watchOperation attaches
    // whatever these fields hold, so subscriptions depend on onActivate having run.
    private Signal.Handler<Operation<?>> _operationChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _operationsAddedHandler = null;
    private Signal.Handler<List<Operation<?>>> _operationsRemovedHandler = null;

    TransactionApi() {
    }

    @Override
    public String getName() {
        return "transactionService";
    }

    @Override
    public JSONObject onActivate() {
        // Any state or progress change sends that one operation's full JSON to its own entry,
        // transactionMap['<id>'].
        _operationChangedHandler = new Signal.Handler<Operation<?>>() {
            @Override
            public void onDispatch(Operation<?> operation) {
                try {
                    JSONObject update = new JSONObject();
                    update.put("update", getOperationJson(operation));
                    sendUpdate(update, "transactionMap['" + operation.getId() + "']");
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _operationsAddedHandler = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onOperationsChanged(operations, true);
            }
        };
        _operationsRemovedHandler = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onOperationsChanged(operations, false);
            }
        };

        // The add and remove handlers are attached before existing operations are watched, so an
        // operation added afterwards is also watched.
        SignalingMap<String, Operation<?>> operations = _operationManager.getCurrentOperations();
        operations.getAddSignal().add(_operationsAddedHandler);
        operations.getRemoveSignal().add(_operationsRemovedHandler);
        // Walks a cloned snapshot, so additions or removals signalled meanwhile do not change what
        // this loop visits.
        for (Operation<?> operation : operations.clone().values()) {
            watchOperation(operation, true);
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        // {path: transactionService, update: {transactionMap: [...]}}, or null on a JSON error.
        JSONObject init = null;
        try {
            JSONArray transactions = new JSONArray();
            // Builds the list from a cloned snapshot, as onActivate does.
            for (Operation<?> operation : _operationManager.getCurrentOperations().clone().values()) {
                transactions.put(getOperationJson(operation));
            }
            JSONObject update = new JSONObject();
            update.put("transactionMap", transactions);

            init = new JSONObject();
            init.put("path", getName());
            init.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            init = null;
        }
        return init;
    }

    @Override
    protected void add(JsApiAction action) {
        JSONObject data = action.data;
        // The null fallback leaves id null when the page sends none, and sendFailed then sends
        // nothing.
        String id = data.optString("id", null);
        Operation<?> operation = null;
        try {
            // A Subscribe that subscribe accepts returns here with no operation. When subscribe
            // returns false, the flow falls through to createOperation, which returns null for
            // Subscribe, so the page gets FAILED.
            if (data.getString("type").equals("Subscribe") && subscribe(id, data.getString("productId"))) {
                // The model's Subscribe operation reaches transactionMap under id once the store has answered.
                return;
            }
            // A missing required key such as type, productId or folioId throws JSONException,
            // which is caught below and leaves operation null.
            operation = createOperation(data.getString("type"), id, data);
            if (operation != null) {
                operation.start(_executor);
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Missing transaction data: %s", data);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
        }

        // Every path that built no operation, whether an unknown type, a refused precondition or
        // missing data, answers FAILED under the page's id.
        if (operation == null) {
            sendFailed(id);
        }
    }

    /**
     * Tells the page at once that its transaction will not run.
     */
    private void sendFailed(String id) {
        if (id != null) {
            try {
                JSONObject failed = new JSONObject();
                failed.put("id", id);
                failed.put("state", "FAILED");
                JSONObject update = new JSONObject();
                update.put("update", failed);
                sendUpdate(update, "transactionMap['" + id + "']");
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    }

    // Types that need no folio are matched first. Every other type requires a folioId naming a
    // folio in the library model; otherwise it returns null.
    private Operation<?> createOperation(String type, String id, JSONObject data) throws JSONException {
        if (type.equals("LibraryUpdate")) {
            return _libraryOperationFactory.createUpdate(id, _libraryModel);
        } else if (type.equals("GetFolioInfo")) {
            return _libraryOperationFactory.createGetFolioInfo(id, data.getString("productId"), _libraryModel);
        } else if (type.equals("SignIn")) {
            // Signing in while signed in, or signing out while signed out, returns null and so
            // ends in FAILED.
            if (_authenticationProvider.isAuthenticated()) {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Sign in requested while already signed in");
                return null;
            }
            return _libraryOperationFactory.createSignIn(id, data.optString("username", null),
                    data.optString("password", null), data.optString("token", null));
        } else if (type.equals("SignOut")) {
            if (!_authenticationProvider.isAuthenticated()) {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Sign out requested while not signed in");
                return null;
            }
            return _libraryOperationFactory.createSignOut(id);
        } else if (type.equals("Subscribe")) {
            // reached only when subscribe had no purchasing activity or service to buy with
            return null;
        }

        // getString throws for a missing folioId, so an unknown type sent without folioId ends in
        // add's JSONException branch instead of the unknown-type warning.
        String folioId = data.getString("folioId");
        Folio folio = _libraryModel.getFolios().get(folioId);
        if (folio == null) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "No folio %s for transaction %s", folioId, type);
            return null;
        }

        if (type.equals("ViewFolio")) {
            return _libraryOperationFactory.createViewFolio(id, folio);
        } else if (type.equals("FolioDownload") || type.equals("FolioUpdate")) {
            // As Folio.download and Folio.update do, the default section is what gets downloaded.
            BaseFolioDownload<?> download = type.equals("FolioDownload")
                    ? _libraryOperationFactory.createFolioDownload(id, folio)
                    : _libraryOperationFactory.createFolioUpdate(id, folio);
            download.addSection(folio.getSections().get(""));
            return download;
        } else if (type.equals("FolioArchive")) {
            return _libraryOperationFactory.createFolioArchive(id, folio);
        } else if (type.equals("FolioPurchase")) {
            Activity activity = MainApplication.getCurrentActivity();
            if (!(activity instanceof PurchasingActivity)) {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Cannot purchase without a purchasing activity");
                return null;
            }
            return _libraryOperationFactory.createFolioPurchase(id, folio, (PurchasingActivity) activity);
        } else if (type.equals("LoadPreview")) {
            // Only "landscape" (in any case) selects LANDSCAPE; a missing or other value gives
            // PORTRAIT. Missing width and height become 0.
            Orientation orientation = "landscape".equalsIgnoreCase(data.optString("orientation"))
                    ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            return _libraryOperationFactory.createLoadPreview(id, folio, orientation,
                    data.optInt("width"), data.optInt("height"));
        }

        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown transaction type: %s", type);
        return null;
    }

    /**
     * Buys the subscription product through the purchasing service in the background and hands the
     * store's answer to LibraryModel.subscribe, whose operation takes the page's id; FAILED under
     * that id when the model refuses it. False when there is no purchasing activity or service.
     */
    private boolean subscribe(final String id, final String productId) {
        // Checked on the calling thread before anything is queued, so a false result reaches add
        // at once and it falls through to FAILED.
        final Activity activity = MainApplication.getCurrentActivity();
        final PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
        if (!(activity instanceof PurchasingActivity) || purchasingService == null) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Cannot subscribe without a purchasing activity and service");
            return false;
        }
        // purchase can be interrupted while it waits, so it runs on the background executor; add
        // has already returned true by the time it starts.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Operation<?> subscribe = null;
                try {
                    subscribe = _libraryModel.subscribe(id, productId, purchasingService.purchase((PurchasingActivity) activity, productId, ""));
                } catch (InterruptedException e) {
                    DpsLog.w(DpsLogCategory.PURCHASING, e, "Subscription purchase of %s interrupted", productId);
                }
                // Both an interrupted purchase and a null result from subscribe end in FAILED,
                // sent from the background thread.
                if (subscribe == null) {
                    sendFailed(id);
                }
            }
        });
        return true;
    }

    // Added operations are watched and sent in full; removed ones are unwatched and sent by id
    // only, e.g. {remove: ["a1"]}.
    private void onOperationsChanged(List<Operation<?>> operations, boolean added) {
        try {
            JSONArray array = new JSONArray();
            for (Operation<?> operation : operations) {
                watchOperation(operation, added);
                array.put(added ? getOperationJson(operation) : operation.getId());
            }
            JSONObject update = new JSONObject();
            update.put(added ? "add" : "remove", array);
            sendUpdate(update, "transactionMap");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    // Both signals share one handler, so a state change and a progress change each produce the
    // same full-JSON update.
    private void watchOperation(Operation operation, boolean watch) {
        if (watch) {
            operation.getStateChangeSignal().add(_operationChangedHandler);
            operation.getProgressSignal().add(_operationChangedHandler);
        } else {
            operation.getStateChangeSignal().remove(_operationChangedHandler);
            operation.getProgressSignal().remove(_operationChangedHandler);
        }
    }

    /**
     * {type, id, state} plus, when known, folioId, progress (0-100), error and previewImagePath.
     */
    private JSONObject getOperationJson(Operation<?> operation) throws JSONException {
        JSONObject json = new JSONObject();
        // type reports the operation's runtime class name, not the string the page sent to add.
        json.put("type", operation.getClass().getSimpleName());
        json.put("id", operation.getId());
        json.put("state", operation.getState().toString());

        if (operation.getOwner() instanceof Folio) {
            json.put("folioId", ((Folio) operation.getOwner()).getId());
        }

        // OperationFactory registers a folio download before it sets its folio, from which the
        // download works out its progress: until then it has no owner and no progress to report.
        Object progress = operation.getOwner() == null ? null : operation.getProgress();
        // Progress is reported only for a DownloadProgress with a positive total, which also rules
        // out dividing by zero; e.g. 512 of 2048 bytes gives 25.
        if (progress instanceof DownloadProgress && ((DownloadProgress) progress).getTotalBytes() > 0) {
            DownloadProgress downloadProgress = (DownloadProgress) progress;
            json.put("progress", (int) (downloadProgress.getBytesDownloaded() * 100 / downloadProgress.getTotalBytes()));
        }

        Throwable throwable = operation.getThrowable();
        if (throwable != null) {
            // A ViewerException reports its error code; any other throwable reports its simple
            // class name.
            json.put("error", throwable instanceof ViewerException
                    ? ((ViewerException) throwable).getErrorCode().toString()
                    : throwable.getClass().getSimpleName());
        }

        if (operation instanceof LoadPreview) {
            json.put("previewImagePath", ((LoadPreview) operation).getPreviewImagePath());
        }
        return json;
    }
}
