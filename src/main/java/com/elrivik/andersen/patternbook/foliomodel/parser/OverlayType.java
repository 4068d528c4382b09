package com.elrivik.andersen.patternbook.foliomodel.parser;

/**
 * An enumerated type representing the various overlay types supported by DPS.
 */
public enum OverlayType
{
    //NOTE: strings representations are case sensitive
    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    private OverlayType(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Converts the specified string to an OverlayType value.
     * @param text A string representing the type ID of an overlay.
     * @return The OverlayType for the given string representation.
     */
    public static OverlayType fromString(String text)
    {
        if(text != null)
        {
            for(OverlayType b : OverlayType.values())
            {
                if(text.equals(b.toString()))
                {
                    return b;
                }
            }
        }

        throw new IllegalArgumentException("Unknown overlay type");
    }
}
