/*
 * Static helpers shared across the game: seeded random numbers, little-endian decoding, extraction
 * of entries from packed resource files, text and number drawing, framed boxes, and a small
 * in-memory record cache mirrored to a MIDP RecordStore. loadImage and loadString both go through
 * readResource, which walks the packed file's offset table and returns one entry's bytes. The byte
 * readers share the scratch buffers oneByte, twoBytes and fourBytes, so a value stays in a buffer
 * only until the next read that uses it. Every record getter, setter and store call indexes into
 * records, so initRecords must run before any of them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
    /**
     * Seeded once from the clock in the static block and shared by every randomBelow call.
     */
    private static Random random;
    private static byte[] oneByte;
    private static byte[] twoBytes;
    private static byte[] fourBytes;
    /**
     * Slots 1 to 4 mirror RecordStore records with the same IDs; slots 0 and 5 are never assigned
     * here. Slot 1 holds two setting bytes. Slot 2 is 26 bytes: stat bytes 0 and 1, a
     * little-endian int at 2..5, and five ints at 6..25. Slots 3 and 4 hold text.
     */
    private static byte[][] records;

    static {
        random = new Random();
        oneByte = new byte[1];
        twoBytes = new byte[2];
        fourBytes = new byte[4];
        GameUtil.random.setSeed(System.currentTimeMillis());
    }

    private GameUtil() {
        super();
    }

    /**
     * Negative draws are flipped before the modulo, so for a positive bound the result lies in
     * 0..bound-1; for example, bound 10 and a draw of -37 give 37 % 10 = 7.
     */
    public static final int randomBelow(final int bound) {
        int nextInt;
        if ((nextInt = GameUtil.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % bound;
    }

    public static final byte readByte(final InputStream inputStream) throws IOException {
        inputStream.read(GameUtil.oneByte);
        return GameUtil.oneByte[0];
    }

    /**
     * Little-endian with the high byte sign-extended: bytes {0x34, 0x12} give 0x1234, and {0x00,
     * 0xFF} give -256.
     */
    public static final short readShort(final InputStream inputStream) throws IOException {
        inputStream.read(GameUtil.twoBytes);
        return (short)(GameUtil.twoBytes[1] << 8 | (GameUtil.twoBytes[0] & 0xFF));
    }

    // The most significant byte keeps its sign.
    public static final int readLittleEndian(final byte[] array, final int offset, final int count) {
        int value = 0;
        // Walks from the last byte to the first, shifting earlier results left eight bits, so
        // {0x10, 0x27} with count 2 yields 0x2710 = 10000; counts above 4 shift the first bytes
        // out of the int.
        for (int i = count - 1; i >= 0; --i) {
            final int shifted = value << 8;
            if (i == count - 1) {
                // The top byte is left unmasked, so its sign bit spreads through the result.
                value = (shifted | array[i + offset]);
            }
            else {
                value = (shifted | (array[i + offset] & 0xFF));
            }
        }
        return value;
    }

    public static final Image loadImage(final String path, final int index) {
        final byte[] resource = readResource(path, index);
        final Image image = Image.createImage(resource, 0, resource.length);
        // The raw entry array is no longer referenced once the image exists, so a collection here
        // can reclaim it.
        System.gc();
        return image;
    }

    public static final String loadString(final String path, final int index) {
        char[] array = null;
        final byte[] resource = readResource(path, index);
        // The entry holds 16-bit little-endian units and the first unit is skipped: a 10-byte
        // entry gives 4 chars from bytes 2..9, and an odd trailing byte is ignored.
        array = new char[resource.length / 2 - 1];
        for (int i = 1; i < resource.length / 2; ++i) {
            array[i - 1] = (char)readLittleEndian(resource, i * 2, 2);
        }
        final String text = new String(array);
        System.gc();
        return text;
    }

    // A packed resource starts with an entry count followed by one offset per entry.
    public static final InputStream openResourceStream(final String path, final int index) {
        try {
            int offset = 0;
            // The lookup goes through String.class, so a name without a leading slash resolves
            // relative to that class's package.
            final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            resourceAsStream.read(GameUtil.fourBytes);
            final int entryCount = readLittleEndian(GameUtil.fourBytes, 0, 4);
            // Every offset is read, even after the wanted one, so the stream ends up just past the
            // table; offsets therefore count from the end of the table, not from the start of the
            // file. An index outside the table leaves offset at 0, which is the first entry.
            for (int i = 0; i < entryCount; ++i) {
                resourceAsStream.read(GameUtil.fourBytes);
                if (i == index) {
                    offset = readLittleEndian(GameUtil.fourBytes, 0, 4);
                }
            }
            resourceAsStream.skip(offset);
            // The stream stays open, positioned at the entry, and the caller reads and closes it;
            // any exception yields null instead.
            return resourceAsStream;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static final byte[] readResource(final String path, final int index) {
        int offset = 0;
        int size = 0;
        try {
            final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            resourceAsStream.read(GameUtil.fourBytes);
            final int entryCount = readLittleEndian(GameUtil.fourBytes, 0, 4);
            // An entry's size is the next offset minus its own, so the table needs one offset past
            // the wanted entry: with offsets {0, 120, 300}, index 1 skips 120 bytes and reads 180,
            // while index 2 has no follower, so size stays 0 and the result is empty.
            for (int i = 0; i < entryCount; ++i) {
                resourceAsStream.read(GameUtil.fourBytes);
                if (i == index) {
                    offset = readLittleEndian(GameUtil.fourBytes, 0, 4);
                }
                else if (i == index + 1) {
                    size = readLittleEndian(GameUtil.fourBytes, 0, 4) - offset;
                }
            }
            resourceAsStream.skip(offset);
            final byte[] array = new byte[size];
            resourceAsStream.read(array);
            resourceAsStream.close();
            return array;
        }
        catch (Exception ex) {
            // A missing resource or any read failure returns null, so loadImage and loadString
            // fail on the null array.
            return null;
        }
    }

    /**
     * Eight one-pixel-offset copies in outlineColor surround the text on all sides, and the final
     * copy in color is drawn on top, so the graphics color is left as color.
     */
    public static final void drawOutlinedString(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int outlineColor, final int color) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // Draws up to maxLines wrapped lines after skipping skipLines; returns true when the text end was reached.
    public static final boolean drawWrappedText(final Graphics graphics, final String text, final int skipLines, int maxLines, final int x, int y, final int width, final int lineHeight) {
        int lineCount = 0;
        int start = 0;
        int end;
        final int textLength = text.length();
        // Each pass takes one line, which always holds at least one char, so the loop always
        // advances; lines split mid-word.
        for (; start < textLength && maxLines > 0; start = end) {
            end = start + 1;
            // The line grows one char at a time. After the check, end is bumped once more, so the
            // line ends one char after the first prefix whose width reaches width, or at the text
            // end.
            for (int substringWidth = x; substringWidth < x + width && end < textLength; substringWidth = x + graphics.getFont().substringWidth(text, start, end - start), ++end) {}
            ++lineCount;
            // Lines up to skipLines are measured and counted but not drawn, which lets callers
            // scroll by raising skipLines.
            if (lineCount > skipLines) {
                graphics.drawSubstring(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                --maxLines;
            }
        }
        // False means maxLines ran out before the text did, so more text remains below.
        return start >= textLength;
    }

    /**
     * Uses the same line-breaking loop as drawWrappedText, so for the same font and width the
     * count matches the lines that method would produce; an empty string gives 0.
     */
    public static final int countLines(final Font font, final String text, final int x, final int y, final int width) {
        int end;
        int lines;
        for (int textLength = text.length(), start = lines = 0; start < textLength; start = end, ++lines) {
            end = start + 1;
            for (int substringWidth = x; substringWidth < x + width && end < textLength; substringWidth = x + font.substringWidth(text, start, end - start), ++end) {}
        }
        return lines;
    }

    // Draws the digits right to left, ending at x; flag 4 starts from x instead, flag 0x20 aligns to the bottom.
    public static final int drawNumber(final Graphics graphics, final GlyphSheet glyphSheet, final int firstGlyph, int x, final int y, final int value, final boolean twoDigits, final int flags) {
        final int[] digits = { 0, 0, 0, 0, 0, 0, 0 };
        final int length = digits.length;
        // Negative values are drawn as 0.
        int remaining = Math.max(value, 0);
        int last;
        // Digits are stored least significant first; when twoDigits is set, a single-digit value
        // runs one more pass, so 5 becomes {5, 0} with last = 1 and is drawn as "05".
        for (last = 0; last < length; ++last) {
            digits[last] = remaining % 10;
            remaining /= 10;
            if ((flags & 0x4) != 0x0) {
                // Under flag 4, x first advances by the total digit width, so the right-to-left
                // pass that follows ends at the original x. For 42 with 8-pixel glyphs at x = 100,
                // x reaches 116, the 2 is drawn at 108 and the 4 at 100, and 116 is returned.
                x += glyphSheet.getFrameWidth(firstGlyph + digits[last]);
            }
            if (remaining == 0) {
                if (!twoDigits || last > 0) {
                    break;
                }
            }
        }
        final int rightEdge = x;
        int drawY = 0;
        if ((flags & 0x20) != 0x0) {
            // Every digit uses the height of the least significant digit's glyph for bottom
            // alignment.
            drawY = y - glyphSheet.getFrameHeight(firstGlyph + digits[0]);
        }
        else {
            drawY = y;
        }
        // Without flag 4, the same 42 at x = 100 draws the 2 at 92 and the 4 at 84, and returns
        // 84, the left edge.
        for (int i = 0; i <= last; ++i) {
            x -= glyphSheet.getFrameWidth(firstGlyph + digits[i]);
            glyphSheet.drawFrame(graphics, x, drawY, firstGlyph + digits[i], 0);
        }
        if ((flags & 0x4) != 0x0) {
            return rightEdge;
        }
        return x;
    }

    public static final void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        // The clip stays set to this rectangle after the call, so later drawing is limited to it
        // until someone resets the clip.
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawBevelBox(final Graphics graphics, int x, int y, int width, int height) {
        // drawRect covers width + 1 pixels, hence the wider clip. With width 20, the outer outline
        // spans x..x+20, the inner one x+1..x+19, and the fill covers x+2..x+18.
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(3967743);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(3997679);
        ++x;
        ++y;
        width -= 2;
        height -= 2;
        graphics.drawRect(x, y, width, height);
        graphics.setColor(12836863);
        ++x;
        ++y;
        --width;
        --height;
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawFrame(final Graphics graphics, final GlyphSheet glyphSheet, int x, int y, final int width, final int height) {
        graphics.setColor(14088956);
        graphics.setClip(x, y, width, height);
        // The fill starts four pixels in, which the four border rows at offsets 0 to 3 then
        // surround.
        graphics.fillRect(x + 4, y + 4, width - 7, height - 7);
        // Each row: color, then four lines (top, bottom, left, right) as start and end points.
        final int[][] array = { { 5198843, 15, 3, width - 15, 3, 15, height - 4, width - 15, height - 4, 3, 15, 3, height - 15, width - 4, 15, width - 4, height - 15 }, { 60159, 15, 2, width - 15, 2, 15, height - 3, width - 15, height - 3, 2, 15, 2, height - 15, width - 3, 15, width - 3, height - 15 }, { 16777215, 15, 1, width - 15, 1, 15, height - 2, width - 15, height - 2, 1, 15, 1, height - 15, width - 2, 15, width - 2, height - 15 }, { 7007480, 15, 0, width - 15, 0, 15, height - 1, width - 15, height - 1, 0, 15, 0, height - 15, width - 1, 15, width - 1, height - 15 } };
        // Each line stops 15 pixels short of the corners, leaving room for corner glyphs 35 to 38.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(array[i][0]);
            graphics.drawLine(x + array[i][1], y + array[i][2], x + array[i][3], y + array[i][4]);
            graphics.drawLine(x + array[i][5], y + array[i][6], x + array[i][7], y + array[i][8]);
            graphics.drawLine(x + array[i][9], y + array[i][10], x + array[i][11], y + array[i][12]);
            graphics.drawLine(x + array[i][13], y + array[i][14], x + array[i][15], y + array[i][16]);
        }
        // All four corners are placed using glyph 35's size, so the corner glyphs are assumed to
        // match it.
        final int cornerWidth = glyphSheet.getFrameWidth(35);
        final int cornerHeight = glyphSheet.getFrameHeight(35);
        glyphSheet.drawFrame(graphics, x, y, 35, 0);
        glyphSheet.drawFrame(graphics, x + width - cornerWidth, y, 36, 0);
        glyphSheet.drawFrame(graphics, x, y + height - cornerHeight, 37, 0);
        glyphSheet.drawFrame(graphics, x + width - cornerWidth, y + height - cornerHeight, 38, 0);
        graphics.setClip(0, 0, PacmanCanvas.screenWidth, PacmanCanvas.screenHeight);
    }

    public static final void clearScreen(final Graphics graphics) {
        // Fills a fixed 500 by 500 area in color 0 and leaves the clip at that size.
        fillColorRect(graphics, 0, 0, 500, 500, 0);
    }

    /**
     * Clears the screen first, then draws each label that is not null, with glyph 1 in the
     * bottom-left corner and glyph 2 in the bottom-right corner, each two pixels in from the
     * edges.
     */
    public static final void drawLabels(final Graphics graphics, final GlyphSheet glyphSheet, final String leftLabel, final String rightLabel) {
        fillColorRect(graphics, 0, 0, 500, 500, 0);
        final int screenWidth = PacmanCanvas.screenWidth;
        final int screenHeight = PacmanCanvas.screenHeight;
        if (leftLabel != null) {
            glyphSheet.drawFrame(graphics, 2, screenHeight - 2 - glyphSheet.getFrameHeight(1), 1, 0);
            // Resets the clip to the screen size before the text, since the clear left it at the
            // fixed 500 by 500 area.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The text sits right of glyph 1.
            drawOutlinedString(graphics, leftLabel, 5 + glyphSheet.getFrameWidth(1), screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 538623, 9502715);
        }
        if (rightLabel != null) {
            glyphSheet.drawFrame(graphics, screenWidth - 2 - glyphSheet.getFrameWidth(2), screenHeight - 2 - glyphSheet.getFrameHeight(2), 2, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The text ends left of glyph 2.
            drawOutlinedString(graphics, rightLabel, screenWidth - 5 - glyphSheet.getFrameWidth(2), screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 538623, 9502715);
        }
    }

    public static final void initRecords() {
        // Builds the defaults that syncStore writes into a new store; the arrays must exist before
        // any getter, setter or store call.
        records = new byte[6][];
        GameUtil.records[1] = new byte[2];
        GameUtil.records[2] = new byte[26];
        GameUtil.records[1][0] = 4;
        GameUtil.records[2][1] = 4;
        GameUtil.records[3] = "536678".getBytes();
        GameUtil.records[4] = "MFABC".getBytes();
    }

    /**
     * Mask bits 0x1, 0x2, 0x4 and 0x8 select records 1, 2, 3 and 4.
     */
    public static final void loadRecords(final int mask) {
        syncStore(0, mask);
    }

    public static final void saveRecords(final int mask) {
        syncStore(1, mask);
    }

    public static final void resetRecords() {
        // Mode 2 resets the stats, and mask 2 makes only record 2 be written back.
        syncStore(2, 2);
    }

    /**
     * A one-byte read is sign-extended, so a stored (byte)200 comes back as -56.
     */
    public static final int getSettingByte(final int index) {
        switch (index) {
            case 0: {
                return readLittleEndian(GameUtil.records[1], 0, 1);
            }
            case 1: {
                return readLittleEndian(GameUtil.records[1], 1, 1);
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Index 2 reads the int at bytes 2..5, and index 6 reads table slot 0..4 at byte 6 + slot * 4.
     * Indices 3 to 5 fall inside that int and return 0, as do all other indices.
     */
    public static final int getStat(final int index, final int slot) {
        switch (index) {
            case 0: {
                return readLittleEndian(GameUtil.records[2], 0, 1);
            }
            case 1: {
                return readLittleEndian(GameUtil.records[2], 1, 1);
            }
            case 2: {
                return readLittleEndian(GameUtil.records[2], 2, 4);
            }
            case 6: {
                return readLittleEndian(GameUtil.records[2], 6 + slot * 4, 4);
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The bytes are decoded with the platform's default charset; indices other than 3 and 4 return
     * null.
     */
    public static final String getText(final int index) {
        switch (index) {
            case 3: {
                return new String(GameUtil.records[3]);
            }

            case 4: {
                return new String(GameUtil.records[4]);
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Indices other than 0 and 1 are ignored.
     */
    public static final void setSettingByte(final int index, final byte value) {
        switch (index) {
            case 0: {
                GameUtil.records[1][0] = value;
                return;
            }

            case 1: {
                GameUtil.records[1][1] = value;
                break;
            }

            default: {
                break;
            }
        }
    }

    public static final void setStat(final int index, int value) {
        switch (index) {
            case 0: {
                // Only the low 8 bits are kept, so getStat returns values above 127 as negative.
                GameUtil.records[2][0] = (byte)value;
                return;
            }

            case 1: {
                GameUtil.records[2][1] = (byte)value;
                return;
            }

            // Written little-endian to match the 4-byte read in getStat(2).
            case 2: {
                GameUtil.records[2][2] = (byte)(value & 0xFF);
                GameUtil.records[2][3] = (byte)(value >>> 8 & 0xFF);
                GameUtil.records[2][4] = (byte)(value >>> 16 & 0xFF);
                GameUtil.records[2][5] = (byte)(value >>> 24 & 0xFF);
                return;
            }

            case 6: {
                // Inserts the value into the five-entry table, shifting lower entries down.
                int i = 0;
                // The table is kept in descending order. The value goes before the first strictly
                // smaller entry, so ties land after equal entries, and the fifth entry drops off.
                // {900, 500, 300, 100, 0} with 400 becomes {900, 500, 400, 300, 100}; a value not
                // above any entry changes nothing.
                while (i < 5) {
                    if (getStat(6, i) < value) {
                        for (int j = i; j < 5; ++j) {
                            final int stat = getStat(6, j);
                            GameUtil.records[2][6 + j * 4] = (byte)(value & 0xFF);
                            GameUtil.records[2][6 + j * 4 + 1] = (byte)(value >>> 8 & 0xFF);
                            GameUtil.records[2][6 + j * 4 + 2] = (byte)(value >>> 16 & 0xFF);
                            GameUtil.records[2][6 + j * 4 + 3] = (byte)(value >>> 24 & 0xFF);
                            value = stat;
                        }
                        return;
                    }
                    ++i;
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    // Mode 0 loads and mode 1 saves the records selected by mask; mode 2 clears the stats and saves them.
    private static void syncStore(int mode, final int mask) {
        try {
            if (mode == 2) {
                // Only bytes 0 to 5 are cleared, so the five-entry table at 6..25 survives a
                // reset; byte 1 then goes back to 4, as set in initRecords.
                for (int i = 0; i < 6; ++i) {
                    GameUtil.records[2][i] = 0;
                }
                GameUtil.records[2][1] = 4;
                // After the reset, the call continues as a normal save.
                mode = 1;
            }
            final RecordStore openRecordStore = RecordStore.openRecordStore("PACMAN100", true);
            final RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            if (enumerateRecords.hasNextElement()) {
                final int numRecords = enumerateRecords.numRecords();
                // The code assumes record IDs equal the records indices; that holds because a new
                // store receives the four records in order and MIDP numbers record IDs from 1.
                for (int j = 0; j < numRecords; ++j) {
                    final int nextRecordId = enumerateRecords.nextRecordId();
                    switch (mode) {
                        case 0: {
                            if (nextRecordId == 1 && (mask & 0x1) != 0x0 || nextRecordId == 2 && (mask & 0x2) != 0x0
                                    || nextRecordId == 3 && (mask & 0x4) != 0x0 || nextRecordId == 4 && (mask & 0x8) != 0x0) {
                                // The array is replaced by the stored bytes, so its length is
                                // whatever was saved.
                                GameUtil.records[nextRecordId] = openRecordStore.getRecord(nextRecordId);
                            }
                            break;
                        }
                        case 1: {
                            if (nextRecordId == 1 && (mask & 0x1) != 0x0 || nextRecordId == 2 && (mask & 0x2) != 0x0
                                    || nextRecordId == 3 && (mask & 0x4) != 0x0 || nextRecordId == 4 && (mask & 0x8) != 0x0) {
                                openRecordStore.setRecord(nextRecordId, GameUtil.records[nextRecordId], 0, GameUtil.records[nextRecordId].length);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            else {
                // On an empty store, mode and mask are ignored: even a load writes fresh defaults,
                // with all 26 stat bytes zeroed and byte 1 set to 4.
                for (int k = 0; k < 26; ++k) {
                    GameUtil.records[2][k] = 0;
                }
                GameUtil.records[2][1] = 4;
                openRecordStore.addRecord(GameUtil.records[1], 0, GameUtil.records[1].length);
                openRecordStore.addRecord(GameUtil.records[2], 0, GameUtil.records[2].length);
                openRecordStore.addRecord(GameUtil.records[3], 0, GameUtil.records[3].length);
                openRecordStore.addRecord(GameUtil.records[4], 0, GameUtil.records[4].length);
            }
            enumerateRecords.destroy();
            openRecordStore.closeRecordStore();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }
}
