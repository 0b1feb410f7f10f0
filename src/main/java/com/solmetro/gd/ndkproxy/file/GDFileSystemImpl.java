/*
 * Resolves caller paths against the container directory for the stream classes, and opens streams
 * for callers, turning the mode flags into an append switch.
 */
package com.solmetro.gd.ndkproxy.file;

import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.file.GDFileSystem;

import java.io.File;
import java.io.FileNotFoundException;

import container.ContainerManager;

/**
 * Maps container paths onto the container's directory, the one the secure store opened
 * (ContainerManager.getContainerDir()). Files are kept in clear there.
 */
public final class GDFileSystemImpl {

    private GDFileSystemImpl() {
    }

    public static FileOutputStream openFileOutput(String path, int mode) throws FileNotFoundException {
        // Only the MODE_APPEND bit is read from mode; other bits have no effect.
        return new FileOutputStream(path, (mode & GDFileSystem.MODE_APPEND) != 0);
    }

    public static FileInputStream openFileInput(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    public static String getAbsoluteEncryptedPath(String path) {
        File root = ContainerManager.getContainerDir();
        // Every stream open goes through here, so opening any file before the container is open
        // throws this unchecked exception rather than FileNotFoundException.
        if (root == null) {
            throw new IllegalStateException("the container is not open");
        }
        // The path is taken relative to the root, so "a/b.dat" becomes root/a/b.dat.
        return new File(root, path).getPath();
    }
}
