/*
 * Checked exception for folio reading errors. Each constructor also logs the message or throwable
 * as an error under the folio processing category as soon as the exception is created, even if it
 * is never thrown.
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception
{
    private static final long serialVersionUID = -857706129862830410L;

    public FolioReaderException(String message)
    {
        super(message);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
    }

    public FolioReaderException(Throwable throwable)
    {
        super(throwable);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, throwable);
    }
}
