// Stand-in for Minecraft 1.20.1: a piece of chat text (literal or translatable, with style and siblings). Here resolved through the Language, with a JSON form.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, MutableComponent.NO_ARGS, null);
    }

    /** Translatable text without arguments. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, MutableComponent.NO_ARGS, null);
    }

    /** Translatable text with arguments (components, strings, numbers...). */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? MutableComponent.NO_ARGS : args.clone(), null);
    }

    /** Translatable text shown as {@code fallback} when the Language lacks the key. */
    static MutableComponent m_264568_(String key, @Nullable String fallback) {
        return new MutableComponent(null, key, MutableComponent.NO_ARGS, fallback);
    }

    /** Empty text. */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** The plain text, translatable keys resolved, siblings included. */
    String getString();

    /** A mutable copy (contents, style, siblings). */
    MutableComponent m_6881_();

    /** The text in visual order, with styles. */
    FormattedCharSequence m_7532_();

    /** Internal: this component's own style. */
    Style style();

    /** Internal: the components appended to this one. */
    List<Component> siblings();

    /** Internal: feeds the text pieces in order, each with its style applied over {@code parent}. */
    void visit(Style parent, BiConsumer<String, Style> out);

    /** JSON form of components, as the game writes them into NBT (CustomName) and packets. */
    class Serializer {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

        private Serializer() {
        }

        /** toJson. */
        public static String m_130703_(Component component) {
            return toJson(component);
        }

        /** fromJson: null for JSON null; throws JsonParseException on bad input. */
        @Nullable
        public static MutableComponent m_130701_(String json) {
            return fromJson(json);
        }

        public static String toJson(Component component) {
            return GSON.toJson(toTree(component));
        }

        @Nullable
        public static MutableComponent fromJson(String json) {
            JsonElement e;
            try {
                e = JsonParser.parseString(json);
            } catch (RuntimeException ex) {
                throw new JsonParseException("Bad component JSON: " + json, ex);
            }
            return e == null || e.isJsonNull() ? null : fromTree(e);
        }

        public static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            MutableComponent m = c instanceof MutableComponent mc ? mc : c.m_6881_();
            if (m.key() == null) {
                o.addProperty("text", m.literal());
            } else {
                o.addProperty("translate", m.key());
                if (m.fallback() != null) o.addProperty("fallback", m.fallback());
                if (m.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.args()) with.add(argToTree(a));
                    o.add("with", with);
                }
            }
            // Color is the only style field written, so bold, italic, click and hover events and
            // the rest are lost from the JSON; Minecraft writes every style field that is set.
            if (m.style().getColorName() != null) o.addProperty("color", m.style().getColorName());
            if (!m.siblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : m.siblings()) extra.add(toTree(s));
                o.add("extra", extra);
            }
            return o;
        }

        private static JsonElement argToTree(Object a) {
            if (a instanceof Component c) return toTree(c);
            // Numbers and booleans stay JSON numbers and booleans here, where Minecraft writes
            // every argument that is not a component as a JSON string.
            if (a instanceof Number n) return new JsonPrimitive(n);
            if (a instanceof Boolean b) return new JsonPrimitive(b);
            return new JsonPrimitive(String.valueOf(a));
        }

        public static MutableComponent fromTree(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromTree(part);
                    if (out == null) out = c;
                    else out.m_7220_(c);
                }
                if (out == null) throw new JsonParseException("Empty component array");
                return out;
            }
            if (!e.isJsonObject()) throw new JsonParseException("Not a component: " + e);
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) {
                c = Component.m_237113_(o.get("text").getAsString());
            } else if (o.has("translate")) {
                String key = o.get("translate").getAsString();
                String fallback = o.has("fallback") && !o.get("fallback").isJsonNull() ? o.get("fallback").getAsString() : null;
                Object[] args = MutableComponent.NO_ARGS;
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = argFromTree(with.get(i));
                }
                c = new MutableComponent(null, key, args, fallback);
            } else {
                // Only text and translate objects are read here; Minecraft also reads score,
                // selector, keybind and nbt components, which fail here with this exception.
                throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            }
            if (o.has("color") && o.get("color").isJsonPrimitive()) {
                c.setStyle(c.style().withColorName(o.get("color").getAsString()));
            }
            if (o.has("extra")) {
                JsonArray extra = o.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                for (JsonElement s : extra) c.m_7220_(fromTree(s));
            }
            return c;
        }

        /**
         * Number and boolean arguments come back as Integer, Long, Double or Boolean (7 gives
         * Integer 7, 3000000000 a Long, 2.5 a Double); Minecraft reads each argument as a
         * component and keeps a plain literal as its string.
         */
        private static Object argFromTree(JsonElement e) {
            if (e == null || e instanceof JsonNull) return "null";
            if (e.isJsonPrimitive()) {
                JsonPrimitive p = e.getAsJsonPrimitive();
                if (p.isBoolean()) return p.getAsBoolean();
                if (p.isNumber()) {
                    BigDecimal d = p.getAsBigDecimal();
                    try {
                        long l = d.longValueExact();
                        return l == (int) l ? (Object) (int) l : (Object) l;
                    } catch (ArithmeticException notWhole) {
                        return d.doubleValue();
                    }
                }
                return p.getAsString();
            }
            return fromTree(e);
        }
    }
}
