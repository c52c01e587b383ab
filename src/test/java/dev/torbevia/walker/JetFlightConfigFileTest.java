package dev.torbevia.walker;

import static dev.torbevia.walker.WalkerBrain.KEY_FLIGHT;
import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.demo.DemoWalkers.Type;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server config read from its file in the world: runs in a JVM of its own, whose world has flight turned off. */
class JetFlightConfigFileTest {
    @BeforeAll
    static void turnFlightOffInTheWorldsServerConfig() throws Exception {
        Path file = Path.of("world/serverconfig/let_it_walk-server.toml");
        Files.createDirectories(file.getParent());
        // Written before any walker is built, so the server reads flight as off.
        Files.writeString(file, "jetFlight = false\n");
    }

    @Test
    void aJetWalkersFlightKeyIsRefusedWhenTheServerConfigFileTurnsFlightOff() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_JET_SPIDER);
        w.drive(KEY_FLIGHT, 1);
        assertFalse(w.core.flying);
        // The refusal is told to the player by its translation key.
        assertTrue(Game.said().contains("let_it_walk.flight.disabled"));
    }
}
