/*
 * Runs one race of a side-scrolling car game on a 176 by 208 screen. The player car sits at index
 * 7 of the shared per-car arrays and races seven computer cars across four lanes of a track built
 * from 44-pixel blocks. reset must run first to build the arrays and load images, texts and the
 * track; paint then advances the race by one frame each time it is called, and unload frees
 * everything afterwards. Each frame, paint turns the key bits in GameCanvas.keys into speed and
 * state changes and checks crashes. It then calls drawTrack, which sorts the cars by depth and
 * draws them lane by lane; along the way drawPlayer and drawCar advance the ramp and jump motion,
 * and updateAi steers the computer cars. All state lives in static fields shared by these methods,
 * and once the race ends paint either loads the next level or leaves the race.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen {

    /**
     * Set by selectHill when a ramp is entered; drawPlayer lets a jump land only once the car is
     * past half this sprite's width from jumpX.
     */
    public static Image selectedHill;           // hill sprite of the ramp the player is on
    /**
     * Set again by checkPlayerRamp and cleared on landing, so air steering runs from entering a
     * ramp until the next landing, through any ramps chained in the air.
     */
    public static boolean airSteering = true;   // player may still steer while airborne
    /**
     * Text bytes for the score label and the tip header, read from BitmapFont entries in loadTexts
     * and drawn by drawHud and drawTip.
     */
    public static byte[] scoreData;
    public static byte[] tipsData;

    // tip text lines, one entry per tip
    public static final byte[][][] tipsText = new byte[11][][];

    /**
     * Line arrays for the exit menu and the pause panel, and the bytes of the finish bonus label,
     * all filled by loadTexts.
     */
    public static byte[][] exitData;
    public static byte[] bonusData;
    public static byte[][] pauseData;

    /**
     * Screen position of redImage, which drawNitroGauge draws as the overheat warning whenever
     * blink is set.
     */
    public static int redX = 113;
    public static int redY = 198;
    /**
     * Counted down by updateAi, which leaves the car's speed alone until it reaches zero;
     * drawIntro assigns 0, 5, 10 or 15 by grid position.
     */
    public static int[] startDelay;             // frames each car waits before moving
    /**
     * Entries 0 to 4 are zero, so showStartTips plays them during the intro. Later ones are drawn
     * by drawTrack while the player is within four blocks of the listed block. The last, huge
     * value is never reached by a block.
     */
    public static final int[] tipThresholds = {0, 0, 0, 0, 0, 4, 13, 24, 35, 50, 62, 1000000}; // track block of each tip
    /**
     * Index into both tipThresholds and tipsText; it only grows during a race and is set back to 0
     * by the intro setup.
     */
    public static int tipIndex = 0;
    public static boolean menuOpen = false;     // exit menu shown
    public static boolean pausedMenu = false;   // pause panel shown
    public static boolean levelDone = false;
    public static boolean showTips = false;
    public static boolean introPlaying = false;
    /**
     * Seed of a 48-bit linear congruential generator with the same constants as java.util.Random.
     * Callers advance it inline and read its top bits; for example, (seed >>> 40) & 255 is a roll
     * from 0 to 255.
     */
    public static long randomSeed = System.currentTimeMillis();
    /**
     * Counts intro frames; drawIntroCar uses it modulo 4 as the sprite column.
     */
    public static int frameCounter;
    /**
     * Horizontal offset of the track title. It starts at -132 and moves 7 pixels per frame,
     * stopping at 0 while the cars roll in and sliding out past 176 during the countdown.
     */
    public static int titleX;
    /**
     * Selected box of the exit menu, 0 or 1; any direction key flips it, and confirming with 0
     * requests the exit.
     */
    public static int menuChoice;
    /**
     * Vertical speed, in fiftieths of a pixel per frame, and position of the bouncing pointer
     * during the countdown; groundY is the floor it bounces on.
     */
    public static int pointerVel = 0;
    public static int pointerY = 0;
    public static int groundY = 0;
    /**
     * Both start at 10000, but reset(true) zeroes them. Points come from airtime, bumping cars and
     * the finish bonus, and levelScore is the value the HUD shows.
     */
    public static int totalScore = 10000;
    public static int levelScore = 10000;
    /**
     * Raised by one per crash and by two when nitro overheats; drawDamage turns it into a bar and
     * ends the level at 18.
     */
    public static int crashCount = 0;           // crash count, the race is lost at 18
    /**
     * Zero-based track index; after the race at index 9 no further track is loaded.
     */
    public static int level = 0;
    /**
     * Upgrade levels. Each engine level adds 1 to accel and 40 to cruise speed; each turbo level
     * adds 1 to nitro gain and to cooling, and 150 to the heat cap.
     */
    public static int ownedEngine = 0;
    public static int ownedTurbo = 0;
    /**
     * Entries 0 to 3 form the front row and 4 to 7 the back row. The player, car 7, is shuffled
     * with the rest.
     */
    public static int[] carOrder;               // shuffled start order of the eight cars
    /**
     * Screen x of the player car. World x maps to screen x as x - scrollX + viewOffset, so scrollX
     * - viewOffset is the world x of the left screen edge.
     */
    public static int viewOffset = 0;
    /**
     * Player distance in fiftieths of a pixel; scrollX is that value divided by 50 and serves as
     * the player's world x.
     */
    public static int scrollAccum = 0;
    public static int scrollX = 0;
    /**
     * Milliseconds the game-over image stays up; gameOverStart holds when it first appeared, with
     * 0 meaning not yet.
     */
    public static long gameOverDelay = 2000L;
    public static long gameOverStart = 0L;
    /**
     * Set when the player confirms leaving in the exit menu; paint then ends the race and clears
     * both scores.
     */
    public static boolean exitRequested = false;
    /**
     * Size of one countdown cell in digitsImage. digitPad is the width left over after twelve
     * 20-pixel cells, and that strip is shown alone once the countdown ends.
     */
    public static int digitWidth;
    public static int digitHeight;
    public static int digitPad;
    // jump parameters per ramp size (1 = small, 2 = medium, 3 = big)
    public static final int[] bounceDist = {0, 15, 25, 42};
    public static final int[] bounceScale = {0, 35, 65, 84};
    public static final int[] bounceFactor = {0, 40, 50, 60};
    public static int accel = 6;
    /**
     * -1 until the player passes the finish; after that, the number of computer cars ahead of the
     * player. A value of 7 means last place and leads to the game-over screen.
     */
    public static int placement = 0;
    /**
     * Airtime scoring: streak counts airborne frames since the last payout, and multiplier counts
     * ramps caught in the air. Each payout adds streak * multiplier to both scores.
     */
    public static int streak = 0;
    public static int multiplier = 1;
    public static Image trackBarImage;
    public static Image gameOverImage;
    /**
     * Travel range of the heads on the progress bar, five pixels less than the bar image.
     */
    public static int trackBarWidth;
    /**
     * Head icons for the progress bar, recoloured the same way as carFrames so each head matches
     * its car.
     */
    public static Image[] headFrames;
    public static Image trackTitleImage;
    /**
     * Place-suffix image split into four rows of numHeight; paint shows one row per finishing
     * place.
     */
    public static Image numTitleImage;
    public static int numWidth;
    public static int numHeight;
    public static Image menuExitImage;
    /**
     * Dirt particle strip of four frames side by side, each particleWidth wide.
     */
    public static Image particleImage;
    public static int particleWidth;
    public static int particleHeight;
    /**
     * tips.png holds two rows of tipHeight: drawTip uses the upper row for the header cell and the
     * lower row for every text row.
     */
    public static Image tipImage;
    public static Image pointerImage;
    public static int tipWidth;
    public static int tipHeight;
    public static Image introCarFrame;
    /**
     * Set at launch in drawPlayer and cleared when the landing brake ends or on a crash;
     * carJumping plays the same part for computer cars.
     */
    public static boolean jumping;              // player is airborne
    public static boolean[] carJumping;
    public static boolean boosting = false;     // nitro key held
    public static boolean holdBoost = false;
    public static boolean[] carBoosting;
    /**
     * Rises 50 per nitro frame and falls by 15 + ownedTurbo on frames spent throttling, coasting
     * or in the air. At the cap of 1000 + 150 * ownedTurbo the engine overheats.
     */
    public static int nitroHeat;                // player nitro heat
    /**
     * Computer cars heat by 50 per nitro frame, stop boosting above 1000 and cool by 15 per frame.
     */
    public static int[] carNitro;               // nitro heat per car
    public static int[] drawOrder;              // draw order, sorted by depth
    /**
     * Depth is a y value, the ground y or the jump's ground line while airborne, so a larger value
     * means nearer the viewer.
     */
    public static int[] carDepth;               // depth of each car used for sorting
    /**
     * Scratch flags for drawTrack: set true before sorting, cleared as each car is picked, and set
     * again as each car is drawn.
     */
    public static boolean[] carDrawn;
    /**
     * Player crash animation counter; its first 12 ticks step through sprite columns, one column
     * every 4 ticks.
     */
    public static int frameTick = 0;
    /**
     * Per-car version of frameTick for computer-car crashes.
     */
    public static int[] carAnim;
    /**
     * 0 while the crashed player slides and waits to stop, 1 once it has stood still for 2
     * seconds; carPhase holds the same per computer car.
     */
    public static int crashPhase;
    public static int[] carPhase;
    /**
     * Start time of the current intro tip, 0 until the first tip is shown.
     */
    public static long tipTime = 0L;
    /**
     * Start of the current overheat warning, 0 when none is running.
     */
    public static long coolStart = 0L;
    /**
     * Time of the last countdown step; after the start, the time the final countdown image
     * appeared. 0 means inactive.
     */
    public static long introStart = 0L;
    /**
     * When the stopped, crashed player began waiting, and later when recovery began; carTimes
     * holds the same per computer car.
     */
    public static long carWaitStart = 0L;
    public static long[] carTimes;
    /**
     * True on alternate 100 ms spans of an overheat warning; while true, redImage is drawn.
     */
    public static boolean blink = false;
    /**
     * Set for 2 seconds after a crashed car recovers. Such a car is skipped by collision checks,
     * ignores obstacles ahead and is hidden every third frame.
     */
    public static boolean[] carStuck;
    /**
     * Player vertical velocity in the air. Each frame currentY moves up by vertSpeed / 100, and
     * then vertSpeed drops by 40.
     */
    public static int vertSpeed = 0;
    public static int[] carTicks;
    /**
     * Countdown cell index and sub-step; drawPlayer also reuses animFrame to hide every third
     * frame while recovering.
     */
    public static int animFrame = 0;
    public static int animSub = 0;
    /**
     * 512 is cruise speed, about 10 pixels per frame, since distances are kept in fiftieths of a
     * pixel.
     */
    public static int speed = 100;              // player speed
    public static int[] carSpeed;               // speed per car
    /**
     * World x in pixels, equal to carDist / 50 after each move; carDist is the distance in
     * fiftieths of a pixel.
     */
    public static int[] carX;
    public static int[] carDist;
    /**
     * Ground y of each car, and its lane 0 to 3 computed as (y - 75 + 4) / 25.
     */
    public static int[] carY;
    public static int[] carLane;
    // 0 drive, 1 nitro, 2 landed, 3 up, 4 down, 5 airborne, 6 crashed, 9 on ramp
    public static int[] carState;
    /**
     * Set while a car climbs a ramp, has crashed or is past the end. findCollision skips such a
     * car, and it starts no new ramp until landing clears the flag.
     */
    public static boolean[] carBlocked;
    /**
     * Jump geometry per car: carTargetY is the ground y under the jump, carLandX is where the
     * current slope or descent line starts, and carJumpX is where the ramp climb began.
     */
    public static int[] carTargetY;
    public static int[] carLandX;
    public static int[] carJumpX;
    /**
     * Vertical velocity of an airborne car; carDropY moves up by carVel / 50 per frame while
     * carVel drops by 40 per frame.
     */
    public static int[] carVel;
    public static int[] carRampSize;
    public static int[] carDropY;
    /**
     * Frames a landed car keeps braking before it may drive on.
     */
    public static int[] carHold;
    public static Image[] carFrames;
    /**
     * track[block][lane] holds one tile code per 44-pixel block and lane. Codes 1 to 3 are ramps
     * of that size, 4 to 6 restart an airborne car's descent line with size code - 3, 8 is dirt
     * and 10 is junk that crashes a car.
     */
    public static byte[][] track;
    public static Image dirtImage = null;
    public static Image junkImage = null;
    public static Image hillSmallImage = null;
    public static Image hillMidImage = null;
    public static Image hillBigImage = null;
    public static Image digitsImage = null;
    public static Image rollbackImage = null;
    public static Image cloudImage = null;
    public static Image panelImage = null;
    /**
     * Top of the HUD panel, placed so the panel's bottom sits at y 220.
     */
    public static int panelY;
    public static Image heatImage = null;
    public static Image redImage = null;
    public static Image finishImage = null;
    /**
     * Counts player draws; its low two bits pick the wheel frame of every car and the dirt
     * particle frame.
     */
    public static int animCounter = 0;
    public static Image currentCarFrame;
    /**
     * updateAi treats a car within 3 pixels of one of these values as centred in that lane.
     */
    public static final int[] laneY = {87, 112, 137, 162}; // y of the four lanes
    /**
     * -1 is used only while rolling out past the finish.
     */
    public static int state = 0;                // player state, same codes as carState
    public static int playerY;
    /**
     * True while the player is in a ramp, jump, crash or finish sequence; paint then skips normal
     * driving input.
     */
    public static boolean onTrack = false;
    /**
     * True for 2 seconds after a crash recovery; during that time the player is hidden every third
     * frame and cannot crash.
     */
    public static boolean recovering = false;
    /**
     * Frames left in the landing brake before the jump sequence ends.
     */
    public static int brakeTicks;
    /**
     * Ground y under the player's jump; playerY and targetY move together when steering on a ramp
     * or in the air.
     */
    public static int targetY;
    /**
     * x where the current ramp slope or descent line starts; startX marks where the ramp climb
     * began and limits the run counted at launch.
     */
    public static int jumpX;
    public static int startX;
    /**
     * Drawn y of the airborne player, at or above targetY.
     */
    public static int currentY;
    public static int rampSize;
    /**
     * Track length in blocks; the finish lies at world x trackLength * 44.
     */
    public static int trackLength;
    /**
     * True until the countdown ends; while set, paint calls drawIntro instead of running the race.
     */
    public static boolean intro;
    /**
     * Intro step: 10 sets up the grid, 0 rolls the cars in, 2 runs the tips and the countdown.
     */
    public static int phase;
    /**
     * Per-car stopping distance for the roll-in, in fiftieths of a pixel.
     */
    public static int[] carTargetX;
    /**
     * drawSpeedometer indexes this table by angle / 3, from index 0 at speed 0 up to 59 near speed
     * 1536.
     */
    public static final int[] sinTable = {
        0,  52,  104, 156, 207, 258, 309, 358, 406, 453, 499, 544, 587, 629, 669, 707,
        743, 777, 809, 838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000, 998,
        994, 987, 978, 965, 951, 933, 913, 891, 866, 838, 809, 777, 743, 707, 669, 629,
        587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 52
    };
    /**
     * Paired with sinTable by index; index 29 gives 2 here and 998 there, which points the needle
     * straight up.
     */
    public static final int[] cosTable = {
        -998, -994, -987, -978, -965, -951, -933, -913, -891, -866, -848, -809, -777, -743, -707, -669,
        -629, -587, -544, -499, -453, -406, -358, -309, -258, -207, -156, -104, -52, 2, 52, 104,
        156, 207, 258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777, 809,
        838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000, 1000
    };

    /**
     * Rebuilds every per-race array and reloads sprites, texts and the track for the current
     * level. With full set, score, crash count, engine and turbo levels also go back to zero;
     * otherwise they carry over between tracks.
     */
    public static void reset(boolean full) {
        if (full) {
            totalScore = 0;
            levelScore = 0;
            crashCount = 0;
            ownedEngine = 0;
            ownedTurbo = 0;
        }
        // Menu, finish and exit flags are cleared so a new race never starts paused or already
        // finished.
        pausedMenu = false;
        trackLength = 0;
        exitRequested = false;
        gameOverStart = 0L;
        levelDone = false;
        // Arrays sized 8 hold the player at index 7; arrays sized 7 hold only the computer cars.
        // carDepth has a ninth slot used as a zero-depth sentinel by the depth sort.
        drawOrder = new int[8];
        carDepth = new int[9];
        carDrawn = new boolean[8];
        carSpeed = new int[8];
        carX = new int[8];
        carDist = new int[8];
        carY = new int[8];
        carLane = new int[8];
        carState = new int[7];
        carBlocked = new boolean[7];
        carHold = new int[7];
        carTargetY = new int[7];
        carLandX = new int[7];
        carJumpX = new int[7];
        carVel = new int[7];
        carRampSize = new int[7];
        carTicks = new int[7];
        carPhase = new int[7];
        carAnim = new int[7];
        carTimes = new long[7];
        carStuck = new boolean[7];
        carJumping = new boolean[7];
        carBoosting = new boolean[7];
        carNitro = new int[7];
        startDelay = new int[8];
        carTargetX = new int[8];
        carOrder = new int[8];
        // Identity order until drawIntro shuffles it in its setup step.
        for (int i = 8; i-- > 0; ) carOrder[i] = i;
        carDropY = new int[7];
        Resources.openSheet("player.png");
        carFrames = new Image[8];
        // The whole sheet is cut as the player's sprite into index 7; its red channel is then
        // raised by 60, and by 40 more after each cut, for the three recoloured copies in 2, 1, 0.
        carFrames[7] = Resources.cutFrame();
        Resources.tint(60, 0, 0);
        int frame = 3;
        while (--frame >= 0) {
            carFrames[frame] = Resources.cutFrame();
            Resources.tint(40, 0, 0);
        }
        // Cars 3 to 6 reuse the images of cars 7, 0, 1 and 2, so the eight cars show four colours
        // and car 3 looks like the player.
        carFrames[6] = carFrames[2];
        carFrames[5] = carFrames[1];
        carFrames[4] = carFrames[0];
        carFrames[3] = carFrames[7];
        // Heads are built the same way, so each progress-bar head matches the colour of its car.
        Resources.openSheet("head.png");
        headFrames = new Image[8];
        headFrames[7] = Resources.cutFrame();
        Resources.tint(60, 0, 0);
        int head = 3;
        while (--head >= 0) {
            headFrames[head] = Resources.cutFrame();
            Resources.tint(40, 0, 0);
        }
        headFrames[6] = headFrames[2];
        headFrames[5] = headFrames[1];
        headFrames[4] = headFrames[0];
        headFrames[3] = headFrames[7];
        loadTexts();
        loadImages();
        track = Resources.loadTrack(level);
        // Acceleration grows by one per engine level, e.g. level 2 gives 8 per frame.
        accel = 6 + ownedEngine;
        GameCanvas.raceLoaded = true;
    }

    // whether the airborne player may shift one step up (-1) or down (1)
    private static boolean canSteer(int dir) {
        // A nonzero vertSpeed allows the step at once; the tile checks below run only when it is
        // 0.
        if (vertSpeed != 0) {
            return true;
        }
        // Tiles of the lane the shifted y falls into, at the current block and one block either
        // side. Example: playerY 110 moving up gives (110 - 4 - 75 + 4) / 25 = 1.
        int here = tileAt(scrollX, (playerY + 4 * dir - 75 + 4) / 25);
        int ahead = tileAt(scrollX + 44, (playerY + 4 * dir - 75 + 4) / 25);
        int behind = tileAt(scrollX - 44, (playerY + 4 * dir - 75 + 4) / 25);
        // Without a ramp tile near that lane, the step is refused.
        if (here != 1 && here != 2 && here != 3 && ahead != 1 && ahead != 2 && ahead != 3
                && behind != 1 && behind != 2 && behind != 3) {
            return false;
        }
        // Otherwise the step is allowed only if the tiles one block behind and at the current
        // block match between the new lane and the old. This always holds when a 4-pixel step
        // stays inside the same lane.
        int newBehind = tileAt(scrollX - 44, (playerY + 4 * dir - 75 + 4) / 25);
        int newHere = tileAt(scrollX - 44 + 44, (playerY + 4 * dir - 75 + 4) / 25);
        int oldBehind = tileAt(scrollX - 44, (playerY - 75 + 4) / 25);
        int oldHere = tileAt(scrollX - 44 + 44, (playerY - 75 + 4) / 25);
        if (newBehind == oldBehind && newHere == oldHere) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the hill sprite whose width decides landing in drawPlayer; codes other than 1 to 3
     * keep the previous sprite.
     */
    private static void selectHill(int type) {
        Image hill;
        switch (type) {
            case 1:
                hill = hillSmallImage;
                break;
            case 2:
                hill = hillMidImage;
                break;
            case 3:
                hill = hillBigImage;
                break;
            default:
                return;
        }
        selectedHill = hill;
    }

    /**
     * Loads the race texts from BitmapFont entries: eleven tip texts named tips_text_0 to
     * tips_text_10, plus the score, tip header, exit, bonus and pause texts.
     */
    private static void loadTexts() {
        scoreData = BitmapFont.getEntryBytes("score");
        tipsData = BitmapFont.getEntryBytes("tips");
        int i = 11;
        while (--i >= 0) {
            tipsText[i] = BitmapFont.getEntryLines(new StringBuffer("tips_text_").append(i).toString());
        }
        exitData = BitmapFont.getEntryLines("exit");
        bonusData = BitmapFont.getEntryBytes("bonus");
        pauseData = BitmapFont.getEntryLines("pause");
    }

    // 0 before the start or past the end of the track, 500 outside the lanes
    private static int tileAt(int x, int lane) {
        // Blocks 0 to trackLength inclusive are on the track. Integer division rounds toward zero,
        // so x from -43 to -1 still reads block 0.
        if (x / 44 > trackLength || x / 44 < 0) {
            return 0;
        }
        if (lane <= 3 && lane >= 0) {
            return track[x / 44][lane];
        }
        // 500 is above every tile code, so updateAi never prefers a lane that lies off the road.
        return 500;
    }

    /**
     * Steers and throttles one computer car for one frame; drawCar calls it before moving the car
     * by carSpeed. It scores the lane ahead and both side lanes and prefers the lowest score: 0
     * free road, 1 to 3 ramps, 8 dirt, 9 another car, 10 junk, 500 off the road.
     */
    private static void updateAi(int car) {
        int x = carX[car];
        int y = carY[car];
        // While the start delay runs, the car keeps whatever speed it has, since drawCar still
        // moves it.
        if (startDelay[car] > 0) {
            startDelay[car]--;
            return;
        }
        // Airborne, ramp and crashed cars skip the driving logic and use the fallback at the end.
        if (5 != carState[car] && 9 != carState[car] && 6 != carState[car]) {
            // Just landed: brake by 10 per frame for the carHold frames set on landing, then allow
            // ramps and collisions again.
            if (carState[car] == 2) {
                if (carSpeed[car] > 0) {
                    carSpeed[car] -= 10;
                }
                if (carSpeed[car] < 0) {
                    carSpeed[car] = 0;
                }
                if (carHold[car] > 0) {
                    carHold[car]--;
                    return;
                }
                carJumping[car] = false;
                carBlocked[car] = false;
            }
            // Past the last block: brake to a stop and stay blocked, so other cars no longer hit
            // it.
            if (x / 44 > trackLength) {
                carState[car] = 2;
                carSpeed[car] -= 10;
                if (carSpeed[car] < 0) {
                    carSpeed[car] = 0;
                }
                carBlocked[car] = true;
                return;
            }
            // Tiles two blocks (88 pixels) ahead in the car's own lane and in both neighbours;
            // lanes out of range read 500.
            int ahead = tileAt(x + 88, carLane[car]);
            int above = tileAt(x + 88, carLane[car] - 1);
            int below = tileAt(x + 88, carLane[car] + 1);
            // A side lane with an ordinary tile scores 0, or 9 if the player or another car sits
            // beside this one there. Beside means 0 to 44 pixels ahead or up to 5 pixels behind,
            // and less than 35 pixels away vertically.
            if (above < 8 && above >= 0) {
                above = 0;
                if (x <= scrollX + 5 && scrollX - x < 44 && y > playerY && y - playerY < 35) {
                    above = 9;
                }
                int other = 7;
                while (--other >= 0) {
                    int otherX = carX[other];
                    int otherY = carY[other];
                    if (x <= otherX + 5 && otherX - x < 44 && y > otherY && y - otherY < 35) {
                        above = 9;
                    }
                }
            }
            if (below < 8 && below >= 0) {
                below = 0;
                if (x <= scrollX + 5 && scrollX - x < 44 && y < playerY && playerY - y < 35) {
                    below = 9;
                }
                int other = 7;
                while (--other >= 0) {
                    int otherX = carX[other];
                    int otherY = carY[other];
                    if (x <= otherX + 5 && otherX - x < 44 && y < otherY && otherY - y < 35) {
                        below = 9;
                    }
                }
            }
            // The own lane scores 9 when the player or a car is up to 73 pixels ahead within 6
            // pixels vertically, or when any computer car past 44 * trackLength is ahead in that
            // lane. This happens only while both sides are free, so a boxed-in car holds its lane.
            if (ahead < 8 && ahead >= 0) {
                ahead = 0;
                if (x < scrollX && scrollX - x < 73 && y - playerY < 6 && playerY - y < 6 && below != 9 && above != 9) {
                    ahead = 9;
                }
                int other = 7;
                while (--other >= 0) {
                    int otherX = carX[other];
                    int otherY = carY[other];
                    if (x < otherX && (otherX - x < 73 || otherX > 44 * trackLength) && y - otherY < 6
                            && otherY - y < 6 && below != 9 && above != 9) {
                        ahead = 9;
                    }
                }
            }
            // A car that has just recovered treats ramps, dirt and junk ahead as free road and
            // dodges only cars.
            if (carStuck[car] && ahead != 9) {
                ahead = 0;
            }
            // Stop a lane change that would leave the road.
            if (above == 500 && carState[car] == 3) {
                carState[car] = 0;
            }
            if (below == 500 && carState[car] == 4) {
                carState[car] = 0;
            }
            // Advance the generator; roll is its top eight bits, 0 to 255. With odds of 6 in 256
            // the lane ahead scores one worse, so the car may drift to a side lane.
            randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
            int roll = (int) (randomSeed >>> 40 & 255);
            if (roll < 6 && ahead < 500) {
                ahead++;
            }
            // Keep the lane while it scores no worse than either side. A car within 3 pixels of
            // the lane centre returns to plain driving unless it is on nitro.
            if (ahead <= below && ahead <= above && ahead < 8) {
                int laneCenter = laneY[carLane[car]];
                if (laneCenter - y < 3 && y - laneCenter < 3 && carState[car] != 1) {
                    carState[car] = 0;
                }
            } else if (carState[car] == 0 || carState[car] == 1) {
                // Equal side scores are broken by whether the millisecond clock is odd; otherwise
                // the lower score wins. An off-road side forces the other direction when the lane
                // ahead scores 10 or more.
                if (below <= ahead && below == above) {
                    if (0L != System.currentTimeMillis() % 2) {
                        carState[car] = 4;
                    } else {
                        carState[car] = 3;
                    }
                } else if (below <= ahead && below <= above) {
                    carState[car] = 4;
                } else {
                    carState[car] = 3;
                }
                if (above == 500 && ahead >= 10) {
                    carState[car] = 4;
                }
                if (below == 500 && ahead >= 10) {
                    carState[car] = 3;
                }
            }
            // Lane changes move 3 pixels per frame. The lane is recomputed and collisions are
            // rechecked at once, so swerving into a car crashes immediately.
            if (carState[car] == 3 || carState[car] == 4) {
                if (carState[car] == 3) {
                    carY[car] -= 3;
                } else {
                    carY[car] += 3;
                }
                carLane[car] = (carY[car] - 75 + 4) / 25;
                checkCarCollision(car);
                checkPlayerCollision();
            }
            // Boosting cars accelerate by accel up to 512 + 7 * level and then use nitro. Nitro
            // adds 10 per frame up to 1536 while heat climbs 50 per frame, until heat passes 1000.
            // Example at level 2: nitro starts at speed 526.
            if (carBoosting[car]) {
                if (carSpeed[car] >= 512 + level * 7) {
                    if (carState[car] == 0 && carNitro[car] == 0) {
                        carState[car] = 1;
                    }
                    if (carState[car] == 1) {
                        carNitro[car] += 50;
                        if (carSpeed[car] < 1536) {
                            carSpeed[car] += 10;
                        }
                        if (carNitro[car] > 1000) {
                            carBoosting[car] = false;
                        }
                    } else {
                        carState[car] = 0;
                        carNitro[car] -= 15;
                        if (carNitro[car] < 0) {
                            carNitro[car] = 0;
                        }
                    }
                } else {
                    carState[car] = 0;
                    carSpeed[car] += accel;
                    carNitro[car] -= 15;
                    if (carNitro[car] < 0) {
                        carNitro[car] = 0;
                    }
                }
            } else {
                // Without boost the car cools and loses 10 per frame above the boost threshold, or
                // 1 below it.
                carNitro[car] -= 15;
                if (carNitro[car] < 0) {
                    carNitro[car] = 0;
                }
                carState[car] = 0;
                if (carSpeed[car] >= 512 + level * 7) {
                    carSpeed[car] -= 10;
                } else {
                    carSpeed[car] -= 1;
                }
            }
            // Falling under the threshold re-arms boosting. Above it, a car with over 500 heat
            // quits boosting when the roll drawn above is under 20 - 2 * level, e.g. 14 in 256 at
            // level 3.
            if (carSpeed[car] < 512 + level * 7) {
                carBoosting[car] = true;
            } else if (carBoosting[car] && carNitro[car] > 500 && (int) (randomSeed >>> 40 & 255) < 20 - level * 2) {
                carBoosting[car] = false;
            }
            // The player is rechecked too, since this car may have just moved into it.
            checkCarCollision(car);
            checkPlayerCollision();
            return;
        }
        // Fallback for airborne, ramp and crashed cars: +10 below 512 and then -3, so a net +7
        // below 512 and -3 from 512 up; nitro cools as well.
        if (carSpeed[car] < 512) {
            carSpeed[car] += 10;
        }
        carNitro[car] -= 15;
        if (carNitro[car] < 0) {
            carNitro[car] = 0;
        }
        if (carSpeed[car] > 0) {
            carSpeed[car] -= 3;
            if (carSpeed[car] < 0) {
                carSpeed[car] = 0;
            }
        }
    }

    /**
     * Loads the race images, derives sprite cell sizes from them and clears the player and
     * computer-car driving state. Setting phase 10 makes the next drawIntro build the starting
     * grid.
     */
    private static void loadImages() {
        particleImage = Resources.loadImage("particle.png");
        particleWidth = particleImage.getWidth() / 4;
        particleHeight = particleImage.getHeight();
        pointerImage = Resources.loadImage("pointer.png");
        tipImage = Resources.loadImage("tips.png");
        tipHeight = tipImage.getHeight() / 2;
        tipWidth = tipImage.getWidth();
        numTitleImage = Resources.loadImage("numtitle.png");
        numWidth = numTitleImage.getWidth();
        numHeight = numTitleImage.getHeight() >> 2;
        trackBarImage = Resources.loadImage("g_trak.png");
        trackBarWidth = trackBarImage.getWidth() - 5;
        trackTitleImage = Resources.loadImage("trktitle.png");
        menuExitImage = Resources.loadImage("menuexit.png");
        gameOverImage = Resources.loadImage("gameover.png");
        cloudImage = Resources.loadImage("cloude.png");
        rollbackImage = Resources.loadImage("rollback.png");
        hillSmallImage = Resources.loadImage("hill_sm.png");
        hillMidImage = Resources.loadImage("hill_mid.png");
        hillBigImage = Resources.loadImage("hill_big.png");
        dirtImage = Resources.loadImage("dirt.png");
        junkImage = Resources.loadImage("junk.png");
        digitsImage = Resources.loadImage("123.png");
        digitHeight = digitsImage.getHeight();
        digitWidth = 20;
        digitPad = digitsImage.getWidth() - 12 * digitWidth;
        panelImage = Resources.loadImage("panel.png");
        // Places the panel so its bottom is at y 220, below the 208-pixel play area; HUD drawing
        // widens the clip to 220 to show it.
        panelY = 208 - panelImage.getHeight() + 12;
        heatImage = Resources.loadImage("heat.png");
        redImage = Resources.loadImage("red.png");
        finishImage = Resources.loadImage("finish.png");
        boosting = false;
        jumping = false;
        nitroHeat = 0;
        speed = 0;
        onTrack = false;
        // Only the seven computer cars are cleared here; the intro setup resets carDist and
        // carState.
        for (int i = 0; i < 7; i++) {
            carBlocked[i] = false;
            carSpeed[i] = 0;
            carX[i] = 0;
            carJumping[i] = false;
            carStuck[i] = false;
        }
        intro = true;
        state = 0;
        viewOffset = 0;
        phase = 10;
    }

    /**
     * Advances one computer car by a frame and draws it: updateAi runs first, then the move by
     * carSpeed, then the ramp, jump or crash step for its state. Sprites come from a sheet of 44
     * by 41 cells, with the row chosen by state and the column by animation frame.
     */
    private static void drawCar(Graphics graphics, int car) {
        // y starts as the ground y and becomes the ramp or jump height below.
        int y = carY[car];
        updateAi(car);
        carDist[car] += carSpeed[car];
        carX[car] = carDist[car] / 50;
        currentCarFrame = carFrames[car];
        // The sprite row is the state itself, except that the ramp state 9 uses the airborne row
        // 5.
        int row = carState[car];
        if (carState[car] == 9) {
            row = 5;
        }
        switch (carState[car]) {
            case 0:
                // Ground driving: while carHold runs the car stays blocked; after that it can
                // collide and take ramps again.
                if (carHold[car] > 0) {
                    carHold[car]--;
                    break;
                }
                carBlocked[car] = false;
                break;
            case 5:
                {
                    // peak is a line starting bounceDist above the ground at carLandX and sinking
                    // by bounceScale per 100 pixels. A car that falls below it is held on it, so
                    // the descent never drops faster than that slope.
                    int peak = carTargetY[car] - bounceDist[carRampSize[car]]
                            + (carX[car] - carLandX[car]) * bounceScale[carRampSize[car]] / 100;
                    carDropY[car] -= carVel[car] / 50;
                    if (carDropY[car] > peak) {
                        carDropY[car] = peak;
                    }
                    int here = tileAt(carX[car], carLane[car]);
                    int next = tileAt(carX[car] + 44, carLane[car]);
                    // Falling and more than 13 pixels into a block with a ramp in the next block:
                    // if the car has dropped to that ramp's surface at this x, it rides that ramp
                    // (state 9). A rampX before carLandX + 44 is replaced by the car's own x, so
                    // the slope is then measured from the car.
                    if (next > 0 && next <= 3 && carX[car] % 44 > 13 && carVel[car] < 0) {
                        int rampX = carX[car] / 44 * 44 + 13;
                        if (rampX < carLandX[car] + 44) {
                            rampX = carX[car];
                        }
                        int rampY = carTargetY[car] - (carX[car] - rampX) * bounceScale[next] / 100;
                        if (carDropY[car] >= rampY) {
                            carJumpX[car] = carX[car];
                            carState[car] = 9;
                            carDropY[car] = rampY;
                            carRampSize[car] = next;
                            carLandX[car] = rampX;
                            y = carDropY[car];
                            break;
                        }
                    } else if (here > 0 && here <= 3 && carVel[car] < 0) {
                        int rampX = (carX[car] / 44 - 1) * 44 + 13;
                        if (rampX < carLandX[car] + 44) {
                            rampX = carX[car];
                        }
                        int rampY = carTargetY[car] - (carX[car] - rampX) * bounceScale[here] / 100;
                        if (carDropY[car] >= rampY) {
                            carDropY[car] = rampY;
                            carState[car] = 9;
                            carJumpX[car] = carX[car];
                            carRampSize[car] = here;
                            carLandX[car] = rampX;
                            y = carDropY[car];
                            break;
                        }
                    } else if (here >= 4 && here <= 6) {
                        int rampX = (carX[car] / 44 - 1) * 44 + 27;
                        if (rampX > carLandX[car] + 44) {
                            carJumpX[car] = carX[car];
                            carLandX[car] = rampX;
                            carRampSize[car] = here - 3;
                        }
                    }
                    // Reaching the ground ends the jump: landed row 2, then seven frames of
                    // braking.
                    if (carDropY[car] >= carTargetY[car]) {
                        carDropY[car] = carTargetY[car];
                        row = 2;
                        carHold[car] = 7;
                        carState[car] = 2;
                    }
                    y = carDropY[car];
                    // Gravity of 40 per frame, which is 0.8 pixels per frame per frame after the
                    // division by 50.
                    carVel[car] -= 40;
                    break;
                }
            case 6:
                // Crash phase 0: the tumble plays 4 ticks per column up to column 3 at tick 12.
                // The car then slides at 512 until it sits on an empty (0) or dirt (8) tile or
                // passes the end. After 2 seconds standing still it recovers as a stuck car.
                if (carPhase[car] == 0) {
                    if (carAnim[car] >= 12) {
                        carAnim[car] = 12;
                        carSpeed[car] = 512;
                        if (carX[car] / 44 > trackLength || track[carX[car] / 44][(carY[car] - 75) / 25] == 0
                                || 8 == track[carX[car] / 44][(carY[car] - 75) / 25]) {
                            carSpeed[car] = 0;
                        }
                        if (carSpeed[car] == 0) {
                            if (0L == carTimes[car]) {
                                carTimes[car] = System.currentTimeMillis();
                            } else if (System.currentTimeMillis() - carTimes[car] > 2000) {
                                carPhase[car] = 1;
                                carTimes[car] = System.currentTimeMillis();
                                carTicks[car] = 0;
                                carStuck[car] = true;
                                carState[car] = 0;
                                carBlocked[car] = false;
                            }
                        }
                    }
                    if (carX[car] - scrollX + viewOffset >= -44 && carX[car] - scrollX + viewOffset < 176) {
                        graphics.setClip(carX[car] - scrollX + viewOffset, y - 41 + 10 - 4, 44, 41);
                        graphics.drawImage(currentCarFrame, carX[car] + viewOffset - scrollX - 44 * (carAnim[car] / 4),
                                y - 41 + 10 - 4 - row * 41, 0);
                    }
                    carAnim[car]++;
                    return;
                }
                // In phase 1 the car blinks, drawing column 1 of row 0 on even four-tick spans
                // until carAnim reaches 160.
                if (1 == carPhase[car] && carAnim[car] / 4 < 40) {
                    if (carAnim[car] / 4 % 2 == 0) {
                        graphics.setClip(carX[car] - scrollX + viewOffset, y + 10 - 41 - 2, 44, 41);
                        graphics.drawImage(currentCarFrame, carX[car] - scrollX + viewOffset - 44, y - 41 + 10 - 2 - 0, 0);
                    }
                    carAnim[car]++;
                    if (carAnim[car] == 160) {
                        carState[car] = 0;
                        carBlocked[car] = false;
                    }
                    return;
                }
                break;
            case 9:
                // Ramp climb: the height rises by bounceScale per 100 pixels past carLandX. Once
                // it exceeds bounceDist the car launches with carVel = carSpeed * bounceFactor /
                // 100, scaled by the run since carJumpX (capped at 50 pixels) and cut by 100 when
                // the run is under 33. Example: small ramp, speed 512, full run gives 204, so the
                // car rises 4 pixels in the first frame.
                y = carTargetY[car] - (carX[car] - carLandX[car]) * bounceScale[carRampSize[car]] / 100;
                if (carTargetY[car] - y > bounceDist[carRampSize[car]]) {
                    carState[car] = 5;
                    carVel[car] = carSpeed[car] * bounceFactor[carRampSize[car]] / 100;
                    if (carX[car] - carJumpX[car] > 50) {
                        carJumpX[car] = carX[car] - 50;
                    }
                    carVel[car] *= carX[car] - carJumpX[car];
                    carVel[car] /= 50;
                    if (carX[car] - carJumpX[car] < 33) {
                        carVel[car] -= 100;
                    }
                    // The descent line starts 17 pixels past the launch point.
                    carLandX[car] = carX[car] + 17;
                    carDropY[car] = y;
                    carJumping[car] = true;
                }
                break;
            default:
                break;
        }
        // A recovering car is hidden every third frame for 2 seconds; after that the timer clears
        // carStuck.
        if (carStuck[car]) {
            if (System.currentTimeMillis() - carTimes[car] > 2000) {
                carTimes[car] = 0L;
                carStuck[car] = false;
            }
            carTicks[car]++;
            if (carTicks[car] % 3 == 0) {
                return;
            }
        }
        // Cars more than 44 pixels off either screen edge are not drawn but still move.
        if (carX[car] - scrollX >= -44 - viewOffset && carX[car] - scrollX < 176 - viewOffset) {
            graphics.setClip(carX[car] - scrollX + viewOffset, y - 41 + 10 - 4, 44, 41);
            graphics.drawImage(currentCarFrame, viewOffset - 44 * (animCounter & 3) + (carX[car] - scrollX),
                    y - 41 + 10 - 4 - row * 41, 0);
        }
    }

    /**
     * Draws the ramps, dirt and junk of one lane for seven block columns, from two before to four
     * after the block at the left screen edge. drawTrack calls it per lane before that lane's
     * cars, so the cars cover the obstacles.
     */
    private static void drawLaneObstacles(Graphics graphics, int lane) {
        int firstBlock = (scrollX - viewOffset) / 44;
        try {
            graphics.setClip(0, 0, 176, 208);
            int column = 5;
            while (--column >= -2) {
                int index;
                // Columns beyond either end of the track read the nearest end block's tile but are
                // drawn at their own column position.
                for (index = column; firstBlock + index < 0; index++) {}
                for (; firstBlock + index >= track.length; index--) {}
                switch (track[firstBlock + index][lane]) {
                    case 1:
                        graphics.drawImage(hillSmallImage, (firstBlock + column) * 44 - scrollX + viewOffset - 16,
                                75 + (lane + 1) * 25 - 52 + 10, 0);
                        continue;
                    case 2:
                        graphics.drawImage(hillMidImage, (firstBlock + column) * 44 - scrollX + viewOffset - 10,
                                75 + (lane + 1) * 25 - 52, 0);
                        continue;
                    case 3:
                        graphics.drawImage(hillBigImage, (firstBlock + column) * 44 - scrollX + viewOffset - 20,
                                75 + (lane + 1) * 25 - 63, 0);
                        continue;
                    case 8:
                        graphics.drawImage(dirtImage, (firstBlock + column) * 44 - scrollX + viewOffset + 0,
                                75 + (lane + 1) * 25 - 52 + 28, 0);
                        continue;
                    case 10:
                        graphics.drawImage(junkImage, (firstBlock + column) * 44 - scrollX + viewOffset + 0,
                                75 + (lane + 1) * 25 - 52 + 10, 0);
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * During the intro viewOffset equals scrollX, so a car's world x is also its screen x; the
     * animation column is frameCounter modulo 4.
     */
    private static void drawIntroCar(int car, Graphics graphics) {
        graphics.setClip(carX[car], carY[car] - 41 + 10, 44, 41);
        introCarFrame = carFrames[car];
        graphics.drawImage(introCarFrame, carX[car] - frameCounter % 4 * 44, carY[car] - 41 + 10 - 4, 0);
    }

    /**
     * Runs the pre-race sequence one frame per call. Phase 10 builds a random grid, phase 0 rolls
     * the cars to their spots while the title slides in, and phase 2 shows the intro tips and the
     * countdown, clearing intro when it ends.
     */
    private static void drawIntro(Graphics graphics) {
        switch (phase) {
            case 0:
                {
                    // The pointer's floor is the top of the player's sprite, 31 pixels above its
                    // ground y.
                    pointerY = 0;
                    pointerVel = 0;
                    groundY = playerY - 41 + 10;
                    // Each frame starts as if all cars had arrived; any car still short of its
                    // spot sets phase back to 0.
                    phase = 2;
                    for (int i = 0; i < 4; i++) {
                        int front = carOrder[i];
                        drawIntroCar(front, graphics);
                        if (carDist[front] < carTargetX[front]) {
                            carDist[front] += carSpeed[front];
                            carX[front] = carDist[front] / 50;
                            phase = 0;
                        }
                        // Overshoot is clamped to the spot and the car is stopped.
                        if (carDist[front] > carTargetX[front]) {
                            carDist[front] = carTargetX[front];
                            carSpeed[front] = 0;
                            carX[front] = carDist[front] / 50;
                        }
                        int back = carOrder[i + 4];
                        drawIntroCar(back, graphics);
                        if (carDist[back] < carTargetX[back]) {
                            carDist[back] += carSpeed[back];
                            carX[back] = carDist[back] / 50;
                            phase = 0;
                        }
                        if (carDist[back] > carTargetX[back]) {
                            carDist[back] = carTargetX[back];
                            carSpeed[back] = 0;
                            carX[back] = carDist[back] / 50;
                        }
                    }
                    frameCounter++;
                    graphics.setClip(0, 0, 176, 208);
                    // The camera follows the player's grid car, so world and screen x stay equal.
                    scrollAccum = carDist[7];
                    scrollX = carX[7];
                    viewOffset = scrollX;
                    if (titleX < 0) {
                        titleX += 7;
                    }
                    // The title is centred plus titleX, only the upper half of its image is shown,
                    // and the track number follows it.
                    int titleLeft = titleX + (176 - trackTitleImage.getWidth() >> 1);
                    graphics.setClip(0, 104, 176, trackTitleImage.getHeight() >> 1);
                    graphics.drawImage(trackTitleImage, titleLeft, 104, 0);
                    BitmapFont.setFrame(3);
                    BitmapFont.drawStringRow(new StringBuffer(" ").append(level + 1), titleLeft + trackTitleImage.getWidth(), 104, graphics);
                    return;
                }
            case 2:
                frameCounter++;
                for (int i = 0; i < 4; i++) {
                    drawIntroCar(carOrder[i], graphics);
                    drawIntroCar(carOrder[i + 4], graphics);
                }
                if (titleX < 176) {
                    titleX += 7;
                    int titleLeft = titleX + (176 - trackTitleImage.getWidth() >> 1);
                    graphics.setClip(0, 104, 176, trackTitleImage.getHeight() >> 1);
                    graphics.drawImage(trackTitleImage, titleLeft, 104, 0);
                    BitmapFont.setFrame(3);
                    BitmapFont.drawStringRow(new StringBuffer(" ").append(level + 1), titleLeft + trackTitleImage.getWidth(), 104, graphics);
                }
                // Tips come first; the countdown starts on the first frame after showStartTips
                // returns false.
                if (introPlaying) {
                    introPlaying = showStartTips(graphics);
                }
                if (introStart == 0L && !introPlaying) {
                    introStart = System.currentTimeMillis();
                    animFrame = 0;
                    animSub = 0;
                }
                // Cell 11 - animFrame of the digit strip is shown, so animFrame 0 shows cell 11
                // and the display counts down.
                if (introStart > 0L) {
                    graphics.setClip((176 - digitWidth) / 2, (208 - digitHeight) / 2, digitWidth, digitHeight);
                    graphics.drawImage(digitsImage, (176 - digitWidth) / 2 - (11 - animFrame) * digitWidth, (208 - digitHeight) / 2, 0);
                }
                // Steps every 150 ms. Cells where animFrame % 4 is 3 hold for four extra steps,
                // 750 ms in all, while the others advance each step with sound 2.
                if (System.currentTimeMillis() - introStart > 150 && !introPlaying) {
                    introStart = System.currentTimeMillis();
                    if (animFrame % 4 == 3) {
                        if (animSub < 3) {
                            animSub++;
                        } else {
                            animSub = 0;
                            animFrame++;
                        }
                    } else {
                        animFrame++;
                        SoundPlayer.playSound(2);
                    }
                }
                // At 12, sound 3 is retried until it plays and then the race begins; paint shows
                // the strip's final image for 900 ms afterwards.
                if (12 == animFrame) {
                    while (!SoundPlayer.playSound(3)) {}
                    intro = false;
                }
                graphics.setClip(0, 0, 176, 208);
                // bouncing pointer above the player's car
                pointerVel += 40;
                pointerY += pointerVel / 50;
                if (pointerY >= groundY) {
                    if (pointerVel < 280) {
                        pointerVel = 280;
                    }
                    pointerVel = -pointerVel / 2;
                    pointerY = groundY;
                }
                // The pointer is drawn near the middle of the player car, whose screen x equals
                // scrollX during the intro.
                graphics.drawImage(pointerImage, scrollX + 20 - pointerImage.getWidth() / 2, pointerY - pointerImage.getHeight(), 0);
                break;
            case 10:
                {
                    // Setup: placement -1 marks the race as not yet finished.
                    placement = -1;
                    scrollX = 0;
                    viewOffset = 0;
                    tipIndex = 0;
                    introStart = 0L;
                    phase = 0;
                    frameCounter = 0;
                    // shuffle the start order
                    byte[] order = new byte[8];
                    for (int i = 0; i <= 7; i++) {
                        order[i] = (byte) carOrder[i];
                    }
                    for (int i = 7; i >= 0; i--) {
                        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
                        int pick = (int) ((randomSeed >>> 40 & 255) * (i + 1)) / 256;
                        carOrder[i] = order[pick];
                        order[pick] = order[i];
                    }
                    // Computer cars are cleared here; the player, index 7, is placed by the same
                    // loop below as the others.
                    for (int i = 0; i < 7; i++) {
                        carSpeed[i] = 0;
                        carX[i] = 0;
                        carDist[i] = 0;
                        carState[i] = 0;
                        carBlocked[i] = false;
                        carJumping[i] = false;
                        carBoosting[i] = false;
                    }
                    // Front row, lanes 0 to 3: spots 132, 88, 132, 88 pixels with delays 0, 0, 5,
                    // 5. Back row: spots 44, 0, 44, 0 with delays 10, 10, 15, 15.
                    carTargetX[carOrder[0]] = 6600;
                    carTargetX[carOrder[1]] = 4400;
                    carTargetX[carOrder[2]] = 6600;
                    carTargetX[carOrder[3]] = 4400;
                    carTargetX[carOrder[4]] = 2200;
                    carTargetX[carOrder[5]] = 0;
                    carTargetX[carOrder[6]] = 2200;
                    carTargetX[carOrder[7]] = 0;
                    startDelay[carOrder[0]] = 0;
                    startDelay[carOrder[1]] = 0;
                    startDelay[carOrder[2]] = 5;
                    startDelay[carOrder[3]] = 5;
                    startDelay[carOrder[4]] = 10;
                    startDelay[carOrder[5]] = 10;
                    startDelay[carOrder[6]] = 15;
                    startDelay[carOrder[7]] = 15;
                    // Lane i holds one front and one back car at ground y 88, 113, 138 or 163. The
                    // front car starts 54 to 117 pixels before x 0, the back car one to four
                    // blocks behind it, and both roll in at 50 to 81 units, about 1 to 1.6 pixels,
                    // per frame.
                    for (int i = 0; i < 4; i++) {
                        carLane[carOrder[i]] = i;
                        carLane[carOrder[i + 4]] = i;
                        carY[carOrder[i]] = 75 + (i + 1) * 25 - 12;
                        carY[carOrder[i + 4]] = 75 + (i + 1) * 25 - 12;
                        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
                        carDist[carOrder[i]] = (-(int) (randomSeed >>> 42) - 10 - 44) * 50;
                        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
                        carDist[carOrder[i + 4]] = carDist[carOrder[i]] - ((int) (randomSeed >>> 46) + 1) * 44 * 50;
                        carX[carOrder[i]] = carDist[carOrder[i]] / 50;
                        carX[carOrder[i + 4]] = carDist[carOrder[i + 4]] / 50;
                        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
                        carSpeed[carOrder[i]] = 50 + (int) (randomSeed >>> 43);
                        carSpeed[carOrder[i + 4]] = carSpeed[carOrder[i]];
                    }
                    scrollAccum = carDist[7];
                    scrollX = carX[7];
                    viewOffset = scrollX;
                    playerY = carY[7];
                    // The title starts off screen to the left.
                    titleX = -132;
                    animFrame = 0;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Two scrolling layers: clouds move at half the camera speed and the rollback layer at full
     * speed, each drawn twice 176 pixels apart to wrap around.
     */
    private static void drawBackground(Graphics graphics) {
        int cloudX = -((scrollX - viewOffset >> 1) % 176);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(cloudImage, cloudX, 0, 0);
        graphics.drawImage(cloudImage, 176 + cloudX, 0, 0);
        int rollX = -((scrollX - viewOffset) % 176);
        graphics.drawImage(rollbackImage, rollX, 0, 0);
        graphics.drawImage(rollbackImage, 176 + rollX, 0, 0);
    }

    /**
     * Player counterpart of drawCar: applies the ramp, jump or crash step for state, with steering
     * from the keys, then draws car 7 at screen x viewOffset. animCounter advances in the finally
     * block on every call, including the early returns.
     */
    private static void drawPlayer(Graphics graphics) {
        int y = playerY;
        try {
            currentCarFrame = carFrames[7];
            int row = state;
            switch (state) {
                // Rolling out after the finish: first place shows row 5, every other place row 0.
                case -1:
                    if (placement > 0) {
                        row = 0;
                        break;
                    }
                    row = 5;
                    break;
                case 5:
                    {
                        // peak is the descent line as in drawCar. Being held on it pays out the
                        // airtime streak, and each frame spent at or above it adds one to the
                        // streak.
                        int peak = targetY - bounceDist[rampSize] + (scrollX - jumpX) * bounceScale[rampSize] / 100;
                        // Holding key bit 1 lifts the car 4 extra pixels per frame; vertSpeed is
                        // divided by 100 here, not by 50 as for computer cars.
                        if ((GameCanvas.keys & 1) != 0) {
                            currentY = currentY - (vertSpeed / 100 + 4);
                        } else {
                            currentY = currentY - vertSpeed / 100;
                        }
                        if (currentY > peak) {
                            currentY = peak;
                            levelScore += streak * multiplier;
                            totalScore += streak * multiplier;
                            streak = 0;
                        } else {
                            streak = streak + 1;
                        }
                        int here = tileAt(scrollX, carLane[7]);
                        int next = tileAt(scrollX + 44, carLane[7]);
                        // Catching a ramp while falling works as in drawCar and raises the
                        // multiplier, so the next payout counts this ramp too.
                        if (next > 0 && next <= 3 && scrollX % 44 > 13 && vertSpeed < 0) {
                            int rampX = scrollX / 44 * 44 + 13;
                            if (rampX < jumpX + 44) {
                                rampX = scrollX;
                            }
                            int rampY = targetY - (scrollX - rampX) * bounceScale[next] / 100;
                            if (currentY >= rampY) {
                                state = 9;
                                startX = scrollX;
                                currentY = rampY;
                                multiplier++;
                                rampSize = next;
                                jumpX = rampX;
                                y = currentY;
                                break;
                            }
                        } else if (here > 0 && here <= 3 && vertSpeed < 0) {
                            int rampX = (scrollX / 44 - 1) * 44 + 13;
                            if (rampX < jumpX + 44) {
                                rampX = scrollX;
                            }
                            int rampY = targetY - (scrollX - rampX) * bounceScale[here] / 100;
                            if (currentY >= rampY) {
                                currentY = rampY;
                                state = 9;
                                startX = scrollX;
                                multiplier++;
                                rampSize = here;
                                jumpX = rampX + 17;
                                y = currentY;
                                break;
                            }
                        } else if (here >= 4 && here <= 6) {
                            int rampX = (scrollX / 44 - 1) * 44 + 27;
                            if (rampX > jumpX + 44) {
                                jumpX = rampX;
                                startX = scrollX;
                                rampSize = here - 3;
                                int peakY = targetY - bounceDist[rampSize] + (scrollX - jumpX) * bounceScale[rampSize] / 100;
                                if (currentY >= peakY) {
                                    currentY = peakY;
                                }
                            }
                        }
                        // Landing needs the ground reached and the car more than half the hill
                        // sprite's width past jumpX. It pays out the streak, brakes for 7 frames
                        // and ends air steering.
                        if (currentY >= targetY && scrollX - jumpX > selectedHill.getWidth() / 2) {
                            levelScore += streak * multiplier;
                            totalScore += streak * multiplier;
                            streak = 0;
                            currentY = targetY;
                            row = 2;
                            brakeTicks = 7;
                            state = 2;
                            airSteering = false;
                            carLane[7] = (playerY - 75 + 4) / 25;
                        }
                        y = currentY;
                        // Air steering moves the ground line with the car by 4 pixels per frame,
                        // only while playerY is above 81 for up or below 167 for down.
                        if (airSteering && (GameCanvas.keys & 1) != 0 && canSteer(-1) && playerY > 81) {
                            targetY -= 4;
                            playerY -= 4;
                        }
                        if (airSteering && (GameCanvas.keys & 2) != 0 && canSteer(1) && playerY < 167) {
                            targetY += 4;
                            playerY += 4;
                            carLane[7] = (playerY - 75 + 4) / 25;
                        }
                        vertSpeed -= 40;
                        break;
                    }
                case 6:
                    // While crashed, the view drifts back toward the left edge by one pixel per
                    // frame.
                    if (viewOffset > 0) {
                        viewOffset--;
                    }
                    // Same crash sequence as in drawCar, using frameTick, crashPhase and
                    // carWaitStart; recovery sets recovering instead of carStuck.
                    if (crashPhase == 0) {
                        if (frameTick >= 12) {
                            frameTick = 12;
                            speed = 512;
                            if (scrollX / 44 > trackLength || track[scrollX / 44][(playerY - 75) / 25] == 0
                                    || 8 == track[scrollX / 44][(playerY - 75) / 25]) {
                                speed = 0;
                            }
                            if (speed == 0) {
                                if (0L == carWaitStart) {
                                    carWaitStart = System.currentTimeMillis();
                                } else if (System.currentTimeMillis() - carWaitStart > 2000) {
                                    crashPhase = 1;
                                    carWaitStart = System.currentTimeMillis();
                                    animFrame = 0;
                                    recovering = true;
                                    state = 0;
                                    onTrack = false;
                                }
                            }
                        }
                        graphics.setClip(viewOffset, y + 10 - 41, 44, 41);
                        graphics.drawImage(currentCarFrame, viewOffset - 44 * (frameTick / 4), y - 41 + 10 - row * 41, 0);
                        frameTick++;
                        return;
                    }
                    if (1 == crashPhase && frameTick / 4 < 40) {
                        if (frameTick / 4 % 2 == 0) {
                            graphics.setClip(viewOffset, y + 10 - 41 - 2, 44, 41);
                            graphics.drawImage(currentCarFrame, viewOffset - 44, y - 41 + 10 - 2 - 0, 0);
                        }
                        frameTick++;
                        if (frameTick == 160) {
                            state = 0;
                            onTrack = false;
                        }
                        return;
                    }
                    break;
                case 9:
                    row = 5;
                    // Ramp climb with steering while moving. Launch needs at least 15 pixels into
                    // the block and a rise of at least bounceDist. Example: medium ramp at speed
                    // 512 with a 50-pixel run gives vertSpeed 256, lifting the car 2 pixels in the
                    // first frame.
                    y = targetY - (scrollX - jumpX) * bounceScale[rampSize] / 100;
                    if ((GameCanvas.keys & 1) != 0 && speed > 0 && canSteer(-1) && playerY > 81) {
                        y -= 4;
                        targetY -= 4;
                        playerY -= 4;
                    }
                    if ((GameCanvas.keys & 2) != 0 && speed > 0 && canSteer(1) && playerY < 167) {
                        y += 4;
                        targetY += 4;
                        playerY += 4;
                        carLane[7] = (playerY - 75 + 4) / 25;
                    }
                    if (scrollX % 44 >= 15 && targetY - y >= bounceDist[rampSize]) {
                        state = 5;
                        vertSpeed = speed * bounceFactor[rampSize] / 100;
                        if (scrollX - startX > 50) {
                            startX = scrollX - 50;
                        }
                        vertSpeed *= scrollX - startX;
                        vertSpeed /= 50;
                        if (scrollX - startX < 33) {
                            vertSpeed -= 100;
                        }
                        // The descent line starts 17 pixels ahead of the launch point.
                        jumpX = scrollX + 17;
                        currentY = y;
                        jumping = true;
                    }
                    break;
                default:
                    break;
            }
            // For 2 seconds after recovery every third draw is skipped; animFrame counts these
            // frames.
            if (recovering) {
                if (System.currentTimeMillis() - carWaitStart > 2000) {
                    carWaitStart = 0L;
                    recovering = false;
                }
                animFrame++;
                if (animFrame % 3 == 0) {
                    return;
                }
            }
            // Normal draw using column animCounter modulo 4 and the row given by state.
            graphics.setClip(viewOffset, y + 10 - 41 - 4, 44, 41);
            graphics.drawImage(currentCarFrame, viewOffset - 44 * (animCounter % 4), y - 41 + 10 - 4 - row * 41, 0);
        } finally {
            animCounter++;
        }
    }

    /**
     * paint calls this when no key is held, returning to the plain driving row.
     */
    private static void resetState() {
        if (state != 0) {
            state = 0;
        }
    }

    /**
     * Throttle: cools nitro by 15 + ownedTurbo, adds accel up to cruise speed 512 + 40 *
     * ownedEngine, and clears any steering state when on the ground.
     */
    private static void accelerate() {
        nitroHeat -= 15 + ownedTurbo;
        if (nitroHeat < 0) {
            nitroHeat = 0;
        }
        if (speed < 512 + ownedEngine * 40) {
            speed += accel;
        }
        // In the air the state is left unchanged.
        if (jumping) {
            return;
        }
        if (state != 0) {
            state = 0;
        }
    }

    /**
     * Moves the player 3 pixels down unless a ramp tile lies in the target lane at the current,
     * next or previous block. Below y 168 it steps; otherwise it is set to 168 and driving
     * resumes. Example: 165 becomes 168, lane (168 - 75 + 4) / 25 = 3.
     */
    private static void steerDown() {
        int here = tileAt(scrollX, (playerY + 3 - 75 + 4) / 25);
        int ahead = tileAt(scrollX + 44, (playerY + 3 - 75 + 4) / 25);
        int behind = tileAt(scrollX - 44, (playerY + 3 - 75 + 4) / 25);
        if (here != 1 && here != 2 && here != 3 && ahead != 1 && ahead != 2 && ahead != 3
                && behind != 1 && behind != 2 && behind != 3) {
            if (playerY < 168) {
                playerY += 3;
                state = 4;
            } else {
                playerY = 168;
                state = 0;
            }
            carLane[7] = (playerY - 75 + 4) / 25;
        }
    }

    /**
     * Mirror of steerDown toward the top lane, stopping at y 80.
     */
    private static void steerUp() {
        int here = tileAt(scrollX, (playerY - 3 - 75 + 4) / 25);
        int ahead = tileAt(scrollX + 44, (playerY - 3 - 75 + 4) / 25);
        int behind = tileAt(scrollX - 44, (playerY - 3 - 75 + 4) / 25);
        if (here != 1 && here != 2 && here != 3 && ahead != 1 && ahead != 2 && ahead != 3
                && behind != 1 && behind != 2 && behind != 3) {
            if (playerY > 80) {
                playerY -= 3;
                state = 3;
            } else {
                playerY = 80;
                state = 0;
            }
            carLane[7] = (playerY - 75 + 4) / 25;
        }
    }

    /**
     * Braking shows the landed row 2 and removes 10 speed per frame down to 0; paint also uses it
     * for the landing brake.
     */
    private static void brake() {
        if (2 != state) {
            state = 2;
        }
        if (speed > 0) {
            speed -= 10;
        }
        if (speed < 0) {
            speed = 0;
        }
    }

    /**
     * In the air speed drops 3 per frame but never below 10, and a speed under 10 is raised to 10.
     */
    private static void airDrag() {
        if (speed > 10) {
            speed -= 3;
        }
        if (speed < 10) {
            speed = 10;
        }
    }

    /**
     * Nitro adds 5 below speed 512 and 10 above, plus ownedTurbo, up to 1536. Heat grows by 50 and
     * is capped at 1000 + 150 * ownedTurbo.
     */
    private static void applyNitro() {
        // No nitro in the air; on a ramp the state stays 9 so the climb continues. Example: speed
        // 400 with turbo level 1 gains 6 per frame.
        if (jumping) {
            return;
        }
        if (1 != state && 9 != state) {
            state = 1;
        }
        boosting = true;
        nitroHeat += 50;
        if (speed < 1536) {
            speed += (speed < 512 ? 5 : 10) + ownedTurbo;
        }
        if (nitroHeat > 1000 + ownedTurbo * 150) {
            nitroHeat = 1000 + ownedTurbo * 150;
        }
    }

    private static void checkPlayerRamp() {
        // A climb starts only when no sequence is running or while braking after a landing, so
        // ramps can be taken back to back.
        if (onTrack && state != 2) {
            return;
        }
        int tile = tileAt(scrollX + 44, carLane[7]);
        // A ramp in the next block is entered once the car is more than 13 pixels into the current
        // block. Example: scrollX 103 is 15 pixels into block 2, giving jumpX 2 * 44 + 13 = 101.
        if (tile >= 1 && tile <= 3 && scrollX % 44 > 13) {
            state = 9;
            targetY = playerY;
            jumpX = scrollX / 44;
            jumpX *= 44;
            jumpX += 13;
            startX = jumpX;
            rampSize = tile;
            // A new ramp taken from the ground resets the airtime multiplier and streak.
            multiplier = 1;
            streak = 0;
            onTrack = true;
            selectHill(rampSize);
            airSteering = true;
        }
    }

    private static void checkCarRamp(int car) {
        // Same entry rule as checkPlayerRamp for a computer car, but the slope is measured from
        // the car's current x rather than the ramp base.
        if (carBlocked[car] && carState[car] != 2) {
            return;
        }
        int tile = tileAt(carX[car] + 44, carLane[car]);
        if (tile >= 1 && tile <= 3 && carX[car] % 44 > 13) {
            carState[car] = 9;
            carTargetY[car] = carY[car];
            carLandX[car] = carX[car];
            carJumpX[car] = carX[car];
            carBlocked[car] = true;
            carRampSize[car] = tile;
        }
    }

    // draws dirt particles and returns the speed slowed down by a dirt tile
    private static int applyDirt(Graphics graphics, int x, int y, int speed) {
        // Past the last block, or while the player is airborne, speed is returned unchanged.
        if (x / 44 >= trackLength) {
            return speed;
        }
        if (jumping) {
            return speed;
        }
        // On dirt the speed drops 30 per frame with a floor of 50, so 512 becomes 482. Particles
        // are drawn over the first 35 pixels of the block.
        if (8 == track[x / 44][(y - 75) / 25]) {
            if (x % 44 < 35) {
                graphics.setClip(x - scrollX + viewOffset, y + 10 - particleHeight, particleWidth, particleHeight);
                graphics.drawImage(particleImage, x - scrollX + viewOffset - particleWidth * (animCounter % 4), y + 10 - particleHeight, 0);
            }
            if (speed - 30 > 50) {
                return speed - 30;
            }
            return 50;
        }
        return speed;
    }

    /**
     * Advances and draws one frame: the exit menu, the pause panel, the intro, or the race with
     * its finish roll-out, and finally the hand-off to the next level or out of the race.
     */
    public static void paint(Graphics graphics) {
        drawBackground(graphics);
        // The race runs until the level is done or an exit is chosen; the code after this block
        // handles the end.
        if (!levelDone && !exitRequested) {
            // The exit menu freezes the race with the HUD still visible: key bits 0xf flip the
            // choice, and 0x10 or 0x20 closes the menu.
            if (menuOpen) {
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(panelImage, 0, panelY, 0);
                drawSpeedometer(graphics, speed);
                drawDamage(graphics);
                drawNitroGauge(graphics);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(menuExitImage, (176 - menuExitImage.getWidth()) / 2, (208 - menuExitImage.getHeight()) / 2, 0);
                graphics.setColor(255, 255, 0);
                // Yellow frame around the chosen box: choice 0 lies left of x 88 and choice 1
                // right of it, 28 pixels further on.
                graphics.drawRect(88 + menuChoice * 28 - 25 - 1, 113, 25, 15);
                BitmapFont.drawLines(exitData, 88, (208 - menuExitImage.getHeight()) / 2 + BitmapFont.lineHeight / 2 - 2, graphics);
                if ((GameCanvas.keys & 0xf) != 0) {
                    // playSound is retried until it returns true.
                    while (!SoundPlayer.playSound(0)) {}
                    GameCanvas.clearKeys();
                    menuChoice = 1 - menuChoice;
                }
                if ((GameCanvas.keys & 0x30) != 0) {
                    while (!SoundPlayer.playSound(0)) {}
                    GameCanvas.clearKeys();
                    menuOpen = false;
                    if (menuChoice == 0 && (GameCanvas.keys & 0x20) == 0) {
                        exitRequested = true;
                    }
                }
                return;
            }
            // The pause panel also freezes the race, until key bit 0x10 is pressed.
            if (pausedMenu) {
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(panelImage, 0, panelY, 0);
                drawSpeedometer(graphics, speed);
                drawDamage(graphics);
                drawNitroGauge(graphics);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(menuExitImage, (176 - menuExitImage.getWidth()) / 2, (208 - menuExitImage.getHeight()) / 2, 0);
                BitmapFont.drawLines(pauseData, 88, (208 - menuExitImage.getHeight()) / 2 + BitmapFont.lineHeight / 2, graphics);
                if ((GameCanvas.keys & 0x10) != 0) {
                    pausedMenu = false;
                }
                return;
            }
            // Key bit 0x20 opens the exit menu with choice 1 preselected.
            if ((GameCanvas.keys & 0x20) != 0) {
                menuOpen = true;
                menuChoice = 1;
                GameCanvas.clearKeys();
                return;
            }
            if (intro) {
                drawIntro(graphics);
                drawHud(graphics);
                return;
            }
            // Past the finish at trackLength * 44, the first frame counts the computer cars ahead
            // to get the placement.
            if (scrollX > trackLength * 44) {
                if (placement < 0) {
                    placement = 0;
                    int car = 7;
                    while (--car >= 0) {
                        if (carX[car] > scrollX) {
                            placement++;
                        }
                    }
                }
                // Places 1 to 3 earn 2000, 1000 and 500 points and use rows 0 to 2 of the
                // place-suffix image; other places use row 3 and earn nothing. Example: two cars
                // ahead gives placement 2, shown as 3, worth 500.
                int titleRow = 3 * numHeight;
                int bonus = 0;
                if (placement == 0) {
                    bonus = 2000;
                    titleRow = 0;
                }
                if (placement == 1) {
                    bonus = 1000;
                    titleRow = numHeight;
                }
                if (placement == 2) {
                    bonus = 500;
                    titleRow = numHeight << 1;
                }
                graphics.setClip(0, 104, 176, trackTitleImage.getHeight() >> 1);
                BitmapFont.setFrame(3);
                int titleY = 104 - (trackTitleImage.getHeight() >> 1);
                int left = 176 - BitmapFont.frameWidth - trackTitleImage.getWidth() - numWidth >> 1;
                int numberEnd = BitmapFont.drawStringRow(new StringBuffer().append(placement + 1), left, 104, graphics);
                graphics.drawImage(numTitleImage, numberEnd, 104 - titleRow, 0);
                graphics.drawImage(trackTitleImage, numberEnd + numWidth + 4, titleY, 0);
                BitmapFont.setFrame(0);
                int bonusY = titleY + (trackTitleImage.getHeight() + BitmapFont.lineHeight);
                BitmapFont.drawBytes(bonusData, 88, bonusY, graphics);
                BitmapFont.drawString(new StringBuffer().append(bonus), 88, bonusY + BitmapFont.lineHeight, graphics);
                onTrack = true;
                // The player rolls out losing 8 speed per frame; when speed goes below 0, the
                // bonus is added once and the level ends.
                speed -= 8;
                if (state != 6) {
                    state = -1;
                }
                if (speed < 0 && !levelDone) {
                    speed = 0;
                    levelScore += bonus;
                    totalScore += bonus;
                    levelDone = true;
                    return;
                }
            }
            if (onTrack) {
                // In the air: cool the nitro, apply drag, allow throttle only below speed 100, and
                // let key bit 4 brake.
                if (jumping) {
                    nitroHeat -= 15 + ownedTurbo;
                    if (nitroHeat < 0) {
                        nitroHeat = 0;
                    }
                    airDrag();
                    if ((GameCanvas.keys & 8) != 0 && speed < 100 && speed < 512 + 40 * ownedEngine) {
                        speed += accel;
                    }
                    if ((GameCanvas.keys & 4) != 0) {
                        speed -= 10;
                        if (speed < 0) {
                            speed = 0;
                        }
                    }
                }
                switch (state) {
                    // Landed: brake for brakeTicks frames, then end the sequence.
                    case 2:
                        brake();
                        if (brakeTicks > 0) {
                            brakeTicks--;
                            break;
                        }
                        jumping = false;
                        onTrack = false;
                        break;
                    case 3:
                        steerUp();
                        break;
                    case 4:
                        steerDown();
                        break;
                    // On the ramp one input per frame wins, in this order: throttle (bit 8), nitro
                    // (bit 0x10), brake (bit 4). With none pressed the car coasts.
                    case 9:
                        if ((GameCanvas.keys & 8) != 0) {
                            if (speed < 512 + 40 * ownedEngine) {
                                speed += accel;
                            }
                            break;
                        }
                        if ((GameCanvas.keys & 0x10) != 0 && !holdBoost) {
                            // Nitro can start only with zero heat, but it may continue while
                            // already boosting.
                            if (nitroHeat != 0 && !boosting) {
                                break;
                            }
                            applyNitro();
                            break;
                        }
                        if ((GameCanvas.keys & 4) != 0) {
                            speed -= 10;
                            if (speed < 0) {
                                speed = 0;
                            }
                            break;
                        }
                        if (!boosting) {
                            if (speed > 512 + ownedEngine * 40) {
                                speed -= 10;
                            } else {
                                speed -= 1;
                            }
                            nitroHeat -= 15 + ownedTurbo;
                            if (nitroHeat < 0) {
                                nitroHeat = 0;
                            }
                        }
                        if (speed < 0) {
                            speed = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Normal driving: brake and throttle may both apply in the same frame. Coasting
                // loses 10 above cruise speed and 1 below it.
                if ((GameCanvas.keys & 4) != 0) {
                    brake();
                }
                if ((GameCanvas.keys & 8) != 0) {
                    accelerate();
                } else if (!jumping) {
                    if (!boosting) {
                        if (speed > 512 + ownedEngine * 40) {
                            speed -= 10;
                        } else {
                            speed -= 1;
                        }
                        nitroHeat -= 15 + ownedTurbo;
                        if (nitroHeat < 0) {
                            nitroHeat = 0;
                        }
                    }
                    if (speed < 0) {
                        speed = 0;
                    }
                }
                // Nitro starts only with zero heat, playing sound 4 on its first frame. Releasing
                // it costs 10 more per frame above cruise speed.
                if ((GameCanvas.keys & 0x10) != 0) {
                    if (nitroHeat == 0 || boosting) {
                        if (!boosting) {
                            SoundPlayer.playSound(4);
                        }
                        applyNitro();
                    }
                } else {
                    boosting = false;
                    if (speed > 512 + ownedEngine * 40) {
                        speed -= 10;
                    }
                }
                // Steering needs some speed, and up takes priority over down.
                if ((GameCanvas.keys & 1) != 0 && speed > 0) {
                    steerUp();
                } else if ((GameCanvas.keys & 2) != 0 && speed > 0) {
                    steerDown();
                }
                if (GameCanvas.keys == 0) {
                    resetState();
                }
            }
            // The player first, then all seven computer cars, are checked for crashes before
            // drawing.
            checkPlayerCollision();
            int car = 7;
            while (--car >= 0) {
                checkCarCollision(car);
            }
            drawFinishLines(graphics);
            drawTrack(graphics);
            drawHud(graphics);
            // For 900 ms after the countdown, the final image of the digit strip is shown.
            if (introStart > 0L) {
                if (System.currentTimeMillis() - introStart > 900) {
                    introStart = 0L;
                }
                graphics.setClip((176 - digitPad) / 2, (208 - digitHeight) / 2, digitPad, digitHeight);
                graphics.drawImage(digitsImage, (176 - digitPad) / 2 - 12 * digitWidth, (208 - digitHeight) / 2, 0);
            }
            return;
        }
        // Last place or 18 crashes shows the game-over image for gameOverDelay milliseconds before
        // leaving.
        if (levelDone && (placement == 7 || crashCount >= 18)) {
            if (gameOverStart == 0L) {
                gameOverStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - gameOverStart < gameOverDelay) {
                graphics.drawImage(gameOverImage, (176 - gameOverImage.getWidth()) / 2, (208 - gameOverImage.getHeight()) / 2, 0);
                return;
            }
        }
        // Reached once the game-over delay has passed, or directly when the level ended in any
        // other way.
        levelDone = false;
        Menu.returning = true;
        // Otherwise the next level starts unless it was the last, level index 9. On leaving, level
        // and upgrade values reset; scores are cleared only when the player chose to exit.
        if (placement != 7 && crashCount < 18 && !exitRequested && level != 9) {
            track = Resources.loadTrack(++level);
            GameCanvas.startRace();
        } else {
            GameCanvas.quitRace();
            level = 0;
            crashCount = 0;
            ownedEngine = 0;
            ownedTurbo = 0;
            if (exitRequested) {
                levelScore = 0;
                totalScore = 0;
            } else {
                Menu.returning = false;
                Menu.screen = 1;
                Menu.show();
            }
        }
        showTips = false;
        introPlaying = false;
        // Only bit 1 of settings[0][1] is kept before the settings are saved again.
        byte[][] settings = Resources.loadSettings();
        settings[0][1] &= 2;
        Resources.saveSettings(settings);
        System.gc();
        exitRequested = false;
        GameCanvas.clearKeys();
    }

    /**
     * Sorts the eight cars by depth, then draws each lane's obstacles followed by its cars from
     * far to near. It also shows the race tips, applies dirt and ramp entry, and finally moves the
     * camera.
     */
    private static void drawTrack(Graphics graphics) {
        int car = 7;
        carDrawn[7] = true;
        while (car-- > 0) {
            carDrawn[car] = true;
            if (carJumping[car]) {
                carDepth[car] = carTargetY[car];
                continue;
            }
            carDepth[car] = carY[car];
        }
        if (jumping) {
            carDepth[7] = targetY;
        } else {
            carDepth[7] = playerY;
        }
        // Sentinel 8 has depth 0, below any car's y, so every slot starts with a candidate that
        // any unpicked car beats.
        carDepth[8] = 0;
        // sort the cars by depth, farthest first
        int slot = 8;
        while (--slot >= 0) {
            drawOrder[slot] = 8;
            int candidate = 8;
            while (--candidate >= 0) {
                // Selection sort: each slot from 7 down takes the deepest car not yet picked, so
                // drawOrder[0] ends up farthest away.
                if (carDrawn[candidate] && carDepth[candidate] > carDepth[drawOrder[slot]]) {
                    drawOrder[slot] = candidate;
                }
            }
            carDrawn[drawOrder[slot]] = false;
        }
        // Lanes are drawn top to bottom so lower lanes cover upper ones; within a lane, drawOrder
        // runs from far to near.
        for (int lane = 0; lane < 4; lane++) {
            drawLaneObstacles(graphics, lane);
            for (int i = 0; i <= 7; i++) {
                if (!carDrawn[drawOrder[i]] && carLane[drawOrder[i]] == lane) {
                    if (drawOrder[i] == 7) {
                        drawPlayer(graphics);
                    } else {
                        drawCar(graphics, drawOrder[i]);
                    }
                    carDrawn[drawOrder[i]] = true;
                }
            }
        }
        // A race tip is shown while the player is within four blocks of its block, and it is
        // skipped once the player is past.
        if (showTips) {
            int block = scrollX / 44;
            if (block >= tipThresholds[tipIndex] - 4 && block <= tipThresholds[tipIndex] + 4) {
                drawTip(graphics, tipThresholds[tipIndex]);
            }
            if (block > tipThresholds[tipIndex] + 4) {
                tipIndex++;
            }
            if (tipIndex >= tipThresholds.length) {
                showTips = false;
            }
        }
        // Dirt and ramp entry for each computer car after drawing; crashed cars take no ramps.
        int other = 7;
        while (--other >= 0) {
            carSpeed[other] = applyDirt(graphics, carX[other], carY[other], carSpeed[other]);
            if (carState[other] != 6) {
                checkCarRamp(other);
            }
        }
        // The player gets dirt only when not in a sequence, and the ramp check unless crashed.
        if (!onTrack) {
            speed = applyDirt(graphics, scrollX, playerY, speed);
        }
        if (6 != state) {
            checkPlayerRamp();
        }
        updateScroll();
    }

    /**
     * Moves the player by speed and sets viewOffset, the player's screen x, toward speed * 44
     * divided by cruise speed, so the car drifts right when fast and left when slow.
     */
    private static void updateScroll() {
        scrollAccum += speed;
        scrollX = scrollAccum / 50;
        if (state == 6) {
            if (viewOffset > 0) {
                viewOffset--;
            }
            return;
        }
        int previous = viewOffset;
        // Example with no engine upgrade: speed 256 aims at 256 * 44 / 512 = 22. The offset may
        // grow by at most speed / 50 and shrink by at most 3 per frame.
        viewOffset = speed * 44 / (512 + 40 * ownedEngine);
        if (viewOffset - previous > speed / 50) {
            viewOffset = previous + speed / 50;
        }
        if (previous - viewOffset > 3) {
            viewOffset = previous - 3;
        }
    }

    // 10: ran into a car, negative: side crash with car -n-1, positive: bumped car n-1 from behind
    private static int findCollision(int car) {
        // Returns the first match among cars 0 to 6 in index order. Stuck, jumping or blocked cars
        // are ignored, and only cars within 6 pixels of y count. car 10 stands for the player, who
        // is ignored while onTrack.
        if (car == 10) {
            if (onTrack) {
                return 0;
            }
            for (int i = 0; i < 7; i++) {
                if (!carStuck[i] && !carJumping[i] && !carBlocked[i] && carY[i] - playerY < 6 && playerY - carY[i] < 6) {
                    // Another car ahead within 35 pixels: more than 10 pixels ahead means the
                    // checking car ran into it (10); closer means a side crash. Example: player at
                    // 100, car at 120 gives a gap of 20 and returns 10.
                    if (scrollX <= carX[i] && carX[i] - scrollX < 35) {
                        if (carX[i] - scrollX > 10) {
                            return 10;
                        }
                        return -i - 1;
                    }
                    // Another car behind within 35 pixels: more than 10 pixels back means the
                    // checking car bumped it (i + 1); closer is a side crash.
                    if (scrollX > carX[i] && scrollX - carX[i] < 35) {
                        if (scrollX - carX[i] > 10) {
                            return i + 1;
                        }
                        return -i - 1;
                    }
                }
            }
        } else {
            if (carBlocked[car]) {
                return 0;
            }
            int x = carX[car];
            int y = carY[car];
            for (int i = 0; i < 7; i++) {
                if (!carStuck[i] && !carJumping[i] && !carBlocked[i] && carY[i] - y < 6 && y - carY[i] < 6) {
                    // The car itself is excluded from the ahead test; the behind test needs a
                    // strictly smaller x, which excludes it too.
                    if (x <= carX[i] && carX[i] - x < 35 && car != i) {
                        if (carX[i] - x > 10) {
                            return 10;
                        }
                        return -i - 1;
                    }
                    if (x > carX[i] && x - carX[i] < 35) {
                        if (x - carX[i] > 10) {
                            return i + 1;
                        }
                        return -i - 1;
                    }
                }
            }
        }
        return 0;
    }

    private static void checkPlayerCollision() {
        // Nothing is checked beyond Resources.trackBlocks * 4 blocks.
        if (scrollX / 44 > Resources.trackBlocks * 4) {
            return;
        }
        // Junk (10) in the current block, or in the next one once the player is more than 5 pixels
        // into the block, crashes a grounded player who is not recovering.
        byte here = track[scrollX / 44][(playerY - 75 + 4) / 25];
        byte next = track[scrollX / 44 + 1][(playerY - 75 + 4) / 25];
        if (here == 10 && !jumping && !onTrack && !recovering) {
            crashCount++;
            crashPlayer();
            return;
        }
        if (next == 10 && scrollX % 44 > 5 && !jumping && !onTrack && !recovering) {
            crashCount++;
            crashPlayer();
            return;
        }
        int hit = 0;
        if (!recovering) {
            hit = findCollision(10);
        }
        if (hit == 10) {
            crashCount++;
            crashPlayer();
            return;
        }
        // Side crash: a steering player is placed 10 pixels from the other car, and both crash.
        if (hit < 0) {
            int other = -hit - 1;
            if (state == 3) {
                playerY = carY[other] + 10;
            } else if (state == 4) {
                playerY = carY[other] - 10;
            }
            crashCount++;
            crashPlayer();
            crashCar(other);
            return;
        }
        // Bumping a car from behind crashes that car and earns 100 points.
        if (hit > 0) {
            hit--;
            crashCar(hit);
            levelScore += 100;
            totalScore += 100;
        }
    }

    private static void checkCarCollision(int car) {
        // Computer cars crash on junk only in the first 30 pixels of its block, and not while
        // jumping, blocked or stuck. A collision crashes this car, both cars, or the bumped car,
        // as for the player, but earns no points.
        if (carX[car] / 44 > Resources.trackBlocks * 4 - 1) {
            return;
        }
        byte tile = track[carX[car] / 44][(carY[car] - 75) / 25];
        if (tile == 10 && !carJumping[car] && !carBlocked[car] && !carStuck[car] && carX[car] % 44 < 30) {
            crashCar(car);
            return;
        }
        int hit = 0;
        if (!carStuck[car]) {
            hit = findCollision(car);
        }
        if (hit != 0) {
            if (hit == 10) {
                crashCar(car);
                return;
            }
            if (hit < 0) {
                int other = -hit - 1;
                if (carState[car] == 3) {
                    carY[car] = carY[other] + 10;
                } else if (carState[car] == 4) {
                    carY[car] = carY[other] - 10;
                }
                crashCar(car);
                crashCar(other);
                return;
            }
            if (hit > 0) {
                hit--;
                crashCar(hit);
            }
        }
    }

    /**
     * Starts the crash sequence: tumble state 6, phase 0, animation from tick 0, nitro heat
     * cleared.
     */
    private static void crashPlayer() {
        jumping = false;
        nitroHeat = 0;
        state = 6;
        onTrack = true;
        crashPhase = 0;
        frameTick = 0;
        SoundPlayer.playSound(1);
    }

    /**
     * Per-car crash start; carBlocked keeps the car out of further collisions and ramp entry until
     * it recovers.
     */
    private static void crashCar(int car) {
        carJumping[car] = false;
        carState[car] = 6;
        carBlocked[car] = true;
        carPhase[car] = 0;
        carAnim[car] = 0;
        carNitro[car] = 0;
    }

    private static void drawSpeedometer(Graphics graphics, int speed) {
        graphics.setColor(255, 255, 255);
        // Maps speed onto an angle of about 0 to 179, read through the tables at index angle / 3.
        // Example: speed 769 gives 180 * 768 / 1536 - 1 = 89 and index 29, so the needle runs from
        // the hub (40, 195) straight up to (40, 176).
        int angle = 180 * (speed - 1) / 1536 - 1;
        graphics.drawLine(40 + 20 * cosTable[angle / 3] / 1000, 195 - 20 * sinTable[angle / 3] / 1000, 40, 195);
    }

    private static void drawDamage(Graphics graphics) {
        // The bar grows 2 pixels per crash: the clip reveals 1 + 2 * crashCount pixels of
        // heatImage.
        graphics.setClip(124, 183, 1 + (crashCount << 1), 208);
        graphics.drawImage(heatImage, 124, 183, 0);
        // Eighteen crashes end the level once the player is no longer in the crash state.
        if (crashCount >= 18 && state != 6) {
            levelDone = true;
        }
    }

    private static boolean nitroOverheated() {
        // The first call only starts the timer. Later calls set blink on even 100 ms spans and
        // return true once heat reaches the cap, restarting the timer.
        long currentTimeMillis = System.currentTimeMillis();
        if (0L == coolStart) {
            coolStart = currentTimeMillis;
            return false;
        }
        blink = 0L == (currentTimeMillis - coolStart) / 100 % 2;
        if (nitroHeat >= 1000 + ownedTurbo * 150) {
            coolStart = 0L;
            return true;
        }
        return false;
    }

    private static void drawNitroGauge(Graphics graphics) {
        // Heat is shown in 18 steps of 2 pixels. Example: with cap 1000, heat 500 gives 9 steps,
        // over 8, so the warning runs; 8 steps or fewer stop it.
        int bars = 18 * nitroHeat / (1000 + ownedTurbo * 150);
        blink = false;
        if (bars <= 8) {
            coolStart = 0L;
        } else if (nitroOverheated() && !jumping) {
            bars = 0;
            nitroHeat = 0;
            jumping = false;
            crashCount += 2;
            crashPlayer();
        }
        graphics.setClip(78, 183, 1 + (bars << 1), 208);
        graphics.drawImage(heatImage, 78, 183, 0);
        if (blink) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(redImage, redX, redY, 0);
        }
    }

    private static void drawFinishLines(Graphics graphics) {
        // The start line sits at world x 176 and shows during the first five blocks. The finish
        // line is drawn at world x trackLength * 44, the point where paint starts the roll-out.
        if (scrollX / 44 <= 5) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(finishImage, 176 - scrollX + viewOffset, 77, 0);
        }
        if (trackLength - scrollX / 44 <= 4) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(finishImage, -(44 - ((trackLength + 1) * 44 - scrollX + viewOffset)), 77, 0);
        }
    }

    /**
     * Draws the panel, speed needle, damage and heat bars and progress bar, then the score line at
     * y 15. Pending airtime follows the score as +streak, or +streakXmultiplier when ramps were
     * chained.
     */
    private static void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(panelImage, 0, panelY, 0);
        drawSpeedometer(graphics, speed);
        drawDamage(graphics);
        drawNitroGauge(graphics);
        drawProgress(graphics);
        BitmapFont.setFrame(1);
        int labelEnd = BitmapFont.drawBytesRow(scoreData, 10, 15, graphics);
        int scoreEnd = BitmapFont.drawStringRow(new StringBuffer().append(levelScore), labelEnd, 15, graphics);
        if (streak > 0) {
            if (multiplier == 1) {
                BitmapFont.drawStringRow(new StringBuffer().append(" +").append(streak), scoreEnd, 15, graphics);
                return;
            }
            BitmapFont.drawStringRow(new StringBuffer().append(" +").append(streak).append("X").append(multiplier), scoreEnd, 15, graphics);
        }
    }

    private static void drawProgress(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(trackBarImage, 78, 3, 0);
        int car = 7;
        while (--car >= 0) {
            // Scales world x onto the bar; for example trackLength 60 is 2640 pixels, so on a
            // 100-pixel bar x 1320 sits at 50. Heads stop 3 pixels past the bar's end.
            int position = carX[car] * trackBarWidth / (trackLength * 44);
            if (position > trackBarWidth + 3) {
                position = trackBarWidth + 3;
            }
            graphics.drawImage(headFrames[car], 78 + position, 3, 0);
        }
        int position = scrollX * trackBarWidth / (trackLength * 44);
        if (position > trackBarWidth + 3) {
            position = trackBarWidth + 3;
        }
        // The player's head is drawn last, so it stays on top.
        graphics.drawImage(headFrames[7], 78 + position, 3, 0);
    }

    private static boolean showStartTips(Graphics graphics) {
        // Shows intro tip tipIndex for 2 seconds each. It returns false, ending the intro tips,
        // once the next tip has a positive block threshold and so belongs to the race.
        if (tipTime == 0L) {
            tipTime = System.currentTimeMillis();
        }
        if (tipTime > 0L && System.currentTimeMillis() - tipTime > 2000) {
            tipIndex++;
            tipTime = System.currentTimeMillis();
            if (tipThresholds[tipIndex] > 0) {
                return false;
            }
        }
        drawTip(graphics, 0);
        return true;
    }

    private static void drawTip(Graphics graphics, int block) {
        graphics.setClip(0, 0, 176, 208);
        // The box moves with the track, anchored at world block block; at block 0 during the intro
        // it stays centred because world and screen x match.
        int left = (176 - tipWidth) / 2 + block * 44 - scrollX + viewOffset;
        graphics.drawImage(tipImage, left, 15, 0);
        BitmapFont.setFrame(0);
        BitmapFont.drawBytes(tipsData, left + (tipWidth >> 1), 15 + (tipHeight - BitmapFont.lineHeight) / 2 + 1, graphics);
        // The body has one row per text line plus one. Each row is clipped to its own cell but the
        // image is drawn one cell higher, so body rows show the lower half while the header keeps
        // the upper half.
        int row = tipsText[tipIndex].length + 1;
        while (row >= 1) {
            graphics.setClip(left, 15 + row * tipHeight, tipWidth, tipHeight);
            row--;
            graphics.drawImage(tipImage, left, 15 + row * tipHeight, 0);
        }
        BitmapFont.drawLines(tipsText[tipIndex], left + (tipWidth >> 1), 15 + tipHeight + (tipHeight >> 1), graphics);
    }

    /**
     * Drops every per-race array, sprite and text so they can be collected; paint reads these
     * fields, so reset has to run again before the next race.
     */
    public static void unload() {
        drawOrder = null;
        carDepth = null;
        carDrawn = null;
        carSpeed = null;
        carX = null;
        carDist = null;
        carY = null;
        carLane = null;
        carState = null;
        carBlocked = null;
        carHold = null;
        carTargetY = null;
        carLandX = null;
        carJumpX = null;
        carVel = null;
        carRampSize = null;
        carTicks = null;
        carPhase = null;
        carAnim = null;
        carTimes = null;
        carStuck = null;
        carJumping = null;
        carBoosting = null;
        carNitro = null;
        startDelay = null;
        carTargetX = null;
        carOrder = null;
        carDropY = null;
        // Cars 0 to 6 first, then the player frame at index 7.
        int frame = 7;
        while (--frame >= 0) {
            carFrames[frame] = null;
        }
        carFrames[7] = null;
        carFrames = null;
        int head = 7;
        while (--head >= 0) {
            headFrames[head] = null;
        }
        headFrames[7] = null;
        headFrames = null;
        scoreData = null;
        tipsData = null;
        int tip = 11;
        while (--tip >= 0) {
            tipsText[tip] = null;
        }
        exitData = null;
        bonusData = null;
        pauseData = null;
        particleImage = null;
        pointerImage = null;
        tipImage = null;
        numTitleImage = null;
        trackBarImage = null;
        trackTitleImage = null;
        menuExitImage = null;
        gameOverImage = null;
        cloudImage = null;
        rollbackImage = null;
        hillSmallImage = null;
        hillMidImage = null;
        hillBigImage = null;
        dirtImage = null;
        junkImage = null;
        digitsImage = null;
        panelImage = null;
        heatImage = null;
        redImage = null;
        finishImage = null;
        selectedHill = null;
        System.gc();
        GameCanvas.raceLoaded = false;
    }
}
