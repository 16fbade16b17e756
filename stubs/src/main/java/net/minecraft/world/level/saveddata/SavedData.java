// Stand-in for Minecraft 1.20.1: a piece of data a mod keeps with a world, saved to its own file when it is dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    /** save: writes the data into the tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty: the data changed and is saved on the next save. */
    public void m_77762_() { dirty = true; }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    /** Writes the data as a gzip NBT file ({@code data} compound and {@code DataVersion}) and clears the dirty flag. */
    public void save(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            NbtIo.m_128944_(root, tmp);
            java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Throws and stays dirty on failure; Minecraft logs and clears the flag.
            throw new UncheckedIOException("Could not save data " + file, e);
        }
        dirty = false;
    }
}
