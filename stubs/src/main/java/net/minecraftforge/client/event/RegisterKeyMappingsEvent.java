// Stand-in for Forge 47: RegisterKeyMappingsEvent, fired on the mod bus so mods add their key mappings. Keeps the registered mappings.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    /** Internal: the mappings registered so far, in order. */
    public List<KeyMapping> getMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
