// Stand-in for Minecraft 1.20.1: a game event (vibrations); worlds accept them and nothing listens here.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    /** What caused a game event. */
    public static final class Context {
    }
}
