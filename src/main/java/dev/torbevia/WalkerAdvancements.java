package dev.torbevia;

import dev.torbevia.content.WalkerCoreBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Advancements unlocked by walker events; this class reads walker state at the moments
 * those events happen. */
public final class WalkerAdvancements {

    public static final String ROOT = "root";
    public static final String FIRST_STEP = "first_step";
    public static final String LIFTOFF = "liftoff";
    public static final String UP_THE_WALL = "up_the_wall";
    public static final String COLOSSUS = "colossus";

    /** The block count at which a walker counts as a colossus. */
    public static final int COLOSSUS_BLOCKS = 1000;

    private WalkerAdvancements() {}

    /** Grants an advancement by id, unless it is already done. */
    public static void award(ServerPlayer player, String id) {
        AdvancementHolder advancement = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("let_it_walk", id));
        // The done check keeps a repeated event from granting the advancement again; an id with no
        // loaded advancement is ignored.
        if (advancement != null && !player.getAdvancements().getOrStartProgress(advancement).isDone()) {
            // "done" is the criterion name the advancement JSON must declare, or the award has no
            // effect.
            player.getAdvancements().award(advancement, "done");
        }
    }

    /** Evaluates the walk-state advancements against a move just received from the pilot. */
    public static void piloting(ServerPlayer pilot, WalkerCoreBlockEntity core, int keys) {
        for (String id : earned(core, keys)) {
            award(pilot, id);
        }
    }

    /** The walk advancements the current move earns, without granting anything. */
    public static List<String> earned(WalkerCoreBlockEntity core, int keys) {
        List<String> out = new ArrayList<>(1);
        // An unpowered or parked walker earns nothing, so an empty list is returned before any
        // state is read.
        if (!core.isPowered() || core.parked) return out;

        // Walking needs ground stance and a horizontal target speed above 0.5; for example x=0.3,
        // z=0.4 gives 0.5, which is not enough.
        boolean walking = !core.flying && core.stanceCount > 0
                && Math.hypot(core.targetVelocity.x, core.targetVelocity.z) > 0.5;
        // Bits 0 and 1 of keys are the ones that count toward the first step; any other held key
        // alone does not.
        if ((keys & 3) != 0 && walking) {
            out.add(FIRST_STEP);
        }
        // Liftoff waits for the jets to reach full power (0.99 allows for float error) and not be
        // winding down.
        if (core.flying && !core.jetsStopping && core.jetPower >= 0.99) {
            out.add(LIFTOFF);
        }
        // A surface normal whose up component is under 0.5 is steeper than 60 degrees, so the
        // walker is on a wall or ceiling.
        if (core.climbing && core.surfaceUp.y < 0.5) {
            out.add(UP_THE_WALL);
        }
        return out;
    }

    /** Called on the assembly of each walker: grants "Colossus" for a walker of at least
     * {@link #COLOSSUS_BLOCKS} blocks. */
    public static void assembled(ServerPlayer player, Component result) {
        if (isColossus(result)) {
            award(player, COLOSSUS);
        }
    }

    /** True when, per the scan result shown to the player, the walker counts as a colossus. */
    public static boolean isColossus(Component result) {
        // The block count is read from the second argument of the success message, so this depends
        // on that message's key and argument order; any other message, or a non-number argument,
        // is never a colossus.
        return result.getContents() instanceof TranslatableContents message
                && "let_it_walk.assembly.success".equals(message.getKey())
                && message.getArgs().length > 1
                && message.getArgs()[1] instanceof Number blocks
                && blocks.intValue() >= COLOSSUS_BLOCKS;
    }
}
