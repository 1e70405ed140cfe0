/*
 * Connects the chat canvas to the server over one socket and sends profile and picture requests
 * over HTTP. Each public send method turns one action into a verb and payload and queues it. A
 * sender thread writes each task as one UTF-8 line and stops at a task with a null verb. A reader
 * thread splits each incoming line at its first space and passes it to apply, which updates the
 * canvas lists and fields and repaints. The static HTTP helpers share http, which maps 404 to null
 * and any other non-200 status to an IOException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import evtario.Main;

/**
 * The chat-server session: one socket to the Chat-Server setting. Outgoing lines are Tasks in a
 * MessageQueue written by one sender thread; one reader thread applies the server's lines to the
 * canvas. Profiles and images go over HTTP to the Chat-Web setting. The protocol is in README.md.
 */
public final class Session {

    /**
     * Cleared by close before the sender has written its queue. The reader clears it only while
     * its connection is still the current one.
     */
    public boolean connected = false;
    private final ChatCanvas owner;
    /**
     * Replaced by each connect. The reader thread compares it with its own queue to tell whether a
     * newer connection has taken over.
     */
    private MessageQueue queue;
    /** The last sign-on record; a new connection sends it again so the server knows who it is. */
    private String avatar;
    /** The screen that a join started from, until the server answers it; -1 when none is asked. */
    private int joinFrom = -1;

    public Session(ChatCanvas owner) {
        this.owner = owner;
    }

    public final void connect() throws IOException {
        try {
            // If this or either openStream throws, the finally block still clears
            // owner.connecting, so the canvas stops waiting even on failure.
            StreamConnection connection = (StreamConnection) Connector.open(Main.currentMidlet.getAppProperty("Chat-Server"));
            final InputStream in = connection.openInputStream();
            final OutputStream out = connection.openOutputStream();
            final MessageQueue tasks = new MessageQueue();
            queue = tasks;
            connected = true;
            new Thread() {
                public void run() {
                    try {
                        // A task with a null verb, queued by close, ends the loop and closes the
                        // output. Everything queued before it is still written.
                        for (Task task = tasks.dequeue(); task.verb != null; task = tasks.dequeue()) {
                            String line = task.payload == null ? task.verb : task.verb + " " + task.payload;
                            out.write((line + "\n").getBytes("UTF-8"));
                            out.flush();
                        }
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            new Thread() {
                public void run() {
                    try {
                        for (String line = readLine(in); line != null; line = readLine(in)) {
                            int space = line.indexOf(' ');
                            // A line without a space is a bare verb with an empty payload. For
                            // example, "ENTER bob" gives verb ENTER and payload "bob".
                            apply(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1));
                            owner.repaint();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The server closed the connection, or close() did.
                    if (queue == tasks) {
                        // Without this check, an old connection ending after a reconnect would
                        // mark the new one as disconnected.
                        connected = false;
                    }
                    owner.repaint();
                }
            }.start();
            // This goes through send, so it only works because connected was set to true above.
            if (avatar != null) {
                send("AVATAR", avatar);
            }
        } finally {
            owner.connecting = false;
            owner.repaint();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Bytes are collected and decoded only once the line ends, so a multi-byte UTF-8 character
        // is never split. A trailing '\r' is kept as part of the line.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                // At end of stream, any partial line without a newline is dropped.
                return null;
            }
            line.write(b);
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    private void send(String verb, String payload) {
        // While disconnected, messages are dropped without any error. queue is also null before
        // the first connect.
        if (connected) {
            queue.enqueue(new Task(verb, payload));
        }
    }

    /**
     * Ends the connection after the lines already queued are written.
     */
    public final void close() {
        // The sentinel must be queued before connected is cleared, or send would drop it and the
        // sender thread would never stop.
        send(null, null);
        connected = false;
    }

    /** Signs off. */
    public final void disconnect() {
        send("BYE", null);
        // BYE is queued ahead of the sentinel, so the server receives it before the socket closes.
        close();
    }

    public final void sendAvatar(String record) {
        avatar = record;
        send("AVATAR", record);
    }

    public final void sendFlag(String flag) {
        send("FLAG", flag);
    }

    public final void updateInfo(String info) {
        send("INFO", info);
    }

    public final void sendPointer(String point) {
        send("POINTER", point);
    }

    public final void sendStatus(String state) {
        send("STATUS", state);
    }

    /** A null room asks for the room list. */
    public final void joinRoom(String room) {
        // Remembers the selected screen so that an ERROR reply can hand it back through
        // joinRefused.
        joinFrom = room == null ? -1 : ChatCanvas.getSelectedIndex(owner);
        send("JOIN", room);
    }

    public final void leaveRoom(String isOpen) {
        send("LEAVE", isOpen);
    }

    public final void sendBuddyRequest(String nick) {
        send("BUDDYREQ", nick);
    }

    public final void respondInvite(String nick, boolean yes) {
        send("ANSWER", nick + ";" + yes);
    }

    public final void inviteHome(String invitation) {
        send("INVITE", invitation);
    }

    public final void sendChat(String text) {
        send("CHAT", text);
    }

    public final void sendPrivateMessage(String message) {
        send("PRIV", message);
    }

    public final void createRoom(String room, String access) {
        send("CREATE", room + ";" + access);
    }

    public final void sendUsers(String[] nicks) {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < nicks.length; i++) {
            // Nicks are joined with commas, so {"ann","bob"} gives "ann,bob".
            list.append(i > 0 ? "," : "").append(nicks[i]);
        }
        send("USERS", list.toString());
    }

    public final void searchUsers(String query) throws IOException {
        // Unlike the other senders, a search while disconnected throws instead of being dropped.
        if (!connected) {
            throw new IOException("not connected");
        }
        send("SEARCH", query);
    }

    public final void setBuddy(String nick, boolean add) {
        send("BUDDY", nick + ";" + add);
    }

    /**
     * Applies one server line to the canvas.
     */
    final void apply(String verb, String payload) {
        // Every payload is also split on ';'. Branches that need the raw payload use payload
        // directly.
        String[] fields = split(payload, ';');
        if ("ROOMS".equals(verb)) {
            owner.rooms.removeAllElements();
            for (int i = 0; i < fields.length; i++) {
                // Each room field is "name,open,available". For example, "Lobby,true,false" gives
                // a text room that has a password.
                String[] room = split(fields[i], ',');
                ListEntry entry = new ListEntry();
                entry.roomName = room[0];
                entry.isOpen = "true".equals(room[1]);
                entry.available = "true".equals(room[2]);
                owner.rooms.addElement(entry);
            }
            ChatCanvas.setListCurrent(owner, true);
        } else if ("JOINED".equals(verb)) {
            joinFrom = -1;
            // The third argument is true whenever the reply has a third field, whatever that field
            // holds.
            owner.joined(fields[0], "true".equals(fields[1]), fields.length > 2);
        } else if ("OCCUPANTS".equals(verb)) {
            owner.occupants.removeAllElements();
            for (int i = 0; i < fields.length; i++) {
                owner.enter(fields[i]);
            }
        } else if ("ENTER".equals(verb)) {
            owner.enter(payload);
        } else if ("GONE".equals(verb)) {
            owner.occupants.removeElement(owner.occupant(payload));
        } else if ("MOVE".equals(verb) || "STATE".equals(verb) || "CHAT".equals(verb)) {
            int space = payload.indexOf(' ');
            // The payload is "nick rest", and only the nick is cut off. "ann hi there" gives nick
            // "ann" and text "hi there".
            owner.occupantDoes(verb, payload.substring(0, space), payload.substring(space + 1));
        } else if ("PRIV".equals(verb)) {
            int colon = payload.indexOf(':');
            // The sender is the text before the first ':'. The whole payload, sender included,
            // becomes savedText.
            if (!owner.blocked.containsKey(payload.substring(0, colon))) {
                owner.savedFrom = payload.substring(0, colon);
                owner.savedText = payload;
                owner.savedTextShown = true;
                new ActionThread(owner, 45).start();
            }
        } else if ("BUDDYREQ".equals(verb)) {
            if (!owner.blocked.containsKey(payload)) {
                owner.buddyRequest = payload;
            }
        } else if ("INVITE".equals(verb)) {
            owner.invited(fields[0], "true".equals(fields[1]));
        } else if ("ANSWER".equals(verb)) {
            owner.showMessage(fields[0] + ("true".equals(fields[1]) ? " accepts your invitation" : " declines your invitation"));
        } else if ("ONLINE".equals(verb)) {
            String[] online = split(payload, ',');
            // Every buddy is first marked offline and then set online if its name appears in the
            // comma list. A buddy missing from the list therefore goes offline.
            for (int i = 0; i < owner.buddyEntries.size(); i++) {
                ListEntry buddy = (ListEntry) owner.buddyEntries.elementAt(i);
                buddy.online = false;
                for (int j = 0; j < online.length; j++) {
                    buddy.online |= online[j].equals(buddy.name);
                }
            }
        } else if ("FOUND".equals(verb)) {
            owner.results.removeAllElements();
            for (int i = 0; i < fields.length; i++) {
                // Each result is "nick,sex,age", where only "M" counts as male. A non-numeric age
                // makes parseInt throw.
                String[] user = split(fields[i], ',');
                ListEntry entry = new ListEntry();
                entry.name = user[0];
                entry.male = "M".equals(user[1]);
                entry.age = Integer.parseInt(user[2]);
                owner.results.addElement(entry);
            }
            owner.showList(20, owner.results);
        } else if ("ERROR".equals(verb)) {
            // An error that arrives while a join is pending is taken as the refusal of that join.
            // The message is shown in either case.
            if (joinFrom >= 0) {
                owner.joinRefused(joinFrom);
                joinFrom = -1;
            }
            owner.showMessage(payload);
        }
    }

    /**
     * Splits at each separator; an empty text gives no fields.
     */
    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // The loop runs up to and including text.length(), so the last field is always added.
        // "a;;b" gives ["a","","b"], "a;" gives ["a",""] and "" gives [].
        for (int i = 0; text.length() > 0 && i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * One HTTP call to the Chat-Web setting; returns the body, or null on 404.
     */
    private static byte[] http(String method, String path, byte[] body) throws IOException {
        // The URL is the Chat-Web property followed by path, with no separator added.
        HttpConnection http = (HttpConnection) Connector.open(Main.currentMidlet.getAppProperty("Chat-Web") + path);
        try {
            http.setRequestMethod(method);
            if (body != null) {
                OutputStream out = http.openOutputStream();
                out.write(body);
                out.close();
            }
            int code = http.getResponseCode();
            if (code == HttpConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = http.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The body is read one byte at a time until end of stream, so the whole response is
            // held in memory.
            for (int b = in.read(); b >= 0; b = in.read()) {
                data.write(b);
            }
            in.close();
            return data.toByteArray();
        } finally {
            // The connection is closed on every path, including the 404 return and the exceptions
            // thrown for other statuses.
            http.close();
        }
    }

    /**
     * Fetches a user's profile; an unknown nick throws.
     */
    public static ListEntry fetchProfile(String nick) throws IOException {
        // The nick is percent-encoded, and a 404 for an unknown nick becomes an IOException below.
        byte[] record = http("GET", "/profile?nick=" + encode(nick), null);
        if (record == null) {
            throw new IOException("no such user: " + nick);
        }
        // The record is "id;nick;sex;age;status;motto" with an optional hobby. Fewer than six
        // fields make the indexing below throw.
        String[] fields = split(new String(record, "UTF-8"), ';');
        ListEntry profile = new ListEntry();
        profile.userId = Integer.parseInt(fields[0]);
        profile.name = fields[1];
        profile.male = "M".equals(fields[2]);
        profile.age = Integer.parseInt(fields[3]);
        profile.status = fields[4];
        profile.motto = fields[5];
        // A missing hobby becomes the literal text "null", not a null reference.
        profile.hobby = fields.length > 6 ? fields[6] : "null";
        return profile;
    }

    private static String encode(String text) {
        StringBuffer result = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                // Only ASCII letters and digits pass unchanged. Every other UTF-8 byte becomes %XX
                // in uppercase hex, so a space becomes "%20" and "é" (bytes C3 A9) becomes
                // "%C3%A9".
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                    result.append((char) b);
                } else {
                    result.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (IOException e) {
            // If UTF-8 is unsupported, the result stays empty.
            e.printStackTrace();
        }
        return result.toString();
    }

    public final boolean uploadFile(String name, byte[] data) throws IOException {
        // The picture is stored under the own user's id. The result is false only on 404, since
        // any other non-200 status throws.
        return http("POST", "/image?id=" + ChatCanvas.getOwnUser().userId, data) != null;
    }

    /** Null when the user has no picture. */
    public final Image downloadImage(int userId) throws IOException {
        byte[] png = http("GET", "/image?id=" + userId, null);
        // A 404 means the user has no picture. Any other body is decoded as an image, and
        // undecodable bytes make createImage throw.
        return png == null ? null : Image.createImage(png, 0, png.length);
    }

    public final void deleteImage(int userId) throws IOException {
        // A 404 is ignored here, so deleting a picture that does not exist succeeds quietly.
        http("DELETE", "/image?id=" + userId, null);
    }
}
