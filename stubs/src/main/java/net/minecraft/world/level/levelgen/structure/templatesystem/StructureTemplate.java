// Stand-in for Minecraft 1.20.1: StructureTemplate, a saved box of blocks (palettes of block states with positions and
// block-entity data) and entities. Loads and saves the structure NBT format and places itself into a world turned, mirrored
// and passed through the settings' processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * This stub has no fillFromWorld, so a template gets its blocks, entities and size only from load;
 * in Minecraft a template can also be captured from a world region.
 */
public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = Vec3i.f_123288_;

    /** One block of a template: position (template-relative, or world after placing steps), state and block-entity data. */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, @Nullable CompoundTag f_74677_) {}

    /** One entity of a template: exact position, block position (both template-relative) and its data (internal). */
    public record StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {}

    /** One palette: the blocks in placing order (full blocks, then the rest, then blocks with data) (internal). */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;
        private final Map<Block, List<StructureBlockInfo>> byBlock = new HashMap<>();

        Palette(List<StructureBlockInfo> blocks) { this.blocks = List.copyOf(blocks); }

        public List<StructureBlockInfo> blocks() { return blocks; }

        synchronized List<StructureBlockInfo> blocks(Block block) {
            return byBlock.computeIfAbsent(block, b -> blocks.stream().filter(i -> i.f_74676_().m_60713_(b)).toList());
        }
    }

    public StructureTemplate() {}

    /** getSize. */
    public Vec3i m_163801_() { return size; }

    /** getSize after a rotation: x and z swap for quarter turns. */
    public Vec3i m_163808_(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? new Vec3i(size.m_123343_(), size.m_123342_(), size.m_123341_()) : size;
    }

    // ---- transforms ----

    /** calculateRelativePosition: a template position mirrored (about the origin) and then rotated about {@code pivot}. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> { }
        }
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case NONE -> new BlockPos(x, y, z);
        };
    }

    /** transform: an exact position mirrored and rotated the same way blocks are (a block cell maps onto its block's cell). */
    public static Vec3 m_74578_(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.f_82479_, y = pos.f_82480_, z = pos.f_82481_;
        switch (mirror) {
            case LEFT_RIGHT -> z = 1.0 - z;
            case FRONT_BACK -> x = 1.0 - x;
            default -> { }
        }
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, y, px + pz + 1 - x);
            case NONE -> new Vec3(x, y, z);
        };
    }

    /** A template position placed at {@code origin} with the settings' mirror, rotation and pivot (internal). */
    public static BlockPos worldPos(StructurePlaceSettings settings, BlockPos origin, BlockPos local) {
        return m_74593_(local, settings.mirror(), settings.rotation(), settings.pivot()).m_121955_(origin);
    }

    /** getBoundingBox: the world box the template covers when placed at {@code pos} with the settings. */
    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = worldPos(settings, pos, BlockPos.f_121853_);
        BlockPos b = worldPos(settings, pos, new BlockPos(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1));
        return BoundingBox.m_162375_(a, b);
    }

    /** The box covered when placed at {@code pos} with a rotation (internal). */
    public BoundingBox boundingBox(BlockPos pos, Rotation rotation) {
        return m_74633_(new StructurePlaceSettings().m_74379_(rotation), pos);
    }

    /** filterBlocks: the blocks of one kind, at their world positions, turned as placed. */
    public List<StructureBlockInfo> m_74603_(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        if (palettes.isEmpty()) return out;
        // Blocks outside the settings' clipping box are kept in this stub's result; Minecraft's
        // filterBlocks leaves them out.
        for (StructureBlockInfo info : settings.palette(palettes, pos).blocks(block)) {
            out.add(new StructureBlockInfo(worldPos(settings, pos, info.f_74675_()),
                    info.f_74676_().m_60715_(settings.mirror()).m_60717_(settings.rotation()), info.f_74677_()));
        }
        return out;
    }

    // ---- placing ----

    /**
     * placeInWorld: places the blocks (through the processors, clipped to the settings' box) and, unless ignored, the
     * entities at {@code pos}; {@code pivot} is handed to the processors. False when there is nothing to place.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        if (palettes.isEmpty()) return false;
        List<StructureBlockInfo> blocks = settings.palette(palettes, pos).blocks();
        if ((blocks.isEmpty() && (settings.ignoreEntities() || entityInfoList.isEmpty()))
                || size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) {
            return false;
        }
        BoundingBox box = settings.boundingBox();
        // Only the per-block process pass runs here; Minecraft 1.20.1 also gives each processor a
        // finalizeProcessing pass over the whole processed list before placing, which this stub's
        // processors lack.
        for (StructureBlockInfo info : processBlockInfos(level, pos, pivot, settings, blocks)) {
            BlockPos p = info.f_74675_();
            if (box != null && !box.m_71051_(p)) continue;
            BlockState state = info.f_74676_().m_60715_(settings.mirror()).m_60717_(settings.rotation());
            // Only a source-water cell under a waterloggable state is kept here; Minecraft hands
            // any kept fluid to a block that can contain liquid and afterwards carries it into
            // neighbouring such blocks.
            if (settings.keepLiquids() && state.m_61138_(BlockStateProperties.WATERLOGGED)) {
                FluidState fluid = level.m_6425_(p);
                if (fluid.m_76170_() && fluid.is(Fluids.WATER)) state = state.m_61124_(BlockStateProperties.WATERLOGGED, true);
            }
            // This stub only clears the old block entity; Minecraft also sets a barrier at the
            // cell before the new state is placed.
            if (info.f_74677_() != null) Clearable.m_18908_(level.m_7702_(p));
            if (!level.m_7731_(p, state, flags) || info.f_74677_() == null) continue;
            BlockEntity be = level.m_7702_(p);
            if (be != null) {
                CompoundTag nbt = info.f_74677_().m_6426_();
                if (be instanceof RandomizableContainerBlockEntity) nbt.m_128356_("LootTableSeed", random.m_188505_());
                be.m_142466_(nbt);
            }
        }
        // No shape or neighbour updates follow the placed blocks in this stub; Minecraft's
        // placeInWorld runs them after the loop, shape updates unless the settings say the shape
        // is known.
        if (!settings.ignoreEntities()) placeEntities(level, pos, settings, box);
        return true;
    }

    /** processBlockInfos: each block moved to its world position and passed through the processors; dropped ones are left out. */
    private static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos pos, BlockPos pivot,
                                                             StructurePlaceSettings settings, List<StructureBlockInfo> blocks) {
        List<StructureBlockInfo> out = new ArrayList<>(blocks.size());
        for (StructureBlockInfo original : blocks) {
            StructureBlockInfo current = new StructureBlockInfo(worldPos(settings, pos, original.f_74675_()),
                    original.f_74676_(), original.f_74677_() == null ? null : original.f_74677_().m_6426_());
            for (StructureProcessor processor : settings.processors()) {
                current = processor.process(level, pos, pivot, original, current, settings);
                if (current == null) break;
            }
            if (current != null) out.add(current);
        }
        return out;
    }

    private void placeEntities(ServerLevelAccessor level, BlockPos pos, StructurePlaceSettings settings, @Nullable BoundingBox box) {
        for (StructureEntityInfo info : entityInfoList) {
            BlockPos block = worldPos(settings, pos, info.blockPos());
            if (box != null && !box.m_71051_(block)) continue;
            Vec3 v = m_74578_(info.pos(), settings.mirror(), settings.rotation(), settings.pivot());
            Vec3 at = new Vec3(v.f_82479_ + pos.m_123341_(), v.f_82480_ + pos.m_123342_(), v.f_82481_ + pos.m_123343_());
            CompoundTag nbt = info.nbt().m_6426_();
            ListTag list = new ListTag();
            list.add(DoubleTag.m_128500_(at.f_82479_));
            list.add(DoubleTag.m_128500_(at.f_82480_));
            list.add(DoubleTag.m_128500_(at.f_82481_));
            nbt.m_128365_("Pos", list);
            nbt.m_128473_("UUID");
            if (nbt.m_128441_("Facing")) {
                Direction facing = Direction.m_122376_(nbt.m_128445_("Facing"));
                nbt.m_128344_("Facing", (byte) settings.rotation().m_55954_(settings.mirror().m_54848_(facing)).m_122411_());
            }
            Entity entity = EntityType.create(nbt, level.m_6018_()).orElse(null);
            if (entity == null) continue;
            entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, turnYaw(entity.m_146908_(), settings), entity.m_146909_());
            if (settings.finalizeEntities() && entity instanceof Mob mob) {
                mob.m_6518_(level, level.m_6436_(block), MobSpawnType.STRUCTURE, null, nbt);
            }
            level.m_7967_(entity);
        }
    }

    /** A yaw (0 south, 90 west) mirrored and rotated as the blocks are. */
    private static float turnYaw(float yaw, StructurePlaceSettings settings) {
        float y = switch (settings.mirror()) {
            case LEFT_RIGHT -> 180.0F - yaw;
            case FRONT_BACK -> -yaw;
            case NONE -> yaw;
        };
        return y + 90.0F * settings.rotation().ordinal();
    }

    // ---- NBT ----

    /** load: size, palettes, blocks and entities from the structure NBT format (states read through {@code blocks}). */
    public void m_246595_(HolderGetter<Block> blocks, CompoundTag tag) {
        palettes.clear();
        entityInfoList.clear();
        ListTag sizeTag = tag.m_128437_("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2)) : Vec3i.f_123288_;
        ListTag blockList = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        if (tag.m_128425_("palettes", Tag.TAG_LIST)) {
            ListTag all = tag.m_128437_("palettes", Tag.TAG_LIST);
            for (int i = 0; i < all.size(); i++) loadPalette(blocks, all.m_128744_(i), blockList);
        } else {
            loadPalette(blocks, tag.m_128437_("palette", Tag.TAG_COMPOUND), blockList);
        }
        ListTag entities = tag.m_128437_("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag e = entities.m_128728_(i);
            ListTag p = e.m_128437_("pos", Tag.TAG_DOUBLE);
            ListTag b = e.m_128437_("blockPos", Tag.TAG_INT);
            if (!e.m_128441_("nbt")) continue;
            Vec3 pos = new Vec3(p.m_128772_(0), p.m_128772_(1), p.m_128772_(2));
            // A blockPos list that is not three ints falls back to the cell holding pos in this
            // stub; Minecraft reads the three ints as given, so missing ones become zero.
            BlockPos blockPos = b.size() == 3 ? new BlockPos(b.m_128763_(0), b.m_128763_(1), b.m_128763_(2)) : BlockPos.m_274446_(pos);
            entityInfoList.add(new StructureEntityInfo(pos, blockPos, e.m_128469_("nbt")));
        }
    }

    private void loadPalette(HolderGetter<Block> getter, ListTag paletteTag, ListTag blockList) {
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) states.add(NbtUtils.m_247651_(getter, paletteTag.m_128728_(i)));
        List<StructureBlockInfo> full = new ArrayList<>(), other = new ArrayList<>(), withData = new ArrayList<>();
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.m_128728_(i);
            ListTag p = b.m_128437_("pos", Tag.TAG_INT);
            int si = b.m_128451_("state");
            BlockState state = si >= 0 && si < states.size() ? states.get(si) : Blocks.f_50016_.m_49966_();
            StructureBlockInfo info = new StructureBlockInfo(new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)),
                    state, b.m_128441_("nbt") ? b.m_128469_("nbt") : null);
            (info.f_74677_() != null ? withData : state.isFullCube() ? full : other).add(info);
        }
        Comparator<StructureBlockInfo> order = Comparator.<StructureBlockInfo>comparingInt(i -> i.f_74675_().m_123342_())
                .thenComparingInt(i -> i.f_74675_().m_123341_()).thenComparingInt(i -> i.f_74675_().m_123343_());
        full.sort(order);
        other.sort(order);
        withData.sort(order);
        List<StructureBlockInfo> all = new ArrayList<>(full);
        all.addAll(other);
        all.addAll(withData);
        palettes.add(new Palette(all));
    }

    /** save: the template in the structure NBT format ({@code palette}, or {@code palettes} when there are several). */
    public CompoundTag m_74618_(CompoundTag tag) {
        ListTag blocks = new ListTag();
        if (palettes.isEmpty()) {
            tag.m_128365_("blocks", blocks);
            tag.m_128365_("palette", new ListTag());
        } else {
            // ids follow the first palette; another palette lists its own state at each of those ids
            Map<BlockState, Integer> ids = new LinkedHashMap<>();
            List<StructureBlockInfo> first = palettes.get(0).blocks();
            int[] idAt = new int[first.size()];
            for (int i = 0; i < first.size(); i++) {
                StructureBlockInfo info = first.get(i);
                idAt[i] = ids.computeIfAbsent(info.f_74676_(), s -> ids.size());
                CompoundTag b = new CompoundTag();
                b.m_128365_("pos", ints(info.f_74675_().m_123341_(), info.f_74675_().m_123342_(), info.f_74675_().m_123343_()));
                b.m_128405_("state", idAt[i]);
                if (info.f_74677_() != null) b.m_128365_("nbt", info.f_74677_().m_6426_());
                blocks.add(b);
            }
            tag.m_128365_("blocks", blocks);
            if (palettes.size() == 1) {
                ListTag palette = new ListTag();
                for (BlockState s : ids.keySet()) palette.add(NbtUtils.m_129202_(s));
                tag.m_128365_("palette", palette);
            } else {
                ListTag all = new ListTag();
                for (Palette p : palettes) {
                    BlockState[] byId = ids.keySet().toArray(new BlockState[0]);
                    for (int i = 0; i < first.size() && i < p.blocks().size(); i++) byId[idAt[i]] = p.blocks().get(i).f_74676_();
                    ListTag palette = new ListTag();
                    for (BlockState s : byId) palette.add(NbtUtils.m_129202_(s));
                    all.add(palette);
                }
                tag.m_128365_("palettes", all);
            }
        }
        ListTag entities = new ListTag();
        for (StructureEntityInfo e : entityInfoList) {
            CompoundTag et = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.m_128500_(e.pos().f_82479_));
            pos.add(DoubleTag.m_128500_(e.pos().f_82480_));
            pos.add(DoubleTag.m_128500_(e.pos().f_82481_));
            et.m_128365_("pos", pos);
            et.m_128365_("blockPos", ints(e.blockPos().m_123341_(), e.blockPos().m_123342_(), e.blockPos().m_123343_()));
            et.m_128365_("nbt", e.nbt().m_6426_());
            entities.add(et);
        }
        tag.m_128365_("entities", entities);
        tag.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        return tag;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.m_128679_(v));
        return list;
    }

    @Override
    public String toString() { return "StructureTemplate[" + size.m_123344_() + "]"; }
}
