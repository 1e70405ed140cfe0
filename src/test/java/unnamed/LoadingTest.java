/*
 * Checks the loading phase and two text primitives against the shared emulator host: the screen
 * shown once loading reaches 100 and the images cached by then, CharMap's packing of character
 * codes into ints, and BitmapFont's measuring and wrapping. Host.start only boots the server and
 * MIDlet on its first call, so these tests share one running MIDlet with the other test classes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void loadingReachesTheFirstScreenWithTheImagesLoaded() throws Exception {
        ChatCanvas canvas = Host.start();
        int screen = ChatCanvas.getSelectedIndex(canvas);
        // Which of the two screens shows depends on whether a profile is stored, as the next
        // assertion pins down.
        assertTrue("screen " + screen, screen == 3 || screen == 87);
        assertEquals(ChatCanvas.hasProfile() ? 3 : 87, screen);
        // 13 named images and the 12 avatar parts of one gender.
        assertEquals(25, canvas.imageCache.size());
        assertEquals(240, ChatCanvas.loadImage(canvas, "top_bar").getWidth());
        // An unknown name gives null rather than throwing.
        assertNull(ChatCanvas.loadImage(canvas, "no_such_image"));
    }

    @Test
    public void charMapEncodesFourCodesAnIntAndZeroForUnknownCharacters() {
        CharMap map = new CharMap("abc", false);
        // Codes are the 1-based position in the alphabet, packed low byte first: "ab" gives 1 then
        // 2, so 0x0201.
        assertArrayEquals(new int[] { 0x0201 }, map.encode("ab"));
        // "ab?ca" gives 1, 2, 0 for the unknown "?", 3 in the first int and the fifth code, 1,
        // alone in a second int.
        assertArrayEquals(new int[] { 0x03000201, 0x01 }, map.encode("ab?ca"));
        assertArrayEquals(new int[0], map.encode(""));
    }

    @Test
    public void bitmapFontMeasuresAndWrapsAtSpacesAndNewlines() throws Exception {
        ChatCanvas canvas = Host.start();
        BitmapFont font = new BitmapFont("/font.dat");
        CharMap map = CharMap.getCurrent();
        int space = font.getWidth(map.encode(" "));
        int word = font.getWidth(map.encode("word"));
        // The numbers fit a width of glyph widths plus one per gap between characters: joining
        // three pieces adds two gaps, and empty text gives -1.
        assertEquals(word + space + word + 2, font.getWidth(map.encode("word word")));
        assertEquals(-1, font.getWidth(new int[0]));
        // Two words that do not fit break at the space; a newline always breaks.
        assertEquals(2, BitmapFont.wrapText(map.encode("word word"), word + 1, font).length);
        assertEquals(1, BitmapFont.wrapText(map.encode("word word"), 200, font).length);
        assertEquals(2, BitmapFont.wrapText(map.encode("a\nb"), 200, font).length);
        // An over-long word stays whole on its own line.
        int[][] lines = BitmapFont.wrapText(map.encode("wordwordword x"), word, font);
        // The first line is as wide as the whole long word, so the word is not split and "x" goes
        // to the next line.
        assertEquals(font.getWidth(map.encode("wordwordword")), font.getWidth(lines[0]));
    }
}
