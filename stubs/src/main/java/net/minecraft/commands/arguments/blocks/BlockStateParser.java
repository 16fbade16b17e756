// Stand-in for Minecraft 1.20.1: parses block-state text such as {@code minecraft:oak_stairs[facing=east,half=top]}
// against the block registry. Real parsing; errors are CommandSyntaxExceptions naming the position.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    /** The parsed state. */
    public record BlockResult(BlockState f_234748_) {}

    private final String text;
    private int pos;

    private BlockStateParser(String text) { this.text = text; }

    /** parseForBlock: a block id, then optional {@code [key=value,...]}; block NBT ({@code {...}}) only when
     *  {@code allowNbt} is set, and the stand-in does not read it. */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        return new BlockStateParser(text).parse(blocks, allowNbt);
    }

    private BlockResult parse(HolderLookup<Block> blocks, boolean allowNbt) throws CommandSyntaxException {
        if (pos < text.length() && text.charAt(pos) == '#') throw error("Tags aren't allowed here, only actual blocks");
        int start = pos;
        while (pos < text.length() && isIdChar(text.charAt(pos))) pos++;
        String idText = text.substring(start, pos);
        if (idText.isEmpty()) throw error("Expected a block id");
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        if (id == null) { pos = start; throw error("Invalid ID '" + idText + "'"); }
        Block block = blocks.get(id).map(Holder::m_203334_).orElse(null);
        if (block == null) { pos = start; throw error("Unknown block type '" + id + "'"); }
        BlockState state = block.m_49966_();
        if (pos < text.length() && text.charAt(pos) == '[') {
            pos++;
            Set<String> seen = new HashSet<>();
            skipSpace();
            while (pos < text.length() && text.charAt(pos) != ']') {
                int keyStart = pos;
                while (pos < text.length() && isKeyChar(text.charAt(pos))) pos++;
                String key = text.substring(keyStart, pos);
                if (key.isEmpty()) throw error("Expected a property name");
                Property<?> p = block.getStateDefinition().getProperty(key);
                if (p == null) { pos = keyStart; throw error("Block " + id + " does not have property '" + key + "'"); }
                if (!seen.add(key)) { pos = keyStart; throw error("Property '" + key + "' can only be set once for block " + id); }
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != '=') throw error("Expected value for property '" + key + "' on block " + id);
                pos++;
                skipSpace();
                int valueStart = pos;
                while (pos < text.length() && text.charAt(pos) != ',' && text.charAt(pos) != ']' && !Character.isWhitespace(text.charAt(pos))) pos++;
                String value = text.substring(valueStart, pos);
                Comparable<?> v = p.getValue(value).orElse(null);
                if (v == null) { pos = valueStart; throw error("Block " + id + " does not accept '" + value + "' for " + key + " property"); }
                state = state.setRaw(p, v);
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                    skipSpace();
                } else if (pos >= text.length() || text.charAt(pos) != ']') {
                    throw error("Expected end of properties");
                }
            }
            if (pos >= text.length()) throw error("Expected end of properties");
            pos++;
        }
        if (pos < text.length() && text.charAt(pos) == '{') {
            // Block NBT in braces is always rejected here, even when allowNbt is set; Minecraft's
            // parser reads that NBT and returns it with the state.
            throw error(allowNbt ? "Block NBT is not read by the stand-in" : "NBT is not allowed here");
        }
        if (pos < text.length()) throw error("Unexpected trailing data");
        return new BlockResult(state);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
    }

    private static boolean isKeyChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text.substring(0, Math.min(pos, text.length())) + "<--[HERE]");
    }
}
