package de.peldedor.blueprints;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/** Boots the host session once per test run, as the start does, in target/test-run. */
public final class TestSession {
    /**
     * Shared by every test class in the run; set once by get and never reset, so all tests see one
     * world and one player.
     */
    private static Main.Session session;

    private TestSession() {}

    /**
     * Synchronized so tests on several threads still boot one session; the run directory is
     * emptied only before that first boot.
     */
    public static synchronized Main.Session get() {
        if (session == null) {
            Path run = Path.of("target", "test-run");
            try {
                if (Files.exists(run)) {
                    try (var files = Files.walk(run)) {
                        // Reverse path order visits files before the directories that hold them,
                        // so each directory is already empty when its turn comes.
                        files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            session = Main.start(run);
            session.tick(1);
        }
        return session;
    }

    /** Stands the player with its feet at {@code feet}, looking at the centre of {@code target}; a tick syncs the client. */
    public static void look(Vec3 feet, BlockPos target) {
        Main.Session s = get();
        // dx, dy and dz run from the view point to the centre of the target block; the view point
        // is 1.62 above the feet.
        double dx = target.m_123341_() + 0.5 - feet.f_82479_;
        double dy = target.m_123342_() + 0.5 - (feet.f_82480_ + 1.62);
        double dz = target.m_123343_() + 0.5 - feet.f_82481_;
        // Example: a target straight along +z (dx 0, dz > 0) gives yaw 0, one along +x gives
        // atan2(-1, 0) = -90; pitch is positive when dy < 0, that is when looking down.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
        s.player().m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, pitch);
        s.tick(1);
    }

    /** What {@link #withConfig} runs. */
    public interface Body { void run() throws Exception; }

    /**
     * Runs {@code body} with these lines in {@code <game dir>/config/architectblueprints-<side>.toml} (side "server" or
     * "client") loaded; then deletes the file and loads the defaults again.
     */
    public static void withConfig(String side, String lines, Body body) throws Exception {
        Path file = FMLPaths.GAMEDIR.get().resolve("config").resolve("architectblueprints-" + side + ".toml");
        Files.createDirectories(file.getParent());
        // Overwrites a file of that name if one is there; the finally block deletes it either way.
        Files.writeString(file, lines);
        try {
            ModLoadingContext.get().loadConfigs();
            body.run();
        } finally {
            Files.delete(file);
            ModLoadingContext.get().loadConfigs();
        }
    }

    /** Puts a fresh blueprint (no table state) in hotbar slot 0 of the server player; returns the stack it replaced. */
    public static ItemStack freshBlueprint() {
        Inventory inv = get().player().m_150109_();
        ItemStack held = inv.m_8020_(0);
        inv.setItem(0, new ItemStack(ArchitectBlueprints.BLUEPRINT.get()));
        return held;
    }

    /** One tick (a message under way still writes into the fresh blueprint), then {@code held} back in hotbar slot 0. */
    public static void putBlueprintBack(ItemStack held) {
        get().tick(1);
        get().player().m_150109_().setItem(0, held);
    }

    /** Ticks in real time (20 ms a tick, at most 100 ticks) until {@code done}. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Stops at the first true answer or after 100 ticks (about 2 s of sleeping); it returns
        // quietly on timeout, so callers assert done themselves.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            get().tick(1);
        }
    }

    /** The text of the last message in {@code messages} (chat or action bar), "" if there is none. */
    public static String last(List<Component> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    /** The translation key of the last message in {@code messages}, null if there is none. */
    public static String lastKey(List<Component> messages) {
        // The last message must be a MutableComponent, or the cast throws ClassCastException.
        return messages.isEmpty() ? null : ((MutableComponent) messages.get(messages.size() - 1)).key();
    }
}
