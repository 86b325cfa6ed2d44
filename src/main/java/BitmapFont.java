import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles bitmap fonts for strings and bytes.
 */
public final class BitmapFont {

    public static int imageCount, entryCount;

    public static byte[][] entryKeys, entryValues;
    public static Image[] frameImages;
    public static int[][] frameMetrics;
    //Currently selected frame
    public static int currentFrame = -1;

    public static Image currentImage;

    public static int frameWidth, lineHeight, frameHeight, charBase;

    /**
     * a.f holds one "charBase,count" line per frame, each ending in CR LF. Frame i uses image
     * f<i>.png, a vertical strip of count glyphs.
     */
    public static void loadFrames() {
        byte[] data = Resources.readBytes("a.f");
        // The trailing CR LF is excluded, so frames are the CRs before it plus one.
        // "32,10\r\n48,16\r\n" gives 2 frames.
        int len = data.length - 2;
        // Count the frame count
        for (int i = len; --i >= 0;) {
            if ((data[i] == 13) || (i == 0)) {
                imageCount++;
            }
        }
        // Create frame list
        frameImages = new Image[imageCount];
        frameMetrics = new int[imageCount][4];

        // Frame metrics, one comma separated pair per line
        int i = 0;
        int frame = 0;
        for (int x = 0; ; ) {
            i++;
            // The comma ends charBase, and the count runs from after the comma to the CR.
            if (data[i] == 44) {
                // Character base
                frameMetrics[frame][2] = Integer.parseInt(new String(data , x , i - x));
                i++;
                x = i;

                // Character count of the frame image
                while (++i <= len) {
                    if (data[i] == 13) {
                        break;
                    }
                }
                frameMetrics[frame] [3]= Integer.parseInt(new String (data , x , i - x));

                frame += 1;

                // Skip the line break
                i++;
                // i is now at the LF, so the next line begins at i + 1.
                x = i + 1;

                // Parsing stops once the LF of the last line is reached.
                if (i >= len) {
                    break;
                }
            }
        }
        // Load images
        for (i = frameImages.length; --i >=0;) {
            // Load frame image
            frameImages[i] = Resources.loadImage(new StringBuffer("f").append(i).append(".png").toString());

            // Store width and height of the frame
            frameMetrics[i][0] = frameImages[i].getWidth() < 6 ? frameImages[i].getWidth() + 1 : frameImages[i].getWidth();
            // Images narrower than 6 pixels get one extra pixel of spacing. Glyph height is the
            // strip height divided by the count: 160 pixels over 16 glyphs gives 10.
            frameMetrics[i][1] = frameImages[i].getHeight() / frameMetrics[i][3];
        }

        // Set first frame
        setFrame(0);

        loadEntries();
    }

    /**
     * Loads font entries.
     */
    private static void loadEntries() {
        // Collect garbage
        System.gc();

        // a.txt holds "key value" lines ending in CR LF. The key ends at the first space and the
        // value runs to the CR, so values may contain spaces.
        int x = 0, i = 0, longest = 0, len = 0;
        // Count entries
        byte[] buffer, data = Resources.readBytes("a.txt");

        // Lines are counted as in loadFrames, tracking the longest line so the buffer can hold any
        // key or value.
        for (i = data.length - 2; --i >= 0;) {
            if ((data[i] == 13) || (i == 0)) {
                entryCount++;

                if (longest < len) {
                    longest = len;
                }
                len = 0;
            } else {
                len++;
            }
        }

        // Temporary buffer to store entry values
        buffer = new byte[longest + 1];

        // Create entries
        entryKeys = new byte[entryCount][];
        entryValues = new byte[entryCount][];

        // Fill the entries
        int entry = 0;
        for (i = 0; i <= data.length - 1; ) {
            // Read the key
            for (len = 0; i <= data.length - 1; ) {
                // Stop at space
                x = data[i++];
                if ((x == 32) || (x == 13)) {
                    break;
                }
                // Read key char by char
                buffer[len++] = (byte) x;
            }
            // Data ran out inside a key, so that partial key is dropped.
            if (i > data.length - 1) {
                break;
            }
            // Load the key data
            entryKeys[entry] = new byte[len];
            System.arraycopy(buffer, 0, entryKeys[entry], 0, len);

            // Read the value
            if (x == 13) {
                // No value read
                i++;
                // A key with no value gets a single space as its value.
                entryValues[entry] = new byte[1];
                entryValues[entry][0] = 32;
            } else {
                for (len = 0; i <= data.length - 1; ) {
                    // Stop at new line
                    if ((x = data[i++]) == 13) {
                        break;
                    }
                    // Read value bytp by byte
                    buffer[len++] = (byte) x;
                }
                // Skips the LF after the CR.
                i++;

                // Load the value data
                entryValues[entry] = new byte[len];
                System.arraycopy(buffer, 0, entryValues[entry], 0, len);
            }

            // Increase the entry index
            entry += 1;
        }
    }

    /**
     * Returns the entry byte data for the given key.
     *
     * @param key Entry key
     * @return byte buffer with the entry data
     */
    public static byte[] getEntryBytes(String key) {
        // The result is the value reversed and shifted by the current frame's charBase: "AB" with
        // charBase 65 gives {1, 0}. The draw routines walk arrays from the end, restoring text
        // order. Any exception or missing key yields null.
        try {
            // Set up the key array
            byte[] buf, keyData = key.getBytes();
            int len = keyData.length, i, j;

            for (i = entryCount; --i >= 0;) {
                // Key sizes should match
                if (entryKeys[i].length == len) {
                    // Find if they match character by character
                    for (j = entryKeys[i].length; --j >= 0 && entryKeys[i] [j]== keyData[j];);

                    if (j < 0) {
                        buf = new byte[entryValues[i].length];
                        len = buf.length;
                        for (j = len; --j >= 0;) {
                            buf[j] = (byte) ( entryValues[i] [  (len - 1) - j] - charBase);
                        }
                        return buf;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Entry not found
        return null;
    }

    /**
     * A '/' splits lines. Because the bytes are reversed, lines[0] is the last text line: "AB/C"
     * gives lines[0] = C and lines[1] = AB. The key must exist, or entryBytes.length fails on
     * null.
     */
    public static byte[][] getEntryLines(String key) {
        byte[] entryBytes = getEntryBytes(key);
        byte[][] lines;
        int len = entryBytes.length, j, index = 1;

        // Count the lines ("/" represents break for bitmap fonts)
        for (j = len; --j >= 0;) {
            if (entryBytes[j] == 47 - charBase) {
                index += 1;
            }
        }
        // Create the line array
        lines = new byte[index][];

        // Read the lines
        len = 0;
        for (j = entryBytes.length; --j >= 0;) {
            if (entryBytes[j] == 47 - charBase) {
                index -= 1;

                lines[index] = new byte[len];

                // Read line
                System.arraycopy(entryBytes, j + 1, lines[index], 0, len);

                // Reset and continue
                len = 0;
            } else {
                len++;
            }
        }
        lines[0] = new byte[len];
        // Last line
        System.arraycopy(entryBytes, 0, lines[0], 0, len);

        return lines;
    }

    /**
     * Reselecting the current frame does nothing. lineHeight leaves a 2-pixel gap between lines.
     */
    public static void setFrame(int frame) {
        // Already set
        if (frame == currentFrame) {
            return;
        }
        currentFrame = frame;
        currentImage = frameImages[frame];
        frameWidth = frameMetrics[frame][0];
        frameHeight = frameMetrics[frame][1];
        lineHeight = frameHeight + 2;
        charBase = frameMetrics[frame][2];
    }

    public static void drawString(StringBuffer text, int centerX, int y, Graphics g) {
        // Set clip for a single line
        g.setClip(0, y, 176, frameHeight);

        // Read each byte from the parameter string
        int index = 0, len = text.length();
        // Text is centred: 5 characters at width 8 start 20 pixels left of centerX. Characters are
        // shifted by charBase at draw time, not at lookup.
        int xx = centerX - (len * frameWidth >> 1);
        while (index < len) {
            // The strip is drawn shifted up so that only the wanted glyph falls inside the
            // one-line clip.
            g.drawImage(currentImage, xx, y - (text.charAt(index++) - charBase) * frameHeight, 0);
            xx += frameWidth;
        }

    }

    /**
     * Prints a single line of string as bytes.
     *
     * @param bytes Text line to print
     * @param centerX Horizontal center
     * @param y Vertical top position of the line
     * @param g Graphics handle
     */
    public static void drawBytes(byte[] bytes, int centerX, int y, Graphics g) {
        // Set clip for a single line
        g.setClip(0, y, 176, frameHeight);

        // Read each byte from the parameter string
        int i = bytes.length;
        // Table bytes are stored reversed, so they are drawn from the last index to restore text
        // order.
        int xx = centerX - (i * frameWidth >> 1);
        while (--i >=0) {
            g.drawImage(currentImage, xx, y - bytes[i] * frameHeight, 0);
            xx += frameWidth;
        }
    }

    /**
     * Lines are drawn from the highest index down, giving text order from top to bottom.
     */
    public static void drawLines(byte[][] lines, int centerX, int y, Graphics g) {
        // Read each line from the parameter
        for (int i = lines.length; --i>=0 ;) {
            // Set clip for a single line
            g.setClip(0, y, 176, frameHeight);

            // Read each byte from the parameter string
            int j = lines[i].length;
            int sx = centerX - (j * frameWidth >> 1);
            while (--j >= 0) {
                g.drawImage(currentImage, sx, y - lines[i] [j]* frameHeight, 0);
                sx += frameWidth;
            }
            y += lineHeight;
        }
    }

    /**
     * Skips startFrom text lines and draws count lines. With 5 lines, startFrom 1 and count 2, it
     * draws lines[3] then lines[2]. startFrom + count must not exceed lines.length.
     */
    public static void drawLinesFrom(byte[][] lines, int startFrom, int count, int centerX, int y, Graphics g) {
        // Read each line from the parameter
        for (int index = lines.length - startFrom; --count >= 0 ;) {
            // Set clip for a single line
            g.setClip(0, y, 176, frameHeight);

            // Read each byte from the parameter string
            int j = lines[--index].length;
            int sx = centerX - (j * frameWidth >> 1);
            while (--j >= 0) {
                g.drawImage(currentImage, sx, y - lines[index] [j] * frameHeight, 0);
                sx += frameWidth;
            }
            y += lineHeight;
        }
    }

    /**
     * Prints a single line of string as bytes.
     *
     * @param bytes Text line to print
     * @param x Horizontal start position
     * @param y Vertical top position of the line
     * @param g Graphics handle
     */
    public static int drawBytesRow(byte[] bytes, int x, int y, Graphics g) {
        // Set clip for a single line
        g.setClip(0, y, 176, frameHeight);

        // Read each byte from the parameter string
        for (int i = bytes.length; --i >= 0;) {
            // Drawing is left-aligned from x. The return value is the x after the last glyph.
            g.drawImage(currentImage, x, y - bytes[i] * frameHeight, 0);

            x += frameWidth;
        }

        // Return the current horizontal position
        return x;
    }

    /**
     * Prints a single line of string.
     *
     * @param str Text line to print
     * @param x Horizontal start position
     * @param y Vertical top position of the line
     * @param g Graphics handle
     */
    public static int drawStringRow(StringBuffer str, int x, int y, Graphics g) {
        // Set clip for a single line
        g.setClip(0, y, 176, frameHeight);

        // Read each byte from the parameter string
        int index = 0, len = str.length();
        while (index < len) {
            g.drawImage(currentImage, x, y - (str.charAt(index++) - charBase) * frameHeight, 0);

            x += frameWidth;
        }

        // Return the current horizontal position
        return x;
    }
}
