// Stand-in for Forge 47: NetworkDirection, which way a play-phase packet travels. Here it tells SimpleChannel which side's handler a message may reach.
package net.minecraftforge.network;

/**
 * No LOGIN_TO_SERVER or LOGIN_TO_CLIENT, unlike Forge.
 */
public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
