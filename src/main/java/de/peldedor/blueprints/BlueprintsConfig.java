/*
 * Holds every mod option as a static ConfigOption, each of which stays null until register()
 * assigns it during mod construction. register() builds one PeldedorConfig under the mod id and
 * defines server options (key, default, minimum, maximum, description) and client display options.
 * It then lets KitConfig add its own options to the same object and finally calls cfg.register().
 * Deny lists accept full ids or whole namespaces.
 */
package de.peldedor.blueprints;

import de.peldedor.blueprints.kit.KitConfig;
import de.peldedor.core.config.ConfigOption;
import de.peldedor.core.config.PeldedorConfig;

import java.util.List;

/**
 * All mod options: server options (placement, capture, shapes, paths, terraformer,
 * entity designer, planning table map data) and client display options.
 */
public final class BlueprintsConfig {

    public enum PlacementCost { INVENTORY, FREE }

    /**
     * These fields are static and not final. They stay null until register() runs, so
     * dereferencing one before mod construction finishes throws NullPointerException.
     */
    public static ConfigOption<PlacementCost> PLACEMENT_COST;
    public static ConfigOption<Integer> MAX_PLACE_DISTANCE;
    /**
     * Caps a single confirmation; for example, a 20×20×21 blueprint needs 8400 blocks, which is
     * more than the default of 8192.
     */
    public static ConfigOption<Integer> MAX_BLOCKS_PER_PLACE;
    public static ConfigOption<Boolean> ALLOW_CAPTURE;
    /**
     * Applies separately to each axis, with a range of 4 to 128; at the default of 64, a capture
     * can span up to 64×64×64 = 262144 positions.
     */
    public static ConfigOption<Integer> MAX_CAPTURE_SIZE;

    // Construction shapes / plans
    public static ConfigOption<Boolean> SHAPES_BUILD_ENABLED;
    /**
     * Separate from PLACEMENT_COST, so planned shapes can be built for free while blueprint
     * placement still costs blocks, or the other way round.
     */
    public static ConfigOption<Boolean> SHAPES_BUILD_FREE;
    public static ConfigOption<Integer> SHAPES_MAX_BLOCKS;
    public static ConfigOption<Integer> SHAPES_MAX_DISTANCE;
    public static ConfigOption<Boolean> SHAPES_MANUAL_ORIENTATION;
    /**
     * Default and maximum are both 128, so this option can only be lowered.
     */
    public static ConfigOption<Integer> SHAPES_DETECTION_MAX_SIZE;

    // Roads and paths
    public static ConfigOption<Boolean> PATHS_ENABLED;
    public static ConfigOption<Integer> PATHS_MAX_LENGTH;
    /**
     * At the default of 64 blocks per tick, a path needing 4096 blocks takes 4096 / 64 = 64 ticks,
     * about 3.2 seconds at the vanilla 20 ticks per second.
     */
    public static ConfigOption<Integer> PATHS_BLOCKS_PER_TICK;

    // Terraformer tool
    public enum TerraformCost { INVENTORY, FREE }
    public enum LockPermission { EVERYONE, OWNER, OPS }

    public static ConfigOption<Boolean> TERRAFORM_ENABLED;
    public static ConfigOption<TerraformCost> TERRAFORM_COST;
    public static ConfigOption<Boolean> TERRAFORM_KEEP_DUG;
    public static ConfigOption<Integer> TERRAFORM_MAX_AREA;
    public static ConfigOption<Integer> TERRAFORM_MAX_BLOCKS;
    /**
     * With defaults, a job at the 250000-block limit is spread over ceil(250000 / 512) = 489
     * ticks, roughly 24 seconds.
     */
    public static ConfigOption<Integer> TERRAFORM_BLOCKS_PER_TICK;
    /**
     * The range starts at 0, which turns undo off. The default of 300000 is above the default
     * TERRAFORM_MAX_BLOCKS of 250000, so with defaults even a job at the block limit stays
     * undoable.
     */
    public static ConfigOption<Integer> TERRAFORM_UNDO_LIMIT;
    public static ConfigOption<Integer> TERRAFORM_MAX_DISTANCE;
    /**
     * When off, a job depends on players keeping the needed chunks loaded.
     */
    public static ConfigOption<Boolean> TERRAFORM_LOAD_CHUNKS;
    // World generation presets for the Terraformer
    public static ConfigOption<Boolean> TERRAFORM_WORLDGEN_PRESETS;
    /**
     * Empty by default, so every worldgen preset is offered unless TERRAFORM_WORLDGEN_PRESETS is
     * off.
     */
    public static ConfigOption<List<String>> TERRAFORM_WORLDGEN_DENY;
    /**
     * Off by default, which limits whole-structure placement to creative players and operators.
     */
    public static ConfigOption<Boolean> TERRAFORM_STRUCTURES;
    // Canal locks
    public static ConfigOption<Integer> TERRAFORM_LOCKS_REMOTE_RANGE;
    /**
     * Defaults to EVERYONE, so lock operation is unrestricted unless an admin narrows it.
     */
    public static ConfigOption<LockPermission> TERRAFORM_LOCKS_PERMISSION;
    // Biomes
    public static ConfigOption<Boolean> TERRAFORM_BIOME_ENABLED;
    /**
     * A cell is 4×4×4 blocks, so the default 65536 cells can cover for example 256×256 blocks
     * horizontally by 64 blocks tall (64×64×16 cells).
     */
    public static ConfigOption<Integer> TERRAFORM_BIOME_MAX_CELLS;
    public static ConfigOption<List<String>> TERRAFORM_BIOME_DENY;

    // Entity designer
    public enum SpawnMode { OPS, CREATIVE, ALL }
    /**
     * Only affects survival players, according to the option description below.
     */
    public enum SpawnCost { FREE, EGGS }

    public static ConfigOption<Boolean> SPAWN_ENABLED;
    public static ConfigOption<SpawnMode> SPAWN_MODE;
    public static ConfigOption<SpawnCost> SPAWN_COST;
    /**
     * Upper bound of 1024 creatures for a single click, with 64 as the default.
     */
    public static ConfigOption<Integer> SPAWN_MAX_PER_ACTION;
    public static ConfigOption<Integer> SPAWN_MAX_DISTANCE;
    /**
     * Counts whole spawn actions, not creatures; 0 leaves nothing to undo.
     */
    public static ConfigOption<Integer> SPAWN_UNDO_DEPTH;
    /**
     * Three vanilla entity types are denied by default. Operators are not bound by this list.
     */
    public static ConfigOption<List<String>> SPAWN_DENY;
    public static ConfigOption<Boolean> SPAWN_ALLOW_NBT;
    /**
     * Each entry is an "attribute=max" string; for example, "minecraft:generic.armor=30" caps the
     * armor base value at 30.
     */
    public static ConfigOption<List<String>> SPAWN_MAX_ATTRIBUTES;

    // Client display options
    public static ConfigOption<Boolean> SHOW_PREVIEW;
    public static ConfigOption<Integer> PREVIEW_REACH;
    /**
     * Unlike the preview options, its registration passes false as the trailing flag.
     */
    public static ConfigOption<Boolean> SHOW_HUD;
    public static ConfigOption<Integer> HOLOGRAM_DISTANCE;
    /**
     * Bounded to 500–50000; the default of 12000 limits how many hologram blocks are drawn at
     * once.
     */
    public static ConfigOption<Integer> HOLOGRAM_MAX_BLOCKS;

    // Planning table
    public static ConfigOption<Integer> MAP_CACHE_MB;
    public static ConfigOption<Integer> MAP_DETAIL_RADIUS;
    /**
     * Doubling per step: with the default of 384, coarser LOD levels begin at 384, 768, 1536
     * blocks and so on.
     */
    public static ConfigOption<Integer> MAP_LOD_DISTANCE;
    public static ConfigOption<Boolean> MAP_DISK_CACHE;
    /**
     * Only meaningful while MAP_DISK_CACHE is on.
     */
    public static ConfigOption<Integer> MAP_DISK_CACHE_MB;
    /**
     * A server option, unlike the other map settings, because it controls what the server sends to
     * players.
     */
    public static ConfigOption<Boolean> TABLE_MAP_SERVER_DATA;
    /**
     * The default of 1536 blocks equals 96 chunks of 16 blocks from the player; 0 is allowed by
     * the range.
     */
    public static ConfigOption<Integer> TABLE_MAP_SERVER_RADIUS;

    private BlueprintsConfig() {}

    static void register() {
        // One config object collects both server and client options under the mod id.
        PeldedorConfig cfg = PeldedorConfig.create(ArchitectBlueprints.MOD_ID);

        // serverEnum takes a key, a default constant and a description, without bounds, because
        // the enum limits the allowed values.
        PLACEMENT_COST = cfg.serverEnum("placement.cost", PlacementCost.INVENTORY,
                "INVENTORY: placing uses blocks from the player's inventory (free in creative). FREE: placing costs nothing.");
        // serverInt arguments are key, default, minimum, maximum, description; here 64 lies within
        // 8..256.
        MAX_PLACE_DISTANCE = cfg.serverInt("placement.maxDistance", 64, 8, 256,
                "How far away from the player a blueprint may be placed.");
        MAX_BLOCKS_PER_PLACE = cfg.serverInt("placement.maxBlocks", 8192, 64, 65536,
                "Most blocks placed by one confirmation.");
        ALLOW_CAPTURE = cfg.serverBool("capture.enabled", true,
                "Whether players may capture new blueprints with the measuring tool.");
        MAX_CAPTURE_SIZE = cfg.serverInt("capture.maxSize", 64, 4, 128,
                "Largest width, height and depth a captured blueprint may have.");

        SHAPES_BUILD_ENABLED = cfg.serverBool("shapes.buildEnabled", true,
                "Whether the Build button of the planning table works at all.");
        SHAPES_BUILD_FREE = cfg.serverBool("shapes.buildFree", false,
                "Build planned shapes without using up blocks from the inventory (like in creative mode).");
        SHAPES_MAX_BLOCKS = cfg.serverInt("shapes.maxBlocks", 4096, 64, 65536,
                "Most blocks placed by one click on Build.");
        SHAPES_MAX_DISTANCE = cfg.serverInt("shapes.maxDistance", 128, 16, 512,
                "How far away from the plan's center a player may be to build it.");
        SHAPES_MANUAL_ORIENTATION = cfg.serverBool("shapes.manualOrientation", true,
                "Stairs and slabs players place themselves on planned positions are turned to fit the plan (if the plan allows it).");
        SHAPES_DETECTION_MAX_SIZE = cfg.serverInt("shapes.detectionMaxSize", 128, 8, 128,
                "Largest wall (blocks per side) a roof can be fitted to.");

        PATHS_ENABLED = cfg.serverBool("paths.enabled", true, "Whether players may build paths with the path planner.");
        PATHS_MAX_LENGTH = cfg.serverInt("paths.maxLength", 4096, 16, 16384,
                "Longest path network (total length in blocks) that may be built.");
        PATHS_BLOCKS_PER_TICK = cfg.serverInt("paths.blocksPerTick", 64, 1, 2048,
                "Blocks a path under construction gets per server tick.");

        TERRAFORM_ENABLED = cfg.serverBool("terraform.enabled", true,
                "Whether players may reshape terrain with the Terraformer.");
        TERRAFORM_COST = cfg.serverEnum("terraform.cost", TerraformCost.INVENTORY,
                "INVENTORY: filling uses dirt/stone/sand from the inventory, dug blocks go to the inventory "
                        + "(free in creative). FREE: costs nothing.");
        TERRAFORM_KEEP_DUG = cfg.serverBool("terraform.keepDug", true,
                "INVENTORY cost: dug blocks are given to the player (overflow is dropped at the player). "
                        + "Off: dug blocks are voided.");
        TERRAFORM_MAX_AREA = cfg.serverInt("terraform.maxArea", 65536, 256, 1048576,
                "Most terrain columns (incl. blend zone) one Terraformer job may cover.");
        TERRAFORM_MAX_BLOCKS = cfg.serverInt("terraform.maxBlocks", 250000, 1000, 4000000,
                "Most block changes of one Terraformer job.");
        TERRAFORM_BLOCKS_PER_TICK = cfg.serverInt("terraform.blocksPerTick", 512, 8, 16384,
                "Block changes a Terraformer job applies per server tick.");
        // Written as 300_000 for readability; the value is the same as 300000.
        TERRAFORM_UNDO_LIMIT = cfg.serverInt("terraform.undoLimit", 300_000, 0, 4000000,
                "Original blocks kept per player for undoing the last Terraformer job (0 = no undo). "
                        + "Bigger jobs cannot be undone.");
        TERRAFORM_MAX_DISTANCE = cfg.serverInt("terraform.maxDistance", 256, 16, 2048,
                "How far away from the player a Terraformer job may start.");

        TERRAFORM_LOAD_CHUNKS = cfg.serverBool("terraform.loadChunks", true,
                "Load the chunks a Terraformer job needs (temporary tickets) instead of waiting until "
                        + "players load them.");
        TERRAFORM_WORLDGEN_PRESETS = cfg.serverBool("terraform.worldgenPresets", true,
                "Offer world generation features, structures and templates (vanilla and mods) as Terraformer presets.");
        // List.of() makes an empty immutable default list.
        TERRAFORM_WORLDGEN_DENY = cfg.serverStringList("terraform.worldgenDeny", List.of(),
                "World generation presets that may not be used: ids (minecraft:end_city) or whole "
                        + "namespaces (somemod).");
        TERRAFORM_STRUCTURES = cfg.serverBool("terraform.structures", false,
                "Whether players in survival may place whole structures (villages, temples, ...); "
                        + "creative players and operators always may.");
        // The range includes 0, which the description gives as unlimited within the dimension; the
        // lock's chunks still have to be loaded.
        TERRAFORM_LOCKS_REMOTE_RANGE = cfg.serverInt("terraform.locks.remoteRange", 128, 0, 100000,
                "How far away (blocks) the lock remote and canal terminals can operate a lock; "
                        + "0 = anywhere in the same dimension (the lock's chunks must be loaded).");
        TERRAFORM_LOCKS_PERMISSION = cfg.serverEnum("terraform.locks.permission", LockPermission.EVERYONE,
                "Who may operate canal locks: EVERYONE, OWNER (the player who built the canal, "
                        + "and operators) or OPS (operators only).");
        TERRAFORM_BIOME_ENABLED = cfg.serverBool("terraform.biome.enabled", true,
                "Whether players may change biomes with the Terraformer's biome changer.");
        TERRAFORM_BIOME_MAX_CELLS = cfg.serverInt("terraform.biome.maxCells", 65536, 64, 1048576,
                "Most biome cells (4×4×4 blocks) one biome change may set.");
        TERRAFORM_BIOME_DENY = cfg.serverStringList("terraform.biome.deny", List.of(),
                "Biomes that may not be set: ids (minecraft:the_void) or whole namespaces (somemod).");

        SPAWN_ENABLED = cfg.serverBool("spawn.enabled", true,
                "Whether players may spawn creatures with the entity designer.");
        SPAWN_MODE = cfg.serverEnum("spawn.mode", SpawnMode.CREATIVE,
                "Who may spawn creatures: OPS (operators only), CREATIVE (players in creative mode and "
                        + "operators), ALL (everyone).");
        SPAWN_COST = cfg.serverEnum("spawn.cost", SpawnCost.FREE,
                "FREE: spawning costs nothing. EGGS: survival players pay one spawn egg (or e.g. armor "
                        + "stand item) per creature and the equipment items.");
        SPAWN_MAX_PER_ACTION = cfg.serverInt("spawn.maxPerAction", 64, 1, 1024,
                "Most creatures one click on Spawn may create.");
        SPAWN_MAX_DISTANCE = cfg.serverInt("spawn.maxDistance", 128, 8, 1024,
                "How far away from the player creatures may be spawned.");
        SPAWN_UNDO_DEPTH = cfg.serverInt("spawn.undoDepth", 10, 0, 100,
                "Spawn actions per player that can be undone (newest first).");
        // The default list is written in full here, so an admin who edits it replaces all three
        // entries.
        SPAWN_DENY = cfg.serverStringList("spawn.deny",
                List.of("minecraft:wither", "minecraft:ender_dragon", "minecraft:warden"),
                "Entity types non-operators may not spawn: ids (minecraft:wither) or whole namespaces "
                        + "(somemod).");
        SPAWN_ALLOW_NBT = cfg.serverBool("spawn.allowNbt", true,
                "Operators may send raw NBT fields (generic editor). Other players can only use the "
                        + "typed parameters.");
        // The defaults cover seven attributes; any attribute left off the list keeps its own
        // range.
        SPAWN_MAX_ATTRIBUTES = cfg.serverStringList("spawn.maxAttributes", List.of(
                        "minecraft:generic.max_health=1024",
                        "minecraft:generic.movement_speed=1",
                        "minecraft:generic.attack_damage=100",
                        "minecraft:generic.armor=30",
                        "minecraft:generic.knockback_resistance=1",
                        "minecraft:generic.follow_range=128",
                        "minecraft:horse.jump_strength=2"),
                "Highest base value per attribute a designed creature may get (attribute=max); "
                        + "attributes not listed keep their own range.");

        // Client options take an extra trailing boolean after the description, set to true here.
        SHOW_PREVIEW = cfg.clientBool("preview.enabled", true, "Show the placement preview.", true);
        PREVIEW_REACH = cfg.clientInt("preview.reach", 24, 4, 64,
                "How far the preview follows your crosshair (blocks).", true);
        SHOW_HUD = cfg.clientBool("hud.enabled", true,
                "Show the blueprint name and key hints above the hotbar.", false);
        HOLOGRAM_DISTANCE = cfg.clientInt("hologram.distance", 64, 16, 256,
                "Plan hologram blocks are drawn up to this distance (blocks).", true);
        HOLOGRAM_MAX_BLOCKS = cfg.clientInt("hologram.maxBlocks", 12000, 500, 50000,
                "Most plan hologram blocks drawn at once (performance).", true);

        MAP_CACHE_MB = cfg.clientInt("map.cacheMB", 384, 32, 4096,
                "Planning table map: memory for cached 3D terrain meshes (MB, video memory); "
                        + "least recently seen areas are dropped first.", false);
        MAP_DETAIL_RADIUS = cfg.clientInt("map.detailRadius", 160, 32, 512,
                "Planning table map: full-detail blocks within this distance of the map centre "
                        + "(blocks); simplified terrain (LOD) beyond.", false);
        MAP_LOD_DISTANCE = cfg.clientInt("map.lodDistance", 384, 64, 4096,
                "Planning table map: distance where the next coarser LOD starts (blocks); each "
                        + "further step doubles it.", false);
        MAP_DISK_CACHE = cfg.clientBool("map.diskCache", true,
                "Planning table map: remember the terrain of visited areas on disk (per "
                        + "world/server), so it stays visible far away.", false);
        MAP_DISK_CACHE_MB = cfg.clientInt("map.diskCacheMB", 256, 16, 8192,
                "Planning table map: most disk space for the remembered terrain (MB).", false);
        TABLE_MAP_SERVER_DATA = cfg.serverBool("table.mapServerData", true,
                "Planning table map: players may ask for the coarse terrain (top block + height) of "
                        + "saved chunks they have not loaded.");
        TABLE_MAP_SERVER_RADIUS = cfg.serverInt("table.mapServerRadius", 1536, 0, 8192,
                "Planning table map: how far from the player such terrain is sent (blocks).");

        // KitConfig adds its options to the same cfg, so it must run before cfg.register().
        KitConfig.register(cfg);
        // Comes after every definition, including KitConfig's, so the registered config contains
        // all options.
        cfg.register();
    }
}
