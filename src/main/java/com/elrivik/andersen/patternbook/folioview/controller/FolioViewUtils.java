/*
 * Works out which orientation-specific data of a folio or article applies right now. Each article
 * query goes through getCurrentFolioOrientation, which fixes the orientation from the folio's
 * supported orientations. It asks the shared static DeviceUtils only when both orientations are
 * allowed. The helpers then pick the portrait or landscape variant of tiles, page count, layout
 * policy, smooth scrolling, dimensions or overlay bounds. The device utility is filled by static
 * injection, so it must be set before a folio supporting both orientations is queried.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import android.graphics.Rect;

import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.HtmlAsset;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {
	
	//==============================================================================================
	// Constructor
	//==============================================================================================
	
	@Inject
	public FolioViewUtils()
	{
	}

	//==============================================================================================
	// Orientation
	//==============================================================================================
	
	public Orientation getCurrentFolioOrientation(Folio folio)
	{
		// Portrait is the default, so any supported-orientations value other than BOTH or
		// LANDSCAPE_ONLY gives portrait without consulting the device.
		Orientation ret = Orientation.PORTRAIT;
		
		if (folio.getSupportedOrientations() == SupportedOrientations.BOTH)
		{
			ret = _deviceUtils.getCurrentOrientation();
		}
		else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY)
		{
			ret = Orientation.LANDSCAPE;
		}
		
		return ret;
		
	}
	
	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation)
	{
		return (orientation == Orientation.PORTRAIT) ? overlay.portraitBounds : overlay.landscapeBounds;
	}
	
	/**
	 * An article takes its folio's orientation, so overlays on every article of one folio pick the
	 * same bounds set.
	 */
	public Rect getCurrentOverlayBounds(Overlay overlay,
			Article currentArticle) {
		return getCurrentOverlayBounds(overlay, getArticleOrientation(currentArticle));
	}

	public Orientation getArticleOrientation(Article article)
	{
		return getCurrentFolioOrientation(article.getFolio());
	}
	
	public boolean articleIsPortrait(Article article)
	{
		return (getArticleOrientation(article) == Orientation.PORTRAIT);
	}
	
	public Dimension getCurrentFolioDimensions(final Folio folio)
	{
		Dimension ret;
		TargetDimension target = folio.getTargetDimensions();
		Orientation orientation = getCurrentFolioOrientation(folio);

		// Portrait puts the narrow side first. For example, a target of 768 narrow and 1024 wide
		// gives (768, 1024) in portrait and (1024, 768) in landscape; the article version below
		// follows the same rule.
		if (orientation == Orientation.PORTRAIT)
		{
			ret = new Dimension(target.narrowDimension, target.wideDimension);
		}
		else
		{
			ret = new Dimension(target.wideDimension, target.narrowDimension);
		}
		
	    return ret;
	}
	
	//==============================================================================================
	// Paginated Articles
	//==============================================================================================

	public List<Tile> getCurrentArticleTiles(Article article)
	{
		return articleIsPortrait(article) ? article.getPortraitTiles() : article.getLandscapeTiles();
	}
	
	public int getCurrentArticleNumberOfPages(Article article)
	{
		// A stored count of -1 falls back to the size of the matching tile list. If that list is
		// null the result stays -1, not 0, so callers can still receive -1.
		int ret = 0;
		
		if (articleIsPortrait(article))
		{
			ret = article.getPortraitPages();
			// -1 means the page count is unknown; fall back to the tile count
			if (ret == -1)
			{
				List<Tile> tiles = article.getPortraitTiles();
				if (tiles != null)
				{
					ret = tiles.size();
				}
			}
		}
		else
		{
			ret = article.getLandscapePages();
			if (ret == -1)
			{
				List<Tile> tiles = article.getLandscapeTiles();
				if (tiles != null)
				{
					ret = tiles.size();
				}
			}
		}
		
		return ret;
	}
	
	public LayoutType getCurrentArticleLayoutPolicy(Article article)
	{
		return articleIsPortrait(article) ? article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy();
	}
	
	public boolean isCurrentArticleSmoothscrolling(Article article)
	{
		return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
	}
	
	public Dimension getCurrentArticleDimensions(Article article)
	{
		Dimension ret = null;
		TargetDimension target = article.getTargetDimensions();
		
		if (articleIsPortrait(article))
		{
			ret = new Dimension(target.narrowDimension, target.wideDimension);
		}
		else
		{
			ret = new Dimension(target.wideDimension, target.narrowDimension);
		}
		
	    return ret;
	}
	
	public boolean isCurrentArticleHTML(final Article article)
	{
		// Returns true as soon as any tile of the current orientation holds an HtmlAsset. A null
		// or empty tile list gives false.
		List<Tile> tiles = getCurrentArticleTiles(article);
		
		if (tiles != null)
		{
			for (final Tile tile : tiles)
			{
				if (tile.content instanceof HtmlAsset)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Being static, this field is filled by static injection rather than by the constructor and is
	 * shared by all instances. It stays null until that injection has run.
	 */
	@Inject static DeviceUtils _deviceUtils;

}
