// Stand-in for Minecraft 1.20.1: StructureTemplatePool, a weighted set of jigsaw elements with a fallback pool (used when a
// structure reaches its depth limit), and the projections pieces are placed with.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.GravityProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;

public class StructureTemplatePool {
    private final Holder<StructureTemplatePool> fallback;
    private final List<Map.Entry<StructurePoolElement, Integer>> rawTemplates;
    /** Each element repeated as often as its weight. */
    private final List<StructurePoolElement> templates = new ArrayList<>();

    /** A pool of elements with their weights. */
    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Map.Entry<StructurePoolElement, Integer>> elements) {
        this.fallback = fallback;
        this.rawTemplates = List.copyOf(elements);
        for (Map.Entry<StructurePoolElement, Integer> e : elements) {
            for (int i = 0; i < e.getValue(); i++) templates.add(e.getKey());
        }
    }

    /** getFallback. */
    public Holder<StructureTemplatePool> m_254935_() { return fallback; }

    /** getShuffledTemplates: every element as often as its weight, in random order. */
    public List<StructurePoolElement> m_227362_(RandomSource random) {
        List<StructurePoolElement> list = new ArrayList<>(templates);
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            list.set(i, list.set(j, list.get(i)));
        }
        return list;
    }

    /** getRandomTemplate: an element picked by weight (the empty element when the pool has none). */
    public StructurePoolElement randomTemplate(RandomSource random) {
        // Minecraft has no empty check here, so an empty pool throws; this stub gives the empty
        // element.
        return templates.isEmpty() ? EmptyPoolElement.INSTANCE : templates.get(random.m_188503_(templates.size()));
    }

    @Override
    public String toString() { return "StructureTemplatePool" + rawTemplates; }

    /** How a piece meets the terrain: kept rigid, or set block by block onto the surface. */
    public enum Projection {
        TERRAIN_MATCHING("terrain_matching", List.of(new GravityProcessor(Heightmap.Types.WORLD_SURFACE_WG, -1))),
        RIGID("rigid", List.of());

        private final String name;
        private final List<StructureProcessor> processors;

        Projection(String name, List<StructureProcessor> processors) {
            this.name = name;
            this.processors = processors;
        }

        /** getSerializedName. */
        public String m_7912_() { return name; }

        /** getProcessors: what placing with this projection adds. */
        public List<StructureProcessor> m_210609_() { return processors; }

        public static Projection byName(String name) {
            for (Projection p : values()) if (p.name.equals(name)) return p;
            return null;
        }
    }
}
