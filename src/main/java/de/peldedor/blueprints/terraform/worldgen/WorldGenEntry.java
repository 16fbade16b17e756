/*
 * Carries one world-gen catalog item (id, source mod, kind, category) from server to client and
 * derives its display category. write and read encode the fields in a fixed order with matching
 * length caps; the namespace is rebuilt from the id on read rather than sent. featureCategory
 * turns a feature's path and type into one of six category names, which categoryKey then turns
 * into a translation key.
 */
package de.peldedor.blueprints.terraform.worldgen;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One entry of the server-registry-based world-gen catalog, with its category for the client.
 */
public record WorldGenEntry(String id, String namespace, String modName, WorldGenEntry.Kind kind, String category) {

  /**
   * Sent as an enum through m_130068_ and read back through m_130066_ with Kind.class.
   */
  public enum Kind {
    FEATURE, CONFIGURED, STRUCTURE, TEMPLATE, BIOME
  }

  public boolean vanilla() {
    return namespace.equals("minecraft");
  }

  /**
   * Appends the category unchanged, so "trees" becomes the key ending in "...category.trees".
   */
  public String categoryKey() {
    return "table.architectblueprints.terraform.worldgen.category." + category;
  }

  // --- Wire ----------------------------------------------------------------
  // The namespace is not sent; it is derived from the id on read.

  public void write(FriendlyByteBuf buf) {
    // Field order and length caps must stay in step with read; the caps 256, 128 and 32 appear in
    // both methods.
    buf.m_130072_(id, 256);
    buf.m_130072_(modName, 128);
    buf.m_130068_(kind);
    buf.m_130072_(category, 32);
  }

  public static WorldGenEntry read(FriendlyByteBuf buf) {
    String id = buf.m_130136_(256);
    String modName = buf.m_130136_(128);
    Kind kind = buf.m_130066_(Kind.class);
    String category = buf.m_130136_(32);
    // For "mymod:oak_big" the namespace is "mymod"; an id with no colon, or one starting with a
    // colon (index 0), gets "minecraft".
    int colon = id.indexOf(':');
    return new WorldGenEntry(id, colon > 0 ? id.substring(0, colon) : "minecraft",
        modName, kind, category);
  }

  // --- Categorization ------------------------------------------------------

  /** Categorizes a vegetation/decoration feature by ID keyword (and feature type path). */
  public static String featureCategory(String path, String featureType) {
    // Joining path and featureType lets a keyword in either one decide, e.g. path "big_one" with
    // type "minecraft:tree" lands in trees. The branches are tried in order and the first match
    // wins.
    String p = (path + " " + featureType).toLowerCase(Locale.ROOT);
    // Because && binds tighter than ||, "huge_" counts only together with "fungus"; a fungus
    // feature without "huge_" falls through to plants, and "huge_red_mushroom" also ends in
    // plants, through "mushroom".
    if (p.contains("tree") || p.contains("oak") || p.contains("birch") || p.contains("spruce")
        || p.contains("pine") || p.contains("jungle") || p.contains("acacia") || p.contains("mangrove")
        || p.contains("cherry") || p.contains("azalea") || p.contains("huge_") && p.contains("fungus")
        || p.contains("dark_forest") || p.contains("bamboo")) {
      return "trees";
    }
    // Checked before rocks and plants, so "snow" or "ice" anywhere in the text wins over later
    // keywords.
    if (p.contains("lake") || p.contains("spring") || p.contains("ice") || p.contains("iceberg")
        || p.contains("kelp") || p.contains("seagrass") || p.contains("coral") || p.contains("sea_pickle")
        || p.contains("snow") || p.contains("blue_ice")) {
      return "water";
    }
    if (p.contains("ore") || p.contains("disk") || p.contains("blob") || p.contains("boulder")
        || p.contains("rock") || p.contains("geode") || p.contains("basalt") || p.contains("pillar")
        || p.contains("fossil") || p.contains("delta") || p.contains("spike")) {
      return "rocks";
    }
    if (p.contains("cave") || p.contains("dripstone") || p.contains("sculk") || p.contains("lichen")
        || p.contains("vines") || p.contains("roots") || p.contains("amethyst")
        || p.contains("monster_room") || p.contains("dungeon")) {
      return "caves";
    }
    if (p.contains("flower") || p.contains("patch") || p.contains("grass") || p.contains("mushroom")
        || p.contains("fern") || p.contains("berry") || p.contains("melon") || p.contains("pumpkin")
        || p.contains("cactus") || p.contains("sugar_cane") || p.contains("lily") || p.contains("plant")
        || p.contains("moss") || p.contains("leaf_litter") || p.contains("bush") || p.contains("fungus")) {
      return "plants";
    }
    // Anything matching no keyword, including an empty path and type, falls into misc.
    return "misc";
  }
}
