/*
 * Manages one module dir holding the APK, a lib dir of native libraries for the current ABI, a
 * dexopt dir, a .last_modified record and an update dir. Installing, from an update APK or a
 * stream, clears old files, places the APK, extracts matching libraries and only then writes the
 * record. A record therefore exists only after extraction has finished. checkIntegrity compares
 * files against the record, and invalidate deletes it to force the next install.
 */
package com.htc.vr.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ModuleFolder {
    private final File mLib;
    private final File mDexOpt;
    private final File mApk;
    private final File mLastModified;
    private final File mModuleDir;
    private final File mUpdateDir;
    private Pattern mLibPattern;

    ModuleFolder(File moduleDir) {
        mLibPattern = Pattern.compile("lib" + Pattern.quote(File.separator) + "(.+)" + Pattern.quote(File.separator) + "(.+)");
        mModuleDir = moduleDir;
        mApk = new File(moduleDir, "client-module.apk");
        mLib = new File(moduleDir, "lib");
        mDexOpt = new File(moduleDir, "dexopt");
        mLastModified = new File(moduleDir, ".last_modified");
        mUpdateDir = new File(moduleDir, "update");
    }

    /**
     * A missing record means no finished install, so the check fails.
     */
    boolean checkIntegrity() {
        if (mLastModified.exists() == false) {
            return false;
        }

        ModificationRecord record = new ModificationRecord();
        try {
            record.readFrom(mLastModified);
        } catch (RuntimeException e) {
            // An empty or cut-off record fails the check, so the folder is populated again.
            return false;
        }
        return record.check();
    }

    /**
     * Returns true only after the update APK has been moved, extracted and recorded. The rename
     * removes it from the update dir, so it is not processed again. If the rename fails, the
     * folder has already been cleared and the record deleted, so the following integrity check
     * fails and the asset is used.
     */
    boolean processUpdate() {
        File updateApk = new File(mUpdateDir, "client-module.apk");
        if (updateApk.exists() == false) {
            return false;
        }
        Logger.i("(ClientModuleLoader) found update: " + updateApk);

        try {
            clear();
            if (updateApk.renameTo(mApk) == false) {
                Logger.w("(ClientModuleLoader) failed to move update: " + updateApk);
                return false;
            }
            extractApk();
            createTimestamp();
            return true;
        } catch (Exception e) {
            Logger.w("(ClientModuleLoader) failed to process update: " + e);
            return false;
        }
    }

    /**
     * Any failure is thrown unchecked. Because the record is written last, an interrupted populate
     * leaves no record.
     */
    void populate(InputStream stream) {
        clear();
        copyApk(stream);
        extractApk();
        createTimestamp();
    }

    /**
     * The lib and dexopt dirs are emptied but kept. The APK and the record are removed.
     */
    private void clear() {
        deleteRecursive(mApk);
        deleteChildren(mLib);
        deleteChildren(mDexOpt);
        deleteRecursive(mLastModified);
    }

    /**
     * Throws if any file cannot be deleted, so a partial clear is never reported as success.
     */
    private void deleteRecursive(File file) {
        if (file.exists() == false) {
            return;
        }

        deleteChildren(file);
        if (file.delete() == false) {
            throw new RuntimeException("unable to delete file: " + file);
        }
    }

    private void deleteChildren(File file) {
        if (file.isDirectory() == false) {
            return;
        }

        for (File child : file.listFiles()) {
            deleteRecursive(child);
        }
    }

    private void copyApk(InputStream stream) {
        try {
            makeDirs(mModuleDir);
            try (FileOutputStream fileOutputStream = new FileOutputStream(mApk);) {
                try (BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream)) {
                    BufferedInputStream inputStream = new BufferedInputStream(stream);
                    streamCopy(outputStream, inputStream);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void makeDirs(File dir) {
        if (dir.exists()) {
            if (dir.isDirectory() == false) {
                throw new RuntimeException("not a directory: " + dir);
            }

            return;
        }

        if (dir.mkdirs() == false) {
            throw new RuntimeException("unable to create dir: " + dir);
        }
    }

    /**
     * read returns -1 at end of stream, which ends the loop.
     */
    private void streamCopy(OutputStream outputStream, InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int readBytes = 0;
        while ((readBytes = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, readBytes);
        }
    }

    private void streamCopy(File dest, InputStream inputStream) throws IOException {
        try (FileOutputStream fout = new FileOutputStream(dest)) {
            try (BufferedOutputStream bos = new BufferedOutputStream(fout)) {
                streamCopy(bos, inputStream);
            }
        }
    }

    /**
     * Entries are read in order from one stream. Only entries mapped to a destination are written,
     * and streamCopy reads each one only up to its own end.
     */
    private void extractApk() {
        Logger.d("(ClientModuleLoader) extract apk: " + mApk);
        Logger.d("(ClientModuleLoader) current ABI: " + NativeHelper.currentABI());
        try (FileInputStream fin = new FileInputStream(mApk)) {
            BufferedInputStream bis = new BufferedInputStream(fin);
            ZipInputStream zipInputStream = new ZipInputStream(bis);
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null) {
                File dest = mapUnzipPath(zipEntry.getName());
                if (dest != null) {
                    Logger.d("(ClientModuleLoader) unzip: " + dest.getPath());
                    makeDirs(dest.getParentFile());
                    streamCopy(dest, zipInputStream);
                }

                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: "lib/arm64-v8a/libfoo.so" with current ABI "arm64-v8a" maps to
     * <moduleDir>/lib/libfoo.so. The same entry under any other ABI, or any entry outside lib,
     * returns null and is skipped.
     */
    private File mapUnzipPath(String zipPath) {
        Matcher m = mLibPattern.matcher(zipPath);
        if (m.matches() == false) {
            return null;
        }

        String abiName = m.group(1);
        if (abiName.equals(NativeHelper.currentABI()) == false) {
            return null;
        }

        return new File(mModuleDir, "lib" + File.separator + m.group(2));
    }

    /**
     * Only the APK and the files under lib are recorded. Files the class loader writes into dexopt
     * therefore never fail the check.
     */
    private void createTimestamp() {
        ModificationRecord record = new ModificationRecord();
        record.scan(mApk);
        record.scan(mLib);
        record.writeTo(mLastModified);
    }

    /**
     * The dexopt dir must exist before the loader is given its path. The APK, dexopt and lib paths
     * are passed as absolute strings.
     */
    ClassLoader createClassLoader(ClassLoader parent) {
        makeDirs(mDexOpt);
        return new DelegateLastClassLoader(mApk.getAbsolutePath(), mDexOpt.getAbsolutePath(),
            mLib.getAbsolutePath(), parent);
    }

    /**
     * Only the record is deleted. The files stay in place until the next install clears them.
     */
    void invalidate() {
        deleteRecursive(mLastModified);
    }
}
