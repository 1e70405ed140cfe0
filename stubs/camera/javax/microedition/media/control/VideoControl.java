/*
 * Stands in for the phone camera (JSR-135 video capture), which MicroEmulator lacks: MicroEmulator
 * 2.0.4 has no javax.microedition.media.control.VideoControl. Only the members that the MIDlet
 * calls are declared, with their MMAPI names.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getSourceWidth();

    int getSourceHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
