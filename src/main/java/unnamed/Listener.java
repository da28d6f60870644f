package unnamed;

/**
 * table[partCode >> 8] is the ResourceTable index of the texture of that part code.
 */
public interface Listener {
    int[] table = {102, 104};
}
