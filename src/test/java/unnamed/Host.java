package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import evtario.Main;
import evtario.EditBox;

/**
 * Starts the chat-server stand-in in-process and the MIDlet in headless MicroEmulator, as the
 * host does, once per test run, with a descriptor that points the MIDlet at that server.
 */
final class Host {

    /** The stand-in lives in the default package, so it is reached by reflection. */
    static Object server;
    static int chatPort, webPort;

    static synchronized ChatCanvas start() throws Exception {
        if (server == null) {
            startServer(0, 0);
            File jad = File.createTempFile("evtario", ".jad");
            jad.deleteOnExit();
            try (FileWriter w = new FileWriter(jad)) {
                w.write("MIDlet-1: evtario, , evtario.Main\nMIDlet-Name: evtario\nMIDlet-Vendor: evtario\nMIDlet-Version: 1.0\n"
                    + "Chat-Server: socket://127.0.0.1:" + chatPort + "\nChat-Web: http://127.0.0.1:" + webPort + "\n");
            }
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "evtario.Main" });
        }
        ChatCanvas canvas = waitFor(() -> Main.getAppScreen());
        waitFor(() -> ChatCanvas.getProgress(canvas) == 100);
        canvas.showMessage(null);
        return canvas;
    }

    static void startServer(int chat, int web) throws Exception {
        Class<?> type = Class.forName("ChatServer");
        server = type.getConstructor(int.class, int.class).newInstance(chat, web);
        type.getMethod("start").invoke(server);
        chatPort = (Integer) type.getMethod("chatPort").invoke(server);
        webPort = (Integer) type.getMethod("webPort").invoke(server);
    }

    static void stopServer() throws Exception {
        server.getClass().getMethod("stop").invoke(server);
    }

    /** The started MIDlet, signed on (as "me" unless a profile is already there). */
    static ChatCanvas signedOn() throws Exception {
        ChatCanvas canvas = start();
        OwnUser me = ChatCanvas.getOwnUser();
        if (me.nickname.length() == 0) {
            me.nickname = "me";
        }
        if (!ChatCanvas.getSession(canvas).connected) {
            run(canvas, 51);
        }
        return canvas;
    }

    /** Runs one opcode on the calling thread, as its own thread would. */
    static void run(ChatCanvas canvas, int opcode) {
        new ActionThread(canvas, opcode).run();
    }

    /** One key press and release on the canvas. */
    static void key(ChatCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /**
     * The key opens the text box, which is answered with Ok (or Cancel) and this text; returns
     * the text that the box opened with.
     */
    static String type(ChatCanvas canvas, int keyCode, String text, boolean ok) throws Exception {
        // Display changes are asynchronous: the last box may still be showing.
        waitFor(() -> Main.currentMidlet.theDisplay.getCurrent() == canvas);
        key(canvas, keyCode);
        EditBox box = waitFor(() -> Main.currentMidlet.theDisplay.getCurrent() instanceof EditBox
            ? (EditBox) Main.currentMidlet.theDisplay.getCurrent() : null);
        String opened = box.getString();
        box.setString(text);
        new CommandHandler(box, Main.currentMidlet).commandAction(ok ? box.okCommand : box.cancelCommand, box);
        return opened;
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    /** Polls until the probe gives a value that is neither null nor false. */
    static <T> T waitFor(Probe<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        ChatCanvas c = Main.getAppScreen();
        throw new AssertionError("timed out on screen " + ChatCanvas.getSelectedIndex(c) + ", message " + c.message);
    }

    /** One call to the stand-in's web port: the body, or null when it answers 404. */
    static byte[] http(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + path).openConnection();
        c.setRequestMethod(method);
        if (c.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The other side: a plain protocol client signed on as nick. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final PrintWriter out;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Peer(String nick, String gender) throws Exception {
            start();
            socket = new Socket("127.0.0.1", chatPort);
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            send("AVATAR 7;" + nick + ";" + gender + ";30;null;null");
        }

        void send(String line) {
            out.print(line + "\n");
            out.flush();
        }

        /** The next line that starts with prefix; other lines are skipped. */
        String await(String prefix) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            throw new AssertionError("no line " + prefix);
        }

        public void close() throws Exception {
            socket.close();
        }
    }
}
