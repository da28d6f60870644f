package unnamed;

/**
 * GameCanvas creates one and calls init; it keeps nothing, as the race builds its car nodes with
 * GameCanvas.buildVehicle.
 */
public final class NodeFactory {

    public NodeFactory() {
    }

    /**
     * Keeps no state; the context passed in is not stored.
     */
    public void init(RenderContext context) {
    }
}
