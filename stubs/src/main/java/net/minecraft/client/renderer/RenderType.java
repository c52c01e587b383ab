// Stand-in for Minecraft's RenderType: only what the mod calls (GL state is not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

// A named way of drawing: vertex format, mode and state.
public class RenderType extends RenderStateShard {
    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.LINES,
            CompositeState.builder().createCompositeState(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.state = state;
    }

    /**
     * This stub ignores bufferSize, affectsCrumbling and sortOnUpload, which Minecraft keeps for
     * buffer sizing, crumbling overlays and sorting.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, state);
    }

    public static RenderType lines() {
        return LINES;
    }

    /**
     * In this stub each call builds a new untextured position-colour type, unlike Minecraft, which
     * memoizes one per texture with a textured, lit vertex format.
     */
    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text:" + texture, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                CompositeState.builder().createCompositeState(false));
    }

    // The shards a render type is made of.
    public static final class CompositeState {
        public final List<RenderStateShard> shards;
        public final boolean outline;

        CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            public Builder setShaderState(RenderStateShard.ShaderStateShard s) {
                shards.add(s);
                return this;
            }

            public Builder setTransparencyState(RenderStateShard.TransparencyStateShard s) {
                shards.add(s);
                return this;
            }

            public Builder setWriteMaskState(RenderStateShard.WriteMaskStateShard s) {
                shards.add(s);
                return this;
            }

            public Builder setCullState(RenderStateShard.CullStateShard s) {
                shards.add(s);
                return this;
            }

            public Builder setOutputState(RenderStateShard.OutputStateShard s) {
                shards.add(s);
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.copyOf(shards), outline);
            }
        }
    }
}
