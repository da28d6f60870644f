package unnamed;

/**
 * ids[partCode >> 8] is the ResourceTable index of the texture of that part code.
 */
public interface PartTextures {
    /**
     * Part codes 0-255 take index 0 and 256-511 index 1; no other high byte has an entry.
     */
    int[] ids = {102, 104};
}
