import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas of the game: runs the frame loop, keeps the held keys and switches between
 * the race and the garage.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Held keys: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 either soft key
    public static int keys;

    public static boolean soundOn, garageShown, raceLoaded;

    // Thread of the frame loop, set once the canvas has loaded
    public Thread ready;

    public GameCanvas() {
        // Full-screen mode lets the canvas take the soft keys as key events, which keyBit maps to
        // bit 32.
        setFullScreenMode(true);
    }

    /**
     * The first time the canvas is shown it loads the font, the sounds and the settings, starts
     * the frame loop and shows the menu.
     */
    protected void showNotify() {
        // showNotify runs each time the canvas comes back on screen. A set thread means the
        // loading and the loop start happen only once.
        if (ready != null) {
            return;
        }
        BitmapFont.loadFrames();
        SoundPlayer.loadPlayers();
        // Byte 0 of the first record is sound on or off. In byte 1, bit 1 is the race tips and
        // intro flag and bit 2 is the garage help flag. A new store holds {1, 3}: sound on and
        // both flags set.
        byte[] flags = Resources.loadSettings()[0];
        soundOn = flags[0] != 0;
        RaceScreen.showTips = RaceScreen.introPlaying = (flags[1] & 1) != 0;
        GarageScreen.helpLoaded = (flags[1] & 2) != 0;
        // The loop starts only after the font, the sounds and the settings are in place.
        ready = new Thread(this);
        ready.start();
        Menu.show();
    }

    /**
     * Frame loop, about 20 frames a second.
     */
    public void run() {
        while (true) {
            // serviceRepaints blocks until paint has run, so frames never pile up. With the 50 ms
            // sleep this gives at most 20 frames a second, fewer when a paint is slow.
            repaint();
            serviceRepaints();
            try {
                // An interrupt is ignored and the loop never ends.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // A loaded race wins over the garage. When neither is set, nothing is drawn.
        if (raceLoaded) {
            RaceScreen.paint(g);
        } else if (garageShown) {
            GarageScreen.updateGarage(g);
        }
    }

    protected void keyPressed(int keyCode) {
        // Bits are ORed in, so several keys can be held at once. A key with no game action gives 0
        // and changes nothing.
        keys |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Both soft keys share bit 32, so releasing either one clears it even while the other is
        // still held.
        keys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // The soft keys are tested before getGameAction, so they map to 32 whatever game action
        // the device gives them.
        if (keyCode == -6 || keyCode == -7) {
            return 32;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * The tests' Game.push waits for keys to be 0, taking that as the sign that the game has used
     * a key.
     */
    public static void clearKeys() {
        keys = 0;
    }

    /**
     * Drops a loaded race, then opens the garage when returning from a race, or else starts a
     * new game.
     */
    public static void startRace() {
        // A race still loaded is dropped before the garage or a new race is set up.
        if (raceLoaded) {
            RaceScreen.unload();
        }
        // RaceScreen sets returning when a race ends and the garage comes next.
        if (Menu.returning) {
            setActive(true);
        } else {
            RaceScreen.reset(true);
        }
    }

    /**
     * True opens the garage; false closes it and starts the next race.
     */
    public static void setActive(boolean garage) {
        if (garage) {
            GarageScreen.loadAssets();
        } else {
            // Garage assets are freed before the next race is set up.
            GarageScreen.unloadAssets();
            RaceScreen.reset(false);
        }
    }

    public static void quitRace() {
        RaceScreen.unload();
        Menu.show();
    }
}
