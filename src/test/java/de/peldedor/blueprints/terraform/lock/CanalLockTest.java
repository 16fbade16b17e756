/*
 * Builds one canal with a single lock through the terraform job path and caches the lock the
 * registry then holds. It then drives that lock through its client screen as a player would.
 * Right-clicking a controller, a terminal or a remote opens LockScreen, and clicking its buttons
 * sends actions that the server carries out over ticks. Checks compare world blocks at the chamber
 * and the upper gate with what LockClientState reports. Both tests call lock() first: the first
 * call builds the canal and later calls return the cached lock.
 */
package de.peldedor.blueprints.terraform.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.lock.LockScreen;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.LockActionMessage;
import de.peldedor.blueprints.network.TerraformActionMessage;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.TerraformInput;
import de.peldedor.blueprints.terraform.TerraformOp;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A canal with a drawn lock registers it; controller, terminal and remote open the lock screen, whose buttons move the water. */
class CanalLockTest {
    /**
     * Lock shared by both tests; null until lock() finds it in the registry. seen() reads its id,
     * so lock() must have run first.
     */
    private static LockRegistry.Lock lock;

    /** Builds the canal (x 50200..50260 at z 100, one lock of lift 4) once, as the table's START does, and returns its lock. */
    private static synchronized LockRegistry.Lock lock() {
        if (lock != null) return lock;
        Main.Session s = TestSession.get();
        // Stands the player beside the canal's midpoint at x 50230, looking at the line.
        TestSession.look(new Vec3(50230.5, 64, 88.5), new BlockPos(50230, 63, 100));
        PathNetwork canal = new PathNetwork();
        canal.kind = PathNetwork.Kind.CANAL;
        // Two nodes 60 blocks apart along x, joined by one edge; their ids tie the lock plan to
        // that edge.
        int from = canal.addNode(new BlockPos(50200, 63, 100), false).id();
        int to = canal.addNodeConnected(from, new BlockPos(50260, 63, 100), false).id();
        // CanalLocks.with attaches the lock plan to the canal op before the op is sent as one
        // start message.
        TerraformOp op = CanalLocks.with(new TerraformOp("terrain_canal", Map.of(), Map.of(),
                TerraformInput.network(canal, List.of())), List.of(new LockPlan(from, to, 30, 4, 0)));
        // Creative only while the job is built; finally always sets SURVIVAL, not the mode the
        // player had before.
        s.player().setGameMode(GameType.CREATIVE);
        try {
            BlueprintsNetwork.CHANNEL.sendToServer(TerraformActionMessage.start(List.of(op), "canal-lock-test", false));
            // Up to 600 single ticks, polling the registry after each one for a lock whose
            // controller x lies inside the canal's 50200..50260 span; the loop stops at the first
            // match.
            for (int i = 0; i < 600 && lock == null; i++) {
                s.tick(1);
                lock = LockRegistry.get(s.server()).all().stream()
                        .filter(l -> l.spec.controller().m_123341_() >= 50200 && l.spec.controller().m_123341_() <= 50260)
                        .findFirst().orElse(null);
            }
        } finally {
            s.player().setGameMode(GameType.SURVIVAL);
        }
        // If 600 ticks pass with no lock found, the test fails here.
        assertNotNull(lock, "the finished canal job registers its lock");
        return lock;
    }

    /** Right click with the given item in hand, aiming from {@code feet} at {@code target}; the blueprint goes back after. */
    private static Screen use(ItemStack held, Vec3 feet, BlockPos target) {
        Main.Session s = TestSession.get();
        var inv = s.player().m_150109_();
        // The item in the selected slot is kept, so finally can put it back even when the use
        // throws.
        ItemStack blueprint = inv.m_8020_(inv.selected());
        inv.setItem(inv.selected(), held);
        try {
            TestSession.look(feet, target);
            // One tick after the right click lets the server answer and the screen open before the
            // current screen is read.
            s.client().useInternal();
            s.tick(1);
        } finally {
            inv.setItem(inv.selected(), blueprint);
        }
        return s.client().f_91080_;
    }

    private static AbstractWidget button(Screen screen, String action) {
        // Finds a button by the translation key of its message; orElseThrow fails the test when
        // the screen has no such action.
        return screen.renderables().stream()
                .filter(w -> ((MutableComponent) w.m_6035_()).key().equals("table.architectblueprints.lock.action." + action))
                .findFirst().orElseThrow();
    }

    private static void click(Screen screen, String action, int ticks) {
        AbstractWidget b = button(screen, action);
        // Clicks 5 pixels inside the button's corner with mouse button 0, then runs the given
        // ticks so the server can act and the client state can catch up.
        screen.m_6375_(b.m_252754_() + 5, b.m_252907_() + 5, 0);
        TestSession.get().tick(ticks);
    }

    private static LockInfo seen() {
        // Client view of the cached lock, matched by id; it throws if the client has not received
        // that lock.
        return LockClientState.locks.stream().filter(l -> l.id() == lock.id).findFirst().orElseThrow();
    }

    @Test
    void controllerScreenFillsOpensAndDrainsTheLock() {
        LockRegistry.Lock l = lock();
        Main.Session s = TestSession.get();
        ServerLevel level = s.server().overworld();
        BlockPos ctrl = l.spec.controller();
        assertSame(LockBlocks.CONTROLLER.get(), level.m_8055_(ctrl).m_60734_());
        // The chamber's top water cell when full, and the upper gate's cell at the upper level.
        BlockPos bed = l.spec.chamber().get(0), gate = l.spec.upperGate().get(0);
        // Both cells keep the x and z of the chamber bed and the gate, with y raised to the upper
        // level.
        BlockPos high = new BlockPos(bed.m_123341_(), l.spec.upper(), bed.m_123343_());
        BlockPos gateHigh = new BlockPos(gate.m_123341_(), l.spec.upper(), gate.m_123343_());
        try {
            // Stands 2.5 blocks along negative z from the controller and right-clicks it.
            Screen screen = use(ItemStack.f_41583_, new Vec3(ctrl.m_123341_() + 0.5, ctrl.m_123342_(), ctrl.m_123343_() - 2.5), ctrl);
            assertInstanceOf(LockScreen.class, screen);
            // Before any button the chamber sits at the lower level, with the top cell empty.
            assertEquals(l.spec.lower(), seen().level());
            assertTrue(level.m_8055_(high).m_60795_());

            // Sixty ticks take the fill from the lower to the upper level, and the top cell then
            // holds the asserted block.
            click(screen, "fill", 60);
            assertSame(Blocks.f_49990_, level.m_8055_(high).m_60734_());
            assertEquals(l.spec.upper(), seen().level());
            click(screen, "open_upper", 20);
            assertSame(Blocks.f_49990_, level.m_8055_(gateHigh).m_60734_());
            assertTrue(seen().upperOpen());
            click(screen, "close_upper", 20);
            // Closing puts the spec's own gate state back into the gate cell.
            assertSame(l.spec.gate(), level.m_8055_(gateHigh));
            // Stopped halfway down, NEXT goes on draining.
            click(screen, "drain", 12);
            click(screen, "stop", 1);
            assertTrue(seen().level() > l.spec.lower() && seen().level() < l.spec.upper());
            click(screen, "next", 60);
            assertTrue(level.m_8055_(high).m_60795_());
            assertEquals(l.spec.lower(), seen().level());
            assertEquals("message.architectblueprints.lock.result.ok", LockClientState.lastResult);
        } finally {
            s.client().m_91152_(null);
        }
    }

    @Test
    void terminalAndRemoteRefuseWhatTheLockMayNotDo() throws Exception {
        LockRegistry.Lock l = lock();
        Main.Session s = TestSession.get();
        ServerLevel level = s.server().overworld();
        BlockPos gate = l.spec.upperGate().get(0);
        BlockPos gateHigh = new BlockPos(gate.m_123341_(), l.spec.upper(), gate.m_123343_());
        BlockPos found = null;
        // Scans x 50195..50264, z 90..109 and y 60..71 for a terminal block; the outer loop ends
        // once one is found.
        for (int x = 50195; x < 50265 && found == null; x++) for (int z = 90; z < 110; z++) for (int y = 60; y < 72; y++) {
            if (level.m_8055_(new BlockPos(x, y, z)).m_60713_(LockBlocks.TERMINAL.get())) found = new BlockPos(x, y, z);
        }
        assertNotNull(found, "the canal job placed a terminal");
        BlockPos terminal = found;
        try {
            // Interlock: the upper gate does not open on a low chamber.
            Screen screen = use(ItemStack.f_41583_, new Vec3(terminal.m_123341_() + 0.5, terminal.m_123342_(), terminal.m_123343_() - 2.5), terminal);
            assertInstanceOf(LockScreen.class, screen);
            click(screen, "open_upper", 20);
            assertEquals("message.architectblueprints.lock.interlock_upper", seen().problem());
            // The refused open leaves the gate cell in the spec's gate state.
            assertSame(l.spec.gate(), level.m_8055_(gateHigh));

            // The remote beyond terraform.locks.remoteRange (128) from the lock.
            screen = use(new ItemStack(LockBlocks.REMOTE.get()), new Vec3(50400.5, 64, 100.5), new BlockPos(50400, 120, 101));
            assertInstanceOf(LockScreen.class, screen);
            click(screen, "fill", 20);
            assertEquals("message.architectblueprints.lock.result.out_of_range", LockClientState.lastResult);
            assertEquals(l.spec.lower(), seen().level());

            // Operators only, and the owner made a plain player: the buttons go grey and the server refuses.
            TestSession.withConfig("server", "terraform.locks.permission = \"OPS\"\n", () -> {
                // With no singleplayer owner the player no longer counts as the owner, so the OPS
                // permission applies to them.
                s.server().setSingleplayerOwner(null);
                Screen locked = use(ItemStack.f_41583_, new Vec3(terminal.m_123341_() + 0.5, terminal.m_123342_(), terminal.m_123343_() - 2.5), terminal);
                s.tick(1);
                assertFalse(seen().allowed());
                assertFalse(button(locked, "fill").f_93623_);
                // The message is sent directly, bypassing the grey button, to check that the
                // server refuses the action too.
                BlueprintsNetwork.CHANNEL.sendToServer(new LockActionMessage(l.id, LockAction.FILL, LockControl.Source.TERMINAL, terminal));
                s.tick(1);
                assertEquals("message.architectblueprints.lock.result.denied", LockClientState.lastResult);
            });
        } finally {
            s.client().m_91152_(null);
            // The owner is restored even when an assertion fails, because later tests rely on the
            // player being the owner.
            s.server().setSingleplayerOwner(Main.PLAYER_NAME);
        }
    }
}
