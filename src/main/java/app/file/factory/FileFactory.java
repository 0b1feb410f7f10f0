package app.file.factory;

import java.io.File;

/**
 * File factory used to create various File instance.
 */
public interface FileFactory<GDFileType extends File> {

    File createFile(String path);

    File createFile(String dir, String fileName);

    /**
     * The caller gets an array whose runtime type is chosen by the implementation.
     */
    File[] createArray(int size);

    File createChildFile(File dirFile, String fileName);
}
