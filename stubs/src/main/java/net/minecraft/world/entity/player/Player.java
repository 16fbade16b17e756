// Stand-in for Minecraft 1.20.1: Player, a person in the world. Has a profile, an Inventory, abilities, a game mode and a permission level; keeps the chat and action-bar messages it is sent and the stacks it drops.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> actionBar = new ArrayList<>();
    private final List<ItemStack> dropped = new ArrayList<>();

    protected Player(EntityType<? extends Player> type, Level level, GameProfile profile) {
        super(type, level);
        this.profile = profile;
        // Uses the profile's id as given; the game makes an offline id from the name when the
        // profile has none.
        setUUID(profile.getId());
    }

    /** getGameProfile. */
    public GameProfile m_36316_() { return profile; }

    /** getInventory. */
    public Inventory m_150109_() { return inventory; }

    /** getAbilities. */
    public Abilities m_150110_() { return abilities; }

    public GameType gameMode() { return gameMode; }

    /** Switches the game mode and the abilities that go with it. */
    public void setGameMode(GameType mode) {
        this.gameMode = mode;
        mode.applyTo(abilities);
    }

    /** isCreative. */
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    /** The permission level (0 = none, 2 = may cheat, 4 = owner); a server player asks its server. */
    public int permissionLevel() { return 0; }

    /** hasPermissions: at least this permission level. */
    public boolean m_20310_(int level) { return permissionLevel() >= level; }

    /** displayClientMessage: shown in the action bar when the flag is set, otherwise in chat. */
    public void m_5661_(Component message, boolean actionBar) {
        (actionBar ? this.actionBar : this.messages).add(message);
    }

    /** Chat messages sent to this player, in order. */
    public List<Component> messages() { return messages; }

    /** Action-bar messages sent to this player, in order. */
    public List<Component> actionBar() { return actionBar; }

    /** drop: throws the stack out of the player's hands (kept in {@link #dropped()}). */
    public void m_36176_(ItemStack stack, boolean randomly) {
        // Spawns no item entity; the game's drop puts one in the world and returns it.
        if (!stack.m_41619_()) dropped.add(stack.m_41777_());
    }

    /** Stacks this player dropped, in order. */
    public List<ItemStack> dropped() { return dropped; }

    // ---- look ----

    /** Eye height above the feet. */
    public static final double EYE_HEIGHT = 1.62;

    /** getDirection: the horizontal direction the player faces. */
    public Direction m_6350_() {
        return Direction.from2DDataValue(Mth.m_14107_(m_146908_() / 90.0 + 0.5) & 3);
    }

    /** The unit vector the player looks along (from yaw and pitch). */
    public Vec3 lookVector() {
        double yaw = Math.toRadians(m_146908_()), pitch = Math.toRadians(m_146909_());
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * pick: follows the look ray from the eyes for {@code distance} blocks and returns the first face of a
     * non-air block it enters (fluid-only blocks count when {@code fluids} is set), or a miss at the ray's end.
     */
    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        // Ignores partialTick and crouching; the game starts at the interpolated eye position of
        // the current pose.
        Vec3 from = new Vec3(m_20185_(), m_20186_() + EYE_HEIGHT, m_20189_());
        Vec3 dir = lookVector();
        Vec3 to = from.m_82549_(dir.m_82490_(distance));
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int sx = dir.f_82479_ > 0 ? 1 : -1, sy = dir.f_82480_ > 0 ? 1 : -1, sz = dir.f_82481_ > 0 ? 1 : -1;
        double tdx = dir.f_82479_ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir.f_82479_);
        double tdy = dir.f_82480_ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir.f_82480_);
        double tdz = dir.f_82481_ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir.f_82481_);
        double tx = dir.f_82479_ == 0 ? Double.POSITIVE_INFINITY : (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x) * tdx;
        double ty = dir.f_82480_ == 0 ? Double.POSITIVE_INFINITY : (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y) * tdy;
        double tz = dir.f_82481_ == 0 ? Double.POSITIVE_INFINITY : (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z) * tdz;
        Direction face = Direction.UP;
        double t = 0;
        while (t <= distance) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_9236_().m_8055_(pos);
            // Blocks count as full cubes here; the game clips against their outline shapes.
            if (!state.m_60795_() && (fluids || !(state.m_60734_() instanceof LiquidBlock))) {
                return new BlockHitResult(from.m_82549_(dir.m_82490_(t)), face, pos, t == 0);
            }
            if (tx <= ty && tx <= tz) {
                t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        Direction facing = Direction.m_122366_(dir.f_82479_, dir.f_82480_, dir.f_82481_);
        return BlockHitResult.missAt(to, facing, BlockPos.m_274446_(to));
    }

    /** Hands and armour read the inventory: the selected hotbar slot, the offhand and the armour slots. */
    @Override
    public ItemStack itemBySlot(EquipmentSlot slot) {
        return inventory.m_8020_(slotIndex(slot));
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(slotIndex(slot), stack);
    }

    private int slotIndex(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.selected();
        if (slot == EquipmentSlot.OFFHAND) return Inventory.OFFHAND_SLOT;
        return Inventory.MAIN_SIZE + Inventory.f_150068_[slot.index()];
    }
}
