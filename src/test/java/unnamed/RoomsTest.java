/*
 * Drives a ChatCanvas through Host against a running chat server, with Host.Peer connections
 * playing other users who send lines and await what the canvas sends. The join and leave helpers
 * move between the rooms list and a room, and hold keeps a key down until a condition holds. The
 * tests cover walking, actions, public chat, text-room rows, creating a locked room and joining it
 * by name, clamping the hand to the screen, painting every figure look and action, and Figure
 * timing.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;


public class RoomsTest {

    /**
     * Key codes the tests pass to the canvas; SessionTest sends the same -5 and -2 for FIRE and
     * DOWN.
     */
    static final int FIRE = -5, BACK = -7, LEFT = -3, RIGHT = -4, DOWN = -2;

    /** Main menu, the rooms list, and FIRE on the named room. */
    static ChatCanvas join(String room) throws Exception {
        ChatCanvas canvas = Host.signedOn();
        // Selected index 3 with menu cursor 0 is where FIRE opens the rooms list, which the wait
        // requires to show at least two rooms.
        ChatCanvas.setSelectedIndex(canvas, 3);
        canvas.menuCursor = 0;
        Host.key(canvas, FIRE);
        Host.waitFor(() -> ChatCanvas.isListCurrent(canvas) && canvas.rooms.size() >= 2);
        // The last room with a matching name wins; with no match the cursor stays where it was.
        for (int i = 0; i < canvas.rooms.size(); i++) {
            if (((ListEntry) canvas.rooms.elementAt(i)).roomName.equals(room)) {
                canvas.listCursor = i;
            }
        }
        // Cleared before FIRE so the wait only passes once an occupant list arriving for this join
        // holds the own nickname.
        canvas.occupants.removeAllElements();
        Host.key(canvas, FIRE);
        Host.waitFor(() -> !ChatCanvas.isJoining(canvas) && canvas.occupant(ChatCanvas.getOwnUser().nickname) != null);
        return canvas;
    }

    /** Back out of the room, to the rooms list that the server sends. */
    static void leave(ChatCanvas canvas) throws Exception {
        Host.key(canvas, BACK);
        Host.waitFor(() -> ChatCanvas.getSelectedIndex(canvas) == 4 && ChatCanvas.isListCurrent(canvas));
    }

    /** Holds a key until the mover loop has acted on it. */
    static void hold(ChatCanvas canvas, int keyCode, Host.Probe<Boolean> done) throws Exception {
        // The key is always released in finally, even when the wait fails, so no held key carries
        // over into later steps.
        canvas.keyPressed(keyCode);
        try {
            Host.waitFor(done);
        } finally {
            canvas.keyReleased(keyCode);
        }
    }

    @Test
    public void graphicalRoomWalkActChatAndLeaveShowOnTheOtherSide() throws Exception {
        ChatCanvas canvas = join("Lobby");
        String me = ChatCanvas.getOwnUser().nickname;
        // Index 5 is the graphical room view; the text room in the next test shows 6.
        assertEquals(5, ChatCanvas.getSelectedIndex(canvas));
        try (Host.Peer dave = new Host.Peer("dave", "M")) {
            dave.send("JOIN Lobby;false");
            Host.waitFor(() -> canvas.occupant("dave"));
            // Walk: FIRE starts the hand pointer, FIRE on the floor sends the target in thousandths.
            Host.key(canvas, FIRE);
            assertEquals(7, ChatCanvas.getSelectedIndex(canvas));
            ChatCanvas.setPosX(canvas, 200);
            ChatCanvas.setPosY(canvas, 100);
            Host.key(canvas, FIRE);
            assertEquals("MOVE " + me + " 922,297", dave.await("MOVE"));
            // FIRE on the own avatar opens the actions menu; the third action is played and sent.
            OwnUser r = ChatCanvas.getOwnUser();
            // The pointer is placed relative to the avatar only after it has stopped at its
            // target, so the press at x + 5, y + 25 falls on the avatar.
            Host.waitFor(() -> r.x == r.target.x && r.y == r.target.y);
            ChatCanvas.setPosX(canvas, r.x + 5);
            ChatCanvas.setPosY(canvas, r.y + 25);
            hold(canvas, FIRE, () -> ChatCanvas.isActionsOpen(canvas));
            // Two RIGHT steps from the first action select the third, which the peer then receives
            // as STATE 3.
            Host.key(canvas, RIGHT);
            Host.key(canvas, RIGHT);
            Host.key(canvas, FIRE);
            assertEquals("STATE " + me + " 3", dave.await("STATE"));
            assertFalse(ChatCanvas.isActionsOpen(canvas));
            // Public chat both ways: a line for each and a bubble over the speaker.
            Host.type(canvas, Canvas.KEY_NUM0, "hello room", true);
            assertEquals("CHAT " + me + " hello room", dave.await("CHAT"));
            dave.send("CHAT hi " + me);
            ListEntry other = canvas.occupant("dave");
            Host.waitFor(() -> other.figure.hasMessage());
            assertEquals("hi " + me, other.figure.message);
            dave.send("POINTER 0,1000");
            // The test expects a peer position of 0,1000 in thousandths to show at 0 across and
            // 269 down.
            Host.waitFor(() -> other.targetX == 0 && other.targetY == 269);
            dave.send("STATUS 4");
            Host.waitFor(() -> other.figure.stage == 4);
            // The user list flag brings the occupants again, then leave back to the list.
            Host.key(canvas, BACK);
            // Cleared first, so a size of 2, the own user and dave, proves KEY_POUND brought a
            // fresh occupant list.
            canvas.occupants.removeAllElements();
            Host.key(canvas, Canvas.KEY_POUND);
            Host.waitFor(() -> canvas.occupants.size() == 2);
            Host.key(canvas, BACK);
            leave(canvas);
            assertEquals("GONE " + me, dave.await("GONE"));
        }
    }

    @Test
    public void textRoomKeepsTheChatLinesInTheRowsThatFit() throws Exception {
        ChatCanvas canvas = join("Chat");
        assertEquals(6, ChatCanvas.getSelectedIndex(canvas));
        // Top bar 20 and bottom bar 30: (320 - 40 - 30) / 20 rows.
        assertEquals(12, canvas.chatRows);
        try (Host.Peer erin = new Host.Peer("erin", "F")) {
            erin.send("JOIN Chat;true");
            erin.send("CHAT one");
            erin.send("CHAT two");
            // Two chat lines fit in the 12 rows, so both are kept, the later one second and
            // prefixed with the speaker's nickname.
            Host.waitFor(() -> canvas.chatLines.size() == 2);
            assertEquals("erin: two", canvas.chatLines.elementAt(1));
            leave(canvas);
            assertEquals("GONE " + ChatCanvas.getOwnUser().nickname, erin.await("GONE"));
        }
    }

    @Test
    public void createdRoomIsListedForOthersAndJoinedByNameWithItsPassword() throws Exception {
        ChatCanvas canvas = Host.signedOn();
        ChatCanvas.setSelectedIndex(canvas, 3);
        // Menu cursor 2 opens the create-room form; the first FIRE types the name "den" into its
        // first row.
        canvas.menuCursor = 2;
        Host.key(canvas, FIRE);
        Host.type(canvas, FIRE, "den", true);
        Host.key(canvas, DOWN);
        Host.key(canvas, DOWN);
        Host.key(canvas, RIGHT);
        Host.key(canvas, DOWN);
        // The Access row of an open room opens an empty box.
        assertEquals("", Host.type(canvas, FIRE, "pw", true));
        Host.key(canvas, DOWN);
        Host.key(canvas, FIRE);
        Host.waitFor(() -> ChatCanvas.getSelectedIndex(canvas) == 5);
        try (Host.Peer fred = new Host.Peer("fred", "M")) {
            fred.send("JOIN");
            // The room list reaches a user outside the room and shows den with both of its flags
            // false.
            assertTrue(fred.await("ROOMS").contains("den,false,false"));
            // The password "pw" is the third semicolon field of JOIN, after the room name and the
            // flag.
            fred.send("JOIN den;false;pw");
            Host.waitFor(() -> canvas.occupant("fred"));
        }
        // Leave, then the locked room opens the join-by-name form with its password prompt.
        leave(canvas);
        for (int i = 0; i < canvas.rooms.size(); i++) {
            if (((ListEntry) canvas.rooms.elementAt(i)).roomName.equals("den")) {
                canvas.listCursor = i;
            }
        }
        Host.key(canvas, FIRE);
        // Index 16 is the join-by-name form, here opened with its password prompt because the room
        // is locked.
        assertEquals(16, ChatCanvas.getSelectedIndex(canvas));
        assertTrue(ChatCanvas.isPasswordOpen(canvas));
        Host.type(canvas, FIRE, "wrong", true);
        Host.key(canvas, DOWN);
        Host.key(canvas, FIRE);
        // Refused: back at the form, on the row that joins.
        Host.waitFor(() -> "wrong password".equals(canvas.message));
        // A refused join keeps the form open at index 16 rather than entering the room.
        assertEquals(16, ChatCanvas.getSelectedIndex(canvas));
        Host.key(canvas, FIRE);
        Host.key(canvas, -1);
        Host.type(canvas, FIRE, "pw", true);
        Host.key(canvas, DOWN);
        Host.key(canvas, FIRE);
        Host.waitFor(() -> canvas.occupant(ChatCanvas.getOwnUser().nickname));
        assertEquals(5, ChatCanvas.getSelectedIndex(canvas));
        leave(canvas);
    }

    @Test
    public void moverClampsTheHandToTheScreen() throws Exception {
        ChatCanvas canvas = join("Lobby");
        Host.key(canvas, FIRE);
        ChatCanvas.setPosX(canvas, 230);
        // The limits are those the test expects: 224 at the right, then 304 at the bottom and 232
        // across after a diagonal, then 0 on the left and 312 down, then 0 at the top.
        hold(canvas, RIGHT, () -> ChatCanvas.getPosX(canvas) == 240 - 16);
        ChatCanvas.setPosY(canvas, 318);
        hold(canvas, Canvas.KEY_NUM9, () -> ChatCanvas.getPosY(canvas) == 320 - 16 && ChatCanvas.getPosX(canvas) == 240 - 8);
        hold(canvas, Canvas.KEY_NUM7, () -> ChatCanvas.getPosX(canvas) == 0 && ChatCanvas.getPosY(canvas) == 320 - 8);
        hold(canvas, Canvas.KEY_NUM1, () -> ChatCanvas.getPosY(canvas) == 0);
        Host.key(canvas, BACK);
        // A join that fails in the room leaves the mover's marker, so no second loop starts.
        ChatCanvas.setListCurrent(canvas, true);
        // Cursor 99 is past every listed room, so the join that Host.run starts here cannot
        // succeed.
        canvas.listCursor = 99;
        Host.run(canvas, 29);
        ChatCanvas.setListCurrent(canvas, false);
        canvas.showMessage(null);
        assertTrue(ChatCanvas.isMoverRunning(canvas));
        leave(canvas);
    }

    @Test
    public void everyFigureDrawsWithABubbleAndInEachActionOfTheMenu() throws Exception {
        ChatCanvas canvas = join("Lobby");
        Image screen = Image.createImage(240, 320);
        // Both genders in each of the three looks, first with a growing chat bubble.
        for (int look = 0; look < 6; look++) {
            for (int state = 1; state <= 9; state++) {
                String nick = "f" + look + state;
                canvas.enter(nick + "," + (look < 3 ? "M" : "F") + ",500,500,0");
                Figure b = canvas.occupant(nick).figure;
                // The look number modulo 3 sets variant, layout and orientation together, so each
                // of the three looks is drawn in both genders.
                b.variant = b.layout = b.orientation = look % 3;
                canvas.occupantDoes("CHAT", nick, "hi");
            }
        }
        paintFor(canvas, screen, 400);
        // Then the nine actions that the actions menu offers, played to their end.
        for (int look = 0; look < 6; look++) {
            for (int state = 1; state <= 9; state++) {
                canvas.occupantDoes("STATE", "f" + look + state, "" + state);
            }
        }
        paintFor(canvas, screen, 4500);
        leave(canvas);
    }

    private static void paintFor(ChatCanvas canvas, Image screen, long ms) throws Exception {
        // Paints about every 50 ms until the time is up, so a bubble or an action has time to
        // advance through its frames.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            canvas.paint(screen.getGraphics());
        }
    }

    @Test
    public void buddyPlaysAStageByTimeAndAModelUntilItFinishes() throws Exception {
        Figure b = new Figure();
        // A reversed stage-1 figure plays for under 1800 ms, after which update reports false, the
        // stage returns to 0 and the frame is 1.
        b.useAltTable = false;
        b.stage = 1;
        b.reversed = true;
        b.setRunning(true);
        assertTrue(b.update());
        Thread.sleep(1800);
        assertFalse(b.update());
        assertEquals(0, b.stage);
        assertEquals(1, b.frame);
        // The model starts narrower than 100, and after 250 ms it has finished: the model is
        // dropped and the bar rests at 100 by 20.
        b.setModel(new Transition(0, 0, 100, 20, 200));
        assertTrue(b.update());
        assertTrue(b.barWidth < 100);
        Thread.sleep(250);
        assertFalse(b.update());
        assertNull(b.model);
        assertEquals(100, b.barWidth);
        assertEquals(20, b.barHeight);
    }
}
