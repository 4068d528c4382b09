/*
 * Binds an event type to one action and a target, both null until set. Type names are lowercase,
 * and Type.fromString matches exactly and case-sensitively, throwing IllegalArgumentException for
 * null or unknown text.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class OnEventOverlayBinding implements IOverlayBinding, IOverlayActionContainer
{
    public final Type type;
    public String target;
    /**
     * Can hold a single action or an OverlayActionGroup, because both extend BaseOverlayAction.
     */
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type)
    {
        this.type = type;
    }

    public enum Type
    {
        CLICK("click"), DOUBLECLICK("doubleclick"), ENTERVIEW("enterview");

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

            throw new IllegalArgumentException("Unknown event type");
        }
    }
}
