// Stand-in for Forge 47: IModFile, a mod's file. Here the class-path root (folder or jar) holding the mod's META-INF/mods.toml.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /**
     * The path of a resource inside the mod file (jar entries through a zip file system). When
     * the mod file lacks it, another class-path entry holding it is used; else the (missing) path
     * inside the mod file.
     */
    Path findResource(String... pathName);
}
