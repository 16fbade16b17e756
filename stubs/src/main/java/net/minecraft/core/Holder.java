// Stand-in for Minecraft 1.20.1: Holder, a reference to a registry value (or a bare value). Answers value, key, id and tag tests.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value. */
    T m_203334_();

    /** unwrapKey: the registry key, empty for a direct holder. */
    Optional<ResourceKey<T>> m_203543_();

    /** is(TagKey): the value is in the tag. */
    default boolean m_203656_(TagKey<T> tag) { return tag.contains(m_203334_()); }

    /** is(ResourceLocation): the value's id is this id. */
    default boolean m_203373_(ResourceLocation id) {
        return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false);
    }

    /** A holder of a value that is not registered. */
    static <T> Holder<T> direct(T value) {
        // A direct holder here answers tag tests by the tag's contents; in Minecraft a direct
        // holder is in no tag.
        return new Holder<>() {
            @Override public T m_203334_() { return value; }
            @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
            @Override public String toString() { return "Direct{" + value + "}"; }
        };
    }

    /** A registered holder: key and value. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
