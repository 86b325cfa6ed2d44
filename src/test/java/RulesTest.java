/*
 * Checks the finer rules that the jobs rest on. The font parser runs on a separate copy of
 * BitmapFont and Resources fed made-up files, so the game's own font keeps its static state.
 * Garage prices and race physics are tested in the running game by setting RaceScreen fields on
 * the event thread and holding keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The rules that the jobs rest on, played through the running game.
 */
public class RulesTest {

    /** A copy of BitmapFont and Resources that reads a.f and a.txt from the given texts. */
    private static Class<?> fontWith(String frames, String entries) throws Exception {
        // Both files go into a temporary directory that the loader searches before the compiled
        // classes, so the copy finds these files first.
        Path dir = Files.createTempDirectory("font");
        Files.write(dir.resolve("a.f"), frames.getBytes("US-ASCII"));
        Files.write(dir.resolve("a.txt"), entries.getBytes("US-ASCII"));
        URL classes = BitmapFont.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL(), classes}, RulesTest.class.getClassLoader()) {
            // Only these two classes are defined by this loader itself, which gives them statics
            // apart from the game's. Every other class comes from the parent, so the copy shares
            // the rest of the running program.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("BitmapFont") && !name.equals("Resources")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            // The loader's own URLs are searched first, so lookups from the copied Resources reach
            // the temporary a.f and a.txt.
            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
        Class<?> font = loader.loadClass("BitmapFont");
        font.getMethod("loadFrames").invoke(null);
        return font;
    }

    @Test
    public void fontReadsFramesKeysWithoutValuesAndLinesLastFirst() throws Exception {
        Game.start();
        Class<?> font = fontWith("32,10\r\n48,16\r\n", "title HI THERE\r\nempty\r\nlines AB/C\r\n");
        assertEquals(2, font.getField("imageCount").getInt(null));
        int[][] metrics = (int[][]) font.getField("frameMetrics").get(null);
        // f0.png is a strip 5 pixels wide, so a glyph takes 6; 472 pixels high over 10 glyphs
        assertArrayEquals(new int[] {6, 47, 32, 10}, metrics[0]);
        // Each frames line gives a base code and a glyph count. Here 29 is the second strip's
        // height over 16, rounded down, as 472 over 10 gives 47.
        assertArrayEquals(new int[] {6, 29, 48, 16}, metrics[1]);
        Method bytes = font.getMethod("getEntryBytes", String.class);
        // An entry's value comes back reversed, with 32 taken off each byte, so HI THERE becomes
        // EREHT IH shifted; a key with no value gives a single space, which becomes one zero byte.
        assertArrayEquals(shifted("EREHT IH"), (byte[]) bytes.invoke(null, "title"));
        assertArrayEquals(shifted(" "), (byte[]) bytes.invoke(null, "empty"));
        // A slash splits the value into lines, stored last line first and each reversed, so AB/C
        // gives C, then BA.
        byte[][] lines = (byte[][]) font.getMethod("getEntryLines", String.class).invoke(null, "lines");
        assertEquals(2, lines.length);
        assertArrayEquals(shifted("C"), lines[0]);
        assertArrayEquals(shifted("BA"), lines[1]);
        // A key must match in full: a missing key, a longer key and a key with a different first
        // letter all give null.
        assertNull(bytes.invoke(null, "missing"));
        assertNull(bytes.invoke(null, "titles"));
        assertNull(bytes.invoke(null, "xitle"));
    }

    private static byte[] shifted(String text) {
        byte[] bytes = text.getBytes();
        for (int i = bytes.length; --i >= 0;) {
            bytes[i] -= 32;
        }
        return bytes;
    }

    @Test
    public void garageSellsNothingTheScoreCannotPayKeepsTheOwnedLevelAndGivesRepairsBack() {
        // With 30 points a repair cannot be paid, so LEFT leaves both the crash count and the
        // score unchanged.
        Game.garage();
        Game.run(() -> {
            RaceScreen.crashCount = 1;
            RaceScreen.levelScore = 30;
        });
        Game.push(Game.LEFT);
        assertEquals(1, RaceScreen.crashCount);
        assertEquals(30, RaceScreen.levelScore);
        // With 1000 points LEFT repairs and RIGHT gives the repair back, which restores 1 crash,
        // 1000 points and no repairs.
        Game.run(() -> RaceScreen.levelScore = 1000);
        int owned = RaceScreen.ownedEngine;
        Game.push(Game.LEFT);
        Game.push(Game.RIGHT);
        assertEquals(1, RaceScreen.crashCount);
        assertEquals(1000, RaceScreen.levelScore);
        assertEquals(0, GarageScreen.repairs);
        // On the engine row LEFT cannot go below the owned level. RIGHT selects one level higher,
        // but FIRE buys nothing that 1000 points cannot pay, so ownedEngine and the score stay the
        // same.
        Game.push(Game.DOWN);
        Game.push(Game.LEFT);
        assertEquals(owned, GarageScreen.engineLevel);
        Game.push(Game.RIGHT);
        Game.push(Game.FIRE);
        assertEquals(owned + 1, GarageScreen.engineLevel);
        assertEquals(owned, RaceScreen.ownedEngine);
        assertEquals(1000, RaceScreen.levelScore);
    }

    @Test
    public void raceSteersFromTheStartRefusesSteeringNextToARampOverheatsScoresABumpAndCountsThePlace() {
        // A rear grid spot is x 0, where the column behind the car is before the track.
        Game.race();
        Game.clearRoad(0, 7);
        // Speed 0, with the steer key held before RIGHT, makes the car change lane as it starts
        // from column 0.
        Game.run(() -> RaceScreen.speed = 0);
        int start = RaceScreen.carLane[7];
        int steer = start == 0 ? Game.DOWN : Game.UP;
        Game.press(steer);
        Game.press(Game.RIGHT);
        Game.await("the car to move on in another lane", () -> RaceScreen.scrollX > 44 && RaceScreen.carLane[7] != start);
        Game.release(Game.RIGHT);
        Game.release(steer);

        Game.road();
        int lane = RaceScreen.carLane[7];
        int side = lane == 0 ? 1 : lane - 1;
        int toward = lane == 0 ? Game.DOWN : Game.UP;
        // Tiles 1 and 4 in the next lane at columns 7 and 8, just past column 6, must keep the car
        // in its own lane through 15 frames of steering toward them.
        Game.run(() -> {
            RaceScreen.track[7][side] = 1;
            RaceScreen.track[8][side] = 4;
            RaceScreen.speed = 100;
        });
        Game.press(toward);
        Game.frames(15);
        Game.release(toward);
        assertEquals(lane, RaceScreen.carLane[7]);

        Game.road();
        int damage = RaceScreen.crashCount;
        // Holding FIRE with RIGHT until state 6 overheats the engine, which adds two to the crash
        // count where junk adds one.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.await("the engine to overheat", () -> RaceScreen.state == 6);
        Game.release(Game.FIRE);
        Game.release(Game.RIGHT);
        assertEquals(damage + 2, RaceScreen.crashCount);

        Game.road();
        int score = RaceScreen.levelScore;
        Game.run(() -> {
            // Car 0 is put 25 pixels behind the player in the same lane and row, with its flags
            // cleared, so it runs into the player and the bump scores 100.
            RaceScreen.carX[0] = RaceScreen.scrollX - 25;
            RaceScreen.carDist[0] = RaceScreen.carX[0] * 50;
            RaceScreen.carY[0] = RaceScreen.playerY;
            RaceScreen.carLane[0] = RaceScreen.carLane[7];
            RaceScreen.carState[0] = 0;
            RaceScreen.carBlocked[0] = RaceScreen.carStuck[0] = RaceScreen.carJumping[0] = false;
        });
        Game.await("the car behind to crash", () -> RaceScreen.carState[0] == 6);
        assertEquals(score + 100, RaceScreen.levelScore);

        // Two computer cars side by side while the player steers down: the car changing lane is
        // pushed back, and the player stays where it drives.
        Game.road();
        Game.press(Game.DOWN);
        Game.run(() -> {
            RaceScreen.speed = 300;
            RaceScreen.playerY = RaceScreen.laneY[1];
            for (int car = 0; car < 2; car++) {
                RaceScreen.carX[car] = RaceScreen.scrollX + 100;
                RaceScreen.carDist[car] = RaceScreen.carX[car] * 50;
                RaceScreen.carY[car] = RaceScreen.laneY[0] + 3 * car;
                RaceScreen.carState[car] = 3 * car;
                RaceScreen.carBlocked[car] = RaceScreen.carStuck[car] = RaceScreen.carJumping[car] = false;
            }
        });
        Game.await("the side crash", () -> RaceScreen.carState[0] == 6 && RaceScreen.carState[1] == 6);
        assertTrue(RaceScreen.playerY >= RaceScreen.laneY[1]);
        Game.release(Game.DOWN);
        // Car 1 started 3 pixels below lane 0's y in state 3 and ends 10 pixels below it after the
        // crash.
        assertEquals(RaceScreen.laneY[0] + 10, RaceScreen.carY[1]);

        Game.race();
        score = RaceScreen.levelScore;
        // Three computer cars parked past the finish give placement 3, which adds no bonus, unlike
        // the 2000 for coming first.
        Game.finish(3);
        Game.await("the garage", () -> GameCanvas.garageShown);
        assertEquals(3, RaceScreen.placement);
        assertEquals(score, RaceScreen.levelScore);
    }
}
