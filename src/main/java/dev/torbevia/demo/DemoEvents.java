/*
 * Builds the showroom walkers ahead of a player, either automatically once per world after login
 * or on demand through the `/walkers demo` command. Login only queues a build: it sets a saved
 * per-world flag, then adds a countdown entry to the static pending list. The server tick handler
 * then counts that entry down and runs the build. Command registration adds a permission-gated
 * `/walkers` tree with a `debug` toggle for the shared `WalkerPhysics.DEBUG` flag and the `demo`
 * builder, but only when `demoCommandEnabled` allows it.
 */
package dev.torbevia.demo;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.torbevia.TorbeVia;
import dev.torbevia.walker.WalkerPhysics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Demo wiring. With {@code -Dlet_it_walk.demo=true} the walkers are built when a player logs in, once per
 * world. The {@code /walkers demo} command re-spawns them any time; it is only registered when the auto
 * demo is on or the jar's build properties set the {@code demo_command} flag.
 */
@EventBusSubscriber(modid = "let_it_walk")
public final class DemoEvents {

    /**
     * Key of the `DemoState` entry in the overworld data storage; renaming it makes existing
     * worlds read as not yet built.
     */
    private static final String DATA_NAME = "let_it_walk_demo";

    /** Delayed first-login builds: (player, ticks left). Drained by {@link #onServerTick}. */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * The delay is a one-element array so the `removeIf` lambda can count it down in place, since
     * record components are final.
     */
    private record Pending(ServerPlayer player, int[] delay) {}

    private DemoEvents() {}

    /** The auto-build gate, set by the {@code let_it_walk.demo} system property. */
    public static boolean autoDemoEnabled() {
        return Boolean.getBoolean("let_it_walk.demo");
    }

    /** The {@code /walkers demo} command is on with the auto demo, or when the jar was built with
     * {@code demo_command}. */
    public static boolean demoCommandEnabled() {
        if (DemoEvents.autoDemoEnabled()) return true;
        // The resource is read on every call; a missing file or an IOException both count as off.
        try (InputStream in = DemoEvents.class.getResourceAsStream("/let_it_walk_build.properties")) {
            if (in == null) return false;
            Properties p = new Properties();
            p.load(in);
            return Boolean.parseBoolean(p.getProperty("demo_command", "false"));
        } catch (IOException e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!DemoEvents.autoDemoEnabled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Once per world: mark and build, so a relog doesn't stack duplicates.
        DemoState state = DemoEvents.state(player.serverLevel());
        // The flag is set and marked dirty before the build runs, so a relog during the countdown
        // doesn't queue a second build.
        if (state.built) return;
        state.built = true;
        state.setDirty();
        // Build 40 ticks after login.
        PENDING.add(new Pending(player, new int[]{40}));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        PENDING.removeIf(p -> {
            // Pre-decrement: an entry queued with 40 returns false for 39 ticks and builds on the
            // 40th; returning true removes it from the list.
            if (--p.delay[0] > 0) return false;
            // A player removed before the countdown ends is dropped without a build, and the world
            // stays marked as built.
            if (p.player.isRemoved()) return true;
            List<String> built = buildAll(p.player);
            p.player.sendSystemMessage(Component.translatable("let_it_walk.demo.built", String.join(", ", built)));
            return true;
        });
    }

    /** Builds every showroom walker in a lane ahead of the player, returns the built ids. */
    public static List<String> buildAll(Entity player) {
        ServerLevel level = (ServerLevel) player.level();
        Direction facing = player.getDirection();
        Direction right = facing.getClockWise();
        // Lane start is 14 blocks ahead; each type then steps 22 blocks to the right, e.g. the
        // third type (i = 2) lands 44 blocks right of the origin.
        BlockPos origin = player.blockPosition().relative(facing, 14);
        List<String> built = new ArrayList<>();
        int i = 0;
        for (DemoWalkers.Type type : DemoWalkers.Type.values()) {
            BlockPos at = origin.relative(right, 22 * i);
            Component result = DemoWalkers.build(level, at, facing, type);
            TorbeVia.LOGGER.info("Demo walker {} at {}: {}", type.id(), at, result.getString());
            built.add(type.id());
            i++;
        }
        return built;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Checked once, when commands are registered; the whole `/walkers` tree, including
        // `debug`, is absent when it returns false.
        if (!demoCommandEnabled()) return;
        // /walkers debug: toggles the Let it Walk! diagnostic logging.
        LiteralArgumentBuilder<CommandSourceStack> walkers = Commands.literal("walkers")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("debug").executes(ctx -> {
                // A static flag, so the toggle is server-wide and affects every walker, not just
                // the caller's.
                WalkerPhysics.DEBUG = !WalkerPhysics.DEBUG;
                boolean on = WalkerPhysics.DEBUG;
                ctx.getSource().sendSuccess(() -> Component.literal("Let it Walk! debug logging "
                    + (on ? "ON (see logs/latest.log)" : "OFF")), false);
                return 1;
            }));
        dispatcher.register(walkers.then(Commands.literal("demo")
            .executes(ctx -> demo(ctx.getSource(), "all"))
            .then(Commands.argument("type", StringArgumentType.word())
                .suggests((c, b) -> {
                    b.suggest("all");
                    for (DemoWalkers.Type t : DemoWalkers.Type.values()) b.suggest(t.id());
                    return b.buildFuture();
                })
                .executes(ctx -> demo(ctx.getSource(), StringArgumentType.getString(ctx, "type"))))));
    }

    private static int demo(CommandSourceStack source, String type) {
        Entity entity = source.getEntity();
        // Any entity source passes this check, not only players; console and command-block sources
        // without an entity fail here.
        if (entity == null) {
            source.sendFailure(Component.literal("Run this as a player"));
            return 0;
        }
        // "all" is matched case-sensitively, while single types are upper-cased with `Locale.ROOT`
        // before `valueOf`, so their case doesn't matter.
        if (type.equals("all")) {
            List<String> built = buildAll(entity);
            source.sendSuccess(() -> Component.translatable("let_it_walk.demo.built", String.join(", ", built)), true);
            // The command result is the number of walkers built.
            return built.size();
        }
        DemoWalkers.Type t;
        try {
            t = DemoWalkers.Type.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Unknown walker type: " + type));
            return 0;
        }
        // A single walker is placed 12 blocks ahead, two closer than the lane used by `buildAll`.
        Component result = DemoWalkers.build((ServerLevel) entity.level(),
            entity.blockPosition().relative(entity.getDirection(), 12), entity.getDirection(), t);
        source.sendSuccess(() -> result, true);
        return 1;
    }

    private static DemoState state(ServerLevel level) {
        // `computeIfAbsent` makes a fresh `DemoState` with `built` false when the world has none
        // saved; `load` is used when one exists.
        return level.getServer().overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(DemoState::new, DemoState::load, null), DATA_NAME);
    }

    /** Remembers whether the demo walkers were already built in this world. */
    public static final class DemoState extends SavedData {

        boolean built;

        static DemoState load(CompoundTag tag, HolderLookup.Provider registries) {
            DemoState s = new DemoState();
            // A tag without the key reads as false, so the demo is built again.
            s.built = tag.getBoolean("built");
            return s;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("built", built);
            return tag;
        }
    }
}
