// Stand-in for Minecraft 1.20.1: InteractionResultHolder, a use result together with the resulting object (usually the held stack).
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** sidedSuccess: SUCCESS on the client, CONSUME on the server. */
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) {
        return new InteractionResultHolder<>(InteractionResult.m_19078_(clientSide), object);
    }

    public InteractionResult result() { return result; }

    public T object() { return object; }
}
