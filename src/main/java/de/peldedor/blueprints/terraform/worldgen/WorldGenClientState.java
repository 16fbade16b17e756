package de.peldedor.blueprints.terraform.worldgen;

import de.peldedor.blueprints.network.WorldGenPreviewMessage;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Client-side store for the world-gen entry list and the last received preview.
 */
public final class WorldGenClientState {

  /** Volatile swap: replaced as a whole, read from other threads. */
  public static volatile List<WorldGenEntry> entries = List.of();

  /** Last received preview. */
  @Nullable
  public static volatile WorldGenPreviewMessage.Preview lastPreview;

  /**
   * Holds only static state; no instances.
   */
  private WorldGenClientState() {}

  /**
   * Replaces the whole preview. Readers see either the previous one or this one, never a merge.
   */
  public static void accept(WorldGenPreviewMessage.Preview preview) {
    lastPreview = preview;
  }
}
