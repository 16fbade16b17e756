// Stand-in for Minecraft 1.20.1: Abilities, what a player may do. The game mode sets them; instabuild (creative) makes building free.
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild: blocks cost nothing (creative). */
    public boolean f_35937_;
}
