// Stand-in for Forge 47: ForgeSpawnEggItem, a spawn egg whose type is given by a supplier; fromEntityType finds the egg
// (vanilla or Forge) of an entity type.
package net.minecraftforge.common;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.VanillaEntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

public class ForgeSpawnEggItem extends SpawnEggItem {
    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor,
                             Item.Properties props) {
        // Calls the supplier at once, while Forge defers it.
        super(type.get(), backgroundColor, highlightColor, props);
    }

    /** The spawn egg of an entity type, or null when it has none. */
    @Nullable
    public static SpawnEggItem fromEntityType(@Nullable EntityType<?> type) {
        VanillaEntityTypes.bootstrap();
        return SpawnEggItem.byType(type);
    }
}
