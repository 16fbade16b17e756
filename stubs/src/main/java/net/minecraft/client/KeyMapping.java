// Stand-in for Minecraft 1.20.1: KeyMapping, a named, rebindable key with a category. Here real down state and click counting; the start or tests press and release keys.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    /** Internal: every mapping created, in order. */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final KeyConflictContext context;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Key key, String category) {
        this.name = name;
        this.context = context;
        this.defaultKey = key;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** consumeClick: true (and one click used up) while presses are queued. */
    public synchronized boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Forge: the mapping's context is in effect and {@code key} is its key. */
    public boolean isActiveAndMatches(InputConstants.Key key) {
        // Unlike Forge, this ignores the key modifier and does not reject an unknown key.
        return context.isActive() && this.key.equals(key);
    }

    /** Internal: the translation key of the name. */
    public String getName() {
        return name;
    }

    /** Internal. */
    public String getCategory() {
        return category;
    }

    /** Internal. */
    public KeyConflictContext getKeyConflictContext() {
        return context;
    }

    /** Internal: the bound key. */
    public InputConstants.Key getKey() {
        return key;
    }

    /** Internal. */
    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    /** Internal: rebinds the mapping. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Internal: whether the key is held. */
    public boolean isDown() {
        return down;
    }

    /** Internal: holds or releases the key; going down queues one click. */
    public synchronized void setDown(boolean down) {
        // Minecraft's setDown only stores the state and queues clicks through click(); here going
        // down also queues one.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** Internal: queues one click (a key repeat or a press without hold). */
    public synchronized void click() {
        clickCount++;
    }

    /** Internal: the clicks waiting for consumeClick. */
    public synchronized int clickCount() {
        return clickCount;
    }

    /** Internal: holds or releases {@code key} on every mapping bound to it. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.setDown(down);
    }

    /** Internal: a click on every mapping bound to {@code key}. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.click();
    }
}
