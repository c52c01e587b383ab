// Stand-in for Create's CreateLang: only what the mod calls.
package com.simibubi.create.foundation.utility;

import com.simibubi.create.Create;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class CreateLang {
    // A translatable component under Create's namespace: "create." + key.
    public static MutableComponent translateDirect(String key, Object... args) {
        return Component.translatable(Create.ID + "." + key, args);
    }
}
