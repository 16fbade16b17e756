package de.peldedor.blueprints.path;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The fence generator's settings, compiled from a rule set by
 * {@link de.peldedor.blueprints.grammar.path.FenceRuleSets}: parameters and
 * slot materials.
 */
public final class FenceRules {

    /**
     * The constants of these enums keep their order and names, since rule sets and code refer to
     * them.
     */
    public enum Pattern { SOLID, PICKET, RAIL, PALISADE, PANEL }
    public enum GateType { GATE, DOUBLE, ARCH, PORTCULLIS, OPENING }
    public enum Light { NONE, LANTERN, TORCH, SOUL_LANTERN }

    // ===== materials (slot → block id) =====
    public final Map<String, ResourceLocation> materials = new LinkedHashMap<>();

    // ===== curtain =====
    public Pattern pattern = Pattern.SOLID;
    /**
     * Heights and counts are in blocks.
     */
    public int height = 2;
    public int thickness = 1;
    public String bodySlot = "body";
    @Nullable public String bodySlot2;    // second body slot
    public int bodyPercent;
    @Nullable public String baseSlot;
    public int baseHeight = 1;

    // ===== top =====
    @Nullable public String capSlot;
    public boolean crenellations;
    public boolean wallWalk;

    // ===== posts / rhythm =====
    @Nullable public String postSlot = "post";
    /**
     * By default there is a post every 4 blocks, in addition to posts at nodes when postsAtNodes
     * is true.
     */
    public int postEvery = 4;
    public int postExtra = 0;
    public int postSize = 1;
    public boolean postsAtNodes = true;
    @Nullable public String postCapSlot;

    // ===== lighting =====
    public Light light = Light.NONE;
    public int lightEvery = 8;

    // ===== towers =====
    public boolean towers;
    public int towerRadius = 2;
    public int towerExtra = 4;
    public String towerSlot = "tower";

    // ===== gates =====
    public GateType gateType = GateType.GATE;
    public String gateSlot = "gate";
    public int gateWidth = 1;
    public boolean autoGates = true;
    public GateType autoGateType = GateType.GATE;

    // ===== generator parameters =====
    public int segment = 1;
    public int maxStep = 1;
    public int vines;
    public int flowers;
    public int curveSmoothing = 50;

    /** Resolved block for a slot; null when the slot is null or unassigned. */
    @Nullable
    public ResourceLocation material(@Nullable String slot) {
        // A slot with no entry in materials also gives null, just like a null slot.
        return slot == null ? null : materials.get(slot);
    }
}
