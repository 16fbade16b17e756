// Stand-in for Forge 47: the loader's well-known folders. Here GAMEDIR is the run folder: the system property mod.gameDir, else ./run.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only GAMEDIR; Forge also has MODSDIR, CONFIGDIR and more.
     */
    GAMEDIR;

    /** The absolute folder; read anew on each call, so a test may point mod.gameDir elsewhere. */
    public Path get() {
        String dir = System.getProperty("mod.gameDir");
        return Path.of(dir == null || dir.isBlank() ? "run" : dir).toAbsolutePath().normalize();
    }
}
