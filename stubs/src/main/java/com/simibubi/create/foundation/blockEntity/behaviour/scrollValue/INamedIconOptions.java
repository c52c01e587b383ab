// Stand-in for Create's INamedIconOptions: only what the mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.gui.AllIcons;

// An option of a ScrollOptionBehaviour: an icon and a translation key.
public interface INamedIconOptions {
    AllIcons getIcon();

    String getTranslationKey();
}
