/*
 * Injectable singleton whose only method returns System.currentTimeMillis(), the wall-clock time
 * in milliseconds.
 */
package com.elrivik.andersen.patternbook.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
	
	//------------
	// Public methods
	//------------

	@Inject
	public TimeUtils() {
		
	}
	
	public long currentTimeMillis() {
		
		return System.currentTimeMillis();
	}
}
