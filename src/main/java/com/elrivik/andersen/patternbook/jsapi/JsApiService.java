/*
 * Base for services exposed over the JavaScript bridge. A mediator activates the service and gets
 * back its initial JSON, then forwards actions to processAction. The service pushes changes
 * through sendUpdate to every mediator that activated it.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Service that will be available on the API.
 */
public abstract class JsApiService {
    public abstract String getName();

    protected abstract JSONObject getInitJson();

    public JSONObject onActivate() {
        return getInitJson();
    }

    /**
     * Only the first activation calls onActivate, where subclasses register their listeners. Later
     * mediators receive getInitJson alone, so listeners are never added twice. The set ignores a
     * mediator that activates again.
     */
    public JSONObject activate(JsApiMediator mediator) {
        _mediators.add(mediator);
        JSONObject initJson = null;
        if (!_active) {
            _active = true;
            initJson = onActivate();
        } else {
            initJson = getInitJson();
        }
        return initJson;
    }

    public void processAction(JsApiAction action) {
        if (action.action.equals("add")) {
            add(action);
        } else if (action.action.equals("call")) {
            call(action);
        } else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
        }
    }

    protected void add(JsApiAction action) {
        // Override in subclass.
    }

    protected void call(JsApiAction action) {
        // Override in subclass
    }

    protected void sendUpdate(JSONObject json) {
        sendUpdate(json, null);
    }

    protected void sendUpdate(JSONObject json, String subPath) {
        // Nothing is sent before the first activation. On a service named libraryService, the
        // subPath folioMap gives the path libraryService.folioMap.
        if (_active) {
            String path = getName();
            if (!Strings.isNullOrEmpty(subPath)) {
                path = path + '.' + subPath;
            }
            for(JsApiMediator mediator : _mediators) {
                mediator.sendJsonUpdate(json, path);
            }
        }
    }

    protected boolean _active = false;

    protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<>();
}
