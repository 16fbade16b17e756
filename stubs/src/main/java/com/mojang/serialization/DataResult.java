// Stand-in for Mojang's DataFixerUpper: DataResult, the outcome of encoding or decoding: a value, or an error message with
// an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.annotation.Nullable;

public final class DataResult<R> {
    @Nullable private final R value;
    @Nullable private final R partial;
    @Nullable private final String error;

    private DataResult(@Nullable R value, @Nullable R partial, @Nullable String error) {
        this.value = value;
        this.partial = partial;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null, null); }

    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, null, message); }

    public static <R> DataResult<R> error(String message, @Nullable R partial) { return new DataResult<>(null, partial, message); }

    /** result: the value when there was no error. */
    public Optional<R> result() { return Optional.ofNullable(value); }

    /** The error message, if any. */
    public Optional<String> error() { return Optional.ofNullable(error); }

    /** resultOrPartial: the value, or (after reporting the error) the partial value when there is one. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error == null) return Optional.ofNullable(value);
        onError.accept(error);
        return Optional.ofNullable(partial);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (error == null) return success(f.apply(value));
        return new DataResult<>(null, partial == null ? null : f.apply(partial), error);
    }

    @Override
    public String toString() { return error == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + error + "]"; }
}
