// Stand-in for Minecraft 1.20.1: Resource, one file of the server's data. Opens the file it was found at (a folder or a jar entry).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    /** Opens the resource's bytes anew on each call. */
    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final String source;
    private final Opener opener;

    public Resource(String source, Opener opener) {
        this.source = source;
        this.opener = opener;
    }

    /** open: a fresh stream over the resource's bytes. */
    public InputStream m_215507_() throws IOException { return opener.open(); }
}
