// Stand-in for Minecraft 1.20.1: something whose contents can be emptied (containers).
package net.minecraft.world;

import javax.annotation.Nullable;

public interface Clearable {
    void clearContent();

    /** tryClear: empties the object when it is clearable. */
    static void m_18908_(@Nullable Object object) {
        if (object instanceof Clearable c) c.clearContent();
    }
}
