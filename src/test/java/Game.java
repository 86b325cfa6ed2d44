import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game once in MicroEmulator's headless host and plays it through the host's buttons.
 */
final class Game {

    // The host's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    /**
     * The MIDlet starts once per JVM. Later tests carry on with its state.
     */
    private static boolean started;

    static void start() {
        if (!started) {
            started = true;
            // "--rms memory" keeps the record store in memory, so each run starts from a new
            // store, as test01 expects. "--appclassloader system" loads the MIDlet through the
            // tests' class loader, so the tests read the same static fields as the game.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AdMidlet"});
        }
        // showNotify sets ready only after the font, sounds and settings are loaded.
        await("the canvas to load", () -> AdMidlet.gameCanvas.ready != null);
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess(AdMidlet.instance);
    }

    static Displayable current() {
        return Display.getDisplay(AdMidlet.instance).getCurrent();
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs between two frames, on the host's event thread. */
    static void run(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(AdMidlet.instance).callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(60, TimeUnit.SECONDS)) {
                fail("timed out waiting for the event thread");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends a key to the current screen as the host does. */
    static void press(int key) {
        midlet().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        midlet().getDisplayAccess().keyReleased(key);
        // The empty task lets the event thread handle the release before the caller goes on.
        run(() -> { });
    }

    /** Holds a key until the game has seen it, then lets it go. */
    static void tap(int key, String what, BooleanSupplier seen) {
        press(key);
        // The game reads keys once per frame, so a press and release between two frames could be
        // missed. Holding until seen prevents that.
        await(what, seen);
        release(key);
    }

    /** Presses a key and lets it go once the game has taken it, as its menus do. */
    static void push(int key) {
        press(key);
        run(() -> { });
        // The menus clear keys once they act on a key, so 0 means the press was taken.
        await("the key to be taken", () -> GameCanvas.keys == 0);
        release(key);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(ButtonName name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            // ButtonName values are constants, so identity comparison is enough.
            if (button.getFunctionalName() == name) {
                return button;
            }
        }
        throw new IllegalArgumentException(name.getName());
    }

    /** Picks an entry of the main menu with the select key, which the list takes as pressed. */
    static void choose(int index) {
        // Three entries mark the main menu.
        await("the main menu", () -> current() instanceof List && ((List) current()).size() == 3);
        // The selection is set on the event thread. FIRE is then the select key, which the
        // implicit list turns into its select command.
        run(() -> ((List) current()).setSelectedIndex(index, true));
        press(FIRE);
    }

    /** Brings the game back to the main menu from wherever it is. */
    static void toMenu() {
        start();
        if (Menu.screen == 1) {
            await("the final score", () -> current() instanceof Form);
            // The second soft button fires the form's only command, OK, which leads back to the
            // main menu.
            input().buttonPressed(button(ButtonName.SOFT2), '\0');
            input().buttonReleased(button(ButtonName.SOFT2), '\0');
        }
        if (GameCanvas.garageShown) {
            leaveGarage();
        }
        if (GameCanvas.raceLoaded) {
            // The race handles the request on its next frame and goes back to the main menu.
            run(() -> RaceScreen.exitRequested = true);
        }
        await("the main menu", () -> current() instanceof List && ((List) current()).size() == 3);
    }

    /** Goes on with the race under way, or starts one from the main menu. */
    static void race() {
        start();
        if (GameCanvas.garageShown) {
            leaveGarage();
        }
        // An ended race, the exit menu or the pause panel cannot be driven on, so a fresh race is
        // started from the menu.
        if (!GameCanvas.raceLoaded || RaceScreen.levelDone || RaceScreen.menuOpen || RaceScreen.pausedMenu) {
            toMenu();
            choose(0);
            // Play opens the garage when a race has just ended.
            await("the race or the garage", () -> GameCanvas.raceLoaded || GameCanvas.garageShown);
            if (GameCanvas.garageShown) {
                leaveGarage();
            }
        }
        // The car must be past the intro and not crashed, airborne or recovering, so the keys act
        // on plain driving.
        await("the race", () -> GameCanvas.raceLoaded && !RaceScreen.intro && RaceScreen.state != 6 && !RaceScreen.onTrack
                && !RaceScreen.recovering);
    }

    /** Goes up to the leave row of the garage and takes it. */
    static void leaveGarage() {
        while (GarageScreen.menuRow != 4) {
            // Each push waits until the key is taken, so the row moves one step at a time.
            push(UP);
        }
        tap(FIRE, "the next race", () -> GameCanvas.raceLoaded);
    }

    /** Goes on with the race on a clear road from column 6, the computer cars parked ahead. */
    static void road() {
        race();
        clearRoad(6, 7);
    }

    /**
     * Parks the computer cars, the given number past the finish and the rest at the start, puts
     * the player at the given column and clears the road from there on.
     */
    static void clearRoad(int column, int ahead) {
        run(() -> {
            // Car 7 is the player and is left alone. Only cars 6 down to 0 are parked.
            for (int car = 7; --car >= 0;) {
                // A huge start delay and zero speed keep the parked cars still.
                RaceScreen.startDelay[car] = 1000000;
                RaceScreen.carSpeed[car] = 0;
                // Positions are 44 units per column, and carDist is 50 times carX. For a
                // 100-column track the cars ahead wait at x 4840, 10 columns past the end.
                RaceScreen.carX[car] = car < ahead ? (RaceScreen.trackLength + 10) * 44 : 0;
                RaceScreen.carDist[car] = RaceScreen.carX[car] * 50;
            }
            // Column 6 gives scrollX 264 and scrollAccum 13200.
            RaceScreen.scrollAccum = column * 44 * 50;
            RaceScreen.scrollX = column * 44;
            // The clearing runs up to the end of the array, including the two extra columns.
            for (int i = column; i < RaceScreen.track.length; i++) {
                RaceScreen.track[i] = new byte[4];
            }
        });
    }

    /** Drives across the finish with the given number of computer cars ahead. */
    static void finish(int ahead) {
        race();
        // Starting at the last column makes the finish one step away.
        clearRoad(RaceScreen.trackLength - 1, ahead);
        press(RIGHT);
        await("the race to end", () -> RaceScreen.levelDone || GameCanvas.garageShown);
        release(RIGHT);
    }

    /** Opens the garage after a race, unless it is open already. */
    static void garage() {
        if (!GameCanvas.garageShown) {
            finish(0);
            await("the garage", () -> GameCanvas.garageShown);
        }
    }

    /** Waits for the given number of frames of the race. */
    static void frames(int count) {
        // animCounter goes up once per race frame.
        int end = RaceScreen.animCounter + count;
        await("frames to pass", () -> RaceScreen.animCounter >= end);
    }
}
