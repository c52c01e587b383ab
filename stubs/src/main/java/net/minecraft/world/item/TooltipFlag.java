// Stand-in for Minecraft's TooltipFlag: only what the mod calls.
package net.minecraft.world.item;

/** Whether a tooltip is the advanced (F3+H) one. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
