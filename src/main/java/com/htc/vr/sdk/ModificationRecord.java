/*
 * Keeps a map from absolute file path to last-modified time and later checks that the files still
 * match it. ModuleFolder scans the installed files, writes the map to disk as a JSON object, and
 * on a later start reads it back and calls check.
 */
package com.htc.vr.sdk;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

final class ModificationRecord {
    private HashMap<String, Long> mMap;

    ModificationRecord() {
        mMap = new HashMap<String, Long>();
    }

    /**
     * Recursion records only regular files, never directories. A path that does not exist adds
     * nothing.
     */
    void scan(File file) {
        if (file.exists() == false) {
            return;
        }

        if (file.isDirectory()) {
            for (File path : file.listFiles()) {
                scan(path);
            }
        } else {
            mMap.put(file.getAbsolutePath(), file.lastModified());
        }
    }

    /**
     * The "\\Z" delimiter makes next() return the whole file as one token. Entries are merged into
     * the current map, and any read or parse failure is rethrown unchecked.
     */
    void readFrom(File file) {
        try (Scanner scanner = new Scanner(file)) {
            scanner.useDelimiter("\\Z");
            JSONObject json = new JSONObject(scanner.next());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Long value = json.getLong(key);
                mMap.put(key, value);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void writeTo(File file) {
        try {
            JSONObject json = new JSONObject(mMap);
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(json.toString());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops at the first path that is missing or whose time differs at all. An empty map passes.
     */
    boolean check() {
        for (String path : mMap.keySet()) {
            long lastModified = mMap.get(path);
            File file = new File(path);

            if (file.exists() == false || lastModified != file.lastModified()) {
                Logger.i("integrity check failed: " + file);
                return false;
            }
        }

        return true;
    }
}
