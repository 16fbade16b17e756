// Stand-in for Mojang's blaze3d: the fixed light directions for items and entities drawn in the GUI. Plain here (no GPU state).
package com.mojang.blaze3d.platform;

public class Lighting {
    /** Light set up for an entity shown in an inventory-like panel. */
    public static void m_166384_() {
    }

    /** Light set back to the one for 3D items. */
    public static void m_84931_() {
    }
}
