// Stand-in for Catnip's BindableTexture: only what the mod calls.
package net.createmod.catnip.render;

public interface BindableTexture {
}
