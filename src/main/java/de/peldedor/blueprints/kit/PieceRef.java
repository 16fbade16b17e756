/*
 * Identifies one variant of a kit piece and carries it through NBT tags and network buffers; each
 * save/load and write/read pair mirrors the other's keys and field order.
 */
package de.peldedor.blueprints.kit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Which piece version a stage shows: kit, piece and variant index.
 */
public record PieceRef(String kit, String piece, int variant) {

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Kit", kit);
        t.m_128359_("Piece", piece);
        t.m_128405_("Variant", variant);
        return t;
    }

    public static PieceRef load(CompoundTag t) {
        return new PieceRef(t.m_128461_("Kit"), t.m_128461_("Piece"), t.m_128451_("Variant"));
    }

    /**
     * The 256-character string limit here must match the one passed on read, and the field order
     * kit, piece, variant must stay the same on both sides.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(kit, 256);
        buf.m_130072_(piece, 256);
        buf.m_130130_(variant);
    }

    public static PieceRef read(FriendlyByteBuf buf) {
        return new PieceRef(buf.m_130136_(256), buf.m_130136_(256),
                buf.m_130242_());
    }

    public PieceRef withVariant(int v) {
        return new PieceRef(kit, piece, v);
    }

    @Override
    public String toString() {
        return kit + "|" + piece + "#" + variant;
    }
}
