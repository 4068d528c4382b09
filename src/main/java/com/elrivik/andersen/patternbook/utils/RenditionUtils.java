package com.elrivik.andersen.patternbook.utils;

import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RenditionUtils {
	
	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	FolioDescriptorUtils _folioDescriptorUtils;
	
	@Inject
	public RenditionUtils() { }
	
	public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folios) {
		Map<String, FolioDescriptor> filteredFolios = new HashMap<String, FolioDescriptor>();
		
		Dimension portrait = _deviceUtils.getPortraitDisplaySpace();
		Dimension landscape = _deviceUtils.getLandscapeDisplaySpace();
		Orientation preferred = _deviceUtils.getDefaultOrientation();
		
		for (FolioDescriptor fd : folios) {
			String key = fd.issueId;
			
			if (_folioDescriptorUtils.isStage(fd)) {
				key += "_" + fd.subpath;
			}
			
			FolioDescriptor stored = filteredFolios.get(key);
			
			if (stored == null) {
				filteredFolios.put(key, fd);
			} else {
				// A viewable rendition already stored is never replaced
				if (!_folioDescriptorUtils.isViewable(stored)) {
					if (_folioDescriptorUtils.isViewable(fd)) {
						filteredFolios.put(key, fd);
					} else {
						int comparison = compareFolioRenditions(fd, stored, portrait, landscape, preferred);
						if (comparison > 0) {
							filteredFolios.put(key, fd);
						} else if (comparison == 0) {
							Date date1 = fd.date;
							Date date2 = stored.date;
							if ((date1 != null && date2 == null) ||
								(date1 != null && date2 != null && date1.before(date2))) {
								filteredFolios.put(key, fd);
							}
						}	
					}	
				}	
			}
		}
		return new ArrayList<FolioDescriptor>(filteredFolios.values());
	}
	
	protected Integer getFolioPixelCount(FolioDescriptor fd) {
		TargetDimension td = fd.targetDimensions;
		return td.narrowDimension * td.wideDimension;
	}
	
	protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folio, Dimension portrait, Dimension landscape) {
		Map<Orientation, Integer> ret = new HashMap<Orientation, Integer>();
		ret.put(Orientation.LANDSCAPE, 0);
		ret.put(Orientation.PORTRAIT, 0);
		
		SupportedOrientations so = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		
		TargetDimension td = folio.targetDimensions;
		
		if ((so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.PORTRAIT_ONLY) &&
				(td.narrowDimension >= portrait.width && td.wideDimension >= portrait.height)) {
			ret.put(Orientation.PORTRAIT, 1);
		}
		
		if ((so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.LANDSCAPE_ONLY) &&
				(td.narrowDimension >= landscape.height && td.wideDimension >= landscape.width)) {
			ret.put(Orientation.LANDSCAPE, 1);
		}
		
		return ret;
	}
	
	protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor folio, Dimension portrait, Dimension landscape) {
		Map<Orientation, Integer> ret = new HashMap<Orientation, Integer>();
		ret.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
		ret.put(Orientation.PORTRAIT, Integer.MAX_VALUE);
		
		SupportedOrientations so = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		
		TargetDimension td = folio.targetDimensions;
		
		if (so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.PORTRAIT_ONLY) {
			// Start off with rendition element sharing height with display space
			// Letterboxes are areas missed by display on either side of the rendition
			int displayHeight = portrait.height;
			int correspondingWidth = (int)((float)td.narrowDimension * (float)displayHeight / (float)td.wideDimension);
			if (correspondingWidth > portrait.width) {
				// rendition width exceeds display space.
				// Switch to the rendition element sharing width with portrait display space
				int displayWidth = portrait.width;
				int correspondingHeight = (int)((float)td.wideDimension * (float)displayWidth / (float)td.narrowDimension);
				ret.put(Orientation.PORTRAIT, displayWidth * (portrait.height - correspondingHeight));
			} else {
				// rendition width shorter than display space: unused display space left and right is the letterbox
				ret.put(Orientation.PORTRAIT, displayHeight * (portrait.width - correspondingWidth));
			}
		}
		
		if (so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.LANDSCAPE_ONLY) {
			// Start off with rendition element sharing height with display space
			// Letterboxes are areas missed by display on either side of the rendition
			int displayHeight = landscape.height;
			int correspondingWidth = (int)((float)td.wideDimension * (float)displayHeight / (float)td.narrowDimension);
			if (correspondingWidth > landscape.width) {
				// rendition width exceeds display space.
				// Switch to the rendition element sharing width with landscape display space
				int displayWidth = landscape.width;
				int correspondingHeight = (int)((float)td.narrowDimension * (float)displayWidth / (float)td.wideDimension);
				ret.put(Orientation.LANDSCAPE, displayWidth * (landscape.height - correspondingHeight));
			} else {
				// rendition width shorter than display space: unused display space left and right is the letterbox
				ret.put(Orientation.LANDSCAPE, displayHeight * (landscape.width - correspondingWidth));
			}
		}
		
		return ret;
	}
	
	protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folio, Dimension portrait, Dimension landscape, Orientation preferred) {
		Map<Orientation, Integer> ret = new HashMap<Orientation, Integer>();
		ret.put(Orientation.LANDSCAPE, 0);
		ret.put(Orientation.PORTRAIT, 0);
		
		SupportedOrientations so = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		
		TargetDimension td = folio.targetDimensions;
		
		if ((so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.PORTRAIT_ONLY) &&
				(td.narrowDimension == portrait.width && td.wideDimension == portrait.height)) {
			ret.put(Orientation.PORTRAIT, (preferred == Orientation.PORTRAIT ? 2 : 1));
		}
		
		if ((so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.LANDSCAPE_ONLY) &&
				(td.narrowDimension == landscape.height && td.wideDimension == landscape.width)) {
			ret.put(Orientation.LANDSCAPE, (preferred == Orientation.LANDSCAPE ? 2 : 1));
		}
		return ret;
	}
	
	// -1: rendition1 < rendition2
	//  0: rendition1 = rendition2 
	//  1: rendition1 > rendition2
	protected int compareFolioRenditions(FolioDescriptor rendition1,
			FolioDescriptor rendition2, Dimension portrait, Dimension landscape,
			Orientation preferred) {
		
		Map<Orientation, Integer> match1 = matchDisplaySpace(rendition1, portrait, landscape, preferred);
		int rendition1Match = match1.get(Orientation.PORTRAIT) + match1.get(Orientation.LANDSCAPE);
		Map<Orientation, Integer> match2 = matchDisplaySpace(rendition2, portrait, landscape, preferred);
		int rendition2Match = match2.get(Orientation.PORTRAIT) + match2.get(Orientation.LANDSCAPE);
		
		int ret;
		
		// Favor rendition matching display space regardless of size
		if (rendition1Match > 0 || rendition2Match > 0) {
			ret = Integer.compare(rendition1Match, rendition2Match);
		} else {
			// Count the orientations in which each rendition covers the display space
			Map<Orientation, Integer> larger1 = largerThanDisplaySpace(rendition1, portrait, landscape);
			rendition1Match = larger1.get(Orientation.PORTRAIT) + larger1.get(Orientation.LANDSCAPE);
			Map<Orientation, Integer> larger2 = largerThanDisplaySpace(rendition2, portrait, landscape);
			rendition2Match = larger2.get(Orientation.PORTRAIT) + larger2.get(Orientation.LANDSCAPE);
			
			if (rendition1Match * rendition2Match == 0) {
				// when one or more is 0 favor the rendition covering the display space
				// in the most orientations
				if (rendition1Match != rendition2Match) {
					ret = Integer.compare(rendition1Match, rendition2Match);
				} else {
					// comparing by pixel area means that the highest resolution rendition will always be favored
					ret = Integer.compare(getFolioPixelCount(rendition1), getFolioPixelCount(rendition2));
				}
			} else {
				// when both are non-0 favor the rendition with least letterbox area in the preferred orientation
				// and with least letterbox area in the non-preferred orientation  
				Map<Orientation, Integer> letterbox1 = getFolioLetterBoxArea(rendition1, portrait, landscape);
				Map<Orientation, Integer> letterbox2 = getFolioLetterBoxArea(rendition2, portrait, landscape);
				ret = -Integer.compare(letterbox1.get(preferred), letterbox2.get(preferred));
				if (ret == 0) {
					Orientation other = (preferred == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
					ret = -Integer.compare(letterbox1.get(other), letterbox2.get(other));
				}
			}
		}
		return ret;
	}
	
}
