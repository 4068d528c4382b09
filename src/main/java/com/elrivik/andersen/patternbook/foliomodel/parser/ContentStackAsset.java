/*
 * Groups the thumbnail, scrubber and content renditions of one asset; each starts null.
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

class ContentStackAsset
{
    public AssetRendition thumbnail;
    public AssetRendition scrubber;
    public AssetRendition content;

    ContentStackAsset()
    {
    }
}
