// Stand-in for NeoForge's mod loader: what it does for one @Mod class, in its order. No jar discovery.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixins;

public final class ModLoader {
    /** The packages of the applied Mixin configs, which hold mixins only. */
    private static final List<String> MIXIN_PACKAGES = new ArrayList<>();

    private ModLoader() {}

    /**
     * Loads a mod on a dist: its mod bus and container, its constructor, its {@code @EventBusSubscriber}
     * classes (found beside it), then the registry, capability, payload and setup events. Each of
     * {@code before} (other mods' init on the same mod bus, say) runs before the events are posted.
     * {@code clientEvents} are the client's registration events, posted after client setup. The other
     * mods found beside it are named by the system property {@code let_it_walk.mods} (a comma list,
     * none by default) and are listed in {@link ModList} first, as the loader lists the jars it found.
     */
    public static ModContainer load(Class<?> modClass, Dist dist, List<java.util.function.Consumer<IEventBus>> before,
            List<Event> clientEvents) throws ReflectiveOperationException {
        FMLEnvironment.dist = dist;
        listedMods().forEach(ModList.get()::addLoaded);
        String id = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(id, modBus);
        // Only a public (IEventBus, ModContainer) constructor is found here, while NeoForge also
        // accepts other orders and subsets of IEventBus, ModContainer and Dist parameters.
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (Class<?> c : classesBeside(modClass)) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s != null && s.modid().equals(id) && Arrays.asList(s.value()).contains(dist)) subscribe(c, modBus);
        }
        before.forEach(b -> b.accept(modBus));
        modBus.post(new NewRegistryEvent());
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        ParallelDispatchEvent.dispatch(modBus, new FMLCommonSetupEvent());
        if (dist.isClient()) {
            ParallelDispatchEvent.dispatch(modBus, new FMLClientSetupEvent());
            clientEvents.forEach(modBus::post);
        }
        return container;
    }

    /** The other mods the start's switch lists as found: {@code let_it_walk.mods}, a comma list. */
    private static List<String> listedMods() {
        return Arrays.stream(System.getProperty("let_it_walk.mods", "").split(",")).map(String::strip)
                .filter(m -> !m.isEmpty()).toList();
    }

    /**
     * The launcher's part, before any game class loads: adds the Mixin config of each {@code [[mixins]]}
     * entry of the mods.toml files on the class path, leaving out one whose {@code requiredMods} are
     * not all listed as loaded, and logs which configs were applied.
     */
    public static void addMixinConfigs() throws IOException {
        List<String> applied = new ArrayList<>();
        for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (InputStreamReader in = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                List<Config> entries = new TomlParser().parse(in).getOrElse("mixins", List.of());
                for (Config entry : entries) {
                    if (!listedMods().containsAll(entry.getOrElse("requiredMods", List.of()))) continue;
                    Mixins.addConfiguration(entry.get("config"));
                    applied.add(entry.get("config"));
                }
            }
        }
        Mixins.getConfigs().forEach(c -> MIXIN_PACKAGES.add(c.getConfig().getMixinPackage()));
        LoggerFactory.getLogger(ModLoader.class).info("Mixin configs applied: {}", applied);
    }

    /** A subscriber's static methods go on the mod bus for mod-bus events, else on the game bus. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
            // Non-static @SubscribeEvent methods are silently skipped here, while NeoForge's bus
            // throws when it registers a class holding one.
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            SubscribeEvent a = m.getAnnotation(SubscribeEvent.class);
            bus.addListener(a.priority(), a.receiveCanceled(), (Class<Event>) type, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException(ex.getCause() != null ? ex.getCause() : ex);
                }
            });
        }
    }

    /**
     * Every class in the mod's own class folder or jar, loaded without running its static init, but
     * for its mixins (a class in an applied config's package is the Mixin runtime's alone).
     */
    private static List<Class<?>> classesBeside(Class<?> modClass) throws ReflectiveOperationException {
        List<Class<?>> out = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isDirectory(root)) {
                root = java.nio.file.FileSystems.newFileSystem(root).getPath("/");
            }
            Path base = root;
            List<String> names;
            try (Stream<Path> files = Files.walk(base)) {
                names = files.map(p -> base.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.')).sorted().toList();
            }
            for (String n : names) {
                if (MIXIN_PACKAGES.stream().noneMatch(n::startsWith)) out.add(Class.forName(n, false, modClass.getClassLoader()));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the mod's classes", e);
        }
        return out;
    }
}
