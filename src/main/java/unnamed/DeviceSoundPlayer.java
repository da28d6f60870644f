package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundPlayer over MMAPI. Each sound is an MMAPI Player, its type taken from the data's header
 * (MIDI or WAV, what MicroEmulator plays). The gain is the loop count: -1 loops music, 1 plays an
 * effect once, and only while the Effects option is on. Music is held instead of started while the
 * music option is off, and when it is halted while playing (the game's pause, sound off); resume
 * starts held music again.
 */
final class DeviceSoundPlayer extends SoundPlayer {

    /** The last looped sound. */
    private int music = -1;

    DeviceSoundPlayer() {
    }

    /**
     * Returns null when the data is missing, of an unknown type, or not playable here.
     */
    protected Object decode(byte[] data) {
        // Only the leading magic bytes decide the type: "MThd" gives MIDI and "RIFF" gives WAV.
        // Anything else, null or too short, gives null.
        String type = startsWith(data, "MThd") ? "audio/midi" : startsWith(data, "RIFF") ? "audio/x-wav" : null;
        if (type == null) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            // Realizing here means a sound that cannot be prepared gives null at decode time, not
            // a failure later at start.
            player.realize();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data == null || data.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            // Bytes are compared with chars. A negative byte can never equal these ASCII letters.
            if (data[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    protected void startSound(int id) {
        if (gain >= 0 && !GameCanvas.isSfxOn()) {
            return;
        }
        Player player = (Player) getSound(id);
        // MicroEmulator closes a player at its end; a closed one is decoded again.
        if (player != null && player.getState() == Player.CLOSED) {
            unload(id);
            load(id);
            player = (Player) getSound(id);
        }
        paused = false;
        if (gain < 0) {
            // The music id is kept even while music is off, so resume can start it later.
            music = id;
            if (!GameCanvas.isMusicOn()) {
                paused = true;
                return;
            }
        }
        // currentSound is set even when there is no player, so a later haltSound still clears it.
        currentSound = id;
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(gain);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(getLevelPercent());
            }
            player.start();
        } catch (Exception e) {}
    }

    protected void haltSound(int id) {
        if (id == -1) {
            return;
        }
        if (id == currentSound) {
            currentSound = -1;
            // Halting the playing music marks it held so resume restarts it. Halting an effect
            // clears the hold.
            paused = id == music;
        }
        Player player = (Player) getSound(id);
        if (player == null) {
            return;
        }
        try {
            player.stop();
            // Rewinding makes the next start play from the beginning.
            player.setMediaTime(0);
        } catch (Exception e) {}
    }

    /**
     * True while music is held, as after the game's pause; effects in mode 1 stay quiet then.
     * Held music whose sound was unloaded (its scene is gone) counts no longer.
     */
    protected boolean isSuspended() {
        return paused && getSound(music) != null;
    }

    public void resume() {
        if (isSuspended()) {
            paused = false;
            // The gain is set back to -1 so the held music loops again, not just plays once.
            setGain(-1);
            playSound(music);
        }
    }
}
