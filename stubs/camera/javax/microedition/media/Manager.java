/*
 * Stands in for the phone camera (JSR-135 video capture), which MicroEmulator lacks: it shadows
 * MicroEmulator 2.0.4's Manager, whose createPlayer(String) always returns null. This one gives a
 * CapturePlayer for "capture://video" (or "capture://image", with or without parameters), throws
 * MediaException for other locators, and keeps MicroEmulator's audio players and tones.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null || protocol.equals("capture")) {
            return new String[] {CapturePlayer.CONTENT_TYPE};
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || contentType.equals(CapturePlayer.CONTENT_TYPE)) {
            return new String[] {"capture"};
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (locator.startsWith("capture://video") || locator.startsWith("capture://image")) {
            Player player = new CapturePlayer();
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        throw new MediaException("Unsupported locator: " + locator);
    }

    /** As in MicroEmulator: wav, au and mp3 go to its sampled player, MIDI to its MIDI player. */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
