/*
 * Creates buffered file streams, zip readers and MD5 digests, plus a stream wrapper that counts
 * bytes read. createMonitoredFileInputStream stacks the counter over a buffered file stream. The
 * count therefore reflects bytes handed to the caller, not bytes fetched from the file.
 */
package com.elrivik.andersen.patternbook.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {
    @Inject
    public StreamFactory(){}

    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }
    public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        // BufferedInputStream rejects a bufferSize of 0 or less with IllegalArgumentException.
        return new BufferedInputStream(new FileInputStream(file),bufferSize);
    }
    public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        return new MonitoredInputStream(createFileInputStream(file,bufferSize));
    }
    public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        // With append false an existing file is truncated; with append true, writes go to its end.
        return new BufferedOutputStream(new FileOutputStream(file,append));
    }
    public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file,append),bufferSize);
    }
    public ZipInputStream createZipInputStream(InputStream inputStream) {
        return new ZipInputStream(inputStream);
    }

    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        // Each call returns a new digest, so callers never share its state.
        // NoSuchAlgorithmException arises if no provider offers MD5.
        return MessageDigest.getInstance("MD5");
    }

    public static class MonitoredInputStream extends InputStream{
        /**
         * Running total of bytes returned by the read methods; reaching the end of the stream adds
         * nothing.
         */
        private int _bytesRead = 0;
        private final InputStream _fos;
        public MonitoredInputStream(InputStream inputStream) throws FileNotFoundException {
            _fos = inputStream;
        }
        @Override
        public int read() throws IOException {
            int data = _fos.read();
            if(data != -1) {
                _bytesRead++;
            }
            return data;
        }
        @Override
        public int read(byte[] buffer) throws IOException {
            // offset holds the number of bytes read, so a 512-byte read adds 512, and the -1
            // returned at end of stream is skipped.
            int offset =  _fos.read(buffer);
            if(offset != -1) {
                _bytesRead+=offset;
            }
            return offset;
        }
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read =  _fos.read(buffer, offset, length);
            if(read != -1) {
                _bytesRead+=read;
            }
            return read;
        }
        public void close() throws IOException{
            // Closing the wrapped stream also closes the buffered and file streams beneath it.
            _fos.close();
            super.close();
        }
    }
}
