package de.peldedor.blueprints.kit;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * On-disk cache of built kits: the parsed descriptors plus each piece's
 * captured templates, in one NBT file per structure under the world's
 * {@code data/} directory.
 *
 * <p>Every entry is keyed by the installed-mod set, the game data version and
 * the cache format; when any of these changes, existing entries are ignored.</p>
 */
final class KitCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    static final int FORMAT = 2;
    /** Largest cache file accepted on load (64 MiB). */
    static final long MAX_FILE_BYTES = 64L * 1024 * 1024;

    private final Path dir;
    private final String key;

    /** A cached piece: a descriptor, or the remembered reason it has none. */
    record Entry(@Nullable KitJson.Built built, @Nullable String failed) {}

    /**
     * Each world keeps its own cache under its data directory.
     */
    KitCache(MinecraftServer server) {
        this.dir = server.m_129843_(LevelResource.f_78182_).resolve("data")
                .resolve("architectblueprints_kits");
        this.key = modKey();
    }

    /** Identifies the installed-mod set: any change invalidates everything. */
    static String modKey() {
        List<String> mods = new ArrayList<>();
        try {
            ModList.get().getMods().forEach(
                    m -> mods.add(m.getModId() + "@" + m.getVersion()));
        } catch (RuntimeException e) {
            mods.add("unknown");
        }
        // Sorted so the same mod set gives the same key whatever order the mod list reports.
        mods.sort(String::compareTo);
        // The game data version and FORMAT join the mod list, so any of them changing invalidates
        // all entries.
        String all = String.join(",", mods)
                + "|" + SharedConstants.m_183709_().m_132493_()
                + "|" + FORMAT;
        // Hash plus length is short enough to store; two different sets could in rare cases still
        // share a key.
        return Integer.toHexString(all.hashCode()) + "-"
                + Integer.toHexString(all.length());
    }

    Path file(String structureId) {
        // Lower-cased, and every character outside a-z, 0-9, '_', '.' and '-' becomes '_', so the
        // id stays a plain file name; two ids that differ only in those characters share one file,
        // which the Id check on read tells apart.
        String safe = structureId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return dir.resolve(safe + ".nbt");
    }

    /** Cached entry for a piece, or null if absent/stale/unreadable. */
    @Nullable
    Entry read(MinecraftServer server, String structureId) {
        Path path = file(structureId);
        if (!Files.isRegularFile(path)) return null;
        try {
            // The size is checked before parsing so a huge file is never read into memory.
            if (Files.size(path) > MAX_FILE_BYTES) {
                LOGGER.warn("Structure kit: ignoring oversized cache file {}", path);
                return null;
            }
            CompoundTag tag = NbtIo.m_128937_(path.toFile());
            // The stored Id is compared because sanitised names can collide.
            if (!key.equals(tag.m_128461_("Key")) || !structureId.equals(tag.m_128461_("Id"))) {
                return null; // stale key or an entry for another structure
            }
            // A remembered failure is returned as is, so a piece known to fail is not built again.
            if (tag.m_128441_("Failed")) {
                return new Entry(null, tag.m_128461_("Failed"));
            }
            KitIndex.Kit kit = KitIndex.loadKit(tag.m_128469_("Kit"));
            ListTag pieces = tag.m_128437_("Templates", 9); // list of lists
            List<List<KitSource>> sources = new ArrayList<>();
            HolderLookup.RegistryLookup<Block> blocks =
                    server.m_206579_().m_255025_(Registries.f_256747_);
            for (int i = 0; i < pieces.size(); i++) {
                ListTag vars = pieces.m_128744_(i);
                List<KitSource> variants = new ArrayList<>();
                for (int j = 0; j < vars.size(); j++) {
                    StructureTemplate tpl = new StructureTemplate();
                    tpl.m_246595_(blocks, vars.m_128728_(j));
                    variants.add(new KitSource.Captured(tpl));
                }
                sources.add(variants);
            }
            // Each descriptor piece needs its own variant list; a count mismatch means the file
            // does not match its kit.
            if (sources.size() != kit.pieces().size()) return null; // corrupted file
            return new Entry(new KitJson.Built(kit, sources), null);
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Structure kit: unreadable cache {} ({})", path, e.toString());
            return null;
        }
    }

    /** Stores a build outcome (descriptor or failure reason). Write failures are logged. */
    void write(String structureId, @Nullable KitJson.Built built,
               @Nullable String failed) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Key", key);
        tag.m_128359_("Id", structureId);
        if (built == null) {
            tag.m_128359_("Failed", failed == null ? "" : failed);
        } else {
            tag.m_128365_("Kit", KitIndex.saveKit(built.kit()));
            ListTag pieces = new ListTag();
            for (List<KitSource> variants : built.sources()) {
                ListTag vars = new ListTag();
                for (KitSource source : variants) {
                    // Only captured sources are stored, so a piece with other source kinds is
                    // cached with fewer variants.
                    if (source instanceof KitSource.Captured c) {
                        vars.add(c.template().m_74618_(new CompoundTag()));
                    }
                }
                pieces.add(vars);
            }
            tag.m_128365_("Templates", pieces);
        }
        try {
            Files.createDirectories(dir);
            // Written to a temp file and moved over, so a crash mid-write leaves the old entry
            // whole, not half a file.
            Path tmp = file(structureId + ".tmp");
            NbtIo.m_128944_(tag, tmp.toFile());
            Files.move(tmp, file(structureId), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Structure kit: could not write cache for {} ({})", structureId, e.toString());
        }
    }
}
