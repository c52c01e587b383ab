// Stand-in for Mojang's VertexFormat: only what the mod calls.
package com.mojang.blaze3d.vertex;

// A named vertex layout (GL is not rebuilt).
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
