// Stand-in for Minecraft 1.20.1: ResourceLocation, a namespaced id `ns:path`. Parses, validates, compares and prints ids.
package net.minecraft.resources;

import javax.annotation.Nullable;

/**
 * Parses, checks, compares and prints namespaced ids; unlike the game's class, this one is final,
 * so nothing can subclass it.
 */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    /** Parses `ns:path`; without a colon the namespace is `minecraft`. Throws on invalid characters. */
    public ResourceLocation(String id) {
        this(split(id)[0], split(id)[1]);
    }

    public ResourceLocation(String namespace, String path) {
        // An invalid character throws IllegalArgumentException here, whereas the game throws its
        // own ResourceLocationException.
        if (!validNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!validPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    private static String[] split(String id) {
        int colon = id.indexOf(':');
        if (colon < 0) return new String[]{DEFAULT_NAMESPACE, id};
        String ns = id.substring(0, colon);
        return new String[]{ns.isEmpty() ? DEFAULT_NAMESPACE : ns, id.substring(colon + 1)};
    }

    /** tryParse: the id, or null when it is null or not a valid id. */
    @Nullable
    public static ResourceLocation m_135820_(@Nullable String id) {
        if (id == null) return null;
        String[] parts = split(id);
        return validNamespace(parts[0]) && validPath(parts[1]) ? new ResourceLocation(parts[0], parts[1]) : null;
    }

    public static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    /** The namespace. */
    public String m_135827_() { return namespace; }

    /** The path. */
    public String m_135815_() { return path; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    /** Orders by path, then by namespace. */
    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
