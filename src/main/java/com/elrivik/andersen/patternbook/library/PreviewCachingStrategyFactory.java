/*
 * Hands one injected FolioPreviewProvider to every PreviewCachingStrategy it creates; each call to
 * create makes a new strategy that registers itself on the given grid.
 */
package com.elrivik.andersen.patternbook.library;

import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory {
	// Dependency injection
	@Inject FolioPreviewProvider _folioPreviewProvider;
	
	@Inject
	public PreviewCachingStrategyFactory() {}
	
	public PreviewCachingStrategy create(CoverGridView coverGridView) {
		return new PreviewCachingStrategy(coverGridView, _folioPreviewProvider);
	}
}
