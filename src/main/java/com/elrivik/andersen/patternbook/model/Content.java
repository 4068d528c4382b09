/*
 * Content owns operations, can be persisted, and reports its local storage id and download size.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.library.operation.OperationOwner;
import com.elrivik.andersen.patternbook.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {
	String getLocalStorageId();
	long getDownloadSize();
}
