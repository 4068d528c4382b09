/*
 * Content view that also exposes its overlay model and the article it belongs to.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.model.Article;

public interface IOverlayView extends IContent
{
	Overlay getData();
	Article getArticle();
}
