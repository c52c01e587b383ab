// Stand-in for Mojang's DefaultVertexFormat: only what the mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
}
