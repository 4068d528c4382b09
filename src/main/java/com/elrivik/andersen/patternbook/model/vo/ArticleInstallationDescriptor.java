package com.elrivik.andersen.patternbook.model.vo;

/**
 * An extension of ArticleDescriptor that also records installation state.
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor
{
	public Boolean isInstalled = null;

	public Integer installedVersion = null;

	public String localStorageId = null;
}
