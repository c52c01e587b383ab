// Stand-in for NeoForge's launcher with its Mixin launch plugin: a java agent that starts the served Mixin runtime before the game's classes load.
package net.neoforged.fml.loading;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.neoforged.fml.ModLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Boots Mixin, its transformer and MixinExtras, has the loader add the mods' Mixin configs, enters the game's phase
 * and then passes each class the application class loader defines through the Mixin transformer.
 * The start's java command and the test JVM name this jar with {@code -javaagent}.
 */
public final class LaunchAgent {
    private LaunchAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        IMixinTransformer transformer = ((LaunchMixinService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
        ModLoader.addMixinConfigs();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // The launcher's own libraries are not transformed, as under ModLauncher.
                if (loader != ClassLoader.getSystemClassLoader() || name.startsWith("org/spongepowered/")
                        || name.startsWith("org/objectweb/asm/") || name.startsWith("com/llamalad7/mixinextras/")) {
                    return null;
                }
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    // The JVM drops what a transformer throws; the failure is shown rather than lost.
                    t.printStackTrace();
                    throw t;
                }
            }
        });
    }
}
