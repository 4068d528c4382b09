/*
 * Mirrors a single Folio's properties to javascript; concrete subclasses decide how updates are
 * delivered through sendFolioUpdate. init creates two signal handlers, and addFolioSignals
 * attaches them to the folio's change signal and to the add and remove signals of its current
 * operations, so init must run before addFolioSignals. A batch of property changes is translated
 * through FOLIO_PROP_NAME_MAP and getFolioJsonValue into a partial update JSON. In that batch the
 * derived fields state, price, entitlementType and isThirdPartyEntitled are recomputed from the
 * folio. getFolioJson uses the same map and value function to build a full snapshot.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioArchive;
import com.elrivik.andersen.patternbook.library.operation.FolioPurchase;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.OperationOwner;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class that provides communication to javascript for a Folio object.
 * It does not initiate communication but does allow the concrete implementations to provide a bridge
 * between native and javascript for a single Folio instance.
 *
 */
public abstract class FolioApiService extends JsApiService {

    /**
     * A change to any of these native properties makes onFolioChanged recompute and send the
     * "state" field, since getFolioState reads all four.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
            "currentStateChangingOperation",
            "isInstalled",
            "canDownload",
            "canPurchase"
    );

    /**
     * Mapping of Folio property names to javascript property names.
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
        put("id",                   "id");
        put("downloadSize",         "downloadSize");
        put("magazineTitle",        "title");
        put("canDownload",          "isDownloadable");
        put("isViewable",           "isViewable");
        put("canArchive",           "isArchivable");
        put("canUpdate",            "isUpdatable");
        put("productId",            "productId");
        put("folioNumber",          "folioNumber");
        put("date",                 "publicationDate");
        put("description",          "folioDescription");
        put("price",                "price");
        put("filter",               "filter");
        put("targetDimensions",     "targetDimensions");
        put("canPurchase",          "isPurchasable");
        put("entitlementType",      "entitlementType");
        put("hasSections",          "hasSections");
        put("isFree",               "broker");
        put("isCompatible",         "isCompatible");
        put("state",                "state");
        put("currentTransactions",  "currentTransactions");
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription",     "description");
    }};

    /**
     * Both handlers stay null until init runs; the same instances must be used for add and remove,
     * since anonymous handlers compare by identity.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                FolioApiService.this.onFolioChanged(changes);
            }
        };

        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                FolioApiService.this.onFolioCurrentOperationsChanged(operations);
            }
        };
    }

    /**
     * Builds one partial update from a batch of changes and sends it only if something was
     * collected. The folio is taken from the first change, so every change in the batch is treated
     * as belonging to that folio. For example, a single isFree change gives "broker" from
     * getFolioBroker, plus recomputed "price" and "entitlementType"; isFree is not a state
     * property, so "state" is not added.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> changes) {
        try {
            JSONObject updateJson = new JSONObject();

            Folio folio = null;
            boolean stateChanged = false;

            for(PropertyChange<Folio> change : changes) {

                if(folio == null) {
                    folio = change.getChangedObject();
                }

                String jsPropertyName = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());
                // For most properties the change's new value wins over the folio's getter, but
                // derived properties such as price or broker ignore it and read the folio.
                Object jsPropertyValue = getFolioJsonValue(folio, change.getPropertyName(), change.getNewValue());

                // Changes to properties missing from the map, or whose value resolves to null, add
                // nothing to the update.
                if(jsPropertyName != null &&
                        jsPropertyValue!=null)
                {
                    updateJson.put(jsPropertyName, jsPropertyValue);
                }

                // The OR keeps the flag set once any change in the batch has touched a state
                // property.
                stateChanged = FOLIO_STATE_PROPERTIES.contains(change.getPropertyName()) || stateChanged;

                //in the javascript the isThirdPartyEntitled and price fields depends on isFree and entitlement type
                //so if  one of them charge we send both the values to update javascript folioObject
                if("entitlementType".equals(change.getPropertyName())){
                    // Passing null as the new value makes getFolioJsonValue read the current value
                    // from the folio.
                    updateJson.put("isThirdPartyEntitled",getFolioJsonValue(folio,"isThirdPartyEntitled",null));
                }

                if ("isFree".equals(change.getPropertyName())) {
                    updateJson.put("price",getFolioJsonValue(folio, "price", null));
                    updateJson.put("entitlementType",getFolioJsonValue(folio, "entitlementType", null));
                }

            }

            if(stateChanged){
                // getFolioState returns null while an archive is running, and JSONObject.put with
                // a null value removes the key, so no state is sent in that case.
                updateJson.put("state", getFolioState(folio));
            }

            // An empty change list leaves folio null, and a batch with no mappable values leaves
            // the update empty; neither sends anything.
            if(folio != null && updateJson.length() > 0) {

                sendFolioUpdate(updateJson, folio);

            }

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Receives the operations that were added or removed. An empty list is ignored, and only the
     * first operation's owner is checked, so updates happen only when that owner is a Folio.
     */
    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        if(operations.size() > 0) {

            OperationOwner owner = operations.get(0).getOwner();

            if (owner instanceof Folio) {

                Folio folio = (Folio) owner;

                //currentTransactions
                JSONArray currentTransactions = new JSONArray();
                // The array is rebuilt from the folio's current operation keys, not from the list
                // passed in, so it reflects the collection after the add or remove.
                for (String key : folio.getCurrentOperations().keySet()) {
                    currentTransactions.put(key);
                }

                JSONObject updateJson = new JSONObject();

                try {
                    updateJson.put("currentTransactions", currentTransactions);

                    // Only "currentTransactions" is sent here; state changes arrive separately
                    // through the folio's change signal.
                    sendFolioUpdate(updateJson, folio);

                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    /**
     * A null folio is ignored. One handler serves both the add and remove signals, because either
     * way the whole transaction list is resent.
     */
    protected void addFolioSignals(Folio folio) {
        if(folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }


    /**
     * Removal needs the same handler instances that were added; if init ran again in between, the
     * old handlers would stay attached.
     */
    protected void removeFolioSignals(Folio folio) {
        if(folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Subclasses deliver the partial update for the given folio to javascript.
     */
    protected abstract void sendFolioUpdate(JSONObject updateJson, Folio folio)throws JSONException;

    /**
     * Walks every map entry with no new value, so each value is read from the folio. Entries whose
     * value is null are left out of the snapshot, because JSONObject.put with null removes the
     * key.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {

        JSONObject folioJson = new JSONObject();

        folioJson.put("type", "Folio");

        for(Map.Entry<String, String> nameMap : FOLIO_PROP_NAME_MAP.entrySet()) {

            Object propertyValue = getFolioJsonValue(folio, nameMap.getKey(), null);

            folioJson.put(nameMap.getValue(), propertyValue);
        }

        return folioJson;
    }

    protected String getFolioBroker(Folio folio){
        // Free folios report "noChargeStore" and all others "appleStore".
        return folio.isFree() ? "noChargeStore" : "appleStore";
    }

    /**
     * The running operation is checked first: a download gives 201 and a purchase gives 101 even
     * if the folio is installed, while other operation types fall through to the flag checks. With
     * no such operation the order is installed 1000, then canDownload 200, then canPurchase 100,
     * else 50. For example, not installed but downloadable gives 200. The result is an Integer so
     * that null can be returned.
     */
    protected  Integer getFolioState(Folio folio){
        int state = States.Unknown.id;

        Operation currentOperation = folio.getCurrentStateChangingOperation();
        if(currentOperation != null){

            if (currentOperation instanceof BaseFolioDownload)
            {
                //this is non official state, this is a valid state only when
                // some of this javascript library attributes are changing and
                //some js controls need to know what is this change
                state= States.Downloading.id;
            }
            else if(currentOperation instanceof FolioPurchase)
            {
                state= States.Purchasing.id;
            }
            else if(currentOperation instanceof FolioArchive)
            {
                // null is returned while archiving; callers then leave state out of the JSON.
                return null;
            }
        }

        if(state == States.Unknown.id)
        {
            if (folio.isInstalled()){
                state= States.Installed.id;
            }
            else if (folio.canDownload()){
                state = States.Available.id;
            }
            else if (folio.canPurchase()){
                state = States.Purchasable.id;
            }
            else {
                state = States.Uninstalled.id;
            }
        }
        return state;

    }

    /**
     * Maps the folio's entitlement string to an id sent to javascript. A null or empty string
     * falls back to isFree: free gives 1 and otherwise 0. A non-empty string that does not match
     * any case also gives 0.
     */
    protected  int getFolioEntitlementType(Folio folio){
        String entitlementType = folio.getEntitlementType();

        if (!Strings.isNullOrEmpty(entitlementType))
        {
            if (entitlementType.equals("free")) {
                return LibraryCommonEntitlementTypes.Free.id;
            }
            else if (entitlementType.equals("receipt")) {
                return LibraryCommonEntitlementTypes.Receipt.id;

            } else if (entitlementType.equals("subscription")) {
                return LibraryCommonEntitlementTypes.Subscription.id;

            } else if (entitlementType.equals("integrator")) {
                return LibraryCommonEntitlementTypes.Integrator.id;
            }

            else if (entitlementType.equals("promotion")) {
                return LibraryCommonEntitlementTypes.Promotion.id;
            }

            else {
                return LibraryCommonEntitlementTypes.Unknown.id;
            }
        }
        else if (folio.isFree()) {
            return LibraryCommonEntitlementTypes.Free.id;
        }
        else {
            return LibraryCommonEntitlementTypes.Unknown.id;
        }
    }

    /**
     * Free folios show the localized "free" string resource instead of their stored price.
     */
    protected  String getFolioPrice(Folio folio){
        String price;

        if (folio.isFree()){
             price = MainApplication.getAppContext().getResources().getString(R.string.free);
        }
        else {
             price = folio.getPrice();
        }

        return price;
    }

    /**
     * Returns the javascript value for one native property. For plain properties a non-null
     * newValue is used as is, and otherwise the folio getter supplies it. Derived properties
     * always read the folio. Names with no branch return null, which callers treat as nothing to
     * send.
     */
    protected  Object getFolioJsonValue(Folio folio, String nativePropertyName, Object newValue){
        Object foliojsValue= null;

        if (nativePropertyName.equals("id")){
            foliojsValue = newValue!=null ?  newValue : folio.getId();
        }
        else if(nativePropertyName.equals("downloadSize")){
            foliojsValue = newValue!=null ?  newValue : folio.getDownloadSize();
        }
        else if(nativePropertyName.equals("magazineTitle")){
            foliojsValue = newValue!=null ?  newValue : folio.getMagazineTitle();
        }
        else if(nativePropertyName.equals("canDownload")){
            foliojsValue = newValue!=null ?  newValue : folio.canDownload();
        }
        else if(nativePropertyName.equals("isViewable")){
            foliojsValue = newValue!=null ?  newValue : folio.isViewable();
        }
        else if(nativePropertyName.equals("canArchive")){
            foliojsValue = newValue!=null ?  newValue : folio.canArchive();
        }
        else if(nativePropertyName.equals("canUpdate")){
            foliojsValue = newValue!=null ?  newValue : folio.canUpdate();
        }
        else if(nativePropertyName.equals("canPurchase")){
            foliojsValue = newValue!=null ?  newValue : folio.canPurchase();
        }
        else if(nativePropertyName.equals("productId")){
            foliojsValue = newValue!=null ?  newValue : folio.getProductId();
        }
        else if(nativePropertyName.equals("folioNumber")){
            foliojsValue = newValue!=null ?  newValue : folio.getFolioNumber();
        }
        else if(nativePropertyName.equals("date")){

            // The instanceof test already excludes null; a non-Date new value falls back to the
            // folio's date. Dates are sent as epoch milliseconds.
            if(newValue != null && newValue instanceof  Date){
                foliojsValue = ((Date) newValue).getTime();
            }
            else {
                foliojsValue = folio.getDate() != null ? folio.getDate().getTime() : null ;
            }
        }
        else if(nativePropertyName.equals("description")){
            foliojsValue = newValue!=null ?  newValue : folio.getDescription();
        }
        else if(nativePropertyName.equals("filter")){
            foliojsValue = newValue!=null ?  newValue : folio.getFilter();
        }
        else if(nativePropertyName.equals("targetDimensions")){
            // The nested ternary uses newValue first, otherwise the folio's dimensions as a
            // string, or null when the folio has none.
            foliojsValue = newValue!=null ?  newValue : folio.getTargetDimensions()==null? null : folio.getTargetDimensions().toString();
        }
        else if(nativePropertyName.equals("isCompatible")){
            foliojsValue = newValue!=null ?  newValue : folio.isCompatible();
        }
        else if (nativePropertyName.equals("hasSections")){
            // Always false regardless of the folio.
            foliojsValue = false;
        }
        else if (nativePropertyName.equals("isFree")){
            foliojsValue = getFolioBroker(folio);
        }
        else if (nativePropertyName.equals("price")){
            foliojsValue = getFolioPrice(folio);
        }
        else if (nativePropertyName.equals("entitlementType")){
            foliojsValue = getFolioEntitlementType(folio);
        }
        else if (nativePropertyName.equals("state")){
            foliojsValue = getFolioState(folio);
        }
        else if (nativePropertyName.equals("currentTransactions")){

            JSONArray currentTransactions = new JSONArray();
            for (String key : folio.getCurrentOperations().keySet()) {
                currentTransactions.put(key);
            }

            foliojsValue = currentTransactions;
        }
        else if (nativePropertyName.equals("isThirdPartyEntitled")){
            // true only when the entitlement string is exactly "integrator"; a null entitlement
            // gives false.
            foliojsValue = "integrator".equals(folio.getEntitlementType());
        }
        else if (nativePropertyName.equals("storeDescription")){
            foliojsValue = newValue!=null ?  newValue : folio.getStoreDescription();
        }

        return foliojsValue;

    }

    private enum States{
        Installed(1000), //note: javascript on update state event from folio it requires this property for changing the control states
        /**
         * These ids are the numeric states javascript receives in the "state" field.
         */
        Downloading(201),
        Available(200),
        Purchasing(101),
        Purchasable(100),
        Uninstalled(50),
        Unknown(0);

        public final int id;

        States(int id)
        {
            this.id = id;
        }
    }

    private enum LibraryCommonEntitlementTypes{
        /**
         * These ids are the values sent in the "entitlementType" field; 0 covers both missing and
         * unrecognized entitlement strings.
         */
        Unknown(0),
        Free(1),
        Receipt(2),
        Subscription(3),
        Integrator(4),
        Promotion(5);

        public final int id;

        LibraryCommonEntitlementTypes(int id)
        {
            this.id = id;
        }

    }
}
