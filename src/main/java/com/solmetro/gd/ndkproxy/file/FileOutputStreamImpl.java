/*
 * Opens a file under the container directory for writing or appending, and passes writes straight
 * through to it.
 */
package com.solmetro.gd.ndkproxy.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Writes a container file, creating its directories.
 */
public class FileOutputStreamImpl extends FilterOutputStream {

    public FileOutputStreamImpl(String name, boolean append) throws FileNotFoundException {
        super(open(name, append));
    }

    private static FileOutputStream open(String name, boolean append) throws FileNotFoundException {
        File file = new File(GDFileSystemImpl.getAbsoluteEncryptedPath(name));
        // The result of mkdirs is ignored. If the directories cannot be made, the FileOutputStream
        // constructor reports it as FileNotFoundException.
        file.getParentFile().mkdirs();
        return new FileOutputStream(file, append);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // FilterOutputStream would write this range one byte at a time through write(int); this
        // passes the whole range in one call.
        out.write(buffer, offset, count);
    }
}
