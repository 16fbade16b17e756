// Stand-in for Minecraft 1.20.1: StructureTemplateManager, the server's structure templates by id: those registered in code
// (the host's built-in ones and any added with register) and the {@code data/<ns>/structures/<path>.nbt} files on the class
// path, read through the server's ResourceManager (gzip NBT) on first use and then kept.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.WorldGenContent;

public class StructureTemplateManager {
    private static final String FOLDER = "structures";
    private static final String EXTENSION = ".nbt";
    /** Templates built in code that every manager serves (internal). */
    private static final Map<ResourceLocation, Supplier<StructureTemplate>> BUILT_IN = new LinkedHashMap<>();

    private final ResourceManager resources;
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();

    public StructureTemplateManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** Makes a template built in code known to every manager under the id (internal). */
    public static void registerBuiltIn(ResourceLocation id, Supplier<StructureTemplate> factory) {
        synchronized (BUILT_IN) {
            BUILT_IN.put(id, factory);
        }
    }

    /** get: the template with this id, loaded on first use; empty when there is none or it cannot be read. */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        WorldGenContent.bootstrap();
        return structureRepository.computeIfAbsent(id, this::load);
    }

    /** listTemplates: the ids of every template known, sorted. */
    public Stream<ResourceLocation> m_230355_() {
        WorldGenContent.bootstrap();
        TreeSet<ResourceLocation> ids = new TreeSet<>();
        synchronized (BUILT_IN) {
            ids.addAll(BUILT_IN.keySet());
        }
        structureRepository.forEach((id, t) -> { if (t.isPresent()) ids.add(id); });
        for (ResourceLocation file : resources.m_214159_(FOLDER, rl -> rl.m_135815_().endsWith(EXTENSION)).keySet()) {
            String path = file.m_135815_();
            ids.add(new ResourceLocation(file.m_135827_(), path.substring(FOLDER.length() + 1, path.length() - EXTENSION.length())));
        }
        return ids.stream();
    }

    private Optional<StructureTemplate> load(ResourceLocation id) {
        Supplier<StructureTemplate> builtIn;
        synchronized (BUILT_IN) {
            builtIn = BUILT_IN.get(id);
        }
        if (builtIn != null) return Optional.of(builtIn.get());
        // Only class-path resources are searched here; Minecraft first tries the world's generated
        // folder.
        ResourceLocation file = new ResourceLocation(id.m_135827_(), FOLDER + "/" + id.m_135815_() + EXTENSION);
        Resource resource = resources.m_214159_(FOLDER, file::equals).get(file);
        if (resource == null) return Optional.empty();
        try (InputStream in = resource.m_215507_()) {
            return Optional.of(readStructure(NbtIo.m_128939_(in)));
        } catch (Exception e) {
            // Fails silently here; Minecraft logs read errors.
            return Optional.empty();
        }
    }

    /** readStructure: a template from its NBT. */
    public StructureTemplate readStructure(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        // Unlike Minecraft, the tag is not upgraded from its DataVersion first.
        template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), tag);
        return template;
    }
}
