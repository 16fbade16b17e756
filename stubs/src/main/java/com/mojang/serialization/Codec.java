// Stand-in for Mojang's DataFixerUpper: Codec, a two-way mapping between values and a data format (encodeStart / parse).
// The codecs here write and read JSON; the ops given converts to its own format and may carry registries (RegistryOps).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import java.util.function.BiFunction;

public interface Codec<A> {
    /** Writes a value as JSON; {@code ops} is the caller's ops (registry-aware codecs look for registries on it). */
    DataResult<JsonElement> encodeJson(A value, DynamicOps<?> ops);

    /** Reads a value from JSON. */
    DataResult<A> decodeJson(JsonElement json, DynamicOps<?> ops);

    /** encodeStart: the value in the ops' format. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        // Exceptions become error results here, whereas DataFixerUpper codecs let them propagate.
        try {
            return encodeJson(input, ops).map(ops::fromJson);
        } catch (RuntimeException e) {
            return DataResult.error("Failed to encode " + input + ": " + e);
        }
    }

    /** parse: a value read from the ops' format. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return decodeJson(ops.toJson(input), ops);
        } catch (RuntimeException e) {
            return DataResult.error("Failed to decode " + input + ": " + e);
        }
    }

    /** A codec from an encoding and a decoding function (internal). */
    static <A> Codec<A> of(BiFunction<A, DynamicOps<?>, DataResult<JsonElement>> encoder,
                           BiFunction<JsonElement, DynamicOps<?>, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override public DataResult<JsonElement> encodeJson(A value, DynamicOps<?> ops) { return encoder.apply(value, ops); }
            @Override public DataResult<A> decodeJson(JsonElement json, DynamicOps<?> ops) { return decoder.apply(json, ops); }
        };
    }
}
