// Stand-in for Minecraft 1.20.1: the colour a block shows on maps. Real RGB values the map views draw with.
package net.minecraft.world.level.material;

/**
 * Each colour is a fixed id and 0xRRGGBB pair. Unlike Minecraft, whose constructor files every
 * colour in a table read back by id, this stub keeps no such table. Here dye makes objects of its
 * own, so dye(1) and COLOR_ORANGE are separate objects with the same RGB, whereas Minecraft's dye
 * colours are its named constants.
 */
public final class MapColor {
    /** NONE: no colour (air, glass...). */
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor ICE = new MapColor(5, 0xA0A0FF);
    /** METAL: iron-grey. */
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor CLAY = new MapColor(9, 0xA4A8B8);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor QUARTZ = new MapColor(14, 0xFFFCF5);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 0x999999);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor PODZOL = new MapColor(34, 0x815631);
    public static final MapColor NETHER = new MapColor(35, 0x700200);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(36, 0xD1B1A1);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(37, 0x9F5224);
    public static final MapColor TERRACOTTA_PURPLE = new MapColor(46, 0x7A4958);
    public static final MapColor CRIMSON_NYLIUM = new MapColor(51, 0xBD3031);
    public static final MapColor WARPED_NYLIUM = new MapColor(56, 0x167E86);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);
    public static final MapColor LUSH = new MapColor(61, 0x7FA796);

    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor COLOR_YELLOW = new MapColor(18, 0xE5E533);
    public static final MapColor CRIMSON_STEM = new MapColor(53, 0x943F61);
    public static final MapColor WARPED_STEM = new MapColor(56, 0x3A8E8C);
    /** The sixteen dye colours, by dye number (white, orange, ... black). */
    private static final int[] DYE_RGB = {0xFFFFFF, 0xD87F33, 0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C,
            0x999999, 0x4C7F99, 0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919};
    private static final MapColor[] DYES = new MapColor[16];
    static {
        for (int i = 0; i < 16; i++) DYES[i] = new MapColor(15 + i, DYE_RGB[i]);
    }

    /** The colour of dye number {@code index} (0 white ... 15 black). */
    public static MapColor dye(int index) { return DYES[index & 15]; }

    /** The colour as 0xRRGGBB. */
    public final int f_283871_;
    public final int id;

    private MapColor(int id, int color) {
        this.id = id;
        this.f_283871_ = color;
    }
}
