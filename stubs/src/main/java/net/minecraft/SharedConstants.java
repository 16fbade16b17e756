// Stand-in for Minecraft 1.20.1: game constants. Here the current game version and its data version.
package net.minecraft;

public final class SharedConstants {
    /** The game's data version number. */
    public static final int DATA_VERSION = 3465;
    private static final GameVersion CURRENT = new GameVersion("1.20.1", new DataVersion(DATA_VERSION));

    private SharedConstants() {
    }

    /** The current game version. */
    public static GameVersion m_183709_() {
        return CURRENT;
    }

    /** A game version. */
    public record GameVersion(String name, DataVersion dataVersion) {
        /** The version name, "1.20.1". */
        public String m_132493_() {
            return name;
        }

        /** The data version of the saved data. */
        public DataVersion m_183476_() {
            return dataVersion;
        }
    }

    /** A saved-data version. */
    public record DataVersion(int version) {
        /** The data version number. */
        public int m_193006_() {
            return version;
        }
    }
}
