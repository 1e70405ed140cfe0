package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Scales a snapshot to the thumbnail size by nearest neighbour and stores it as the canvas'
 * photo. Opcode 35 waits for this thread to end before it encodes the PNG.
 */
public final class ThumbnailLoader extends Thread {

    private final Image source;
    private final ChatCanvas owner;
    private final int width, height;

    public ThumbnailLoader(Image source, ChatCanvas owner, int width, int height) {
        this.source = source;
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    public void run() {
        int sw = source.getWidth();
        int sh = source.getHeight();
        int[] pixels = new int[sw * sh];
        source.getRGB(pixels, 0, sw, 0, 0, sw, sh);
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scaled[y * width + x] = pixels[(y * sh / height) * sw + x * sw / width];
            }
        }
        ChatCanvas.setPhoto(owner, Image.createRGBImage(scaled, width, height, true));
    }
}
