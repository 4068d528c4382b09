package com.elrivik.andersen.patternbook.library.operation;

/**
 * Download progress indicator class
 */
public class DownloadProgress {
	
	private long _totalBytes = 0;
	private long _bytesDownloaded = 0;
	private long _bytesValidated = 0;
	private long _bytesExtracted = 0;
	
	public DownloadProgress(long total) {
		_totalBytes = total;
	}
	
	/**
	 * Record the number of bytes downloaded so far
	 * 
	 * @param bytesDownloaded the number of bytes downloaded
	 */
	protected void setBytesDownloaded(long bytesDownloaded) {
		_bytesDownloaded = bytesDownloaded;
	}
	
	/**
	 * @return The total number of bytes to download
	 */
	public long getTotalBytes() {
		return _totalBytes;
	}
	
	/**
	 * @return The total number of bytes downloaded so far 
	 */
	public long getBytesDownloaded() {
		return _bytesDownloaded;
	}
	
	/**
	 * @return number of bytes that passed validation check
	 */
	public long getBytesValidated() {
		return _bytesValidated;
	}
	
	/**
	 * @return number of bytes that been extracted
	 */
	public long getBytesExtracted() {
		return _bytesExtracted;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DownloadProgress other = (DownloadProgress) obj;
		if (_bytesDownloaded != other._bytesDownloaded)
			return false;
		if (_bytesExtracted != other._bytesExtracted)
			return false;
		if (_bytesValidated != other._bytesValidated)
			return false;
		if (_totalBytes != other._totalBytes)
			return false;
		return true;
	}

	/**
	 * Update external object instance with progress information;
	 * null values keep this instance's value
	 * 
	 * @param destination the instance to update
	 * @param totalBytes
	 * @param bytesDownloaded
	 * @param bytesExtracted
	 * @param bytesValidated
	 */
	protected void override(DownloadProgress destination, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
		destination._totalBytes = (totalBytes != null ? totalBytes.longValue() : _totalBytes);
		destination._bytesDownloaded = (bytesDownloaded != null ? bytesDownloaded.longValue() : _bytesDownloaded);
		destination._bytesValidated = (bytesValidated != null ? bytesValidated.longValue() : _bytesValidated);
		destination._bytesExtracted = (bytesExtracted != null ? bytesExtracted.longValue() : _bytesExtracted);
	}
}
