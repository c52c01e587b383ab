// Stand-in for Mojang authlib's GameProfile: only what the mod calls.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/** A player's id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = Objects.requireNonNull(id, "Profile ID must not be null");
        this.name = Objects.requireNonNull(name, "Profile name must not be null");
    }

    /**
     * Unlike authlib's GameProfile, this stub offers no getName or getProperties.
     */
    public UUID getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GameProfile p && id.equals(p.id) && name.equals(p.name);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
