// Stand-in for the chat server that cannot be had. It speaks the line protocol of the README's
// Protocol section on a TCP port and serves the profile/image calls over HTTP on a second port,
// both on 127.0.0.1 only, with everything held in memory.
// Run: java stubs/server/ChatServer.java [chatPort] [webPort]   (defaults 5555 8080; 0 = a free port)
// Tests may use it in-process: new ChatServer(0, 0), start(), chatPort(), webPort(), stop().
// Choices: a reply whose list is empty is the verb alone ("ROOMS", "ONLINE", "FOUND"), with no
// trailing space. Joining the room you are already in sends JOINED + OCCUPANTS again, with no
// GONE/ENTER and no reset of position or state.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {
    static final class Room {
        final String name, password;
        final boolean open;
        final List<Conn> occ = new ArrayList<>();

        Room(String name, boolean open, String password) {
            this.name = name; this.open = open; this.password = password;
        }
    }

    /** A known user: the AVATAR fields as given (id;nick;M|F;age;status;motto[;hobby]). */
    static final class Profile {
        String[] f;

        String record() { return String.join(";", f); }
    }

    final class Conn implements Runnable {
        final Socket socket;
        final Writer out;
        String nick;
        Room room;
        int x = 500, y = 500, state;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        synchronized void send(String line) {
            try { out.write(line + "\n"); out.flush(); } catch (IOException e) { close(); }
        }

        void close() { try { socket.close(); } catch (IOException ignored) { } }

        String user() { return nick + "," + profiles.get(nick).f[2] + "," + x + "," + y + "," + state; }

        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null && handle(this, line)) { }
            } catch (IOException ignored) {
            } finally {
                signOff(this);
            }
        }
    }

    private final ServerSocket chat;
    private final HttpServer web;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private final Map<String, Conn> online = new LinkedHashMap<>();
    private final Set<String> invites = new HashSet<>(); // "inviter>invitee"
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public ChatServer(int chatPort, int webPort) {
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            chat = new ServerSocket(chatPort, 50, lo);
            web = HttpServer.create(new InetSocketAddress(lo, webPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        rooms.put("Lobby", new Room("Lobby", false, ""));
        rooms.put("Chat", new Room("Chat", true, ""));
        web.createContext("/profile", this::profile);
        web.createContext("/image", this::image);
    }

    public int chatPort() { return chat.getLocalPort(); }

    public int webPort() { return web.getAddress().getPort(); }

    public void start() {
        // The HTTP dispatcher thread inherits daemon status from the thread that starts it.
        Thread t = daemon(web::start);
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        daemon(() -> {
            while (!chat.isClosed()) {
                try {
                    Conn c = new Conn(chat.accept());
                    conns.add(c);
                    daemon(c);
                } catch (IOException e) {
                    // closed by stop(), or one failed accept
                }
            }
        });
    }

    public void stop() {
        try { chat.close(); } catch (IOException ignored) { }
        web.stop(0);
        for (Conn c : conns) c.close();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static void main(String[] args) throws InterruptedException {
        ChatServer s = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 5555,
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        s.start();
        System.out.println("ChatServer: chat socket://127.0.0.1:" + s.chatPort() + ", web http://127.0.0.1:" + s.webPort());
        Thread.currentThread().join(); // runs until killed
    }

    // ---- line protocol ----

    /** Handles one line; false when the connection is to be closed. */
    synchronized boolean handle(Conn c, String line) {
        int sp = line.indexOf(' ');
        String verb = sp < 0 ? line : line.substring(0, sp), arg = sp < 0 ? "" : line.substring(sp + 1);
        String[] a = arg.split(";", -1);
        if (verb.equals("BYE")) return false;
        if (verb.equals("JOIN") && arg.isEmpty()) { c.send(roomList()); return true; }
        if (c.nick == null && !verb.equals("AVATAR")) { c.send("ERROR sign on first"); return true; }
        try {
            switch (verb) {
                case "AVATAR" -> avatar(c, a);
                case "INFO" -> {
                    String[] f = profiles.get(c.nick).f;
                    f[4] = a[0];
                    f[5] = at(a, 1);
                }
                case "FLAG" -> { if (c.room != null) c.send(occupants(c.room)); }
                case "POINTER" -> {
                    String[] p = arg.split(",");
                    c.x = Integer.parseInt(p[0].trim());
                    c.y = Integer.parseInt(p[1].trim());
                    others(c, "MOVE " + c.nick + " " + c.x + "," + c.y);
                }
                case "STATUS" -> {
                    c.state = Integer.parseInt(arg.trim());
                    others(c, "STATE " + c.nick + " " + c.state);
                }
                case "JOIN" -> {
                    Room r = rooms.get(a[0]);
                    if (r == null) c.send("ERROR no such room: " + a[0]);
                    else if (!r.password.isEmpty() && !r.password.equals(at(a, 2))) c.send("ERROR wrong password");
                    else enter(c, r, "");
                }
                case "LEAVE" -> { // leaves the own room when it is of the kind named (true = text room)
                    if (c.room != null && c.room.open == Boolean.parseBoolean(arg.trim())) leave(c);
                    c.send(roomList());
                }
                case "CHAT" -> { if (c.room != null) for (Conn o : c.room.occ) o.send("CHAT " + c.nick + " " + arg); }
                case "CREATE" -> create(c, a);
                case "BUDDYREQ" -> to(arg, "BUDDYREQ " + c.nick);
                case "BUDDY" -> { } // the client keeps its buddy list itself
                case "INVITE" -> {
                    boolean cancel = Boolean.parseBoolean(at(a, 1));
                    if (cancel) invites.remove(c.nick + ">" + a[0]); else invites.add(c.nick + ">" + a[0]);
                    to(a[0], "INVITE " + c.nick + ";" + cancel);
                }
                case "ANSWER" -> answer(c, a[0], Boolean.parseBoolean(at(a, 1)));
                case "PRIV" -> {
                    int i = arg.indexOf(':');
                    String nick = i < 0 ? arg : arg.substring(0, i);
                    Conn o = online.get(nick);
                    if (o == null) c.send("ERROR " + nick + " is not online");
                    else o.send("PRIV " + c.nick + ":" + (i < 0 ? "" : arg.substring(i + 1)));
                }
                case "USERS" -> {
                    StringJoiner j = new StringJoiner(",");
                    for (String n : arg.split(",")) if (online.containsKey(n.trim())) j.add(n.trim());
                    c.send(list("ONLINE", j));
                }
                case "SEARCH" -> search(c, a);
                default -> c.send("ERROR unknown command: " + verb);
            }
        } catch (RuntimeException e) { // a malformed payload (missing field, not a number)
            c.send("ERROR bad line: " + line);
        }
        return true;
    }

    private void avatar(Conn c, String[] a) {
        String nick = a[1];
        if (!nick.equals(c.nick)) {
            Conn old = online.remove(nick); // another live connection of this nick is replaced
            if (old != null) { leave(old); old.close(); }
            c.nick = nick;
            online.put(nick, c);
        }
        profiles.computeIfAbsent(nick, k -> new Profile()).f = a;
    }

    private void create(Conn c, String[] a) {
        String name = a[0];
        if (rooms.containsKey(name)) { c.send("ERROR room exists: " + name); return; }
        Room r = new Room(name, Boolean.parseBoolean(at(a, 1)), at(a, 3));
        rooms.put(name, r);
        enter(c, r, "");
        String list = roomList();
        for (Conn o : online.values()) if (o != c) o.send(list);
    }

    private void answer(Conn c, String nick, boolean yes) {
        to(nick, "ANSWER " + c.nick + ";" + yes);
        boolean invited = invites.remove(nick + ">" + c.nick);
        Conn host = online.get(nick);
        if (yes && invited && host != null) {
            // the home room "~nick": graphical, made when needed, removed by leave() when it empties
            Room home = rooms.computeIfAbsent("~" + nick, n -> new Room(n, false, ""));
            enter(host, home, ";home");
            enter(c, home, ";home");
        }
    }

    private void search(Conn c, String[] a) {
        String name = a[0].toLowerCase(Locale.ROOT), g = at(a, 1), text = at(a, 3).toLowerCase(Locale.ROOT);
        int age = num(at(a, 2));
        StringJoiner j = new StringJoiner(";");
        for (Profile p : profiles.values()) {
            String[] f = p.f;
            if (f[1].equals(c.nick)) continue;
            if (!name.isEmpty() && !name.equals("null") && !f[1].toLowerCase(Locale.ROOT).contains(name)) continue;
            if (!g.isEmpty() && !g.equals("U") && !g.equals(f[2])) continue;
            if (age != 0 && age != num(f[3])) continue;
            if (!text.isEmpty() && !(lc(f, 4).contains(text) || lc(f, 5).contains(text) || lc(f, 6).contains(text))) continue;
            j.add(f[1] + "," + f[2] + "," + f[3]);
        }
        c.send(list("FOUND", j));
    }

    private void enter(Conn c, Room r, String suffix) {
        if (c.room != r) {
            leave(c);
            c.room = r;
            c.x = c.y = 500;
            c.state = 0;
            r.occ.add(c);
            others(c, "ENTER " + c.user());
        }
        c.send("JOINED " + r.name + ";" + r.open + suffix);
        c.send(occupants(r));
    }

    private void leave(Conn c) {
        Room r = c.room;
        if (r == null) return;
        r.occ.remove(c);
        c.room = null;
        for (Conn o : r.occ) o.send("GONE " + c.nick);
        if (r.occ.isEmpty() && r.name.startsWith("~")) rooms.remove(r.name);
    }

    private synchronized void signOff(Conn c) {
        leave(c);
        if (c.nick != null) online.remove(c.nick, c);
        conns.remove(c);
        c.close();
    }

    private void others(Conn c, String line) {
        if (c.room != null) for (Conn o : c.room.occ) if (o != c) o.send(line);
    }

    private void to(String nick, String line) {
        Conn o = online.get(nick);
        if (o != null) o.send(line);
    }

    private String roomList() {
        StringJoiner j = new StringJoiner(";");
        for (Room r : rooms.values())
            if (!r.name.startsWith("~")) j.add(r.name + "," + r.open + "," + r.password.isEmpty());
        return list("ROOMS", j);
    }

    private static String occupants(Room r) {
        StringJoiner j = new StringJoiner(";");
        for (Conn o : r.occ) j.add(o.user());
        return list("OCCUPANTS", j);
    }

    private static String list(String verb, StringJoiner j) {
        return j.length() == 0 ? verb : verb + " " + j;
    }

    private static String at(String[] a, int i) { return i < a.length ? a[i] : ""; }

    /** A profile field in lower case; "null" stands for an empty one. */
    private static String lc(String[] f, int i) { return at(f, i).equals("null") ? "" : at(f, i).toLowerCase(Locale.ROOT); }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    // ---- HTTP ----

    private void profile(HttpExchange ex) throws IOException {
        String nick = query(ex).get("nick"), rec = null;
        synchronized (this) {
            Profile p = nick == null ? null : profiles.get(nick);
            if (p != null) rec = p.record();
        }
        if (rec == null) reply(ex, 404, "text/plain", "no such user");
        else reply(ex, 200, "text/plain; charset=utf-8", rec);
    }

    private void image(HttpExchange ex) throws IOException {
        String id = query(ex).get("id"), m = ex.getRequestMethod();
        switch (m) {
            case "POST" -> { images.put(id, ex.getRequestBody().readAllBytes()); reply(ex, 200, "text/plain", "ok"); }
            case "GET" -> {
                byte[] b = images.get(id);
                if (b == null) reply(ex, 404, "text/plain", "no such image");
                else reply(ex, 200, "image/png", b);
            }
            default -> { images.remove(id); reply(ex, 200, "text/plain", "ok"); } // DELETE
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); // -1 sends Content-Length: 0
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
