package unnamed;

import java.io.File;
import java.io.FileWriter;

import evtario.Main;

/**
 * Starts the chat-server stand-in in-process and the MIDlet in headless MicroEmulator, once per
 * test run, with a descriptor that points the MIDlet at that server.
 */
final class Host {

    /** The stand-in lives in the default package, so it is reached by reflection. */
    static Object server;
    static int chatPort, webPort;

    static synchronized ChatCanvas start() throws Exception {
        if (server == null) {
            Class<?> type = Class.forName("ChatServer");
            server = type.getConstructor(int.class, int.class).newInstance(0, 0);
            type.getMethod("start").invoke(server);
            chatPort = (Integer) type.getMethod("chatPort").invoke(server);
            webPort = (Integer) type.getMethod("webPort").invoke(server);
            File jad = File.createTempFile("evtario", ".jad");
            jad.deleteOnExit();
            try (FileWriter w = new FileWriter(jad)) {
                w.write("MIDlet-1: evtario, , evtario.Main\nMIDlet-Name: evtario\nMIDlet-Vendor: evtario\nMIDlet-Version: 1.0\n"
                    + "Chat-Server: socket://127.0.0.1:" + chatPort + "\nChat-Web: http://127.0.0.1:" + webPort + "\n");
            }
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "evtario.Main" });
        }
        ChatCanvas canvas = waitFor(() -> Main.getAppScreen(), 10000);
        waitFor(() -> ChatCanvas.getFrameSkip(canvas) == 100 ? canvas : null, 15000);
        return canvas;
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    /** Polls until the probe gives a non-null value, or fails after the timeout. */
    static <T> T waitFor(Probe<T> probe, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
