// Stand-in for Minecraft's ResourceManager: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds resource files by id. */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Stand-in: resources from the classpath, id ns:path at /root/ns/path (root "assets" for client resources). */
    static ResourceManager classpath(String root) {
        return id -> {
            String name = "/" + root + "/" + id.getNamespace() + "/" + id.getPath();
            if (ResourceManager.class.getResource(name) == null) return Optional.empty();
            return Optional.of(new Resource(() -> {
                InputStream in = ResourceManager.class.getResourceAsStream(name);
                if (in == null) throw new java.io.FileNotFoundException(name);
                return in;
            }));
        };
    }
}
