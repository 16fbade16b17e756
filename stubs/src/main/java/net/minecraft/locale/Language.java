// Stand-in for Minecraft 1.20.1: the current language's translation table. Here en_us, read from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = Collections.unmodifiableMap(table);
    }

    /** The language in use, loaded from the class path on first use. */
    public static Language getInstance() {
        // Unlike Minecraft, whose default instance reads only the minecraft namespace's en_us.json
        // and is replaced on the client through inject, this stub loads every namespace's
        // en_us.json from the class path on first call.
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load(loader());
                l = instance;
            }
        }
        return l;
    }

    /** Reloads the table from the class path (e.g. after resources were added). */
    public static synchronized void reload() {
        // Minecraft's Language has no such method; here it rebuilds the whole table from the class
        // path.
        instance = load(loader());
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** The whole table (read only). */
    public Map<String, String> getTable() {
        return table;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Language.class.getClassLoader();
    }

    /** Finds every namespace with an en_us.json and merges them; the first file on the class path wins for a key. */
    private static Language load(ClassLoader cl) {
        TreeSet<String> namespaces = new TreeSet<>();
        try {
            for (String root : new String[] {"assets", "", "META-INF/MANIFEST.MF"}) {
                Enumeration<URL> urls = cl.getResources(root);
                while (urls.hasMoreElements()) scan(urls.nextElement(), root, namespaces);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not list class path roots for language files", e);
        }
        Map<String, String> table = new HashMap<>();
        for (String ns : namespaces) {
            try {
                Enumeration<URL> files = cl.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    URL url = files.nextElement();
                    try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                            // Non-string values are skipped and text is stored as written, whereas
                            // Minecraft's loader stops on a non-string value and rewrites %d and
                            // %f placeholders to %s.
                            if (e.getValue().isJsonPrimitive()) table.putIfAbsent(e.getKey(), e.getValue().getAsString());
                        }
                    } catch (IOException | RuntimeException e) {
                        LOGGER.warn("Could not read language file {}", url, e);
                    }
                }
            } catch (IOException e) {
                LOGGER.warn("Could not list language files of {}", ns, e);
            }
        }
        return new Language(table);
    }

    /** Adds the namespaces that have a lang/en_us.json under the class path root that {@code url} points into. */
    private static void scan(URL url, String root, TreeSet<String> out) {
        try {
            if ("file".equals(url.getProtocol())) {
                File f = new File(url.toURI());
                File assets = root.equals("assets") ? f : root.isEmpty() ? new File(f, "assets") : null;
                File[] dirs = assets == null ? null : assets.listFiles(File::isDirectory);
                if (dirs != null) {
                    for (File d : dirs) if (new File(d, "lang/en_us.json").isFile()) out.add(d.getName());
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarURLConnection c = (JarURLConnection) url.openConnection();
                c.setUseCaches(false);
                try (JarFile jar = c.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        Matcher m = LANG_ENTRY.matcher(entries.nextElement().getName());
                        if (m.matches()) out.add(m.group(1));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Skipped class path root {}", url, e);
        }
    }
}
