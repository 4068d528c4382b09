/*
 * Singleton that hands out one process-wide PDF library, choosing MuPdfLibrary or TetraPdfLibrary
 * by a flag in PdfUtils.
 */
package com.elrivik.andersen.patternbook.pdf;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.utils.PdfUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager
{
	/**
	 * Holder classes build each library lazily on first access, and the JVM's class initialization
	 * makes that happen once.
	 */
	private static class TetraPdfLibraryHolder
	{
		public final static TetraPdfLibrary tetraPdfLibraryInstance =
				new TetraPdfLibrary(MainApplication.getAppContext());
	}

	private static class MuPdfLibraryHolder
	{
		public final static MuPdfLibrary muPdfLibraryInstance =
				new MuPdfLibrary(MainApplication.getAppContext());
	}

	@Inject
	BackgroundExecutor _backgroundExecutor;

	PrioritizedTaskScheduler<Integer> _taskScheduler =
			new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);

	/* ================================================================================= */
	@Inject
	public PdfManager()
	{
	}

	public PdfLibrary getPdfLibrary()
	{
		// Only the chosen holder is initialized, so the other library is never constructed unless
		// the flag changes.
		return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance
									: TetraPdfLibraryHolder.tetraPdfLibraryInstance;
	}
}
