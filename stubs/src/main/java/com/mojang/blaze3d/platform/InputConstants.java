// Stand-in for Mojang's blaze3d: InputConstants, keys as (type, GLFW code) and the keyboard state. Here the held keys are a set that the start or tests fill.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {
    }

    /** getKey: the keyboard key for a GLFW key code (the scan code is not needed here). */
    public static Key m_84827_(int keyCode, int scanCode) {
        // Always a keyboard key here, even for code -1, where Minecraft takes the scan code
        // instead.
        return Type.KEYSYM.m_84895_(keyCode);
    }

    /** Internal: whether the GLFW key is held. */
    public static synchronized boolean isKeyDown(int keyCode) {
        return DOWN.contains(keyCode);
    }

    /** Internal: holds or releases a GLFW key (read by Screen's shift/control/alt tests). */
    public static synchronized void setKeyDown(int keyCode, boolean down) {
        if (down) DOWN.add(keyCode);
        else DOWN.remove(keyCode);
    }

    /** Internal: releases every key. */
    public static synchronized void releaseAll() {
        DOWN.clear();
    }

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        /** getOrCreate: the one Key of this type and code. */
        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** A key: its type and GLFW code; one instance per key. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** Internal: the type. */
        public Type getType() {
            return type;
        }

        /** Internal: the GLFW code. */
        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
