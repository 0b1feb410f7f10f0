/*
 * Creates objects of the imported gd File type, returned through the java.io.File-typed factory
 * methods, so that type must extend java.io.File.
 */
package app.file.factory;

import com.solmetro.gd.file.File;

public class GDFileFactory implements FileFactory<com.solmetro.gd.file.File> {

    public java.io.File createFile(String path) {
        return new com.solmetro.gd.file.File(path);
    }

    public java.io.File createFile(String dir, String fileName) {
        return new com.solmetro.gd.file.File(dir, fileName);
    }

    public java.io.File createChildFile(java.io.File dirFile, String fileName) {
        return new com.solmetro.gd.file.File(dirFile, fileName);
    }

    /**
     * The array's runtime element type is the gd File class, so storing a plain java.io.File in it
     * throws ArrayStoreException.
     */
    public com.solmetro.gd.file.File[] createArray(int size) {
        return new com.solmetro.gd.file.File[size];
    }
}
