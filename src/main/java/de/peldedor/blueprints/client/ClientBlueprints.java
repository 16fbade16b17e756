package de.peldedor.blueprints.client;

import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.network.BlueprintDataMessage;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.RequestBlueprintMessage;
import de.peldedor.blueprints.network.TableActionMessage;
import de.peldedor.blueprints.table.TableState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * client state of the blueprint pages: the page list and the previews fetched for it. a preview is
 * requested once when its page is first shown and cached until the next list arrives
 */
public final class ClientBlueprints {

    public record PreviewBlock(BlockPos pos, BlockState state) {}

    public record PreviewData(Vec3i size, List<PreviewBlock> blocks) {}

    private static List<Blueprint.Info> pages = List.of();
    private static final Map<String, PreviewData> DATA = new HashMap<>();
    private static final Set<String> REQUESTED = new HashSet<>();

    static int selected;
    static int quarterTurns;

    /** the world position the preview is pinned at, null while it follows the aim */
    @Nullable
    static BlockPos pinned;

    /** the next list follows the newest page instead of the current selection */
    private static boolean selectNewPage;

    /** arm the follow-newest selection before requesting a fresh list */
    public static void expectNewPage() {
        selectNewPage = true;
    }

    private ClientBlueprints() {}

    /** a fresh page list resets the preview caches */
    public static void setList(List<Blueprint.Info> infos) {
        // The selection is read before the list is swapped, so it can still be found by id in the
        // new list.
        Blueprint.Info current = selectedInfo();
        Set<String> previousIds = new HashSet<>();
        pages.forEach(info -> previousIds.add(info.id()));
        pages = List.copyOf(infos);
        DATA.clear();
        REQUESTED.clear();
        // the list may have shrunk, so never past the first tool page
        selected = Math.min(selected, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            String id = pages.get(i).id();
            // when armed: land on the page that was not in the list before.
            // otherwise keep the selection on the same page
            if (selectNewPage ? !previousIds.contains(id) : current != null && id.equals(current.id())) {
                selected = i;
                break;
            }
        }
        // The follow-newest request is used up by one list, whether or not a new page was found.
        selectNewPage = false;
    }

    public static void setData(BlueprintDataMessage msg) {
        // Each block is packed as four ints x, y, z and the state id. Trailing ints that do not
        // make up a full group are ignored.
        List<PreviewBlock> blocks = new ArrayList<>(msg.packed().length / 4);
        int[] packed = msg.packed();
        for (int i = 0; i + 3 < packed.length; i += 4) {
            blocks.add(new PreviewBlock(
                    new BlockPos(packed[i], packed[i + 1], packed[i + 2]),
                    Block.m_49803_(packed[i + 3])));
        }
        // Data that arrives for an id is stored even if it was never requested or is no longer
        // listed.
        DATA.put(msg.id(), new PreviewData(msg.size(), blocks));
    }

    public static void clear() {
        pages = List.of();
        DATA.clear();
        REQUESTED.clear();
        // The selection and turns are kept, and setList caps the selection when the next list
        // comes in.
        pinned = null;
    }

    /** dev/screenshot hook, negative from the end: -1 is the measure tool, -2 the shape tool */
    public static void devSelectPage(int index) {
        // With 3 pages pageCount is 5, so -1 gives 4 (the measure tool) and -2 gives 3 (the shape
        // page).
        selected = index < 0 ? pageCount() + index : Math.min(index, pageCount() - 1);
    }

    /** blueprint pages first, then a shape page, then the measure tool */
    static int pageCount() {
        return pages.size() + 2;
    }

    /** the shape page, the one before the measure tool */
    static boolean onShapePage() {
        return selected == pages.size();
    }

    /** the measure tool rides in the page row behind the shape page */
    static boolean onMeasurePage() {
        return selected == pages.size() + 1;
    }

    static boolean onToolPage() {
        return selected >= pages.size();
    }

    /** read of the main hand, the caller must hold a blueprint there */
    static TableState heldTable() {
        return TableState.of(Minecraft.m_91087_().f_91074_.m_21205_());
    }

    /** writes the table state into the held item and sends it to the server */
    static void saveHeldTable(TableState state) {
        state.writeTo(Minecraft.m_91087_().f_91074_.m_21205_());
        BlueprintsNetwork.CHANNEL.sendToServer(new TableActionMessage(
                InteractionHand.MAIN_HAND, state.save(),
                TableActionMessage.Action.SAVE, "", BlockPos.f_121853_));
    }

    /** null on the tool page */
    @Nullable
    static Blueprint.Info selectedInfo() {
        return selected < pages.size() ? pages.get(selected) : null;
    }

    /** null while the selected page has no preview yet (or on the tool page); asks for it once */
    @Nullable
    static PreviewData selectedData() {
        Blueprint.Info info = selectedInfo();
        if (info == null) {
            return null;
        }
        PreviewData data = DATA.get(info.id());
        // REQUESTED.add returns false on later calls, so each missing preview is asked for only
        // once until the caches are cleared.
        if (data == null && REQUESTED.add(info.id())) {
            BlueprintsNetwork.CHANNEL.sendToServer(new RequestBlueprintMessage(info.id()));
        }
        return data;
    }

    static void scroll(int direction) {
        selected = Math.floorMod(selected + direction, pageCount());
        // drop any pinned spot
        pinned = null;
        // the new page starts in its standard orientation
        quarterTurns = 0;
    }
}
