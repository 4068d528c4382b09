/*
 * FolioDownloadProgress holds folio download progress: the base DownloadProgress counts plus the
 * download stage and a requested-byte total. Updates build a new instance through cloneForUpdate,
 * where a null argument keeps the current value. equals and hashCode include both added fields.
 */
package com.elrivik.andersen.patternbook.library.operation;

public class FolioDownloadProgress extends DownloadProgress
{
	public enum State
	{
		QUOTA_PENDING,
		QUOTA,
		ENTITLEMENT,
		METADATA,
		DOWNLOADING,
		NONCE, 
		COMPLETED
	}
	/**
	 * Every instance starts at QUOTA_PENDING; FolioDownload moves it to DOWNLOADING in
	 * preDownloadExtra.
	 */
	private State _state = State.QUOTA_PENDING;
	private long _totalRequestedBytes = 0;
	
	public FolioDownloadProgress(long totalBytes)
	{
		super(totalBytes);
	}
	
	public State getState()
	{
		return _state;
	}
	
	public long getTotalRequestedBytes()
	{
		return _totalRequestedBytes;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_state == null) ? 0 : _state.hashCode());
		// Folds the long into an int by XOR-ing its high and low 32 bits.
		result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass()) { return false; }
		FolioDownloadProgress other = (FolioDownloadProgress) obj;
		if (_state != other._state)
		{
			return false;
		}
		else if (_totalRequestedBytes != other._totalRequestedBytes) { return false; }
		return true;
	}

	public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long downloaded, Long skipped, Long failed, State state)
	{
		// For example, cloneForUpdate(null, 2048L, null, null, null, null) gives a copy with this
		// total byte count, requested bytes set to 2048 and the same state. The other counts are
		// passed to the base override.
		FolioDownloadProgress clonedProgress = new FolioDownloadProgress((totalBytes != null) ? totalBytes : this.getTotalBytes());
		super.override(clonedProgress, totalBytes, downloaded, skipped, failed);
		override(clonedProgress, totalRequestedBytes, state);
		return clonedProgress;
	}
	
	/**
	 * Overrides the totalRequestedBytes and the state; null values keep this instance's values.
	 */
	protected void override(FolioDownloadProgress progress, Long totalRequestedBytes, State state)
	{
		progress._totalRequestedBytes = (totalRequestedBytes != null) ? totalRequestedBytes : _totalRequestedBytes;
		progress._state = (state == null) ? this._state : state;
	}
}
