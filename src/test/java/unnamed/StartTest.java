package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingReachesTheFirstScreenWithTheImagesLoaded() throws Exception {
        ChatCanvas canvas = Host.start();
        int screen = ChatCanvas.getSelectedIndex(canvas);
        assertTrue("screen " + screen, screen == 3 || screen == 87);
        assertNotNull(ChatCanvas.loadImage(canvas, "top_bar"));
        assertEquals(43 - 12, canvas.imageCache.size() - 0);
    }
}
