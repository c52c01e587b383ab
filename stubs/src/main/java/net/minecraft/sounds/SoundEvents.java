// Stand-in for Minecraft's SoundEvents: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The game's sounds the mod plays, registered in BuiltInRegistries.SOUND_EVENT. */
public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
    public static final SoundEvent FIRE_EXTINGUISH = register("block.fire.extinguish");
    public static final SoundEvent GENERIC_SWIM = register("entity.generic.swim");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("block.iron_trapdoor.close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = register("block.iron_trapdoor.open");
    public static final SoundEvent LEVER_CLICK = register("block.lever.click");
    public static final SoundEvent NETHERITE_BLOCK_BREAK = register("block.netherite_block.break");
    public static final SoundEvent NETHERITE_BLOCK_PLACE = register("block.netherite_block.place");
    /**
     * The game's holder for this sound is a registry reference; here it is a direct holder around
     * the registered event.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(register("ui.button.click"));

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }
}
