/*
 * Opens the file at the container path through GDFileSystemImpl and passes every read straight to
 * that stream.
 */
package com.solmetro.gd.ndkproxy.file;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;

/**
 * Reads a container file. available() gives the bytes left to read.
 */
public class FileInputStreamImpl extends FilterInputStream {

    public FileInputStreamImpl(String path) throws FileNotFoundException {
        super(new FileInputStream(GDFileSystemImpl.getAbsoluteEncryptedPath(path)));
    }
}
