// Stand-in for Mojang's DataFixerUpper: DynamicOps, a data format codecs write into and read from. Here every format is
// reached through JSON: an ops turns its values into JSON and back.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    /** The value as JSON (internal). */
    JsonElement toJson(T value);

    /** A value of this format from JSON (internal). */
    T fromJson(JsonElement json);
}
