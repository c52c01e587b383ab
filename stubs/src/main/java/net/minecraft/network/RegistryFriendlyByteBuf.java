// Stand-in for Minecraft's RegistryFriendlyByteBuf: only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** The buffer payloads, item stacks and menus are written to, with the registries at hand. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /** With the built-in registries. */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        // Minecraft's constructor always takes the registries.
        this(source, RegistryAccess.BUILTIN);
    }

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }
}
