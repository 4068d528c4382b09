/*
 * Exposes the folio currently open in the folio view model to the bridge as readingService. First
 * activation builds a listener and subscribes to the current folio's signals and to the
 * current-folio-changed signal. It then returns the current folio as the initial JSON. When the
 * current folio changes, listeners move to the new folio and the whole folio is resent, and
 * changes inside it go to readingService.currentFolio.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.signal.ChangeSignalMessage;
import com.elrivik.andersen.patternbook.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript API surface of the folio currently being read.
 */
@Singleton
public class ReadingApi extends FolioApiService {

    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
    private FolioViewModel _folioViewModel;

    @Inject
    public ReadingApi(FolioViewModel folioViewModel) {
        _folioViewModel = folioViewModel;
    }

    @Override
    public String getName() {
        return "readingService";
    }

    @Override
    protected JSONObject getInitJson() {
        // Returns {path: readingService, update: {currentFolio: ...}}, or null on a JSON error so
        // the mediator leaves it out.
        JSONObject init = null;

        try {
            Folio currentFolio = getCurrentFolio();
            init = getFolioUpdateJson(currentFolio);
        } catch (JSONException je) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }

        return init;
    }

    @Override
    public JSONObject onActivate() {
        // init runs first so that _currentFolioChanged exists before it is added to the signal.
        init();
        Folio currentFolio = getCurrentFolio();
        addFolioSignals(currentFolio);
        _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate(JSONObject elementUpdate, Folio folio) throws JSONException {
        // Path to update is appended to the existing path
        String currentFolioPath = "currentFolio";

        // The update has to have the form
        // { update: { ... } }
        JSONObject update = new JSONObject();
        // The folio argument is not used: there is only one current folio, so every element update
        // goes to readingService.currentFolio.
        update.put("update", elementUpdate);

        this.sendUpdate(update, currentFolioPath);
    }

    @Override
    protected void init() {
        super.init();
        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
            @Override
            public void onDispatch(ChangeSignalMessage<Folio> message) {
                onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
            }
        };
    }

    private Folio getCurrentFolio() {
        return _folioViewModel.getCurrentFolio();
    }

    private void onCurrentFolioChanged(Folio oldValue, Folio newValue) {
        removeFolioSignals(oldValue);
        // With no new folio, listeners are only removed and nothing is sent. sendUpdate without a
        // subPath uses the path readingService, which the update JSON already carries.
        if (null != newValue) {
            addFolioSignals(newValue);

            try {
                JSONObject update = getFolioUpdateJson(newValue);
                sendUpdate(update);
            } catch (JSONException je) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
            }
        }
    }

    private JSONObject getFolioUpdateJson(Folio currentFolio) throws JSONException {
        JSONObject update = new JSONObject();
        update.put("path", getName());

        JSONObject folioJson = new JSONObject();
        folioJson.put("currentFolio", getFolioJson(currentFolio));

        update.put("update", folioJson);
        return update;
    }

}
