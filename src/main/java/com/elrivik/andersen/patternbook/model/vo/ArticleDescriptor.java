/*
 * Holds an article's metadata as a serializable record of public fields. Each field starts as
 * null, so "not set" can be told apart from false or zero, and no method reads or checks them.
 * ArticleInstallationDescriptor extends it with installation state.
 */
package com.elrivik.andersen.patternbook.model.vo;

import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * ArticleDescriptor holds the metadata describing an article.
 */
public class ArticleDescriptor implements Serializable
{
	public String id = null;

	public String serverId = null;

	public Integer serverVersion = null;

	public Long downloadSize = null;

	public Long uncompressedSize = null;

	public String md5 = null;

	public String section = null;

	public DownloadPriority downloadPriority = null;

	public Integer portraitPages = null;

	public Integer landscapePages = null;

	public List<Tile> portraitTiles = null;

	public List<Tile> landscapeTiles = null;

	public LayoutType portraitLayoutPolicy = null;

	public SupportedOrientations orientations = null;

	public Boolean isPortraitSmoothscrolling = null;

	public LayoutType landscapeLayoutPolicy = null;

	public Boolean isLandscapeSmoothscrolling = null;

	public String title = null;

	public String description = null;

	public String author = null;

	public String kicker = null;

	public Boolean hasPhoto = null;

	public Boolean hasVideo = null;

	public Boolean hasAudio = null;

	public Boolean hasSlideshow = null;

	public Boolean isAdvertisement = null;

	public Boolean hideFromToc = null;

	public TargetDimension targetDimensions = null;

	public Version formatVersion = null;

	public Version targetViewerVersion = null;

	public String portraitThumbnail = null;

	public String landscapeThumbnail = null;

	public String tocThumbnail = null;

	public Date lastUpdated = null;

	public Boolean alwaysDisplayOverlays = null;

	public Boolean enableZooming = null;

	/**
	 * tags and intents are declared as ArrayList and otherMetadata as HashMap, so only those
	 * concrete types, not just any List or Map, can be assigned to them.
	 */
	public ArrayList<String> tags = null;

	public ArrayList<String> intents = null;

	public HashMap<String, String> otherMetadata = null;

	/**
	 * root is a java.io.File, which serializes only its path and not the file's contents.
	 */
	public File root = null;

	/**
	 * Unlike its neighbours, index has no initializer, yet as an Integer field it still starts as
	 * null.
	 */
	public Integer index;

	public Boolean isTrustedContent = null;
}
