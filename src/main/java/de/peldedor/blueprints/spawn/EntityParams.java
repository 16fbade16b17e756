/*
 * Defines the table of editable entity properties used when designing spawned entities. Each Param
 * states which entities it applies to, how to read its current value and how to write a new one.
 * Getters read an effective compound (eff), and sometimes the live entity, while setters write
 * into an overlay compound, so callers pass both. The table is filled lazily by ensure(), whose
 * define methods end each Builder chain with build() to append the Param to a shared list that
 * forEntity, byId, allowedKeys and randomizeVariants query. The remaining helpers pack and unpack
 * bit fields, item lists, drop-chance lists, attribute entries, pose triples and effect lists in
 * the NBT layouts the setters write.
 */
package de.peldedor.blueprints.spawn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.MushroomCow;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class EntityParams {
    /**
     * Holds only static members, so no instances are made.
     */
    private EntityParams() {
    }

    /**
     * Kind decides how randomize picks a value: CHOICE and ITEM draw from the options, TOGGLE
     * picks a boolean, and INT and FLOAT draw inside min..max. TEXT has no branch, so randomize
     * leaves text params unchanged.
     */
    public enum Kind {
        TOGGLE, CHOICE, INT, FLOAT, TEXT, ITEM
    }

    /**
     * Stored on each Param as its category; nothing in this class branches on it.
     */
    public enum Group {
        TRAITS, COMMON, STATS, GEAR, POSE
    }

    /**
     * One selectable value for a CHOICE or ITEM param. value is the tag passed to the setter, key
     * and fallback give the label text, and color is an ARGB swatch that stays 0 when no color was
     * supplied (see opt).
     */
    public record Option(Tag value, String key, String fallback, int color) {
        public Component label() {
            return Component.m_264568_(key, fallback);
        }
    }

    /**
     * Reads a property's current value; returning null makes Param.get substitute the param's
     * fallback tag.
     */
    @FunctionalInterface
    public interface Getter {
        @Nullable
        Tag get(Entity entity, CompoundTag eff);
    }

    /**
     * Writes a new value into overlay. eff is supplied so setters that pack several fields into
     * one tag, such as the horse and tropical fish Variant, can keep the bits they do not change.
     */
    @FunctionalInterface
    public interface Setter {
        void set(CompoundTag overlay, CompoundTag eff, Tag value);
    }

    /**
     * Immutable description of one property, built only through Builder. Its getter and setter
     * come from whichever of key, nested or access was called last on the builder.
     */
    public static final class Param {
        public final String id;
        public final String label;
        public final Group group;
        public final Kind kind;
        public final String section;
        public final double min;
        public final double max;
        public final double step;
        /**
         * variant marks the params that randomizeVariants rerolls. Builder.primary sets both
         * flags, so every primary param is also a variant.
         */
        public final boolean variant;
        public final boolean primary;
        /**
         * Top-level NBT keys this param touches, collected by allowedKeys. For nested params it
         * holds the outer compound name, not the inner key.
         */
        public final Set<String> keys;
        final Predicate<Entity> applies;
        final Getter getter;
        final Setter setter;
        final Function<Entity, List<Option>> options;
        /**
         * Returned by get whenever the getter yields null, so a key missing from eff still shows a
         * defined default.
         */
        final Tag fallback;
        /**
         * Set by Builder.inv(), which only the armor and hand item params in defineGear call.
         */
        public final boolean inventoryItems;

        private Param(Builder b) {
            this.id = b.id;
            // A missing label falls back to the id. This lets several params share one label, and
            // so one translation key, while keeping distinct ids, as with the two saddle toggles.
            this.label = b.label == null ? b.id : b.label;
            this.group = b.group;
            this.kind = b.kind;
            this.section = b.section;
            this.min = b.min;
            this.max = b.max;
            this.step = b.step;
            this.variant = b.variant;
            this.primary = b.primary;
            // Copies the builder's keys into an unmodifiable set, so later changes to the builder
            // do not reach the param.
            this.keys = Set.copyOf(b.keys);
            this.applies = b.applies;
            this.getter = b.getter;
            this.setter = b.setter;
            this.options = b.options;
            this.fallback = b.fallback;
            this.inventoryItems = b.inventoryItems;
        }

        /**
         * A RuntimeException thrown by the predicate counts as not applying, so one failing check
         * hides that param instead of breaking forEntity.
         */
        public boolean appliesTo(Entity entity) {
            try {
                return this.applies.test(entity);
            } catch (RuntimeException ex) {
                return false;
            }
        }

        /**
         * Built from label rather than id, so all six drop_ params resolve to the same key ending
         * in param.drop_chance.
         */
        public String labelKey() {
            return "spawn.architectblueprints.param." + this.label;
        }

        /**
         * Uses the prettified label as the fallback text, e.g. drop_chance becomes Drop Chance.
         */
        public Component name() {
            return Component.m_264568_(this.labelKey(), pretty(this.label));
        }


        public Tag get(Entity entity, CompoundTag eff) {
            Tag value = this.getter.get(entity, eff);
            return value == null ? this.fallback : value;
        }

        /**
         * Converts the tag through EntityDesign.num; bool below treats any result other than 0.0
         * as true.
         */
        public double number(Entity entity, CompoundTag eff) {
            return EntityDesign.num(this.get(entity, eff));
        }

        public boolean bool(Entity entity, CompoundTag eff) {
            return this.number(entity, eff) != 0.0;
        }

        /**
         * A null value gives an empty string; otherwise the tag's string form is returned.
         */
        public String string(Entity entity, CompoundTag eff) {
            Tag value = this.get(entity, eff);
            return value == null ? "" : value.m_7916_();
        }

        /**
         * Only a compound tag is parsed into a stack; any other tag, or null, yields the empty
         * stack constant.
         */
        public ItemStack item(Entity entity, CompoundTag eff) {
            Tag value = this.get(entity, eff);
            return value instanceof CompoundTag t ? ItemStack.m_41712_(t) : ItemStack.f_41583_;
        }


        /**
         * Delegates straight to the setter with no clamping or conversion; setNumber, setBool and
         * setItem shape the value first.
         */
        public void set(CompoundTag overlay, CompoundTag eff, Tag value) {
            this.setter.set(overlay, eff, value);
        }

        /**
         * Clamps to [min, max] before writing a double tag, and key or nested setters then convert
         * it to the stored type. For example, 9.0 for the 0..7 slime size is stored as int 7.
         */
        public void setNumber(CompoundTag overlay, CompoundTag eff, double value) {
            this.set(overlay, eff, DoubleTag.m_128500_(Mth.m_14008_(value, this.min, this.max)));
        }

        public void setBool(CompoundTag overlay, CompoundTag eff, boolean value) {
            this.set(overlay, eff, ByteTag.m_128273_(value));
        }

        /**
         * Serializes the stack into a fresh compound, the same shape items() uses for its option
         * values.
         */
        public void setItem(CompoundTag overlay, CompoundTag eff, ItemStack stack) {
            this.set(overlay, eff, stack.m_41739_(new CompoundTag()));
        }


        /**
         * Options are recomputed on every call, so registry-backed lists reflect the registry at
         * call time; a param without options gives an empty list.
         */
        public List<Option> options(Entity entity) {
            return this.options == null ? List.of() : this.options.apply(entity);
        }

        /**
         * Matches with same(), so numbers compare by value and items by id. Returns -1 when the
         * current value is not among the options, e.g. a stored rabbit type of 7, which no option
         * carries.
         */
        public int optionIndex(Entity entity, CompoundTag eff) {
            Tag current = this.get(entity, eff);
            List<Option> opts = this.options(entity);
            for (int i = 0; i < opts.size(); i++) {
                if (same(opts.get(i).value(), current)) {
                    return i;
                }
            }
            return -1;
        }


        /**
         * Writes a random value into overlay according to kind and passes eff through to the
         * setter. CHOICE or ITEM params with no options are left untouched.
         */
        public void randomize(Entity entity, CompoundTag overlay, CompoundTag eff, RandomSource random) {
            switch (this.kind) {
                case CHOICE, ITEM -> {
                    List<Option> opts = this.options(entity);
                    if (!opts.isEmpty()) {
                        this.set(overlay, eff, opts.get(random.m_188503_(opts.size())).value());
                    }
                }
                case TOGGLE -> this.setBool(overlay, eff, random.m_188499_());
                // Draws a whole number in [min, max]. With the range 5..80 the bound is 76, giving
                // 5 plus 0..75.
                case INT -> this.setNumber(overlay, eff, this.min + random.m_188503_((int) (this.max - this.min) + 1));
                // Uniform double across the range; setNumber still clamps the result.
                case FLOAT -> this.setNumber(overlay, eff, this.min + random.m_188500_() * (this.max - this.min));
                default -> {
                }
            }
        }
    }

    /**
     * Fluent collector of Param fields. build() both creates the Param and registers it in ALL, so
     * a builder chain in the define methods has no effect unless it ends with build().
     */
    private static final class Builder {
        final String id;
        final Group group;
        final Kind kind;
        String label;
        String section = "";
        double min;
        double max = 1.0;
        double step = 1.0;
        boolean variant;
        boolean primary;
        boolean inventoryItems;
        Set<String> keys = new LinkedHashSet<>();
        /**
         * Defaults: the param applies to every entity, the getter yields null so the fallback is
         * shown, the setter ignores writes, and the range is 0..1 with step 1.
         */
        Predicate<Entity> applies = entity -> true;
        Getter getter = (entity, eff) -> null;
        Setter setter = (overlay, eff, value) -> {
        };
        Function<Entity, List<Option>> options;
        Tag fallback = ByteTag.f_128256_;

        Builder(String id, Group group, Kind kind) {
            this.id = id;
            this.group = group;
            this.kind = kind;
        }

        /**
         * Replaces any earlier predicate instead of combining with it, so a later is() or when()
         * discards the previous one.
         */
        Builder when(Predicate<Entity> applies) {
            this.applies = applies;
            return this;
        }

        /**
         * Matches instances of type, including subclasses.
         */
        Builder is(Class<?> type) {
            return this.when(type::isInstance);
        }

        Builder label(String label) {
            this.label = label;
            return this;
        }

        Builder section(String section) {
            this.section = section;
            return this;
        }

        Builder range(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
            return this;
        }

        Builder variant() {
            this.variant = true;
            return this;
        }

        Builder primary() {
            this.primary = true;
            this.variant = true;
            return this;
        }

        Builder inv() {
            this.inventoryItems = true;
            return this;
        }

        Builder fallback(Tag fallback) {
            this.fallback = fallback;
            return this;
        }

        /**
         * Every entity gets the same list instance.
         */
        Builder options(List<Option> fixed) {
            this.options = entity -> fixed;
            return this;
        }

        Builder options(Function<Entity, List<Option>> fn) {
            this.options = fn;
            return this;
        }

        /**
         * Binds the param to one top-level key. It reads the key straight from eff and writes to
         * overlay after converting to NBT type id type, e.g. key("Fuse", 2) stores a short.
         * Replaces any earlier getter and setter, but keys keep accumulating.
         */
        Builder key(String key, int type) {
            this.keys.add(key);
            this.getter = (entity, eff) -> eff.m_128423_(key);
            this.setter = (overlay, eff, value) -> overlay.m_128365_(key, convert(value, type));
            return this;
        }

        /**
         * Like key, but for a field inside a compound. It reads eff's inner value and writes into
         * overlay's copy of that compound.
         */
        Builder nested(String compound, String key, int type) {
            this.keys.add(compound);
            this.getter = (entity, eff) -> eff.m_128469_(compound).m_128423_(key);
            this.setter = (overlay, eff, value) -> {
                // The compound is put back below because one that was absent from overlay comes
                // back as a new tag not yet attached to it.
                CompoundTag nested = overlay.m_128469_(compound);
                nested.m_128365_(key, convert(value, type));
                overlay.m_128365_(compound, nested);
            };
            return this;
        }

        /**
         * Custom read and write for fields that need bit packing or side effects; key is only
         * recorded for allowedKeys.
         */
        Builder access(String key, Getter getter, Setter setter) {
            this.keys.add(key);
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        Param build() {
            Param param = new Param(this);
            ALL.add(param);
            return param;
        }
    }


    /**
     * Every built Param in definition order. ensure() fills it once, and after that it is only
     * read.
     */
    private static final List<Param> ALL = new ArrayList<>();

    public static final String EFFECTS = "ActiveEffects";

    /**
     * Keeps definition order, so the result follows the order in which defineTraits, defineCommon,
     * defineStats, defineGear and definePose added params.
     */
    public static List<Param> forEntity(Entity entity) {
        ensure();
        List<Param> out = new ArrayList<>();
        for (Param p : ALL) {
            if (p.appliesTo(entity)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Linear search by id; returns null when no param has that id.
     */
    @Nullable
    public static Param byId(String id) {
        ensure();
        for (Param p : ALL) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }


    /**
     * Union of the keys of every applicable param, plus the architect compound that the tamed,
     * leash and natural params write into. Living entities also get the effect list key. Duplicate
     * keys collapse in the set.
     */
    public static Set<String> allowedKeys(Entity entity) {
        Set<String> out = new HashSet<>();
        for (Param p : forEntity(entity)) {
            out.addAll(p.keys);
        }
        out.add("architect");
        if (entity instanceof LivingEntity) {
            out.add(EFFECTS);
        }
        return out;
    }

    /**
     * True only for entity types outside the minecraft namespace whose value is numeric or a
     * string and whose key, lower-cased, contains one of the listed words. For example, SkinIndex
     * qualifies through skin, while a compound value never does.
     */
    public static boolean isGenericVariantKey(Entity target, String key, @Nullable Tag value) {
        if (value == null || EntityCatalog.id(target.m_6095_()).m_135827_().equals("minecraft")) {
            return false;
        }
        if (!(value instanceof NumericTag) && !(value instanceof StringTag)) {
            return false;
        }
        String k = key.toLowerCase(Locale.ROOT);
        return k.contains("variant") || k.contains("type") || k.contains("color")
                || k.contains("colour") || k.contains("size") || k.contains("skin")
                || k.contains("texture") || k.contains("pattern");
    }

    /**
     * Rerolls every variant param that applies to entity. eff is rebuilt from base and overlay
     * before each param, so a setter that keeps bits read from eff, such as horse markings keeping
     * the color byte, is handed the overlay including earlier params' writes.
     */
    public static void randomizeVariants(Entity entity, CompoundTag base, CompoundTag overlay, RandomSource random) {
        for (Param p : forEntity(entity)) {
            if (p.variant) {
                p.randomize(entity, overlay, EntityDesign.effective(base, overlay), random);
            }
        }
    }


    /**
     * Equality used for option matching. Two numeric tags compare as doubles, so ByteTag 2 equals
     * IntTag 2, and two compounds compare only their id strings. Two empty compounds therefore
     * match, which is how an empty slot finds the None option. Anything else compares string
     * forms, and a null on either side is never equal.
     */
    static boolean same(@Nullable Tag a, @Nullable Tag b) {
        if (a instanceof NumericTag na && b instanceof NumericTag nb) {
            return na.m_7061_() == nb.m_7061_();
        }
        if (a instanceof CompoundTag ca && b instanceof CompoundTag cb) {
            return ca.m_128461_("id").equals(cb.m_128461_("id"));
        }
        return a != null && b != null && a.m_7916_().equals(b.m_7916_());
    }

    // Converts numeric tags to the NBT type id expected by the target key; other tags are copied.
    static Tag convert(Tag value, int type) {
        if (value instanceof NumericTag n) {
            return switch (type) {
                // Rounds to the nearest whole number before the narrowing cast, so 2.6 becomes
                // byte 3.
                case 1 -> ByteTag.m_128266_((byte) Math.round(n.m_7061_()));
                case 2 -> ShortTag.m_129258_((short) Math.round(n.m_7061_()));
                case 3 -> IntTag.m_128679_((int) Math.round(n.m_7061_()));
                case 4 -> LongTag.m_128882_(Math.round(n.m_7061_()));
                case 5 -> FloatTag.m_128566_(n.m_7057_());
                case 6 -> DoubleTag.m_128500_(n.m_7061_());
                // Stores the number's text, e.g. the DoubleTag 2.0 that setNumber produces becomes
                // the string 2.0.
                case 8 -> StringTag.m_129297_(n.m_8103_().toString());
                // Any other type id, such as 10, returns the numeric tag itself.
                default -> value;
            };
        }
        return value.m_6426_();
    }

    /**
     * Drops a namespace, turns underscores and dots into spaces and capitalises each word,
     * skipping empty words left by repeated separators. For example, minecraft:white_splotched
     * gives White Splotched and pose_x gives Pose X.
     */
    public static String pretty(String id) {
        String s = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        s = s.replace('_', ' ').replace('.', ' ');
        StringBuilder out = new StringBuilder();
        for (String word : s.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Builds an option under the spawn.architectblueprints.opt.<group>.<option> key. A nonzero rgb
     * gets a full alpha byte, e.g. 0xE22B2B becomes 0xFFE22B2B, while 0 stays 0.
     */
    private static Option opt(Tag value, String group, String option, String fallback, int rgb) {
        return new Option(value, "spawn.architectblueprints.opt." + group + "." + option, fallback,
                rgb == 0 ? 0 : 0xFF000000 | rgb);
    }

    /**
     * Each value is the array index, so the order of names must match the stored ids: the third
     * name gets IntTag 2. colors may be null; otherwise it needs an entry for every name.
     */
    private static List<Option> intOptions(String group, String[] names, int[] colors) {
        List<Option> out = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            out.add(opt(IntTag.m_128679_(i), group, names[i], pretty(names[i]), colors == null ? 0 : colors[i]));
        }
        return out;
    }

    /**
     * Same as intOptions, except that each value is the name itself as a string tag.
     */
    private static List<Option> stringOptions(String group, String[] names, int[] colors) {
        List<Option> out = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            out.add(opt(StringTag.m_129297_(names[i]), group, names[i], pretty(names[i]), colors == null ? 0 : colors[i]));
        }
        return out;
    }

    /**
     * Scales each 0..1 component to 0..255, truncating, and packs the three with full alpha.
     */
    public static int dyeRgb(DyeColor color) {
        float[] rgb = color.m_41068_();
        return 0xFF000000 | ((int) (rgb[0] * 255) << 16) | ((int) (rgb[1] * 255) << 8) | (int) (rgb[2] * 255);
    }

    /**
     * One option per dye color, valued by the color's id as a byte and labeled with the color's
     * translation key.
     */
    private static List<Option> dyes(boolean includeNone) {
        List<Option> out = new ArrayList<>();
        for (DyeColor color : DyeColor.values()) {
            out.add(new Option(ByteTag.m_128266_((byte) color.m_41060_()),
                    "color.minecraft." + color.m_41065_(), pretty(color.m_41065_()), dyeRgb(color)));
        }
        if (includeNone) {
            // includeNone puts byte 16, one past the sixteen dye ids, at the front. The shulker
            // color param uses 16 as its fallback, so it matches this entry.
            out.add(0, new Option(ByteTag.m_128266_((byte) 16), "spawn.architectblueprints.opt.none", "None", 0));
        }
        return out;
    }

    // Vanilla ids first, then other namespaces; ids sorted by path within a namespace.
    private static <T> List<Option> registryOptions(Registry<T> registry,
                                                    Function<ResourceLocation, String> nameKey) {
        List<Option> out = new ArrayList<>();
        List<ResourceLocation> ids = new ArrayList<>(registry.m_6566_());
        // When the namespaces differ and neither is minecraft, the full ids are compared.
        ids.sort((a, b) -> a.m_135827_().equals(b.m_135827_()) ? a.m_135815_().compareTo(b.m_135815_())
                : a.m_135827_().equals("minecraft") ? -1 : b.m_135827_().equals("minecraft") ? 1 : a.compareTo(b));
        for (ResourceLocation id : ids) {
            // The value is the full namespaced id string, while the fallback label uses only the
            // path.
            out.add(new Option(StringTag.m_129297_(id.toString()), nameKey.apply(id), pretty(id.m_135815_()), 0));
        }
        return out;
    }

    /**
     * Index 0 is an empty compound labeled None, which an empty slot matches through same(). The
     * rest are single-item stacks labeled with the key each item supplies.
     */
    private static List<Option> items(Item... items) {
        List<Option> out = new ArrayList<>();
        out.add(new Option(new CompoundTag(), "spawn.architectblueprints.opt.none", "None", 0));
        for (Item item : items) {
            out.add(new Option(new ItemStack(item).m_41739_(new CompoundTag()),
                    item.m_5524_(), pretty(ForgeRegistries.ITEMS.getKey(item).m_135815_()), 0));
        }
        return out;
    }

    /**
     * A serialized single-item stack, as the saddle setter stores it.
     */
    private static CompoundTag itemTag(Item item) {
        return new ItemStack(item).m_41739_(new CompoundTag());
    }


    public static final String[] LIMBS = {"Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg"};
    /**
     * Per-limb x, y, z angles that poseValue returns when eff has no complete triple; the rows
     * follow the order of LIMBS.
     */
    private static final float[][] LIMB_DEFAULTS = {{0, 0, 0}, {0, 0, 0}, {-10, 0, -10}, {-15, 0, 10}, {-1, 0, -1}, {1, 0, 1}};

    /**
     * Order matches the ArmorItems list indices used in defineGear, just as HAND_SLOTS matches the
     * HandItems indices.
     */
    public static final String[] ARMOR_SLOTS = {"feet", "legs", "chest", "head"};
    public static final String[] HAND_SLOTS = {"mainhand", "offhand"};
    public static final String UNICORN_KEY = "unicornwand:unicorn";


    // Attribute, slider maximum, slider step.
    public static final Object[][] ATTRIBUTES = {
        {Attributes.f_22276_, 200.0, 1.0},
        {Attributes.f_22279_, 1.0, 0.01},
        {Attributes.f_22281_, 50.0, 0.5},
        {Attributes.f_22284_, 30.0, 1.0},
        {Attributes.f_22278_, 1.0, 0.05},
        {Attributes.f_22277_, 128.0, 1.0},
        {Attributes.f_22288_, 2.0, 0.05},
    };

    /**
     * Set once the table is being filled; read and written only inside the synchronized ensure.
     */
    private static boolean defined;

    /**
     * Sets the flag before defining, then runs the define methods in a fixed order that becomes
     * the order of ALL. Every call after the first returns at once.
     */
    private static synchronized void ensure() {
        if (defined) {
            return;
        }
        defined = true;
        defineTraits();
        defineCommon();
        defineStats();
        defineGear();
        definePose();
    }

    private static void defineTraits() {
        // Horse "Variant" packs the color in the low byte and the markings in the second byte.
        new Builder("horse_color", Group.TRAITS, Kind.CHOICE).is(Horse.class).primary()
                .options(intOptions("horse_color", new String[]{"white", "creamy", "chestnut", "brown", "black", "gray", "dark_brown"},
                        new int[]{0xF0F0F0, 0xC8A47A, 0x9A5A2C, 0x6B4428, 0x222222, 0x7A7A7A, 0x3E2A1C}))
                .access("Variant", (entity, eff) -> IntTag.m_128679_(eff.m_128451_("Variant") & 0xFF),
                        (overlay, eff, value) -> overlay.m_128405_("Variant",
                                (eff.m_128451_("Variant") & 0xFF00) | ((int) EntityDesign.num(value) & 0xFF))).build();
        // Markings live in bits 8..15 of Variant. For example, Variant 0x0302 reads color 2 and
        // markings 3, and writing markings 1 keeps the low byte and gives 0x0102.
        new Builder("horse_markings", Group.TRAITS, Kind.CHOICE).is(Horse.class).variant()
                .options(intOptions("horse_markings", new String[]{"none", "white", "white_field", "white_dots", "black_dots"}, null))
                .access("Variant", (entity, eff) -> IntTag.m_128679_((eff.m_128451_("Variant") >> 8) & 0xFF),
                        (overlay, eff, value) -> overlay.m_128405_("Variant",
                                (eff.m_128451_("Variant") & 0xFF) | (((int) EntityDesign.num(value) & 0xFF) << 8))).build();
        // The empty compound fallback lets a missing ArmorItem match the None option.
        new Builder("horse_armor", Group.TRAITS, Kind.ITEM).is(Horse.class).fallback(new CompoundTag())
                .options(items(Items.f_42654_, Items.f_42651_, Items.f_42652_, Items.f_42653_)).key("ArmorItem", 10).build();
        // Applies to horse-type entities whose own check passes, excluding llamas. The value reads
        // from whether a SaddleItem compound exists and the stack parsed from it. Writing false
        // stores an empty compound rather than removing the key.
        new Builder("saddle", Group.TRAITS, Kind.TOGGLE)
                .when(e -> e instanceof AbstractHorse h && h.m_6741_() && !(e instanceof Llama))
                .access("SaddleItem", (e, eff) -> ByteTag.m_128273_(eff.m_128441_("SaddleItem")
                                && !ItemStack.m_41712_(eff.m_128469_("SaddleItem")).m_41619_()),
                        (overlay, eff, value) -> overlay.m_128365_("SaddleItem",
                                EntityDesign.num(value) != 0 ? itemTag(Items.f_42450_) : new CompoundTag())).build();
        // Offered only when the mod with the id checked here is loaded. The flag sits inside
        // ForgeData under a namespaced key and is stored as a byte.
        new Builder("unicorn", Group.TRAITS, Kind.TOGGLE)
                .when(e -> e instanceof Horse && ModList.get() != null && ModList.get().isLoaded("unicornwand"))
                .nested("ForgeData", UNICORN_KEY, 1).build();
        new Builder("chest", Group.TRAITS, Kind.TOGGLE).is(AbstractChestedHorse.class)
                .key("ChestedHorse", 1).build();
        // Llama color is a plain int index 0..3 in Variant, unlike the packed horse field.
        new Builder("llama_color", Group.TRAITS, Kind.CHOICE).is(Llama.class).primary()
                .options(intOptions("llama_color", new String[]{"creamy", "white", "brown", "gray"},
                        new int[]{0xE5D3A8, 0xF3F3F3, 0x7B5636, 0x9A9A9A}))
                .key("Variant", 3).build();
        // Sixteen listed items plus the leading None, stored as a compound under DecorItem; this
        // param is rerolled with the variants.
        new Builder("carpet", Group.TRAITS, Kind.ITEM).is(Llama.class).fallback(new CompoundTag())
                .options(items(Items.f_42130_, Items.f_42131_, Items.f_42132_, Items.f_42133_, Items.f_42134_, Items.f_42135_,
                        Items.f_42136_, Items.f_42137_, Items.f_42138_, Items.f_42139_, Items.f_42140_, Items.f_42141_,
                        Items.f_42142_, Items.f_42143_, Items.f_42197_, Items.f_42198_))
                .key("DecorItem", 10).variant().build();

        // Options are read from a registry on each call. The stored value is the full id string,
        // falling back to minecraft:tabby when absent.
        new Builder("cat_variant", Group.TRAITS, Kind.CHOICE).is(Cat.class).primary()
                .options(entity -> registryOptions(BuiltInRegistries.f_256754_,
                        id -> "spawn.architectblueprints.opt.cat." + id.m_135815_()))
                .key("variant", 8).fallback(StringTag.m_129297_("minecraft:tabby")).build();
        // Shared by wolves and cats; falls back to the red dye id when no CollarColor is stored.
        new Builder("collar", Group.TRAITS, Kind.CHOICE).when(e -> e instanceof Wolf || e instanceof Cat)
                .variant().options(dyes(false)).key("CollarColor", 1)
                .fallback(ByteTag.m_128266_((byte) DyeColor.RED.m_41060_())).build();
        new Builder("parrot_variant", Group.TRAITS, Kind.CHOICE).is(Parrot.class).primary()
                .options(intOptions("parrot", new String[]{"red_blue", "blue", "green", "yellow_blue", "gray"},
                        new int[]{0xE22B2B, 0x2B5BE2, 0x5BCB2B, 0x2BCBE2, 0xAAAAAA}))
                .key("Variant", 3).build();
        new Builder("wool", Group.TRAITS, Kind.CHOICE).is(Sheep.class).primary()
                .options(dyes(false)).key("Color", 1).build();
        new Builder("sheared", Group.TRAITS, Kind.TOGGLE).is(Sheep.class).key("Sheared", 1).build();
        // Toggles a sheep's custom name between the literal jeb_ and none, and reads true only
        // when the plain name equals jeb_. It writes the same CustomName key that custom_name
        // edits, so either param can overwrite the other.
        new Builder("jeb", Group.TRAITS, Kind.TOGGLE).is(Sheep.class)
                .access("CustomName", (e, eff) -> ByteTag.m_128273_("jeb_".equals(plainName(eff))),
                        (overlay, eff, value) -> {
                            if (EntityDesign.num(value) != 0) {
                                overlay.m_128359_("CustomName",
                                        Component.Serializer.m_130703_(Component.m_237113_("jeb_")));
                            } else {
                                overlay.m_128473_("CustomName");
                            }
                        }).build();
        new Builder("axolotl_variant", Group.TRAITS, Kind.CHOICE).is(Axolotl.class).primary()
                .options(intOptions("axolotl", new String[]{"lucy", "wild", "gold", "cyan", "blue"},
                        new int[]{0xF7A6C8, 0x8A6B4E, 0xF2C230, 0xC9E8F2, 0x3D4FD6}))
                .key("Variant", 3).build();
        // Builds the registry options, then rebuilds each one with a swatch chosen by its id.
        new Builder("frog_variant", Group.TRAITS, Kind.CHOICE).is(Frog.class).primary()
                .options(entity -> {
                    List<Option> out = registryOptions(BuiltInRegistries.f_256770_,
                            id -> "spawn.architectblueprints.opt.frog." + id.m_135815_());
                    List<Option> colored = new ArrayList<>();
                    for (Option o : out) {
                        String p = o.value().m_7916_();
                        // An id ending in warm, cold or temperate gets that swatch; any other id
                        // keeps 0.
                        int rgb = p.endsWith("warm") ? 0xE8E0C8 : p.endsWith("cold") ? 0x5E8A58 : p.endsWith("temperate") ? 0xD07A3A : 0;
                        colored.add(new Option(o.value(), o.key(), o.fallback(), rgb == 0 ? 0 : 0xFF000000 | rgb));
                    }
                    return colored;
                }).key("variant", 8).fallback(StringTag.m_129297_("minecraft:temperate")).build();
        List<Option> rabbits = new ArrayList<>(intOptions("rabbit",
                new String[]{"brown", "white", "black", "white_splotched", "gold", "salt"},
                new int[]{0x8A6744, 0xF2F2F2, 0x2A2A2A, 0xBFBFBF, 0xE8C77A, 0xA88E6E}));
        // Uses the stored value 99 rather than its list index 6, so only an entity whose type is
        // 99 matches it.
        rabbits.add(opt(IntTag.m_128679_(99), "rabbit", "evil", "Killer Bunny", 0xB01818));
        new Builder("rabbit_type", Group.TRAITS, Kind.CHOICE).is(Rabbit.class).primary()
                .options(rabbits).key("RabbitType", 3).build();
        new Builder("fox_type", Group.TRAITS, Kind.CHOICE).is(Fox.class).primary()
                .options(stringOptions("fox", new String[]{"red", "snow"}, new int[]{0xE07A2B, 0xF2F2F2}))
                .key("Type", 8).fallback(StringTag.m_129297_("red")).build();
        new Builder("fox_sleeping", Group.TRAITS, Kind.TOGGLE).is(Fox.class).key("Sleeping", 1).build();
        // Both panda gene params share these seven names and stringOptions labels.
        String[] genes = {"normal", "lazy", "worried", "playful", "brown", "weak", "aggressive"};
        new Builder("panda_main", Group.TRAITS, Kind.CHOICE).is(Panda.class).variant()
                .options(stringOptions("panda", genes, null)).key("MainGene", 8)
                .fallback(StringTag.m_129297_("normal")).build();
        new Builder("panda_hidden", Group.TRAITS, Kind.CHOICE).is(Panda.class).variant()
                .options(stringOptions("panda", genes, null)).key("HiddenGene", 8)
                .fallback(StringTag.m_129297_("normal")).build();
        new Builder("mooshroom_type", Group.TRAITS, Kind.CHOICE).is(MushroomCow.class).primary()
                .options(stringOptions("mooshroom", new String[]{"red", "brown"}, new int[]{0xC22C2C, 0x8C6141}))
                .key("Type", 8).fallback(StringTag.m_129297_("red")).build();
        new Builder("goat_left_horn", Group.TRAITS, Kind.TOGGLE).is(Goat.class)
                .key("HasLeftHorn", 1).fallback(ByteTag.f_128257_).build();
        new Builder("goat_right_horn", Group.TRAITS, Kind.TOGGLE).is(Goat.class)
                .key("HasRightHorn", 1).fallback(ByteTag.f_128257_).build();
        new Builder("goat_screaming", Group.TRAITS, Kind.TOGGLE).is(Goat.class)
                .key("IsScreamingGoat", 1).build();
        // Shares the label saddle with the horse toggle, but has its own id and uses a plain
        // Saddle byte.
        new Builder("pig_saddle", Group.TRAITS, Kind.TOGGLE).label("saddle")
                .when(e -> e instanceof Pig || e instanceof Strider)
                .key("Saddle", 1).build();
        // Tropical fish "Variant": low 16 bits pattern, then base color byte, then pattern color byte.
        List<Option> patterns = new ArrayList<>();
        // Option values come from each pattern's own int, labeled with the tropical fish type
        // translation key.
        for (TropicalFish.Pattern pattern : TropicalFish.Pattern.values()) {
            String name = pattern.m_7912_();
            patterns.add(new Option(IntTag.m_128679_(pattern.m_262435_()),
                    "entity.minecraft.tropical_fish.type." + name, pretty(name), 0));
        }
        // The pattern is the low 16 bits. For example, Variant 0x0B050001 reads pattern 1, and
        // writing 2 keeps the upper 16 bits and gives 0x0B050002.
        new Builder("fish_pattern", Group.TRAITS, Kind.CHOICE).is(TropicalFish.class).variant()
                .options(patterns)
                .access("Variant", (e, eff) -> IntTag.m_128679_(eff.m_128451_("Variant") & 0xFFFF),
                        (overlay, eff, value) -> overlay.m_128405_("Variant",
                                (eff.m_128451_("Variant") & ~0xFFFF) | ((int) EntityDesign.num(value) & 0xFFFF))).build();
        // The base color is bits 16..23. For example, 0x0B050001 reads 5, and writing 14 gives
        // 0x0B0E0001.
        new Builder("fish_base_color", Group.TRAITS, Kind.CHOICE).is(TropicalFish.class).primary()
                .options(dyes(false))
                .access("Variant", (e, eff) -> ByteTag.m_128266_((byte) ((eff.m_128451_("Variant") >> 16) & 0xFF)),
                        (overlay, eff, value) -> overlay.m_128405_("Variant",
                                (eff.m_128451_("Variant") & ~0xFF0000) | (((int) EntityDesign.num(value) & 0xFF) << 16))).build();
        // The pattern color is the top byte, read with an unsigned shift. For example, 0x0B050001
        // reads 11, and writing 3 gives 0x03050001.
        new Builder("fish_pattern_color", Group.TRAITS, Kind.CHOICE).is(TropicalFish.class).variant()
                .options(dyes(false))
                .access("Variant", (e, eff) -> ByteTag.m_128266_((byte) ((eff.m_128451_("Variant") >>> 24) & 0xFF)),
                        (overlay, eff, value) -> overlay.m_128405_("Variant",
                                (eff.m_128451_("Variant") & 0xFFFFFF) | (((int) EntityDesign.num(value) & 0xFF) << 24))).build();
        // Stored as an int limited to 0..2 by setNumber.
        new Builder("puff_state", Group.TRAITS, Kind.INT).is(Pufferfish.class)
                .range(0, 2, 1).key("PuffState", 3).build();

        Predicate<Entity> villagerish = e -> e instanceof Villager || e instanceof ZombieVillager;
        // Stored as a full id string inside VillagerData, defaulting to minecraft:plains.
        new Builder("villager_type", Group.TRAITS, Kind.CHOICE).when(villagerish).primary()
                .options(e -> registryOptions(BuiltInRegistries.f_256934_,
                        id -> "spawn.architectblueprints.opt.villager_type." + id.m_135815_()))
                .nested("VillagerData", "type", 8).fallback(StringTag.m_129297_("minecraft:plains")).build();
        // Writes the profession string into VillagerData, then calls keepProfession with eff's
        // level, raised to at least 1. Switching to a job thus also sets a matching Xp, and
        // switching to none or nitwit sets Xp 0.
        new Builder("profession", Group.TRAITS, Kind.CHOICE).when(villagerish).variant()
                .options(e -> registryOptions(BuiltInRegistries.f_256735_,
                        id -> "entity." + id.m_135827_() + ".villager." + id.m_135815_()))
                .access("VillagerData", (e, eff) -> eff.m_128469_("VillagerData").m_128423_("profession"),
                        (overlay, eff, value) -> {
                            CompoundTag data = overlay.m_128469_("VillagerData");
                            // Stores the value's string form even when the value is not a string
                            // tag.
                            data.m_128359_("profession", value.m_7916_());
                            overlay.m_128365_("VillagerData", data);
                            keepProfession(overlay, eff, value.m_7916_(),
                                    Math.max(1, eff.m_128469_("VillagerData").m_128451_("level")));
                        })
                .fallback(StringTag.m_129297_("minecraft:none")).build();
        // Clamps to 1..5 itself before writing, then refreshes Xp for the profession read from
        // eff. A missing level reads as the fallback 1.
        new Builder("villager_level", Group.TRAITS, Kind.INT).when(villagerish)
                .range(1, 5, 1).access("VillagerData", (e, eff) -> eff.m_128469_("VillagerData").m_128423_("level"),
                        (overlay, eff, value) -> {
                            int level = Mth.m_14045_((int) EntityDesign.num(value), 1, 5);
                            CompoundTag data = overlay.m_128469_("VillagerData");
                            data.m_128405_("level", level);
                            overlay.m_128365_("VillagerData", data);
                            keepProfession(overlay, eff, eff.m_128469_("VillagerData").m_128461_("profession"), level);
                        })
                .fallback(IntTag.m_128679_(1)).build();
        // Slime size is among the rerolled variants. Phantom size below uses the same Size key
        // with a wider range but is not rerolled.
        new Builder("slime_size", Group.TRAITS, Kind.INT).is(Slime.class)
                .range(0, 7, 1).variant().key("Size", 3).build();
        new Builder("phantom_size", Group.TRAITS, Kind.INT).is(Phantom.class)
                .range(0, 10, 1).key("Size", 3).build();
        new Builder("creeper_charged", Group.TRAITS, Kind.TOGGLE).is(Creeper.class)
                .key("powered", 1).build();
        // ExplosionRadius is stored as a byte and Fuse below as a short; the fallbacks 3 and 30
        // are shown when those keys are absent.
        new Builder("creeper_radius", Group.TRAITS, Kind.INT).is(Creeper.class)
                .range(0, 8, 1).key("ExplosionRadius", 1).fallback(IntTag.m_128679_(3)).build();
        new Builder("creeper_fuse", Group.TRAITS, Kind.INT).is(Creeper.class)
                .range(5, 80, 1).key("Fuse", 2).fallback(IntTag.m_128679_(30)).build();
        new Builder("snow_golem_pumpkin", Group.TRAITS, Kind.TOGGLE).is(SnowGolem.class)
                .key("Pumpkin", 1).fallback(ByteTag.f_128257_).build();
        new Builder("iron_golem_player", Group.TRAITS, Kind.TOGGLE).is(IronGolem.class)
                .key("PlayerCreated", 1).build();
        new Builder("shulker_color", Group.TRAITS, Kind.CHOICE).is(Shulker.class).primary()
                .options(dyes(true)).key("Color", 1)
                .fallback(ByteTag.m_128266_((byte) 16)).build();
        new Builder("zombification_immune", Group.TRAITS, Kind.TOGGLE)
                .when(e -> e instanceof AbstractPiglin || e instanceof Hoglin)
                .key("IsImmuneToZombification", 1).build();
        new Builder("stand_arms", Group.TRAITS, Kind.TOGGLE).is(ArmorStand.class)
                .key("ShowArms", 1).build();
        new Builder("stand_small", Group.TRAITS, Kind.TOGGLE).is(ArmorStand.class)
                .key("Small", 1).build();
        new Builder("stand_no_base", Group.TRAITS, Kind.TOGGLE).is(ArmorStand.class)
                .key("NoBasePlate", 1).build();
        new Builder("invisible", Group.TRAITS, Kind.TOGGLE)
                .when(e -> e instanceof ArmorStand || e instanceof ItemFrame)
                .key("Invisible", 1).build();
        // Ten listed items plus None, stored as a compound under Item.
        new Builder("frame_item", Group.TRAITS, Kind.ITEM).is(ItemFrame.class).fallback(new CompoundTag())
                .options(items(Items.f_42573_, Items.f_42388_, Items.f_42524_, Items.f_42522_, Items.f_42410_,
                        Items.f_42000_, Items.f_42618_, Items.f_41940_, Items.f_42740_, Items.f_42517_))
                .key("Item", 10).build();
        new Builder("frame_rotation", Group.TRAITS, Kind.INT).is(ItemFrame.class)
                .range(0, 7, 1).key("ItemRotation", 1).build();
        new Builder("frame_fixed", Group.TRAITS, Kind.TOGGLE).is(ItemFrame.class)
                .key("Fixed", 1).build();
        // Registry-backed painting options, labeled with title keys built from each id and
        // defaulting to minecraft:kebab.
        new Builder("painting_variant", Group.TRAITS, Kind.CHOICE).is(Painting.class).primary()
                .options(entity -> registryOptions(BuiltInRegistries.f_257051_,
                        id -> "painting." + id.m_135827_() + "." + id.m_135815_() + ".title"))
                .key("variant", 8).fallback(StringTag.m_129297_("minecraft:kebab")).build();
    }

    // Sets enough Xp for the level so that a villager with a job keeps its profession.
    private static void keepProfession(CompoundTag overlay, CompoundTag eff, String profession, int level) {
        // A profession that is empty or ends in :none or :nitwit counts as jobless and gets Xp 0.
        // Otherwise Xp is the value VillagerData gives for the level, raised to at least 1.
        boolean jobless = profession.isEmpty() || profession.endsWith(":none") || profession.endsWith(":nitwit");
        overlay.m_128405_("Xp", jobless ? 0 : Math.max(1, VillagerData.m_35572_(level)));
    }

    /**
     * Returns the display text of a string-typed CustomName. It gives null when the key is absent,
     * is not a string, or parses to null, and returns the raw stored string when parsing throws.
     */
    @Nullable
    public static String plainName(CompoundTag eff) {
        if (!eff.m_128425_("CustomName", 8)) {
            return null;
        }
        try {
            Component c = Component.Serializer.m_130701_(eff.m_128461_("CustomName"));
            return c == null ? null : c.getString();
        } catch (RuntimeException e) {
            return eff.m_128461_("CustomName");
        }
    }

    /**
     * Params here that have no is() or when(), such as custom_name, silent or glowing, apply to
     * every entity.
     */
    private static void defineCommon() {
        new Builder("custom_name", Group.COMMON, Kind.TEXT)
                .fallback(StringTag.m_129297_(""))
                .access("CustomName", (e, eff) -> {
                    String n = plainName(eff);
                    return StringTag.m_129297_(n == null ? "" : n);
                }, (overlay, eff, value) -> {
                    String name = value.m_7916_();
                    // A blank name removes CustomName instead of storing an empty component.
                    // Otherwise the name is cut to 64 characters and stored as a serialized
                    // literal text component.
                    if (name.isBlank()) {
                        overlay.m_128473_("CustomName");
                    } else {
                        overlay.m_128359_("CustomName",
                                Component.Serializer.m_130703_(Component.m_237113_(name.length() > 64 ? name.substring(0, 64) : name)));
                    }
                }).build();
        new Builder("name_visible", Group.COMMON, Kind.TOGGLE).key("CustomNameVisible", 1).build();
        // Baby is read as Age below 0. Writing true stores -24000 and false stores 0, so any other
        // stored age is replaced.
        new Builder("baby", Group.COMMON, Kind.TOGGLE).is(AgeableMob.class)
                .access("Age", (e, eff) -> ByteTag.m_128273_(eff.m_128451_("Age") < 0),
                        (overlay, eff, value) -> overlay.m_128405_("Age", EntityDesign.num(value) != 0 ? -24000 : 0)).build();
        // For these three types babyhood is a plain IsBaby byte; the shared label baby gives it
        // the same translation key as the Age-based toggle.
        new Builder("baby_flag", Group.COMMON, Kind.TOGGLE).label("baby")
                .when(e -> e instanceof Zombie || e instanceof Piglin || e instanceof Zoglin)
                .key("IsBaby", 1).build();
        // Stored inside the architect compound, which allowedKeys always permits, rather than as
        // an entity field.
        new Builder("tamed", Group.COMMON, Kind.TOGGLE)
                .when(e -> e instanceof TamableAnimal || e instanceof AbstractHorse)
                .nested("architect", "tamed", 1).build();
        new Builder("sitting", Group.COMMON, Kind.TOGGLE).is(TamableAnimal.class)
                .key("Sitting", 1).build();
        new Builder("no_ai", Group.COMMON, Kind.TOGGLE).is(Mob.class)
                .key("NoAI", 1).build();
        new Builder("persistent", Group.COMMON, Kind.TOGGLE).is(Mob.class)
                .key("PersistenceRequired", 1).build();
        new Builder("silent", Group.COMMON, Kind.TOGGLE)
                .key("Silent", 1).build();
        new Builder("invulnerable", Group.COMMON, Kind.TOGGLE)
                .key("Invulnerable", 1).build();
        new Builder("glowing", Group.COMMON, Kind.TOGGLE)
                .key("Glowing", 1).build();
        new Builder("no_gravity", Group.COMMON, Kind.TOGGLE)
                .key("NoGravity", 1).build();
        new Builder("visual_fire", Group.COMMON, Kind.TOGGLE).is(LivingEntity.class)
                .key("HasVisualFire", 1).build();
        new Builder("left_handed", Group.COMMON, Kind.TOGGLE).is(Mob.class)
                .key("LeftHanded", 1).build();
        new Builder("pick_up_loot", Group.COMMON, Kind.TOGGLE)
                .when(e -> e instanceof Mob && !(e instanceof Villager))
                .key("CanPickUpLoot", 1).build();
        // The predicate calls the mob's own check with a null argument; if that throws, appliesTo
        // hides the param.
        new Builder("leash", Group.COMMON, Kind.TOGGLE)
                .when(e -> e instanceof Mob m && m.m_6573_(null))
                .nested("architect", "leash", 1).build();
        new Builder("natural", Group.COMMON, Kind.TOGGLE).is(Mob.class)
                .fallback(ByteTag.f_128257_)
                .nested("architect", "natural", 1).build();
    }

    /**
     * Creates one FLOAT param per ATTRIBUTES row, capturing the row's attribute and id in each
     * iteration's lambdas.
     */
    private static void defineStats() {
        for (Object[] a : ATTRIBUTES) {
            // Rows must hold an Attribute followed by two Double objects, because the casts below
            // unbox them.
            Attribute attr = (Attribute) a[0];
            ResourceLocation id = BuiltInRegistries.f_256951_.m_7981_(attr);
            // The slider minimum is the attribute's own minimum when it is a RangedAttribute, but
            // never below 0; other attributes start at 0.
            double lo = attr instanceof RangedAttribute r ? Math.max(0, r.m_147361_()) : 0;
            // The id drops generic. and horse. and turns the remaining dots into underscores, so a
            // path generic.some.value gives attr_some_value.
            new Builder("attr_" + id.m_135815_().replace("generic.", "").replace("horse.", "").replace('.', '_'),
                    Group.STATS, Kind.FLOAT).range(lo, (double) a[1], (double) a[2])
                    .when(e -> e instanceof LivingEntity l && l.m_21204_().m_22171_(attr) && !(e instanceof ArmorStand))
                    .access("Attributes",
                            (e, eff) -> {
                                // Tries the Base stored in eff's Attributes list first, then the
                                // live entity's attribute instance, then the attribute's default.
                                // The getter never returns null, so the fallback is never used.
                                Double base = attributeBase(eff, id.toString());
                                if (base != null) {
                                    return DoubleTag.m_128500_(base);
                                }
                                AttributeInstance inst = e instanceof LivingEntity l ? l.m_21051_(attr) : null;
                                return DoubleTag.m_128500_(inst == null ? attr.m_22082_() : inst.m_22115_());
                            },
                            (overlay, eff, value) -> setAttributeBase(overlay, id.toString(), EntityDesign.num(value)))
                    .build();
        }
    }

    /**
     * Returns the Base of the first entry whose Name equals id. Returns null when there is no such
     * entry, or when Attributes is missing or not a list of compounds.
     */
    @Nullable
    public static Double attributeBase(CompoundTag tag, String id) {
        ListTag list = tag.m_128437_("Attributes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            if (c.m_128461_("Name").equals(id)) {
                return c.m_128459_("Base");
            }
        }
        return null;
    }

    /**
     * Updates or appends the entry for id in overlay's Attributes list. When several entries share
     * the name, only the last one is updated. The list is put back because a missing list comes
     * back as a new tag not yet attached to overlay.
     */
    public static void setAttributeBase(CompoundTag overlay, String id, double value) {
        ListTag list = overlay.m_128437_("Attributes", 10);
        CompoundTag entry = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128728_(i).m_128461_("Name").equals(id)) {
                entry = list.m_128728_(i);
            }
        }
        if (entry == null) {
            entry = new CompoundTag();
            entry.m_128359_("Name", id);
            list.add(entry);
        }
        entry.m_128347_("Base", value);
        overlay.m_128365_("Attributes", list);
    }

    private static void defineGear() {
        // Mobs and armor stands wear gear, horses never do. The drop chance params also require a
        // Mob, so armor stands get item slots but no drop chances.
        Predicate<Entity> wears = e -> (e instanceof Mob || e instanceof ArmorStand) && !(e instanceof AbstractHorse);
        for (int i = 0; i < 4; i++) {
            // A per-iteration copy of i is needed because lambdas can only capture effectively
            // final locals.
            int slot = i;
            // ArmorItems is rebuilt at size 4, with indices 0..3 following ARMOR_SLOTS.
            new Builder("armor_" + ARMOR_SLOTS[i], Group.GEAR, Kind.ITEM).when(wears)
                    .fallback(new CompoundTag()).options(e -> gearOptions(slot))
                    .access("ArmorItems", (e, eff) -> listEntry(eff, "ArmorItems", slot),
                            (overlay, eff, value) -> overlay.m_128365_("ArmorItems", replaced(eff, "ArmorItems", 4, slot, value))).inv().build();
        }
        for (int i = 0; i < 2; i++) {
            int slot = i;
            // Hand slots use gearOptions 4 and 5, and HandItems is rebuilt at size 2.
            new Builder("hand_" + HAND_SLOTS[i], Group.GEAR, Kind.ITEM).when(wears)
                    .fallback(new CompoundTag()).options(e -> gearOptions(4 + slot))
                    .access("HandItems", (e, eff) -> listEntry(eff, "HandItems", slot),
                            (overlay, eff, value) -> overlay.m_128365_("HandItems", replaced(eff, "HandItems", 2, slot, value))).inv().build();
        }
        for (int i = 0; i < 4; i++) {
            int slot = i;
            // All six drop params share the label drop_chance and the range 0..1 in 0.05 steps.
            new Builder("drop_" + ARMOR_SLOTS[i], Group.GEAR, Kind.FLOAT).label("drop_chance").range(0, 1, 0.05).when(wears.and(Mob.class::isInstance))
                    .access("ArmorDropChances", (e, eff) -> chance(eff, "ArmorDropChances", slot),
                            (overlay, eff, value) -> overlay.m_128365_("ArmorDropChances", replacedChance(eff, "ArmorDropChances", 4, slot, value)))
                    .build();
        }
        for (int i = 0; i < 2; i++) {
            int slot = i;
            new Builder("drop_" + HAND_SLOTS[i], Group.GEAR, Kind.FLOAT).label("drop_chance").range(0, 1, 0.05).when(wears.and(Mob.class::isInstance))
                    .access("HandDropChances", (e, eff) -> chance(eff, "HandDropChances", slot),
                            (overlay, eff, value) -> overlay.m_128365_("HandDropChances", replacedChance(eff, "HandDropChances", 2, slot, value)))
                    .build();
        }
    }

    /**
     * Returns the compound at index, or null past the end, so Param.get shows the empty compound
     * fallback.
     */
    @Nullable
    private static Tag listEntry(CompoundTag eff, String key, int index) {
        ListTag list = eff.m_128437_(key, 10);
        return index < list.size() ? list.m_128728_(index) : null;
    }

    /**
     * Builds a fresh list of exactly size compounds. The chosen index gets a copy of value, or an
     * empty compound when value is not one; other indices copy eff's entries or are padded with
     * empty compounds. For example, eff with two armor entries and index 3 gives [old0, old1, {},
     * value].
     */
    private static ListTag replaced(CompoundTag eff, String key, int size, int index, Tag value) {
        ListTag old = eff.m_128437_(key, 10);
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) {
            list.add(i == index ? (value instanceof CompoundTag c ? c.m_6426_() : new CompoundTag())
                    : i < old.size() ? old.m_128728_(i).m_6426_() : new CompoundTag());
        }
        return list;
    }

    /**
     * Missing entries read as 0.085, the same default that replacedChance pads with.
     */
    private static Tag chance(CompoundTag eff, String key, int index) {
        ListTag list = eff.m_128437_(key, 5);
        return FloatTag.m_128566_(index < list.size() ? list.m_128775_(index) : 0.085F);
    }

    /**
     * Writes a full float list of size entries, each clamped to 0..1. For example, setting index 1
     * to 1.4 over an empty list gives [0.085, 1.0, 0.085, 0.085].
     */
    private static ListTag replacedChance(CompoundTag eff, String key, int size, int index, Tag value) {
        ListTag old = eff.m_128437_(key, 5);
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) {
            float f = i == index ? (float) EntityDesign.num(value) : i < old.size() ? old.m_128775_(i) : 0.085F;
            list.add(FloatTag.m_128566_(Mth.m_14036_(f, 0.0F, 1.0F)));
        }
        return list;
    }

    /**
     * Slots 0..3 follow ARMOR_SLOTS and 4 is the main hand; any other slot, in practice 5 for the
     * off hand, gets the last list. Each list starts with None from items().
     */
    private static List<Option> gearOptions(int slot) {
        return switch (slot) {
            case 0 -> items(Items.f_42463_, Items.f_42467_, Items.f_42471_, Items.f_42479_, Items.f_42475_, Items.f_42483_);
            case 1 -> items(Items.f_42462_, Items.f_42466_, Items.f_42470_, Items.f_42478_, Items.f_42474_, Items.f_42482_);
            case 2 -> items(Items.f_42408_, Items.f_42465_, Items.f_42469_, Items.f_42477_, Items.f_42473_, Items.f_42481_, Items.f_42741_);
            case 3 -> items(Items.f_42407_, Items.f_42464_, Items.f_42468_, Items.f_42476_, Items.f_42472_, Items.f_42480_,
                    Items.f_42354_, Items.f_42047_, Items.f_42680_, Items.f_42682_);
            case 4 -> items(Items.f_42420_, Items.f_42425_, Items.f_42383_, Items.f_42430_, Items.f_42388_, Items.f_42393_, Items.f_42386_, Items.f_42411_,
                    Items.f_42717_, Items.f_42713_, Items.f_42384_, Items.f_42385_, Items.f_42523_, Items.f_42000_);
            default -> items(Items.f_42740_, Items.f_42000_, Items.f_42747_, Items.f_42778_, Items.f_42517_, Items.f_41940_);
        };
    }

    /**
     * Builds 18 params, one per limb and axis, all for armor stands only. The LeftArm x param, for
     * example, has id pose_leftarm_x, section pose_leftarm and label pose_x.
     */
    private static void definePose() {
        String[] axes = {"x", "y", "z"};
        for (int l = 0; l < LIMBS.length; l++) {
            int limb = l;
            for (int a = 0; a < 3; a++) {
                int axis = a;
                String key = LIMBS[l];
                new Builder("pose_" + key.toLowerCase(Locale.ROOT) + "_" + axes[a], Group.POSE, Kind.FLOAT)
                        .label("pose_" + axes[a]).section("pose_" + key.toLowerCase(Locale.ROOT)).range(-180, 180, 1)
                        .is(ArmorStand.class)
                        .access("Pose", (e, eff) -> FloatTag.m_128566_(poseValue(eff, limb, axis)),
                                (overlay, eff, value) -> {
                                    // Writes the limb's whole triple, taking the other two axes
                                    // from eff, so a partial triple is never stored. For example,
                                    // with no stored LeftArm, setting y to 30 writes [-10, 30,
                                    // -10].
                                    CompoundTag pose = overlay.m_128469_("Pose");
                                    ListTag list = new ListTag();
                                    for (int i = 0; i < 3; i++) {
                                        list.add(FloatTag.m_128566_(i == axis ? (float) EntityDesign.num(value) : poseValue(eff, limb, i)));
                                    }
                                    pose.m_128365_(LIMBS[limb], list);
                                    overlay.m_128365_("Pose", pose);
                                }).build();
            }
        }
    }

    /**
     * Uses the stored list only when it holds exactly three floats; otherwise every axis falls
     * back to the limb's default.
     */
    public static float poseValue(CompoundTag eff, int limb, int axis) {
        ListTag list = eff.m_128469_("Pose").m_128437_(LIMBS[limb], 5);
        return list.size() == 3 ? list.m_128775_(axis) : LIMB_DEFAULTS[limb][axis];
    }


    /**
     * Parses each compound in the effect list and drops entries for which the parser returns null.
     */
    public static List<MobEffectInstance> effects(CompoundTag eff) {
        List<MobEffectInstance> out = new ArrayList<>();
        ListTag tags = eff.m_128437_(EFFECTS, 10);
        for (int i = 0; i < tags.size(); i++) {
            MobEffectInstance inst = MobEffectInstance.m_19560_(tags.m_128728_(i));
            if (inst != null) {
                out.add(inst);
            }
        }
        return out;
    }

    /**
     * Replaces the whole effect list in overlay, keeping the given order. An empty input stores an
     * empty list rather than removing the key.
     */
    public static void setEffects(CompoundTag overlay, List<MobEffectInstance> effects) {
        ListTag list = new ListTag();
        for (MobEffectInstance inst : effects) {
            list.add(inst.m_19555_(new CompoundTag()));
        }
        overlay.m_128365_(EFFECTS, list);
    }
}
