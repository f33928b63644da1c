/*
 * Reverses a DexClassLoader's parent-first order. A class this loader already defined is returned
 * first, then the boot loader is asked, then this loader's own dex path, and the parent only last.
 */
package com.htc.vr.sdk;

import dalvik.system.DexClassLoader;

/**
 * Loads the client module's classes from its apk before the parent's, so that the module's own
 * copy of a class wins. Platform classes still come from the boot class path first.
 */
final class DelegateLastClassLoader extends DexClassLoader {
    /**
     * The system class loader's parent holds the platform classes. Asking it first keeps a copy in
     * the apk from replacing a platform class.
     */
    private static final ClassLoader BOOT = ClassLoader.getSystemClassLoader().getParent();

    DelegateLastClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(name);
        if (loaded != null) {
            return loaded;
        }
        try {
            return BOOT.loadClass(name);
        } catch (ClassNotFoundException ignored) {
        }
        try {
            return findClass(name);
        } catch (ClassNotFoundException ignored) {
        }
        // The search can fail only here: the parent's ClassNotFoundException reaches the caller.
        return getParent().loadClass(name);
    }
}
