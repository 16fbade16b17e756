// Stand-in for Minecraft 1.20.1: the common base of the number tags. Converts the held number to each Java number type.
package net.minecraft.nbt;

/**
 * m_7063_ truncates toward zero; Minecraft's float and double tags floor.
 */
public abstract class NumericTag implements Tag {
    /** The held value as a boxed number. */
    public abstract Number m_8103_();

    /** As double. */
    public double m_7061_() { return m_8103_().doubleValue(); }

    /** As float. */
    public float m_7057_() { return m_8103_().floatValue(); }

    /** As byte (narrowing). */
    public byte m_7063_() { return m_8103_().byteValue(); }

    /** As long. */
    public long m_7046_() { return m_8103_().longValue(); }

    @Override
    public abstract NumericTag m_6426_();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && m_8103_().equals(((NumericTag) o).m_8103_());
    }

    @Override
    public int hashCode() { return m_8103_().hashCode() * 31 + m_7060_(); }
}
