// Stand-in for Mojang brigadier's Suggestions: only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The texts offered for an argument. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }
}
