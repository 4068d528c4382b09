/*
 * Exposes the library's folio collection to the bridge as libraryService. On first activation it
 * builds two listeners and subscribes them to the folio map's add and remove signals, and it
 * subscribes each existing folio. It then returns the full folio list as the initial JSON.
 * Afterwards, additions and removals are pushed as add and remove updates at
 * libraryService.folioMap. Changes inside one folio go to libraryService.folioMap['id'].
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API surface of the
 * {@link com.elrivik.andersen.patternbook.library.model.LibraryModel}
 */
@Singleton
public class LibraryApi extends FolioApiService {

    private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
    private Signal.Handler<List<Folio>> _folioAddedHandler = null;
    private LibraryModel _libraryModel = null;

    @Inject
    LibraryApi(LibraryModel libraryModel) {
        _libraryModel = libraryModel;
    }

    @Override
    public String getName() {
        return "libraryService";
    }

    @Override
    public JSONObject onActivate() {
        // init must run first because it creates both handlers; subscribing earlier would add null
        // handlers.
        init();

        // Watch for library changes.
        SignalingMap<String, Folio> folios = _libraryModel.getFolios();
        if (null != folios) {
            folios.getAddSignal().add(_folioAddedHandler);
            folios.getRemoveSignal().add(_folioRemovedHandler);

            List<Folio> folioList;
            synchronized (_libraryModel) {
                folioList = new ArrayList<Folio>(folios.values());
            }
            for (Folio folio : folioList) {
                addFolioSignals(folio);
            }
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        // Builds {path: libraryService, update: {folioMap: [...]}}, and a missing folio map yields
        // an empty array. On a JSON error it returns null, which the mediator leaves out of the
        // initializers.
        JSONObject init = null;
        try {
            init = new JSONObject();
            init.put("path", getName());
            JSONObject update = new JSONObject();

            JSONArray folioMapArray = new JSONArray();
            SignalingMap<String, Folio> folios = _libraryModel.getFolios();
            // The loop walks what clone returns rather than the signaling map itself.
            Map<String, Folio> folioMap = null;
            if (null != folios) {
                synchronized (_libraryModel) {
                    folioMap = folios.clone();
                }
            }
            if (null != folioMap) {
                for (Folio folio : folioMap.values()) {
                    JSONObject folioJson = getFolioJson(folio);
                    folioMapArray.put(folioJson);
                }
            }
            update.put("folioMap", folioMapArray);
            init.put("update", update);

        } catch (JSONException je) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
            init = null;
        }

        return init;
    }

    @Override
    protected void init() {
        super.init();
        // Both handlers only forward to onFolioAdded and onFolioRemoved, and they are rebuilt each
        // time init runs.
        _folioAddedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> folios) {
                onFolioAdded(folios);
            }
        };

        _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> folios) {
                onFolioRemoved(folios);
            }
        };
    }

    /**
     * Update sent for changes to any element.
     */
    @Override
    protected void sendFolioUpdate(JSONObject elementUpdate, Folio folio) throws JSONException {
        // Path to update is appended to the existing path
        String folioMapPath = "folioMap['" + folio.getId() + "']";

        // The update has to have the form
        // { update: { ... } }
        JSONObject update = new JSONObject();
        // For folio id abc this sends {update: {...}} at path libraryService.folioMap['abc'], with
        // the id placed between quotes as it stands.
        update.put("update", elementUpdate);
        this.sendUpdate(update, folioMapPath);
    }

    /**
     * Update sent for changes to the folio map.
     */
    private void sendFolioMapUpdate(JSONObject elementUpdate) throws JSONException {
        // Additions and removals address the map itself, as {add: [...]} or {remove: [...]}.
        String folioMapPath = "folioMap";
        this.sendUpdate(elementUpdate, folioMapPath);
    }

    private void onFolioAdded(List<Folio> folios) {
        try {
            JSONObject update = new JSONObject();
            JSONArray addJsonArray = new JSONArray();
            for (Folio folio : folios) {
                // Each new folio gets its listeners before its JSON is sent, so its later changes
                // are reported too.
                addFolioSignals(folio);
                JSONObject folioJson = getFolioJson(folio);
                addJsonArray.put(folioJson);
            }
            update.put("add", addJsonArray);
            sendFolioMapUpdate(update);
        } catch (JSONException je) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }
    }

    private void onFolioRemoved(List<Folio> folios) {
        try {
            JSONObject update = new JSONObject();
            JSONArray removeJsonArray = new JSONArray();
            for (Folio folio : folios) {
                // Removed folios are listed by id only, and their listeners are detached.
                removeFolioSignals(folio);
                removeJsonArray.put(folio.getId());
            }
            update.put("remove", removeJsonArray);
            sendFolioMapUpdate(update);
        } catch (JSONException je) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }
    }
}
