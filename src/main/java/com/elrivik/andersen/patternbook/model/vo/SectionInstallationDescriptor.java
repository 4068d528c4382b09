package com.elrivik.andersen.patternbook.model.vo;

/**
 * An extension of SectionDescriptor that also records installation state.
 */
public class SectionInstallationDescriptor extends SectionDescriptor
{
	public Boolean isInstalled = null;

	public Integer installedVersion = null;

	public String localStorageId = null;
}
