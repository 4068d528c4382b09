/*
 * Contract for tracking folio downloads, pruning the download queue and reacting to an archived
 * folio.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.model.Folio;

public interface DownloadManager {

	void monitor(BaseFolioDownload<?> folioDownload);

	void clearDownloadQueueExceptTop();

	public void informOfArchive(Folio folio);
}
