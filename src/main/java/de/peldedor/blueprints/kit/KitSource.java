package de.peldedor.blueprints.kit;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The source of one piece: template layers, a pool element, or a captured template.
 */
public sealed interface KitSource {

    /**
     * Data for one marker in a piece: an optional block, loot table, entity with count, or item
     * frame, placed at an offset.
     */
    record Marker(@Nullable BlockState block, @Nullable ResourceLocation loot, BlockPos offset,
                  @Nullable EntityType<?> entity,
                  int count,
                  @Nullable Item frameItem,
                  Direction frameFacing,
                  boolean remove) {}

    /**
     * One template with its structure-processor list and ignore-air flag.
     */
    record Layer(String template, List<StructureProcessor> processors, boolean ignoreAir) {}

    /** A piece made of template layers, with its markers. */
    record Templates(List<Layer> layers, Map<String, Marker> markers) implements KitSource {}

    /**
     * A piece backed by a structure pool element, with an optional template name, its processors,
     * the projection processors, and whether it is a legacy element.
     */
    record Element(StructurePoolElement element, @Nullable ResourceLocation template,
                   List<StructureProcessor> processors, List<StructureProcessor> projectionProcessors,
                   boolean legacy) implements KitSource {}

    /** A piece captured as a raw structure template. */
    record Captured(StructureTemplate template) implements KitSource {}
}
