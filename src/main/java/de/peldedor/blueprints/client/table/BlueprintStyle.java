package de.peldedor.blueprints.client.table;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The hologram's visual language: blue paper, engineering-grid lines, crisp one-pixel linework,
 * and stamped labels. Everything here is a screen-space helper.
 */
public final class BlueprintStyle {
  private BlueprintStyle() {}

  public static final int PAPER = 0xFF143E73;
  public static final int PAPER_DARK = 0xFF0C2B52;
  public static final int PAPER_LIGHT = 0xFF2A63A6;
  public static final int GRID_FINE = 0x22FFFFFF;
  public static final int GRID_BOLD = 0x44FFFFFF;
  public static final int INK = 0xFFF2F7FF;
  public static final int INK_DIM = 0xB0DCE8FF;
  public static final int INK_FAINT = 0x60DCE8FF;
  public static final int ACCENT = 0xFFFFD34D; // the gold pencil
  public static final int ALERT = 0xFFFF6B6B;
  public static final int GOOD = 0xFF7DF2B0;

  // ---- paper -------------------------------------------------------------

  /** The blueprint sheet: flat paper, a fine grid line every cell, a bold one every 4 cells. */
  public static void paper(GuiGraphics g, int x, int y, int w, int h, int cell) {
    g.m_280509_(x, y, x + w, y + h, PAPER);
    for (int gx = 0; gx <= w; gx += cell) {
      // (gx / cell) % 4 == 0 makes lines 0, 4, 8 and so on bold; w and h are inclusive, so the far
      // edge gets a line when it lands on the grid. A cell of 0 or less would never stop the loop.
      g.m_280509_(x + gx, y, x + gx + 1, y + h, (gx / cell) % 4 == 0 ? GRID_BOLD : GRID_FINE);
    }
    for (int gy = 0; gy <= h; gy += cell) {
      g.m_280509_(x, y + gy, x + w, y + gy + 1, (gy / cell) % 4 == 0 ? GRID_BOLD : GRID_FINE);
    }
  }

  /** A flat card: fill plus a single crisp border, no bevel, no drop. */
  public static void card(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
    // The four corner pixels are left unpainted, which gives a one-pixel rounded look.
    g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    g.m_280509_(x + 1, y, x + w - 1, y + 1, border);
    g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, border);
    g.m_280509_(x, y + 1, x + 1, y + h - 1, border);
    g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, border);
  }

  /** Two nested one-pixel outlines: an ink outer one and a faint inner one. */
  public static void frame(GuiGraphics g, int x, int y, int w, int h) {
    g.m_280637_(x, y, w, h, INK);
    g.m_280637_(x + 2, y + 2, w - 4, h - 4, INK_FAINT);
  }

  // ---- stamps ------------------------------------------------------------

  /** A stamped label: bordered patch with uppercase text, color-specified. */
  public static void stamp(GuiGraphics g, Font font, Component text, int x, int y, int color) {
    String s = text.getString().toUpperCase();
    // 4px of padding on each side of the text.
    int w = font.m_92895_(s) + 8;
    g.m_280637_(x, y, w, 13, color);
    // The inner outline reuses the stamp's RGB at alpha 0x50.
    g.m_280637_(x + 1, y + 1, w - 2, 11, (color & 0x00FFFFFF) | 0x50000000);
    g.m_280056_(font, s, x + 4, y + 3, color, false);
  }

  // ---- lines -------------------------------------------------------------

  /** A dotted ring; the angle step between dots shrinks as the radius grows (at least 4 degrees). */
  public static void ring(GuiGraphics g, int cx, int cy, int r, int color) {
    // Example: r=10 gives a 9-degree step (40 dots); from r=23 up the step stays at 4 degrees (90
    // dots).
    for (int a = 0; a < 360; a += Math.max(4, 90 / Math.max(1, r))) {
      int px = cx + Math.round(Mth.m_14089_(a * 0.017453292f) * r);
      int py = cy + Math.round(Mth.m_14031_(a * 0.017453292f) * r);
      g.m_280509_(px, py, px + 1, py + 1, color);
    }
  }

  /** A one-pixel (or {@code thickness}) Bresenham line, capped at 4000 steps. */
  public static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int thickness, int color) {
    int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
    int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
    int err = dx + dy;
    // The 4000-step cap bounds the work for very long or off-screen lines.
    for (int steps = 0; steps++ < 4000; ) {
      g.m_280509_(x0, y0, x0 + thickness, y0 + thickness, color);
      if (x0 == x1 && y0 == y1) break;
      int e2 = 2 * err;
      if (e2 >= dy) {
        err += dy;
        x0 += sx;
      }
      if (e2 <= dx) {
        err += dx;
        y0 += sy;
      }
    }
  }

  /** Dashed line between two points, dashes and gaps about 4px each. */
  public static void dashed(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
    double len = Math.hypot(x1 - x0, y1 - y0);
    // The line is split into 4px pieces and every other one is drawn; lines shorter than 4px draw
    // nothing.
    int dashes = (int) (len / 4);
    for (int i = 0; i < dashes; i += 2) {
      double t0 = (double) i / dashes, t1 = Math.min(1.0, (double) (i + 1) / dashes);
      line(
          g,
          (int) Mth.m_14139_(t0, x0, x1),
          (int) Mth.m_14139_(t0, y0, y1),
          (int) Mth.m_14139_(t1, x0, x1),
          (int) Mth.m_14139_(t1, y0, y1),
          1,
          color);
    }
  }

  // ---- the blueprint color map --------------------------------------------

  private static final int R1 = 0x0E, G1 = 0x33, B1 = 0x66;
  private static final int R2 = 0x9C, G2 = 0xC4, B2 = 0xF0;

  /**
   * Map an albedo color (0xRRGGBB) onto the blueprint gradient: luminance-gated so bright colors
   * read light blue, dark ones sink to near-navy, with {@code shade} shifting the result lighter or
   * darker.
   */
  public static int tint(int rgb, float shade) {
    int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
    float lum = (0.30f * r + 0.59f * gr + 0.11f * b) / 255f;
    // The 0.25 floor keeps black at a quarter of the way up the gradient, not full navy, and the
    // clamp stops shade from running past either end.
    float t = Mth.m_14036_(0.25f + lum * 0.55f + shade, 0f, 1f);
    int outR = (int) Mth.m_14179_(t, R1, R2);
    int outG = (int) Mth.m_14179_(t, G1, G2);
    int outB = (int) Mth.m_14179_(t, B1, B2);
    return 0xFF000000 | (outR << 16) | (outG << 8) | outB;
  }
}
