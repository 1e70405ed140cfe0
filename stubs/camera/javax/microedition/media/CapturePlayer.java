/*
 * Stands in for the phone camera (JSR-135 video capture), which MicroEmulator lacks: the Player
 * that Manager.createPlayer("capture://video") returns, and at the same time its VideoControl. No
 * video is rendered (the MIDlet draws its own viewfinder); a snapshot is the PNG of the picture
 * file named by the system property camera.picture, else of a plain generated gradient.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {

    private int state = UNREALIZED;
    /** The camera.picture file, read on realize; null means the generated 160 x 120 picture. */
    private BufferedImage picture;

    public void realize() throws MediaException {
        String path = System.getProperty("camera.picture");
        try {
            picture = path == null ? null : ImageIO.read(new File(path));
        } catch (IOException e) {
            System.err.println("camera.picture: cannot read " + path);
        }
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Live capture has no media time");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    /** The MIDlet draws the viewfinder itself, so there is no item to give back. */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public int getSourceWidth() {
        return picture != null ? picture.getWidth() : 160;
    }

    public int getSourceHeight() {
        return picture != null ? picture.getHeight() : 120;
    }

    /**
     * PNG of the picture scaled to W x H when imageType is "width=W&height=H", else at its own
     * size.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        int width = getSourceWidth();
        int height = getSourceHeight();
        if (imageType != null && imageType.startsWith("width=")) {
            width = Integer.parseInt(imageType.substring(6, imageType.indexOf('&')));
            height = Integer.parseInt(imageType.substring(imageType.indexOf("height=") + 7));
        }
        BufferedImage shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        if (picture != null) {
            g.drawImage(picture, 0, 0, width, height, null);
        } else {
            g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 200), width, height, new Color(250, 200, 80)));
            g.fillRect(0, 0, width, height);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(shot, "png", png);
        } catch (IOException e) {
            throw new MediaException("Cannot encode the snapshot: " + e);
        }
        return png.toByteArray();
    }
}
