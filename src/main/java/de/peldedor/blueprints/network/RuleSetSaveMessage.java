/*
 * Lets a client submit one rule set JSON for the server to store. encode sends the text deflated,
 * and decode inflates it with limits on both the compressed and the inflated size. handle checks
 * permission, passes the text to RuleSetLibrary.save and sends the player a message for each
 * outcome: no permission, saved, or invalid.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.grammar.RuleSetLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: persist this server rule set. */
public record RuleSetSaveMessage(String json) {

    /** Cap on the compressed payload read from the wire. */
    private static final int MAX_BYTES = 30000;

    public static void encode(RuleSetSaveMessage msg, FriendlyByteBuf buf) {
        buf.m_130087_(compress(msg.json));
    }

    public static RuleSetSaveMessage decode(FriendlyByteBuf buf) {
        return new RuleSetSaveMessage(decompress(buf.m_130101_(MAX_BYTES)));
    }

    public static void handle(RuleSetSaveMessage msg, ServerPlayer player) {
        // Changing server rule sets needs permission level 2 or the server owner.
        if (!player.m_20310_(2)
                && !player.f_8924_.m_7779_(player.m_36316_())) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.ruleset.no_permission"), false);
            return;
        }
        // An empty problem list means the set was accepted; otherwise each entry describes one
        // problem.
        List<String> problems = RuleSetLibrary.save(player.f_8924_, msg.json);
        if (problems.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.ruleset.saved"), false);
        } else {
            // Only the first five problems are joined with "; ", so eight problems show five and
            // two show two.
            player.m_5661_(Component.m_237110_("message.architectblueprints.ruleset.invalid",
                    String.join("; ", problems.subList(0, Math.min(5, problems.size())))), false);
        }
    }

    static byte[] compress(String json) {
        var out = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block writes the final deflate data before
        // toByteArray reads it.
        try (var deflate = new DeflaterOutputStream(out,
                new Deflater(Deflater.BEST_COMPRESSION))) {
            deflate.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e); // ByteArrayOutputStream cannot throw
        }
        return out.toByteArray();
    }

    /** @return the inflated text, or "" for malformed data */
    static String decompress(byte[] data) {
        try (var in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            // The inflated size is capped against decompression bombs.
            byte[] json = in.readNBytes(262145);
            return new String(json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Malformed deflate data raises a ZipException, which is an IOException, so it ends up
            // here as well.
            return "";
        }
    }
}
