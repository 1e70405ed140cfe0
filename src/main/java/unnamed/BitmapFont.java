/*
 * Bitmap font read from a resource of rectangle-built glyphs, plus text layout over it. Text
 * arrives as ints packing four glyph slots each, lowest byte first, where a byte holds glyph index
 * plus one and 0 is an empty slot; CharMap.encode produces this form. draw and getWidth walk the
 * packed bytes the same way, drawing each glyph as filled rectangles or summing advance widths,
 * and wrapText splits packed text into lines using getWidth and the static spaceCode and
 * newlineCode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Custom bitmap font
 *
 */
public final class BitmapFont {

    private int[][] glyphs;
    public int height;
    private int spacing = 1;
    // Character codes treated as separators by wrapText
    public static int spaceCode = -1;
    public static int newlineCode = -1;

    public BitmapFont(String resourceLocation) throws IOException {
        // The resource is looked up through Object's Class, so a name without a leading slash
        // resolves relative to the java/lang package.
        this(new DataInputStream(new Object().getClass().getResourceAsStream(resourceLocation)));
    }

    private BitmapFont(DataInputStream dis) throws IOException {
        this(dis, 0);
    }

    private BitmapFont(DataInputStream dis, int targetHeight) throws IOException {
        readFont(dis, targetHeight);
    }

    /**
     * Format: a height byte, a glyph count byte, then per glyph a width byte, a rectangle count
     * byte and the rectangles. With targetHeight 0, as the constructors here pass, each rectangle
     * is one int already packed x, y, w, h from high byte to low; otherwise four bytes are scaled
     * by targetHeight/pureHeight, with w and h kept at least 1, e.g. pureHeight 8, targetHeight
     * 12, w 1 gives 12*1/8 = 1.
     */
    private void readFont(DataInputStream dis, int targetHeight) throws IOException {
        targetHeight = Math.max(0, Math.min(255, targetHeight));
        int pureHeight = dis.readUnsignedByte();
        int count = dis.readUnsignedByte();
        height = targetHeight == 0 ? pureHeight : targetHeight;
        glyphs = new int[count][];
        for (int i = 0; i < count; i++) {
            int width = dis.readUnsignedByte();
            int linecount = dis.readUnsignedByte();
            glyphs[i] = new int[linecount + 1];
            // Slot 0 holds the glyph's advance width; rectangles follow in slots 1 and up.
            glyphs[i][0] = targetHeight == 0 ? width : Math.max(1, (targetHeight * width) / pureHeight);
            for (int j = 0; j < linecount; j++) {
                int line;
                if (targetHeight == 0) {
                    line = dis.readInt();
                } else {
                    int x = ((int) dis.readUnsignedByte());
                    int y = ((int) dis.readUnsignedByte());
                    int w = ((int) dis.readUnsignedByte());
                    int h = ((int) dis.readUnsignedByte());
                    line = ((targetHeight * x / pureHeight) << 24)
                            | ((targetHeight * y / pureHeight) << 16)
                            | ((Math.max(1, (targetHeight * w / pureHeight)) << 8))
                            | (Math.max(1, (targetHeight * h / pureHeight)));
                }
                glyphs[i][j + 1] = line;
            }
        }
        dis.close();
    }

    /**
     * Glyphs are drawn left to right at y as their top edge, each advancing glyphX by its width
     * plus spacing, in whatever colour g holds.
     */
    public final void draw(Graphics g, int[] styledText, int x, int y) {
        int glyphX = x;

        for (int i = 0; i < styledText.length; i++) {
            int id = styledText[i];

            for (int j = i * 4; j < (i + 1) * 4; j++) {
                // Example: id 0x00000302 yields glyph indices 1 and 2 (byte minus one), and its
                // two zero bytes give -1 and are skipped.
                int k = ((id >> j % 4 * 8) & 0xFF) - 1;

                if (k >= 0) {
                    drawGlyph(g, glyphX, y, k);
                    glyphX += glyphs[k][0] + spacing;
                }
            }
        }
    }

    /**
     * Turns the anchor into a top-left corner before draw; TOP and LEFT need no shift.
     */
    public final void drawAligned(Graphics g, int[] styledText, int x, int y, int anchor) {
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        }

        if ((anchor & Graphics.VCENTER) > 0) {
            y -= height / 2;
        }

        if ((anchor & Graphics.RIGHT) > 0) {
            x -= getWidth(styledText);
        }

        if ((anchor & Graphics.HCENTER) > 0) {
            x -= getWidth(styledText) / 2;
        }

        draw(g, styledText, x, y);
    }

    public final int getTextWidth(String text) {
        return measureText(text, CharMap.getCurrent());
    }

    private int measureText(String text, CharMap charmap) {
        return getWidth(charmap.encode(text));
    }

    public final int getWidth(int[] styledText) {
        int width = 0;

        for (int i = 0; i < styledText.length; i++) {
            int j;

            int id = styledText[i];

            for (j = i * 4; j < (i + 1) * 4; j++) {
                int k = ((id >> j % 4 * 8) & 0xFF) - 1;

                if (k >= 0) {
                    width += glyphs[k][0] + spacing;
                }
            }
        }

        // Removes the spacing counted after the last glyph, so empty text measures -1.
        width--;
        return width;
    }

    private void drawGlyph(Graphics g, int x, int y, int k) {
        int i;

        // Each rectangle unpacks to x offset, y offset, width and height, one byte each from high
        // to low.
        for (i = 0; i < glyphs[k].length - 1; i++) {
            int line = glyphs[k][i + 1];
            g.fillRect(x + (line >> 24 & 0xFF), y + (line >> 16 & 0xFF), (line >> 8 & 0xFF), line & 0xFF);
        }
    }

    /**
     * Splits packed text into lines at newlines and, where needed to fit width, at spaces. i runs
     * over every byte slot, so segmentStart and lastSeparator are slot indexes, and separator
     * codes are compared in stored form (glyph index plus one). Width is tested only on reaching a
     * separator, so a word wider than width stays whole on its own line.
     */
    public static int[][] wrapText(int[] codes, int width, BitmapFont font) {
        Vector lines = new Vector(5);
        int segmentStart = 0;
        int lastSeparator = 0;
        for (int i = 0; i < codes.length * 4; i++) {
            int merged = codes[i / 4];
            int id = (merged >> i % 4 * 8) & 0xFF;
            if (id == 0) {
                continue;
            }
            if ((id == spaceCode) || (id == newlineCode)) {
                // The segment up to this separator is too wide: break at the last space, or here
                // if the segment has none. Example: with room for "aa bb" only, the space after
                // "aa bb cc" emits "aa bb" and restarts just past the earlier space.
                if (font.getWidth(extractRange(codes, segmentStart, i)) > width) {
                    if (lastSeparator == segmentStart) {
                        lastSeparator = i;
                    }
                    lines.addElement(extractRange(codes, segmentStart, lastSeparator));
                    // i goes back to the break point so the loop's increment resumes at the new
                    // line's first slot, rescanning the words after the break.
                    i = lastSeparator;
                    lastSeparator = i + 1;
                    segmentStart = i + 1;
                } else if (id == newlineCode) {
                    lines.addElement(extractRange(codes, segmentStart, i));
                    segmentStart = i + 1;
                    lastSeparator = i + 1;
                } else if (id == spaceCode) {
                    lastSeparator = i;
                }
            }
        }
        // The text after the last separator was never measured; if too wide and it holds a space,
        // it is split once at that space.
        if ((font.getWidth(extractFrom(codes, segmentStart)) > width) && (lastSeparator > 0) && (lastSeparator > segmentStart)) {
            lines.addElement(extractRange(codes, segmentStart, lastSeparator));
            segmentStart = lastSeparator + 1;
        }
        lines.addElement(extractFrom(codes, segmentStart));
        int[][] result = new int[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (int[]) (int[]) lines.elementAt(i);
        }
        return result;
    }

    private static int[] extractFrom(int[] codes, int start) {
        return extractRange(codes, start, codes.length * 4);
    }

    /**
     * Copies slots start to end-1 into a new packed array beginning at slot 0; (end-start-1)/4+1
     * ints are allocated with truncation toward zero, so an empty range still gets one int.
     */
    private static int[] extractRange(int[] codes, int start, int end) {
        int[] result = new int[(end - start - 1) / 4 + 1];
        for (int i = 0; start < end; start++) {
            result[i / 4] |= ((codes[start / 4] >> start % 4 * 8) & 0xFF) << i % 4 * 8;
            i++;
        }
        // One trailing int holding only empty slots is dropped, so an empty range returns a
        // zero-length array.
        if (result[result.length - 1] == 0) {
            int[] temp = new int[result.length - 1];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = result[i];
            }
            result = temp;
        }
        return result;
    }
}
