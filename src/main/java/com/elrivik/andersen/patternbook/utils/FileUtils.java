package com.elrivik.andersen.patternbook.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils
{
    private final static Normalizer.Form[] UNICODE_NORMALIZATION_FORMS =
            {Normalizer.Form.NFD, Normalizer.Form.NFC};
    private final static String[] FILE_SIZE_UNITS =
            {MainApplication.getResourceString(R.string.byteAbbrev),
                    MainApplication.getResourceString(R.string.kilobyteAbbrev),
                    MainApplication.getResourceString(R.string.megabyteAbbrev),
                    MainApplication.getResourceString(R.string.gigabyteAbbrev),
                    MainApplication.getResourceString(R.string.terabyteAbbrev)};

    @Inject
    public FileUtils()
    {
    }

    /**
     * Deletes a given file or directory (recursively). Files are only deleted if the fileFilter (if
     * any) returns true. If the filter does not return true for one or more of the files in the
     * directory, files without a true accept filter will not be deleted, and the directory will not
     * be deleted as well. The path given does not need to exist. If it does exist, it must be able
     * to be deleted (we execute the filter first and then attempt the delete).
     *
     * @param path File or directory to delete.
     * @param fileFilter An optional filter to control which files we delete.
     * @return true if the path does not exist or was otherwise successfully deleted, false
     *         otherwise.
     */
    public boolean recursiveDelete(File path, FileFilter fileFilter)
    {
        if (path == null)
        {
            throw new NullPointerException();
        }

        boolean success = true;

        File[] childFiles = null;
        if (path.isDirectory())
        {
            childFiles = path.listFiles();
        }

        if (childFiles != null)
        {
            for (File child : childFiles)
            {
                success = recursiveDelete(child, fileFilter) && success;
            }
        }

        boolean okayToDelete = true;
        if (success && fileFilter != null)
        {
            okayToDelete = fileFilter.accept(path);
        }

        return success && okayToDelete ? path.delete() : success;
    }

    public File createTempFile(String prefix, String suffix, File directory) throws IOException
    {
        return File.createTempFile(prefix, suffix, directory);
    }

    public File createFile(String filePath)
    {
        return new File(filePath);
    }

    public File createFile(File directory, String filename)
    {
        return new File(directory, filename);
    }

    public File appendPathToFile(File file, String filePath)
    {
        return createFile(file.getAbsolutePath() + File.separatorChar + filePath);
    }

    public StatFs createStatFs(String path)
    {
        return new StatFs(path);
    }

    public boolean pathExists(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Normalizes the unicode in the input string to ensure it matches the path on the file system.
     * 
     * @param inputFilePath the file path to be normalized
     * @return A normalized form of the input path if it exists. Otherwise the input path returned.
     */
    public String normalizeUnicodeInFilePath(String inputFilePath)
    {
        String normalizedPath = inputFilePath;

        if (!pathExists(normalizedPath))
        {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS)
            {
                if (!Normalizer.isNormalized(normalizedPath, form))
                {
                    String tempPath = Normalizer.normalize(normalizedPath, form);
                    if (pathExists(tempPath))
                    {
                        normalizedPath = tempPath;
                        break;
                    }
                }
            }
        }
        return normalizedPath;
    }

    /**
     * Turns a file size (in bytes) into a string represenation of the file size and a bytes type
     * label scaled up; e.g., more appropriate bytes label is used for readability.
     * 
     * @param fileSize to turn into a string
     * @return Pair of file size in the new units and a suffix, e.g. <"1", "KB">. If size is zero
     *         or less, return is "0", "".
     */
    public Pair<String, String> getReadableFileSize(long fileSize)
    {
        // Default
        Pair<String, String> formattedSize = new Pair<String, String>("0", "");

        if (fileSize > 0)
        {
            int i = (int) (Math.log10(fileSize) / Math.log10(1024));
            DecimalFormat dec = new DecimalFormat("#,##0.#");
            formattedSize =
                    new Pair<String, String>(dec.format(fileSize / Math.pow(1024, i)),
                            FILE_SIZE_UNITS[i]);
        }

        return formattedSize;
    }

    /**
     * This is a "best effort" test to see if the given filePath corresponds to writable storage.
     * This method attempts to be as efficient with its appraoch as possible, and might report false
     * positives.
     * 
     * @param filePath path you'd like to write to.
     * @return true if the path is capable of being written to at some point in the future, false
     *         otherwise.
     */
    public boolean canWriteCompat(final File filePath)
    {
        boolean canWrite = false;
        if (filePath != null)
        {
            // At a minimum, we know we cannot write to any media that is read-only. So check that
            // before doing anything else
            final String storageState = EnvironmentCompat.getStorageState(filePath);
            canWrite =
                    Environment.MEDIA_MOUNTED.equals(storageState)
                            || (Environment.MEDIA_UNKNOWN.equals(storageState) && filePath
                                    .canWrite());
        }
        return canWrite;
    }

    public File buildPath(File current, String... next)
    {
        for (String folderName : next)
        {
            current = current == null ? new File(folderName) : new File(current, folderName);
        }

        return current;
    }

    /**
     * Check to determine if directory exists, and try to make it if it doesn't
     * 
     * @param directory the directory to check or create
     * @return directory or null (if directory does not exist)
     */
    public File ensureDirExists(final File directory)
    {
        File outputDir = directory;

        // Check once more in case the directory appeared in the meantime
        if (!outputDir.exists() && !outputDir.mkdirs())
        {
            if (!outputDir.exists())
            {
                DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", outputDir);
                outputDir = null;
            }
        }
        return outputDir;
    }

    public String readFirstLine(File file, Charset charset) throws IOException
    {
        return Files.readFirstLine(file, charset);
    }

    public void write(byte[] data, File destFile) throws IOException
    {
        Files.write(data, destFile);
    }

    public void touch(final File file) throws IOException
    {
        Files.touch(file);
    }

}
