/*
 * Wraps a FileInputStreamImpl so container files are read through the standard InputStream API.
 * Each method forwards to the wrapped stream only while it is set and DelegatingChecker reports no
 * wipe. Otherwise most methods throw IOException, while mark does nothing and markSupported
 * returns false.
 */
package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.FileInputStreamImpl;
import com.solmetro.gd.utils.DelegatingChecker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every operation checks DelegatingChecker.isWiped() on each call, so a stream opened earlier
 * stops working once it reports true.
 */
public class FileInputStream extends InputStream {

    /**
     * Set once by the constructor and never cleared here; each method still tests it for null
     * before delegating.
     */
    private FileInputStreamImpl _impl = null;

    public FileInputStream(java.io.File file) throws FileNotFoundException {
        // getPath() passes the File's path as given, so a relative File stays relative rather than
        // being made absolute first.
        this(file.getPath());
    }

    public FileInputStream(String path) throws FileNotFoundException  {

        // Fails before any FileInputStreamImpl is created, so nothing is opened when isWiped() is
        // true.
        if (DelegatingChecker.getInstance().isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }
        this._impl = new FileInputStreamImpl(path);
    }

    public int available() throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            return this._impl.available();
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    public void close() throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            this._impl.close();
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * InputStream.mark declares no checked exception, so after a wipe the call is ignored instead
     * of throwing.
     */
    public void mark(int readlimit) {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            this._impl.mark(readlimit);
        }
    }

    /**
     * Returning false after a wipe tells callers not to rely on mark and reset, which would then
     * throw.
     */
    public boolean markSupported() {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            return this._impl.markSupported();
        }
        return false;
    }

    public int read() throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            return this._impl.read();
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    public int read(byte[] buffer) throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            return this._impl.read(buffer);
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * offset and count reach the impl unchanged, so any range checking is left to it.
     */
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            return this._impl.read(buffer, offset, count);
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    public void reset() throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            this._impl.reset();
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * The returned count comes from the impl, and a negative amount is passed on as it is.
     */
    public long skip(long amount) throws IOException {
        if (_impl != null && !DelegatingChecker.getInstance().isWiped()) {
            return this._impl.skip(amount);
        }
        else {
            throw new IOException("container has been wiped");
        }
    }

}
