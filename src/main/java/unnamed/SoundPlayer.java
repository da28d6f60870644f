/*
 * Plays sounds through a single shared instance, which is a DeviceSoundPlayer. Raw bytes for an id
 * come from the SoundDataSource set with setLoader and are turned into a sound object by decode.
 * The result is cached as an {Integer id, decoded object} pair in a list of at most seven entries.
 * playSound halts the current sound, loads the new one and starts it. decode, startSound,
 * haltSound and isSuspended do nothing here, and subclasses override them.
 */
package unnamed;

import java.util.Vector;

public class SoundPlayer {

    private static int maxLevel = 100;

    private static final SoundPlayer instance = new DeviceSoundPlayer();

    private Vector loaded;

    private int level = maxLevel;

    protected boolean paused = false;

    protected int currentSound = -1;

    protected int gain = 1;

    private int playMode = 0;

    private boolean enabled = true;

    private SoundDataSource loader = null;

    public static final SoundPlayer getInstance() {
        return instance;
    }

    public final void setMode(int mode) {
        playMode = mode;
    }

    public final void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * level starts at maxLevel and is never changed in this class, so this returns 100.
     */
    public final int getLevelPercent() {
        return level * 100 / maxLevel;
    }

    /**
     * Does nothing if the id is already cached or is the current sound. Otherwise it needs a
     * loader set through setLoader.
     */
    public void load(int i) {
        if (indexOf(i) != -1) {
            return;
        }
        if (this.currentSound == i) {
            return;
        }
        byte[] data = loader.getData(i);
        Object[] obj = {new Integer(i), decode(data)};
        // When seven sounds are cached, the oldest entry goes first, so the cache stays at a size
        // of seven.
        if (loaded.size() == 7) {
            loaded.removeElementAt(0);
        }
        loaded.addElement(obj);
    }

    public final void unload(int i) {
        int idx;
        haltSound(i);
        if ((idx = indexOf(i)) != -1) {
            loaded.removeElementAt(idx);
        }
    }

    public final void playSound(int i) {
        if (!enabled) {
            return;
        }
        // In mode 1 a sound that is requested while the player is suspended is dropped, not
        // queued.
        if (isSuspended() && playMode == 1) {
            return;
        }
        // The current sound is stopped before the new one is loaded and started, so only one sound
        // plays at a time.
        haltSound(currentSound);
        load(i);
        startSound(i);
    }

    public final void stopSound(int i) {
        haltSound(i);
    }

    public final void stopCurrent() {
        // -1 means no sound is current.
        if (currentSound == -1) {
            return;
        }
        haltSound(currentSound);
    }

    public void resume() {
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stopCurrent();
        }
    }

    public final void setLoader(SoundDataSource loader) {
        this.loader = loader;
    }

    protected SoundPlayer() {
        loaded = new Vector();
    }

    protected Object decode(byte[] b) {
        return null;
    }

    private int indexOf(int i) {
        int n = loaded.size();
        for (int j = 0; j < n; j++) {
            if (((Integer) ((Object[]) loaded.elementAt(j))[0]).intValue() == i) {
                return j;
            }
        }
        return -1;
    }

    protected boolean isSuspended() {
        return false;
    }

    protected void startSound(int i) {
    }

    /**
     * Returns null for an id that is not in the cache.
     */
    protected final Object getSound(int i) {
        int idx;
        if ((idx = indexOf(i)) == -1) {
            StringBuffer sb = new StringBuffer();
            sb.append("SDKSound Attempt to manipulate a sound which is not loaded - ID: ").append(i).append(". The request will be ignored. Please load the sound before attempting to start/stop it.");
            return null;
        }
        return ((Object[]) loaded.elementAt(idx))[1];
    }

    protected void haltSound(int i) {
    }
}
