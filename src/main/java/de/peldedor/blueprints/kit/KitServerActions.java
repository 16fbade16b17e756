/*
 * Carries out one kit request from a player and answers it through KitNetwork.reply with the
 * request id, a success flag, a message and an answer tag. Every action except CANCEL is refused
 * while the kit feature is off. Before dispatch, the client's assembly, and its options when sent,
 * are rebuilt from the request tag. Each action then reads its own keys, and absent keys fall back
 * to the tag's defaults or explicit ones. STATUS sends no reply, only a status update. BUILD and
 * UNDO follow their reply with a status update, and CAPTURE replies only when the kit id is
 * unknown.
 */
package de.peldedor.blueprints.kit;

import java.io.IOException;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Server-side kit protocol handling: executes requests and answers with results. */
final class KitServerActions {
    /**
     * Holds static handlers only.
     */
    private KitServerActions() {
    }

    /**
     * Run one kit request and send the correlated answer.
     */
    static void handle(ServerPlayer player, int requestId, KitNetwork.Action action, CompoundTag d) {
        ServerLevel level = player.m_284548_();
        CompoundTag answer = new CompoundTag();
        // CANCEL still goes through while the feature is off; the reply for other actions carries
        // an empty answer tag.
        if (!KitConfig.ENABLED.get() && action != KitNetwork.Action.CANCEL) {
            KitNetwork.reply(player, requestId, action, false,
                    Component.m_237115_("message.architectblueprints.kit.disabled"), answer);
            return;
        }
        // The assembly is loaded for every action, even those that ignore it; an absent "Assembly"
        // key reads as an empty compound.
        KitAssembly assembly = KitAssembly.load(d.m_128469_("Assembly"));
        // The request's options replace the assembly's options only when sent.
        if (d.m_128441_("Options")) assembly.setOptions(KitOptions.load(d.m_128469_("Options")));
        switch (action) {
            case ATTACH -> {
                PieceRef ref = PieceRef.load(d.m_128469_("Ref"));
                // A reported problem ends the request before any attach is tried.
                Component bad = KitService.refProblem(ref);
                if (bad != null) {
                    KitNetwork.reply(player, requestId, action, false, bad, answer);
                    return;
                }
                // Absent Parent and Choice read as 0 and absent Snap as false; ChildConn is passed
                // as null when not sent.
                KitService.Attach attach = KitService.attach(level, assembly, d.m_128451_("Parent"),
                        d.m_128461_("ParentConn"), ref,
                        d.m_128441_("ChildConn") ? d.m_128461_("ChildConn") : null,
                        d.m_128451_("Choice"), d.m_128471_("Snap"));
                // Choices and conflicts are returned even when nothing fits.
                answer.m_128405_("Choices", attach.choices());
                answer.m_128365_("Conflicts", attach.conflicts().save());
                if (attach.piece() != null) answer.m_128365_("Piece", attach.piece().save());
                boolean ok = attach.piece() != null;
                // The updated assembly is sent back only on a commit request, and ok turns false
                // when the commit yields nothing.
                if (ok && d.m_128471_("Commit")) {
                    KitAssembly.Placed added = KitService.commit(assembly, attach);
                    ok = added != null;
                    if (added != null) answer.m_128405_("Added", added.id());
                    answer.m_128365_("Assembly", assembly.save());
                }
                // no_fit means no piece was found; conflict means a piece was found but the commit
                // returned null.
                KitNetwork.reply(player, requestId, action, ok, ok ? Component.m_237119_()
                        : Component.m_237115_(attach.piece() == null
                        ? "message.architectblueprints.kit.no_fit"
                        : "message.architectblueprints.kit.conflict"), answer);
            }
            case VALIDATE -> {
                // Parent becomes -1 when absent.
                KitService.Conflicts c = KitService.validate(level, assembly,
                        PieceRef.load(d.m_128469_("Ref")), KitTransform.load(d.m_128469_("T")),
                        d.m_128441_("Parent") ? d.m_128451_("Parent") : -1, null);
                answer.m_128365_("Conflicts", c.save());
                // Success means the placement has no conflicts.
                KitNetwork.reply(player, requestId, action, !c.any(), Component.m_237119_(), answer);
            }
            case GROW -> {
                Component bad = KitService.problem(player, assembly);
                if (bad != null) {
                    KitNetwork.reply(player, requestId, action, false, bad, answer);
                    return;
                }
                // Piece and Conn are null when absent, Depth defaults to 3 and an absent Seed
                // reads as 0.
                KitGrower.Result results = KitService.grow(level, assembly,
                        d.m_128441_("Piece") ? d.m_128451_("Piece") : null,
                        d.m_128441_("Conn") ? d.m_128461_("Conn") : null,
                        d.m_128441_("Depth") ? d.m_128451_("Depth") : 3,
                        d.m_128454_("Seed"));
                // The grown assembly is taken from the result, not from the loaded one.
                answer.m_128365_("Assembly", results.assembly().save());
                answer.m_128385_("Added", results.added().stream().mapToInt(Integer::intValue).toArray());
                KitNetwork.reply(player, requestId, action, true, Component.m_237119_(), answer);
            }
            case BUILD -> {
                // Success only reflects a non-null build result; the message is always empty.
                boolean ok = KitService.build(player, assembly) != null;
                KitNetwork.reply(player, requestId, action, ok, Component.m_237119_(), answer);
                // send the updated status to the client
                KitNetwork.sendStatus(player.f_8924_, player.m_20148_());
            }
            case CANCEL ->
                    KitNetwork.reply(player, requestId, action, KitService.cancel(player), Component.m_237119_(), answer);
            case UNDO -> {
                boolean ok = KitService.undo(player) != null;
                KitNetwork.reply(player, requestId, action, ok, Component.m_237119_(), answer);
                KitNetwork.sendStatus(player.f_8924_, player.m_20148_());
            }
            case SAVE_BLUEPRINT -> {
                Component bad = KitService.problem(player, assembly);
                if (bad != null) {
                    KitNetwork.reply(player, requestId, action, false, bad, answer);
                    return;
                }
                try {
                    String id = KitService.saveBlueprint(player, assembly, d.m_128461_("Name"));
                    answer.m_128359_("Id", id);
                    KitNetwork.reply(player, requestId, action, true,
                            Component.m_237110_("message.architectblueprints.kit.saved_blueprint", id), answer);
                } catch (IOException | RuntimeException ex) {
                    KitNetwork.reply(player, requestId, action, false,
                            Component.m_237110_("message.architectblueprints.save_failed", ex.getMessage()), answer);
                }
            }
            case SAVE_KIT -> {
                // Saving needs permission level 2 or a passing server check on the player's
                // profile.
                if (!player.m_20310_(2) && !player.f_8924_.m_7779_(player.m_36316_())) {
                    KitNetwork.reply(player, requestId, action, false,
                            Component.m_237115_("message.architectblueprints.kit.no_permission"), answer);
                    return;
                }
                // The answer is successful only when the saved JSON produced no problems; the list
                // is sent back either way.
                List<String> problems = KitLibrary.saveUserKit(player.f_8924_, d.m_128461_("Json"));
                answer.m_128365_("Problems", KitNetwork.strings(problems));
                KitNetwork.reply(player, requestId, action, problems.isEmpty(), Component.m_237119_(), answer);
            }
            case SNAP -> {
                PieceRef ref = PieceRef.load(d.m_128469_("Ref"));
                var v = KitLibrary.get().index().variant(ref);
                KitTransform t = KitTransform.load(d.m_128469_("T"));
                // An explicit Mode wins, then the variant's ground setting, then "none"; "none" is
                // then turned into "surface", e.g. no Mode and a variant whose ground is "none"
                // give "surface".
                String mode = d.m_128441_("Mode") ? d.m_128461_("Mode")
                        : (v == null ? "none" : v.ground());
                if (mode.equals("none")) mode = "surface";
                // For an unknown variant the Y is the transform origin's and the reply reports
                // failure.
                int y = v == null ? t.origin().m_123342_()
                        : KitPlacer.groundY(level, de.peldedor.blueprints.job.WorldJobs.available(level),
                        v.size(), t, mode, assembly.options().seed());
                answer.m_128405_("Y", y);
                KitNetwork.reply(player, requestId, action, v != null, Component.m_237119_(), answer);
            }
            case STATUS ->
                    KitNetwork.sendStatus(player.f_8924_, player.m_20148_());
            case CAPTURE -> {
                String structureId = d.m_128461_("Kit");
                // When the capture request is accepted, or refused for a kit that exists, this
                // method sends no reply; only an unknown kit id gets an unknown_piece failure.
                if (!KitLibrary.get().requestCapture(structureId, player, requestId)) {
                    KitIndex.Kit kit = KitLibrary.get().index().kit(structureId);
                    if (kit == null) {
                        KitNetwork.reply(player, requestId, action, false,
                                Component.m_237110_("message.architectblueprints.kit.unknown_piece", structureId), answer);
                    }
                }
            }
        }
    }
}
