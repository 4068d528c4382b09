/*
 * Describes one storage volume the app can keep files on, identified by a volume id. The file
 * constructor injects dependencies and creates the directory. For any directory other than the
 * app's external files dir, it then reuses or writes a random UUID in a .volumeid file and adds a
 * .nomedia marker; the external files dir itself gets the fixed id "internal". The second
 * constructor records only an id and a size with no file, so its free space reads as 0. Equality
 * and hashing use the file and the volume id together.
 */
package com.elrivik.andersen.patternbook.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

public class StorageLocation {

	@Inject
	StorageUtils _storageUtils;
	
	@Inject
	FileUtils _fileUtils;
	
	private final File _file;
	private final boolean _isInternal;
	private String _volumeId = null;
	private Long _totalBytes = null;
	
	// On disk location
	StorageLocation(File file) throws IOException {
		// Injection runs first so that _fileUtils is set before the directory setup below uses it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		if (file == null) {
			throw new NullPointerException("file must not be null");
		}
		_file = file;
		// Only equality with getExternalFilesDir(null) decides _isInternal, and that flag skips
		// the volume id file and the .nomedia step.
		_isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));
		
		_fileUtils.ensureDirExists(_file);
		
		if (_isInternal == false) {
			// A single .volumeid file holds the volume id of this location
			boolean haveVolumeId = false;
			File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
			if (volumeIdFile.exists()) {
				try {
					String volumeId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
					// A null first line counts as no id, so a new one is generated and written
					// below.
					if (volumeId != null) {
						_volumeId = volumeId;
						haveVolumeId = true;
					}
				} catch (IOException e) {
					// Can't read: Make a new one		
					DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
				}
			}
			if (!haveVolumeId) {
				String volumeId = UUID.randomUUID().toString();
				try {
					_fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volumeIdFile);
					_volumeId = volumeId;
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
					// Rethrowing means no location is built without a persisted volume id.
					throw e;
				}
			}
			
			// .nomedia keeps media scanners out of this directory
			File nomedia = _fileUtils.createFile(_file, ".nomedia");
			if (!nomedia.exists()) {
				try {
					_fileUtils.touch(nomedia);
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
					throw e;
				}
			}
		} else {
			_volumeId = "internal";
		}
	}
	
	// Any location
	StorageLocation(String volumeId, long totalBytes) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_volumeId = volumeId;
		_totalBytes = totalBytes;
		_isInternal = false;
		_file = null;
		
	}
	
	public boolean canWrite() {
		return _fileUtils.canWriteCompat(_file);
	}
	
	public String getVolumeId() {
		return _volumeId;
	}
	
	public long getTotalBytes() {
		// The total is computed on the first call and cached, so later calls don't reflect any
		// change in the volume's size.
		if (_totalBytes == null) { 
			_totalBytes = _file == null ? 0 : _file.getTotalSpace();
		}
		return _totalBytes;
	}
	
	public long getFreeBytes() {
		return _file == null ? 0 : _file.getUsableSpace();
	}
	
	public File getFile() { 
		return _file;
	}
	
	public boolean isInternal() {
		return _isInternal;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(_file, _volumeId);
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		
		if (obj instanceof StorageLocation) {
			StorageLocation sl = (StorageLocation)obj;
			ret = Objects.equal(_file, sl._file) &&
				  Objects.equal(_volumeId, sl._volumeId);
		}
		
		return ret;
	}
	
	@Override
	public String toString() {
	    return MoreObjects.toStringHelper(this)
	    			.add("file", _file)
	    			.add("volumedId", _volumeId)
	    			.toString();
	  }
	
}
