/*
 * Maps op keywords to factories and turns one JSON op node into an Op. The static block fills the
 * map when the class first loads, so the core, roof and module ops exist before any parse. Parse
 * reports each problem to the context and returns a no-op instead of failing.
 */
package de.peldedor.blueprints.grammar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of operations: keyword → {@link Op.Factory}. */
public final class Ops
{
    private static final Map<String, Op.Factory> FACTORIES = new ConcurrentHashMap<>();

    static
    {
        CoreOps.registerAll();
        RoofOp.register();
        ModuleOp.register();
    }

    private Ops() {}

    public static void register(String name, Op.Factory factory)
    {
        // Registering a name again replaces its earlier factory.
        FACTORIES.put(name, factory);
    }

    public static Set<String> names()
    {
        // Copying into a TreeMap gives a sorted snapshot, so error messages list known names
        // alphabetically.
        return new TreeMap<>(FACTORIES).keySet();
    }

    /** Parses one op node. Returns a no-op on error. */
    public static Op parse(JsonElement json, String path, ParseContext ctx)
    {
        JsonObject obj = ctx.object(json, path);
        if (obj == null)
            return CoreOps.NIL;

        String name = ctx.string(obj, "op", path, true);
        if (name == null)
            return CoreOps.NIL;
        Op.Factory factory = FACTORIES.get(name);
        if (factory == null)
        {
            ctx.error(path + ".op", "unknown op '" + name + "' (known: " + names() + ")");
            return CoreOps.NIL;
        }
        return factory.parse(obj, path, ctx);
    }

    /** The {@code priority} expression of an op (defaulting to the op's standard). */
    static Expr priority(JsonObject obj, String path, ParseContext ctx, int defaultPriority)
    {
        // Without a priority key, the result is the constant default, such as 5 for roof.
        return ctx.expr(obj, "priority", path, Double.valueOf(defaultPriority));
    }
}
