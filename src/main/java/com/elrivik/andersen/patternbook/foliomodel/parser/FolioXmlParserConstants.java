/*
 * Holds the parser's default target viewer version, built as Version(20, 0).
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

import com.elrivik.andersen.patternbook.utils.Version;

final class FolioXmlParserConstants
{
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20,0);
}
