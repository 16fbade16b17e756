// Stand-in for Minecraft 1.20.1: the read budget for binary NBT. NbtIo charges every tag it reads (a small overhead
// plus its data bytes, before allocating arrays) and the read fails once the quota is passed.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    /** A budget of {@code quota} bytes. */
    public NbtAccounter(long quota) { this.quota = quota; }

    /** A budget without limit (internal). */
    static NbtAccounter unlimited() { return new NbtAccounter(Long.MAX_VALUE); }

    /** Charges {@code bytes}; throws when the total passes the quota (internal). */
    void accountBytes(long bytes) {
        usage += bytes;
        if (usage < 0 || usage > quota)
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
