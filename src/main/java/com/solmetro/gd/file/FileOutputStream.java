package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.FileOutputStreamImpl;

import com.solmetro.gd.utils.DelegatingChecker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream writing to a file in the container.
 */
public class FileOutputStream extends OutputStream {

    private FileOutputStreamImpl _impl = null;

    /**
     * Constructs the FileOutputStream for the given file.
     *
     * @param file
     *            the file to open for writing.
     * @throws java.io.FileNotFoundException
     *             if the container has been wiped or the file can not be opened for writing.
     */
    public FileOutputStream(File file) throws FileNotFoundException {
        // Takes this package's File, not java.io.File. It delegates to the one-argument String
        // constructor, which opens with append false.
        this(file.getPath());
    }
    /**
     * Constructs the FileOutputStream using the given {@code file} stream,
     * optionally in append mode.
     *
     * @param file
     *            the file to open for writing.
     * @param append
     *            whether or not to open the file for appending.
     * @throws java.io.FileNotFoundException
     *             if the container has been wiped or the file can not be opened for writing.
     */
    public FileOutputStream(File file, boolean append)
        throws FileNotFoundException
    {
        this(file.getPath(), append);
    }
    /**
     * Constructs the FileOutputStream to output to the file it specifies. Same
     * as calling FileOutputStream(name, false).
     *
     * @param name
     *            the name of the file to open for writing.
     * @throws java.io.FileNotFoundException
     *             if the container has been wiped or the file can not be opened for writing.
     */
    public FileOutputStream(String name)
        throws FileNotFoundException
    {
        // Checked before the FileOutputStreamImpl is created, so no file is opened for writing
        // when isWiped() is true.
        if (DelegatingChecker.getInstance().isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }
        this._impl = new FileOutputStreamImpl(name, false);
    }
    /**
     * Constructs the FileOutputStream to output to the file it specifies,
     * optionally in append mode.
     *
     * @param name
     *            the name of the file to open for writing.
     * @param append
     *            whether to open the file for appending.
     * @throws java.io.FileNotFoundException
     *             if the container has been wiped or the file can not be opened for writing.
     */
    public FileOutputStream(String name, boolean append)
        throws FileNotFoundException
    {
        if (DelegatingChecker.getInstance().isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }
        this._impl = new FileOutputStreamImpl(name, append);
    }

    public void close() throws IOException {
        // The same check runs on every call, so a stream opened earlier throws once isWiped()
        // reports true.
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            this._impl.close();
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    public void flush() throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            this._impl.flush();
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Passes the int unchanged, and FileOutputStreamImpl is given the full value.
     */
    public void write(int oneByte) throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            this._impl.write(oneByte);
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    public void write(byte[] buffer) throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            this._impl.write(buffer);
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            this._impl.write(buffer, offset, count);
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

}
