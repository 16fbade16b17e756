// Stand-in for Minecraft 1.20.1: GameType, a player's game mode. Sets the abilities that go with it (creative builds instantly).
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    /** Gives the abilities this mode grants. */
    public void applyTo(Abilities abilities) {
        // Sets one flag; Minecraft sets several.
        abilities.f_35937_ = this == CREATIVE;
    }
}
