/*
 * Binding made of six strings, all null until set: a target, the attribute and value to compare,
 * and what to set on a match or a mismatch.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding
{
    public String target;
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
