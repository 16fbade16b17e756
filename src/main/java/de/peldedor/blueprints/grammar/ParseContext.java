package de.peldedor.blueprints.grammar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Collects parse errors and records references (rules, variables, materials) for later validation. */
public final class ParseContext
{
    /**
     * Errors accumulate instead of throwing, so one parse reports every problem in the file.
     */
    private final List<String> errors = new ArrayList<>();

    /** Rule → path of first reference (for "unknown rule" errors). */
    final Map<String, String> ruleRefs = new LinkedHashMap<>();
    /** Variable → path of first use (for "unknown variable" errors). */
    final Map<String, String> varRefs = new LinkedHashMap<>();
    /** Material slot → path of first reference. */
    final Map<String, String> materialRefs = new LinkedHashMap<>();
    /** Variables introduced by ops — those are allowed in the body. */
    final Set<String> introduced = new LinkedHashSet<>();

    public void error(String path, String message)
    {
        errors.add(path + ": " + message);
    }

    public List<String> errors() { return errors; }

    public boolean hasErrors() { return !errors.isEmpty(); }

    /**
     * A quantity parameter: a JSON number or boolean is a constant, a string an {@link Expr} expression.
     * {@code null} reports an error and yields {@code 0}.
     */
    public Expr expr(@Nullable JsonElement json, String path)
    {
        // A missing value or JSON null is an error, not a default; callers that want a default go
        // through the overload with a fallback.
        if (json == null || json.isJsonNull())
        {
            error(path, "missing value");
            return Expr.constant(0.0);
        }
        if (!json.isJsonPrimitive())
        {
            error(path, "expected a number, boolean or expression string");
            return Expr.constant(0.0);
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        try
        {
            // Numbers and booleans become constants directly, so only strings can raise
            // ParseException.
            Expr expr = p.isNumber() ? Expr.constant(Double.valueOf(p.getAsDouble()))
                    : p.isBoolean() ? Expr.constant(Boolean.valueOf(p.getAsBoolean()))
                    : Expr.parse(p.getAsString());
            List<String> vars = new ArrayList<>();
            expr.variables(vars);
            // Only the first path per variable is kept, so an "unknown variable" error points at
            // its earliest use.
            vars.forEach(v -> varRefs.putIfAbsent(v, path));
            return expr;
        }
        catch (Expr.ParseException e)
        {
            error(path, e.getMessage());
            // Errors yield a constant 0 so parsing can continue and later fields still get
            // checked.
            return Expr.constant(0.0);
        }
    }

    /** Parses expression field {@code key} of {@code obj}, falling back to {@code fallback}. */
    public Expr expr(JsonObject obj, String key, String path, Object fallback)
    {
        // An absent key uses the fallback, but a key present with JSON null still goes through
        // expr and reports "missing value". For example, "height": null is an error, while
        // omitting "height" gives the fallback.
        return obj.has(key) ? expr(obj.get(key), path + "." + key) : Expr.constant(fallback);
    }

    /** A string field, or {@code null} with error (if required or mistyped) or silently. */
    @Nullable
    public String string(JsonObject obj, String key, String path, boolean required)
    {
        JsonElement e = obj.get(key);
        if (e == null || e.isJsonNull())
        {
            if (required)
                error(path + "." + key, "missing");
            return null;
        }
        // Numbers and booleans are rejected here, so "op": 3 reports "expected a string" rather
        // than being converted.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString())
        {
            error(path + "." + key, "expected a string");
            return null;
        }
        return e.getAsString();
    }

    /** A rule-name string field, which must reference a declared rule (checked after all rules parse). */
    @Nullable
    public String rule(JsonObject obj, String key, String path, boolean required)
    {
        String name = string(obj, key, path, required);
        // A rule is recorded only when the name parsed, so a missing rule name produces just the
        // "missing" error.
        if (name != null)
            ruleRefs.putIfAbsent(name, path + "." + key);
        return name;
    }

    @Nullable
    public JsonObject object(JsonElement e, String path)
    {
        // A null or non-object element is reported under the given path itself, not under a child
        // key.
        if (e == null || !e.isJsonObject())
        {
            error(path, "expected an object");
            return null;
        }
        return e.getAsJsonObject();
    }

    @Nullable
    public JsonArray array(JsonElement e, String path)
    {
        if (e == null || !e.isJsonArray())
        {
            error(path, "expected a list");
            return null;
        }
        return e.getAsJsonArray();
    }

    // ---- ops announce what they do so static validation can follow the data flow ----

    /** Declares a variable in the current scope. */
    public void introduce(String variable)
    {
        // Introduced names are tracked separately from varRefs so a later check can accept
        // variables that ops, not the outer context, define.
        introduced.add(variable);
    }

    /** An op targets a material slot (record the reference for "unknown material" checks). */
    public void useMaterial(String slot, String path)
    {
        materialRefs.putIfAbsent(slot, path);
    }

    /** An op calls a rule (recorded for "unknown rule" checks once all rules parsed). */
    public void useRule(String name, String path)
    {
        ruleRefs.putIfAbsent(name, path);
    }

    /** An op reads a variable (recorded for "unknown variable" checks). */
    public void useVariable(String variable, String path)
    {
        varRefs.putIfAbsent(variable, path);
    }
}
