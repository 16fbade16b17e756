package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;

/**
 * A baked, cached mesh of a block grid.
 *
 * <p>Blocks are tessellated once from a synthetic in-memory {@link BlockAndTintGetter} (neighbors
 * resolve, so faces between adjacent blocks are culled) and baked into per-render-type
 * {@link VertexBuffer}s. Drawing is then a handful of buffer draws.
 *
 * <p>Baking is incremental: {@link #bake} queues a job that a small per-tick time budget works
 * through (see {@link #tick}). Each baked mesh owns GPU buffers and <em>must</em> be
 * {@link #close() closed}.
 */
final class BlockMesh implements AutoCloseable {
  /**
   * One baked block; tint is 0xRRGGBB and multiplies the vertex colors, so the default 0xFFFFFF
   * leaves the model's own colors unchanged.
   */
  record Entry(BlockPos pos, BlockState state, int tint) {
    Entry(BlockPos pos, BlockState state) {
      this(pos, state, 0xFFFFFF);
    }
  }

  /**
   * Draw order of the baked layers; any render type outside this array is folded into the first
   * entry when baking.
   */
  private static final RenderType[] LAYERS = {
    RenderType.m_110451_(), RenderType.m_110457_(), RenderType.m_110463_(), RenderType.m_110466_()
  };
  private static final int FULL_BRIGHT = 0xF000F0;
  /**
   * 5,000,000 ns is 5 ms of baking per tick, shared by all queued jobs.
   */
  private static final long BUDGET_NANOS = 5_000_000; // per-tick bake budget

  private final Map<RenderType, VertexBuffer> buffers;
  final int originX;
  /**
   * Vertices are stored relative to this origin so their float coordinates stay small even far
   * from the world origin.
   */
  final int originY; // block-space origin the mesh vertices are relative to
  final int originZ;
  final int minX;
  final int minY;
  /**
   * Inclusive bounds; an empty bake leaves all six at 0.
   */
  final int minZ, maxX, maxY, maxZ; // block-space bounds
  final int blocks; // number of baked entries

  private BlockMesh(
      Map<RenderType, VertexBuffer> buffers,
      int originX,
      int originY,
      int originZ,
      int[] bounds,
      int blocks) {
    this.buffers = buffers;
    this.originX = originX;
    this.originY = originY;
    this.originZ = originZ;
    this.minX = bounds[0];
    this.minY = bounds[1];
    this.minZ = bounds[2];
    this.maxX = bounds[3];
    this.maxY = bounds[4];
    this.maxZ = bounds[5];
    this.blocks = blocks;
  }

  /** Block-space center of the baked blocks. */
  double centerX() {
    // The +1 turns the inclusive max block into its far face, e.g. min 0 and max 3 give a center
    // of 2.0.
    return (minX + maxX + 1) / 2.0;
  }

  double centerY() {
    return (minY + maxY + 1) / 2.0;
  }

  double centerZ() {
    return (minZ + maxZ + 1) / 2.0;
  }

  /** Half-diagonal of the blocks' extent, at least 1. */
  double radius() {
    double dx = maxX - minX + 1;
    double dy = maxY - minY + 1;
    double dz = maxZ - minZ + 1;
    // Example: a single block gives sqrt(3)/2, about 0.87, which is raised to 1.
    return Math.max(1.0, Math.sqrt(dx * dx + dy * dy + dz * dz) / 2.0);
  }

  /**
   * Draw every placed block. {@link #originX} is applied here so the mesh stays block-space
   * relative.
   */
  void draw(PoseStack pose) {
    Matrix4f projection = RenderSystem.getProjectionMatrix();
    // Reset fog and enable the light layer before drawing.
    FogRenderer.m_109017_();
    Minecraft.m_91087_()
        .f_91063_
        .m_109154_()
        .m_109896_();
    // The origin translation is pushed and popped here, so the caller's pose comes back unchanged.
    pose.m_85836_();
    pose.m_252880_(originX, originY, originZ);
    // The full modelview rides along the draw: the world view transform times the pose.
    Matrix4f modelView =
        new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
    pose.m_85849_();
    for (RenderType layer : LAYERS) {
      VertexBuffer buffer = buffers.get(layer);
      if (buffer == null) continue;
      layer.m_110185_();
      ShaderInstance shader = RenderSystem.getShader();
      // Baked vertices are already in origin-relative mesh space, so the chunk offset uniform is
      // zeroed for these draws.
      if (shader != null && shader.f_173320_ != null)
        shader.f_173320_.m_5889_(0, 0, 0);
      buffer.m_85921_();
      buffer.m_253207_(modelView, projection, shader);
      // Unbinds after each layer so the next layer's setup state starts from no bound buffer.
      VertexBuffer.m_85931_();
      layer.m_110188_();
    }
    // Turns the light layer back off; it pairs with the call made before the loop.
    Minecraft.m_91087_()
        .f_91063_
        .m_109154_()
        .m_109891_();
  }

  /**
   * Re-draw the mesh as a translucent "ghost" overlay. {@code alpha} is the ghost opacity in
   * {@code [0, 1]}.
   */
  void drawGhost(PoseStack pose, float alpha) {
    Matrix4f projection = RenderSystem.getProjectionMatrix();
    pose.m_85836_();
    pose.m_252880_(originX, originY, originZ);
    Matrix4f modelView =
        new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
    pose.m_85849_();
    Minecraft.m_91087_()
        .f_91063_
        .m_109154_()
        .m_109896_();
    // Every layer is drawn under this one render state, so cutout and solid geometry also pick up
    // the ghost alpha.
    RenderType ghost = RenderType.m_110466_();
    ghost.m_110185_();
    RenderSystem.enablePolygonOffset();
    // A negative offset pulls the ghost toward the camera so it wins depth ties with the world
    // geometry it overlaps.
    RenderSystem.polygonOffset(-1f, -10f);
    RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
    ShaderInstance shader = RenderSystem.getShader();
    if (shader != null && shader.f_173320_ != null) shader.f_173320_.m_5889_(0, 0, 0);
    // Draw every baked layer under the ghost render state.
    for (RenderType layer : LAYERS) {
      VertexBuffer buffer = buffers.get(layer);
      if (buffer == null) continue;
      buffer.m_85921_();
      buffer.m_253207_(modelView, projection, shader);
    }
    VertexBuffer.m_85931_();
    // Shader color, polygon offset and render state are global, so each is reset in reverse order
    // of setup before returning.
    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    RenderSystem.polygonOffset(0f, 0f);
    RenderSystem.disablePolygonOffset();
    ghost.m_110188_();
    Minecraft.m_91087_()
        .f_91063_
        .m_109154_()
        .m_109891_();
  }

  @Override
  public void close() {
    // Releases the GPU buffers; the buffer map is cleared afterwards so a second close has nothing
    // left to free.
    buffers.values().forEach(VertexBuffer::close);
    buffers.clear();
  }

  // ---- incremental baking ----------------------------------------------

  /** A bake in progress; {@link #cancel} drops it without delivering a mesh. */
  static final class Baking {
    private final List<Entry> entries;
    private final Consumer<BlockMesh> done;
    /**
     * Volatile so a cancel made on another thread is seen on the next tick.
     */
    private volatile boolean cancelled;
    private int next;
    private VirtualBlocks level;
    private final Map<RenderType, BufferBuilder> begun = new IdentityHashMap<>();
    /**
     * Starts as min=MAX and max=MIN so the first entry seen sets every bound.
     */
    private final int[] bounds = {
      Integer.MAX_VALUE,
      Integer.MAX_VALUE,
      Integer.MAX_VALUE,
      Integer.MIN_VALUE,
      Integer.MIN_VALUE,
      Integer.MIN_VALUE
    };
    private int originX, originY, originZ;

    private Baking(List<Entry> entries, Consumer<BlockMesh> done) {
      this.entries = entries;
      this.done = done;
    }

    void cancel() {
      cancelled = true;
    }

    boolean cancelled() {
      return cancelled;
    }
  }

  /**
   * Bakes run one at a time in queue order; only the current job holds begun builders.
   */
  private static final Deque<Baking> QUEUE = new ArrayDeque<>();
  // Builders are pooled per layer and reused across bakes.
  private static final Map<RenderType, BufferBuilder> BUILDERS = new HashMap<>();
  private static @Nullable Baking current;

  /** Queue an incremental bake; {@code done} receives the mesh once the budget-ticks finish. */
  static Baking bake(List<Entry> entries, Consumer<BlockMesh> done) {
    Baking baking = new Baking(entries, done);
    QUEUE.add(baking);
    return baking;
  }

  /** Advance queued bakes within this tick's time budget. */
  static void tick() {
    long deadline = System.nanoTime() + BUDGET_NANOS;
    BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
    RandomSource random = RandomSource.m_216327_();
    PoseStack pose = new PoseStack();
    // A job that finishes early lets the next queued job start within the same tick.
    while (System.nanoTime() < deadline) {
      if (current == null) {
        current = QUEUE.poll();
        if (current == null) return;
        start(current);
      }
      Baking job = current;
      // A cancelled job still goes through finish so its begun builders are ended and released for
      // reuse.
      if (job.cancelled) {
        finish(job, false);
        current = null;
        continue;
      }
      int processed = 0;
      while (job.next < job.entries.size()) {
        tessellate(job, job.entries.get(job.next++), dispatcher, random, pose);
        // Check the clock only every 64 entries.
        if ((++processed & 63) == 0 && System.nanoTime() >= deadline) break;
      }
      if (job.next >= job.entries.size()) {
        finish(job, true);
        current = null;
      }
    }
  }

  private static void start(Baking job) {
    // Keys are packed BlockPos longs; the capacity of twice the entry count avoids rehashing
    // during the fill.
    Map<Long, BlockState> blocks = new HashMap<>(job.entries.size() * 2);
    if (!job.entries.isEmpty()) {
      // Mesh coordinates are relative to the first placed block.
      BlockPos first = job.entries.get(0).pos();
      job.originX = first.m_123341_();
      job.originY = first.m_123342_();
      job.originZ = first.m_123343_();
    }
    for (Entry e : job.entries) {
      // A duplicate position keeps the later state for neighbour lookups, but both entries are
      // still tessellated.
      blocks.put(e.pos().m_121878_(), e.state());
      BlockPos p = e.pos();
      job.bounds[0] = Math.min(job.bounds[0], p.m_123341_());
      job.bounds[1] = Math.min(job.bounds[1], p.m_123342_());
      job.bounds[2] = Math.min(job.bounds[2], p.m_123343_());
      job.bounds[3] = Math.max(job.bounds[3], p.m_123341_());
      job.bounds[4] = Math.max(job.bounds[4], p.m_123342_());
      job.bounds[5] = Math.max(job.bounds[5], p.m_123343_());
    }
    if (job.entries.isEmpty()) java.util.Arrays.fill(job.bounds, 0);
    job.level = new VirtualBlocks(blocks);
  }

  private static void tessellate(
      Baking job,
      Entry e,
      BlockRenderDispatcher dispatcher,
      RandomSource random,
      PoseStack pose) {
    BlockState state = e.state();
    BlockPos pos = e.pos();
    // A block that fails to render is skipped; the bake goes on.
    try {
      if (state.m_60799_() == RenderShape.MODEL) {
        BakedModel model = dispatcher.m_110910_(state);
        ModelData data = model.getModelData(job.level, pos, state, ModelData.EMPTY);
        // Seeding from the position keeps random model variants stable between rebakes.
        random.m_188584_(state.m_60726_(pos));
        for (RenderType layer : model.getRenderTypes(state, random, data)) {
          pose.m_85836_();
          pose.m_252880_(
              pos.m_123341_() - job.originX, pos.m_123342_() - job.originY, pos.m_123343_() - job.originZ);
          // Passes true for face culling, so faces against neighbouring virtual blocks are
          // dropped.
          try {
            dispatcher.renderBatched(
                state, pos, job.level, pose, new Tinted(builder(job, layer), e.tint()), true, random, data, layer);
          } finally {
            pose.m_85849_();
          }
        }
      }
      // Fluids tessellate relative to their section origin, so the section is shifted into
      // mesh space here.
      FluidState fluid = state.m_60819_();
      if (!fluid.m_76178_()) {
        RenderType layer = ItemBlockRenderTypes.m_109287_(fluid);
        dispatcher.m_234363_(
            pos,
            job.level,
            new Offset(
                new Tinted(builder(job, layer), e.tint()),
                (pos.m_123341_() & ~15) - job.originX,
                (pos.m_123342_() & ~15) - job.originY,
                (pos.m_123343_() & ~15) - job.originZ),
            state,
            fluid);
      }
    } catch (RuntimeException ignored) {
      // Skip this piece.
    }
  }

  private static BufferBuilder builder(Baking job, RenderType layer) {
    // Builders are selected by RenderType identity; unknown layers fall back to the first layer.
    RenderType key = LAYERS[0];
    // Matches by identity, not equals.
    for (RenderType known : LAYERS) if (known == layer) key = known;
    return job.begun.computeIfAbsent(
        key,
        k -> {
          // Each pooled builder starts with 0x10000 (65,536) bytes.
          BufferBuilder b = BUILDERS.computeIfAbsent(k, t -> new BufferBuilder(0x10000));
          // Begun once per layer per job; computeIfAbsent keeps a second begin from happening
          // while the layer is still open.
          b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
          return b;
        });
  }

  private static void finish(Baking job, boolean upload) {
    Map<RenderType, VertexBuffer> buffers = new HashMap<>();
    for (var e : job.begun.entrySet()) {
      // Null when a layer was begun but received no vertices; that layer then gets no GPU buffer.
      var rendered = e.getValue().m_231168_();
      if (rendered == null) continue;
      if (upload && !job.cancelled) {
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(rendered);
        VertexBuffer.m_85931_();
        buffers.put(e.getKey(), buffer);
      } else {
        // A result that is not uploaded is released so the pooled builder's memory can be reused.
        rendered.m_231200_();
      }
    }
    job.begun.clear(); // drained either way
    if (upload && !job.cancelled) {
      // The mesh takes ownership of the new buffers; the consumer is responsible for closing it.
      job.done.accept(new BlockMesh(buffers, job.originX, job.originY, job.originZ, job.bounds, job.entries.size()));
    }
    // Drops the virtual level so the block map can be freed.
    job.level = null;
  }

  // ---- virtual world ---------------------------------------------------

  /** Enough of a level to make models render: states, full light, fixed face shading, biome tinting. */
  private static final class VirtualBlocks implements BlockAndTintGetter {
    private final Map<Long, BlockState> blocks;
    private final @Nullable Biome biome;

    VirtualBlocks(Map<Long, BlockState> blocks) {
      this.blocks = blocks;
      Minecraft mc = Minecraft.m_91087_();
      // Tinting samples the biome at the player's position when the mesh is built; with no level
      // or player it falls back to a fixed color.
      this.biome =
          mc.f_91073_ != null && mc.f_91074_ != null
              ? mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203334_()
              : null;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
      // Positions outside the mesh read as air, so outer faces are never culled against anything.
      return blocks.getOrDefault(pos.m_121878_(), Blocks.f_50016_.m_49966_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
      return m_8055_(pos).m_60819_();
    }

    @Override
    public @Nullable BlockEntity m_7702_(BlockPos pos) {
      return null; // no block entities
    }

    @Override
    public float m_7717_(Direction direction, boolean shade) {
      // These values are the per-face shading multipliers; unshaded quads stay at 1.
      if (!shade) return 1f;
      return switch (direction) {
        case DOWN -> 0.5f;
        case UP -> 1f;
        case NORTH, SOUTH -> 0.8f;
        case WEST, EAST -> 0.6f;
      };
    }

    @Override
    public LevelLightEngine m_5518_() {
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      // May return null when no level is loaded.
      return level != null ? level.m_5518_() : null;
    }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
      return 15; // everything shows at full brightness
    }

    @Override
    public int m_45524_(BlockPos pos, int darkening) {
      return 15; // full light, no darkening
    }

    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
      // 0x7FB238 is the fallback tint used when there is no biome.
      return biome != null ? resolver.m_130045_(biome, pos.m_123341_(), pos.m_123343_()) : 0x7FB238;
    }

    @Override
    public int m_141928_() {
      // A tall fixed range so a mesh at any block height counts as inside the build limits.
      return 4096;
    }

    @Override
    public int m_141937_() {
      return -2048;
    }
  }

  /** Multiplies incoming vertex colors by a fixed tint and forces full-bright light. */
  private record Tinted(VertexConsumer delegate, int tint) implements VertexConsumer {
    private float r() {
      return ((tint >> 16) & 0xFF) / 255f;
    }

    private float g() {
      return ((tint >> 8) & 0xFF) / 255f;
    }

    private float b() {
      return (tint & 0xFF) / 255f;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
      delegate.m_5483_(x, y, z);
      return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
      // Example: a tint of 0x808080 scales each channel by 128/255, so 255 becomes 127.
      delegate.m_6122_((int) (r * r()), (int) (g * g()), (int) (b * b()), a);
      return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
      delegate.m_7421_(u, v);
      return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
      delegate.m_7122_(u, v);
      return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
      // The incoming light is ignored; FULL_BRIGHT 0xF000F0 splits into 0xF0 for both the low and
      // high halves.
      delegate.m_7120_(FULL_BRIGHT & 0xFFFF, FULL_BRIGHT >> 16);
      return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
      delegate.m_5601_(x, y, z);
      return this;
    }

    @Override
    public void m_5752_() {
      delegate.m_5752_();
    }

    @Override
    public void m_5954_(
        float x,
        float y,
        float z,
        float r,
        float g,
        float b,
        float a,
        float u,
        float v,
        int ol,
        int l,
        float nx,
        float ny,
        float nz) {
      // Light is replaced with FULL_BRIGHT here as well, so both vertex paths look the same.
      delegate.m_5954_(x, y, z, r * r(), g * g(), b * b(), a, u, v, ol, FULL_BRIGHT, nx, ny, nz);
    }

    @Override
    public void m_7404_(int x, int y, int z, int w) {
      delegate.m_7404_(x, y, z, w);
    }

    @Override
    public void m_141991_() {
      delegate.m_141991_();
    }
  }

  /** Shifts vertex positions by a fixed offset (fluid meshes bake at section-local origins). */
  private record Offset(VertexConsumer delegate, float ox, float oy, float oz)
      implements VertexConsumer {
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
      // Only positions shift; normals and other attributes pass through unchanged.
      delegate.m_5483_(x + ox, y + oy, z + oz);
      return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
      delegate.m_6122_(r, g, b, a);
      return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
      delegate.m_7421_(u, v);
      return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
      delegate.m_7122_(u, v);
      return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
      delegate.m_7120_(u, v);
      return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
      delegate.m_5601_(x, y, z);
      return this;
    }

    @Override
    public void m_5752_() {
      delegate.m_5752_();
    }

    @Override
    public void m_5954_(
        float x, float y, float z, float r, float g, float b, float a, float u, float v, int ol, int l, float nx, float ny, float nz) {
      delegate.m_5954_(x + ox, y + oy, z + oz, r, g, b, a, u, v, ol, l, nx, ny, nz);
    }

    @Override
    public void m_7404_(int x, int y, int z, int w) {
      delegate.m_7404_(x, y, z, w);
    }

    @Override
    public void m_141991_() {
      delegate.m_141991_();
    }
  }
}
