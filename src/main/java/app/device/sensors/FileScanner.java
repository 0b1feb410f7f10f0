/*
 * Walks a fixed set of filesystem roots, plus the app cache directory and the root of each
 * external storage volume. It records every listable directory and every regular file with its
 * path, POSIX permission bits and size, then diffs this snapshot against the previous one into
 * added, removed and updated sets. start must run before collect, because it fills externalDirs
 * and scanRoots. collect builds newFiles under the instance lock and calls computeDiff. report
 * takes the same lock, records the full set, the cacerts and dalvik-cache subsets and the diff
 * sets to analytics, then clears them.
 */
package app.device.sensors;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

class FileScanner extends ContextSensor  {

    /**
     * Created lazily by getInstance, which has no locking of its own.
     */
    private static FileScanner instance;

    @SuppressWarnings("FieldCanBeLocal")
    protected String cacheDirPath;
    protected List<String> externalDirs;
    /**
     * The baseline snapshot that the next diff is compared against, keyed by plain path or by its
     * hash.
     */
    private HashMap<String, HashMap<String, Object>> currentFiles;
    /**
     * The snapshot being built by collect. report uses its non-emptiness to decide whether to send
     * the full file set.
     */
    private HashMap<String, HashMap<String, Object>> newFiles;
    /**
     * These two subsets accumulate across collects and are emptied only after report sends the
     * full set.
     */
    private HashMap<String, HashMap<String, Object>> caCertFiles;
    private HashMap<String, HashMap<String, Object>> dalvikCacheFiles;
    private HashMap<String, HashMap<String, Object>> addedFiles;
    private HashMap<String, HashMap<String, Object>> removedFiles;
    private HashMap<String, HashMap<String, Object>> updatedFiles;
    /**
     * "/" is a root too, so the walk from it reaches the other entries again. Repeated paths land
     * on the same map key and overwrite each other.
     */
    private static String[] fixedRoots = new String[]{
            "/acct",
            "/cache",
            "/charger",
            "/config",
            "/data",
            "/dev",
            "/dsp",
            "/firmware",
            "/mnt",
            "/nvram",
            "/oem",
            "/persist",
            "/res",
            "/root",
            "/sbin",
            "/storage",
            "/system",
            "/vendor",
            "/"
    };

    /**
     * Rebuilt by start as fixedRoots, then the cache directory, then the external volume roots.
     */
    ArrayList<String> scanRoots;


    private FileScanner() {

        type = SensorType.FILES_SENSOR.getId();
        currentFiles = new HashMap<String, HashMap<String, Object>>();
        newFiles = new HashMap<String, HashMap<String, Object>>();
        caCertFiles = new HashMap<String, HashMap<String, Object>>();
        dalvikCacheFiles = new HashMap<String, HashMap<String, Object>>();
        scanRoots = new ArrayList<>();
        addedFiles = new HashMap<>();
        removedFiles = new HashMap<>();
        updatedFiles = new HashMap<>();

    }

    /**
     * Each permission appears at most once in the set, so the sum equals a bitwise OR. For
     * example, rw-r--r-- gives 0400+0200+040+04 = 0644 (420 decimal).
     */
    private static int permissionsBits(PosixFileAttributes attr) {
        int sum = 0;
        for (PosixFilePermission x : attr.permissions()) {
            sum += permissionsBits(x);
        }
        return sum;
    }


    /**
     * Maps one permission to its standard octal mode bit.
     */
    private static int permissionsBits(PosixFilePermission val) {
        switch (val) {
            case OWNER_READ:
                return 0400;
            case OWNER_WRITE:
                return 0200;
            case OWNER_EXECUTE:
                return 0100;

            case GROUP_READ:
                return 040;
            case GROUP_WRITE:
                return 020;
            case GROUP_EXECUTE:
                return 010;

            case OTHERS_READ:
                return 04;
            case OTHERS_WRITE:
                return 02;
            case OTHERS_EXECUTE:
                return 01;
            default:
                return 0;
        }
    }

    // paths below external storage dirs are stored as SHA-256 hashes
    private void scanDirectory(File directory, HashMap<String, HashMap<String, Object>> map) {

        // listFiles returns null for an unreadable or non-directory path. In that case only the
        // directory itself is examined below.
        File[] files = directory.listFiles();
        boolean excludeNames = false;
        ArrayList<File> fileList = new ArrayList<File>();
        if (files != null) {
            fileList = new ArrayList<>(Arrays.asList(files));
        }

        // externalDirs is set in start. Before that this loop throws NullPointerException, which
        // collect catches and turns into an empty scan.
        for (String path : externalDirs) {
            // Appending "/" lets the volume root itself match as well as everything below it, e.g.
            // "/storage/emulated/0/" starts with "/storage/emulated/0".
            if ((directory.getAbsolutePath()+"/").startsWith(path)){
                excludeNames = true;
            }
        }
        // The directory is added to its own list so that it gets an entry. The equality check
        // further down stops it from recursing into itself.
        fileList.add(directory);
        for (File file : fileList) {
            // Cancellation ends only this level's loop. Each enclosing level then hits the same
            // check on its next file and stops too.
            if (scanTask != null && scanTask.isCancelled()) {
                break;
            }

            String filePath = file.getAbsolutePath();
            if (excludeNames) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] bytes = digest.digest(filePath.getBytes());
                    // %064x zero-pads to 64 hex characters, so hashes with leading zero bytes keep
                    // a fixed length. If SHA-256 is unavailable, the plain path is kept.
                    filePath = String.format("%064x", new BigInteger(1, bytes));
                } catch (NoSuchAlgorithmException e) {
                    Logger.error("DCF", " ",e);
                }
            }

            // 0 when the attributes cannot be read.
            int permissions = permissionsOf(file);
            long size = file.length();


            HashMap<String, Object> fileDetails = new HashMap<String, Object>();
            final boolean isDirectory = file.isDirectory();
            if (isDirectory) {
                // Directories that cannot be listed get no entry and are not descended into.
                if (file.listFiles() != null) {
                    fileDetails.put("filePath", filePath);
                    fileDetails.put("filePermissions", permissions);
                    fileDetails.put("fileSize", size);
                    map.put(filePath, fileDetails);

                    // This is the directory's own entry. Recursing into it would repeat the same
                    // call endlessly.
                    if (file.getAbsolutePath().equals(directory.getAbsolutePath())) {
                    } else {
                        scanDirectory(file, map);
                    }

                }
            } else if (file.isFile()) {

                fileDetails.put("filePath", filePath);
                fileDetails.put("filePermissions", permissions);
                fileDetails.put("fileSize", size);
                map.put(filePath, fileDetails);

                // This tests the containing directory's name, not the file's. A file lands in
                // caCertFiles when its parent directory name contains "cacerts".
                String fileName = directory.getName();
                if (fileName.contains("cacerts")) {
                    caCertFiles.put(filePath,fileDetails);
                }

                // A prefix test on the containing directory, so files in nested subdirectories of
                // the dalvik cache also count.
                if (directory.getAbsolutePath().startsWith("/data/dalvik-cache")) {
                    dalvikCacheFiles.put(filePath,fileDetails);
                }
            }
        }

    }

    /**
     * The first call only adopts the snapshot as the baseline and leaves all three diff sets
     * empty. It assigns the field this.newFiles rather than the parameter; collect passes that
     * same field, so they are equal.
     */
    private void computeDiff(HashMap<String, HashMap<String, Object>> newFiles) {
        Logger.debug(new Throwable(), "DCF", "");
        addedFiles = new HashMap<>();
        removedFiles = new HashMap<>();
        updatedFiles = new HashMap<>();

        if (currentFiles.isEmpty()) {
            currentFiles = this.newFiles;
            return;
        }


        for (Map.Entry<String, HashMap<String, Object>> entry : newFiles.entrySet()) {
            String key = entry.getKey();
            HashMap<String, Object> value = entry.getValue();

            // These casts depend on scanDirectory always storing an Integer and a Long under these
            // keys.
            int newPermissions = (int) value.get("filePermissions");
            long newSize = (long) value.get("fileSize");


            if (currentFiles.containsKey(key)) {
                // if file exists check for change in permissions and fileSize
                HashMap<String, Object> currentFileSetting = currentFiles.get(key);
                if (currentFileSetting != null) {
                    // Only permissions and size are compared. A file rewritten with the same size
                    // and mode is not reported as updated. For example, 0644→0600 with an
                    // unchanged size still counts.
                    boolean permissionsChanged = (int) currentFileSetting.get("filePermissions") != newPermissions;
                    boolean sizeChanged = (long) currentFileSetting.get("fileSize") != newSize;
                    if (permissionsChanged || sizeChanged) {
                        updatedFiles.put(key, value);
                    }
                }

            } else {
                // if file isn't in current add to addedFiles
                addedFiles.put(key, value);
            }
        }

        // iterate currentFiles
        // if file isn't in newFiles add to removedFiles
        for (Map.Entry<String, HashMap<String, Object>> entry : currentFiles.entrySet()) {
            String key = entry.getKey();
            HashMap<String, Object> value = entry.getValue();
            if (!newFiles.containsKey(key)) {
                removedFiles.put(key, value);
            }
        }

        // this.newFiles is the map collect passed in, so the new snapshot becomes the baseline
        // and a fresh map replaces it.
        currentFiles = this.newFiles;
        this.newFiles = new HashMap<String, HashMap<String, Object>>();
    }

    /**
     * One shared instance per process.
     */
    static FileScanner getInstance() {
        if (instance == null) {
            instance = new FileScanner();
        }
        return instance;
    }

    @Override
    public void collect() {
        super.collect();

        Logger.debug(new Throwable(), "DCF", "");
        // Reset on every collect, so an early return or a cancelled scan leaves it empty and
        // report then skips the full set.
        newFiles = new HashMap<>();

        if(scanRoots==null){
            return;
        }

        // The same lock report takes, so report never sees half-built maps.
        synchronized (FileScanner.this) {

            try {
                for (String root : scanRoots) {
                    if (scanTask != null && scanTask.isCancelled()) {
                        return;
                    }
                    if(root!=null) {
                        scanDirectory(new File(root), newFiles);
                    }
                }
            }catch(Exception ex){
                // Any Exception during the walk discards the partial snapshot.
                newFiles = new HashMap<String, HashMap<String, Object>>();
            }
            catch(Error er){
                // Errors, such as StackOverflowError from deep recursion, also discard the
                // snapshot instead of propagating.
                newFiles = new HashMap<String, HashMap<String, Object>>();
            }

            // An empty or cancelled scan is never diffed, so a failed or partial scan cannot mark
            // known files as removed.
            if (newFiles.size() > 0 && !(scanTask != null && scanTask.isCancelled())) {
                computeDiff(newFiles);
            }
        }

    }

    @Override
    public void report() {
        Logger.debug(new Throwable(), "DCF", "");
        // When not running, nothing is recorded, but lastSent below is still updated.
        if (running) {
            synchronized (FileScanner.this) {
                // A non-empty newFiles means collect produced a snapshot since the last report.
                // The set sent is currentFiles, which computeDiff has just made that snapshot.
                if (!newFiles.isEmpty()) {
                    Logger.debug(new Throwable(), "DCF", "");
                    BaseScanComponent.analytics.record(lastTime, "files", currentFiles.values().toArray());
                    if (caCertFiles != null && !caCertFiles.isEmpty()) {
                        BaseScanComponent.analytics.record(lastTime, "caCerts", caCertFiles.values().toArray());
                    }
                    if (dalvikCacheFiles != null && !dalvikCacheFiles.isEmpty()) {
                        BaseScanComponent.analytics.record(lastTime, "dalvikCacheFiles", dalvikCacheFiles.values().toArray());
                    }
                    caCertFiles = new HashMap<>();
                    dalvikCacheFiles = new HashMap<>();
                }
                // Each diff set is sent only once, because all three are replaced right after.
                if (!addedFiles.isEmpty()) {
                    BaseScanComponent.analytics.record(lastTime, "filesAdded", addedFiles.values().toArray());
                }
                if (!removedFiles.isEmpty()) {
                    BaseScanComponent.analytics.record(lastTime, "filesRemoved", removedFiles.values().toArray());
                }
                if (!updatedFiles.isEmpty()) {
                    BaseScanComponent.analytics.record(lastTime, "filesUpdated", updatedFiles.values().toArray());
                }
                addedFiles = new HashMap<>();
                removedFiles = new HashMap<>();
                updatedFiles = new HashMap<>();
                newFiles = new HashMap<>();
            } //end of synchronized block
        }
        // Runs outside both the lock and the running check.
        lastSent = lastTime;
    }


    @Override
    public void start(Context context) throws Exception {
        super.start(context);
        Logger.debug(new Throwable(), "DCF", "");
        cacheDirPath = context.getCacheDir().getAbsolutePath();
        // One entry per storage volume.
        File[] external = context.getExternalFilesDirs(null);
        externalDirs = new ArrayList<String>();
        for (int i = 0; i < external.length; i++) {
            // A volume that is not mounted has a null entry and no root to scan.
            if (external[i] == null) {
                continue;
            }
            // Trace: ".../storage/emulated/0/Android/data/pkg/files" has parent
            // ".../0/Android/data/pkg". Dropping "/Android/data/" gives ".../0pkg", and dropping
            // the package name gives "/storage/emulated/0".
            externalDirs.add(external[i].getParent().replace("/Android/data/", "").replace(context.getPackageName(), ""));
        }
        caCertFiles = new HashMap<>();
        dalvikCacheFiles = new HashMap<>();
        // Rebuilt from scratch on each start, so calling start again does not duplicate roots.
        scanRoots = new ArrayList<>();
        for (String root : fixedRoots) {
            scanRoots.add(root);
        }

        scanRoots.add(cacheDirPath);
        for (String dir : externalDirs) {
            scanRoots.add(dir);
        }
    }

    @Override
    public SensorPollTask createTask() {
        // The returned task only binds this scanner to the base poll task and adds no behaviour.
        return new FileScanProvider(this);
    }

    private static class FileScanProvider extends SensorPollTask {

        private FileScanProvider(ScanStrategy scanner) {
            super(scanner);
        }

    }


    /**
     * Returns 0 for a null file and for an IOException while reading attributes.
     */
    public int permissionsOf(File file){
        if(file==null){
            return 0;
        }

        Path path = file.toPath();
        PosixFileAttributes attr;
        int permissions;
        try {
            attr = Files.getFileAttributeView(path, PosixFileAttributeView.class).readAttributes();
            permissions = permissionsBits(attr);
        } catch (IOException e) {
            permissions = 0;
        }
        return permissions;
    }


}
