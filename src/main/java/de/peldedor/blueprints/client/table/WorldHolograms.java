/*
 * Each level-render pass finds the first blueprint held or carried and, if its table state has the
 * hologram on, asks four LiveMesh slots to rebuild the path, fence, terraform and structure
 * ghosts. It then draws whichever meshes are ready, translucent and relative to the camera.
 * Rebuild keys join the saved input, the dimension and a REFRESH_TICKS epoch, so any change to the
 * design, dimension or time window produces a new key. Every builder keeps only the blocks whose
 * world state differs from the desired one. Without such a blueprint, all four slots are cleared.
 */
package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.vertex.PoseStack;

import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.kit.KitClient;
import de.peldedor.blueprints.path.PathGenerator;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.table.TableState;
import de.peldedor.blueprints.terraform.TerraformClientState;
import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.TerraformTools;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/** Renders the active blueprint's previews (paths, fences, terrain, structures) as ghosts into
 *  the world while a blueprint with the hologram enabled is carried; only blocks not yet
 *  standing in the world are shown. */
public final class WorldHolograms {
    private static final float ALPHA = 0.5f;
    /**
     * Example: a level time of 12 345 gives epoch 123, which changes at 12 400.
     */
    private static final long REFRESH_TICKS = 100;

    private static final LiveMesh PATHS = new LiveMesh();
    private static final LiveMesh FENCES = new LiveMesh();
    private static final LiveMesh TERRAIN = new LiveMesh();
    private static final LiveMesh STRUCTURES = new LiveMesh();
    /**
     * Input saved when structure blocks were last available, without the epoch. A null block list
     * clears the ghost only when the input has changed since then.
     */
    private static @Nullable String structureInput;

    private WorldHolograms() {}

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns without clearing, so the existing ghosts are kept.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        ItemStack stack = blueprint(mc.f_91074_);
        TableState table = stack == null ? null : TableState.of(stack);
        if (stack == null || !table.hologram) {
            clear();
            return;
        }
        // Runs before drawing, so meshes finished by this frame's ticks can be drawn now.
        update(mc.f_91073_, stack);

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Moves the origin to the camera, so meshes can be drawn in world block coordinates.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // Only ghosts within 256 blocks horizontally of the camera are drawn.
        for (LiveMesh live : new LiveMesh[] {PATHS, FENCES, TERRAIN, STRUCTURES}) {
            BlockMesh mesh = live.mesh();
            if (mesh != null && near(mesh, cam)) mesh.drawGhost(pose, ALPHA);
        }
        pose.m_85849_();
    }

    /**
     * Horizontal distance from the camera to the mesh's x/z bounds, ignoring height. The minus 1
     * lets a block at maxX reach maxX+1. Example: minX 0, maxX 9 and camera x 20 give dx = 10, and
     * a camera inside the bounds gives 0.
     */
    private static boolean near(BlockMesh mesh, Vec3 cam) {
        double dx = Math.max(0, Math.max(mesh.minX - cam.f_82479_, cam.f_82479_ - mesh.maxX - 1));
        double dz = Math.max(0, Math.max(mesh.minZ - cam.f_82481_, cam.f_82481_ - mesh.maxZ - 1));
        return dx * dx + dz * dz < 256d * 256d;
    }

    /** Requests preview rebuilds off-thread; the keys carry a time epoch so they refresh every
     *  REFRESH_TICKS ticks. */
    private static void update(ClientLevel level, ItemStack stack) {
        // Pending mesh work is advanced before new requests are made on every frame.
        BlockMesh.tick();
        for (LiveMesh live : new LiveMesh[] {PATHS, FENCES, TERRAIN, STRUCTURES}) live.tick();
        long epoch = level.m_46467_() / REFRESH_TICKS;
        String dim = level.m_46472_().m_135782_().toString();

        PathNetwork path = PathNetwork.ofKind(stack, PathNetwork.Kind.PATH);
        request(PATHS, path, dim, epoch, level);
        PathNetwork fence = PathNetwork.ofKind(stack, PathNetwork.Kind.FENCE);
        request(FENCES, fence, dim, epoch, level);

        TerraformOp op = TerraformEditor.sessionOp(kind -> PathNetwork.ofKind(stack, kind));
        if (op == null || TerraformClientState.running()) {
            TERRAIN.clear();
        } else {
            Object status = TerraformClientState.status;
            // The identity hash of the status object is part of the key, so a new status object
            // changes the key even when the operation is the same.
            TERRAIN.request(op.save() + "|" + dim + "|" + epoch + "|" + System.identityHashCode(status),
                    false, 500, () -> TerraformEditor.ghostOf(
                            TerraformTools.preview(op, level).changes()));
        }

        // Structures are cleared when there is no assembly, while a kit is running, or once the
        // assembly is already built.
        if (StructureEditor.assembly == null || KitClient.status().running()
                || KitClient.built(StructureEditor.assembly)) {
            STRUCTURES.clear();
            structureInput = null;
            return;
        }
        String input = StructureEditor.assembly.save() + "|" + StructureEditor.options.save()
                + "|" + dim;
        // Only blocks that are not already standing in the world.
        List<BlockMesh.Entry> blocks = StructureEditor.assemblyBlocks();
        if (blocks != null) {
            structureInput = input;
            STRUCTURES.request(input + "|" + epoch, false, 300,
                    () -> missing(level, blocks));
        } else if (!input.equals(structureInput)) {
            // No blocks yet and the input changed: the shown ghost is stale.
            STRUCTURES.clear();
            structureInput = null;
        }
    }

    /** Compact mesh state for test reports: which ghost exists with how many blocks. */
    public static String uiTestInfo() {
        StringBuilder out = new StringBuilder();
        String[] names = {"paths", "fences", "terrain", "structures"};
        LiveMesh[] meshes = {PATHS, FENCES, TERRAIN, STRUCTURES};
        for (int i = 0; i < meshes.length; i++) {
            BlockMesh m = meshes[i].mesh();
            out.append(i == 0 ? "" : ", ").append(names[i])
                    .append('=').append(m == null ? 0 : m.blocks);
        }
        return out.toString();
    }

    /** Clears all ghosts and the remembered structure input. */
    public static void reset() {
        clear();
        structureInput = null;
    }

    private static void request(LiveMesh live, @Nullable PathNetwork network, String dim,
                                long epoch, ClientLevel level) {
        // Networks without edges, or not yet generated in PathEditor, show no ghost.
        if (network == null || network.edges.isEmpty() || !PathEditor.generated(network)) {
            live.clear();
            return;
        }
        // The key and the background job both use this snapshot instead of the network held by the
        // stack.
        PathNetwork snapshot = network.copy();
        live.request(snapshot.save() + "|" + dim + "|" + epoch, false, 300,
                () -> missing(level, PreviewBlocks.path(
                        PathGenerator.generate(snapshot, level))));
    }

    /** The subset of blocks desired in the preview that are not yet standing in the world. */
    private static List<BlockMesh.Entry> missing(ClientLevel level,
                                                 List<BlockMesh.Entry> blocks) {
        List<BlockMesh.Entry> out = new ArrayList<>(blocks.size());
        for (BlockMesh.Entry e : blocks)
            if (level.m_8055_(e.pos()) != e.state()) out.add(e);
        return out;
    }

    private static void clear() {
        PATHS.clear();
        FENCES.clear();
        TERRAIN.clear();
        STRUCTURES.clear();
    }

    /**
     * The main hand is checked first, then the offhand, then each inventory slot in order; the
     * first blueprint found wins.
     */
    private static @Nullable ItemStack blueprint(Player player) {
        for (ItemStack stack : new ItemStack[] {player.m_21205_(), player.m_21206_()}) {
            if (stack.m_41720_() instanceof BlueprintItem) return stack;
        }
        for (int i = 0; i < Inventory.m_36059_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof BlueprintItem) return stack;
        }
        return null;
    }
}
