/*
 * Runs the profile and session flows of ChatCanvas against the test server: signing on from the
 * profile form, editing status and motto, signing on again from the stored profile, storing the
 * avatar look, showing a connection error, and signing off and exiting. The name prefixes a_ to e_
 * set the run order under NAME_ASCENDING, which matters because the last test ends the MIDlet.
 * Profiles written by the canvas are read back through Host.http and the canvas's own load
 * methods.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import evtario.Main;

/** Runs after the other classes (surefire's alphabetical order): its last test exits the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    /** FIRE on the current form row, then Ok (or Cancel) in the text box with this text. */
    private static void type(ChatCanvas canvas, String text, boolean ok) throws Exception {
        // -5 is the FIRE code that RoomsTest also uses.
        Host.type(canvas, -5, text, ok);
    }

    private static void down(ChatCanvas canvas, int times) {
        for (int i = 0; i < times; i++) {
            Host.key(canvas, -2);
        }
    }

    @Test
    public void a_profileFormSignsOnAndIsStored() throws Exception {
        ChatCanvas canvas = Host.start();
        OwnUser me = ChatCanvas.getOwnUser();
        // The session is dropped and the nickname emptied so the profile form at index 87 starts a
        // fresh sign-on.
        ChatCanvas.getSession(canvas).disconnect();
        me.nickname = "";
        ChatCanvas.setSelectedIndex(canvas, 87);
        canvas.formRow = 0;
        type(canvas, "carol", true);
        // A cancelled box must not change the row, which the next assertion checks by finding
        // "carol" still set.
        type(canvas, "dropped", false);
        assertEquals("carol", me.nickname);
        down(canvas, 2);
        type(canvas, "31", true);
        down(canvas, 2);
        type(canvas, "fine", true);
        down(canvas, 2);
        Host.key(canvas, -5);
        assertEquals(3, ChatCanvas.getSelectedIndex(canvas));
        // Polls until the server has a profile for carol and then returns its text; the second GET
        // reads the same record as the first.
        String record = Host.waitFor(() -> Host.http("GET", "/profile?nick=carol") == null ? null
            : new String(Host.http("GET", "/profile?nick=carol"), "UTF-8"));
        // Fields are id, nick, gender, age and three more; those never set come back as the text
        // "null".
        assertEquals(me.userId + ";carol;M;31;null;fine;null", record);
        me.nickname = "";
        // The nickname is emptied first so that loadProfile, and not the earlier form, is what
        // restores "carol" and age 31.
        ChatCanvas.loadProfile();
        assertEquals("carol", me.nickname);
        assertEquals(31, me.age);
    }

    @Test
    public void b_editProfileSendsStatusAndMotto() throws Exception {
        ChatCanvas canvas = Host.signedOn();
        ChatCanvas.setSelectedIndex(canvas, 22);
        canvas.formRow = 0;
        type(canvas, "busy", true);
        down(canvas, 1);
        // An empty motto is submitted, which the server record then shows as "null" after the
        // status "busy".
        type(canvas, "", true);
        down(canvas, 1);
        Host.key(canvas, -5);
        String nick = ChatCanvas.getOwnUser().nickname;
        Host.waitFor(() -> new String(Host.http("GET", "/profile?nick=" + nick), "UTF-8").contains(";busy;null"));
    }

    @Test
    public void b_laterStartSignsOnByItself() throws Exception {
        ChatCanvas canvas = Host.signedOn();
        String nick = ChatCanvas.getOwnUser().nickname;
        // After this run the peer expects the nickname to be offline, with ONLINE sent alone.
        Host.run(canvas, 31);
        try (Host.Peer pat = new Host.Peer("pat", "M")) {
            // USERS is sent again on each poll because a single reply may come before the server's
            // state changes.
            Host.waitFor(() -> { pat.send("USERS " + nick); return pat.await("ONLINE").equals("ONLINE"); });
            // What the MIDlet's start does: the stored profile, then the loading screen.
            ChatCanvas.setSelectedIndex(canvas, 0);
            ChatCanvas.loadProfile();
            canvas.startLoading();
            Host.waitFor(() -> { pat.send("USERS " + nick); return pat.await("ONLINE").equals("ONLINE " + nick); });
            assertEquals(3, ChatCanvas.getSelectedIndex(canvas));
        }
    }

    @Test
    public void c_avatarLookIsStoredAndReadBack() throws Exception {
        ChatCanvas canvas = Host.start();
        OwnUser me = ChatCanvas.getOwnUser();
        ChatCanvas.setSelectedIndex(canvas, 23);
        canvas.formRow = 0;
        // Cloned so that later changes to me.look do not alter the values compared against.
        int[] before = (int[]) me.look.clone();
        Host.key(canvas, -4);
        down(canvas, 1);
        Host.key(canvas, -3);
        down(canvas, 3);
        Host.key(canvas, -5);
        me.look = new int[] { 1, 1, 1, 1 };
        ChatCanvas.loadAvatarLook();
        // Each part cycles through 1 to 3: RIGHT moves part 0 forward, as 3 to 1, and LEFT moves
        // part 1 back, as 1 to 3 or 2 to 1.
        assertEquals(before[0] % 3 + 1, me.look[0]);
        assertEquals((before[1] + 1) % 3 + 1, me.look[1]);
        // The figure's variant is the zero-based form of part 1 of the look.
        assertEquals(me.look[1] - 1, me.figure.variant);
    }

    @Test
    public void d_refusedConnectionShowsTheErrorText() throws Exception {
        ChatCanvas canvas = Host.signedOn();
        Host.run(canvas, 31);
        Host.stopServer();
        try {
            Host.run(canvas, 50);
            assertFalse(ChatCanvas.getSession(canvas).connected);
            assertEquals("Can't update profile because of connection error", canvas.errorText);
        } finally {
            // Restarted in finally on the same ports so that later tests and classes still find
            // the server even if the assertions fail.
            Host.startServer(Host.chatPort, Host.webPort);
        }
        // Signs on again, since the run above left the session disconnected.
        Host.signedOn();
    }

    @Test
    public void e_signOffThenExitEndsTheMidlet() throws Exception {
        ChatCanvas canvas = Host.signedOn();
        ChatCanvas.setSelectedIndex(canvas, 3);
        // Menu cursor 8 signs off, which moves to index 15 and drops the connection.
        canvas.menuCursor = 8;
        Host.key(canvas, -5);
        assertEquals(15, ChatCanvas.getSelectedIndex(canvas));
        Host.waitFor(() -> !ChatCanvas.getSession(canvas).connected);
        long start = System.currentTimeMillis();
        Host.run(canvas, 28);
        // The test requires the exit step to take at least 5 seconds before the MIDlet leaves.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertNotSame(Main.currentMidlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
