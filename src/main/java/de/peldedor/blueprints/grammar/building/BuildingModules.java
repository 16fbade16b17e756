/*
 * Registers the building grammar's modules by calling the opening, wall, roof and structure
 * catalogue registrations in that order.
 */
package de.peldedor.blueprints.grammar.building;

/**
 * Bauteil-Katalog der Gebäude-Grammar, nach Sachgebiet getrennt.
 */
public final class BuildingModules {
    private BuildingModules() {
    }

    public static void registerAll() {
        OpeningModules.register();
        WallModules.register();
        RoofModules.register();
        StructureModules.register();
    }

}
