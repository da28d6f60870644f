package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundPlayer over MMAPI. Each sound is an MMAPI Player, its type taken from the data's header
 * (AMR, MIDI or WAV). The gain is the loop count: -1 loops music, 1 plays an effect once.
 */
final class DeviceSoundPlayer extends SoundPlayer {

    /** The last looped sound, which resume starts again. */
    private int music = -1;

    DeviceSoundPlayer() {
    }

    /**
     * Returns null when the data is missing, of an unknown type, or not playable here.
     */
    protected Object decode(byte[] data) {
        String type = typeOf(data);
        if (type == null) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static String typeOf(byte[] data) {
        if (startsWith(data, "#!AMR")) {
            return "audio/amr";
        }
        if (startsWith(data, "MThd")) {
            return "audio/midi";
        }
        if (startsWith(data, "RIFF")) {
            return "audio/x-wav";
        }
        return null;
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data == null || data.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (data[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    protected void startSound(int id) {
        currentSound = id;
        if (gain < 0) {
            music = id;
        }
        Player player = (Player) getSound(id);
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
        }
        Player player = (Player) getSound(id);
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
        } catch (Exception e) {}
    }

    protected boolean isSuspended() {
        return paused;
    }

    public void resume() {
        paused = false;
        if (music != -1 && currentSound != music) {
            gain = -1;
            emit(music);
        }
    }
}
