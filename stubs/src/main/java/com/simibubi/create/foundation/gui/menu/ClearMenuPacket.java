// Stand-in for Create's ClearMenuPacket: asks the server to clear the ghost slots of the open menu.
package com.simibubi.create.foundation.gui.menu;

import com.simibubi.create.Create;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClearMenuPacket() implements CustomPacketPayload {
    public static final ClearMenuPacket INSTANCE = new ClearMenuPacket();
    public static final Type<ClearMenuPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(Create.ID, "clear_menu"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearMenuPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
            }, buf -> INSTANCE);

    @Override
    public Type<ClearMenuPacket> type() {
        return TYPE;
    }

    /**
     * Only ghost-item menus are cleared here; Create clears any open menu that implements its
     * clearable-menu interface.
     */
    public static void handle(ClearMenuPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() != null && context.player().containerMenu instanceof GhostItemMenu<?> menu)
                menu.clearContents();
        });
    }
}
