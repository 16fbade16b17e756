package de.peldedor.blueprints.terraform;

import de.peldedor.blueprints.network.TerraformStatusMessage;

import javax.annotation.Nullable;

/**
 * Client-side view of the server's terraform job state, as last received in a
 * {@code TerraformStatusMessage}.
 */
public final class TerraformClientState {

    private TerraformClientState() {
    }

    /**
     * Written from the network thread and read from the client thread; volatile publishes each new
     * message whole. Readers copy it to a local first so that the null check and the use see the
     * same message.
     */
    public static volatile @Nullable TerraformStatusMessage status;

    public static boolean running() {
        var s = status;
        return s != null && s.running();
    }

    public static boolean undoAvailable() {
        var s = status;
        // Undo is offered only when idle and the last job recorded at least one block.
        return s != null && !s.running() && s.undoBlocks() > 0;
    }
}
