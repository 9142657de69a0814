/*
 * Loads classes from the given dex or APK path, searching platform classes and that file first. It
 * falls back to the supplied app class loader only when that search fails, so the file's own
 * copies of classes win over the app's.
 */
package cn.jiguang.ads.base.d;

import dalvik.system.DexClassLoader;

public class JAdDexClassLoader extends DexClassLoader {
    public static final String TAG = "AdDexClassLoader";
    public final ClassLoader parentClassLoader;

    public JAdDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parentCL) {
        // The super parent is the loader of DexClassLoader itself rather than parentCL, which
        // keeps the app's classes out of the first lookup.
        super(dexPath, optimizedDirectory, librarySearchPath, DexClassLoader.class.getClassLoader());
        parentClassLoader = parentCL;
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        try {
            return super.loadClass(className);
        } catch (ClassNotFoundException e) {
            try {
                return parentClassLoader.loadClass(className);
            } catch (ClassNotFoundException e0) {
                throw new ClassNotFoundException("not found " + className);
            }
        }
    }
}
