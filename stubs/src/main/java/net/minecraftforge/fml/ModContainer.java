// Stand-in for Forge 47: ModContainer, a loaded mod. Here it only carries the mod's info.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    ModContainer(IModInfo info) { this.info = info; }

    public IModInfo getModInfo() { return info; }
}
