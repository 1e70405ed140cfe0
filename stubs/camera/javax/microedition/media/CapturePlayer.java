/*
 * Stands in for the phone camera (JSR-135 video capture), which MicroEmulator lacks: the Player
 * that Manager.createPlayer("capture://video") returns, and at the same time its VideoControl. No
 * video is rendered (the app draws its own viewfinder); a snapshot is the PNG of the picture file
 * named by the system property camera.picture, else of a plain generated gradient (160 x 120).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

final class CapturePlayer implements Player, VideoControl {

    static final String CONTENT_TYPE = "video/x-capture";
    private static final int DEFAULT_WIDTH = 160;
    private static final int DEFAULT_HEIGHT = 120;

    private int state = UNREALIZED;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    /** The camera.picture file, read on realize; null means the generated picture. */
    private BufferedImage picture;
    private int displayX;
    private int displayY;
    private int displayWidth;
    private int displayHeight;

    // Player

    public void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            String path = System.getProperty("camera.picture");
            if (path != null) {
                try {
                    picture = ImageIO.read(new File(path));
                } catch (IOException e) {
                    picture = null;
                }
                if (picture == null) {
                    System.err.println("camera.picture: cannot read " + path
                            + ", using a generated picture");
                }
            }
            displayWidth = getSourceWidth();
            displayHeight = getSourceHeight();
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            notifyListeners(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, Long.valueOf(0));
        }
    }

    public void deallocate() {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            picture = null;
            MIDletBridge.removeMediaPlayer(this);
            notifyListeners(PlayerListener.CLOSED, null);
        }
    }

    public int getState() {
        return state;
    }

    public long setMediaTime(long now) throws MediaException {
        checkOpen();
        throw new MediaException("Live capture has no media time");
    }

    public long getMediaTime() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkOpen();
        return CONTENT_TYPE;
    }

    public void setLoopCount(int count) {
        checkOpen();
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    /** Also accepts the full class name, as MMAPI allows. */
    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException(state == CLOSED ? "Player is closed" : "Not realized");
        }
        if (type.equals("VideoControl") || type.equals(VideoControl.class.getName())) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        return new Control[] {getControl("VideoControl")};
    }

    // VideoControl

    /** USE_DIRECT_VIDEO on a Canvas gives null: the app draws the viewfinder itself. */
    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof javax.microedition.lcdui.Canvas)) {
            throw new IllegalArgumentException("Only USE_DIRECT_VIDEO on a Canvas is supported");
        }
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        displayX = x;
        displayY = y;
    }

    public int getDisplayX() {
        return displayX;
    }

    public int getDisplayY() {
        return displayY;
    }

    public void setVisible(boolean visible) {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Display size must be positive");
        }
        displayWidth = width;
        displayHeight = height;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
    }

    public int getSourceWidth() {
        return picture != null ? picture.getWidth() : DEFAULT_WIDTH;
    }

    public int getSourceHeight() {
        return picture != null ? picture.getHeight() : DEFAULT_HEIGHT;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * PNG of the picture at its own size, or scaled to W x H when imageType holds "width=W" and
     * "height=H" (e.g. "width=176&height=144"); other parameters (encoding=...) are ignored, the
     * result is always PNG.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("Player is not realized");
        }
        int width = parameter(imageType, "width", getSourceWidth());
        int height = parameter(imageType, "height", getSourceHeight());
        BufferedImage shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        if (picture != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(picture, 0, 0, width, height, null);
        } else {
            g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 200), width, height,
                    new Color(250, 200, 80)));
            g.fillRect(0, 0, width, height);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(shot, "png", png);
        } catch (IOException e) {
            throw new MediaException("Cannot encode the snapshot: " + e);
        }
        return png.toByteArray();
    }

    private static int parameter(String imageType, String name, int otherwise)
            throws MediaException {
        if (imageType != null) {
            for (String part : imageType.split("&")) {
                if (part.startsWith(name + "=")) {
                    try {
                        int value = Integer.parseInt(part.substring(name.length() + 1));
                        if (value > 0) {
                            return value;
                        }
                    } catch (NumberFormatException e) {
                        // reported below
                    }
                    throw new MediaException("Bad " + part + " in " + imageType);
                }
            }
        }
        return otherwise;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).playerUpdate(this, event, data);
        }
    }
}
