/*
 * Maps characters to glyph numbers for BitmapFont. The charset string, given directly or read with
 * readUTF from a resource, lists characters in glyph order; encode packs each character's position
 * plus one into ints, four per int, lowest byte first. A static current map serves
 * BitmapFont.getTextWidth.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharMap {

    private static CharMap current = null;
    private String charset;

    public static CharMap getCurrent() {
        return current;
    }

    public static void setCurrent(CharMap _current) {
        current = _current;
    }

    public CharMap(String charset, boolean isResource) {
        if (isResource) {
            try {
                DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(charset));
                this.charset = dis.readUTF();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            this.charset = charset.toString();
        }
    }

    public final int[] encode(String source) {
        int[] sequence = new int[source.length()];
        for (int i = 0; i < source.length(); i++) {
            // A character absent from charset gets -1 + 1 = 0, an empty slot that the font skips;
            // only the first 255 charset positions fit a one-byte slot.
            sequence[i] = charset.indexOf(source.charAt(i)) + 1;
        }
        // Rounds up to whole ints, e.g. 5 characters need 2.
        int[] result = new int[sequence.length / 4 + (sequence.length % 4 != 0 ? 1 : 0)];
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < 4 && i * 4 + j < sequence.length; j++) {
                result[i] |= sequence[i * 4 + j] << j % 4 * 8;
            }
        }
        return result;
    }
}
