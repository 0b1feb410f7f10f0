package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.GDFileSystemImpl;
import com.solmetro.gd.utils.DelegatingChecker;

import java.io.FileNotFoundException;

/**
 * Static methods for opening files in the container.
 */
public class GDFileSystem
{
    /**
     * Private constructor to prohibit creation of an instance of this class.
     */
    private GDFileSystem (){
    }

    /**
     * Opens a file using a given path (name) for writing.
     *
     * @param path relative path to file we get stream for, example: path/to/file
     * @param mode operation mode, private or append 
     * @return new file output stream
     * @see GDFileSystem#MODE_PRIVATE
     * @see GDFileSystem#MODE_APPEND
     * @throws java.io.FileNotFoundException if the container has been wiped or the supplied name is bad
     */
    public static FileOutputStream openFileOutput(String path, int mode) throws FileNotFoundException{

        // The open methods fail fast here and hand back null-free streams built by
        // GDFileSystemImpl.
        if (DelegatingChecker.getInstance().isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }

        // The mode is passed through unchanged. MODE_PRIVATE is 0, so MODE_PRIVATE | MODE_APPEND
        // equals MODE_APPEND (0x8000 = 32768).
        return GDFileSystemImpl.openFileOutput(path, mode);
    }

    /**
     * Opens a file using a given path (name) for read.
     *
     * @param path path to file we get stream for, example: path/to/file
     * @return new file input stream
     * @throws java.io.FileNotFoundException if the container has been wiped or there is no such file
     */
    public static FileInputStream openFileInput(String path) throws FileNotFoundException {

        if (DelegatingChecker.getInstance().isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }

        return GDFileSystemImpl.openFileInput(path);
    }

    /**
     * Get the absolute encrypted path for string path.
     *
     * @param path path to file we get absolute path to, example: path/to/file
     * @return absolute encrypted path to a file
     */
    public static String getAbsoluteEncryptedPath(String path) {
        // Unlike the open methods, this does not check isWiped(). FileObserver calls it while
        // building its listeners.
        return GDFileSystemImpl.getAbsoluteEncryptedPath(path);
    }

    /**
     * Default mode.
     */
    public static final int MODE_PRIVATE = 0x0000;

    /**
     * Mode that allow data be appended to the file.
     */
    public static final int MODE_APPEND = 0x8000;
}
