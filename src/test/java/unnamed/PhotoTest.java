/*
 * Covers the photo path and PngEncoder. The first test feeds a two-colour picture to the emulated
 * camera through the camera.picture property and takes a snapshot from screen 24. It then follows
 * the snapshot through thumbnailing, PNG encoding, upload to the server's web port, fetching back,
 * deletion and clearing. The second test runs a varied ARGB image through PngEncoder for filters 0
 * to 2, with and without alpha, and compares ImageIO's decoding with the pixels the Image reports.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PhotoTest {

    @Test
    public void snapshotIsThumbnailedUploadedViewedAndDeleted() throws Exception {
        // The camera looks at a picture: red on the left half, blue on the right.
        BufferedImage picture = new BufferedImage(202, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 101, 160);
        g.setColor(Color.BLUE);
        g.fillRect(101, 0, 101, 160);
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        // The property must be set before the snapshot is taken.
        System.setProperty("camera.picture", file.getPath());

        ChatCanvas canvas = Host.signedOn();
        ChatCanvas.setSelectedIndex(canvas, 3);
        // Item 7 of screen 3 opens screen 24; the next FIRE takes the snapshot.
        canvas.menuCursor = 7;
        Host.key(canvas, -5);
        assertEquals(24, ChatCanvas.getSelectedIndex(canvas));
        Host.key(canvas, -5);
        // The raw snapshot passes through avatarBytes first; the PNG comes after the thumbnail.
        byte[] png = Host.waitFor(() -> ChatCanvas.getPhoto(canvas) != null
            && ChatCanvas.getPhoto(canvas).getWidth() == 101 ? canvas.avatarBytes : null);
        Image thumbnail = ChatCanvas.getPhoto(canvas);
        // 202 by 160 is scaled to 101 by 80, so each thumbnail pixel x comes from source column x
        // * 202 / 101 = 2x.
        assertEquals(101, thumbnail.getWidth());
        assertEquals(80, thumbnail.getHeight());
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
        // Pixel 10 maps to source column 20, inside the red half; pixel 90 maps to column 180,
        // inside the blue half.
        assertEquals(0xff0000, decoded.getRGB(10, 40) & 0xffffff);
        assertEquals(0x0000ff, decoded.getRGB(90, 40) & 0xffffff);

        // KEY_NUM1 uploads the PNG, which the web port then serves under the user's id.
        Host.key(canvas, Canvas.KEY_NUM1);
        Host.waitFor(() -> ChatCanvas.isUploaded(canvas));
        String id = "/image?id=" + ChatCanvas.getOwnUser().userId;
        assertArrayEquals(png, Host.http("GET", id));
        // The photo is cleared so the wait below sees only the copy fetched back by KEY_NUM3.
        ChatCanvas.setPhoto(canvas, null);
        Host.key(canvas, Canvas.KEY_NUM3);
        Host.waitFor(() -> ChatCanvas.getPhoto(canvas));
        assertEquals(101, ChatCanvas.getPhoto(canvas).getWidth());
        // KEY_NUM7 deletes the photo locally and on the server, which then answers 404.
        Host.key(canvas, Canvas.KEY_NUM7);
        Host.waitFor(() -> ChatCanvas.getPhoto(canvas) == null);
        assertNull(Host.http("GET", id));
        // Opcode 52 run after the delete leaves the photo null.
        Host.run(canvas, 52);
        assertNull(ChatCanvas.getPhoto(canvas));
        Host.key(canvas, -7);
    }

    @Test
    public void pngDecodesToThePixelsForEachFilterWithAndWithoutAlpha() throws Exception {
        Host.start();
        int[] argb = new int[37 * 23];
        for (int i = 0; i < argb.length; i++) {
            // Alpha steps by 7 per pixel and the colour comes from multiplying the index by a
            // large constant, so neighbouring pixels differ and every filter has work to do.
            argb[i] = ((i * 7) & 0xff) << 24 | (i * 2654435761L > 0 ? (int) (i * 2654435761L) : i * 31) & 0xffffff;
        }
        Image image = Image.createRGBImage(argb, 37, 23, true);
        int[] expected = new int[argb.length];
        // Expected pixels are read back from the Image, not taken from the input array.
        image.getRGB(expected, 0, 37, 0, 0, 37, 23);
        for (int filter = 0; filter <= 2; filter++) {
            for (int alpha = 0; alpha <= 1; alpha++) {
                byte[] png = new PngEncoder(image, alpha == 1, filter, 5).encode();
                BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
                int[] actual = decoded.getRGB(0, 0, 37, 23, null, 0, 37);
                // Without alpha only the low 24 colour bits are compared.
                int mask = alpha == 1 ? 0xffffffff : 0xffffff;
                for (int i = 0; i < argb.length; i++) {
                    assertEquals("filter " + filter + " alpha " + alpha + " pixel " + i, expected[i] & mask, actual[i] & mask);
                }
            }
        }
    }
}
