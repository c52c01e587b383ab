// Stand-in for Minecraft's RenderStateShard: only what the mod calls (GL state is not rebuilt).
package net.minecraft.client.renderer;

// A named piece of render state.
public class RenderStateShard {
    public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard("rendertype_lightning");
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target");

    protected final String name;

    /**
     * In this stub a shard holds only its name, unlike Minecraft's, which also takes the runnables
     * that set up and clear GL state.
     */
    public RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) {
            super(name);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) {
            super(name);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) {
            super(name);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) {
            super(name);
        }
    }
}
