package unnamed;

/**
 * Supplies the raw bytes of a sound to SoundPlayer, by sound id.
 */
public interface SoundDataSource {

    /**
     * RenderContext returns null when the id names no sound.
     */
    byte[] getData(int id);
}
