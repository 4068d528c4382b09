/*
 * Maps one cached preview to a database row through ORMLite annotations, recording its size,
 * folio, orientation, version and image file. ORMLite needs the no-argument constructor to build
 * instances when it reads rows.
 */
package com.elrivik.andersen.patternbook.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.model.Orientation;

import java.io.File;

/**
 * Persisted to a database to keep track of cached previews.
 */
@DatabaseTable
public class FolioPreviewRecord {
	@DatabaseField(generatedId = true) protected int _id; 
	/**
	 * Width, height, folioId and orientation form one unique combination, so there is at most one
	 * row per folio, size and orientation; version is not part of it.
	 */
	@DatabaseField(columnName = "width", uniqueCombo = true) protected int width = 0; 
	@DatabaseField(columnName = "height", uniqueCombo = true) protected int height = 0; 
	@DatabaseField(columnName = "folioId", uniqueCombo = true) protected String folioId = null;
	@DatabaseField(columnName = "orientation", uniqueCombo = true) protected Orientation orientation = null;
	@DatabaseField(columnName = "version") protected int version = 0;
	/**
	 * The File is stored as serialized bytes, not as a path string.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE) protected File cachedImageFile = null;
	
	FolioPreviewRecord() {
		// No-op.
	}
}
