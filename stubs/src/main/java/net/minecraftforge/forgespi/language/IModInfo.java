// Stand-in for Forge 47: IModInfo, a mod's entry from its mods.toml. Here id, version and display name.
package net.minecraftforge.forgespi.language;

/**
 * getVersion gives a String, not Forge's ArtifactVersion.
 */
public interface IModInfo {
    String getModId();

    /** The version string from mods.toml. */
    String getVersion();

    String getDisplayName();
}
