/*
 * Holds one overlay event's settings as public fields: a Type, a Handler and a reverseDirection
 * flag. Both nested enums pair each constant with a fixed text name that toString returns and
 * fromString matches back, so parsed text maps back to the same constant. fromString throws
 * IllegalArgumentException for null or any unlisted text.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class OverlayEvent
{
    public Type type;
    public Handler handler;
    public boolean reverseDirection;

    public enum Type
    {
        HORIZONTAL_SWIPE("horizontalSwipe"), VERTICAL_SWIPE("verticalSwipe");

        private String _name;

        Type(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        public static Type fromString(CharSequence text)
        {
            if(text != null)
            {
                for(Type b : Type.values())
                {
                    // contentEquals compares characters against any CharSequence, not only a
                    // String, and is case-sensitive: "horizontalSwipe" matches, but
                    // "HorizontalSwipe" falls through to the exception.
                    if(b.toString().contentEquals(text))
                    {
                        return b;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown overlay event type");
        }
    }

    public enum Handler
    {
        CHANGE_STATE("changeState"), SCROLL("scroll");

        private String _name;

        Handler(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        public static Handler fromString(CharSequence text)
        {
            if(text != null)
            {
                for(Handler b : Handler.values())
                {
                    if(b.toString().contentEquals(text))
                    {
                        return b;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown overlay event handler");
        }
    }
}
