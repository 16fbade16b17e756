// Stand-in for Minecraft 1.20.1: a level's saved data by name, read from and written to {@code <name>.dat} (gzip NBT) in the
// world's data folder.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    public File dataFolder() { return dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    /** computeIfAbsent: the data under a name, loaded from its file or made new. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = get(load, name);
        if (data != null) return data;
        data = create.get();
        cache.put(name, data);
        return data;
    }

    /** The data under a name, loaded from its file when needed; null when there is none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            File f = file(name);
            if (f.isFile()) {
                try {
                    data = load.apply(NbtIo.m_128937_(f).m_128469_("data"));
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Error loading saved data: {}", name, e);
                }
            }
            // Only found data is cached; Minecraft caches null too, so a missing file is not
            // checked again.
            if (data != null) cache.put(name, data);
        }
        return (T) data;
    }

    /** Forgets the loaded data under a name, as a restart does: the next get reads its file again. */
    public synchronized void dropInternal(String name) { cache.remove(name); }

    /** Puts data under a name. */
    public synchronized void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty piece of data to its file. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue() != null) e.getValue().save(file(e.getKey()));
        }
    }
}
