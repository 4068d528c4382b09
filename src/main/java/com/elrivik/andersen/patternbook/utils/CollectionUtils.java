/*
 * Copies a SparseArray's values into a LinkedHashSet, which keeps ascending-key order and drops
 * repeated values.
 */
package com.elrivik.andersen.patternbook.utils;

import android.util.SparseArray;

import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtils {
    /**
     * The values of the array, in key order.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        // Sized to the array, but repeated values make the result smaller than array.size().
        Set<T> result = new LinkedHashSet<T>(array.size());
        for (int i = 0; i < array.size(); i++) {
            result.add(array.valueAt(i));
        }
        return result;
    }
}
