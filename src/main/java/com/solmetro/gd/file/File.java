/*
 * A java.io.File that keeps a container path as its own path but answers queries from the stored
 * file that GDFileSystemImpl maps that path to. Each query builds the mapped file afresh, and
 * listFiles wraps the child names back into container Files.
 */
package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.GDFileSystemImpl;

/**
 * A file in the secure container. Paths are container paths ("/" is the container root); the
 * members below act on the container's directory.
 */
public class File extends java.io.File {

    public File(String path) {
        super(path);
    }

    public File(String dir, String name) {
        super(dir, name);
    }

    public File(java.io.File dir, String name) {
        super(dir, name);
    }

    private java.io.File stored() {
        return new java.io.File(GDFileSystemImpl.getAbsoluteEncryptedPath(getPath()));
    }

    /** The path from the container root. */
    @Override
    public String getAbsolutePath() {
        String path = getPath();
        // A relative path gains a leading separator: "docs/a.txt" gives "/docs/a.txt", while "/a"
        // stays as it is; nothing is resolved against the working directory.
        return path.startsWith(separator) ? path : separator + path;
    }

    @Override
    public boolean exists() {
        return stored().exists();
    }

    @Override
    public boolean isFile() {
        return stored().isFile();
    }

    @Override
    public long length() {
        return stored().length();
    }

    @Override
    public long lastModified() {
        return stored().lastModified();
    }

    @Override
    public boolean delete() {
        return stored().delete();
    }

    @Override
    public File[] listFiles() {
        String[] names = stored().list();
        // list() gives null when the stored path is not a directory or cannot be read, and that
        // null is passed on.
        if (names == null) {
            return null;
        }
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            // Children are built from this container File, not from the stored one, so they keep
            // container paths.
            files[i] = new File(this, names[i]);
        }
        return files;
    }
}
