package com.zenmelix.shou;

/**
 * The test JVM's system class loader (surefire's argLine). It hides android.os.Build from code
 * that probes the platform through the system class loader (rxjava 1.0): there android-all's Build
 * would be initialised outside Robolectric and fail on its natives. Robolectric's own Build is
 * unaffected.
 */
public class TestSystemClassLoader extends ClassLoader {

    public TestSystemClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("android.os.Build")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
