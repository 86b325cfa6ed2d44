import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound player class for controlling sound on the device.
 * <p>
 * Plays AMR sounds through players, or tones when the players could not be created.
 */
public final class SoundPlayer {

    // Set when the AMR players could not be created; Manager.playTone() is used instead
    public static boolean useTones = false;

    public static Player[] players;

    /**
     * Every path returns true, so callers' while loops stop after one call. Exceptions are printed
     * and swallowed.
     */
    public static boolean playSound(int index) {
        // Sound disabled?
        try {
            if (GameCanvas.soundOn) {
                if (useTones) {
                    // Play sound by using java.microedition.media.Manager
                    // From 0 to 4

                    switch (index) {
                        // playTone takes note, duration in ms and volume; index 0 plays note 100
                        // for 100 ms at volume 50. Indexes outside 0..4 fall through to the player
                        // path.
                        case 0:
                            Manager.playTone(100, 100, 50);
                            return true;

                        case 1:
                            Manager.playTone(40, 500, 50);
                            return true;

                        case 2:
                            Manager.playTone(127, 100, 50);
                            return true;

                        case 3:
                            Manager.playTone(90, 100, 50);
                            return true;

                        case 4:
                            Manager.playTone(60, 500, 50);
                            return true;

                        default:
                            break;
                    }
                }
                // Play sound by using java.microedition.media.Player, unless one is already playing
                for (int i = 5; --i >= 0;) {
                    // While any player is started, a new sound is skipped but still reported as
                    // played.
                    if (players[i].getState() == Player.STARTED) {
                        return true;
                    }
                }
                players[index].start();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return true;
    }

    /**
     * Loads sound players.
     */
    public static void loadPlayers() {
        try {
            players = new Player[5];

            // Files "0.amr" to "4.amr" are read as '0' + i. Any failure switches to tones, and
            // players already created stay in the array.
            for (int i = 5; --i >= 0;) {
                // Create player
                players[i] = Manager.createPlayer(new ByteArrayInputStream(Resources.readBytes(new StringBuffer().append((char) (48 + i)).append(".amr").toString())), "audio/amr");

                // Realize player
                players[i].realize();
            }
        } catch (Exception e) {
            // AMR player is not available or the player could not be created...
            System.out.println(e.toString());
            useTones = true;
        }
    }
}
