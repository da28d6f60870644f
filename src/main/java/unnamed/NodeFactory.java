package unnamed;

/**
 * Builds scene nodes for the race from the loaded models. For now it only keeps the
 * RenderContext; the race issue adds the builders.
 */
public final class NodeFactory {

    private RenderContext context;

    public NodeFactory() {
    }

    public void init(RenderContext context) {
        this.context = context;
    }
}
