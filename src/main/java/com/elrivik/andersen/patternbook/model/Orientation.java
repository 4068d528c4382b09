/*
 * The two page orientations, each carrying the display label that toString returns instead of the
 * constant name.
 */
package com.elrivik.andersen.patternbook.model;

public enum Orientation
{
  PORTRAIT("Portrait"),
  LANDSCAPE("Landscape");

  String _orientation;
  Orientation(String orientation)
  {
    _orientation = orientation;
  }

  @Override
  public String toString()
  {
    return _orientation;
  }
}
