package de.peldedor.blueprints.terraform;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The terraforming tools and the kind of input each one collects.
 */
public enum TerrainTool {
    FLATTEN(Input.AREA),
    RAISE_LOWER(Input.AREA),
    SMOOTH(Input.AREA),
    TERRACES(Input.AREA),
    CLIFF(Input.LINE),
    LAKE(Input.AREA),
    RIVER(Input.NETWORK),
    CANAL(Input.NETWORK),
    CORRIDOR(Input.LINE),
    TUNNEL(Input.LINE),
    VEGETATION(Input.AREA),
    GARDEN(Input.AREA),
    BIOME(Input.AREA);

    /** What the host must collect before this tool can run. */
    public enum Input { AREA, LINE, NETWORK }

    public final Input input;

    TerrainTool(Input input) { this.input = input; }

    /**
     * Ids are lower-case enum names under Locale.ROOT, so they do not change with the system
     * locale.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    @Nullable
    public static TerrainTool byId(String id) {
        // Linear search over the enum values; an unknown id returns null rather than throwing.
        for (TerrainTool t : values()) if (t.id().equals(id)) return t;
        return null;
    }
}
