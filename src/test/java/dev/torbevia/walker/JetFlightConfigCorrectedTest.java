package dev.torbevia.walker;

import static dev.torbevia.walker.WalkerBrain.KEY_FLIGHT;
import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.demo.DemoWalkers.Type;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A server config file whose value is not of its type: runs in a JVM of its own, whose world's file says "off". */
class JetFlightConfigCorrectedTest {
    /**
     * Relative to the working directory, the world's server config for this mod.
     */
    static final Path FILE = Path.of("world/serverconfig/let_it_walk-server.toml");

    @BeforeAll
    static void writeAFlightValueThatIsNotABoolean() throws Exception {
        Files.createDirectories(FILE.getParent());
        // A string where a boolean is expected.
        Files.writeString(FILE, "jetFlight = \"off\"\n");
    }

    @Test
    void aValueOfTheWrongTypeIsCorrectedToItsDefaultInTheFileAndAJetWalkerTakesOff() throws Exception {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_JET_SPIDER);
        // Loading rewrites the bad value with its default, true, so flight stays allowed.
        assertTrue(Files.readString(FILE).contains("jetFlight = true"));
        w.drive(KEY_FLIGHT, 1);
        assertTrue(w.core.flying);
    }
}
