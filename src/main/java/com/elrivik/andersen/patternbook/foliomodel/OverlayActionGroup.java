/*
 * Groups actions under a sequence or parallel type. As a BaseOverlayAction it has its own loop
 * count and can be nested inside another group. The actions list starts empty. Type.fromString
 * matches "sequence" or "parallel" exactly and throws IllegalArgumentException for anything else,
 * null included.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import java.util.ArrayList;
import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
    public final Type type;
    public List<BaseOverlayAction> actions;

    public OverlayActionGroup(Type type)
    {
        this.type = type;
        actions = new ArrayList<>();
    }

    public enum Type
    {
        SEQUENCE("sequence"), PARALLEL("parallel");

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
                    if(b.toString().contentEquals(text))
                    {
                        return b;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown action group type");
        }
    }
}
