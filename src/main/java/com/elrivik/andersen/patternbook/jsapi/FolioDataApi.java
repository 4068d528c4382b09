/*
 * Answers javascript requests on the "folioDataService" bridge about the folio that FolioViewModel
 * currently shows. getInitJson includes an article count. call dispatches on "method" to the
 * article count, metadata for an article at a relative index, or the current reading position.
 * Each reply is wrapped as an "update" object carrying "status" and the caller's "callbackId".
 * Failures report status 0 with an error code and message.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge that represents the javascript object 'folioDataService'.
 *
 * Exposes general Folio and Article data to javascript.
 *
 */

@Singleton
public class FolioDataApi extends JsApiService {

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson()
    {

        JSONObject initJson = null;

        try {

            initJson = new JSONObject();
            JSONObject updateJson = new JSONObject();

            initJson.put("path", getName());

            Folio folio = _folioViewModel.getCurrentFolio();
            if(folio != null) {
                // Both totals are the size of the full article list; sections are not counted
                // separately, so the two values are always equal.
                updateJson.put("totalArticlesInFolio", folio.getArticles().size());
                updateJson.put("totalArticlesInSection", folio.getArticles().size());
            }

            // Without a current folio the init JSON still carries an empty "update" object.
            initJson.put("update", updateJson);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {

        try {

            String method = action.data.getString("method");
            // optInt yields 0 when callbackId is missing, so replies are then addressed to
            // callback 0.
            int callbackId = action.data.optInt("callbackId");
            Folio folio = _folioViewModel.getCurrentFolio();

            // With no current folio the request gets no reply at all, not even an error.
            if(folio != null) {

                if (method.equals("getTotalArticlesInSection")) {

                    JSONObject updateJson = new JSONObject();
                    updateJson.put("totalArticlesInSection", folio.getArticles().size());

                    sendSuccessUpdate(updateJson, callbackId);

                } else if (method.equals("getArticleMetaData")) {

                    // A missing relativeIndex defaults to 0, which asks for the current article.
                    int index = action.data.optInt("relativeIndex");

                    sendArticleMetadata(folio, index, callbackId);

                } else if (method.equals("getArticlePosition")) {

                    sendCurrentArticlePosition(folio, callbackId);

                } else {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
                }
            }

        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }

    }

    private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException {
        JSONObject meta = new JSONObject();

        int currentPosition = folio.getScrollPosition().getFocusIndex();

        Article currentArticle = folio.getArticles().get(currentPosition);

        meta.put("currentIndexInFolio", currentPosition);
        // The section index is the same as the folio index, matching the article counts reported
        // above.
        meta.put("currentIndexInSection", currentPosition);
        // The page number is the focused index inside the current article's own scroll position.
        meta.put("currentPageNumber", currentArticle.getScrollPosition().getFocusIndex());
        meta.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(currentArticle));

        sendSuccessUpdate(meta, callbackId);

    }

    /**
     * Sends metadata for the article at the specified relativeIndex.
     *
     * @param folio
     * @param relativeIndex
     * @param callbackId
     */
    private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException {

        int currentPosition = folio.getScrollPosition().getFocusIndex();
        int requestedIndexPosition = -1;

        // Right binding reverses reading direction. With current position 5 and relativeIndex 1,
        // left binding asks for article 6 and right binding for article 4.
        if(folio.isRightBinding())
            requestedIndexPosition = currentPosition - relativeIndex;
        else
            requestedIndexPosition = currentPosition + relativeIndex;

        // Indexes outside the article list are answered with NO_VALID_DATA rather than thrown.
        if(requestedIndexPosition >= 0 && requestedIndexPosition < folio.getArticles().size()) {

            Article requestedArticle = folio.getArticles().get(requestedIndexPosition);

            // Metadata is only read from articles whose manifest has loaded; others get
            // ARTICLE_NOT_DOWNLOADED.
            if(requestedArticle.isArticleManifestLoaded())
            {
                JSONObject meta = new JSONObject();

                meta.put("title", requestedArticle.getTitle());
                meta.put("description", requestedArticle.getDescription());
                meta.put("author", requestedArticle.getAuthor());
                meta.put("kicker", requestedArticle.getKicker());
                meta.put("articleTOCPreviewURL", requestedArticle.getTocThumbnail());
                meta.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(requestedArticle) == LayoutType.HORIZONTAL);
                meta.put("hasFreePreview", false);

                sendSuccessUpdate(meta, callbackId);
            }
            else
            {
                sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }

        } else {
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        }
    }

    private void sendSuccessUpdate(JSONObject dataJson, int callbackId) throws JSONException {
        JSONObject successCallback = new JSONObject();

        // These keys are added to the caller's object itself, so an existing status or callbackId
        // in it is overwritten.
        dataJson.put("status", 1);
        dataJson.put("callbackId", callbackId);

        successCallback.put("update", dataJson);

        sendUpdate(successCallback);
    }

    private void sendErrorUpdate(int callbackId, FolioDataError error) throws JSONException {

        JSONObject successCallback = new JSONObject();
        JSONObject innerObject = new JSONObject();

        innerObject.put("status", 0);
        innerObject.put("callbackId", callbackId);
        // The code is the enum ordinal, so NO_VALID_DATA is 0 and ARTICLE_NOT_DOWNLOADED is 1;
        // reordering the constants changes the codes javascript sees.
        innerObject.put("errorCode", error.ordinal());
        innerObject.put("errorMessage", error.toString());

        successCallback.put("update", innerObject);

        sendUpdate(successCallback);
    }


    private enum FolioDataError {
        NO_VALID_DATA ("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED ("Requested Article is not downloaded");

        String _errorMessage;

        FolioDataError(String errorMessage)
        {
            _errorMessage = errorMessage;
        }

        /**
         * Returns the readable message rather than the constant name, which is what
         * sendErrorUpdate sends as "errorMessage".
         */
        @Override
        public String toString()
        {
            return _errorMessage;
        }

    }
}
