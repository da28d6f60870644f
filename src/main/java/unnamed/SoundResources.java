package unnamed;

/**
 * ids[id] is the ResourceTable index of the sound that sound id plays, or -1 for none. Id 1 is
 * the menu music, 4 the sound-on chime and 6 the menu click.
 */
public interface SoundResources {
    /**
     * Entry 0 is -1, so sound id 0 plays nothing.
     */
    int[] ids = {-1, 135, 139, 140, 129, 132, 137, 130, 131, 133, 134, 138, 136};
}
