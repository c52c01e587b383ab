// Stand-in for NeoForge's RegisterCapabilitiesEvent: only what the mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

// Posted on each mod bus once (after registration); providers given here answer the capability lookups.
public class RegisterCapabilitiesEvent extends Event implements net.neoforged.fml.event.IModBusEvent {
    public RegisterCapabilitiesEvent() {
    }

    // The provider answers for block entities of exactly this type.
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        capability.addBlockEntityProvider(blockEntityType,
                (be, context) -> ((ICapabilityProvider<BE, C, T>) provider).getCapability((BE) be, context));
    }
}
