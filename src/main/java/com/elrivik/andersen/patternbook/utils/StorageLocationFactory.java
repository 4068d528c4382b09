/*
 * Builds StorageLocation objects. The File overload returns null when directory setup throws an
 * IOException, so callers must check for null. The id-and-size overload has no checked failure.
 */
package com.elrivik.andersen.patternbook.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {
	
	@Inject
	public StorageLocationFactory() { 
		
	}
	
	StorageLocation createStorageLocation(File location) {
		StorageLocation ret = null;
		try {
			ret = new StorageLocation(location);
		} catch (IOException e) { }
		return ret;
	}
	
	StorageLocation createStorageLocation(String volumeId, long size) {
		return new StorageLocation(volumeId, size);
	}
}
