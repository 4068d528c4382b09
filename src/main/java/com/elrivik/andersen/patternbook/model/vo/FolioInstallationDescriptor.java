package com.elrivik.andersen.patternbook.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * FolioInstallationDescriptor is an extension of FolioDescriptor which also records installation
 * state, along with the installation descriptors of its articles and sections.
 */
public class FolioInstallationDescriptor extends FolioDescriptor
{
	public Boolean isInstalled = null;

	public Integer installedVersion = null;

	public String localStorageId = null;

	public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<>();

	public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<>();
}
