// Stand-in for Forge 47: FMLClientSetupEvent, the mod bus's client-side setup step. Here the start posts it after the common setup.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    public FMLClientSetupEvent() {}
}
