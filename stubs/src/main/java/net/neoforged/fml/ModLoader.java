// Stand-in for NeoForge's mod loader: what it does for one @Mod class, in its order. No jar discovery.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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

public final class ModLoader {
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
        for (String other : System.getProperty("let_it_walk.mods", "").split(",")) {
            if (!other.isBlank()) ModList.get().addLoaded(other.strip());
        }
        String id = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(id, modBus);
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

    /** A subscriber's static methods go on the mod bus for mod-bus events, else on the game bus. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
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

    /** Every class in the mod's own class folder or jar, loaded without running its static init. */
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
            for (String n : names) out.add(Class.forName(n, false, modClass.getClassLoader()));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the mod's classes", e);
        }
        return out;
    }
}
