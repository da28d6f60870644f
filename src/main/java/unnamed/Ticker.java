package unnamed;

/**
 * Marker interface of the game canvas.
 */
public interface Ticker {
}
