/*
 * Loads classes from a dex path, trying its own dex first and falling back to a separately held
 * loader.
 */
package cn.jiguang.ads.core;

import dalvik.system.DexClassLoader;

public class PluginClassLoader extends DexClassLoader {

    public final ClassLoader parentLoader;

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {

        // The real parent is the loader that loaded DexClassLoader, not the caller's; that loader
        // is tried only after a local miss.
        super(dexPath, optimizedDirectory, librarySearchPath, DexClassLoader.class.getClassLoader());
        parentLoader = parent;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {

        try {
            return super.loadClass(name);
        } catch (ClassNotFoundException e) {
            try {
                return parentLoader.loadClass(name);
            } catch (ClassNotFoundException ex) {
                throw new ClassNotFoundException("not found " + name);
            }
        }
    }
}
