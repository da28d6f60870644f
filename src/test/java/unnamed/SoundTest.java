package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Checks the MMAPI players' states, which MicroEmulator's MIDI player keeps with or without an
 * audio device. Each test leaves the sound option and music option as it found them.
 */
public class SoundTest {
    /** Cycles the 3-way sound option (label 41: 0 off, 1 music, 2 effects) to page. */
    private static void soundPage(GameCanvas canvas, int page) {
        String want = Emulator.scene().text.getText(new int[]{9, 14, 15}[page]).toString();
        for (int i = 0; i < 3 && !canvas.describeField(41, null).toString().equals(want); i++) {
            canvas.cycleSoundMode(true);
        }
    }

    private static int pageOf(GameCanvas canvas) {
        for (int page = 0; page < 2; page++) {
            if (canvas.describeField(41, null).toString().equals(
                    Emulator.scene().text.getText(new int[]{9, 14}[page]).toString())) {
                return page;
            }
        }
        return 2;
    }

    private static boolean playing(SoundPlayer sounds, int id) {
        Player player = (Player) sounds.getSound(id);
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void menuMusicPlaysWithSoundOnTapsClickWithEffectsAndSoundOffStopsThem() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        SoundPlayer sounds = canvas.getSoundPlayer();
        int page = pageOf(canvas);
        boolean music = GameCanvas.isMusicOn();
        canvas.setMusicOn(true);
        soundPage(canvas, 0);
        soundPage(canvas, 1);                   // sound on: the menu music, sound id 1
        assertTrue(playing(sounds, 1));
        canvas.playMusic(2);                      // a race's music while the menu's still plays
        assertTrue(playing(sounds, 2));
        assertFalse(playing(sounds, 1));
        canvas.playMusic(1);
        soundPage(canvas, 2);                   // with effects: the sound-on chime takes over
        assertTrue(playing(sounds, 4));
        assertFalse(playing(sounds, 1));
        Emulator.tap(258, 92);                  // the menu's down arrow: the click, sound id 6
        assertTrue(playing(sounds, 6));
        assertFalse(playing(sounds, 4));
        soundPage(canvas, 0);                   // sound off stops it
        assertFalse(playing(sounds, 6));
        soundPage(canvas, 2);
        canvas.setSfxOn(false);                 // Effects off: no click
        Emulator.tap(258, 92);
        assertFalse(playing(sounds, 6));
        canvas.setSfxOn(true);
        soundPage(canvas, page);
        canvas.setMusicOn(music);
    }

    @Test
    public void musicOptionStopsTheMenuMusicAndStartsItAgain() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        SoundPlayer sounds = canvas.getSoundPlayer();
        int page = pageOf(canvas);
        boolean music = GameCanvas.isMusicOn();
        soundPage(canvas, 0);
        canvas.setMusicOn(false);
        soundPage(canvas, 1);                   // sound on, music off: the music is held
        assertFalse(playing(sounds, 1));
        canvas.setMusicOn(true);
        assertTrue(playing(sounds, 1));
        canvas.setMusicOn(false);
        assertFalse(playing(sounds, 1));
        soundPage(canvas, page);
        canvas.setMusicOn(music);
    }

    @Test
    public void keepsTheSevenLastLoadedSoundsAndPlaysOneAtATime() throws Exception {
        Emulator.start();
        SoundPlayer player = new DeviceSoundPlayer();
        player.setLoader(new RenderContext());
        for (int id = 1; id <= 8; id++) {
            player.load(id);
        }
        assertNull(player.getSound(1));         // the oldest went
        player.load(2);                         // loaded already: keeps its age
        player.load(9);
        assertNull(player.getSound(2));
        assertNotNull(player.getSound(3));
        player.setGain(1);
        player.playSound(3);
        player.playSound(4);
        assertTrue(playing(player, 4));
        assertFalse(playing(player, 3));
        player.setEnabled(false);
        assertFalse(playing(player, 4));
        player.playSound(4);
        assertFalse(playing(player, 4));
    }

    @Test
    public void soundIdsNameEachOfTheTwelveSoundsOnce() throws Exception {
        Emulator.start();
        SoundPlayer player = new DeviceSoundPlayer();
        player.setLoader(new RenderContext());
        boolean[] used = new boolean[12];
        for (int id = 0; id < SoundResources.ids.length; id++) {
            int sound = SoundResources.ids[id];
            if (sound != -1) {
                assertFalse(used[sound - 129]);
                used[sound - 129] = true;
                player.load(id);
                assertNotNull(player.getSound(id));
            }
        }
        for (int i = 0; i < used.length; i++) {
            assertTrue(used[i]);
        }
    }
}
