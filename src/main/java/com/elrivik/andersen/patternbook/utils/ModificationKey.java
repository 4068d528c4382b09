/*
 * Declares an empty type with no fields or methods of its own.
 */
package com.elrivik.andersen.patternbook.utils;

public class ModificationKey
{
}
