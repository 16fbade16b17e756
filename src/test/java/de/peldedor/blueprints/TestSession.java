package de.peldedor.blueprints;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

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
}
