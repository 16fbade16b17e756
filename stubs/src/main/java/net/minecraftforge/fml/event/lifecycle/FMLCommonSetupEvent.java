// Stand-in for Forge 47: FMLCommonSetupEvent, the mod bus's setup step for both sides. Here the start posts it after registration.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public FMLCommonSetupEvent() {}
}
