/*
 * Stands in for the phone camera (JSR-135 video capture), which MicroEmulator lacks: it shadows
 * MicroEmulator 2.0.4's Manager, whose createPlayer(String) always returns null, and gives a
 * CapturePlayer for "capture://video".
 */
package javax.microedition.media;

public final class Manager {

    public static Player createPlayer(String locator) throws MediaException {
        if (!locator.startsWith("capture://video")) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        return new CapturePlayer();
    }
}
