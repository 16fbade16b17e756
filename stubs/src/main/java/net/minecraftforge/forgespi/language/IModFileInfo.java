// Stand-in for Forge 47: IModFileInfo, what the loader knows of one mod file. Here it leads to the file (class-path root) of a loaded mod.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    /**
     * Only getFile here; Forge's also lists the file's mods.
     */
    IModFile getFile();
}
