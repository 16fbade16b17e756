/*
 * Supplies the Terraform mode's display text and row icons. worldGenName turns a world-gen entry's
 * id into a readable name. toolSwatches and worldGenSwatches pick a fixed set of items per tool or
 * per category, and stacks wraps each item in a single stack.
 */
package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.terraform.TerrainTool;
import de.peldedor.blueprints.terraform.worldgen.WorldGenEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Display names and icon items for the Terraform mode's tools and world-gen entries.
 */
final class TerraformNames {

    private TerraformNames() {
    }

    /**
     * A readable name for a world-gen entry: the last path segment of its id, without the
     * namespace, pretty-printed.
     */
    static String worldGenName(WorldGenEntry entry) {
        String id = entry.id();
        // With no colon, the whole id is used as the path.
        int colon = id.indexOf(':');
        String path = colon < 0 ? id : id.substring(colon + 1);
        // Only the final segment of a nested id is used as the name.
        int slash = path.lastIndexOf('/');
        return TableInspector.pretty(path.substring(slash + 1));
    }

    /** Icon items for a tool's row. */
    static List<ItemStack> toolSwatches(TerrainTool tool) {
        // Any tool not listed falls to the default pair of items.
        return stacks(switch (tool) {
            case FLATTEN -> new Item[]{Items.f_42276_, Items.f_42329_, Items.f_42384_};
            case RAISE_LOWER -> new Item[]{Items.f_42276_, Items.f_42329_, Items.f_41905_};
            case SMOOTH -> new Item[]{Items.f_42276_, Items.f_42382_};
            case TERRACES -> new Item[]{Items.f_42276_, Items.f_42018_, Items.f_42092_};
            case CLIFF -> new Item[]{Items.f_41905_, Items.f_42170_, Items.f_41832_};
            case LAKE -> new Item[]{Items.f_42447_, Items.f_41830_, Items.f_42094_, Items.f_41909_};
            case RIVER -> new Item[]{Items.f_42447_, Items.f_41832_, Items.f_41983_, Items.f_41909_};
            case CANAL -> new Item[]{Items.f_42447_, Items.f_42018_, Items.f_41994_, Items.f_42778_};
            case CORRIDOR -> new Item[]{Items.f_41832_, Items.f_42594_, Items.f_151032_};
            case TUNNEL -> new Item[]{Items.f_42018_, Items.f_42778_, Items.f_42385_};
            case VEGETATION -> new Item[]{Items.f_42799_, Items.f_41940_, Items.f_42210_};
            case GARDEN -> new Item[]{Items.f_41832_, Items.f_41998_, Items.f_41911_};
            case BIOME -> new Item[]{Items.f_42276_, Items.f_42435_, Items.f_42093_, Items.f_41981_};
            default -> new Item[]{Items.f_42276_, Items.f_41905_};
        });
    }

    /** Icon items for a world-gen entry, chosen by its category. */
    static List<ItemStack> worldGenSwatches(WorldGenEntry entry) {
        // Categories are matched as exact strings, and an unknown category gets a single default
        // item. The category must not be null, since switching on a null String throws
        // NullPointerException.
        return stacks(switch (entry.category()) {
            case "trees" -> new Item[]{Items.f_42799_, Items.f_41837_};
            case "plants" -> new Item[]{Items.f_41940_, Items.f_41865_};
            case "rocks" -> new Item[]{Items.f_41905_, Items.f_41834_};
            case "water" -> new Item[]{Items.f_42447_, Items.f_41980_};
            case "caves" -> new Item[]{Items.f_151087_, Items.f_151086_};
            case "structure" -> new Item[]{Items.f_42777_, Items.f_41995_};
            case "template" -> new Item[]{Items.f_42352_};
            case "biome" -> new Item[]{Items.f_42276_, Items.f_41830_};
            default -> new Item[]{Items.f_41998_};
        });
    }

    private static List<ItemStack> stacks(Item[] items) {
        // Each call returns a new list with one stack per item, in array order.
        List<ItemStack> out = new ArrayList<>();
        for (Item item : items) {
            out.add(new ItemStack(item));
        }
        return out;
    }
}
