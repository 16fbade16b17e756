// Stand-in for Forge 47: InputEvent, raw input events posted on the Forge bus (keys, mouse wheel, the use/attack key mappings). Plain event objects the start or tests post.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /** A keyboard key was pressed, repeated or released (GLFW action). */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        /** GLFW_PRESS, GLFW_REPEAT or GLFW_RELEASE. */
        public int getAction() {
            return action;
        }

        public int getModifiers() {
            return modifiers;
        }
    }

    /** The mouse wheel turned (positive is up); cancelling keeps the game from scrolling the hotbar. */
    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta) {
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() {
            return scrollDelta;
        }
    }

    /** The use (or attack) key mapping fired; cancelling skips the game's own handling. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final boolean useItem;
        private boolean swingHand = true;

        /**
         * Keeps only use-or-not, while Forge's event also carries the key mapping and hand.
         */
        public InteractionKeyMappingTriggered(boolean useItem) {
            this.useItem = useItem;
        }

        public boolean isUseItem() {
            return useItem;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }

        /** Internal: whether the hand should still swing. */
        public boolean shouldSwingHand() {
            return swingHand;
        }
    }
}
