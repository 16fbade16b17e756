// Stand-in for Minecraft 1.20.1: not a vanilla class; the vanilla entity content the mod names, built in code. Registers
// each entity type under its vanilla id with its size, category, default attributes, spawn placement and spawn egg
// (<id>_spawn_egg), plus the attributes, effects and the cat/frog/painting variants, villager types and professions the
// designer lists. Runs once, the first time one of these registries is read.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.FrogVariant;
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
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

public final class VanillaEntityTypes {
    /** How a type is built: factory, category, size, whether it may be summoned, where it spawns, default attributes, egg. */
    private record Entry(String id, EntityType.EntityFactory<?> factory, MobCategory category, float width, float height,
                         boolean summonable, SpawnPlacements.Type placement, Map<Attribute, Double> attributes, boolean egg) {}

    private static final Map<String, Entry> TABLE = new LinkedHashMap<>();
    private static final Object LOCK = new Object();
    private static volatile boolean done;
    private static boolean running;

    static {
        // animals and other creatures: id, factory, category, width, height, health, speed, extra attributes
        mob("pig", Pig::new, MobCategory.CREATURE, 0.9F, 0.9F, 10, 0.25);
        mob("sheep", Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F, 8, 0.23);
        mob("cat", Cat::new, MobCategory.CREATURE, 0.6F, 0.7F, 10, 0.3, Attributes.f_22281_, 3.0);
        mob("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F, 8, 0.3, Attributes.f_22281_, 4.0);
        mob("parrot", Parrot::new, MobCategory.CREATURE, 0.5F, 0.9F, 6, 0.2);
        mob("fox", Fox::new, MobCategory.CREATURE, 0.6F, 0.7F, 10, 0.3, Attributes.f_22281_, 2.0);
        mob("panda", Panda::new, MobCategory.CREATURE, 1.3F, 1.25F, 20, 0.15, Attributes.f_22281_, 6.0);
        mob("mooshroom", MushroomCow::new, MobCategory.CREATURE, 0.9F, 1.4F, 10, 0.2);
        mob("rabbit", Rabbit::new, MobCategory.CREATURE, 0.4F, 0.5F, 3, 0.3);
        mob("frog", Frog::new, MobCategory.CREATURE, 0.5F, 0.5F, 10, 1.0);
        mob("goat", Goat::new, MobCategory.CREATURE, 0.9F, 1.3F, 10, 0.2, Attributes.f_22281_, 2.0);
        mob("horse", Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, 22, 0.225, Attributes.f_22288_, 0.7);
        mob("llama", Llama::new, MobCategory.CREATURE, 0.9F, 1.87F, 22, 0.175, Attributes.f_22288_, 0.5);
        // Trader llamas are built from Llama here, where Minecraft builds them from its
        // TraderLlama class, so this type gets no trader-llama behaviour.
        mob("trader_llama", Llama::new, MobCategory.CREATURE, 0.9F, 1.87F, 22, 0.175, Attributes.f_22288_, 0.5);
        mob("iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F, 100, 0.25, Attributes.f_22281_, 15.0, Attributes.f_22278_, 1.0);
        mob("snow_golem", SnowGolem::new, MobCategory.MISC, 0.7F, 1.9F, 4, 0.2);
        mob("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F, 20, 0.5);
        mob("wandering_trader", WanderingTrader::new, MobCategory.CREATURE, 0.6F, 1.95F, 20, 0.5);
        mob("pufferfish", Pufferfish::new, MobCategory.WATER_AMBIENT, 0.7F, 0.7F, 3, 0.7).placement(SpawnPlacements.Type.IN_WATER);
        mob("tropical_fish", TropicalFish::new, MobCategory.WATER_AMBIENT, 0.5F, 0.4F, 3, 0.7).placement(SpawnPlacements.Type.IN_WATER);
        mob("axolotl", Axolotl::new, MobCategory.AXOLOTLS, 0.75F, 0.42F, 14, 1.0, Attributes.f_22281_, 2.0).placement(SpawnPlacements.Type.IN_WATER);
        mob("strider", Strider::new, MobCategory.CREATURE, 0.9F, 1.7F, 20, 0.175).placement(SpawnPlacements.Type.IN_LAVA);
        // monsters
        mob("creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F, 20, 0.25, Attributes.f_22281_, 2.0);
        mob("phantom", Phantom::new, MobCategory.MONSTER, 0.9F, 0.5F, 20, 0.7, Attributes.f_22281_, 6.0);
        mob("shulker", Shulker::new, MobCategory.MONSTER, 1.0F, 1.0F, 30, 0.0, Attributes.f_22281_, 2.0);
        mob("slime", Slime::new, MobCategory.MONSTER, 2.04F, 2.04F, 16, 0.3, Attributes.f_22281_, 2.0);
        mob("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, 20, 0.23, Attributes.f_22281_, 3.0, Attributes.f_22284_, 2.0,
                Attributes.f_22277_, 35.0);
        mob("zombie_villager", ZombieVillager::new, MobCategory.MONSTER, 0.6F, 1.95F, 20, 0.23, Attributes.f_22281_, 3.0,
                Attributes.f_22284_, 2.0, Attributes.f_22277_, 35.0);
        mob("zombified_piglin", ZombifiedPiglin::new, MobCategory.MONSTER, 0.6F, 1.95F, 20, 0.23, Attributes.f_22281_, 5.0);
        mob("zoglin", Zoglin::new, MobCategory.MONSTER, 1.3964844F, 1.4F, 40, 0.25, Attributes.f_22281_, 6.0, Attributes.f_22278_, 0.6);
        mob("hoglin", Hoglin::new, MobCategory.MONSTER, 1.3964844F, 1.4F, 40, 0.3, Attributes.f_22281_, 6.0, Attributes.f_22278_, 0.6);
        mob("piglin", Piglin::new, MobCategory.MONSTER, 0.6F, 1.95F, 16, 0.35, Attributes.f_22281_, 5.0);
        mob("piglin_brute", PiglinBrute::new, MobCategory.MONSTER, 0.6F, 1.95F, 50, 0.35, Attributes.f_22281_, 7.0);
        mob("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F, 20, 0.25, Attributes.f_22281_, 2.0);
        mob("wither_skeleton", WitherSkeleton::new, MobCategory.MONSTER, 0.7F, 2.4F, 20, 0.25, Attributes.f_22281_, 4.0);
        mob("pillager", Pillager::new, MobCategory.MONSTER, 0.6F, 1.95F, 24, 0.35, Attributes.f_22281_, 5.0);
        mob("vindicator", Vindicator::new, MobCategory.MONSTER, 0.6F, 1.95F, 24, 0.35, Attributes.f_22281_, 5.0, Attributes.f_22277_, 12.0);
        // The giant and the illusioner are built as plain Monster, where Minecraft builds each
        // from its own class (Giant, Illusioner).
        mob("giant", Monster::new, MobCategory.MONSTER, 3.6F, 12.0F, 100, 0.5, Attributes.f_22281_, 50.0).noEgg();
        mob("illusioner", Monster::new, MobCategory.MONSTER, 0.6F, 1.95F, 32, 0.5, Attributes.f_22277_, 18.0).noEgg();
        // bosses
        mob("warden", Monster::new, MobCategory.MONSTER, 0.9F, 2.9F, 500, 0.3, Attributes.f_22281_, 30.0, Attributes.f_22278_, 1.0);
        mob("elder_guardian", Monster::new, MobCategory.MONSTER, 1.9975F, 1.9975F, 80, 0.3, Attributes.f_22281_, 8.0)
                .placement(SpawnPlacements.Type.IN_WATER);
        mob("wither", Monster::new, MobCategory.MONSTER, 0.9F, 3.5F, 300, 0.6, Attributes.f_22284_, 4.0, Attributes.f_22277_, 40.0);
        mob("ender_dragon", Monster::new, MobCategory.MONSTER, 16.0F, 8.0F, 200, 0.7);
        // decorations and the rest
        living("armor_stand", ArmorStand::new, 0.5F, 1.975F, 20, 0.7);
        VanillaEntityTypes.<ItemFrame>other("item_frame", ItemFrame::new, 0.5F, 0.5F);
        other("glow_item_frame", GlowItemFrame::new, 0.5F, 0.5F);
        other("painting", Painting::new, 0.5F, 0.5F);
        VanillaEntityTypes.<LeashFenceKnotEntity>other("leash_knot", LeashFenceKnotEntity::new, 0.375F, 0.5F);
        other("end_crystal", EndCrystal::new, 2.0F, 2.0F);
        TABLE.put("player", new Entry("player", (type, level) -> null, MobCategory.MISC, 0.6F, 1.8F, false,
                SpawnPlacements.Type.NO_RESTRICTIONS, attributes(20, 0.1, Attributes.f_22281_, 1.0), false));
    }

    private VanillaEntityTypes() {}

    /** Builds the table entries; {@link #placement} and {@link #noEgg} amend the last one. */
    private static final class Last {
        private final String id;

        Last(String id) { this.id = id; }

        Last placement(SpawnPlacements.Type type) {
            Entry e = TABLE.get(id);
            TABLE.put(id, new Entry(e.id, e.factory, e.category, e.width, e.height, e.summonable, type, e.attributes, e.egg));
            return this;
        }

        Last noEgg() {
            Entry e = TABLE.get(id);
            TABLE.put(id, new Entry(e.id, e.factory, e.category, e.width, e.height, e.summonable, e.placement, e.attributes, false));
            return this;
        }
    }

    private static <T extends Mob> Last mob(String id, EntityType.EntityFactory<T> factory, MobCategory category, float w, float h,
                            double health, double speed, Object... extra) {
        Map<Attribute, Double> attrs = attributes(health, speed, extra);
        attrs.putIfAbsent(Attributes.f_22277_, 16.0);
        TABLE.put(id, new Entry(id, factory, category, w, h, true, SpawnPlacements.Type.ON_GROUND, attrs, true));
        return new Last(id);
    }

    private static <T extends LivingEntity> void living(String id, EntityType.EntityFactory<T> factory, float w, float h,
                               double health, double speed) {
        TABLE.put(id, new Entry(id, factory, MobCategory.MISC, w, h, true, SpawnPlacements.Type.NO_RESTRICTIONS,
                attributes(health, speed), false));
    }

    private static <T extends Entity> void other(String id, EntityType.EntityFactory<T> factory, float w, float h) {
        TABLE.put(id, new Entry(id, factory, MobCategory.MISC, w, h, true, SpawnPlacements.Type.NO_RESTRICTIONS, null, false));
    }

    /** Every living entity has max health, speed, armour and knockback resistance; extra is attribute, value pairs. */
    private static Map<Attribute, Double> attributes(double health, double speed, Object... extra) {
        Map<Attribute, Double> map = new LinkedHashMap<>();
        map.put(Attributes.f_22276_, health);
        map.put(Attributes.f_22279_, speed);
        map.put(Attributes.f_22284_, 0.0);
        map.put(Attributes.f_22278_, 0.0);
        for (int i = 0; i + 1 < extra.length; i += 2) map.put((Attribute) extra[i], ((Number) extra[i + 1]).doubleValue());
        return map;
    }

    /**
     * The vanilla entity type with this id (path in the minecraft namespace): the registered one, else made from the table
     * and registered.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType<T> type(String id) {
        ResourceLocation key = new ResourceLocation(id);
        synchronized (LOCK) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.m_7745_(key);
            if (type == null) {
                Entry e = TABLE.get(id);
                if (e == null) throw new IllegalArgumentException("No vanilla entity type " + id);
                EntityType<?> made = make(e);
                // making the first type loads EntityType, whose constants may have registered this id meanwhile
                EntityType<?> again = BuiltInRegistries.ENTITY_TYPE.m_7745_(key);
                type = again != null ? again : Registry.register(BuiltInRegistries.ENTITY_TYPE, key, made);
            }
            return (EntityType<T>) type;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> make(Entry e) {
        return new EntityType<>((EntityType.EntityFactory<T>) e.factory, e.category, e.width, e.height, e.summonable);
    }

    /** Registers the content once (the registries' read hook calls this; later calls return at once). */
    public static void bootstrap() {
        if (done) return;
        synchronized (LOCK) {
            if (done || running) return;
            running = true;
            try {
                Attributes.bootstrap();
                MobEffects.bootstrap();
                registerVariants();
                for (Entry e : TABLE.values()) {
                    EntityType<?> type = type(e.id);
                    SpawnPlacements.register(type, e.placement);
                    if (e.attributes != null) DefaultAttributes.put(type, e.attributes);
                    ResourceLocation eggId = new ResourceLocation(e.id + "_spawn_egg");
                    if (e.egg && !BuiltInRegistries.f_257033_.containsKey(eggId)) {
                        @SuppressWarnings("unchecked")
                        EntityType<? extends Mob> mobType = (EntityType<? extends Mob>) type;
                        // The egg colours come from the id's hash code: the low 24 bits give the
                        // base colour and the next 24 bits give the spots. Minecraft instead gives
                        // each spawn egg a fixed pair of colours chosen for its mob, so colours
                        // here will not match the game.
                        int hash = e.id.hashCode();
                        Registry.register(BuiltInRegistries.f_257033_, eggId,
                                new SpawnEggItem(mobType, hash & 0xFFFFFF, (hash >>> 8) & 0xFFFFFF, new Item.Properties()));
                    }
                }
                // the items that pay for the decorations
                for (String id : new String[] {"armor_stand", "item_frame", "glow_item_frame", "painting", "end_crystal"}) {
                    ResourceLocation key = new ResourceLocation(id);
                    if (!BuiltInRegistries.f_257033_.containsKey(key)) {
                        // Only end_crystal gets a stack size of 64 here; armor_stand, item_frame,
                        // glow_item_frame and painting all get 16. In Minecraft, item frames, glow
                        // item frames and paintings stack to 64, and only armor stands stack to
                        // 16.
                        Registry.register(BuiltInRegistries.f_257033_, key, new Item(new Item.Properties().m_41487_(id.equals("end_crystal") ? 64 : 16)));
                    }
                }
                done = true;
            } finally {
                running = false;
            }
        }
    }

    private static void registerVariants() {
        for (String id : new String[] {"tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian", "ragdoll",
                "white", "jellie", "all_black"}) {
            if (!BuiltInRegistries.f_256754_.containsKey(new ResourceLocation(id))) {
                Registry.register(BuiltInRegistries.f_256754_, id, new CatVariant(new ResourceLocation("textures/entity/cat/" + id + ".png")));
            }
        }
        for (String id : new String[] {"temperate", "warm", "cold"}) {
            if (!BuiltInRegistries.f_256770_.containsKey(new ResourceLocation(id))) {
                Registry.register(BuiltInRegistries.f_256770_, id, new FrogVariant(new ResourceLocation("textures/entity/frog/" + id + "_frog.png")));
            }
        }
        for (String id : new String[] {"desert", "jungle", "plains", "savanna", "snow", "swamp", "taiga"}) {
            if (!BuiltInRegistries.f_256934_.containsKey(new ResourceLocation(id))) {
                Registry.register(BuiltInRegistries.f_256934_, id, new VillagerType(id));
            }
        }
        for (String id : new String[] {"none", "armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman", "fletcher",
                "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith", "weaponsmith"}) {
            if (!BuiltInRegistries.f_256735_.containsKey(new ResourceLocation(id))) {
                Registry.register(BuiltInRegistries.f_256735_, id, new VillagerProfession(id));
            }
        }
        // painting: id, width and height in pixels
        Object[] paintings = {"kebab", 16, 16, "aztec", 16, 16, "alban", 16, 16, "aztec2", 16, 16, "bomb", 16, 16,
                "plant", 16, 16, "wasteland", 16, 16, "pool", 32, 16, "courbet", 32, 16, "sea", 32, 16, "sunset", 32, 16,
                "creebet", 32, 16, "wanderer", 16, 32, "graham", 16, 32, "match", 32, 32, "bust", 32, 32, "stage", 32, 32,
                "void", 32, 32, "skull_and_roses", 32, 32, "wither", 32, 32, "fighters", 64, 32, "pointer", 64, 64,
                "pigscene", 64, 64, "burning_skull", 64, 64, "skeleton", 64, 48, "earth", 32, 32, "wind", 32, 32,
                "water", 32, 32, "fire", 32, 32, "donkey_kong", 64, 48};
        for (int i = 0; i < paintings.length; i += 3) {
            String id = (String) paintings[i];
            if (!BuiltInRegistries.f_257051_.containsKey(new ResourceLocation(id))) {
                Registry.register(BuiltInRegistries.f_257051_, id, new PaintingVariant((int) paintings[i + 1], (int) paintings[i + 2]));
            }
        }
    }
}
