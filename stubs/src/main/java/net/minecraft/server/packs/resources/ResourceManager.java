// Stand-in for Minecraft 1.20.1: ResourceManager, the server's data files. Lists data/<namespace>/<folder>/** over every class-path root (folders and jars).
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import net.minecraft.resources.ResourceLocation;

/**
 * Finds the server's data files by scanning the class path itself, rather than reading the loaded
 * data packs as the game does. roots() gathers folders and jars from the class loader's resource
 * probes, its URLClassLoader chain, java.class.path and jar manifest Class-Path entries. m_214159_
 * then walks each root's data/<namespace>/<folder> tree and wraps each match in a Resource that
 * opens its bytes only when asked. An unreadable root is skipped without an error.
 */
public class ResourceManager {
    private final ClassLoader loader;

    /** Reads the data of the calling thread's class path. */
    public ResourceManager() {
        this(Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ResourceManager.class.getClassLoader());
    }

    public ResourceManager(ClassLoader loader) { this.loader = loader; }

    /**
     * listResources: every file under {@code data/<namespace>/<folder>/} (at any depth) whose id
     * {@code <namespace>:<folder>/<rest>} passes the filter. A file found in several roots comes from the first.
     */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (Path root : roots()) {
            try {
                if (Files.isDirectory(root)) scanFolder(root, folder, filter, out);
                else if (Files.isRegularFile(root)) scanJar(root, folder, filter, out);
            } catch (IOException | RuntimeException e) {
                // an unreadable root is skipped, the others still count
            }
        }
        return new LinkedHashMap<>(out);
    }

    private static void scanFolder(Path root, String folder, Predicate<ResourceLocation> filter,
                                   Map<ResourceLocation, Resource> out) throws IOException {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path base = ns.resolve(folder);
                if (!Files.isDirectory(base)) continue;
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        if (!Files.isRegularFile(file)) continue;
                        String rest = base.relativize(file).toString().replace(File.separatorChar, '/');
                        add(out, ns.getFileName().toString(), folder + "/" + rest, filter,
                                new Resource(root.toString(), () -> Files.newInputStream(file)));
                    }
                }
            }
        }
    }

    private static void scanJar(Path jar, String folder, Predicate<ResourceLocation> filter,
                                Map<ResourceLocation, Resource> out) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith("data/")) continue;
                int slash = name.indexOf('/', 5);
                if (slash < 0) continue;
                String ns = name.substring(5, slash);
                String path = name.substring(slash + 1);
                if (!path.startsWith(folder + "/")) continue;
                String entryName = name;
                add(out, ns, path, filter, new Resource(jar.toString(), () -> openJarEntry(jar, entryName)));
            }
        }
    }

    private static InputStream openJarEntry(Path jar, String entryName) throws IOException {
        JarFile file = new JarFile(jar.toFile());
        ZipEntry entry = file.getEntry(entryName);
        if (entry == null) {
            file.close();
            throw new IOException("Missing " + entryName + " in " + jar);
        }
        return new java.io.FilterInputStream(file.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                try { super.close(); } finally { file.close(); }
            }
        };
    }

    private static void add(Map<ResourceLocation, Resource> out, String namespace, String path,
                            Predicate<ResourceLocation> filter, Resource resource) {
        ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + path);
        // The first root that yields an id keeps it, and later roots cannot replace it, unlike the
        // game, where a data pack higher in the order overrides the same file in a lower one.
        if (id != null && !out.containsKey(id) && filter.test(id)) out.put(id, resource);
    }

    /** Every class-path root: the loader's folders and jars, java.class.path and manifest Class-Path entries. */
    Set<Path> roots() {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            for (String probe : new String[] {"data", "data/", ""}) {
                Enumeration<URL> urls = loader.getResources(probe);
                while (urls.hasMoreElements()) addRoot(roots, urls.nextElement(), probe);
            }
        } catch (IOException ignored) {
            // the other sources still count
        }
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                for (URL url : u.getURLs()) addRoot(roots, url, "");
            }
        }
        String cp = System.getProperty("java.class.path", "");
        for (String entry : cp.split(File.pathSeparator)) {
            if (!entry.isBlank()) addPath(roots, Path.of(entry));
        }
        return roots;
    }

    private static void addRoot(Set<Path> roots, URL url, String probe) {
        try {
            String s = url.toString();
            if (s.startsWith("jar:")) {
                int bang = s.indexOf("!/");
                addPath(roots, Path.of(new URI(s.substring(4, bang < 0 ? s.length() : bang))));
            } else if (s.startsWith("file:")) {
                Path p = Path.of(url.toURI());
                // strip the probe ("data") to get the root folder
                if (!probe.isEmpty() && p.getFileName() != null && p.getFileName().toString().equals("data")) {
                    p = p.getParent();
                }
                addPath(roots, p);
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // not a local root
        }
    }

    /** Adds a root, and for a jar the entries of its manifest Class-Path (as test runners use). */
    private static void addPath(Set<Path> roots, Path path) {
        Path p = path.toAbsolutePath().normalize();
        if (!roots.add(p) || !Files.isRegularFile(p)) return;
        try (JarFile jar = new JarFile(p.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath == null) return;
            for (String part : classPath.trim().split("\\s+")) {
                if (part.isEmpty()) continue;
                try {
                    URI uri = p.getParent().toUri().resolve(part);
                    if ("file".equals(uri.getScheme())) addPath(roots, Path.of(uri));
                } catch (RuntimeException ignored) {
                    // a malformed entry is skipped
                }
            }
        } catch (IOException ignored) {
            // not a jar
        }
    }
}
