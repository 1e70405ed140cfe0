/*
 * Stands in for the phone camera (JSR-135 video capture), which MicroEmulator lacks: MicroEmulator
 * 2.0.4 has no javax.microedition.media.control.VideoControl, so this is the standard MMAPI
 * interface. In MMAPI it extends GUIControl, which MicroEmulator lacks too; its constant
 * USE_GUI_PRIMITIVE and initDisplayMode are declared here instead.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
