/*
 * Downloads one folio part over HTTP into its temp file, checks the file's MD5 and unzips it into
 * the part's root, reporting a Progress as each stage advances. doWork runs the stages in order:
 * download is repeated until it returns true, each pass resuming from the temp file's length, then
 * validate and extract run, with interruption checks between them. Every failure goes through
 * fail, which logs a client event and builds a PartDownloadException. cleanUp then decides from
 * that exception's code whether the temp file is kept for a later resume or the part's temp file,
 * files and installed version are reset.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.library.operation.exceptions.PartDownloadException;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.model.Content;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.factories.StreamFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one part (an article or other folio part) into its temp file, resuming from the bytes
 * already there, checks its MD5, unzips it into the part's root and marks the part installed.
 */
public class PartDownload extends Operation<PartDownload.Progress>
{
	/**
	 * Size of the read buffers and of the stream buffers used for download, hashing and unzipping:
	 * 65536 bytes.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	@Inject NavigationController _navigationController;
	@Inject BackgroundExecutor _executor;
	@Inject LoggingService _loggingService;
	@Inject DistributionService _distributionService;
	@Inject StreamFactory _streamFactory;
	@Inject FileUtils _fileUtils;

	private final FolioPart<?> _part;

	/**
	 * Starts with a Progress whose counters are zero and whose total is the part's download size,
	 * so listeners have a value before doWork runs.
	 */
	PartDownload(FolioPart<?> part)
	{
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_part = part;
		setProgress(new Progress(part));
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		setOwner(_part);
	}

	public FolioPart<?> getPart()
	{
		return _part;
	}

	@Override
	protected void doWork() throws Throwable
	{
		File tempFile;
		try
		{
			// Getting the temp file needs the operation's modification key; an IOException here
			// becomes INTERNAL_FILESYSTEM_EXCEPTION, which cleanUp does not treat as resumable.
			tempFile = _part.getTempFile(_key);
		}
		catch (IOException e)
		{
			throw fail(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to create the temp file", e,
					LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR);
		}
		// Records the server version being fetched before any byte is written; cleanUp sets it
		// back to -1 unless the failure is a non-cancelled NETWORK_UNAVAILABLE one.
		_part.setInstalledVersion(_key, _part.getCurrentServerVersion());

		// a pause closes the connection; the download goes on from the temp file's length on resume
		while (!download(tempFile))
		{
			// Reached only when download returned false because wasInterrupted was set; the next
			// call to download reopens the connection at the temp file's current length.
			checkForInterruption();
		}
		// Validation and extraction each start only after another interruption check, and
		// extraction only after the MD5 matched, since validate throws on a mismatch.
		checkForInterruption();
		validate(tempFile);
		checkForInterruption();
		extract(tempFile);

		// The part is marked installed before the temp file is deleted, so a failed delete only
		// logs a warning and leaves the part installed.
		_part.setInstalled(_key, true);
		if (!tempFile.delete())
		{
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete temp file %s", tempFile);
		}
	}

	/**
	 * @return false if the operation was interrupted before the part was fully downloaded
	 */
	private boolean download(File tempFile) throws PartDownloadException
	{
		// The temp file's length is the resume offset. Example: with a total of 1000, a 400-byte
		// temp file requests bytes from 400, while a 1000-byte file returns true without any
		// request. A total of 0 or less means the size is unknown, and both this shortcut and the
		// short-body check below are skipped.
		long offset = tempFile.length();
		final long total = _part.getDownloadSize();
		if (total > 0 && offset >= total)
		{
			return true;
		}

		DpsLog.d(DpsLogCategory.DOWNLOAD, "Downloading part [%s] from byte %d of %d", _part.getId(), offset, total);
		HttpURLConnection connection = _distributionService.getConnectionForPartDownload(_part, offset);
		// A missing connection is reported as NETWORK_UNAVAILABLE, which cleanUp treats as
		// resumable and so keeps the temp file.
		if (connection == null)
		{
			throw fail(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No connection for part " + _part.getId(), null,
					LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED);
		}

		InputStream in = null;
		OutputStream out = null;
		try
		{
			final int responseCode = connection.getResponseCode();
			// A 416 answer counts as completion only with a non-zero offset; with offset 0 it
			// falls through to the success check and fails.
			if (responseCode == 416 && offset > 0)
			{
				// the requested range starts at the end: everything is already here
				return true;
			}
			if (!HttpUtils.isHttpSuccessful(responseCode))
			{
				throw fail(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Part download answered HTTP " + responseCode, null,
						LoggingService.ClientEventUnderlyingReason.ARTICLE_DOWNLOAD_FAILED);
			}

			// Appending needs both a non-zero offset and a response that HttpUtils accepts as a
			// range answer; otherwise the body is the whole part, so offset restarts at 0 and the
			// file is opened with append false.
			final boolean append = offset > 0 && HttpUtils.canSupportRange(responseCode);
			if (!append)
			{
				offset = 0;
			}
			in = connection.getInputStream();
			try
			{
				out = _streamFactory.createFileOutputStream(tempFile, append, BUFFER_SIZE);
			}
			catch (IOException e)
			{
				throw fail(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + tempFile, e,
						LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR);
			}

			final byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				try
				{
					out.write(buffer, 0, read);
				}
				catch (IOException e)
				{
					throw fail(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + tempFile, e,
							LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR);
				}
				// offset counts every byte in the file, including those from earlier passes, so
				// progress shows the total downloaded so far and not just this response.
				offset += read;
				reportProgress(offset, 0, 0);

				// Checked after every buffer; returning false leaves the written bytes in the temp
				// file for the next pass, and the finally block still closes both streams and
				// disconnects.
				if (wasInterrupted())
				{
					return false;
				}
			}
			if (total > 0 && offset < total)
			{
				// the connection ended early: what arrived stays, and the next download resumes from it
				throw fail(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Part download of " + _part.getId() + " broke off at byte " + offset + " of " + total,
						null, LoggingService.ClientEventUnderlyingReason.ARTICLE_DOWNLOAD_FAILED);
			}
			return true;
		}
		catch (IOException e)
		{
			// An IOException from the response code, the input stream or a read is reported as
			// NETWORK_UNAVAILABLE, so cleanUp keeps the partial file for resume.
			throw fail(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Part download of " + _part.getId() + " broke off", e,
					LoggingService.ClientEventUnderlyingReason.ARTICLE_DOWNLOAD_FAILED);
		}
		finally
		{
			close(in);
			close(out);
			connection.disconnect();
		}
	}

	/**
	 * Hashes the whole temp file with MD5 and compares its lower-case hex form with the part's
	 * expected value, ignoring case and the expected value's surrounding whitespace. Without an
	 * expected MD5 the file is reported as fully validated and is not read. While hashing, the
	 * downloaded length stays fixed in the progress and the hashed byte count rises, with an
	 * interruption check after each buffer.
	 */
	private void validate(File tempFile) throws Throwable
	{
		final long downloaded = tempFile.length();
		final String expected = _part.getMd5();
		if (Strings.isNullOrEmpty(expected))
		{
			reportProgress(downloaded, downloaded, 0);
			return;
		}

		final MessageDigest digest = _streamFactory.getMD5Digest();
		InputStream in = null;
		long validated = 0;
		try
		{
			in = _streamFactory.createFileInputStream(tempFile, BUFFER_SIZE);
			final byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, read);
				validated += read;
				reportProgress(downloaded, validated, 0);
				checkForInterruption();
			}
		}
		catch (IOException e)
		{
			throw fail(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to read " + tempFile, e,
					LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR);
		}
		finally
		{
			close(in);
		}

		// Example: a 16-byte digest becomes 32 hex characters, and an expected value in upper case
		// with a trailing newline still matches.
		final String actual = BaseEncoding.base16().lowerCase().encode(digest.digest());
		if (!actual.equalsIgnoreCase(expected.trim()))
		{
			// a damaged file is not resumed
			tempFile.delete();
			throw fail(ViewerExceptionCode.INVALID_MD5, "MD5 of part " + _part.getId() + " is " + actual + ", expected " + expected, null,
					LoggingService.ClientEventUnderlyingReason.MD5_MISMATCH);
		}
	}

	/**
	 * Unzips the temp file into the part's root, creating the root and any parent directories.
	 * Each entry's canonical path must start with the root's canonical path plus a separator, or
	 * an IOException rejects the archive; every IOException becomes EXTRACTION_EXCEPTION, after
	 * which cleanUp removes the root unless the part is marked installed.
	 */
	private void extract(File tempFile) throws Throwable
	{
		final long downloaded = tempFile.length();
		final File root = _part.getRoot();
		if (root == null || _fileUtils.ensureDirExists(root) == null)
		{
			throw fail(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "No root directory for part " + _part.getId(), null,
					LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR);
		}

		ZipInputStream zip = null;
		long extracted = 0;
		try
		{
			// The trailing separator keeps a sibling from passing the prefix test: with root
			// /a/HTMLResources, the path /a/HTMLResourcesX/f starts with /a/HTMLResources but not
			// with /a/HTMLResources/.
			final String rootPath = root.getCanonicalPath() + File.separator;
			zip = _streamFactory.createZipInputStream(_streamFactory.createFileInputStream(tempFile, BUFFER_SIZE));
			final byte[] buffer = new byte[BUFFER_SIZE];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				checkForInterruption();

				final File file = _fileUtils.createFile(root, entry.getName());
				if (!file.getCanonicalPath().startsWith(rootPath))
				{
					throw new IOException("Zip entry outside the part root: " + entry.getName());
				}
				// Directory entries only create their directory; file entries create their parent
				// first, since a zip archive need not list directory entries before the files in
				// them.
				if (entry.isDirectory())
				{
					_fileUtils.ensureDirExists(file);
					continue;
				}
				_fileUtils.ensureDirExists(file.getParentFile());

				final OutputStream out = _streamFactory.createFileOutputStream(file, false, BUFFER_SIZE);
				try
				{
					int read;
					while ((read = zip.read(buffer)) != -1)
					{
						out.write(buffer, 0, read);
					}
				}
				finally
				{
					close(out);
				}

				// Extraction progress is approximated by summing compressed sizes, capped at the
				// download length; entries with an unknown size (-1) or size 0 add nothing.
				// Example: with 1000 bytes downloaded, entries of 600 and 500 compressed bytes
				// report 600, then 1000.
				if (entry.getCompressedSize() > 0)
				{
					extracted = Math.min(downloaded, extracted + entry.getCompressedSize());
					reportProgress(downloaded, downloaded, extracted);
				}
			}
		}
		catch (IOException e)
		{
			throw fail(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to extract part " + _part.getId(), e,
					LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED);
		}
		finally
		{
			close(zip);
		}
		// The final report sets all three counters equal, marking the stage complete even when the
		// compressed sizes did not add up to the download length.
		reportProgress(downloaded, downloaded, downloaded);
	}

	/**
	 * A cancelled or failed part starts again from scratch; after a network failure the temp file
	 * is kept so that the next download resumes it.
	 */
	@Override
	protected void cleanUp()
	{
		// Only a non-cancelled failure with NETWORK_UNAVAILABLE returns early, keeping the temp
		// file and the recorded installed version for a resume; any cancellation and any other
		// throwable fall through.
		final Throwable throwable = getThrowable();
		if (!isCancelled() && throwable instanceof PartDownloadException
				&& ((PartDownloadException) throwable).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
		{
			return;
		}

		// Errors while cleaning up are caught and only logged as a warning.
		try
		{
			_part.getTempFile(_key).delete();
			final File root = _part.getRoot();
			// The root is removed only while the part is not marked installed, so the files of an
			// installed part are kept.
			if (root != null && !_part.isInstalled())
			{
				_fileUtils.recursiveDelete(root, null);
			}
			_part.setInstalledVersion(_key, -1);
		}
		catch (Exception e)
		{
			DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to clean up the download of part [%s]", _part.getId());
		}
	}

	/**
	 * Sends a VIEWER_ARTICLE_ERROR client event tagged with the folio id (null when the part has
	 * no folio), the part id, the numeric code and the reason, then returns the exception so
	 * callers can write throw fail(...).
	 */
	private PartDownloadException fail(ViewerExceptionCode code, String message, Throwable cause,
			LoggingService.ClientEventUnderlyingReason reason)
	{
		final String folioId = _part.getFolio() != null ? _part.getFolio().getId() : null;
		_loggingService.createLogBuilder()
				.setIssueId(folioId)
				.setArticleId(_part.getId())
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
				.setExternalErrorCode(Integer.toString(code.getCode()))
				.setClientEventUnderlyingReason(reason)
				.send();
		return new PartDownloadException(code, message, cause);
	}

	/**
	 * Builds a fresh Progress for each report instead of changing the current one, with the part's
	 * download size as its total.
	 */
	private void reportProgress(long downloaded, long validated, long extracted)
	{
		final Progress progress = new Progress(_part);
		progress._bytesDownloaded = downloaded;
		progress._bytesValidated = validated;
		progress._bytesExtracted = extracted;
		updateProgress(progress);
	}

	/**
	 * Close failures are logged and swallowed, so closing in a finally block does not replace the
	 * exception already being thrown.
	 */
	private static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to close stream");
			}
		}
	}

	/**
	 * Byte counters of the download, validation and extraction stages, all against the same total;
	 * the total can be 0 or less when the part's size is unknown.
	 */
	public static class Progress
	{
		protected final long _totalBytes;
		protected long _bytesDownloaded = 0;
		protected long _bytesValidated = 0;
		protected long _bytesExtracted = 0;
		private final Content<?> _content;

		public Progress(FolioPart<?> part)
		{
			this(part.getDownloadSize(), part);
		}

		public Progress(long totalBytes, Content<?> content)
		{
			_totalBytes = totalBytes;
			_content = content;
		}

		public long getTotalBytes()
		{
			return _totalBytes;
		}

		public long getBytesDownloaded()
		{
			return _bytesDownloaded;
		}

		public long getBytesValidated()
		{
			return _bytesValidated;
		}

		public long getBytesExtracted()
		{
			return _bytesExtracted;
		}

		public Content<?> getContent()
		{
			return _content;
		}

		/**
		 * Copies the total and all three counters into a new instance; the content reference is
		 * shared, not copied.
		 */
		@Override
		public Progress clone()
		{
			final Progress progress = new Progress(_totalBytes, _content);
			progress._bytesDownloaded = _bytesDownloaded;
			progress._bytesValidated = _bytesValidated;
			progress._bytesExtracted = _bytesExtracted;
			return progress;
		}
	}
}
