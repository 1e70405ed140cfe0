/*
 * Runs the whole chat interface on one full-screen canvas, where screen numbers, overlay flags and
 * lists are all fields of this one object. Key events go through keyPressed, which gives each key
 * to the first overlay that is up or else to the current screen's handler. Those handlers change
 * fields and start numbered ActionThread opcodes for network and timed work. Package methods such
 * as joined, enter, occupantDoes and invited take the server's lines, and paint reads the same
 * fields back, copying shared lists with snapshot. Profile, avatar look, buddies and blocked names
 * each live as one record in their own record store. loadLanguage must run before loadTexts, and
 * paint shows only the background until the font exists.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

import evtario.Main;

/**
 * The one full-screen canvas: it holds the state of every screen, paints it and turns keys into
 * ActionThread opcodes. Screens (selectedIndex): 0 loading, 3 main menu, 4 rooms, 5 graphical
 * room, 6 text room, 7 walking the hand in a graphical room, 8 walking at home, 10 invitation,
 * 15 signed off, 16 join by name, 18 buddies, 19 search, 20 search results, 21 create room,
 * 22 edit profile, 23 avatar look, 24 photo, 87 first-start profile form.
 */
public final class ChatCanvas extends Canvas {

    /**
     * Blink phase shared by the text cursor in paintRows and the user-menu marker in names; each
     * draws its mark only while this is true.
     */
    public static boolean cursorVisible = true;
    public static boolean backPressed = false;
    /** Blink period of opcode 7, in milliseconds. */
    public static long delay = 500L;
    /**
     * The signed-on user's profile, look and avatar; it is static so that the static load and save
     * methods, and ActionThread through getOwnUser, all work on the same object.
     */
    private static final OwnUser ownUser = new OwnUser();

    /**
     * Images by resource name, filled lazily by loadImage; a name whose load failed stays absent,
     * so the next call tries the resource again.
     */
    public Hashtable imageCache = new Hashtable();
    /**
     * While true, paintBars adds " - connecting..." after the screen title.
     */
    public boolean connecting = false;
    public byte[] avatarBytes;

    /**
     * Host application, used to open the text box and to shut down.
     */
    private final Main main;
    /**
     * Connection state for this canvas; getSession hands it to ActionThread and other callers.
     */
    private final Session session = new Session(this);
    /**
     * Carries text between the canvas and the text box: edit puts the starting value into active,
     * textEntered reads the result back from active, and a chat line moves on to text for opcode
     * 30.
     */
    private final UiState uiState = new UiState();
    /**
     * Stays null until loadTexts has run; paint then draws only the background and returns.
     */
    private BitmapFont font;

    /**
     * selectedIndex is the screen shown; roomScreen remembers 5 or 6 so that back from a room
     * returns to the right screen; progress is a percentage drawn two pixels per percent.
     */
    private int selectedIndex, roomScreen, progress;
    /**
     * The loading screen stays up, whatever selectedIndex says, until setIntroOver sets this.
     */
    private boolean introOver;
    /**
     * Set through the static setters; image() skips any that are still null, so a screen paints
     * without them.
     */
    private Image backButton, exitButton, addBuddyIcon, chooseButton, actionIcon, scrollArrows;
    String message, errorText;
    /**
     * errorTime stamps errorText so that paintOverlays shows it for three seconds; startTime is
     * only read and written through its accessors.
     */
    private long startTime, errorTime;

    // The hand pointer and the mover loop of opcode 26.
    private int posX = 120, posY = 160, cachedWidth = 240, cachedHeight = 320;
    /**
     * Handshake between key events and the mover loop: keyPressed clears all three key flags,
     * roomKey sets keyHeld, and keyReleased either ends the hold or leaves releasePending for
     * takeElapsedTicks to finish. moverRunning keeps enterRoom from starting a second opcode-26
     * loop.
     */
    private boolean moverRunning, keyHeld, keySeen, releasePending;
    /**
     * handSpeed goes back to 1 on each key press and is raised through increaseHandSpeed;
     * maxHandSpeed is the limit that getMaxHandSpeed hands out. viewX and viewY are subtracted
     * from room coordinates when drawing and hit testing.
     */
    private int heldKey, handSpeed = 1, maxHandSpeed = 8, viewX, viewY;
    /**
     * Time of the last key press or the last takeElapsedTicks call; elapsed ticks are measured
     * from it.
     */
    private long ticksTime;
    // Room overlays: actions menu (actionsOpen + avatarHit), user menu (userMenuOpen),
    // private chat in a room (privateChatInRoom) or elsewhere (privateChatOpen), joining.
    private boolean actionsOpen, avatarHit, userMenuOpen, privateChatInRoom, privateChatOpen, joining;
    /**
     * The occupant list overlay that the pound key opens in a room.
     */
    private boolean userListOpen;
    /**
     * userMenuChoice is -1 until a user-menu item is picked; actionChoice runs 0 to 8 across the
     * nine action icons, and the avatar state is that index plus one.
     */
    private int userMenuChoice = -1, actionChoice;
    /**
     * Shared by the main menu and the user menu; openUserMenu sets it back to 0 so the menu opens
     * on its first item.
     */
    int menuCursor;

    // Lists.
    final Vector rooms = new Vector();
    /**
     * Filled by enter from server lines while painting copies it through snapshot, so entries may
     * be added between two paints.
     */
    final Vector occupants = new Vector();
    /**
     * Rebuilt from the buddies table by updateBuddyList each time the buddy list opens.
     */
    final Vector buddyEntries = new Vector();
    /**
     * Search results, shown on screen 20.
     */
    final Vector results = new Vector();
    /**
     * The list that screens 4, 18 and 20 show and that listCursor indexes: rooms, buddyEntries or
     * results.
     */
    private Vector shownList = rooms;
    /**
     * How many lines the text room is scrolled back from the newest; setChatLines resets it to 0.
     */
    private int scroll;
    /**
     * chatRows is the number of chat lines the text room shows; paintRoom uses at least 1 even
     * when it is 0.
     */
    int listCursor, chatRows;
    /**
     * passwordOpen shows the password in the join form and, like creatingRoom, lets the cursor
     * blink. listCurrent is cleared each time the rooms list is opened anew.
     */
    private boolean listCurrent, passwordOpen, inRoom, dirty, creatingRoom;
    /**
     * joinTextRoom holds the string "true" or "false" because the form row shows it as it is;
     * formKey toggles it and a password room copies its isOpen flag into it.
     */
    private String joinName = "", joinTextRoom = "false", joinPassword = "", currentRoom, selectedUser;
    Vector chatLines = new Vector();
    /**
     * newRoomType uses the room screen numbers, 5 graphical and 6 text; newRoomOption cycles 0 to
     * 2.
     */
    private int newRoomType = 5, newRoomOption;
    /**
     * An empty access string is shown as "open" in the create-room form.
     */
    private String newRoomName, newRoomAccess = "";

    // People.
    private final Hashtable buddies = new Hashtable();
    /**
     * Same set form as buddies, kept in the "blocked" record store and checked by invited.
     */
    final Hashtable blocked = new Hashtable();
    /**
     * The profile panel overlay; while it is up, back or FIRE slides it away through opcode 33.
     */
    boolean panelShown;
    private boolean buddyActionPending, downloading, sliding, slidingUp, loadingShown, inviteCancelled, inviteAccepted, searchAsked;
    boolean savedTextShown;
    /**
     * savedText and savedFrom are a private message and its sender shown in the box overlay;
     * buddyRequest is the nickname of a pending buddy request, or null.
     */
    String savedText, savedFrom, buddyRequest;
    /**
     * panelY is the top edge of the profile panel, starting below a 320-pixel screen; searchGender
     * is 0 male, 1 female, 2 any; invitedFrom is the screen to go back to once an invitation is
     * answered.
     */
    private int panelY = 320, searchGender = 2, invitedFrom;
    /**
     * Index of the selected form row, or CHAT_LINE while the text box edits a chat line;
     * textEntered chooses what to do by it.
     */
    int formRow;
    private String panelText, inviter;
    /**
     * The profile shown in the panel; while downloading is true, or while this is null, the panel
     * shows panelText instead.
     */
    private ListEntry profile;
    /**
     * Filled field by field from the search form and handed out by getSearchQuery.
     */
    private final ListEntry searchQuery = new ListEntry();
    /**
     * Holds {state, left, top, width, height} from updateRegion; paintOverlays draws the own
     * avatar at left and at top below the panel's edge.
     */
    private int[] region;

    // Photo.
    private Player videoPlayer;
    private VideoControl videoControl;
    private Image photo;
    private boolean uploaded, viewfinderOn;

    /**
     * The order must match the cases of menuKey, which picks an action by the cursor's index.
     */
    private static final String[] MENU = { "Rooms", "Join by name", "Create room", "Buddies", "Search users",
        "Edit profile", "Avatar look", "Photo", "Sign on / off", "Exit" };
    /** The field id of the chat line in the text box. */
    private static final int CHAT_LINE = 99;
    /**
     * Parallel to TITLES: paintBars shows TITLES[i] for screen SCREENS[i], so both arrays must
     * change together.
     */
    private static final int[] SCREENS = { 3, 4, 10, 15, 16, 18, 19, 20, 21, 22, 23, 24, 87 };
    private static final String[] TITLES = { "Main menu", "Rooms", "Invitation", "Signed off", "Join by name", "Buddies",
        "Search users", "Results", "Create room", "Edit profile", "Avatar look", "Photo", "Your profile" };
    /**
     * The order must match the cases of userMenuKey.
     */
    private static final String[] USER_MENU = { "View profile", "Add buddy", "Remove buddy", "Private chat",
        "Invite home", "Block" };

    public ChatCanvas(Main main) {
        this.main = main;
        // Full-screen mode lets the canvas draw its own top and bottom bars over the whole
        // display.
        setFullScreenMode(true);
    }

    // ---- Start ----

    /**
     * Sets up the charset that all canvas text is encoded with and returns a fresh image cache.
     */
    public Hashtable loadLanguage() {
        // Every text call and loadTexts encode through CharMap.getCurrent, so this must run first.
        CharMap.setCurrent(new CharMap("/charset.dat", true));
        return new Hashtable();
    }

    public void loadTexts() throws IOException {
        // The line-break and space codes for wrapping come from the charset, so wrapping follows
        // whatever bytes the charset gives those two characters.
        font = new BitmapFont("/font.dat");
        BitmapFont.newlineCode = CharMap.getCurrent().encode("\n")[0];
        BitmapFont.spaceCode = CharMap.getCurrent().encode(" ")[0];
    }

    /** A stored profile is the one case that starts at the main menu. */
    public static boolean hasProfile() {
        // Depends on loadProfile having run; without a stored record the nickname stays as OwnUser
        // starts it.
        return ownUser.nickname.length() > 0;
    }

    public static long getIntroDurationMs() {
        return 1500L;
    }

    public static void loadProfile() {
        // The record holds an int id, a UTF nickname, a boolean, an int age, then UTF status,
        // motto and hobby, in the order saveProfile writes them; the two methods must change
        // together.
        byte[] data = readRecord("profile");
        try {
            if (data == null) {
                // No record yet: a random id with the sign bit masked off, so it is never
                // negative; for example -5 becomes 2147483643. Nothing is stored until saveProfile
                // runs.
                ownUser.userId = new Random().nextInt() & 0x7fffffff;
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            ownUser.userId = in.readInt();
            ownUser.nickname = in.readUTF();
            ownUser.male = in.readBoolean();
            ownUser.age = in.readInt();
            ownUser.status = in.readUTF();
            ownUser.motto = in.readUTF();
            ownUser.hobby = in.readUTF();
        } catch (IOException e) {
            // A short record leaves the fields read before the failure set and the rest unchanged.
            e.printStackTrace();
        }
    }

    static void saveProfile() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        try {
            out.writeInt(ownUser.userId);
            out.writeUTF(ownUser.nickname);
            out.writeBoolean(ownUser.male);
            out.writeInt(ownUser.age);
            out.writeUTF(ownUser.status);
            out.writeUTF(ownUser.motto);
            out.writeUTF(ownUser.hobby);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord("profile", data.toByteArray());
    }

    public static void loadAvatarLook() {
        byte[] data = readRecord("look");
        // Copies four bytes into the look slots (body, hair, legs, t-shirt, as form 23 labels
        // them); without a record the look stays as it was, and restart(false) runs in both cases.
        for (int i = 0; data != null && i < 4; i++) {
            ownUser.look[i] = data[i];
        }
        ownUser.restart(false);
    }

    static void saveAvatarLook() {
        // Each look value lies between 1 and 3 after formKey, so a byte holds it.
        byte[] data = new byte[4];
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) ownUser.look[i];
        }
        writeRecord("look", data);
        ownUser.restart(false);
    }

    public void loadBuddyList() {
        // updateBuddyList also writes the table straight back to its store while it builds the
        // list entries.
        readNames("buddies", buddies);
        updateBuddyList();
    }

    public void loadBlockList() {
        readNames("blocked", blocked);
    }

    /**
     * Stores the buddies and rebuilds the buddy list entries from them.
     */
    public void updateBuddyList() {
        writeNames("buddies", buddies);
        // Entries come out in hashtable enumeration order, not in the order added or by name, and
        // only the name is filled in.
        buddyEntries.removeAllElements();
        for (Enumeration e = buddies.keys(); e.hasMoreElements();) {
            ListEntry entry = new ListEntry();
            entry.name = (String) e.nextElement();
            buddyEntries.addElement(entry);
        }
    }

    private static void readNames(String store, Hashtable names) {
        byte[] data = readRecord(store);
        try {
            // A missing record reads as two zero bytes, that is a count of 0, so the table is left
            // as it was.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[2] : data));
            // Names are added to whatever the table already holds; a name that is already there
            // just replaces itself.
            for (int i = in.readShort(); i > 0; i--) {
                String name = in.readUTF();
                names.put(name, name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeNames(String store, Hashtable names) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        try {
            // A short count, then one UTF string per name: the layout readNames expects.
            out.writeShort(names.size());
            for (Enumeration e = names.keys(); e.hasMoreElements();) {
                out.writeUTF((String) e.nextElement());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(store, data.toByteArray());
    }

    /** The one record of a record store, or null when there is none. */
    private static byte[] readRecord(String store) {
        try {
            // Opening with true creates an empty store when none exists; only record 1 is ever
            // read, which is the first record added to a new store.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Any failure counts the same as having no record.
            e.printStackTrace();
            return null;
        }
    }

    private static void writeRecord(String store, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // The first write adds record 1 and later writes overwrite it, so a store holds a
            // single record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Starts the loading thread. */
    public void startLoading() {
        // Opcode 1 runs the loading work in its own thread.
        new ActionThread(this, 1).start();
    }

    public void exitApp() {
        main.destroyApp(true);
    }

    public void showMessage(String text) {
        // The message overlay stays up until the next key press, which only dismisses it.
        message = text;
        repaint();
    }

    public UiState getUiState() {
        return uiState;
    }

    // ---- Rooms ----

    /**
     * Enters a graphical room: no one else yet, the own avatar in the middle, the hand pointer
     * over it and the mover loop running.
     */
    public void enterRoom() {
        // The avatar box is 23 by 51 pixels: on 240 by 320 it is placed at x 108 and y 134, and
        // the hand at 120,160 sits over it. The walk target starts equal to the position so the
        // avatar stands still.
        occupants.removeAllElements();
        privateChatOpen = false;
        ownUser.target.x = ownUser.x = (cachedWidth - 23) / 2;
        ownUser.target.y = ownUser.y = (cachedHeight - 51) / 2;
        posX = 120;
        posY = 160;
        if (!moverRunning) {
            new ActionThread(this, 26).start();
        }
    }

    /** The server's JOINED: a home goes to screen 8, a room to its room screen. */
    void joined(String room, boolean isOpen, boolean home) {
        // A home always starts in walking mode, screen 8, with 5 kept as the room screen that back
        // returns to.
        currentRoom = room;
        inRoom = true;
        userListOpen = false;
        if (home) {
            enterRoom();
            roomScreen = 5;
            selectedIndex = 8;
        } else if (selectedIndex != 5 && selectedIndex != 6 && selectedIndex != 7) {
            setRoomScreen(this, isOpen ? 6 : 5);
        }
    }

    /**
     * The server's ERROR for a join: once opcode 29 has shown the room (waiting at most two
     * seconds), back to the screen that the join started from.
     */
    void joinRefused(int from) {
        // Waits in steps of 20 milliseconds, at most 100 of them, while joining is still set; an
        // interrupted sleep just checks again.
        for (int i = 0; joining && i < 100; i++) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // Checks again.
            }
        }
        inRoom = false;
        currentRoom = null;
        selectedIndex = from;
    }

    /** ENTER or one entry of OCCUPANTS: "nick,M|F,x,y,state". */
    void enter(String user) {
        // Example: "ann,F,500,250,3" on 240 by 320 gives x (500*217+500)/1000 = 109, y
        // (250*269+500)/1000 = 67 and stage 3, for a female figure.
        String[] f = Session.split(user, ',');
        int x = toPixels(f[2], cachedWidth - 23);
        int y = toPixels(f[3], cachedHeight - 51);
        // The own entry also moves the own avatar and its walk target, so the server's placement
        // wins over the local one.
        if (f[0].equals(ownUser.nickname)) {
            ownUser.target.x = ownUser.x = x;
            ownUser.target.y = ownUser.y = y;
        }
        // A repeated ENTER for the same nickname updates the existing entry, so the list never
        // holds a nick twice and its Figure is made only once.
        ListEntry p = occupant(f[0]);
        if (p == null) {
            p = new ListEntry();
            p.figure = new Figure(f[0]);
            occupants.addElement(p);
        }
        p.name = f[0];
        p.male = "M".equals(f[1]);
        p.figure.useAltTable = p.male;
        // Position and target are equal, so a newcomer appears in place instead of walking in.
        p.x = p.targetX = x;
        p.y = p.targetY = y;
        p.figure.stage = Integer.parseInt(f[4]);
    }

    /** A position in thousandths of the room area, back in pixels, as opcode 43 rounds it. */
    private static int toPixels(String thousandths, int area) {
        // Adding 500 before dividing rounds half up for non-negative input: 333 thousandths of 217
        // pixels is 72261+500 = 72761, giving 72.
        return (Integer.parseInt(thousandths) * area + 500) / 1000;
    }

    /**
     * Linear search by name; it returns the first match, or null when the nick is not in the room.
     */
    ListEntry occupant(String nick) {
        for (int i = 0; i < occupants.size(); i++) {
            if (((ListEntry) occupants.elementAt(i)).name.equals(nick)) {
                return (ListEntry) occupants.elementAt(i);
            }
        }
        return null;
    }

    /** MOVE, STATE or CHAT of one occupant. */
    void occupantDoes(String verb, String nick, String value) {
        ListEntry p = occupant(nick);
        // The own nickname always uses ownUser.figure, even if the occupant list lacks it; a chat
        // line is logged even when the speaker is unknown.
        Figure figure = nick.equals(ownUser.nickname) ? ownUser.figure : p == null ? null : p.figure;
        if ("CHAT".equals(verb)) {
            chatLines.addElement(nick + ": " + value);
            if (figure != null) {
                figure.setMessage(value);
                // The bubble grows over 300 milliseconds to the text width plus 6, capped at 120:
                // a 50-pixel text gives a 56-pixel bubble, font height plus 4 high.
                figure.setModel(new Transition(0, 0, Math.min(120, font.getTextWidth(value) + 6), font.height + 4, 300L));
            }
        } else if (p != null && "MOVE".equals(verb)) {
            // MOVE only sets the target; paintRoom then walks the occupant at most 3 pixels per
            // paint toward it.
            String[] xy = Session.split(value, ',');
            p.targetX = toPixels(xy[0], cachedWidth - 23);
            p.targetY = toPixels(xy[1], cachedHeight - 51);
        } else if (p != null) {
            // Any other verb is taken as a STATE: the new stage plays from frame 0.
            p.figure.stage = Integer.parseInt(value);
            p.figure.frame = 0;
            p.figure.setRunning(true);
        }
    }

    // ---- People ----

    void invited(String nick, boolean cancel) {
        // A cancel, or any invitation from a blocked nick, shows nothing; the invitation screen is
        // left only when it shows the same inviter.
        if (cancel || blocked.containsKey(nick)) {
            if (selectedIndex == 10 && nick.equals(inviter)) {
                selectedIndex = invitedFrom;
            }
            return;
        }
        inviter = nick;
        // A second invitation while one is shown keeps the first return screen instead of
        // returning to screen 10.
        if (selectedIndex != 10) {
            invitedFrom = selectedIndex;
        }
        selectedIndex = 10;
    }

    void showList(int screen, Vector list) {
        // Each list opens with the cursor on its first entry.
        shownList = list;
        listCursor = 0;
        selectedIndex = screen;
    }

    /** Opens the text box for a field; textEntered takes the result. */
    private void edit(int field, String value, int constraints) {
        formRow = field;
        // Form rows are built by string concatenation, which prints a null field as "null", so
        // both a null and that literal start the text box empty.
        uiState.active = value == null || "null".equals(value) ? "" : value;
        main.openTextBox(constraints);
    }

    /**
     * Takes the text that the text box stored into the UI state: a chat line is sent, a form
     * field keeps it.
     */
    public void textEntered() {
        String text = uiState.active;
        // A chat line leaves formRow at CHAT_LINE and hands the text to opcode 30 through
        // uiState.text.
        if (formRow == CHAT_LINE) {
            uiState.text = text;
            new ActionThread(this, 30).start();
            return;
        }
        // The field is found by the label prefix of the selected row; "Nickname" must be tested
        // before "Nick", since a Nickname row also starts with "Nick".
        String[] rows = formRows();
        String row = rows[formRow];
        if (row.startsWith("Nickname")) {
            ownUser.nickname = text;
        } else if (row.startsWith("Age")) {
            // Input that is not a number stores age 0.
            ownUser.age = toInt(text);
        } else if (row.startsWith("Status")) {
            ownUser.status = text;
        } else if (row.startsWith("Motto")) {
            ownUser.motto = text;
        } else if (row.startsWith("Hobby")) {
            ownUser.hobby = text;
        } else if (row.startsWith("Room")) {
            joinName = text;
        } else if (row.startsWith("Password")) {
            joinPassword = text;
        } else if (row.startsWith("Name")) {
            newRoomName = text;
        } else if (row.startsWith("Access")) {
            newRoomAccess = text;
        } else if (row.startsWith("Nick")) {
            searchQuery.name = text;
        } else if (row.startsWith("Of age")) {
            searchQuery.age = toInt(text);
        } else if (row.startsWith("Text")) {
            searchQuery.text = text;
        }
    }

    private static int toInt(String text) {
        // Leading and trailing blanks are ignored: " 25 " gives 25, while "" or "abc" gives 0.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- Forms ----

    /** The rows of the form screens; the last row submits. */
    private String[] formRows() {
        // Each row reads "Label: value", and formKey opens the text box with the text after ": ".
        // Screens that are not forms return null, which callers take to mean "no form".
        switch (selectedIndex) {
        case 87:
            return new String[] { "Nickname: " + ownUser.nickname, "Gender: " + (ownUser.male ? "male" : "female"),
                "Age: " + ownUser.age, "Status: " + ownUser.status, "Motto: " + ownUser.motto,
                "Hobby: " + ownUser.hobby, "Save and sign on" };
        case 22:
            return new String[] { "Status: " + ownUser.status, "Motto: " + ownUser.motto, "Save" };
        case 16:
            return new String[] { "Room: " + joinName, "Text room: " + joinTextRoom,
                "Password: " + (passwordOpen ? joinPassword : "(none)"), "Join" };
        case 21:
            return new String[] { "Name: " + (newRoomName == null ? "" : newRoomName),
                "Type: " + (newRoomType == 6 ? "text" : "graphical"), "Option: " + newRoomOption,
                "Access: " + (newRoomAccess.length() == 0 ? "open" : newRoomAccess), "Create" };
        case 19:
            return new String[] { "Nick: " + searchQuery.name, "Gender: " + (searchGender == 0 ? "M" : searchGender == 1 ? "F" : "any"),
                "Of age: " + searchQuery.age, "Text: " + searchQuery.text, "Search" };
        case 23:
            // The first four rows follow the look slots, so formRow indexes ownUser.look directly
            // in formKey.
            return new String[] { "Body: " + ownUser.look[0], "Hair: " + ownUser.look[1], "Legs: " + ownUser.look[2],
                "T-shirt: " + ownUser.look[3], "Save" };
        }
        return null;
    }

    /** FIRE on a form row, or LEFT/RIGHT (side -1/1) on a choice row. */
    private void formKey(int side) {
        String[] rows = formRows();
        String row = rows[formRow];
        // FIRE on the last row submits the form; FIRE on any other row edits it, toggles it or
        // does nothing, as the branches below decide.
        if (formRow == rows.length - 1 && side == 0) {
            submitForm();
        } else if (selectedIndex == 23 && side != 0) {
            // Cycles a look value through 1 to 3: 3 with side 1 gives (3+1+2)%3+1 = 1, and 1 with
            // side -1 gives (1-1+2)%3+1 = 3.
            ownUser.look[formRow] = (ownUser.look[formRow] + side + 2) % 3 + 1;
            ownUser.restart(false);
        } else if (row.startsWith("Gender") && selectedIndex == 87) {
            // In the profile form, FIRE, LEFT and RIGHT all flip the gender.
            ownUser.male = !ownUser.male;
        } else if (row.startsWith("Gender")) {
            // Forward adds 1 and backward adds 2, modulo 3: any (2) forward becomes male (0), and
            // male backward becomes any.
            searchGender = (searchGender + (side < 0 ? 2 : 1)) % 3;
        } else if (row.startsWith("Text room")) {
            joinTextRoom = "true".equals(joinTextRoom) ? "false" : "true";
        } else if (row.startsWith("Password") && side != 0) {
            // LEFT or RIGHT shows or hides the password; FIRE falls through to the last branch and
            // edits it. Opcode 32 starts the blink that paintRows draws.
            passwordOpen = !passwordOpen;
            new ActionThread(this, 32).start();
        } else if (row.startsWith("Type")) {
            newRoomType = newRoomType == 6 ? 5 : 6;
        } else if (row.startsWith("Option")) {
            // Adding 3 keeps the sum non-negative: 0 with side -1 gives 2.
            newRoomOption = (newRoomOption + side + 3) % 3;
        } else if (side == 0 && selectedIndex != 23) {
            // The text box opens with the field's value, not with the label of an empty one.
            edit(formRow, row.startsWith("Access") ? newRoomAccess : row.startsWith("Password") ? joinPassword
                : row.substring(row.indexOf(": ") + 2),
                row.startsWith("Age") || row.startsWith("Of age") ? TextField.NUMERIC : TextField.ANY);
        }
    }

    private void submitForm() {
        switch (selectedIndex) {
        case 87:
            // A profile without a nickname is not saved or sent; the form stays up under the
            // message.
            if (ownUser.nickname.length() == 0) {
                showMessage("Choose a nickname first");
                return;
            }
            // Saves locally first, then opcode 51 signs on in the background while the menu shows
            // at once.
            saveProfile();
            new ActionThread(this, 51).start();
            openMenu();
            break;
        case 22:
            saveProfile();
            new ActionThread(this, 50).start();
            openMenu();
            break;
        case 16:
            // joining is set before opcode 29 starts, so joinRefused can wait for the room to have
            // been shown.
            joining = true;
            new ActionThread(this, 29).start();
            break;
        case 21:
            // Clearing creatingRoom stops the cursor blink while opcode 36 runs.
            creatingRoom = false;
            new ActionThread(this, 36).start();
            break;
        case 19:
            // searchAsked is set before opcode 7, the cursor blink, and opcode 40 start.
            searchAsked = true;
            new ActionThread(this, 7).start();
            new ActionThread(this, 40).start();
            break;
        case 23:
            saveAvatarLook();
            openMenu();
            break;
        }
    }

    /** The main menu; a private chat begun outside a room ends here. */
    private void openMenu() {
        // formRow goes back to 0 so the next form opens on its top row.
        selectedIndex = 3;
        formRow = 0;
        privateChatOpen = false;
    }

    // ---- Keys ----

    protected void keyPressed(int keyCode) {
        // Each key goes to the first of these that applies: message, buddy request, saved text,
        // profile panel, user menu, user list, actions menu, private chat, then the screen. With a
        // message up, a key only clears the message.
        int action = 0;
        try {
            // getGameAction throws for codes with no game action; action then stays 0.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Soft keys have no game action.
        }
        // Key code -7 counts as back and -6 counts as FIRE, besides the FIRE game action.
        boolean back = keyCode == -7;
        boolean fire = action == FIRE || keyCode == -6;
        // Every press restarts the hold handshake with the mover loop and sets the hand back to
        // its slowest speed.
        heldKey = keyCode;
        keyHeld = false;
        keySeen = false;
        releasePending = false;
        handSpeed = 1;
        ticksTime = System.currentTimeMillis();
        if (message != null) {
            message = null;
        } else if (buddyRequest != null) {
            // selectedUser is set before opcode 41 starts; key 3 blocks the sender, and every key,
            // these two or any other, clears the request.
            if (keyCode == KEY_NUM1) {
                selectedUser = buddyRequest;
                new ActionThread(this, 41).start();
            } else if (keyCode == KEY_NUM3) {
                block(buddyRequest);
            }
            buddyRequest = null;
        } else if (savedTextShown) {
            // FIRE or 0 answers by opening a private chat with the sender and the text box.
            if (fire || keyCode == KEY_NUM0) {
                selectedUser = savedFrom;
                privateChat();
                edit(CHAT_LINE, "", TextField.ANY);
            }
            savedTextShown = false;
        } else if (panelShown && (back || fire) && !sliding) {
            new ActionThread(this, 33).start();
        } else if (userMenuOpen) {
            userMenuKey(action, fire, back);
        } else if (userListOpen) {
            if (fire && occupants.size() > 0) {
                // The modulo keeps the index inside the list if occupants left since the cursor
                // moved.
                selectedUser = ((ListEntry) occupants.elementAt(listCursor % occupants.size())).name;
                openUserMenu();
            } else {
                // Back closes the list; any other key keeps it open and moves the cursor.
                userListOpen = !back;
                listCursor = moveCursor(listCursor, action, occupants.size());
            }
        } else if (actionsOpen) {
            if (fire) {
                // FIRE starts the chosen action as avatar state 1 to 9 from frame 0, and opcode 44
                // takes it on.
                ownUser.state = actionChoice + 1;
                ownUser.frame = 0;
                ownUser.restart(true);
                new ActionThread(this, 44).start();
            }
            actionsOpen = avatarHit = !(fire || back);
            // Adding 8 modulo 9 steps back one place: 0 wraps to 8.
            actionChoice = (actionChoice + (action == RIGHT || action == DOWN ? 1 : action == LEFT || action == UP ? 8 : 0)) % 9;
        } else if (privateChatOpen && keyCode == KEY_NUM0) {
            // 0 opens the text box for the private line; other keys reach this branch no further.
            edit(CHAT_LINE, "", TextField.ANY);
        } else {
            screenKey(keyCode, action, fire, back);
        }
        repaint();
    }

    protected void keyReleased(int keyCode) {
        // A tap shorter than one pass of the mover loop still counts as held for that pass.
        if (keySeen) {
            keyHeld = false;
        } else {
            releasePending = true;
        }
    }

    private static int moveCursor(int cursor, int action, int size) {
        // An empty list has its cursor at 0.
        if (size == 0) {
            return 0;
        }
        // UP adds size-1, so it wraps backward without going negative: with 5 entries, 0 becomes
        // 4.
        return (cursor + (action == DOWN ? 1 : action == UP ? size - 1 : 0)) % size;
    }

    /** Their buddy requests, invitations and private messages are ignored from now on. */
    private void block(String nick) {
        // The blocked set is written to its store at once.
        blocked.put(nick, nick);
        writeNames("blocked", blocked);
    }

    private void privateChat() {
        // Inside a room the private chat is an in-room overlay; outside, it lasts until openMenu
        // or back ends it.
        if (inRoom) {
            privateChatInRoom = true;
        } else {
            privateChatOpen = true;
        }
    }

    private void openUserMenu() {
        // Opcode 32 starts the blink that makes the menu marker flash in names.
        userMenuOpen = true;
        userListOpen = false;
        menuCursor = 0;
        new ActionThread(this, 32).start();
    }

    private void userMenuKey(int action, boolean fire, boolean back) {
        // The cursor moves even on FIRE, where the action is 0 and leaves it in place; FIRE or
        // back closes the menu.
        menuCursor = moveCursor(menuCursor, action, USER_MENU.length);
        userMenuOpen = !(fire || back);
        if (!fire) {
            return;
        }
        // Kept so that the opcodes started below know which item was picked.
        userMenuChoice = menuCursor;
        switch (menuCursor) {
        case 0:
            // The panel starts at its hidden position before opcodes 48 and 33 run in their own
            // threads.
            panelY = panelHidden();
            new ActionThread(this, 48).start();
            new ActionThread(this, 33).start();
            break;
        case 1:
            new ActionThread(this, 41).start();
            new ActionThread(this, 49).start();
            break;
        case 2:
            new ActionThread(this, 42).start();
            break;
        case 3:
            privateChat();
            edit(CHAT_LINE, "", TextField.ANY);
            break;
        case 4:
            // The flag is cleared before opcode 46 starts.
            inviteCancelled = false;
            new ActionThread(this, 46).start();
            break;
        case 5:
            block(selectedUser);
            break;
        }
    }

    private void screenKey(int keyCode, int action, boolean fire, boolean back) {
        // Form screens take every key here: back returns to the menu, FIRE, LEFT and RIGHT go to
        // formKey, other keys move the row.
        String[] rows = formRows();
        if (rows != null) {
            if (back) {
                // Leaving a form ends both blink conditions, so no cursor blinks on the menu.
                passwordOpen = creatingRoom = false;
                openMenu();
            } else if (fire || action == LEFT || action == RIGHT) {
                formKey(fire ? 0 : action == LEFT ? -1 : 1);
            } else {
                formRow = moveCursor(formRow, action, rows.length);
            }
            return;
        }
        switch (selectedIndex) {
        case 3:
            if (back && privateChatOpen) {
                // Back ends a private chat begun here, as openMenu does from the lists.
                privateChatOpen = false;
            } else if (back) {
                // Back on the main menu starts opcode 28, the same as its Exit item.
                new ActionThread(this, 28).start();
            } else if (fire) {
                menuKey();
            } else {
                menuCursor = moveCursor(menuCursor, action, MENU.length);
            }
            break;
        case 4:
        case 18:
        case 20:
            if (back) {
                openMenu();
            } else if (fire && selectedIndex == 4 && shownList.size() > 0) {
                ListEntry room = (ListEntry) shownList.elementAt(listCursor);
                if (!room.available) {
                    // A room with a password is joined by name, with the password prompt open.
                    joinName = room.roomName;
                    joinTextRoom = "" + room.isOpen;
                    passwordOpen = true;
                    formRow = 2;
                    selectedIndex = 16;
                    return;
                }
                // An open room is joined straight from the list; joining is set before opcode 29,
                // as in submitForm.
                joining = true;
                new ActionThread(this, 29).start();
            } else if (fire && shownList.size() > 0) {
                // On the buddy and result lists FIRE opens the user menu for that nickname.
                selectedUser = ((ListEntry) shownList.elementAt(listCursor)).name;
                openUserMenu();
            } else {
                listCursor = moveCursor(listCursor, action, shownList.size());
            }
            break;
        case 5:
        case 6:
        case 7:
        case 8:
            roomKey(keyCode, action, fire, back);
            break;
        case 10:
            // 1 accepts and 3 declines through opcode 47, then the screen returns to where the
            // invitation arrived; other keys do nothing.
            if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
                inviteAccepted = keyCode == KEY_NUM1;
                new ActionThread(this, 47).start();
                selectedIndex = invitedFrom;
            }
            break;
        case 15:
            if (back) {
                // Back starts opcode 28; FIRE starts opcode 51 and shows the menu at once.
                new ActionThread(this, 28).start();
            } else if (fire) {
                new ActionThread(this, 51).start();
                openMenu();
            }
            break;
        case 24:
            photoKey(keyCode, fire, back);
            break;
        }
    }

    private void menuKey() {
        // Cases follow the order of MENU.
        switch (menuCursor) {
        case 0:
            showList(4, rooms);
            // listCurrent is cleared before opcode 29 starts.
            listCurrent = false;
            new ActionThread(this, 29).start();
            break;
        case 1:
            formRow = 0;
            selectedIndex = 16;
            break;
        case 2:
            // A null name shows as empty in the form; opcode 32 starts the blink.
            newRoomName = null;
            creatingRoom = true;
            formRow = 0;
            selectedIndex = 21;
            new ActionThread(this, 32).start();
            break;
        case 3:
            // The buddy list is rebuilt from the table before it shows; opcode 39 then runs in its
            // own thread.
            updateBuddyList();
            showList(18, buddyEntries);
            new ActionThread(this, 39).start();
            break;
        case 4:
        case 5:
        case 6:
            formRow = 0;
            // Items 4, 5 and 6 open the search, profile and look forms.
            selectedIndex = menuCursor == 4 ? 19 : menuCursor == 5 ? 22 : 23;
            break;
        case 7:
            selectedIndex = 24;
            uploaded = false;
            // The photo screen opens with the viewfinder running, unless it already is.
            if (!viewfinderOn) {
                toggleViewfinder(this);
            }
            break;
        case 8:
            // Signed on: shows screen 15 and signs off through opcode 31. Signed off: signs on
            // through opcode 51.
            if (getSession(this).connected) {
                selectedIndex = 15;
                new ActionThread(this, 31).start();
            } else {
                new ActionThread(this, 51).start();
            }
            break;
        case 9:
            new ActionThread(this, 28).start();
            break;
        }
    }

    private void roomKey(int keyCode, int action, boolean fire, boolean back) {
        // Back first ends an in-room private chat, then leaves walking mode, and only then leaves
        // the room.
        if (privateChatInRoom && back) {
            privateChatInRoom = false;
        } else if (back && (selectedIndex == 7 || selectedIndex == 8 && !inRoom)) {
            selectedIndex = selectedIndex == 7 ? 5 : 3;
        } else if (back) {
            // Opcode 34 tells a graphical room from a text room by the room screen, so the list
            // shows once it has run.
            selectedIndex = roomScreen;
            listCurrent = false;
            // Opcode 34 runs synchronously inside this new thread, so the list shows only after it
            // is done, while the key handler returns at once.
            new Thread() {
                public void run() {
                    new ActionThread(ChatCanvas.this, 34).run();
                    inRoom = false;
                    currentRoom = null;
                    showList(4, rooms);
                    repaint();
                }
            }.start();
        } else if (keyCode == KEY_NUM0 || keyCode == -6) {
            // 0 or the FIRE soft key writes a line; outside an in-room private chat it goes to the
            // room, so a private chat begun elsewhere is closed.
            if (!privateChatInRoom) {
                privateChatOpen = false;
            }
            edit(CHAT_LINE, "", TextField.ANY);
        } else if (keyCode == KEY_POUND) {
            userListOpen = true;
            listCursor = 0;
            // The occupant list opens on its first entry while opcode 27 runs.
            new ActionThread(this, 27).start();
        } else if (selectedIndex == 6) {
            // UP scrolls back one line and DOWN forward one, never past the newest line.
            scroll = Math.max(0, scroll + (action == UP ? 1 : action == DOWN ? -1 : 0));
        } else if (selectedIndex == 5 && fire) {
            // FIRE in a graphical room switches to walking with the hand pointer.
            selectedIndex = 7;
        } else if (selectedIndex == 5) {
            // Other keys in a graphical room that is not in walking mode do nothing.
            return;
        } else if (!fire || selectedIndex == 7 && hitTestRect(this, ownUser.x - viewX,
            ownUser.y - viewY + loadImage(this, "top_bar").getHeight(), 23, 51)) {
            // Moves, and FIRE on the own avatar (its actions menu), are the mover loop's.
            keyHeld = true;
        } else {
            // FIRE on the floor walks there.
            ownUser.target.x = Math.max(0, Math.min(cachedWidth - 23, posX + viewX));
            // Room y 0 is drawn just below the top bar, so the bar height is taken off: posY 160
            // with a bar 20 pixels high and viewY 0 gives 140, kept within 0 to cachedHeight-51.
            ownUser.target.y = Math.max(0, Math.min(cachedHeight - 51, posY - loadImage(this, "top_bar").getHeight() + viewY));
            // Opcode 43 takes the new target in its own thread.
            new ActionThread(this, 43).start();
        }
    }

    private void photoKey(int keyCode, boolean fire, boolean back) {
        if (back) {
            // The camera stops before the menu shows, so it does not keep running in the
            // background.
            if (viewfinderOn) {
                toggleViewfinder(this);
            }
            openMenu();
        } else if (fire && viewfinderOn) {
            // FIRE, 1, 3 and 7 start opcodes 35, 37, 52 and 53, in line with the hint under the
            // picture.
            new ActionThread(this, 35).start();
        } else if (keyCode == KEY_NUM1) {
            new ActionThread(this, 37).start();
        } else if (keyCode == KEY_NUM3) {
            new ActionThread(this, 52).start();
        } else if (keyCode == KEY_NUM7) {
            new ActionThread(this, 53).start();
        } else if (keyCode == KEY_NUM0 && !viewfinderOn) {
            // 0 only turns the camera on; back is the way to turn it off.
            toggleViewfinder(this);
        }
    }

    // ---- Painting ----

    private void text(Graphics g, String s, int x, int y, int anchor) {
        // A null string is drawn as empty instead of failing in encode.
        font.drawAligned(g, CharMap.getCurrent().encode(s == null ? "" : s), x, y, anchor);
    }

    /** Wrapped text in a box of the given width; returns the height used. */
    private int wrapped(Graphics g, String s, int x, int y, int width) {
        // Lines are font height plus 2 apart: a 10-pixel font and three lines use 36 pixels.
        int[][] lines = BitmapFont.wrapText(CharMap.getCurrent().encode(s), width, font);
        for (int i = 0; i < lines.length; i++) {
            font.draw(g, lines[i], x, y + i * (font.height + 2));
        }
        return lines.length * (font.height + 2);
    }

    private static void image(Graphics g, Image image, int x, int y) {
        // A missing image is skipped, so one absent resource does not stop a paint.
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** One cell of an icon strip. */
    private void cell(Graphics g, String strip, int index, int size, int x, int y) {
        Image image = loadImage(this, strip);
        if (image != null) {
            // Cell index times size is the cell's x in the strip; a strip shorter than a cell is
            // cut at its own height.
            g.drawRegion(image, index * size, 0, size, Math.min(size, image.getHeight()), 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void paint(Graphics g) {
        // Layout assumes at most 240 by 320, the values the room math reads through cachedWidth
        // and cachedHeight; the background still fills the whole real screen.
        cachedWidth = Math.min(240, getWidth());
        cachedHeight = Math.min(320, getHeight());
        g.setColor(0xf0f0e8);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (font == null) {
            return;
        }
        g.setColor(0x202020);
        // The loading screen stays up at least for the intro time.
        if (selectedIndex == 0 || !introOver) {
            paintLoading(g);
        } else {
            paintScreen(g);
        }
        // Overlays paint on every screen, the loading screen included.
        paintOverlays(g);
    }

    private void paintLoading(Graphics g) {
        Image logo = loadImage(this, "gw-logo");
        if (logo != null) {
            g.drawImage(logo, cachedWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawRect(20, 200, 200, 10);
        // Two pixels per percent fill the 200-pixel bar: 50 percent fills 100 pixels.
        g.fillRect(20, 200, progress * 2, 10);
        text(g, "Loading " + progress + "%", cachedWidth / 2, 216, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintScreen(Graphics g) {
        int top = 20;
        String[] rows = formRows();
        if (selectedIndex >= 5 && selectedIndex <= 8) {
            top = paintRoom(g);
        } else if (rows != null) {
            paintRows(g, rows, formRow, null);
        } else if (selectedIndex == 3) {
            image(g, loadImage(this, "menu_background"), 0, 20);
            text(g, ownUser.nickname + (getSession(this).connected ? " (online)" : " (offline)"), 8, 30, 0);
            for (int i = 0; i < MENU.length; i++) {
                // Menu rows are 20 pixels high from y 80, each with a 24-pixel cell of the icon
                // strip.
                row(g, i == menuCursor, 80 + i * 20);
                cell(g, "menu_icons", i, 24, 4, 80 + i * 20);
                text(g, MENU[i], 32, 84 + i * 20, 0);
            }
        } else if (selectedIndex == 4 || selectedIndex == 18 || selectedIndex == 20) {
            // A copy is painted, since server lines may change the list from another thread.
            Object[] list = snapshot(shownList);
            String[] names = new String[list.length];
            for (int i = 0; i < names.length; i++) {
                ListEntry p = (ListEntry) list[i];
                // Room entries carry a roomName; buddy and result entries are shown by name with
                // their extra fields.
                names[i] = p.roomName != null ? p.roomName + (p.available ? "" : " (password)")
                    : p.name + (selectedIndex == 18 && p.online ? " (online)" : "") + (selectedIndex == 20 ? ", " + (p.male ? "M" : "F") + ", " + p.age : "");
            }
            // Only the rooms list passes its entries, so only it gets icons.
            paintRows(g, names, listCursor, selectedIndex == 4 ? list : null);
            if (names.length == 0) {
                text(g, "(empty)", 8, 30, 0);
            }
        } else if (selectedIndex == 10) {
            wrapped(g, inviter + " invites you home. 1 = yes, 3 = no", 8, 30, 224);
        } else if (selectedIndex == 15) {
            wrapped(g, "Signed off. FIRE signs on again, back exits.", 8, 30, 224);
        } else if (selectedIndex == 24) {
            paintPhoto(g);
        }
        paintBars(g, top);
    }

    private void row(Graphics g, boolean selected, int y) {
        if (selected) {
            g.setColor(0xc8d8f0);
            g.fillRect(0, y, cachedWidth, 20);
            g.setColor(0x202020);
        }
    }

    /** A list of rows under the top bar, scrolled so that the cursor shows. */
    private void paintRows(Graphics g, String[] rows, int cursor, Object[] roomsList) {
        // On 320 pixels 13 rows fit; with the cursor on 15, first is 3, so rows 3 to 15 show with
        // the cursor on the last one.
        int visible = (cachedHeight - 60) / 20;
        int first = Math.max(0, cursor - visible + 1);
        for (int i = first; i < rows.length && i < first + visible; i++) {
            int y = 24 + (i - first) * 20;
            row(g, i == cursor, y);
            int x = 6;
            if (roomsList != null) {
                // Cell 1 marks a room whose isOpen flag is set, cell 0 the others.
                cell(g, "rooms_icons", ((ListEntry) roomsList[i]).isOpen ? 1 : 0, 16, 4, y + 2);
                x = 24;
            }
            if (selectedIndex == 23 && i < 4) {
                cell(g, "edit_arrows", 0, 16, 150, y + 2);
                cell(g, "edit_arrows", 1, 16, 200, y + 2);
            }
            text(g, rows[i], x, y + 4, 0);
            // Opcodes 32 and 7 blink the cursor while a password, a new room or a search is asked.
            if (i == cursor && cursorVisible && (passwordOpen || creatingRoom || selectedIndex == 19) && rows[i].indexOf(": ") > 0) {
                g.fillRect(x + font.getTextWidth(rows[i]) + 2, y + 4, 1, font.height);
            }
        }
        if (selectedIndex == 23) {
            drawAvatar(g, ownUser.figure, ownUser.male, ownUser.look[0], 170, 150, null);
        }
        // The arrows show only when rows are cut off.
        if (rows.length > visible) {
            image(g, scrollArrows, cachedWidth - 18, 24);
        }
    }

    private void paintBars(Graphics g, int top) {
        Image bar = loadImage(this, "top_bar");
        image(g, bar, 0, 0);
        // Room screens default to the room's name; a screen listed in SCREENS takes its title.
        String name = selectedIndex >= 5 && selectedIndex <= 8 ? currentRoom : "";
        for (int i = 0; i < SCREENS.length; i++) {
            name = SCREENS[i] == selectedIndex ? TITLES[i] : name;
        }
        g.setColor(0xffffff);
        text(g, name + (connecting ? " - connecting..." : ""), 4, 4, 0);
        g.setColor(0x202020);
        int bottom = cachedHeight - 30;
        image(g, loadImage(this, "bottom_bar"), 0, bottom);
        image(g, chooseButton, 4, bottom + 5);
        // The menu has exit in place of back.
        image(g, selectedIndex == 3 ? exitButton : backButton, cachedWidth - 44, bottom + 5);
        if (selectedIndex >= 5 && selectedIndex <= 8) {
            // The icon tells which chat a typed line goes to.
            image(g, privateChatInRoom || privateChatOpen ? loadImage(this, "im_icon") : loadImage(this, "public_chat_icon"), 60, bottom + 7);
            if (selectedIndex == 7) {
                image(g, actionIcon, 90, bottom + 7);
            }
        }
        if (userMenuOpen) {
            image(g, addBuddyIcon, 120, bottom + 7);
        }
    }

    /**
     * The room screens: a text room shows its chat lines, a graphical room its occupants, the
     * own avatar, the chat bubbles and, while walking, the hand pointer.
     */
    private int paintRoom(Graphics g) {
        int top = loadImage(this, "top_bar").getHeight();
        if (selectedIndex == 6) {
            int rows = Math.max(1, chatRows);
            Object[] lines = snapshot(chatLines);
            int last = Math.max(0, lines.length - scroll);
            for (int i = Math.max(0, last - rows); i < last; i++) {
                text(g, (String) lines[i], 4, top + 4 + (rows - (last - i)) * top, 0);
            }
            return top;
        }
        g.setColor(0xd8e8c8);
        g.fillRect(0, top, cachedWidth, cachedHeight - top);
        Object[] others = snapshot(occupants);
        for (int i = 0; i < others.length; i++) {
            ListEntry p = (ListEntry) others[i];
            if (!p.name.equals(ownUser.nickname)) {
                // Other occupants move at most 3 pixels per paint toward their target: x 100
                // aiming at 110 goes 103, 106, 109, 110.
                p.x += Math.max(-3, Math.min(3, p.targetX - p.x));
                p.y += Math.max(-3, Math.min(3, p.targetY - p.y));
                p.figure.update();
                // Other users are drawn with body 1; only the own avatar uses its chosen body.
                drawAvatar(g, p.figure, p.male, 1, p.x - viewX, p.y - viewY + top, p.name);
            }
        }
        // The own avatar is stepped and then drawn after the others, so it is always on top.
        ownUser.step();
        drawAvatar(g, ownUser.figure, ownUser.male, ownUser.look[0], ownUser.x - viewX,
            ownUser.y - viewY + top, ownUser.nickname);
        if (selectedIndex == 7 || selectedIndex == 8) {
            image(g, loadImage(this, "hand_icon"), posX, posY);
        }
        if (actionsOpen) {
            g.setColor(0xffffff);
            g.fillRect(40, top + 4, 160, 24);
            // Nine icons 17 pixels apart; the frame marks actionChoice.
            for (int i = 0; i < 9; i++) {
                cell(g, "actions_icons", i, 16, 44 + i * 17, top + 8);
            }
            g.setColor(0x202020);
            g.drawRect(43 + actionChoice * 17, top + 7, 17, 17);
        }
        return top;
    }

    /**
     * One avatar: the body, hair, legs and t-shirt frames of the figure's stage and frame, cut from
     * their sprite sheets by the Figure tables; then the chat bubble and the name.
     */
    private void drawAvatar(Graphics g, Figure b, boolean male, int body, int x, int y, String name) {
        // Sprite sheet names come from the gender, the part and its choice number, and end in
        // "_0".
        String[] parts = male ? new String[] { "male_body_", "boy_hair_", "boy_legs_", "boy_t-shirt_" }
            : new String[] { "body_girl_", "girl_hair_", "girl_legs_", "girl_t-shirt_" };
        // The body is the caller's; hair, legs and t-shirt are the figure's variant, layout and
        // orientation plus one.
        int[] choice = { body, b.variant + 1, b.layout + 1, b.orientation + 1 };
        for (int part = 0; part < 4; part++) {
            FrameSet frames = partFrames(b, part, parts[part] + choice[part] + "_0");
            Image sheet = loadImage(this, frames.name);
            int[] f = frames.data[0];
            // A frame with no size, or one reaching past its sheet, is skipped, so a mismatched
            // table never draws outside the image.
            if (sheet != null && f[2] > 0 && f[3] > 0 && f[0] + f[2] <= sheet.getWidth() && f[1] + f[3] <= sheet.getHeight()) {
                g.drawRegion(sheet, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0x202020);
        if (name != null) {
            // The name is centred under the 23-pixel box at x+11, just below its 51-pixel height.
            text(g, name, x + 11, y + 52, Graphics.TOP | Graphics.HCENTER);
        }
        if (b.hasMessage()) {
            g.setColor(0xffffff);
            g.fillRect(x, y - b.barHeight - 2, b.barWidth, b.barHeight);
            g.setColor(0x202020);
            g.drawRect(x, y - b.barHeight - 2, b.barWidth, b.barHeight);
            // The text is clipped to the bubble, and the clip goes back to the whole screen
            // afterwards.
            g.setClip(x, y - b.barHeight - 2, b.barWidth, b.barHeight);
            text(g, b.message, x + 3, y - b.barHeight, 0);
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * The frame rectangle {x, y, w, h, dx, dy} of one avatar part at the figure's stage and frame:
     * x and w come from the part's per-frame table, the row's y from the stage deltas before it,
     * h from the stage delta and dx/dy from the part's offset tables.
     */
    static FrameSet partFrames(Figure b, int part, String sheet) {
        // A scratch Figure with the same selection fields, so walking its stage does not change b.
        Figure row = new Figure();
        row.useAltTable = b.useAltTable;
        row.variant = b.variant;
        row.layout = b.layout;
        row.orientation = b.orientation;
        int y = 0;
        // A stage's row starts at the sum of the heights of the stages before it: stage 2 starts
        // after rows 0 and 1.
        for (row.stage = 0; row.stage < b.stage; row.stage++) {
            y += rowHeight(row, part);
        }
        // The stage deltas read the next row, which most tables lack after the last stage (9), so
        // the last row is as high as the one before it.
        row.stage = Math.min(b.stage, 8);
        int h = rowHeight(row, part);
        int[] f;
        // The four parts differ only in which Figure getters give x, width and the two offsets.
        switch (part) {
        case 0:
            f = new int[] { b.getFrameTime(), y, b.getFrameDuration(), h, b.getFrameStep(), b.getFrameAdvance() };
            break;
        case 1:
            f = new int[] { b.getFrameTarget(), y, b.getFrameDelta(), h, b.getFrameSize(), b.getSpeed() };
            break;
        case 2:
            f = new int[] { b.getBarFrameValue(), y, b.getBarFrameDelta(), h, b.getFrameWidth(), b.getFrameHeight() };
            break;
        default:
            f = new int[] { b.getFrameStart(), y, b.getFrameLength(), h, b.getFrameCount(), b.getStageCount() };
        }
        return new FrameSet(sheet, new int[][] { f });
    }

    /** The height of the figure's stage row in the part's sprite sheet. */
    private static int rowHeight(Figure row, int part) {
        // Each part reads the stage height from its own table.
        return part == 0 ? row.getStageDuration() : part == 1 ? row.getStageDelta() : part == 2 ? row.getBarStageDelta() : row.getStageLength();
    }

    private void paintPhoto(Graphics g) {
        // Only the frame and the hint are drawn here; the direct video mode shows the camera
        // picture itself.
        if (viewfinderOn) {
            g.drawRect(20, 40, 200, 150);
            wrapped(g, "Viewfinder on. FIRE takes the picture.", 28, 100, 184);
        } else if (photo != null) {
            g.drawImage(photo, cachedWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
        } else {
            text(g, "No picture", cachedWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
        }
        wrapped(g, (uploaded ? "Uploaded. " : "") + "1 upload, 3 view, 7 delete, 0 camera", 8, 230, 224);
    }

    private void paintOverlays(Graphics g) {
        // The panel paints while shown or while it still stands above its hidden position, so
        // sliding stays visible both ways.
        if (panelShown || panelY < panelHidden()) {
            // Capped at 320 so the panel never starts below the screen area the layout uses.
            int y = Math.min(panelY, 320);
            g.setColor(0xfffff0);
            g.fillRect(0, y, cachedWidth, cachedHeight - y);
            image(g, loadImage(this, "menu_background"), 0, y);
            g.setColor(0x202020);
            if (loadingShown) {
                drawAvatar(g, ownUser.figure, ownUser.male, ownUser.look[0], region[1], y + region[2], null);
            }
            ListEntry p = profile;
            // Shows panelText while a profile downloads or when none is set; otherwise the
            // profile's fields, one per line.
            wrapped(g, downloading || p == null ? panelText : p.name + ", " + (p.male ? "M" : "F") + ", " + p.age
                + "\nStatus: " + p.status + "\nMotto: " + p.motto + "\nHobby: " + p.hobby, 40, y + 8, 190);
        }
        // Only one box shows at a time, by the same priority that keyPressed uses for these
        // overlays.
        String box = message != null ? message + "\n(press a key)"
            : buddyRequest != null ? buddyRequest + " wants to be your buddy. 1 = accept, 3 = block, other = ignore"
            : savedTextShown ? savedText + "\n(FIRE = answer)"
            : userListOpen ? names(occupants)
            : userMenuOpen ? selectedUser + ":\n" + names(null)
            : privateChatInRoom || privateChatOpen ? "Private chat with " + selectedUser + ": 0 = write, back = end" : null;
        if (box != null) {
            g.setColor(0xffffff);
            g.fillRect(10, 60, cachedWidth - 20, 180);
            g.setColor(0x202020);
            g.drawRect(10, 60, cachedWidth - 20, 180);
            if (savedTextShown) {
                image(g, loadImage(this, "im_icon"), 14, 64);
            }
            wrapped(g, box, 16, 82, cachedWidth - 32);
        }
        // The error line shows for three seconds after setErrorText, at each repaint in that time.
        if (errorText != null && System.currentTimeMillis() - errorTime < 3000L) {
            g.setColor(0xffe0e0);
            g.fillRect(0, 20, cachedWidth, font.height + 4);
            g.setColor(0x800000);
            text(g, errorText, 4, 22, 0);
        }
    }

    /** The profile panel's y when it is slid out, as opcode 33 measures it. */
    private int panelHidden() {
        // Example: a 30-pixel bottom bar and a 200-pixel background give 90.
        return 320 - loadImage(this, "bottom_bar").getHeight() - loadImage(this, "menu_background").getHeight();
    }

    /** The user list or, with null, the user menu, one line each with the cursor marked. */
    private String names(Vector list) {
        StringBuffer s = new StringBuffer();
        Object[] users = list == null ? null : snapshot(list);
        int size = users == null ? USER_MENU.length : users.length;
        for (int i = 0; i < size; i++) {
            boolean at = users == null ? i == menuCursor : i == listCursor;
            // The user list always marks its cursor; in the user menu the marker blinks with
            // cursorVisible.
            s.append(at && (users != null || cursorVisible) ? "> " : "  ").append(users == null ? USER_MENU[i] : ((ListEntry) users[i]).name).append('\n');
        }
        return s.toString();
    }

    /** The entries of a list at one moment, for painting while the server's lines change it. */
    private static Object[] snapshot(Vector list) {
        // Vector methods lock on the vector itself, so holding that lock gives a consistent copy.
        synchronized (list) {
            Object[] entries = new Object[list.size()];
            list.copyInto(entries);
            return entries;
        }
    }

    // ---- Photo ----

    /**
     * Turns the viewfinder on (creating the capture player the first time) or off again.
     */
    public static void toggleViewfinder(ChatCanvas owner) {
        try {
            // Turning off only stops the player, which is kept and started again next time.
            if (owner.viewfinderOn) {
                owner.videoPlayer.stop();
                owner.viewfinderOn = false;
                return;
            }
            if (owner.videoPlayer == null) {
                // Created once, then realized and bound to this canvas in direct video mode.
                owner.videoPlayer = Manager.createPlayer("capture://video");
                owner.videoPlayer.realize();
                owner.videoControl = (VideoControl) owner.videoPlayer.getControl("VideoControl");
                owner.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, owner);
            }
            owner.videoPlayer.start();
            owner.viewfinderOn = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing camera, ends up as a message overlay.
            owner.showMessage("No camera: " + e.getMessage());
        }
    }

    public static Player getVideoPlayer(ChatCanvas owner) {
        return owner.videoPlayer;
    }

    public static VideoControl getVideoControl(ChatCanvas owner) {
        return owner.videoControl;
    }

    public static int getVideoWidth(ChatCanvas owner) {
        // Needs the viewfinder to have been turned on once, since videoControl is set there.
        return owner.videoControl.getSourceWidth();
    }

    public static int getVideoHeight(ChatCanvas owner) {
        return owner.videoControl.getSourceHeight();
    }

    public static Image getPhoto(ChatCanvas owner) {
        return owner.photo;
    }

    public static void setPhoto(ChatCanvas owner, Image image) {
        owner.photo = image;
    }

    public static void setUploaded(ChatCanvas owner, boolean value) {
        owner.uploaded = value;
    }

    public static boolean isUploaded(ChatCanvas owner) {
        return owner.uploaded;
    }

    public static void setViewfinderOn(ChatCanvas owner, boolean value) {
        owner.viewfinderOn = value;
    }

    // ---- Accessors that ActionThread uses ----

    public static Session getSession(ChatCanvas owner) {
        return owner.session;
    }

    public static OwnUser getOwnUser() {
        return ownUser;
    }

    /** The cached image "/name.png", or null when it cannot be loaded. */
    public static Image loadImage(ChatCanvas owner, String name) {
        Image image = (Image) owner.imageCache.get(name);
        if (image == null) {
            try {
                // Resources are read as "/name.png"; the name alone is the cache key.
                image = Image.createImage("/" + name + ".png");
                owner.imageCache.put(name, image);
            } catch (Exception e) {
                System.err.println("no image " + name);
            }
        }
        return image;
    }

    public static void setProgress(ChatCanvas owner, int value) {
        owner.progress = value;
    }

    public static int getProgress(ChatCanvas owner) {
        return owner.progress;
    }

    public static void setIntroOver(ChatCanvas owner, boolean value) {
        owner.introOver = value;
    }

    public static void setBackButton(ChatCanvas owner, Image image) {
        owner.backButton = image;
    }

    public static void setExitButton(ChatCanvas owner, Image image) {
        owner.exitButton = image;
    }

    public static void setAddBuddyIcon(ChatCanvas owner, Image image) {
        owner.addBuddyIcon = image;
    }

    public static void setChooseButton(ChatCanvas owner, Image image) {
        owner.chooseButton = image;
    }

    public static void setActionIcon(ChatCanvas owner, Image image) {
        owner.actionIcon = image;
    }

    public static void setScrollArrows(ChatCanvas owner, Image image) {
        owner.scrollArrows = image;
    }

    public static int getSelectedIndex(ChatCanvas owner) {
        return owner.selectedIndex;
    }

    public static void setSelectedIndex(ChatCanvas owner, int index) {
        // Leaving the loading screen for the main menu signs the stored profile on.
        if (index == 3 && owner.selectedIndex == 0) {
            new ActionThread(owner, 51).start();
        }
        // The screen changes right after opcode 51 starts.
        owner.selectedIndex = index;
    }

    /** The error line shows for three seconds from now. */
    public static void setErrorText(ChatCanvas owner, String text) {
        // The three seconds count from this call, not from the next paint.
        owner.errorText = text;
        owner.errorTime = System.currentTimeMillis();
    }

    public static long getStartTime(ChatCanvas owner) {
        return owner.startTime;
    }

    public static void setStartTime(ChatCanvas owner, long time) {
        owner.startTime = time;
    }

    public static int getPosX(ChatCanvas owner) {
        return owner.posX;
    }

    public static int getPosY(ChatCanvas owner) {
        return owner.posY;
    }

    public static void setPosX(ChatCanvas owner, int x) {
        owner.posX = x;
    }

    public static void setPosY(ChatCanvas owner, int y) {
        owner.posY = y;
    }

    public static void increasePosX(ChatCanvas owner, int step) {
        owner.posX += step;
    }

    public static void increasePosY(ChatCanvas owner, int step) {
        owner.posY += step;
    }

    public static void decreasePosX(ChatCanvas owner, int step) {
        owner.posX -= step;
    }

    public static void decreasePosY(ChatCanvas owner, int step) {
        owner.posY -= step;
    }

    public static int getCachedWidth(ChatCanvas owner) {
        return owner.cachedWidth;
    }

    public static int getCachedHeight(ChatCanvas owner) {
        return owner.cachedHeight;
    }

    public static boolean isMoverRunning(ChatCanvas owner) {
        return owner.moverRunning;
    }

    public static void setMoverRunning(ChatCanvas owner, boolean value) {
        owner.moverRunning = value;
    }

    public static int getHeldKey(ChatCanvas owner) {
        return owner.heldKey;
    }

    /** A key is held. */
    public static boolean isKeyHeld(ChatCanvas owner) {
        return owner.keyHeld;
    }

    public static int getHandSpeed(ChatCanvas owner) {
        return owner.handSpeed;
    }

    public static int getMaxHandSpeed(ChatCanvas owner) {
        return owner.maxHandSpeed;
    }

    public static void increaseHandSpeed(ChatCanvas owner, long step) {
        // The long step is narrowed to int before it is added.
        owner.handSpeed += (int) step;
    }

    public static void setHandSpeed(ChatCanvas owner, int value) {
        owner.handSpeed = value;
    }

    /**
     * Milliseconds since the key went down or since the last call. The first call also ends a
     * tap whose key is already up, after this pass of the mover loop.
     */
    public static long takeElapsedTicks(ChatCanvas owner) {
        long now = System.currentTimeMillis();
        long ticks = now - owner.ticksTime;
        owner.ticksTime = now;
        // keySeen tells keyReleased that the loop has seen this press, so a later release ends the
        // hold at once.
        owner.keySeen = true;
        if (owner.releasePending) {
            owner.releasePending = false;
            owner.keyHeld = false;
        }
        return ticks;
    }

    public static void releaseKey(ChatCanvas owner) {
        owner.keyHeld = false;
    }

    public static int getViewX(ChatCanvas owner) {
        return owner.viewX;
    }

    public static int getViewY(ChatCanvas owner) {
        return owner.viewY;
    }

    /** The hand pointer lies in the rectangle. */
    public static boolean hitTestRect(ChatCanvas owner, int x, int y, int w, int h) {
        // Half-open bounds: the left and top edges are inside, x+w and y+h are not.
        return owner.posX >= x && owner.posX < x + w && owner.posY >= y && owner.posY < y + h;
    }

    public static boolean isActionsOpen(ChatCanvas owner) {
        return owner.actionsOpen;
    }

    public static void setActionsOpen(ChatCanvas owner, boolean value) {
        owner.actionsOpen = value;
    }

    public static boolean isAvatarHit(ChatCanvas owner) {
        return owner.avatarHit;
    }

    public static void setAvatarHit(ChatCanvas owner, boolean value) {
        owner.avatarHit = value;
    }

    public static boolean isUserMenuOpen(ChatCanvas owner) {
        return owner.userMenuOpen;
    }

    public static void setUserMenuOpen(ChatCanvas owner, boolean value) {
        owner.userMenuOpen = value;
    }

    public static void setUserMenuChoice(ChatCanvas owner, int choice) {
        owner.userMenuChoice = choice;
    }

    public static boolean isPrivateChatInRoom(ChatCanvas owner) {
        return owner.privateChatInRoom;
    }

    public static void setPrivateChatInRoom(ChatCanvas owner, boolean value) {
        owner.privateChatInRoom = value;
    }

    public static boolean isPrivateChatOpen(ChatCanvas owner) {
        return owner.privateChatOpen;
    }

    public static boolean isJoining(ChatCanvas owner) {
        return owner.joining;
    }

    public static void setJoining(ChatCanvas owner, boolean value) {
        owner.joining = value;
    }

    public static Vector getShownList(ChatCanvas owner) {
        return owner.shownList;
    }

    public static int getListCursor(ChatCanvas owner) {
        return owner.listCursor;
    }

    public static boolean isListCurrent(ChatCanvas owner) {
        return owner.listCurrent;
    }

    public static void setListCurrent(ChatCanvas owner, boolean value) {
        owner.listCurrent = value;
    }

    public static boolean isPasswordOpen(ChatCanvas owner) {
        return owner.passwordOpen;
    }

    public static boolean isCreatingRoom(ChatCanvas owner) {
        return owner.creatingRoom;
    }

    public static String getJoinName(ChatCanvas owner) {
        return owner.joinName;
    }

    public static String getJoinTextRoom(ChatCanvas owner) {
        return owner.joinTextRoom;
    }

    public static String getJoinPassword(ChatCanvas owner) {
        return owner.joinPassword;
    }

    public static void setChatRows(ChatCanvas owner, int rows) {
        owner.chatRows = rows;
    }

    public static void setChatLines(ChatCanvas owner, Vector lines) {
        // The chat view jumps back to the newest line whenever the line vector is replaced.
        owner.chatLines = lines;
        owner.scroll = 0;
    }

    public static void setCurrentRoom(ChatCanvas owner, String room) {
        owner.currentRoom = room;
    }

    public static void setInRoom(ChatCanvas owner, boolean value) {
        owner.inRoom = value;
    }

    /** Which room screen: 5 graphical, 6 text; the canvas shows it. */
    public static void setRoomScreen(ChatCanvas owner, int index) {
        owner.roomScreen = index;
        // Sets the screen directly, without the sign-on step that setSelectedIndex adds.
        owner.selectedIndex = index;
    }

    public static void setDirty(ChatCanvas owner, boolean value) {
        owner.dirty = value;
    }

    public static int getNewRoomType(ChatCanvas owner) {
        return owner.newRoomType;
    }

    public static String getNewRoomName(ChatCanvas owner) {
        return owner.newRoomName;
    }

    public static int getNewRoomOption(ChatCanvas owner) {
        return owner.newRoomOption;
    }

    public static String getNewRoomAccess(ChatCanvas owner) {
        return owner.newRoomAccess;
    }

    public static void setNewRoomName(ChatCanvas owner, String text) {
        owner.newRoomName = text;
    }

    public static UiState getUiState(ChatCanvas owner) {
        return owner.uiState;
    }

    /** The selected user's nickname. */
    public static String getSelectedUser(ChatCanvas owner) {
        return owner.selectedUser;
    }

    public static Hashtable getBuddies(ChatCanvas owner) {
        return owner.buddies;
    }

    public static void setBuddyActionPending(ChatCanvas owner, boolean value) {
        owner.buddyActionPending = value;
    }

    public static int getPanelY(ChatCanvas owner) {
        return owner.panelY;
    }

    public static void decreasePanelY(ChatCanvas owner, int step) {
        owner.panelY -= step;
    }

    public static void increasePanelY(ChatCanvas owner, int step) {
        owner.panelY += step;
    }

    public static void setPanelShown(ChatCanvas owner, boolean value) {
        owner.panelShown = value;
    }

    public static void setDownloading(ChatCanvas owner, boolean value) {
        owner.downloading = value;
    }

    public static void setPanelText(ChatCanvas owner, String text) {
        owner.panelText = text;
    }

    public static void setProfile(ChatCanvas owner, ListEntry profile) {
        owner.profile = profile;
    }

    public static ListEntry getProfile(ChatCanvas owner) {
        return owner.profile;
    }

    public static boolean isSliding(ChatCanvas owner) {
        return owner.sliding;
    }

    public static boolean setSliding(ChatCanvas owner, boolean value) {
        owner.sliding = value;
        // Returns the value set, so a caller can set and test in one expression.
        return value;
    }

    public static void setSlidingUp(ChatCanvas owner, boolean value) {
        owner.slidingUp = value;
    }

    public static boolean isLoadingShown(ChatCanvas owner) {
        return owner.loadingShown;
    }

    public static void setLoadingShown(ChatCanvas owner, boolean value) {
        owner.loadingShown = value;
    }

    /** Where the loading animation of the given state is drawn in the profile panel. */
    public static void updateRegion(ChatCanvas owner, int state, int left, int top, int width, int height, boolean male) {
        // The male argument is not stored; paintOverlays reads left and top from the array.
        owner.region = new int[] { state, left, top, width, height };
    }

    /** A saved (private) text is shown. */
    public static boolean isSavedTextShown(ChatCanvas owner) {
        return owner.savedTextShown;
    }

    public static boolean isInviteCancelled(ChatCanvas owner) {
        return owner.inviteCancelled;
    }

    public static String getInviter(ChatCanvas owner) {
        return owner.inviter;
    }

    public static void setInviter(ChatCanvas owner, String text) {
        owner.inviter = text;
    }

    public static boolean isInviteAccepted(ChatCanvas owner) {
        return owner.inviteAccepted;
    }

    public static void setInviteAccepted(ChatCanvas owner, boolean value) {
        owner.inviteAccepted = value;
    }

    public static boolean isSearchAsked(ChatCanvas owner) {
        return owner.searchAsked;
    }

    public static int getSearchGender(ChatCanvas owner) {
        return owner.searchGender;
    }

    public static ListEntry getSearchQuery(ChatCanvas owner) {
        return owner.searchQuery;
    }
}
