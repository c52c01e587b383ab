/*
 * A child-first class loader that defines its own copy of one class and its nested classes from
 * the parent's bytecode, and hands every other class to the parent. When the copy reads the named
 * resource through this loader, it gets the given text as UTF-8 bytes, or null when the content is
 * null.
 */
package dev.torbevia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads a fresh copy of one mod class (and its nested classes) that sees one classpath resource
 * replaced, or missing when the content is null: the jar that class would be shipped in.
 */
public final class ResourceSwap extends ClassLoader {
    private final String className;
    private final String resource;
    private final byte[] content;

    private ResourceSwap(String className, String resource, String content) {
        super(ResourceSwap.class.getClassLoader());
        this.className = className;
        this.resource = resource;
        this.content = content == null ? null : content.getBytes(StandardCharsets.UTF_8);
    }

    public static Class<?> load(Class<?> modClass, String resource, String content) throws ClassNotFoundException {
        return Class.forName(modClass.getName(), true, new ResourceSwap(modClass.getName(), resource, content));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Every other class comes from the parent, so the copy shares the tests' view of all other
        // types.
        if (!name.equals(className) && !name.startsWith(className + "$")) return super.loadClass(name, resolve);
        // The lock plus findLoadedClass keep one definition per name, since defining the same name
        // twice in one loader throws.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                byte[] b = in.readAllBytes();
                return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Any other resource falls through to the parent unchanged.
        if (!name.equals(resource)) return super.getResourceAsStream(name);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
