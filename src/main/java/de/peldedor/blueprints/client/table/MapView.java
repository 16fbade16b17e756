package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;

import org.joml.Matrix4f;

/**
 * The map's projection: an orthographic view over the world with a free bearing and a
 * tilt that leans from top-down toward an oblique view. Tilt compresses the ground
 * along the view axis and lifts height up the screen, so a block at the reference
 * height keeps exactly the flat map's position.
 */
final class MapView {
    /**
     * Lower bound keeps zoom above zero, which toWorldAt divides by; 0.06 pixels per block shows
     * about 17 blocks per pixel.
     */
    static final float MIN_ZOOM = 0.06F;
    static final float MAX_ZOOM = 32F;
    /** Tilt limit; kept short of edge-on, where the view has no footprint left. */
    static final float MAX_TILT = 70F;

    int x;
    int y;
    int width;
    int height;

    /** World point drawn at the centre of the map. */
    double centerX;
    double centerZ;

    /** Pixels per block. */
    float zoom = 4F;
    /** Degrees of tilt away from top-down. */
    float tilt;
    /** Bearing in degrees, wrapped to -180..180. */
    float yaw;
    /** Height the tilt pivots around. */
    double referenceY;

    /**
     * Sets the screen rectangle in GUI pixels; every projection below centres on it.
     */
    void bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Half-open on the right and bottom, so a pixel at x + width lies outside.
     */
    boolean contains(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    private float cosTilt() {
        return Mth.m_14089_(tilt * ((float) Math.PI / 180F));
    }

    private float sinTilt() {
        return Mth.m_14031_(tilt * ((float) Math.PI / 180F));
    }

    /** The screen pixel of a world point, height included. */
    Vec2 screen(double wx, double wy, double wz) {
        double dx = wx - centerX;
        double dz = wz - centerZ;
        // Same rotation as applyProjection; screen, toWorldAt and move must all agree on its sign
        // or the picked ground drifts from the drawn ground.
        float c = Mth.m_14089_(yaw * ((float) Math.PI / 180F));
        float s = Mth.m_14031_(yaw * ((float) Math.PI / 180F));
        double rx = dx * c - dz * s;
        double rz = dx * s + dz * c;
        float sx = (float) (x + width / 2.0 + rx * zoom);
        // Tilt compresses the ground along the view axis and lifts height away from
        // the reference plane, the same thing the matrix below does to real blocks.
        float sy = (float) (y + height / 2.0 + rz * zoom * cosTilt()
                - (wy - referenceY) * zoom * sinTilt());
        return new Vec2(sx, sy);
    }

    /**
     * The ground point at a map pixel, treating height as {@code worldY}. The tilt
     * writes height into the screen position, so several world points can project to
     * the same pixel; solving at a known height is what makes that inversion unique.
     */
    Vec2 toWorldAt(double mx, double my, double worldY) {
        // Inverse of sx in screen; x needs no tilt term because tilt only acts along the view
        // axis.
        double rx = (mx - x - width / 2.0) / zoom;
        // Undo the lift that put 'worldY' where it sits before inverting the
        // compression, or every inverse lands on nearer ground than it should.
        double rz = (my - y - height / 2.0 + (worldY - referenceY) * zoom * sinTilt())
                / (zoom * cosTilt());
        float c = Mth.m_14089_(yaw * ((float) Math.PI / 180F));
        float s = Mth.m_14031_(yaw * ((float) Math.PI / 180F));
        // Transpose of the forward rotation, which is its inverse because the matrix is
        // orthonormal.
        return new Vec2((float) (centerX + rx * c + rz * s), (float) (centerZ - rx * s + rz * c));
    }

    /**
     * The ground point under a map pixel. When tilted, the terrain height found at
     * the current guess is fed back in a few passes, since a pixel's height is not
     * known until its ground is.
     */
    Vec2 toWorld(double mx, double my, TerrainMap terrain) {
        Vec2 w = toWorldAt(mx, my, referenceY);
        // Below half a degree the height term is negligible, so the single pass at the reference
        // height is kept.
        if (tilt > 0.5F) {
            // Bounded, so a pixel with no ground under it cannot hang the frame.
            for (int i = 0; i < 5; i++) {
                short h = terrain.height(Mth.m_14143_(w.f_82470_), Mth.m_14143_(w.f_82471_));
                // An unknown column falls back to the reference height; otherwise the top face, one
                // above the block, is used.
                w = toWorldAt(mx, my, h == TerrainMap.UNKNOWN ? referenceY : h + 1);
            }
        }
        return w;
    }

    /** Zoom by the scroll, keeping the world point under {@code mx,my} fixed. */
    void zoomAt(double mx, double my, double delta, TerrainMap terrain) {
        // Sampled before and after the zoom change so the centre shift cancels the drift under the
        // cursor.
        Vec2 before = toWorld(mx, my, terrain);
        // One scroll step multiplies zoom by 1.18; two steps from 4 give about 5.57, clamped to
        // MIN_ZOOM..MAX_ZOOM.
        zoom = Mth.m_14036_(zoom * (float) Math.pow(1.18, delta), MIN_ZOOM, MAX_ZOOM);
        Vec2 after = toWorld(mx, my, terrain);
        centerX += before.f_82470_ - after.f_82470_;
        centerZ += before.f_82471_ - after.f_82471_;
    }

    /**
     * Drag the map by a pixel delta. The delta becomes a pair of inverses at the
     * reference height, so the ground follows the cursor.
     */
    void pan(double dxPixels, double dyPixels) {
        // Only the difference of the two inverses matters, so the origin pixel is arbitrary; both
        // use the reference height so no height term enters.
        Vec2 a = toWorldAt(0, 0, referenceY);
        Vec2 b = toWorldAt(dxPixels, dyPixels, referenceY);
        // Subtracted because dragging right moves the ground right, which moves the centre left.
        centerX -= b.f_82470_ - a.f_82470_;
        centerZ -= b.f_82471_ - a.f_82471_;
    }

    /** Move the center by a world-space amount relative to the current bearing. */
    void move(double right, double up) {
        float c = Mth.m_14089_(yaw * ((float) Math.PI / 180F));
        float s = Mth.m_14031_(yaw * ((float) Math.PI / 180F));
        centerX += right * c - up * s;
        // Up is taken as screen up, the negative of rotated z, hence the signs on both terms.
        centerZ += -right * s - up * c;
    }

    void rotate(float degrees) {
        // Wraps into -180..180 so yaw never grows without bound.
        yaw = Mth.m_14177_(yaw + degrees);
    }

    void tiltBy(float degrees) {
        tilt = Mth.m_14036_(tilt + degrees, 0F, MAX_TILT);
    }

    /**
     * Push the map projection onto the pose stack. It is built around the map
     * centre, since the tilt pivots on its own origin.
     */
    void applyProjection(PoseStack pose, float depthBase) {
        float s = sinTilt();
        float c = cosTilt();
        // Depth is worth less than screen pixels: a tower should lean over, not swing
        // around the map, so compress the depth scale below the xy scale.
        float depth = Math.min(zoom, 8F) * 0.5F;

        // Order matters: translate to the map centre, tilt, then rotate by yaw, then shift the
        // world so centreX, referenceY, centreZ lands on the origin.
        pose.m_85837_(x + width / 2.0, y + height / 2.0, depthBase);
        // Each basis vector is a column:
        //   world x -> screen x scaled by zoom
        //   world y -> up the screen by s*zoom, into depth by c*depth
        //   world z -> down the screen by c*zoom, into depth by s*depth
        pose.m_252931_(new Matrix4f(
                zoom, 0F, 0F, 0F,            // column 0
                0F, -s * zoom, c * depth, 0F, // column 1
                0F, c * zoom, s * depth, 0F,  // column 2
                0F, 0F, 0F, 1F));
        // Negative yaw matches the rotation used by screen for the same bearing.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        pose.m_85837_(-centerX, -referenceY, -centerZ);
    }

    /** Plain backdrop over the map area. */
    void drawFlatMap(GuiGraphics g, TerrainMap terrain) {
        g.m_280509_(x, y, x + width, y + height, 0xFF20262C);
    }

    /**
     * The chunk range the map can show. Each screen corner is unprojected at both
     * heights of the band, and the result is capped to 4096 blocks around the centre.
     */
    int[] visibleChunks(double lowY, double highY) {
        // Each corner is unprojected at both band heights, because under tilt the same pixel
        // covers different ground at different heights.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        double[][] corners = {{x, y}, {x + width, y}, {x, y + height}, {x + width, y + height}};
        for (double[] c : corners) {
            for (double wy : new double[] {lowY, highY}) {
                Vec2 w = toWorldAt(c[0], c[1], wy);
                minX = Math.min(minX, w.f_82470_);
                minZ = Math.min(minZ, w.f_82471_);
                maxX = Math.max(maxX, w.f_82470_);
                maxZ = Math.max(maxZ, w.f_82471_);
            }
        }
        // A steep view can unproject far away; keep the span near the centre.
        double cx = centerX, cz = centerZ;
        minX = Math.max(minX, cx - 4096.0);
        minZ = Math.max(minZ, cz - 4096.0);
        maxX = Math.min(maxX, cx + 4096.0);
        maxZ = Math.min(maxZ, cz + 4096.0);
        // Floor before the shift so negative coordinates land in the right chunk; -1 becomes chunk
        // -1.
        return new int[] {(int) Math.floor(minX) >> 4, (int) Math.floor(minZ) >> 4,
            (int) Math.floor(maxX) >> 4, (int) Math.floor(maxZ) >> 4};
    }

    /**
     * c holds chunk x, lowest y, chunk z and highest y; the eight corners of that column are
     * projected and their screen box is tested against the map.
     */
    boolean chunkOnScreen(int[] c) {
        double minSx = Double.MAX_VALUE, minSy = Double.MAX_VALUE;
        double maxSx = -Double.MAX_VALUE, maxSy = -Double.MAX_VALUE;
        for (int k = 0; k < 8; k++) {
            double wx = (c[0] << 4) + ((k & 1) == 0 ? 0 : 16);
            // The top is c[3] + 1 so the upper face of the highest block is included.
            double wy = (k & 2) == 0 ? c[1] : c[3] + 1;
            double wz = (c[2] << 4) + ((k & 4) == 0 ? 0 : 16);
            Vec2 sp = screen(wx, wy, wz);
            minSx = Math.min(minSx, sp.f_82470_); minSy = Math.min(minSy, sp.f_82471_);
            maxSx = Math.max(maxSx, sp.f_82470_); maxSy = Math.max(maxSy, sp.f_82471_);
        }
        // Rejects only when the box lies wholly past one edge, so a partly visible chunk still
        // counts.
        return !(maxSx < x || maxSy < y || minSx > x + width || minSy > y + height);
    }

}
