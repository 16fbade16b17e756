// Stand-in for Minecraft 1.20.1: TropicalFish. Saved Variant: pattern in the low 16 bits (size, pattern index << 8), base
// colour in bits 16-23, pattern colour in bits 24-31.
package net.minecraft.world.entity.animal;

import java.util.Locale;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class TropicalFish extends Mob {
    /** The body pattern: small (0) or large (1) body and the pattern's index within it. */
    public enum Pattern {
        KOB(0, 0), SUNSTREAK(0, 1), SNOOPER(0, 2), DASHER(0, 3), BRINELY(0, 4), SPOTTY(0, 5),
        FLOPPER(1, 0), STRIPEY(1, 1), GLITTER(1, 2), BLOCKFISH(1, 3), BETTY(1, 4), CLAYFISH(1, 5);

        private final int size, index;

        Pattern(int size, int index) {
            this.size = size;
            this.index = index;
        }

        /** getSerializedName. */
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }

        /** getPackedId: size | index << 8, the low 16 bits of Variant. */
        public int m_262435_() { return size | index << 8; }
    }

    public TropicalFish(EntityType<? extends TropicalFish> type, Level level) {
        super(type, level);
        fields.define("Variant", 0);
    }

    @Override
    public boolean m_6573_(Player player) { return false; }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        // Minecraft uses a common preset nine times in ten; here the pattern and both colours are
        // always random.
        Pattern[] patterns = Pattern.values();
        int pattern = patterns[random.m_188503_(patterns.length)].m_262435_();
        fields.set("Variant", pattern | random.m_188503_(16) << 16 | random.m_188503_(16) << 24);
    }
}
