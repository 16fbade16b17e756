// Stand-in for Minecraft 1.20.1: finds entities in a box and lists the players.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    /** getEntities: every entity but {@code except} whose box touches {@code box} and that passes the test. */
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    /** getEntities of one kind. */
    <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    /** players. */
    List<? extends Player> m_6907_();

    /** getEntitiesOfClass. */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        // Keeps spectators; Minecraft's version filters them out.
        return m_142425_(EntityTypeTest.forClass(type), box, e -> true);
    }
}
