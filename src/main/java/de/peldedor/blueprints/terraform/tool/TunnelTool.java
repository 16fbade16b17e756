package de.peldedor.blueprints.terraform.tool;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Heightfield;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainOperation;
import de.peldedor.blueprints.terraform.ToolContext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Bores a tunnel along the path: the heightfield is held at the path floor where the ground lies
 * not too far above it, the interior (optionally with an arched top) is cleared, the floor and the
 * walls bordering terrain are lined with a structural material, and lamps are hung from the ceiling
 * at regular intervals.
 */
public final class TunnelTool implements TerrainOperation {

  public static final TunnelTool INSTANCE = new TunnelTool();

  @Override
  public int[] bounds(ToolContext ctx) {
    // The margin is half the width plus 3. For width 3 that is 1 + 3 = 4 blocks around the line,
    // which covers the shaped band (2.5) and the lining ring.
    return ToolContext.bounds(ctx.lines(1.0), ctx.p.i("width", 3) / 2 + 3);
  }

  @Override
  public void shape(ToolContext ctx) {
    Heightfield hf = ctx.hf;
    int height = ctx.p.i("height", 4);
    // For width 3 this gives hw = 1.5 + 1.0 = 2.5. That is one block wider on each side than the
    // carved interior, so the walls sit on level ground.
    double hw = ctx.p.i("width", 3) / 2.0 + 1.0; // a little extra width: clean walls
    for (List<PathNetwork.Sample> line : ctx.lines(0.5)) {
      for (PathNetwork.Sample q : line) {
        int floor = (int) Math.floor(q.y() + 1e-9);
        // only where there is ground, and only where it lies no higher than just above the tunnel
        int g = hf.orig((int) Math.floor(q.x()), (int) Math.floor(q.z()));
        // Samples with no original ground (MIN_VALUE) are skipped. So is ground more than height +
        // 1 above the floor. With floor 64 and height 4, ground up to 69 is flattened and 70 is
        // left alone.
        if (g == Integer.MIN_VALUE || g > floor + height + 1) continue;
        for (double u = -hw; u <= hw; u += 0.5) {
          // (tz, -tx) is the path tangent turned a quarter turn in the x/z plane. Stepping u by
          // 0.5 keeps diagonal paths from skipping cells.
          int x = (int) Math.floor(q.x() + q.tz() * u);
          int z = (int) Math.floor(q.z() - q.tx() * u);
          hf.set(x, z, floor, 1.0);
        }
      }
    }
  }

  /**
   * The air volume this tool opens — the very set {@code decorate} carves.
   */
  public static Set<BlockPos> interior(ToolContext ctx) {
    int width = ctx.p.i("width", 3);
    int height = ctx.p.i("height", 4);
    boolean arch = ctx.p.b("arch", true);
    double hw = width / 2.0;
    // For width 3 and height 4: hw = 1.5 and rise = min(1.5, 2) = 1.5. Only layers with v > 2.5,
    // that is v = 3 and 4, are tested against the arch.
    double rise = arch ? Math.min(hw, Math.max(1, height - 2)) : 0.0; // vault rise of the sides
    // The set merges cells hit by overlapping samples and keeps path order for the writes in
    // decorate.
    Set<BlockPos> inside = new LinkedHashSet<>();
    for (List<PathNetwork.Sample> line : ctx.lines(0.25)) {
      for (PathNetwork.Sample q : line) {
        int floor = (int) Math.floor(q.y() + 1e-9);
        // u runs over cell centres inside the width, at -1.25 to 1.25 in 11 steps for width 3. The
        // 1e-9 keeps rounding in the summed steps from dropping the last one.
        for (double u = -hw + 0.25; u <= hw - 0.25 + 1e-9; u += 0.25) {
          int x = (int) Math.floor(q.x() + q.tz() * u);
          int z = (int) Math.floor(q.z() - q.tx() * u);
          for (int v = 1; v <= height; v++) { // v=0 is the floor, untouched
            if (rise > 0 && v > height - rise) {
              // b is measured from the middle of layer v (v - 0.5). Example: v = 4, u = 1.25 gives
              // a = 0.83 and b = 0.67, so a² + b² = 1.14 > 1 and the corner cell stays solid.
              double a = Math.abs(u) / hw, b = (v - 0.5 - (height - rise)) / rise;
              if (a * a + b * b > 1) continue;
            }
            inside.add(new BlockPos(x, floor + v, z));
          }
        }
      }
    }
    return inside;
  }

  @Override
  public void decorate(ToolContext ctx) {
    Heightfield hf = ctx.hf;
    BlockState lining = ctx.p.mat("lining", Blocks.f_50222_.m_49966_());
    BlockState floor = ctx.p.mat("floor", Blocks.f_50387_.m_49966_());
    Set<BlockPos> inside = interior(ctx);
    // Clear everything planned as solid inside the tunnel.
    BlockState air = Blocks.f_50016_.m_49966_();
    // Clearing happens before lining. The lining pass only writes cells outside the set, so it
    // never refills the interior.
    for (BlockPos p : inside) {
      BlockState cur = ctx.out.planned(p);
      if (!cur.m_60795_()) ctx.out.put(p, air, TerrainChange.Kind.REMOVE, TerrainChange.Zone.CORE);
    }
    for (BlockPos p : inside) {
      for (Direction d : Direction.values()) {
        BlockPos n = p.m_121945_(d);
        if (inside.contains(n)) continue;
        BlockState orig = ctx.sampler.state(n);
        int surface = hf.surface(n.m_123341_(), n.m_123343_());
        boolean underground = surface != Integer.MIN_VALUE && n.m_123342_() <= surface;
        // A cell below the interior always gets the floor material, even under open sky. Side and
        // top cells get lining unless they are air above the surface.
        if (d == Direction.DOWN) ctx.out.put(n, floor, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
        else if (orig.m_60795_() && !underground) {
          // open-sky air beside the corridor stays open
        } else ctx.out.put(n, lining, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
      }
    }
    // Lamps hang from the ceiling at regular intervals along the path.
    if (ctx.p.b("lights", true)) {
      int interval = ctx.p.i("lightInterval", 8);
      BlockState lamp = ctx.p.mat("lamp", Blocks.f_50681_.m_49966_());
      // The property is set only on states that have it; any other configured lamp is placed as
      // given.
      if (lamp.m_61138_(BlockStateProperties.f_61435_))
        lamp = lamp.m_61124_(BlockStateProperties.f_61435_, true);
      for (List<PathNetwork.Sample> line : ctx.lines(1.0)) {
        for (PathNetwork.Sample q : line) {
          // offset by half an interval from the start of the line
          if (q.s() < interval / 2.0
              || Math.floorMod((int) Math.round(q.s() - interval / 2.0), interval) != 0) continue;
          int bx = (int) Math.floor(q.x());
          int bz = (int) Math.floor(q.z());
          int base = (int) Math.floor(q.y() + 1e-9);
          // climb to the topmost interior block above the path; the lamp needs a solid ceiling
          int lampY = base + 1;
          while (inside.contains(new BlockPos(bx, lampY + 1, bz))) lampY++;
          BlockPos ceiling = new BlockPos(bx, lampY + 1, bz);
          if (!inside.contains(new BlockPos(bx, lampY, bz))
              || ctx.out.planned(ceiling).m_60795_() || lampY <= base + 2) continue;
          ctx.out.put(new BlockPos(bx, lampY, bz), lamp, TerrainChange.Kind.LIGHT, TerrainChange.Zone.CORE);
        }
      }
    }
  }
}
