/*
 * Checked exception for distribution parsing failures whose constructors pass the message or cause
 * to DpsLog.e under the DISTRIBUTION category.
 */
package com.elrivik.andersen.patternbook.distribution;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

public class DistributionParserException extends Exception {

	private static final long serialVersionUID = 3086534210562855238L;

	public DistributionParserException(String detailMessage) {
		super(detailMessage);
		// Runs at construction, so even an instance that is never thrown gets logged.
		DpsLog.e(DpsLogCategory.DISTRIBUTION, detailMessage);
	}

	public DistributionParserException(Throwable throwable) {
		super(throwable);
		DpsLog.e(DpsLogCategory.DISTRIBUTION, throwable);
	}
}
