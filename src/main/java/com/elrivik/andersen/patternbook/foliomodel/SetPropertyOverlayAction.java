/*
 * Carries a property name and value as strings, both null until set.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class SetPropertyOverlayAction extends OverlayAction
{
    public String propertyName;
    public String propertyValue;
}
