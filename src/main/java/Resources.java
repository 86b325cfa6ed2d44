import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Loads the game's resources from the jar: raw bytes, images, recoloured sprite sheets and
 * tracks. Also keeps the settings table in a record store.
 */
public final class Resources {

    // Blocks of four columns in the loaded track
    public static int trackBlocks;

    // ARGB pixels of the open sprite sheet
    private static int[] sheet;
    private static int sheetWidth, sheetHeight;

    // Settings table, one byte array per record, kept until clearSettings
    private static byte[][] settings;

    /**
     * Reads the whole resource /name, or returns null when it is missing.
     */
    public static byte[] readBytes(String name) {
        // The leading "/" makes the name absolute, from the jar's root rather than the class's
        // package.
        InputStream in = Resources.class.getResourceAsStream(new StringBuffer("/").append(name).toString());
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        // An empty resource gives an empty array, not null.
        return out.toByteArray();
    }

    public static Image loadImage(String name) {
        byte[] data = readBytes(name);
        // The resource must exist: readBytes returns null for a missing one, and data.length then
        // throws.
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Loads a sprite sheet and keeps its pixels for cutFrame and tint.
     */
    public static void openSheet(String name) {
        Image image = loadImage(name);
        sheetWidth = image.getWidth();
        sheetHeight = image.getHeight();
        // One ARGB int per pixel, rows sheetWidth apart. A 40 by 20 sheet takes 800 ints.
        sheet = new int[sheetWidth * sheetHeight];
        image.getRGB(sheet, 0, sheetWidth, 0, 0, sheetWidth, sheetHeight);
    }

    /**
     * Makes an image of the whole sheet in its current colours.
     */
    public static Image cutFrame() {
        // true keeps the alpha channel, so transparent pixels stay transparent.
        return Image.createRGBImage(sheet, sheetWidth, sheetHeight, true);
    }

    /**
     * Shifts the colour channels of every sheet pixel, clamped to 0..255; alpha is kept.
     */
    public static void tint(int red, int green, int blue) {
        // tint changes the kept pixels in place, so two calls add up until openSheet loads the
        // sheet again.
        for (int i = sheet.length; --i >= 0;) {
            int pixel = sheet[i];
            // Each channel is masked to 8 bits inside shift, so sign bits from >> do not leak in.
            // Alpha is copied unchanged.
            sheet[i] = (pixel & 0xff000000) | (shift(pixel >> 16, red) << 16) | (shift(pixel >> 8, green) << 8)
                    | shift(pixel, blue);
        }
    }

    private static int shift(int channel, int amount) {
        // Example: channel 240 with +30 gives 270, clamped to 255. Channel 10 with -30 gives 0.
        channel = (channel & 255) + amount;
        return channel < 0 ? 0 : channel > 255 ? 255 : channel;
    }

    /**
     * Loads track t<level>.bin: one byte per tile, four lanes per column, four columns per
     * block. Two empty columns follow the course for the look-ahead reads.
     */
    public static byte[][] loadTrack(int level) {
        byte[] data = readBytes(new StringBuffer("t").append(level).append(".bin").toString());
        // 16 bytes make one block. Bytes past the last whole block are dropped: 1000 bytes give 62
        // blocks, 248 columns, and 8 bytes unused.
        trackBlocks = data.length / 16;
        RaceScreen.trackLength = trackBlocks * 4;
        // The two extra columns are never written, so they stay all zero.
        byte[][] track = new byte[trackBlocks * 4 + 2][4];
        for (int i = trackBlocks * 16; --i >= 0;) {
            // i >> 2 is the column and i & 3 the lane. Byte 37 goes to column 9, lane 1.
            track[i >> 2][i & 3] = data[i];
        }
        return track;
    }

    /**
     * Reads the settings table once; a new store starts with sound on and both first-play flags.
     */
    public static byte[][] loadSettings() {
        // The table is read only once. After a failed read it stays null, and the next call tries
        // again.
        if (settings == null) {
            try {
                RecordStore store = RecordStore.openRecordStore("settings", true);
                if (store.getNumRecords() == 0) {
                    // A new store gets one record: sound on, both flags set.
                    store.addRecord(new byte[] {1, 3}, 0, 2);
                }
                settings = new byte[store.getNumRecords()][];
                for (int i = settings.length; --i >= 0;) {
                    // Record ids start at 1, so record i + 1 goes to index i.
                    settings[i] = store.getRecord(i + 1);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        return settings;
    }

    /**
     * Writes every record of the table back to the store.
     */
    public static void saveSettings(byte[][] table) {
        // The kept table is replaced even if writing to the store fails.
        settings = table;
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            for (int i = table.length; --i >= 0;) {
                // setRecord only overwrites records that exist. Ids 1 to n match the ones
                // loadSettings read.
                store.setRecord(i + 1, table[i], 0, table[i].length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Drops the kept table; the next loadSettings reads the store again.
     */
    public static void clearSettings() {
        settings = null;
    }
}
