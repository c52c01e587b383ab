package dev.torbevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DemoCommandTest {
    @Test
    void demoCommandIsOffWithoutTheFlag() {
        List<String> said = Game.command("/walkers demo nope");
        assertEquals(1, said.size());
        assertTrue(said.get(0).startsWith("Unknown command"), said.get(0));
    }
}
