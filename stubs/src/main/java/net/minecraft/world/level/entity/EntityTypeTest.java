// Stand-in for Minecraft 1.20.1: a test that picks entities of one kind out of a base kind and casts them.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    /** The entity as T, or null when it is not one. */
    @Nullable
    T tryCast(B entity);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return e -> type.isInstance(e) ? type.cast(e) : null;
    }
}
