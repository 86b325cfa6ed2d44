/*
 * Toggles sound from the main menu, then drops the kept settings table on the event thread so that
 * loadSettings reads the record store again and shows the new value was written. It then checks
 * the entry's new label and that Exit ends the MIDlet's context.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's job; its Exit ends the MIDlet, so this runs last.
 */
public class MainMenuTest {

    @Test
    public void soundTogglesAndIsKeptThenExitEndsTheMidletThroughTheEndAd() {
        Game.toMenu();
        boolean sound = GameCanvas.soundOn;
        Game.choose(1);
        Game.await("the sound to toggle", () -> GameCanvas.soundOn != sound);
        Game.run(Resources::clearSettings);
        assertEquals(sound ? 0 : 1, Resources.loadSettings()[0][0]);
        Game.await("the menu again", () -> Game.current() instanceof List);
        assertEquals(sound ? "Sound: off" : "Sound: on", ((List) Game.current()).getString(1));
        Game.choose(2);
        Game.await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(AdMidlet.instance) == null);
    }
}
