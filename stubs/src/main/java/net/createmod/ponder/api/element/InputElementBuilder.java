// Stand-in for Ponder's InputElementBuilder: only what the mod calls.
package net.createmod.ponder.api.element;

import net.minecraft.world.item.ItemStack;

// Builds an on-screen input hint (mouse buttons, keys, held item).
public interface InputElementBuilder {
    InputElementBuilder rightClick();

    InputElementBuilder scroll();

    InputElementBuilder whileSneaking();

    InputElementBuilder withItem(ItemStack stack);
}
