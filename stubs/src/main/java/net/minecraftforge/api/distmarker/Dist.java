// Stand-in for Forge 47: Dist, the physical side. Here the process is always a client (with an integrated server).
package net.minecraftforge.api.distmarker;

/**
 * Forge also has DEDICATED_SERVER.
 */
public enum Dist {
    CLIENT
}
