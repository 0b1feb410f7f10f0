package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.ndkproxy.file.FileObserverListener;
import com.solmetro.gd.utils.DelegatingChecker;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitors an individual file or a directory tree for changes.
 */
public abstract class FileObserver
{
    /**
     * Single-bit flags that may be OR-ed into a mask, for example MODIFY | DELETE = 2 + 512 = 514.
     */
    public static final int ACCESS = 1;
    public static final int MODIFY = 2;
    public static final int ATTRIB = 4;
    public static final int CLOSE_WRITE = 8;
    public static final int CLOSE_NOWRITE = 16;
    public static final int OPEN = 32;
    public static final int MOVED_FROM = 64;
    public static final int MOVED_TO = 128;
    public static final int CREATE = 256;
    public static final int DELETE = 512;
    public static final int DELETE_SELF = 1024;
    public static final int MOVE_SELF = 2048;

    /** Combination of all types of events. */
    public static final int ALL_EVENTS = 4095;

    private List<FileObserverListener> _nativeFileObservers = null;
    private int _mask;

    /**
     * Adds one listener watching the encrypted location, while events are reported with the
     * unencrypted absolute path.
     */
    private void setupFileListener(File file) {

        final String securePath = file.getAbsolutePath();
        String encryptedPath = GDFileSystem.getAbsoluteEncryptedPath(securePath);
        java.io.File nativeFile = new java.io.File(encryptedPath);

        // The listener holds the observer only softly, so it does not keep the observer reachable.
        // Once collected, events are dropped.
        final SoftReference<FileObserver> reference = new SoftReference<FileObserver>(FileObserver.this);

        FileObserverListener listener = new FileObserverListener(nativeFile, _mask, reference, securePath) {
            @Override
            public void onEvent(int event, String path) {
                FileObserver observer = reference.get();
                if (observer != null) {
                    String pathRes = securePath;
                    // A null path is reported as the watched path alone. Otherwise the decrypted
                    // relative part is appended to it.
                    if (path != null) {
                        // Decryption runs under the shared native lock so it does not overlap
                        // other native calls.
                        synchronized (NativeExecutionHandler.nativeLockApi) {
                            pathRes += NDK_decryptPartialPath(path);
                        }
                    }
                    observer.onEvent(event, pathRes);
                }
            }

        };

        _nativeFileObservers.add(listener);
    }

    /**
     * Same as setupFileListener but hands the encrypted path string, not a java.io.File, to the
     * listener.
     */
    private void setupStringListener(String securePath) {

        String encryptedPath = GDFileSystem.getAbsoluteEncryptedPath(securePath);

        final SoftReference<FileObserver> reference = new SoftReference<FileObserver>(FileObserver.this);

        FileObserverListener listener = new FileObserverListener(encryptedPath, _mask, reference, securePath) {
            @Override
            public void onEvent(int event, String path) {
                FileObserver observer = reference.get();
                if (observer != null) {
                    String pathRes = securePath;
                    if (path != null) {
                        synchronized (NativeExecutionHandler.nativeLockApi) {
                            pathRes += NDK_decryptPartialPath(path);
                        }
                    }
                    observer.onEvent(event, pathRes);
                }
            }

        };

        _nativeFileObservers.add(listener);
    }

    /**
     * Called when a "significant" event is encountered.
     * @param event type of file system event that occurred
     * @param path path of the file or directory that event occurred on
     */
    public abstract void onEvent(int event, String path);

    /**
     * Create a FileObserver that watches the given file or directory for <code>ALL_EVENTS</code>.
     * @param file path to a file of directory to watch
     */
    public FileObserver(File file) {
        this(file, ALL_EVENTS);
    }

    /**
     * Create a FileObserver that watches the given file or directory using the event mask.
     * @param file path to a file of directory to watch
     * @param mask bit mask of events to watch for as defined by FileObserver (ALL_EVENTS, ACCESS, DELETE, etc.)
     */
    public FileObserver(File file, int mask) {
        // When isWiped() is true the observer is left with a null listener list, and startWatching
        // then throws IOException.
        if (DelegatingChecker.getInstance().isWiped()) {
            return;
        }

        _nativeFileObservers = new ArrayList<FileObserverListener>();
        // Must be set before setupFileListener, which passes _mask to the new listener.
        _mask = mask;

        setupFileListener(file);
    }

    /**
     * Creates a FileObserver that watches all of the given File objects paths at once with the default mask of ALL_EVENTS.
     * @param files List of File objects to watch.
     */
    public FileObserver(List<File> files) {
        this(files, ALL_EVENTS); // Default mask value, every event we care for.
    }

    /**
     * Creates a FileObserver that watches all of the given File objects paths at once using the event mask.
     * @param files List of File objects to watch.
     * @param mask bit mask of events to watch for as defined by FileObserver (ALL_EVENTS, ACCESS, MODIFY, etc.).
     */
    public FileObserver(List<File> files, int mask) {
        if (DelegatingChecker.getInstance().isWiped()) {
            return;
        }

        _nativeFileObservers = new ArrayList<FileObserverListener>();
        _mask = mask;

        // Each file gets its own listener with the same mask. An empty list yields an observer
        // that watches nothing, and a null list throws NullPointerException.
        for (File path : files) {
            setupFileListener(path);
        }
    }

    /**
     * Create a FileObserver that watches the given file or directory for <code>ALL_EVENTS</code>.
     * @param path path to a file of directory to watch
     * @deprecated use <code>{@link #FileObserver(File file)}</code>
     */
    @Deprecated
    public FileObserver(String path) {
        this(path, ALL_EVENTS);
    }

    /**
     * Create a FileObserver that watches the given file or directory using the event mask.
     * @param path path to a file of directory to watch
     * @param mask bit mask of events to watch for as defined by FileObserver (ALL_EVENTS, ACCESS, DELETE, etc.)
     * @deprecated use <code>{@link #FileObserver(File file, int mask)}</code>
     */
    @Deprecated
    public FileObserver(String path, int mask) {
        if (DelegatingChecker.getInstance().isWiped()) {
            return;
        }

        _nativeFileObservers = new ArrayList<FileObserverListener>();
        _mask = mask;

        setupStringListener(path);
    }

    /**
     * Starts observing the paths for events.
     * @throws java.io.IOException if the container has been wiped
     */
    public void startWatching() throws IOException {

        // A null list means construction returned early, which is reported the same way as a wiped
        // container.
        if (_nativeFileObservers == null || DelegatingChecker.getInstance().isWiped()) {
                throw new IOException("container has been wiped");
        }

        for (FileObserverListener nativeFileObserver: _nativeFileObservers) {
            nativeFileObserver.startWatching();
        }
    }

    /**
     * Stops observing the paths for events.
     * @throws java.io.IOException if the container has been wiped
     */
    public void stopWatching() throws IOException {

        if (DelegatingChecker.getInstance().isWiped()) {
            throw new IOException("container has been wiped");
        }

        for (FileObserverListener nativeFileObserver: _nativeFileObservers) {
            nativeFileObserver.stopWatching();
        }
    }

}
