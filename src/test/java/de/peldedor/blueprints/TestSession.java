package de.peldedor.blueprints;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Boots the host session once per test run, as the start does, in target/test-run. */
public final class TestSession {
    private static Main.Session session;

    private TestSession() {}

    public static synchronized Main.Session get() {
        if (session == null) {
            Path run = Path.of("target", "test-run");
            try {
                if (Files.exists(run)) {
                    try (var files = Files.walk(run)) {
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
        double dx = target.m_123341_() + 0.5 - feet.f_82479_;
        double dy = target.m_123342_() + 0.5 - (feet.f_82480_ + 1.62);
        double dz = target.m_123343_() + 0.5 - feet.f_82481_;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
        s.player().m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, pitch);
        s.tick(1);
    }
}
