import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Garage menu screen.
 */
public final class GarageScreen {

    // Engine upgrade costs
    public static final int[] engineCosts = {0, 1500, 2550, 3100, 4650, 5200, 6850, 7500, 8100};

    // Turbo upgrade costs
    public static final int[] turboCosts = {0, 2350, 4900, 9000, 15600, 22800, 30000};

    // Engine and turbo names
    public static byte[][] engineNames, turboNames;

    // Garage help text
    public static byte[][] garageHelp;

    public static int menuRow = 1;
    /**
     * Indexed by row 0..4: row 0 is the score row and rows 1..4 match menuRow. textY covers only
     * rows 0..3, because row 4 draws no value.
     */
    public static final int[] rowY = {6, 41, 91, 142, 192};
    public static final int[] textY = {22, 72, 122, 172};
    public static boolean helpLoaded;
    /**
     * Pixels the name indicator slides left for each row. Index 0 is never used, because menuRow
     * never drops below 1.
     */
    public static int[] slideTargets = {0, 25, 55, 55, 25};

    // Upgrade categories
    public static byte[][] upgradeCategories;

    /**
     * engineLevel and turboLevel start at the owned levels, so nothing is priced until Right is
     * pressed. previousRow 2 with slide 0 makes the first slide-back a no-op.
     */
    private static void resetMenu() {
        menuRow = 1;
        currentSlide = previousSlide = 0;
        currentRow = 1;
        previousRow = 2;
        
        engineLevel = RaceScreen.ownedEngine;
        turboLevel = RaceScreen.ownedTurbo;
        repairs = 0;
    }
    public static int repairs = 0;
    public static int engineLevel = 0;
    public static int turboLevel = 0;

    //Currently selected row and its sliding level
    public static int currentRow, currentSlide, previousRow, previousSlide;

    // Garage menu images
    public static Image garageImage = null, menuImage = null, repairImage = null;

    /**
     * Loads the dynamic assets of the garage menu.
     */
    public static void loadAssets() {
        // Load garage menu background
        garageImage = Resources.loadImage("garage.png");

        // Load the name indicator image
        menuImage = Resources.loadImage("g_menu.png");

        // Load the repair cost image
        repairImage = Resources.loadImage("repair.png");

        // Reset menu settings
        resetMenu();

        // Load the table data
        loadTextTables();

        // Garage screen is shown (execute once paint)
        GameCanvas.garageShown = true;
    }

    /**
     * Loads the menu text tables.
     */
    private static void loadTextTables() {
        // Garage help text
        if (helpLoaded) {
            // When helpLoaded is false, garageHelp is left as it is. drawBackground checks the
            // same flag before drawing it.
            garageHelp = BitmapFont.getEntryLines("garage_help");
        }

        // Different engine and turbo names
        engineNames = BitmapFont.getEntryLines("engine_names");
        turboNames = BitmapFont.getEntryLines("turbo_names");

        // Category names for the garage menu
        upgradeCategories = BitmapFont.getEntryLines("upgrade_categories");
    }

    /**
     * Draws the garage menu background and help text.
     */
    private static void drawBackground(Graphics g) {
        // Draw garage menu background
        g.setClip(0, 0, 176, 220);

        // Draw menu background
        g.drawImage(garageImage, 0, 0, 0);

        // Show help text if loaded
        if (helpLoaded) {
            BitmapFont.setFrame(1);

            BitmapFont.drawLines(garageHelp, 56, 10, g);
        }
    }

    /**
     * Updates the garage menu.
     *
     * @param g Graphics handle
     */
    public static void updateGarage(Graphics g) {
        // Select option
        if ((GameCanvas.keys & 16) != 0) {
            // Play select sound
            while (!SoundPlayer.playSound(0));
            //Determine action according to selected row
            switch (menuRow) {
                case 2:
                    //Level engine power, if enough cash
                    if ((RaceScreen.levelScore >= engineCosts[engineLevel]) && (engineLevel != RaceScreen.ownedEngine)) {
                        // Only the price of the selected level is charged, not the levels in
                        // between. Going to level 4 costs 4650 and sets accel to 10. Left never
                        // goes below the owned level, so a purchase only moves up.
                        RaceScreen.ownedEngine = engineLevel;
                        RaceScreen.accel = 6 + engineLevel;
                        RaceScreen.levelScore -= engineCosts[engineLevel];
                    }
                    break;

                case 3:
                    //Level turbo, if enough cash                       
                    if ((RaceScreen.levelScore >= turboCosts[turboLevel]) && (turboLevel != RaceScreen.ownedTurbo)) {
                        // Same rule as the engine: only turboCosts[turboLevel] is charged.
                        RaceScreen.ownedTurbo = turboLevel;
                        RaceScreen.levelScore -= turboCosts[turboLevel];
                    }
                    break;

                case 4:
                    // With helpLoaded false, later garage visits neither load nor draw the help
                    // text. The table is read, changed and written back before clearSettings drops
                    // it.
                    helpLoaded = false;
                    //Update the stored table and leave the garage
                    byte[][] info = Resources.loadSettings();
                    info[0][1] = 0;
                    Resources.saveSettings(info);

                    System.gc();
                    Resources.clearSettings();
                    GameCanvas.setActive(false);
                    break;

            }
        }
        // playSound always returns true, so each sound loop in these key handlers runs once.
        if ((GameCanvas.keys & 1) != 0) {
            // Up, play change sound
            while (!SoundPlayer.playSound(0));

            menuRow--;

            if (menuRow == 0) {
                // Up wraps from row 1 to row 4.
                menuRow = 4;
            }
            // The row being left is remembered so drawMenu can slide its indicator back while the
            // new one slides out.
            previousRow = currentRow;
            currentRow = menuRow;
            previousSlide = currentSlide;
            currentSlide = 0;
        }


        if ((GameCanvas.keys & 2) != 0) {

            while (!SoundPlayer.playSound(0));

            // Down, play change sound
            menuRow %= 4;
            // The modulo maps 4 to 0 before the increment, so rows cycle 1, 2, 3, 4, 1.
            menuRow++;
            previousRow = currentRow;
            currentRow = menuRow;
            previousSlide = currentSlide;
            currentSlide = 0;
        }
        if ((GameCanvas.keys & 4) != 0) {
            // Left
            switch (menuRow) {
                case 1:
                    // Each step moves one crash into repairs for 50 points. Right reverses
                    // exactly that, so repairs * 50 is what can be refunded.
                    if ((50 <= RaceScreen.levelScore) && (RaceScreen.crashCount > 0)) {
                        repairs++;
                        RaceScreen.crashCount--;
                        RaceScreen.levelScore -= 50;
                    }
                    break;

                case 2:
                    // Selection cannot go below the owned level.
                    if (engineLevel > RaceScreen.ownedEngine) {
                        engineLevel--;
                    }
                    break;

                case 3:
                    if (turboLevel > RaceScreen.ownedTurbo) {
                        turboLevel--;
                    }
                    break;
            }
        }
        if ((GameCanvas.keys & 8) != 0) {
            switch (menuRow) {
                case 1:
                    if (repairs > 0) {
                        repairs--;
                        RaceScreen.crashCount++;
                        RaceScreen.levelScore += 50;
                    }
                    break;

                case 2:
                    // The caps 8 and 6 are the last indices of engineCosts and turboCosts.
                    if (engineLevel < 8) {
                        engineLevel++;
                    }
                    break;
                case 3:
                    if (turboLevel < 6) {
                        turboLevel++;
                    }
                    break;
            }

        }

        // Draw garage menu

        if (GameCanvas.garageShown) {
            // drawMenu clears GameCanvas.keys, so each press is handled by one update. While
            // garageShown is false the keys are left untouched.
            drawMenu(g);
        }
    }

    /**
     * Draws the garage menu.
     *
     * @param g Graphics handle
     */
    private static void drawMenu(Graphics g) {
        // Clear keys
        GameCanvas.keys = 0;

        // Draw rest of the menu on top of the background image
        drawBackground(g);
        //Perform sliding animation for selected item
        if (currentSlide < slideTargets[currentRow]) {
            // With target 25 the slide goes 8, 16, 25. With target 55 it goes 8 through 48, then
            // 55.
            currentSlide += 8;
        }
        if (currentSlide > slideTargets[currentRow]) {
            currentSlide = slideTargets[currentRow];
        }

        //Slide back previous item
        if (previousSlide > 0) {
            previousSlide -= 8;
        }
        if (previousSlide < 0) {
            previousSlide = 0;
        }

        //Change clip according to row
        if (currentRow < 4) {
            g.setClip(0, 0, 176, 220);
        } else {
            // Row 4's indicator is clipped to a 13-pixel band starting at y 192.
            g.setClip(0, rowY[4], 176, 13);
        }
        g.drawImage(menuImage, 118 - currentSlide, rowY[currentRow], 0);

        if (previousRow < 4) {
            g.setClip(0, 0, 176, 220);
        } else {
            g.setClip(0, rowY[4], 176, 13);
        }
        g.drawImage(menuImage, 118 - previousSlide, rowY[previousRow], 0);


        BitmapFont.setFrame(1);

        //Draw category names, current levels for each category
        // Draw first row (score)
        BitmapFont.drawBytesRow(upgradeCategories[0], 123, rowY[0] + 2, g);
        BitmapFont.drawStringRow(new StringBuffer().append(RaceScreen.levelScore), 123, textY[0], g);
        // Draw repair costs
        int n = currentRow == 1 ? currentSlide : previousRow == 1 ? previousSlide : 0;
        g.setClip(0, 0, 176, 220);
        // n is this row's slide offset whether it is sliding in or out, so the row's text moves
        // with its indicator.
        int x = 123 - n;
        int y = textY[1] - repairImage.getHeight() - 5;
        // Each crash shows 4 more pixels of repairImage, plus 1; 3 crashes show 13 pixels.
        int w = RaceScreen.crashCount * 4 + 1;
        if (RaceScreen.crashCount > 0) {
            // Draw the repair image clipped by the crash count
            g.setClip(x, y, w, repairImage.getHeight());
            g.drawImage(repairImage, x, y, 0);
        }

        // Second row name and costs
        BitmapFont.setFrame(menuRow == 1 ? 1 : 2);
        BitmapFont.drawBytesRow(upgradeCategories[1], 123 - n, rowY[1] + 2, g);
        BitmapFont.drawStringRow(new StringBuffer().append(repairs * 50), 123 - n, textY[1], g);
        n = currentRow == 2 ? currentSlide : previousRow == 2 ? previousSlide : 0;
        BitmapFont.setFrame(menuRow == 2 ? 1 : 2);
        BitmapFont.drawBytesRow(upgradeCategories[2], 123 - n, rowY[2] + 2, g);
        // An unaffordable level above the owned one switches to frame 2, even on the selected row.
        if ((RaceScreen.levelScore < engineCosts[engineLevel]) && (engineLevel > RaceScreen.ownedEngine)) {
            BitmapFont.setFrame(2);
        }
        // getEntryLines returns lines last-first, so length-1-level picks the level-th text line.
        // engineNames[0], the last text line, replaces the price for the owned level.
        BitmapFont.drawBytesRow(engineNames[engineNames.length - 1 - engineLevel], 123 - n, rowY[2] + 19, g);
        if (engineLevel == RaceScreen.ownedEngine) {
            BitmapFont.drawBytesRow(engineNames[0], 123 - n, textY[2], g);

        } else {
            BitmapFont.drawStringRow(new StringBuffer().append(engineCosts[engineLevel]), 123 - n, textY[2], g);
        }

        // Turbo name and costs
        n = currentRow == 3 ? currentSlide : previousRow == 3 ? previousSlide : 0;
        BitmapFont.setFrame(menuRow == 3 ? 1 : 2);
        BitmapFont.drawBytesRow(upgradeCategories[3], 123 - n, rowY[3] + 2, g);
        if ((RaceScreen.levelScore < turboCosts[turboLevel]) && (turboLevel > RaceScreen.ownedTurbo)) {
            BitmapFont.setFrame(2);
        }
        // Same indexing as engineNames; turboNames[0] replaces the price for the owned level.
        BitmapFont.drawBytesRow(turboNames[turboNames.length - 1 - turboLevel], 123 - n, rowY[3] + 19, g);
        if (turboLevel == RaceScreen.ownedTurbo) {
            BitmapFont.drawBytesRow(turboNames[0], 123 - n, textY[3], g);

        } else {
            BitmapFont.drawStringRow(new StringBuffer().append(turboCosts[turboLevel]), 123 - n, textY[3], g);
        }

        // Last row
        n = currentRow == 4 ? currentSlide : previousRow == 4 ? previousSlide : 0;
        BitmapFont.setFrame(menuRow == 4 ? 1 : 2);
        BitmapFont.drawBytesRow(upgradeCategories[4], 123 - n, rowY[4] + 2, g);

    }

    /**
     * Frees loaded assets of the garage menu.
     */
    public static void unloadAssets() {
        // Free loaded images
        garageImage = menuImage = repairImage = null;

        // Free loaded text tables
        garageHelp = engineNames = turboNames = upgradeCategories = null;

        // Collect garbage
        System.gc();

        // Hide garage menu
        GameCanvas.garageShown = false;
    }


}
