package de.peldedor.blueprints.terraform.worldgen;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/**
 * The biome-appropriate surface blocks: top, soil below it, and the block used under water.
 * Desert gets sand, stony stays stone. Cheap and deliberately dumb String matching against ids and
 * biome tags.
 */
public record BiomePalette(BlockState top, BlockState soil, BlockState underwater) {

  /**
   * The first match wins, so order matters. The id is lower-cased with Locale.ROOT so matching
   * does not depend on the system locale. All name checks but the grove's (the id's path itself, so
   * cherry_grove and mangrove_swamp do not match) are substring matches on the whole id.
   * Ids containing "stony" are kept out of the beach tag branch so they reach the stony branch.
   */
  public static BiomePalette of(Holder<Biome> biome, String id) {
    String p = id.toLowerCase(Locale.ROOT);
    // These name checks run before any tag test, so an id containing one of these words wins even
    // if its tags point elsewhere.
    if (p.contains("crimson")) return of(Blocks.f_50699_, Blocks.f_50134_, Blocks.f_50134_);
    if (p.contains("warped")) return of(Blocks.f_50690_, Blocks.f_50134_, Blocks.f_50134_);
    if (p.contains("soul_sand")) return of(Blocks.f_50135_, Blocks.f_50136_, Blocks.f_50136_);
    if (p.contains("basalt")) return of(Blocks.f_50137_, Blocks.f_50730_, Blocks.f_50730_);
    if (biome.m_203656_(BiomeTags.f_207612_)) return of(Blocks.f_50134_, Blocks.f_50134_, Blocks.f_50134_);
    if (biome.m_203656_(BiomeTags.f_215818_)) return of(Blocks.f_50259_, Blocks.f_50259_, Blocks.f_50259_);
    if (biome.m_203656_(BiomeTags.f_207607_)) return of(Blocks.f_49993_, Blocks.f_50352_, Blocks.f_49993_);
    if (p.contains("mushroom") || biome.m_203656_(Tags.Biomes.IS_MUSHROOM))
      return of(Blocks.f_50195_, Blocks.f_50493_, Blocks.f_49994_);
    if (p.contains("desert") || biome.m_203656_(Tags.Biomes.IS_DESERT)
        || (biome.m_203656_(BiomeTags.f_207604_) && !p.contains("stony")))
      return of(Blocks.f_49992_, Blocks.f_50062_, Blocks.f_49992_);
    if (p.contains("stony") || p.contains("peaks") || p.contains("windswept_gravelly"))
      return of(p.contains("gravel") ? Blocks.f_49994_ : Blocks.f_50069_, Blocks.f_50069_, Blocks.f_49994_);
    if (p.contains("snowy") || p.contains("frozen") || p.endsWith(":grove")
        || biome.m_203656_(Tags.Biomes.IS_SNOWY)) return of(Blocks.f_50127_, Blocks.f_50493_, Blocks.f_49994_);
    if (p.contains("mangrove") || biome.m_203656_(Tags.Biomes.IS_SWAMP))
      return of(Blocks.f_50440_, Blocks.f_220864_, Blocks.f_220864_);
    if (p.contains("old_growth") && (p.contains("taiga") || p.contains("pine") || p.contains("spruce")))
      return of(Blocks.f_50599_, Blocks.f_50493_, Blocks.f_49994_);
    if (biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207605_))
      return of(Blocks.f_49992_, Blocks.f_49992_, Blocks.f_49994_);
    if (p.contains("lush")) return of(Blocks.f_152544_, Blocks.f_50493_, Blocks.f_50129_);
    return of(Blocks.f_50440_, Blocks.f_50493_, Blocks.f_49992_);
  }

  /**
   * Each block contributes only its default state.
   */
  private static BiomePalette of(Block top, Block soil, Block under) {
    return new BiomePalette(top.m_49966_(), soil.m_49966_(), under.m_49966_());
  }
}
