/*
 * Reads this process's /proc/<pid>/maps and keeps the mapping lines whose path ends in ".so". From
 * them it builds one entry per library name, holding the directory, first start address, preferred
 * device ABI and total mapped size. collect adopts the new set only when the concatenated .so
 * lines differ from the last accepted text. report sends the adopted set only after a collect that
 * found a change. Both methods run under the instance lock.
 */
package app.device.sensors;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import logging.Logger;

class LibraryScanner extends ContextSensor {

    private static LibraryScanner instance;
    /**
     * The .so lines of the last accepted scan, used for change detection.
     */
    private String previousMaps;
    private String currentMaps;
    /**
     * libraries is the last accepted set, which report sends. currentLibraries is emptied when a
     * collect finds no change, so report can use its size as a "changed" flag.
     */
    private HashMap<String,HashMap<String,Object>> libraries;
    private HashMap<String,HashMap<String,Object>> currentLibraries;

    private LibraryScanner() {

        type = SensorType.LIBRARIES_SENSOR.getId();
        previousMaps = "";
        currentMaps = "";
        libraries = new HashMap<String,HashMap<String,Object>>();
        currentLibraries = new HashMap<String,HashMap<String,Object>>();
    }


    static LibraryScanner getInstance() {
        if (instance == null) {
            instance = new LibraryScanner();
        }
        return instance;
    }

    @Override
    public void collect() {
        super.collect();
        Logger.debug(new Throwable(), "DCLB","");
        synchronized (this) {
            currentMaps = "";
            currentLibraries = new HashMap<>();

            // get process id
            String pid = String.valueOf(android.os.Process.myPid());
            // The reader stays null if opening fails, which the close step below relies on.
            BufferedReader br = null;
            String filePath = "/proc/" + pid + "/maps";
            try {
                br = new BufferedReader(new FileReader(filePath));
                String line;

                while ((line = br.readLine()) != null) {
                    if (line.endsWith(".so")) {
                        currentMaps = currentMaps + line + "\n";
                        // Maps lines read "start-end perms offset dev inode path". For
                        // "7f12a000-7f12c000 r-xp 00000000 fd:01 123 /system/lib/libc.so", start
                        // is "7f12a000", end is "7f12c000", and the path follows the last space.
                        int space = line.lastIndexOf(" ");
                        int hyphen = line.indexOf("-");
                        int firstSpace = line.indexOf(" ");
                        String start = line.substring(0, hyphen);
                        String end = line.substring(hyphen + 1, firstSpace);

                        Long startAddr = Long.parseLong(start, 16);
                        Long endAddr = Long.parseLong(end, 16);
                        String libPath = line.substring(space + 1, line.length());
                        File f = new File(libPath);
                        String libName = f.getName();
                        String path = f.getParent();
                        // The end address is exclusive: 7f12a000-7f12c000 gives 0x2000 = 8192.
                        Long size = endAddr - startAddr;

                        HashMap<String, Object> library;

                        // Keyed by file name only, so a library mapped in several segments yields
                        // one entry. That entry keeps the first segment's address and sums the
                        // sizes of all segments.
                        if (currentLibraries.containsKey(libName)) {
                            library = currentLibraries.get(libName);
                        } else {
                            library = new HashMap<>();
                            library.put("dynamicLibraryName", libName);
                            library.put("dynamicLibraryPath", path);
                            library.put("dynamicLibraryMemAddress", startAddr);
                            // This is the device's first supported ABI, not something read from
                            // the library file.
                            library.put("dynamicLibraryCPUType", Build.SUPPORTED_ABIS[0]);

                            currentLibraries.put(libName, library);
                        }
                        if (library.containsKey("dynamicLibrarySize")) {
                            long val = (long) library.get("dynamicLibrarySize");
                            size = size + val;
                        }
                        library.put("dynamicLibrarySize", size);
                    }
                }
            } catch (IOException e) {
                // maps file could not be read
            }
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Logger.error("DCLB", "", e);
            }

            // Text that is empty or unchanged keeps the previously accepted set and text.
            if (currentMaps.length() > 0 && !currentMaps.equals(previousMaps)) {
                previousMaps = currentMaps;
                libraries = currentLibraries;
            } else {
                currentLibraries = new HashMap<>();
            }
        }
    }

    @Override
    public void report() {
        Logger.debug(new Throwable(), "DCLB","");
        synchronized(this) {
            // Since report does not clear currentLibraries, calling it again before the next
            // collect resends the same set.
            if (currentLibraries.size() > 0 && running) {
                BaseScanComponent.analytics.record(lastTime, "dynamicLibraries", libraries.values().toArray());
                lastSent = lastTime;
            }
        }
    }





    @Override
    public SensorPollTask createTask() {
        return new LibraryScanProvider(this);
    }

    private static class LibraryScanProvider extends SensorPollTask {

        private LibraryScanProvider(ScanStrategy scanner) {
            super(scanner);
        }

    }


}
