package de.peldedor.blueprints.grammar;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Lexical environment mirroring a pattern's scope nesting: bindings are visible in nested
 * environments and scope-entry ops create child environments. Lookup walks the parent chain;
 * implements {@link Expr.Vars} so it can be passed straight to {@link Expr#evalInt}.
 *
 * <p>Built-in variables read from the innermost geometric scope:
 * {@code scope.sx}/{@code scope.sy}/{@code scope.sz}.
 */
public final class Env implements Expr.Vars {
    @Nullable
    private final Env parent;
    private final Map<String, Object> vars;
    private final Scope scope;

    private Env(@Nullable Env parent, Map<String, Object> vars, Scope scope) {
        this.parent = parent;
        this.vars = vars;
        this.scope = scope;
    }

    /** A root environment without a parent. */
    public static Env root(Map<String, Object> vars, Scope scope) {
        // The root copies the given map, so later changes by the caller do not reach the root.
        return new Env(null, new HashMap<>(vars), scope);
    }

    /** A child environment shadowing one binding. */
    public Env with(String name, Object value) {
        Map<String, Object> map = new HashMap<>(2);
        map.put(name, normalise(value));
        return new Env(this, map, scope);
    }

    /** A child environment shadowing several bindings at once. */
    public Env with(Map<String, Object> values) {
        Map<String, Object> map = new HashMap<>();
        values.forEach((k, v) -> map.put(k, normalise(v)));
        return new Env(this, map, scope);
    }

    /** A child environment inside a child scope (region entry). */
    public Env in(Scope newScope) {
        // The same scope reuses this env, which avoids an empty link.
        return newScope == this.scope ? this : new Env(this, Map.of(), newScope);
    }

    public Scope scope() {
        return scope;
    }

    @Override
    @Nullable
    public Object get(String name) {
        // Built-ins come straight from the innermost geometric scope.
        switch (name) {
            // Built-ins are checked before user bindings, so a variable named scope.sx can never
            // shadow them.
            case "scope.sx": return (double) scope.sx();
            case "scope.sy": return (double) scope.sy();
            case "scope.sz": return (double) scope.sz();
        }
        for (Env e = this; e != null; e = e.parent) {
            Object v = e.vars.get(name);
            // A null value cannot shadow an outer binding, because lookup continues to the parent.
            if (v != null) return v;
        }
        return null;
    }

    /** Numbers are stored as double. */
    private static Object normalise(Object value) {
        // Doubles keep numbers uniform for expression evaluation; an int 3 is stored as 3.0.
        return value instanceof Number n ? n.doubleValue() : value;
    }
}
