// Stand-in for Minecraft 1.20.1: HolderSet, a fixed list of holders. Streams its holders and tests membership.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** stream. */
    Stream<Holder<T>> m_203614_();

    /** contains. */
    boolean m_203333_(Holder<T> holder);

    int size();

    /** A set of exactly these holders. */
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> list = List.copyOf(holders);
        return new HolderSet<>() {
            @Override public Stream<Holder<T>> m_203614_() { return list.stream(); }
            @Override public boolean m_203333_(Holder<T> holder) {
                for (Holder<T> h : list) {
                    // This is also true for a direct holder of a listed value, unlike Minecraft,
                    // which compares the holders themselves.
                    if (h == holder || h.m_203334_() == holder.m_203334_()) return true;
                }
                return false;
            }
            @Override public int size() { return list.size(); }
            @Override public Iterator<Holder<T>> iterator() { return list.iterator(); }
        };
    }
}
