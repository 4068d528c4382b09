/*
 * Overlay model holding a provider and a slot name, which start null. It also holds two keyword
 * lists and a key-value map, which are final and created empty, so they are filled in place.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdOverlay extends Overlay
{
    public String provider;
    public String slotName;
    public final List<String> keywords;
    public final List<String> blockingKeywords;
    public final Map<String, String> keyValues;

    public AdOverlay(String id)
    {
        super(id);
        keywords = new ArrayList<>();
        blockingKeywords = new ArrayList<>();
        keyValues = new HashMap<>();
    }
}
