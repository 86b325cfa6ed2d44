/*
 * Plays the game's jobs in method-name order against the one game that Game.start launches, so
 * each test inherits what earlier ones left behind: stored flags, level, score and the current
 * screen. Game's helpers first bring the game to a menu, race or garage. The tests then send keys
 * through the host, or set RaceScreen fields between frames, and check the fields that change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, played through the host from the start class. The main menu's job, which ends
 * the MIDlet, is in MainMenuTest and runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @Test
    public void test01StartReachesTheMainMenuWithTheCanvasLoaded() {
        Game.start();
        Game.await("the main menu", () -> Game.current() instanceof List);
        assertEquals("Play", ((List) Game.current()).getString(0));
        // showNotify loads the font before it starts the frame loop, so these counts are set by
        // the time the menu shows.
        assertEquals(4, BitmapFont.imageCount);
        assertEquals(32, BitmapFont.charBase);
        // A new store: sound on, race tips and garage help both to be shown
        assertTrue(GameCanvas.soundOn);
        assertTrue(RaceScreen.showTips && RaceScreen.introPlaying && GarageScreen.helpLoaded);
    }

    @Test
    public void test03PlayLoadsTheFirstTrackAndTheIntroHandsOverToTheRace() {
        Game.toMenu();
        Game.choose(0);
        Game.await("the race to load", () -> GameCanvas.raceLoaded);
        assertEquals(0, RaceScreen.level);
        assertEquals(Resources.trackBlocks * 4, RaceScreen.trackLength);
        assertTrue(RaceScreen.trackLength > 66);
        // Index 7 is the player's car, so all eight cars must reach their grid targets while the
        // intro is still running.
        Game.await("the eight cars on the grid", () -> {
            for (int car = 8; --car >= 0;) {
                if (RaceScreen.carDist[car] != RaceScreen.carTargetX[car]) {
                    return false;
                }
            }
            return RaceScreen.intro;
        });
        Game.await("the countdown to end", () -> !RaceScreen.intro);
        assertEquals(12, RaceScreen.animFrame);
    }

    @Test
    public void test04DrivingSpeedBrakesLanesAndNitro() {
        Game.road();
        Game.press(Game.RIGHT);
        Game.await("the speed to rise", () -> RaceScreen.speed > 150);
        // Lane 0 has no lane above it, so from there DOWN moves to lane 1. From any other lane UP
        // moves one lane lower in number, for example from lane 2 to lane 1.
        int lane = RaceScreen.carLane[7];
        int away = lane == 0 ? Game.DOWN : Game.UP;
        int back = lane == 0 ? Game.UP : Game.DOWN;
        Game.tap(away, "a lane change", () -> RaceScreen.carLane[7] != lane);
        assertEquals(lane == 0 ? 1 : lane - 1, RaceScreen.carLane[7]);
        Game.tap(back, "a lane change back", () -> RaceScreen.carLane[7] == lane);
        Game.press(Game.FIRE);
        Game.await("nitro", () -> RaceScreen.state == 1 && RaceScreen.nitroHeat > 200);
        assertTrue(RaceScreen.boosting);
        Game.release(Game.FIRE);
        Game.release(Game.RIGHT);
        // Waiting for keys to clear means the brake check starts from the speed with nothing held.
        Game.await("the keys to be let go", () -> GameCanvas.keys == 0);
        int speed = RaceScreen.speed;
        Game.press(Game.LEFT);
        Game.await("the brakes", () -> RaceScreen.state == 2 && RaceScreen.speed <= speed - 30);
        Game.release(Game.LEFT);
    }

    @Test
    public void test05JunkCrashesAndARampJumpScores() {
        Game.road();
        int damage = RaceScreen.crashCount;
        // Column 9 is three columns ahead of column 6, where road puts the player; tile 10 in the
        // player's lane must give state 6 and one more crash.
        Game.run(() -> RaceScreen.track[9][RaceScreen.carLane[7]] = 10);
        Game.press(Game.RIGHT);
        Game.await("a crash", () -> RaceScreen.state == 6);
        Game.release(Game.RIGHT);
        assertEquals(damage + 1, RaceScreen.crashCount);
        Game.road();
        int score = RaceScreen.levelScore;
        Game.run(() -> {
            // Tiles 2 then 5 in the player's lane at columns 12 and 13 must set jumping, and once
            // onTrack clears, the level score must have grown.
            RaceScreen.track[12][RaceScreen.carLane[7]] = 2;
            RaceScreen.track[13][RaceScreen.carLane[7]] = 5;
        });
        Game.press(Game.RIGHT);
        Game.await("a jump", () -> RaceScreen.jumping);
        Game.await("the landing", () -> !RaceScreen.onTrack);
        Game.release(Game.RIGHT);
        assertTrue(RaceScreen.levelScore > score);
    }

    @Test
    public void test06FinishCountsThePlacementAddsItsBonusAndOpensTheGarage() {
        Game.race();
        int score = RaceScreen.levelScore;
        // With all seven computer cars parked at the start the player comes first, which gives
        // placement 0, a bonus of 2000 and level 1.
        Game.finish(0);
        Game.await("the garage", () -> GameCanvas.garageShown);
        assertEquals(0, RaceScreen.placement);
        assertEquals(score + 2000, RaceScreen.levelScore);
        assertEquals(1, RaceScreen.level);
        // The first race's end clears the race tips flag and keeps the garage help flag.
        assertEquals(2, Resources.loadSettings()[0][1]);
        assertTrue(GarageScreen.garageHelp != null);
    }

    @Test
    public void test07GarageRepairsBuysAnEngineAndLeavesForTheNextRace() {
        Game.garage();
        Game.run(() -> {
            // On the first garage row LEFT repairs one crash for 50 points, so 2 crashes and 10000
            // points become 1 and 9950.
            RaceScreen.crashCount = 2;
            RaceScreen.levelScore = 10000;
        });
        Game.push(Game.LEFT);
        assertEquals(1, RaceScreen.crashCount);
        assertEquals(9950, RaceScreen.levelScore);
        // DOWN goes to the engine row, RIGHT picks the next engine and FIRE buys it; accel becomes
        // 6 plus its level, and its engineCosts entry comes off 9950.
        Game.push(Game.DOWN);
        Game.push(Game.RIGHT);
        int level = RaceScreen.ownedEngine + 1;
        Game.push(Game.FIRE);
        assertEquals(level, RaceScreen.ownedEngine);
        assertEquals(6 + level, RaceScreen.accel);
        assertEquals(9950 - GarageScreen.engineCosts[level], RaceScreen.levelScore);
        int track = RaceScreen.level;
        // Leaving the garage keeps the level that the finish reached and starts that race's intro.
        Game.leaveGarage();
        assertFalse(GameCanvas.garageShown);
        assertEquals(track, RaceScreen.level);
        assertTrue(RaceScreen.intro);
        // Leaving the garage clears the garage help flag too.
        assertEquals(0, Resources.loadSettings()[0][1]);
        assertFalse(GarageScreen.helpLoaded);
    }

    @Test
    public void test08ExitMenuLeavesToTheMainMenuWithTheScoresCleared() {
        Game.race();
        // keyBit maps SOFT1 to key bit 32. The exit menu opens on choice 1, LEFT moves it to 0 and
        // FIRE takes it.
        Game.tap(Game.SOFT1, "the exit menu", () -> RaceScreen.menuOpen);
        assertEquals(1, RaceScreen.menuChoice);
        Game.push(Game.LEFT);
        assertEquals(0, RaceScreen.menuChoice);
        Game.push(Game.FIRE);
        Game.await("the main menu", () -> Game.current() instanceof List);
        assertFalse(GameCanvas.raceLoaded);
        assertEquals(0, RaceScreen.levelScore);
        assertEquals(0, RaceScreen.totalScore);
    }

    @Test
    public void test09PauseShowsThePausePanelAndFireGoesOn() throws Exception {
        Game.race();
        // After startApp the panel stays until FIRE; the car must then move more than one 44-pixel
        // column.
        Game.midlet().pauseApp();
        Game.await("the pause panel", () -> RaceScreen.pausedMenu);
        Game.midlet().startApp();
        Game.tap(Game.FIRE, "the race to go on", () -> !RaceScreen.pausedMenu);
        int x = RaceScreen.scrollX;
        Game.press(Game.RIGHT);
        Game.await("the car to move", () -> RaceScreen.scrollX > x + 44);
        Game.release(Game.RIGHT);
    }

    @Test
    public void test10EighteenDamageEndsTheRaceWithGameOverAndTheFinalScore() {
        Game.road();
        Game.run(() -> {
            // A crash count of 17 plus one junk tile reaches 18, which ends the game. The final
            // score form then holds totalScore as the text of its first item, as Menu.show appends
            // it.
            RaceScreen.crashCount = 17;
            RaceScreen.track[9][RaceScreen.carLane[7]] = 10;
        });
        Game.press(Game.RIGHT);
        Game.await("the crash", () -> RaceScreen.crashCount == 18);
        Game.release(Game.RIGHT);
        Game.await("the game-over picture", () -> RaceScreen.gameOverStart != 0);
        Game.await("the final score", () -> Game.current() instanceof Form);
        assertEquals(1, Menu.screen);
        assertEquals(String.valueOf(RaceScreen.totalScore), ((StringItem) ((Form) Game.current()).get(0)).getText());
    }
}
