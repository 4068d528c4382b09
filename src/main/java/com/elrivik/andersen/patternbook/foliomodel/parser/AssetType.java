package com.elrivik.andersen.patternbook.foliomodel.parser;

/**
 * Descriptor for the different types of assets a folio can contain.
 */
enum AssetType
{
    RASTER("raster"), PDF("pdf"), HTML("web");

    private String _name;

    private AssetType(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Converts a string to an AssetType
     * @param text text representing the AssetType
     * @return AssetType
     */
    static AssetType fromString(String text)
    {
        for(AssetType b : AssetType.values())
        {
            if(text.equalsIgnoreCase(b.toString()))
            {
                return b;
            }
        }

        throw new IllegalArgumentException("Unknown asset type");
    }
}
