/*
 * The table's four editing modes; title() turns each constant into a translation key, for example
 * table.architectblueprints.mode.paths.
 */
package de.peldedor.blueprints.client.table;

import java.util.Locale;

import net.minecraft.network.chat.Component;

enum TableMode {
    BUILD, PATHS, TERRAFORM, STRUCTURES;

    Component title() {
        return Component.m_237115_("table.architectblueprints.mode." + name().toLowerCase(Locale.ROOT));
    }

    /** No mode is currently held back. */
    boolean comingSoon() {
        return false;
    }
}
