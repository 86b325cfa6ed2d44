/*
 * Puts either the main menu list or the final score form on the MIDlet's display, chosen by the
 * static screen value, and answers both through one shared listener. From the list, Play shows the
 * game canvas and leaves GameCanvas.startRace to pick the garage or a new race. The sound entry
 * flips soundOn, stores it in the first byte of the first settings record and shows the list
 * again. Any other index goes to the end ad.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Main menu and final score screens.
 */
public final class Menu implements CommandListener {

    // 0 main menu, 1 final score
    public static int screen = 0;
    // Set by RaceScreen when a race ends and the garage comes next
    public static boolean returning = false;

    private static final Menu listener = new Menu();

    /**
     * Puts the current screen on the display.
     */
    public static void show() {
        Displayable d;
        if (screen == 0) {
            d = new List("Menu", List.IMPLICIT, new String[] {"Play", GameCanvas.soundOn ? "Sound: on" : "Sound: off", "Exit"}, null);
        } else {
            d = new Form("Final score");
            ((Form) d).append(new StringBuffer().append(RaceScreen.totalScore).toString());
            d.addCommand(new Command("OK", Command.OK, 1));
        }
        d.setCommandListener(listener);
        Display.getDisplay(AdMidlet.instance).setCurrent(d);
    }

    public void commandAction(Command c, Displayable d) {
        // The score screen is a Form, so it must return here before the cast to List below.
        if (screen == 1) {
            screen = 0;
            show();
            return;
        }
        switch (((List) d).getSelectedIndex()) {
            case 0:
                Display.getDisplay(AdMidlet.instance).setCurrent(AdMidlet.gameCanvas);
                GameCanvas.startRace();
                break;
            case 1:
                GameCanvas.soundOn = !GameCanvas.soundOn;
                byte[][] settings = Resources.loadSettings();
                settings[0][0] = (byte) (GameCanvas.soundOn ? 1 : 0);
                Resources.saveSettings(settings);
                show();
                break;
            default:
                AdMidlet.showEndAd();
                break;
        }
    }
}
