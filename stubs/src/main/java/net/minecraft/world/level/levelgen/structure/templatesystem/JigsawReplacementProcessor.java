// Stand-in for Minecraft 1.20.1: JigsawReplacementProcessor, turns each jigsaw block into the block its data names as
// {@code final_state} (structure void is dropped).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class JigsawReplacementProcessor extends StructureProcessor {
    /** INSTANCE. */
    public static final JigsawReplacementProcessor f_74122_ = new JigsawReplacementProcessor();

    private JigsawReplacementProcessor() {}

    @Nullable
    @Override
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos pos, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        if (!current.f_74676_().m_60713_(Blocks.f_50678_)) return current;
        String text = current.f_74677_() == null ? "" : current.f_74677_().m_128461_("final_state");
        BlockState state;
        try {
            // The level argument is ignored here; Minecraft looks the block up through the level.
            state = BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(),
                    text.isEmpty() ? "minecraft:air" : text, true).f_234748_();
        } catch (Exception e) {
            // An unparsable final_state gives air in this stub, unlike Minecraft, which throws.
            state = Blocks.f_50016_.m_49966_();
        }
        return state.m_60713_(Blocks.f_50454_) ? null : new StructureTemplate.StructureBlockInfo(current.f_74675_(), state, null);
    }

    @Override
    public StructureProcessorType<?> type() { return StructureProcessorType.JIGSAW_REPLACEMENT; }

    @Override
    public String toString() { return "JigsawReplacementProcessor"; }
}
