package de.peldedor.blueprints.kit;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A typed socket on a piece: a free side face where the next piece attaches.
 * {@code front} points out of the piece; {@code top} is up for horizontal sockets and a
 * horizontal direction for vertical ones.
 * {@code accepts} lists the connector names allowed on the other side ("*" = any); the
 * name {@code minecraft:empty} is the structure's end marker.
 */
public record KitConnector(
		String id,
		BlockPos pos,
		Direction front,
		Direction top,
		String name,
		List<String> accepts,
		@Nullable String pool,
		Joint joint,
		int gap,
		BlockPos spread) {

	/** How much freedom this joint grants around the front axis. */
	public enum Joint {
		/** Any rotation around {@code front}. */
		ROLLABLE,
		/** On vertical sockets the child's {@code top} must match the parent's. */
		ALIGNED
	}

	public static final String EMPTY = "minecraft:empty";

	/** Connector without a gap. */
	public KitConnector(String id, BlockPos pos, Direction front, Direction top, String name,
			List<String> accepts, @Nullable String pool, Joint joint) {
		this(id, pos, front, top, name, accepts, pool, joint, 0, BlockPos.f_121853_);
	}

	/** Connector without a spread. */
	public KitConnector(String id, BlockPos pos, Direction front, Direction top, String name,
			List<String> accepts, @Nullable String pool, Joint joint, int gap) {
		this(id, pos, front, top, name, accepts, pool, joint, gap, BlockPos.f_121853_);
	}

	/**
	 * Every constructor ends here, so loaded and built connectors are normalized the same way.
	 */
	public KitConnector {
		// The list is copied, so later changes to the caller's list cannot alter this connector.
		accepts = List.copyOf(accepts);
		// Gap and spread are clamped to 0..16: the geometry tries one attach option per
		// spread offset.
		gap = Math.max(0, Math.min(16, gap));
		// Each spread axis is clamped on its own; a null spread becomes no spread. For example,
		// (20, -3, 4) becomes (16, 0, 4).
		spread = spread == null ? BlockPos.f_121853_
				: new BlockPos(Math.max(0, Math.min(16, spread.m_123341_())), Math.max(0, Math.min(16, spread.m_123342_())),
						Math.max(0, Math.min(16, spread.m_123343_())));
		// A horizontal socket's top is always up; a vertical one keeps its top, forced to a
		// horizontal direction.
		if (front.m_122434_().m_122479_()) top = Direction.UP;
		else if (!top.m_122434_().m_122479_()) top = Direction.NORTH;
	}

	public boolean vertical() {
		return front.m_122434_().m_122478_();
	}

	/** A socket that takes no piece: nothing accepted, the empty pool, or only minecraft:empty. */
	public boolean dead() {
		if (accepts.isEmpty()) return true;
		if (pool != null && pool.equals(EMPTY)) return true;
		return accepts.size() == 1 && accepts.get(0).equals(EMPTY);
	}

	/** Can {@code child} attach to {@code parent}'s socket, by connector names. */
	public static boolean names(KitConnector parent, KitConnector child) {
		// A child whose own name is the end marker never attaches, even to a "*" socket.
		if (parent.dead() || child.name.equals(EMPTY)) return false;
		for (String accept : parent.accepts)
			if (accept.equals("*") || accept.equals(child.name)) return true;
		return false;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Id", id);
		tag.m_128385_("Pos", new int[] { pos.m_123341_(), pos.m_123342_(), pos.m_123343_() });
		tag.m_128344_("Front", (byte) front.m_122411_());
		tag.m_128344_("Top", (byte) top.m_122411_());
		tag.m_128359_("Name", name);
		ListTag acc = new ListTag();
		for (String accept : accepts) acc.add(StringTag.m_129297_(accept));
		tag.m_128365_("Accepts", acc);
		if (pool != null) tag.m_128359_("Pool", pool);
		// Only the joint's boolean is stored; any non-rollable value loads as ALIGNED.
		tag.m_128379_("Rollable", joint == Joint.ROLLABLE);
		// Gap and spread are written only when set; load reads a missing key back as 0 or as no
		// spread.
		if (gap > 0) tag.m_128344_("Gap", (byte) gap);
		if (!spread.equals(BlockPos.f_121853_))
			tag.m_128385_("Spread", new int[] { spread.m_123341_(), spread.m_123342_(), spread.m_123343_() });
		return tag;
	}

	public static KitConnector load(CompoundTag tag) {
		int[] p = tag.m_128465_("Pos");
		// A missing or malformed position array falls back to the origin instead of failing.
		BlockPos pos = p.length == 3 ? new BlockPos(p[0], p[1], p[2]) : BlockPos.f_121853_;
		List<String> accepts = new ArrayList<>();
		// Only string elements are read from Accepts.
		for (Tag el : tag.m_128437_("Accepts", 8)) accepts.add(el.m_7916_());
		return new KitConnector(tag.m_128461_("Id"), pos,
				Direction.m_122376_(tag.m_128445_("Front")),
				Direction.m_122376_(tag.m_128445_("Top")),
				tag.m_128461_("Name"), accepts,
				tag.m_128441_("Pool") ? tag.m_128461_("Pool") : null,
				tag.m_128471_("Rollable") ? Joint.ROLLABLE : Joint.ALIGNED,
				tag.m_128445_("Gap"), spreadOf(tag.m_128465_("Spread")));
	}

	private static BlockPos spreadOf(int[] v) {
		return v.length == 3 ? new BlockPos(v[0], v[1], v[2]) : BlockPos.f_121853_;
	}
}
