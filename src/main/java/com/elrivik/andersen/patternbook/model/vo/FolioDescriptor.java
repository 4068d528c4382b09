/*
 * Holds a folio's metadata as a serializable record of public fields, including the descriptors of
 * its articles and sections and entitlement data such as price and subscriber. Most fields start
 * as null to mean "not set". FolioInstallationDescriptor extends it with installation state.
 */
package com.elrivik.andersen.patternbook.model.vo;

import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.model.DistributionState;
import com.elrivik.andersen.patternbook.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * FolioDescriptor holds the metadata describing a folio.
 */
public class FolioDescriptor implements Serializable
{
	public String id = null;

	public Version formatVersion = null;

	public Version targetViewerVersion = null;

	public SupportedOrientations orientation = null;

	public Boolean isRightBinding = null;

	public TargetDimension targetDimensions = null;

	public Date date = null;

	public Date lastUpdated = null;

	public File root = null;

	/**
	 * The two descriptor lists start empty rather than null, so callers can add to them without a
	 * null check.
	 */
	public List<ArticleDescriptor> articleDescriptors = new ArrayList<>();

	public List<SectionDescriptor> sectionDescriptors = new ArrayList<>();

	public String magazineTitle = null;

	public String folioNumber = null;

	public String description = null;

	public String storeDescription = null;

	public String issueTitle = null;

	public String subpath = null;

	public String filter = null;

	public Date coverDate = null;

	public String productId = null;

	public Boolean isFree = null;

	public Integer serverVersion = null;

	public Long downloadSize = null;

	/**
	 * updateOnly is a primitive boolean, so it defaults to false and, unlike the Boolean fields,
	 * has no unset state.
	 */
	public boolean updateOnly = false;

	public Boolean hasSections = null;

	public DistributionState distributionState = null;

	public Integer landscapePreviewVersion = null;

	public Integer portraitPreviewVersion = null;

	// Entitlement based fields
	public String issueId = null;

	public String price = null;

	/**
	 * Prices are held as strings, including the micro-unit amount, so any arithmetic on them needs
	 * parsing first.
	 */
	public String priceAmountMicros = null;

	public String priceCurrencyCode = null;

	public String entitlementType = null;

	public String subscriberId = null;

	public String subscriberType = null;
}
