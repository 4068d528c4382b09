/*
 * Turns folio.xml streams into model objects. A top-level folio XML becomes a Folio, and an
 * article XML becomes an ArticleDescriptor whose tiles carry their overlays. The article path
 * parses into a ContentStack, then replaces legacy slideshow and container overlays with
 * multi-state, scrollable-frame, button and image overlays. It precomputes scroll bounds and chunk
 * grids, remaps overlay coordinates for horizontal stacks, and finally lays out tiles and hands
 * each tile the overlays that overlap it. Order matters: conversion and remapping must finish
 * before tiles are built, because tiles pick up overlays by comparing bounds.
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.ButtonOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ChangeStateOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.HtmlAsset;
import com.elrivik.andersen.patternbook.foliomodel.ImageOverlay;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.MatchOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.MultiStateOverlay;
import com.elrivik.andersen.patternbook.foliomodel.NextStateOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.OverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.OverlayActionGroup;
import com.elrivik.andersen.patternbook.foliomodel.OverlayEvent;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.PlaySlideshowOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.RasterAsset;
import com.elrivik.andersen.patternbook.foliomodel.ResetOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.ScrollableFrameOverlay;
import com.elrivik.andersen.patternbook.foliomodel.SleepOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.utils.ModificationKey;
import com.elrivik.andersen.patternbook.utils.UriUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance serves every caller. The conversion methods keep their working data in local
 * variables and in the objects passed to them, so the only instance state is the injected
 * collaborators.
 */
@Singleton
public class FolioXmlReader {

	/**
	 * Used only when no existing folio is passed in, to build a fresh Folio from the parsed
	 * descriptor.
	 */
	@Inject	FolioFactory _folioFactory;
    @Inject PersistenceManager _persistenceManager;

	@Inject
	public FolioXmlReader() {
	}
	
	/**
	 * Parses the XML, fills in article roots from the directory layout, then either updates
	 * existingFolio in place and returns that same object, or builds a new Folio. The stream is
	 * closed in every case, including failure, so callers must not reuse it. A
	 * FolioReaderException passes through after logging. Any other exception, such as a parser or
	 * I/O error, is logged and wrapped, so callers only need to catch one type.
	 */
	public Folio readTopLevelFolioXml(ModificationKey mk,
									  InputStream folioXml,
									  Uri folioXmlUri,
									  Folio existingFolio) throws FolioReaderException {
		try {
			// 1) parse the XML to the internal folio doc model
			FolioDescriptor fdesc = FolioXmlSaxParser.parseFolioXmlToInternalModel(folioXml, folioXmlUri);

			// 1.1) fill in other fields from other sources (i.e. the dir structure at the uri)
			postProcessFolioDescriptorFromTopLevelFolioXml(fdesc, folioXmlUri);
			
			// 2) build a Folio object and update it if there is an existing folio
			return convertFolioDescriptorToFolio(mk, fdesc, existingFolio);
		} catch (FolioReaderException e) {
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Failed to read folio! Root URI: %s",
					 null == folioXmlUri ? "<unknown>" : folioXmlUri);
			throw e;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Failed to read folio! Root URI: %s",
					 null == folioXmlUri ? "<unknown>" : folioXmlUri);
			throw new FolioReaderException(e);
		} finally {
			if (null != folioXml) {
				// Errors from closing are swallowed so they never replace the result or an
				// exception already in flight.
				try { folioXml.close(); } catch (Exception ignored) {}		// do what you can, and be graceful
			}
		}
	}
	
	/**
	 * Always builds a new Folio, since neither an existing folio nor a modification key is passed.
	 */
	public Folio readTopLevelFolioXml(InputStream folioXml,
									  Uri folioXmlUri
	) throws FolioReaderException {
		return readTopLevelFolioXml(null, folioXml, folioXmlUri, null);
	}
	
	/**
	 * Error handling and stream closing follow the top-level reader. When existingArticle is
	 * given, it is filled in and returned rather than copied. isRightBound only has an effect for
	 * horizontal layouts, where the tile order is reversed.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream folioXml,
												 Uri folioXmlUri,
												 ArticleDescriptor existingArticle,
												 boolean isRightBound) throws FolioReaderException {
		try {
			// 1) parse the XML to the internal folio doc model
			ContentStack constack = FolioXmlSaxParser.parseArticleFolioXmlToInternalModel(folioXml, folioXmlUri);

			// 2) pre-process the parsed ContentStack to work around peculiarities of the folio.xml spec
			constack = postProcessContentStack(constack);

			// 3) build an ArticleDescriptor
			ArticleDescriptor adesc = convertContentStackToArticle(constack, existingArticle, isRightBound);

			// 4) post-process ArticleDescriptor
			adesc = postProcessArticle(adesc);
			
			return adesc;
		} catch (FolioReaderException e) {
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Failed to read article folio! Root URI: %s",
					 null == folioXmlUri ? "<unknown>" : folioXmlUri);
			throw e;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Failed to read article folio! Root URI: %s",
					 null == folioXmlUri ? "<unknown>" : folioXmlUri);
			throw new FolioReaderException(e);
		} finally {
			if (null != folioXml) {
				try { folioXml.close(); } catch (Exception ignored) {}		// do what you can, and be graceful
			}
		}
	}

	/**
	 * Convenience method for calling {@link #readArticleFolioXml(java.io.InputStream, android.net.Uri, ArticleDescriptor, boolean)}
	 * passing the URI built from the file parameter.
	 *
	 * @param file File created from the folio.xml file
	 * @return an {@link ArticleDescriptor}
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream folioXml, File file, boolean isRightBound) throws FolioReaderException {
		return readArticleFolioXml(folioXml, Uri.fromFile(file), null, isRightBound);
	}

	/**
	 * With an existing folio, the same object is mutated and returned, so anyone already holding
	 * it sees the update. The modification key is only handed to updateWith and plays no part when
	 * a new folio is built.
	 */
	private Folio convertFolioDescriptorToFolio(ModificationKey mk, FolioDescriptor fd, Folio existingFolio) {
		Folio ret;
		
		if (null != existingFolio) {
			// update existing folio as necessary w/the data from the FolioDescriptor...
			existingFolio.updateWith(mk, fd);
			ret = existingFolio;
		} else {
			// build a new, standalone folio from the descriptor data
			ret = _folioFactory.createFolio(fd);
		}

		return ret;
	}

	private ContentStack postProcessContentStack(ContentStack constack) throws FolioReaderException {
		// Conversion comes first so that the overlays it produces, such as multi-state overlays
		// and slideshow buttons, also get their coordinates remapped below.
		convertObsoleteOverlaysInContentStack(constack); // replace <Slideshow> and <OverlayContainer> with updated analogues
		if (constack.layout == LayoutType.HORIZONTAL) {
			convertVerticalCoordinatesForHorizontalContentStack(constack);
		}
		return constack;
	}

	/**
	 * For a horizontal contentstack, the overlay coordinates are read as if the pages were stacked vertically.
	 * The page row is derived from the vertical midpoint of the bounds; the bounds are then moved up by that many
	 * page heights and right by that many page widths.
	 */
	private void convertVerticalCoordinatesForHorizontalContentStack(ContentStack constack) {
		// Both checks guard the division by page height in the helper below; with both dimensions
		// at least 1, neither tile height can be zero.
		if (constack.layout != LayoutType.HORIZONTAL)
			throw new IllegalArgumentException("Expected a horizontal ContentStack");

		if (constack.targetDimensions == null || constack.targetDimensions.narrowDimension < 1 || constack.targetDimensions.wideDimension < 1)
			throw new IllegalArgumentException("Invalid target dimensions");

		// first adjust portrait overlay bounds in place
		// the height and width for the bounds modifier are as if orientation is portrait
		final Dimension portraitTileDimensions = new Dimension(constack.targetDimensions.narrowDimension, constack.targetDimensions.wideDimension);
		// Only portrait bounds of portrait overlays and landscape bounds of landscape overlays are
		// rewritten. The other orientation's bounds on each overlay are left as they were.
		if (constack.portraitOverlays != null) {
			for (Overlay o : constack.portraitOverlays)
				o.portraitBounds = getHorizontalOverlayBoundsFromVertical(o.portraitBounds, portraitTileDimensions);
		}

		// now do the same for landscape overlay bounds
		// the tile dimensions here are as if orientation is landscape (reversed)
		final Dimension landscapeTileDimensions = new Dimension(constack.targetDimensions.wideDimension, constack.targetDimensions.narrowDimension);
		if (constack.landscapeOverlays != null) {
			for (Overlay o : constack.landscapeOverlays)
				o.landscapeBounds = getHorizontalOverlayBoundsFromVertical(o.landscapeBounds, landscapeTileDimensions);
		}
	}

	/**
	 * Example with page width 768 and height 1024: bounds (10,1100)-(210,1300) have a vertical
	 * midpoint of 1200, so the row is 1200/1024 = 1. The result is (778,76)-(978,276), and the
	 * 200x200 size is kept. Integer division picks the row from the midpoint, so an overlay
	 * straddling a page edge is placed on the page that holds its centre.
	 */
	private Rect getHorizontalOverlayBoundsFromVertical(Rect originalRect, Dimension dimensions) {
		final int width = originalRect.width();
		final int height = originalRect.height();
		final int rowNumber = (originalRect.top+originalRect.bottom)/2/dimensions.height;
		final int left = originalRect.left + (rowNumber*dimensions.width);
		final int top = originalRect.top - (rowNumber*dimensions.height);
		return new Rect(left, top, left+width, top+height);
	}

	/**
	 * A passed-in descriptor is reused and overwritten field by field, and its id is replaced by
	 * the content id. Lists and other referenced values are assigned by reference, not copied, so
	 * the descriptor shares them with the ContentStack.
	 */
	private ArticleDescriptor convertContentStackToArticle(ContentStack src, ArticleDescriptor other, boolean isRightBound) throws FolioReaderException {
		ArticleDescriptor ret;
		if (other != null) {
			ret = other;
			ret.id = src.contentId;
		} else {
			ret = new ArticleDescriptor();
			ret.id = src.contentId;
		}

		ret.formatVersion = src.formatVersion;
		ret.targetViewerVersion = src.targetViewerVersion;
		ret.orientations = src.orientation;

		// By the time this throws, the version, viewer version and orientation fields have already
		// been written into a reused descriptor.
		if (null == src.targetDimensions) {
			throw new FolioReaderException("Missing targetDimensions");
		}

		ret.targetDimensions = src.targetDimensions;

		// BOTH turns on smooth scrolling in both orientations. Each single-orientation value turns
		// on only its own, and any other value turns on neither.
		ret.isLandscapeSmoothscrolling = src.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY || src.smoothScrolling == SupportedOrientations.BOTH;
		ret.landscapeLayoutPolicy = src.layout;
		// Both orientations use the same layout policy. Landscape tiles match overlays by their
		// landscape bounds, and portrait tiles by their portrait bounds.
		ret.landscapeTiles = buildTileList(true, src.layout, src.landscapeAssets, src.landscapeOverlays, isRightBound);
		ret.isPortraitSmoothscrolling = src.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY || src.smoothScrolling == SupportedOrientations.BOTH;
		ret.portraitLayoutPolicy = src.layout;
		ret.portraitTiles = buildTileList(false, src.layout, src.portraitAssets, src.portraitOverlays, isRightBound);

		// The toc value is kept in its string form, or as null when the stack has none.
		ret.tocThumbnail = null != src.toc ? src.toc.toString() : null;
		ret.lastUpdated = src.lastUpdated;
		ret.alwaysDisplayOverlays = src.alwaysDisplayOverlays;
		ret.enableZooming = src.enableZooming;
		ret.title = src.title;
		ret.description = src.description;
		ret.author = src.author;
		ret.kicker = src.kicker;
		ret.tags = src.tags;
		ret.intents = src.intents;
		ret.hasPhoto = src.hasPhoto;
		ret.hasVideo = src.hasVideo;
		ret.hasAudio = src.hasAudio;
		ret.hasSlideshow = src.hasSlideshow;
		ret.isAdvertisement = src.isAdvertisement;
		ret.hideFromToc = src.hideFromToc;
		ret.otherMetadata = src.otherMetadata;
		ret.section = src.section;
		ret.isTrustedContent = src.isTrustedContent;

		return ret;
	}
	
	// Note: This returns null if there are no assets.
	private List<Tile> buildTileList(boolean isLandscape,
									 LayoutType layout,
									 List<ContentStackAsset> assets,
									 List<Overlay> overlays,
									 boolean isRightBound) throws FolioReaderException {
		// Null assets give a null result, not an empty list; an empty assets list gives an empty
		// list.
		List<Tile> ret = null;

		if (null != assets) {
			ret = new ArrayList<Tile>();
			
			// Tile ids are the asset positions 0, 1, 2 and so on. They stay with their tiles even
			// when right binding later reorders the list.
			int tileId = 0;
			int x = 0, y = 0;
			for (ContentStackAsset a : assets) {
				Asset assetContent = createAssetFromAssetRendition(a.content);
				Asset scrubberContent = null != a.scrubber ? createAssetFromAssetRendition(a.scrubber) : null;
				Asset thumbContent = null != a.thumbnail ? createAssetFromAssetRendition(a.thumbnail) : null;
				Rect tileBounds = null;
				
				// Tiles advance along x for horizontal layouts and along y for vertical ones.
				Dimension size = a.content.size;
				// Example, horizontal layout: two 768x1024 assets get bounds (0,0,768,1024) and
				// (768,0,1536,1024); in a vertical layout they would sit at y 0 and y 1024. An
				// asset without a size gets null bounds, does not advance the origin, and receives
				// no overlays.
				if (null != size) {
					tileBounds = new Rect(x, y, x+size.width, y+size.height);
					if (layout == LayoutType.HORIZONTAL) {
						x += size.width;
					} else {
						y += size.height;
					}
				}
				
				Tile t = new Tile(tileId, assetContent, tileBounds, thumbContent, scrubberContent);

				if (null != overlays && null != tileBounds) {
					for (Overlay o : overlays) {
						final Rect overlayBounds = isLandscape ? o.landscapeBounds : o.portraitBounds;
						// An overlay is attached to every tile it overlaps, so one spanning a page
						// break appears on both tiles. Rect.intersects needs a positive-area
						// overlap, so an overlay that only touches a tile's edge is not attached.
						if (null != overlayBounds && Rect.intersects(overlayBounds, t.bounds)) {
							t.overlays.add(o);
						}
					}
				}
				
				ret.add(t);
				++tileId;
			}

			// Right binding applies only to horizontal layouts; vertical stacks keep their reading
			// order.
			if (isRightBound && layout == LayoutType.HORIZONTAL)
				relayoutTilesToRightBinding(ret, isLandscape);
		}

		return ret;
	}

	/**
	 * Reverses the tiles and repacks them from x = 0 so the last page comes first, moving each
	 * tile's overlays along with it. Example with two 768-wide tiles A (0-768) and B (768-1536): B
	 * moves to 0-768, and an overlay at left 800 in B moves to 800 - 768 + 0 = 32. A then moves to
	 * 768-1536. Tile tops, heights and ids do not change.
	 */
	private void relayoutTilesToRightBinding(List<Tile> tiles, final boolean isLandscape) {
		Collections.reverse(tiles);
		int x = 0;
		for (Tile t : tiles) {
			final int tileWidth = t.bounds.right - t.bounds.left;
			for (Overlay overlay : t.overlays) {
				final Rect bounds = isLandscape ? overlay.landscapeBounds : overlay.portraitBounds;
				// Each overlay's bounds object is mutated in place. It is first made relative to
				// the tile, then placed at the tile's new left edge. The second offset adds the
				// top back, so the net vertical shift is zero.
				bounds.offset(-t.bounds.left, -t.bounds.top);
				bounds.offset(x, t.bounds.top);
			}
			t.bounds.set(x, t.bounds.top, x + tileWidth, t.bounds.bottom);
            x+=tileWidth;
        }
	}

	/**
	 * A null rendition gives a null asset. PDF renditions also carry a page index, read from the
	 * source URI fragment.
	 */
	private Asset createAssetFromAssetRendition(AssetRendition a) throws FolioReaderException {
		Asset ret = null;

		if (null != a) {
			switch (a.type) {
				case HTML:
					ret = new HtmlAsset(a.source, a.size);
					break;
				case PDF:
					ret = new PdfAsset(a.source, getPageIndexFromFragment(a.source), a.size);
					break;
				case RASTER:
					ret = new RasterAsset(a.source, a.size);
					break;
				default:
					throw new FolioReaderException("Internal error: unexpected asset rendition type");
			}
		}
		
		return ret;
	}

	// Note: When there is no page fragment, a default index of 1 is assumed.
	private int getPageIndexFromFragment(Uri uri) {
		int ret = 1;		// page fragments are 1-indexed
		String fragment = uri.getFragment();
		
		if (null != fragment) {
			ret = Integer.parseInt(fragment, 10);
		}
		
		return ret;
	}

	/**
	 * Asset ids used as a button's normal or selected image are collected, so those assets serve
	 * as button skins instead of becoming slideshow states. Null and empty ids are skipped, and
	 * the set drops duplicates.
	 */
	private void determineButtonSkinIds(List<SlideshowOverlay.Button> buttons, Set<String> buttonSkinIds) {
		for (SlideshowOverlay.Button b : buttons) {
			if (null != b.defaultId && !b.defaultId.isEmpty() )
				buttonSkinIds.add(b.defaultId);
			if (null != b.selectedId && !b.selectedId.isEmpty() )
				buttonSkinIds.add(b.selectedId);
		}
	}

	/**
	 * Example: 1 gives "S1". Portrait and landscape numbering both start at 1, so the same number
	 * names the same state in both orientations.
	 */
	private final String synthesizeStateId(int stateNum) {
		return "S" + stateNum;
	}

	/**
	 * The cast truncates toward zero, so 1.5 gives 1500 and 0.0004 gives 0.
	 */
	private final int secondsToMs(float secondsDuration) {
		return (int)(1000.0F * secondsDuration);
	}

	/**
	 * Returns a new action on each call, carrying the slideshow's loop count, delay, direction and
	 * stop-at-end settings.
	 */
	private final OverlayAction createPlayAction(SlideshowOverlay srcSlideshow) {
		PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
		play.loopCount = srcSlideshow.loopCount;
		play.delayInMs = secondsToMs(srcSlideshow.autoTransitionDuration);
		play.reverseDirection = srcSlideshow.reverseImageOrder;
		play.stopAtEnd = srcSlideshow.autoPlayStopAtLast;
		play.toggle = true; // repeated triggers toggle playback
		return play;
	}

	/**
	 * Sets up the bindings of the MSO that replaces the given slideshow.
	 */
	private final void setUpMSOBindingsAndEvents(MultiStateOverlay mso, SlideshowOverlay srcSlideshow) {
		// Auto start plays the slideshow on entering the view, optionally after a delay.
		OverlayAction action = null;
		// With autoStart, entering the view plays the slideshow. A positive delay, for example 2
		// seconds, wraps the play in a sequence that first sleeps 2000 ms.
		if (srcSlideshow.autoStart) {
			OnEventOverlayBinding startOnEnterView = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
			action = createPlayAction(srcSlideshow);

			if (srcSlideshow.autoStartDelay > 0) {
				OverlayActionGroup sequence = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = secondsToMs(srcSlideshow.autoStartDelay);
				sequence.actions = new ArrayList<>();
				sequence.actions.add(sleep);
				sequence.actions.add(action);
				startOnEnterView.action = sequence;
			} else {
				startOnEnterView.action = action;
			}
			
			mso.bindings.add(startOnEnterView);
		}

		// When tapping is enabled, a click toggles playback and a double click resets the slideshow.
		if (srcSlideshow.tapEnabled) {
			OnEventOverlayBinding clickNext = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			// Reuses the auto-start play action object when there is one, but not the sleep
			// sequence, so a click plays at once with the same settings.
			clickNext.action = null != action ? action : createPlayAction(srcSlideshow);
			mso.bindings.add(clickNext);
			
			// The double-click reset is added only together with the click binding, never on its
			// own.
			OnEventOverlayBinding doubleClickReset = new OnEventOverlayBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
			doubleClickReset.action = new ResetOverlayAction();
			mso.bindings.add(doubleClickReset);
		}
	}

	/**
	 * Turns child bounds that are relative to the slideshow into content-stack coordinates.
	 * Example: a slideshow at left 100, top 200 and a child at (10,20,310,220) give
	 * (110,220,410,420).
	 */
	private Rect boundsInStackCoords(Rect srcSlideshowBounds, Rect childBounds) {
        return new Rect(
                srcSlideshowBounds.left + childBounds.left,
                srcSlideshowBounds.top + childBounds.top,
                srcSlideshowBounds.left + childBounds.right,
                srcSlideshowBounds.top + childBounds.bottom
        );
    }

	/**
	 * Appends the multi-state overlay first and its buttons after it, and the splicing code keeps
	 * that order. Each non-skin asset becomes one state showing a single full-size image, and the
	 * buttons then drive those states by the overlay's id.
	 */
	private void convertSlideshowToMSO(SlideshowOverlay srcSlideshow, List<Overlay> outOverlays) throws FolioReaderException {
		MultiStateOverlay mso = new MultiStateOverlay(srcSlideshow.id);
		// A slideshow that is not selected by default stays hidden until something triggers it.
		// swipeStop turns off wrap-around from the last state back to the first.
		mso.hiddenUntilTriggered = !srcSlideshow.defaultSelected;
		mso.circularViewEnabled = !srcSlideshow.swipeStop;
		
		// Slideshows only support horizontal swiping.
		mso.swipeBehavior = srcSlideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
		
		// Example: a crossFadeImageDelay of 0.5 gives a 500 ms transition. Without cross-fading,
		// state changes are instant.
		if (srcSlideshow.crossFadeImages) {
			mso.stateTransitionDuration = secondsToMs(srcSlideshow.crossFadeImageDelay);
		} else {
			mso.stateTransitionDuration = 0;
		}

        // configure behavior in response to user input
		setUpMSOBindingsAndEvents(mso, srcSlideshow);
		// The overlay is added to the list before its states are filled in; because the list holds
		// the same object, the later changes still show there.
		outOverlays.add(mso);

        // add children & set up state
        //
        // 1) determine skin ids
        // 2) for each member of an assets list that is not a skin id, create a state with an ImageOverlay child
        // 3) create the buttons, assigning their assets and mapping their target image ids to state ids

		// 1) determine skin ids
		Set<String> buttonSkinIds = new HashSet<String>();
		if (null != srcSlideshow.portraitLayout) {
			// The overlay's bounds are the layout's display area, moved into stack coordinates.
			// Image children are later sized to these bounds.
			mso.portraitBounds = boundsInStackCoords(srcSlideshow.portraitBounds, srcSlideshow.portraitLayout.displayBounds);
			if (null != srcSlideshow.portraitLayout.buttons)
				determineButtonSkinIds(srcSlideshow.portraitLayout.buttons, buttonSkinIds);
		}
		if (null != srcSlideshow.landscapeLayout) {
			mso.landscapeBounds = boundsInStackCoords(srcSlideshow.landscapeBounds, srcSlideshow.landscapeLayout.displayBounds);
			if (null != srcSlideshow.landscapeLayout.buttons)
				determineButtonSkinIds(srcSlideshow.landscapeLayout.buttons, buttonSkinIds);
		}
		
		// 2) create states
		Map<String, String> assetIdToStateIdMap = new HashMap<String, String>();
		if (null != srcSlideshow.portraitAssets) {
			// States are numbered in the asset map's iteration order, skipping skin assets. Each
			// image is placed at (0,0) because children are positioned relative to the overlay,
			// and it takes the overlay's full width and height.
			int nextStateId = 1;
			for (String slideshowAssetId : srcSlideshow.portraitAssets.keySet()) {
				if (!buttonSkinIds.contains(slideshowAssetId)) {
					String stateId = synthesizeStateId(nextStateId++);
					assetIdToStateIdMap.put(slideshowAssetId, stateId);
					MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, mso);
					mso.states.put(stateId, state);
					
					ImageOverlay imageChild = new ImageOverlay(stateId); // arbitrary id
					imageChild.portraitBounds = new Rect(0, 0, mso.portraitBounds.width(), mso.portraitBounds.height());
					imageChild.portraitAsset = srcSlideshow.portraitAssets.get(slideshowAssetId);
					if (null == imageChild.portraitAsset)
						throw new FolioReaderException("Failed to resolve image overlay asset for slideshow state");
					state.portraitChildren.add(imageChild);
					
					// Without reverse order, the first state created stays the default. With
					// reverse order, each new state replaces it, so the last one wins.
					if (null == mso.defaultState || srcSlideshow.reverseImageOrder) {
						mso.defaultState = state;
					}
				}
			}
		}
		if (null != srcSlideshow.landscapeAssets) {
			// Numbering restarts at 1, so the nth landscape image joins the state of the nth
			// portrait image. States are paired by position, not by asset id. Landscape images
			// beyond the portrait count get new states that hold only landscape children.
			int nextStateId = 1;
			for (String slideshowAssetId : srcSlideshow.landscapeAssets.keySet()) {
				if (!buttonSkinIds.contains(slideshowAssetId)) {
					String stateId = synthesizeStateId(nextStateId++);
					assetIdToStateIdMap.put(slideshowAssetId, stateId);
					MultiStateOverlay.State state = mso.states.get(stateId);
					
					// if no such asset existed in a portrait scene,
					// we're going to have to create a new state for it...
					if (null == state) {
						assetIdToStateIdMap.put(slideshowAssetId, stateId);
						state = new MultiStateOverlay.State(stateId, mso);
						mso.states.put(stateId, state);
					}
					
					ImageOverlay imageChild = new ImageOverlay(stateId); // arbitrary id
					imageChild.landscapeBounds = new Rect(0, 0, mso.landscapeBounds.width(), mso.landscapeBounds.height());
					imageChild.landscapeAsset = srcSlideshow.landscapeAssets.get(slideshowAssetId);
					if (null == imageChild.landscapeAsset)
						throw new FolioReaderException("Failed to resolve image overlay asset for slideshow state");
					state.landscapeChildren.add(imageChild);

					// With reverse order, this can move the default to the last landscape state,
					// replacing the one chosen in the portrait pass.
					if (null == mso.defaultState || srcSlideshow.reverseImageOrder) {
						mso.defaultState = state;
					}
				}
			}
		}
		
		// 3) create buttons
		if (null != srcSlideshow.portraitLayout && null != srcSlideshow.portraitLayout.buttons) {
			// Portrait buttons are built before landscape ones. Both sets share the asset-to-state
			// map built above, and the landscape pass sees its final entries.
			createSlideshowButtons(srcSlideshow, true, assetIdToStateIdMap, mso.id, mso.stateTransitionDuration, outOverlays);
		}
		if (null != srcSlideshow.landscapeLayout && null != srcSlideshow.landscapeLayout.buttons) {
			createSlideshowButtons(srcSlideshow, false, assetIdToStateIdMap, mso.id, mso.stateTransitionDuration, outOverlays);
		}
	}
	
	/**
	 * Converts every ContainerOverlay in the list, keeping the other overlays as they are.
	 *
	 * @return a new list with the converted overlays in the original order
	 */
	private List<Overlay> convertObsoleteOverlays(ContainerOverlay container, List<Overlay> obsoleteOverlays) {
		// Nested containers are converted before their parent, because each container conversion
		// first runs its own children through this method. Other overlay types, slideshows
		// included, are passed through unchanged.
		List<Overlay> ret = new ArrayList<Overlay>(obsoleteOverlays.size());
		for (Overlay oo : obsoleteOverlays) {
			if (oo instanceof ContainerOverlay) {
				ret.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay)oo));
			} else {
				ret.add(oo); // nothing to do
			}
		}
		return ret;
	}
	
	/**
	 * Converts a ContainerOverlay into a MultiStateOverlay, a ScrollableFrameOverlay or a single child standing in for it.
	 *
	 * @param obsoleteOverlay
	 * @return an updated overlay, if necessary, or the exact same overlay if it has no children
	 */
	private Overlay convertContainerToMsoOrScrollableFrame(final ContainerOverlay obsoleteOverlay) {
		// Children are converted first, so every branch below works only with already converted
		// overlays.
		List<Overlay> newPortraitChildren = convertObsoleteOverlays(obsoleteOverlay, obsoleteOverlay.portraitChildren);
		List<Overlay> newLandscapeChildren = convertObsoleteOverlays(obsoleteOverlay, obsoleteOverlay.landscapeChildren);

		Overlay ret;
		
		if (null != obsoleteOverlay.overlayStates && !obsoleteOverlay.overlayStates.isEmpty()) {
			MultiStateOverlay mso = new MultiStateOverlay(obsoleteOverlay.id);
			mso.bindings.addAll(obsoleteOverlay.bindings);
			mso.circularViewEnabled = obsoleteOverlay.circularViewEnabled;
			mso.contentDescriptionForAutomation = obsoleteOverlay.contentDescriptionForAutomation;
			mso.hiddenUntilTriggered = obsoleteOverlay.hiddenUntilTriggered;
			mso.landscapeBounds = obsoleteOverlay.landscapeBounds;
			mso.portraitBounds = obsoleteOverlay.portraitBounds;
			mso.stateTransitionDuration = obsoleteOverlay.stateTransitionDuration;
			// When several swipe events change state, the last one in the list sets the swipe
			// behavior. Events with other handlers do not affect swiping here.
			if (null != obsoleteOverlay.overlayEvents) {
				for (OverlayEvent evt : obsoleteOverlay.overlayEvents) {
					if (evt.handler == OverlayEvent.Handler.CHANGE_STATE && evt.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
						if (evt.reverseDirection) {
							mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
						} else {
							mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
						}
					} else if (evt.handler == OverlayEvent.Handler.CHANGE_STATE && evt.type == OverlayEvent.Type.VERTICAL_SWIPE) {
						if (evt.reverseDirection) {
							mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
						} else {
							mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL;
						}
					}
				}
			}
			
			// Map children by overlay id for easier lookup...
			Map<String, Overlay> newPortraitChildrenMap = new HashMap<String, Overlay>();
			// If two children share an id, the map keeps the last child with that id.
			for (Overlay o : newPortraitChildren) {
				newPortraitChildrenMap.put(o.id, o);
			}
			Map<String, Overlay> newLandscapeChildrenMap = new HashMap<String, Overlay>();
			for (Overlay o : newLandscapeChildren) {
				newLandscapeChildrenMap.put(o.id, o);
			}
			
			// Build a state for each container state from the converted children with the listed ids.
			for (String obsoleteOverlayState : obsoleteOverlay.overlayStates.keySet()) {
				MultiStateOverlay.State state = new MultiStateOverlay.State(obsoleteOverlayState, mso);
				for (String overlayId : obsoleteOverlay.overlayStates.get(obsoleteOverlayState)) {
					Overlay portraitChild = newPortraitChildrenMap.get(overlayId);
					if (null != portraitChild) {
						state.portraitChildren.add(portraitChild);
					}
					Overlay landscapeChild = newLandscapeChildrenMap.get(overlayId);
					if (null != landscapeChild) {
						state.landscapeChildren.add(landscapeChild);
					}
				}
				mso.states.put(state.id, state);
			}
			
			if (mso.states.size() == 0) throw new IllegalStateException(); // invalid MSO not allowed
			
			// When the named default state is missing, the first entry in the states map's
			// iteration order is used instead.
			mso.defaultState = mso.states.get(obsoleteOverlay.defaultState);
			if (null == mso.defaultState) {
				for (Map.Entry<String, MultiStateOverlay.State> e : mso.states.entrySet()) {
					mso.defaultState = e.getValue();
					break;
				}
			}
			
			ret = mso;
		} else {
			boolean hasHorizontalScrollEvent = false;
			boolean hasVerticalScrollEvent = false;

			// Only SCROLL handlers count here; swipe events with other handlers do not enable
			// scrolling.
			if (null != obsoleteOverlay.overlayEvents && !obsoleteOverlay.overlayEvents.isEmpty()) {
				for (OverlayEvent oe : obsoleteOverlay.overlayEvents) {
					if (oe.handler == OverlayEvent.Handler.SCROLL && oe.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
						hasHorizontalScrollEvent = true;
					} else if (oe.handler == OverlayEvent.Handler.SCROLL && oe.type == OverlayEvent.Type.VERTICAL_SWIPE) {
						hasVerticalScrollEvent = true;
					}
				}
			}

			// Without scroll events, simple containers collapse. One image per orientation merges
			// into a single image overlay, a single child in only one orientation takes the
			// container's place, and an empty container is returned unchanged. Anything else, such
			// as two non-image children or several children, falls through to a frame that cannot
			// scroll.
			if (!hasVerticalScrollEvent && !hasHorizontalScrollEvent) {
				// Peculiarity: if there's only a single image child in each layout, merge them into one ImageOverlay standing in for the container
				if (newPortraitChildren.size() == 1 && newLandscapeChildren.size() == 1) {
					Overlay portraitChild = newPortraitChildren.get(0);
					Overlay landscapeChild = newLandscapeChildren.get(0);
					if (portraitChild instanceof ImageOverlay && landscapeChild instanceof ImageOverlay) {
						ImageOverlay mergedOverlay = new ImageOverlay(obsoleteOverlay.id);
						ImageOverlay portraitImage = (ImageOverlay)portraitChild;
						ImageOverlay landscapeImage = (ImageOverlay)landscapeChild;
						mergedOverlay.backgroundColor = portraitImage.backgroundColor;
						mergedOverlay.contentDescriptionForAutomation = portraitImage.contentDescriptionForAutomation;
						mergedOverlay.horizontalJustification = portraitImage.horizontalJustification;
						mergedOverlay.landscapeAsset = landscapeImage.landscapeAsset;
						mergedOverlay.landscapeBounds = landscapeImage.landscapeBounds;
						// The child's bounds object is offset in place, from container-relative
						// coordinates into the container's own coordinate space. Example: a
						// container at (100,50) and a child at (0,0,200,100) give
						// (100,50,300,150).
						mergedOverlay.landscapeBounds.offset(obsoleteOverlay.landscapeBounds.left, obsoleteOverlay.landscapeBounds.top);
						mergedOverlay.landscapePdfThumbnail = landscapeImage.landscapePdfThumbnail;
						mergedOverlay.portraitAsset = portraitImage.portraitAsset;
						mergedOverlay.portraitBounds = portraitImage.portraitBounds;
						mergedOverlay.portraitBounds.offset(obsoleteOverlay.portraitBounds.left, obsoleteOverlay.portraitBounds.top);
						mergedOverlay.portraitPdfThumbnail = portraitImage.portraitPdfThumbnail;
						mergedOverlay.scalingBehavior = portraitImage.scalingBehavior;
						mergedOverlay.verticalJustification = portraitImage.verticalJustification;
						return mergedOverlay;
					}
				} else if (newPortraitChildren.size() == 1 && newLandscapeChildren.isEmpty()) {
					ret = newPortraitChildren.get(0);
					// The lone child is given the container's id. Its bounds are moved by the
					// container's offset in the same way as in the merged case.
					ret.id = obsoleteOverlay.id;
					ret.portraitBounds.offset(obsoleteOverlay.portraitBounds.left, obsoleteOverlay.portraitBounds.top);
					return ret;
				} else if (newLandscapeChildren.size() == 1 && newPortraitChildren.isEmpty()) {
					ret = newLandscapeChildren.get(0);
					ret.id = obsoleteOverlay.id;
					ret.landscapeBounds.offset(obsoleteOverlay.landscapeBounds.left, obsoleteOverlay.landscapeBounds.top);
					return ret;
				} else if (newPortraitChildren.isEmpty() && newLandscapeChildren.isEmpty()) {
					return obsoleteOverlay;
				}
			}

			// Children keep their container-relative bounds. The scrolling flags come straight
			// from the events found above, so both can be false.
			ScrollableFrameOverlay sfo = new ScrollableFrameOverlay(obsoleteOverlay.id);
			ret = sfo;

			sfo.allowHorizontalScroll = hasHorizontalScrollEvent;
			sfo.allowVerticalScroll = hasVerticalScrollEvent;

			sfo.bindings.addAll(obsoleteOverlay.bindings);
			sfo.contentDescriptionForAutomation = obsoleteOverlay.contentDescriptionForAutomation;
			sfo.landscapeBounds = obsoleteOverlay.landscapeBounds;
			sfo.portraitBounds = obsoleteOverlay.portraitBounds;
			sfo.showScrollIndicators = obsoleteOverlay.showScrollIndicators;
			sfo.portraitChildren.addAll(newPortraitChildren);
			sfo.landscapeChildren.addAll(newLandscapeChildren);
		}
		
		return ret;
	}

	/**
	 * Each button id joins the overlay id, a counter that restarts for each orientation, an
	 * orientation suffix, and the action or state. For an overlay "ss", the first portrait
	 * next-slide button is "ss_Button_1P_nextSlide"; the suffix keeps portrait and landscape ids
	 * apart.
	 */
	private void createSlideshowButtons(SlideshowOverlay srcSlideshow, boolean buildPortraitButtons, Map<String, String> assetIdToStateIdMap, String msoTargetId, int msoStateTransitionDuration, List<Overlay> outOverlays) throws FolioReaderException {
		int buttonId = 1;
		SlideshowOverlay.Layout layout = buildPortraitButtons ? srcSlideshow.portraitLayout : srcSlideshow.landscapeLayout;
		StringBuilder sb = new StringBuilder(); // shared scratch pad for the button ids

		for (SlideshowOverlay.Button b : layout.buttons) {
			final String actionType = b.targetId;
			final String orientationSuffix = buildPortraitButtons ? "P_" : "L_";
			final String stateId;
			final boolean isNextSlide;
			final boolean isStateChange;

			// The shared builder is cleared before each id is assembled.
			sb.setLength(0);
			sb.append(msoTargetId).append("_Button_").append(buttonId++).append(orientationSuffix);

			// Is it a next/prev button, or is it a state change button?
			if (actionType.equals("nextSlide")) {
				stateId = null;
				isNextSlide = true;
				isStateChange = false;
				sb.append(actionType);
			} else if (actionType.equals("previousSlide")) {
				stateId = null;
				isNextSlide = false;
				isStateChange = false;
				sb.append(actionType);
			} else {
				// Any other target is looked up as an asset id. A target with no state gives null
				// here, and the builder then appends the text "null".
				stateId = assetIdToStateIdMap.get(actionType); // This is a state id
				isNextSlide = false;
				isStateChange = true;
				sb.append(stateId);
			}

			ButtonOverlay overlay = new ButtonOverlay(sb.toString());
			Map<String, ? extends Asset> assets;
			if (buildPortraitButtons) {
				overlay.portraitBounds = boundsInStackCoords(srcSlideshow.portraitBounds, b.bounds);
				assets = srcSlideshow.portraitAssets;
			} else {
				overlay.landscapeBounds = boundsInStackCoords(srcSlideshow.landscapeBounds, b.bounds);
				assets = srcSlideshow.landscapeAssets;
			}
			
			// A missing assets map for this orientation fails the read, even for a button that
			// names no images.
			if (null == assets)
				throw new FolioReaderException("Unexpected null assets list for slideshow");
			
			// set button assets
			if (null != b.defaultId && !b.defaultId.isEmpty()) {
				Asset a = assets.get(b.defaultId);
				if (null != a) {
					if (buildPortraitButtons) {
						overlay.portraitNormalAsset = a;
					} else {
						overlay.landscapeNormalAsset = a;
					}
				} else {
					throw new FolioReaderException("Failed to resolve asset for slideshow button");
				}
			}
			if (null != b.selectedId && !b.selectedId.isEmpty()) {
				Asset a = assets.get(b.selectedId);
				if (null != a) {
					if (buildPortraitButtons) {
						overlay.portraitDownAsset = a;
					} else {
						overlay.landscapeDownAsset = a;
					}
				} else {
					throw new FolioReaderException("Failed to resolve asset for slideshow button");
				}
			}
			
			// configure button behavior
			if (!isStateChange) {
				OnEventOverlayBinding next = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				if (srcSlideshow.reverseImageOrder && !isNextSlide) {}
				NextStateOverlayAction nextAction = new NextStateOverlayAction(isNextSlide);
				nextAction.target = msoTargetId;
				nextAction.stopAtEnd = b.stopEnabled;
				next.action = nextAction;
				overlay.bindings.add(next);
				overlay.stateTransitionDuration = 0;
			} else {
				// State change buttons show as selected while the slideshow is in their state,
				// and change the slideshow to that state when clicked
				MatchOverlayBinding binding = new MatchOverlayBinding();
				binding.target = msoTargetId;
				binding.attributeToMatch = "state";
				binding.valueToMatch = stateId;
				binding.attributeToSet = "selected";
				binding.valueToSetIfMatch = "true";
				binding.valueToSetIfNoMatch = "false";
				overlay.bindings.add(binding);
				
				OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
				changeState.target = msoTargetId;
				changeState.state = stateId;
				click.action = changeState;
				overlay.bindings.add(click);
				// The button's own transition time matches the slideshow's cross-fade time.
				overlay.stateTransitionDuration = msoStateTransitionDuration;
			}
			
			outOverlays.add(overlay);
		}
	}

	/**
	 * Each slideshow or container is converted once, even when it appears in both orientation
	 * lists, so both lists later receive the same replacement objects. Other overlays are not
	 * touched here.
	 */
	private void convertObsoleteOverlaysInList(ContainerOverlay obsoleteParent, List<Overlay> overlays, final Map<Overlay, List<Overlay>> outReplacements) throws FolioReaderException {
		for (Overlay o : overlays) {
			if (o instanceof SlideshowOverlay) {
				if (!outReplacements.containsKey(o)) {
					List<Overlay> slideshowReplacements = new ArrayList<Overlay>();
					convertSlideshowToMSO((SlideshowOverlay)o, slideshowReplacements);
					outReplacements.put(o, slideshowReplacements);
				}
			} else if (o instanceof ContainerOverlay) {
				if (!outReplacements.containsKey(o)) {
					List<Overlay> containerReplacements = new ArrayList<Overlay>();
					containerReplacements.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay)o));
					outReplacements.put(o, containerReplacements);
				}
			}
		}
	}

	/**
	 * Replaces the first occurrence with those replacements that have bounds for this orientation,
	 * keeping their order, at the same position. Example: a slideshow at index 2, replaced by its
	 * multi-state overlay and three buttons that all have portrait bounds, ends up filling indices
	 * 2 to 5. If no replacement has bounds, the obsolete overlay is just removed; if it is not in
	 * the list, nothing changes.
	 */
	private void replaceOverlayWithConvertedEquivalent(List<Overlay> overlays, Overlay obsoleteOverlay, List<Overlay> convertedOverlays, boolean isPortrait) {
		int idx = overlays.indexOf(obsoleteOverlay);
		if (idx >= 0) {
			// Remove the obsolete overlay
			overlays.remove(idx);
			
			// Make sure the converted overlays have bounds for this orientation, and if so, add them to the list at the same idx
			if (!convertedOverlays.isEmpty()) {
				int idxOffset = 0;

				for (Overlay replacement : convertedOverlays) {
					if ((isPortrait && replacement.portraitBounds != null) || (!isPortrait && replacement.landscapeBounds != null)) {
						overlays.add(idx + idxOffset, replacement);
						++idxOffset;
					}
				}
			}
		}
	}

	/**
	 * Conversion happens in two steps: first replacements are collected for both lists, then they
	 * are spliced in. This way no list is edited while it is being scanned. Optimization runs only
	 * when at least one overlay was replaced.
	 */
	private void convertObsoleteOverlaysInContentStack(ContentStack constack) throws FolioReaderException {
		Map<Overlay, List<Overlay>> replacements = new HashMap<Overlay, List<Overlay>>();
		
		if (null != constack.portraitOverlays) {
			convertObsoleteOverlaysInList(null, constack.portraitOverlays, replacements);
		}

		if (null != constack.landscapeOverlays) {
			convertObsoleteOverlaysInList(null, constack.landscapeOverlays, replacements);
		}

		if (!replacements.isEmpty()) {
			for (Map.Entry<Overlay, List<Overlay>> e : replacements.entrySet()) {
				Overlay obsoleteOverlay = e.getKey();
				List<Overlay> convertedOverlays = e.getValue();
				if (null != constack.portraitOverlays) {
					replaceOverlayWithConvertedEquivalent(constack.portraitOverlays, obsoleteOverlay, convertedOverlays, true);
				}
				if (null != constack.landscapeOverlays) {
					replaceOverlayWithConvertedEquivalent(constack.landscapeOverlays, obsoleteOverlay, convertedOverlays, false);
				}
			}
			
			if (null != constack.portraitOverlays) {
				optimizeOverlays(null, constack.portraitOverlays);
			}
			if (null != constack.landscapeOverlays ) {
				optimizeOverlays(null, constack.landscapeOverlays);
			}
		}
	}
	
	/**
	 * Flattening applies only to a frame that sits directly in a state and cannot scroll; its
	 * children then replace it in that state's lists. Top-level frames and frames nested inside
	 * frames are never flattened, since those calls pass no state. The scroll bounds and chunk
	 * grid are computed either way.
	 */
	private void optimizeScrollableFrameOverlay(final MultiStateOverlay.State usedByState, final ScrollableFrameOverlay sfo) {
		// First, optimize all children, if at all possible...
		optimizeOverlays(null, sfo.landscapeChildren);
		optimizeOverlays(null, sfo.portraitChildren);

		// If a ScrollableFrameOverlay in a state cannot scroll, replace it in that state's overlay lists with its children.
		if (null != usedByState && !sfo.allowHorizontalScroll && !sfo.allowVerticalScroll && (!sfo.landscapeChildren.isEmpty() || !sfo.portraitChildren.isEmpty())) {
			replaceOverlayWithConvertedEquivalent(usedByState.landscapeChildren, sfo, sfo.landscapeChildren, false);
			replaceOverlayWithConvertedEquivalent(usedByState.portraitChildren, sfo, sfo.portraitChildren, true);
		}

		sfo.portraitScrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.portraitBounds, sfo.portraitChildren, Orientation.PORTRAIT);
		sfo.landscapeScrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.landscapeBounds, sfo.landscapeChildren, Orientation.LANDSCAPE);
		sfo.portraitOverlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.portraitBounds, sfo.portraitScrollableBounds, sfo.portraitChildren, Orientation.PORTRAIT);
		sfo.landscapeOverlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.landscapeBounds, sfo.landscapeScrollableBounds, sfo.landscapeChildren, Orientation.LANDSCAPE);
	}

	/**
	 * Starts from the frame's own size at the origin and widens only along axes that may scroll.
	 * Example: a 300x200 frame with horizontal scrolling and children reaching right to 900 gives
	 * (0,0,900,200); a child starting at -50 would move the left edge to -50. Returns null when
	 * the frame has no bounds in this orientation.
	 */
	private Rect getScrollableFrameScrollableBounds(ScrollableFrameOverlay sfo, final Rect frameBounds, final List<Overlay> overlays, final Orientation orientation) {
		Rect ret;
		if (null == frameBounds) {
			ret = null;
		} else {
			int right = frameBounds.width();
			int left = 0;
			if (sfo.allowHorizontalScroll) {
				for (Overlay osc : overlays) {
					final Rect childBounds = orientation == Orientation.LANDSCAPE ? osc.landscapeBounds : osc.portraitBounds;
					right = childBounds.right > right ? childBounds.right : right;
					left = childBounds.left < left ? childBounds.left : left;
				}
			}
			
			int bottom = frameBounds.height();
			int top = 0;
			if (sfo.allowVerticalScroll) {
				for (Overlay osc : overlays) {
					final Rect childBounds = orientation == Orientation.LANDSCAPE ? osc.landscapeBounds : osc.portraitBounds;
					bottom = childBounds.bottom > bottom ? childBounds.bottom : bottom;
					top = childBounds.top < top ? childBounds.top : top;
				}
			}
			
			ret = new Rect(left, top, right, bottom);
		}
		
		return ret;
	}

	/**
	 * Splits the scrollable area into frame-sized cells and lists, for each cell, the children
	 * touching it, indexed [column][row]. Example: scrollable bounds (0,0,900,200) with a 300x200
	 * frame give 3 columns and 1 row, with column 1 covering x 300 to 600. Rounding up lets a
	 * partial last cell count, so a width of 950 gives 4 columns. A child spanning several cells
	 * is listed in each of them.
	 */
	private Overlay[][][] getScrollableFrameChunkGrid(ScrollableFrameOverlay sfo, final Rect frameBounds, final Rect scrollableBounds, final List<Overlay> overlays, final Orientation orientation) {
		Overlay[][][] ret;
		
		if (null == frameBounds || null == overlays) {
			ret = null;
		} else {
			final int frameWidth = frameBounds.width();
			final int frameHeight = frameBounds.height();
			
			final int xChunks = (int)Math.ceil((double)scrollableBounds.width() / (double)frameWidth);
			final int yChunks = (int)Math.ceil((double)scrollableBounds.height() / (double)frameHeight);
			
			ret = new Overlay[xChunks][][];
			
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new Overlay[yChunks][];
				for (int j = 0; j < ret[i].length; j++) {
					final int chunkLeft = i*frameWidth + scrollableBounds.left;
					final int chunkTop = j*frameHeight + scrollableBounds.top;
					final Rect chunk = new Rect(chunkLeft, chunkTop, chunkLeft+frameWidth, chunkTop+frameHeight);
					List<Overlay> visibleChildren = new ArrayList<Overlay>();
					for (int c = 0; c < overlays.size(); c++) {
						Overlay oc = overlays.get(c);
						Rect ocBounds = orientation == Orientation.LANDSCAPE ? oc.landscapeBounds : oc.portraitBounds;
						if (Rect.intersects(chunk, ocBounds) || chunk.contains(ocBounds)) {
							visibleChildren.add(oc);
						}
					}
					ret[i][j] = visibleChildren.toArray(new Overlay[visibleChildren.size()]);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Walks a snapshot of the list because flattening a frame inserts its children into the parent
	 * state's lists, which may be this very list. The loop visits only the overlays present on
	 * entry; inserted children were already optimized inside their frame. Multi-state overlays
	 * recurse into each state, passing that state as the parent.
	 */
	private void optimizeOverlays(MultiStateOverlay.State parentState, final List<Overlay> overlays) {
		final int len = overlays.size();
		Overlay[] snapshot = new Overlay[len];
		final Object[] o = overlays.toArray();
		System.arraycopy(o, 0, snapshot, 0, len); // To keep track of what was in overlays before we snuck in a bunch of new overlays..
		
		for (Overlay overlay : snapshot) {
			if (overlay instanceof ScrollableFrameOverlay) {
				optimizeScrollableFrameOverlay(parentState, (ScrollableFrameOverlay)overlay);
			} else if (overlay instanceof MultiStateOverlay) {
				for (final Map.Entry<String, MultiStateOverlay.State> e : ((MultiStateOverlay)overlay).states.entrySet()) {
					final MultiStateOverlay.State state = e.getValue();
					optimizeOverlays(state, state.landscapeChildren);
					optimizeOverlays(state, state.portraitChildren);
				}
			}
		}
	}

	private ArticleDescriptor postProcessArticle(ArticleDescriptor adesc) {
		// nothing to do here
		return adesc;
	}

	/**
	 * For each article, resolves its id against the folio XML URI, after URI-encoding it so
	 * characters such as spaces become escapes. If that resolves to an existing directory, it
	 * becomes the article root. A root that is already set is never replaced.
	 */
	private FolioDescriptor postProcessFolioDescriptorFromTopLevelFolioXml(FolioDescriptor fdesc, Uri folioXmlUri) {
		// HACK: the subfolder holding the article's assets is named according to the articleID...
		for (ArticleDescriptor adesc : fdesc.articleDescriptors) {
			File articlePath = UriUtils.fileFromUri(UriUtils.resolveUri(folioXmlUri, Uri.encode(adesc.id)));
			if (null != articlePath && articlePath.isDirectory() && adesc.root == null) {
				adesc.root = articlePath;
			}
		}
		return fdesc;
	}

}
