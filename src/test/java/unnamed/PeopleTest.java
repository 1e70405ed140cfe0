/*
 * Drives search, buddy, private-chat, profile and invitation flows end to end. Each test signs the
 * MIDlet on through Host and opens Host.Peer clients that sign on to the same server under their
 * own nicks. Screens are reached by setting the selected index and menu cursor directly and
 * pressing FIRE. The test then checks both the canvas state and the protocol lines each peer
 * receives. All tests share one MIDlet, so several end by clearing the message, pressing BACK or
 * leaving the room, leaving the canvas in a known state for the next.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PeopleTest {

    static final int FIRE = -5, BACK = -7, RIGHT = -4, DOWN = -2;

    /** The search form with a nick and a gender choice (0 M, 1 F, 2 any), then the results. */
    static ChatCanvas search(String nick, int gender) throws Exception {
        ChatCanvas canvas = Host.signedOn();
        // On screen 3, FIRE with the cursor on item 4 opens the search form, screen 19.
        ChatCanvas.setSelectedIndex(canvas, 3);
        canvas.menuCursor = 4;
        Host.key(canvas, FIRE);
        assertEquals(19, ChatCanvas.getSelectedIndex(canvas));
        // FIRE on the first field opens the text box, answered with the nick to search for.
        Host.type(canvas, FIRE, nick, true);
        Host.key(canvas, DOWN);
        // RIGHT steps the gender choice until it equals the wanted one.
        while (ChatCanvas.getSearchGender(canvas) != gender) {
            Host.key(canvas, RIGHT);
        }
        // Three DOWN presses move from the gender field to the item that submits the search.
        Host.key(canvas, DOWN);
        Host.key(canvas, DOWN);
        Host.key(canvas, DOWN);
        // Results left from an earlier search are cleared so the assertions count only this
        // search's.
        canvas.results.removeAllElements();
        Host.key(canvas, FIRE);
        // The search is answered over the network, so the results screen, 20, appears
        // asynchronously.
        Host.waitFor(() -> ChatCanvas.getSelectedIndex(canvas) == 20);
        return canvas;
    }

    /** FIRE on the first result, then the given user-menu item. */
    static void userMenu(ChatCanvas canvas, int item) {
        Host.key(canvas, FIRE);
        // The cursor is set after the first FIRE has opened the user menu, then a second FIRE
        // picks the item.
        canvas.menuCursor = item;
        Host.key(canvas, FIRE);
    }

    @Test
    public void searchListsTheUsersFound() throws Exception {
        try (Host.Peer gina = new Host.Peer("gina", "F")) {
            // "gin" with gender 1 finds gina, who signed on with "F".
            ChatCanvas canvas = search("gin", 1);
            assertEquals(1, canvas.results.size());
            assertEquals("gina", ((ListEntry) canvas.results.elementAt(0)).name);
            assertFalse(((ListEntry) canvas.results.elementAt(0)).male);
        }
    }

    @Test
    public void buddiesAreAddedRequestedMarkedOnlineAndRemoved() throws Exception {
        try (Host.Peer hana = new Host.Peer("hana", "F")) {
            ChatCanvas canvas = search("hana", 2);
            String me = ChatCanvas.getOwnUser().nickname;
            // User-menu item 1 sends a buddy request that reaches hana naming this user.
            userMenu(canvas, 1);
            assertEquals("BUDDYREQ " + me, hana.await("BUDDYREQ"));
            // The buddy map is filled by a network reply, hence the wait.
            Host.waitFor(() -> ChatCanvas.getBuddies(canvas).containsKey("hana"));
            ChatCanvas.setSelectedIndex(canvas, 3);
            // Item 3 of screen 3 opens the buddy list, screen 18.
            canvas.menuCursor = 3;
            Host.key(canvas, FIRE);
            assertEquals(18, ChatCanvas.getSelectedIndex(canvas));
            ListEntry entry = (ListEntry) canvas.buddyEntries.elementAt(0);
            assertEquals("hana", entry.name);
            // Waits until the entry is marked online or the list has been rebuilt with a new entry
            // object.
            Host.waitFor(() -> entry.online || canvas.buddyEntries.elementAt(0) != entry);
            // The list comes back from the record store at the next start.
            ChatCanvas.getBuddies(canvas).clear();
            canvas.loadBuddyList();
            assertTrue(ChatCanvas.getBuddies(canvas).containsKey("hana"));
            // User-menu item 2 removes the buddy, again asynchronously.
            userMenu(canvas, 2);
            Host.waitFor(() -> !ChatCanvas.getBuddies(canvas).containsKey("hana"));
        }
    }

    @Test
    public void requestsAreAcceptedOrBlockedAndBlockedUsersAreIgnored() throws Exception {
        ChatCanvas canvas = Host.signedOn();
        String me = ChatCanvas.getOwnUser().nickname;
        ChatCanvas.setSelectedIndex(canvas, 3);
        try (Host.Peer ivan = new Host.Peer("ivan", "M"); Host.Peer jack = new Host.Peer("jack", "M")) {
            // A request naming this user sets buddyRequest; KEY_NUM1 then accepts it.
            ivan.send("BUDDYREQ " + me);
            Host.waitFor(() -> "ivan".equals(canvas.buddyRequest));
            Host.key(canvas, Canvas.KEY_NUM1);
            Host.waitFor(() -> ChatCanvas.getBuddies(canvas).containsKey("ivan"));
            jack.send("BUDDYREQ " + me);
            Host.waitFor(() -> "jack".equals(canvas.buddyRequest));
            // KEY_NUM3 blocks the requester at once, so no wait is needed before the check.
            Host.key(canvas, Canvas.KEY_NUM3);
            assertTrue(canvas.blocked.containsKey("jack"));
            jack.send("PRIV " + me + ":spam");
            jack.send("BUDDYREQ " + me);
            // Lines of one user arrive in order: once this one shows, the two before are handled.
            jack.send("ANSWER " + me + ";false");
            // Only the ANSWER from jack produces a message, so waiting for it proves the blocked
            // PRIV and BUDDYREQ were handled first.
            Host.waitFor(() -> canvas.message);
            // Neither the private message nor the request from the blocked user showed.
            assertFalse(canvas.savedTextShown);
            assertNull(canvas.buddyRequest);
            // The message is cleared so later tests start without it.
            canvas.showMessage(null);
        }
    }

    @Test
    public void backEndsAPrivateChatBegunOnTheMainMenu() throws Exception {
        ChatCanvas canvas = Host.signedOn();
        String me = ChatCanvas.getOwnUser().nickname;
        ChatCanvas.setSelectedIndex(canvas, 3);
        try (Host.Peer olga = new Host.Peer("olga", "F")) {
            // A private message arriving on the main menu opens the private chat.
            olga.send("PRIV " + me + ":hello");
            Host.waitFor(() -> canvas.savedTextShown);
            // FIRE opens the text box, and the reply reaches olga as a PRIV line.
            Host.type(canvas, FIRE, "hi olga", true);
            assertEquals("PRIV " + me + ":hi olga", olga.await("PRIV"));
            assertTrue(ChatCanvas.isPrivateChatOpen(canvas));
            // BACK closes the private chat and returns to screen 3.
            Host.key(canvas, BACK);
            assertFalse(ChatCanvas.isPrivateChatOpen(canvas));
            assertEquals(3, ChatCanvas.getSelectedIndex(canvas));
            // Exiting (opcode 28) would close the connection at once.
            Thread.sleep(300);
            assertTrue(ChatCanvas.getSession(canvas).connected);
        }
    }

    @Test
    public void privateMessagesReachOnlyTheUser() throws Exception {
        try (Host.Peer kate = new Host.Peer("kate", "F"); Host.Peer leo = new Host.Peer("leo", "M")) {
            ChatCanvas canvas = search("kate", 2);
            String me = ChatCanvas.getOwnUser().nickname;
            Host.key(canvas, FIRE);
            canvas.menuCursor = 3;
            // Host.type presses FIRE on user-menu item 3, which opens the box for a private
            // message.
            Host.type(canvas, FIRE, "psst", true);
            assertEquals("PRIV " + me + ":psst", kate.await("PRIV"));
            kate.send("PRIV " + me + ":hi back");
            Host.waitFor(() -> canvas.savedTextShown);
            // The received line is stored as "sender:text".
            assertEquals("kate:hi back", canvas.savedText);
            // leo joins the rooms and must see no private message meant for this user.
            leo.send("JOIN");
            leo.await("ROOMS");
            assertTrue(leo.lines.stream().noneMatch(l -> l.startsWith("PRIV")));
            // Two BACK presses unwind the screens this test opened.
            Host.key(canvas, BACK);
            Host.key(canvas, BACK);
        }
    }

    @Test
    public void profileSlidesInWithTheFetchedProfileAndBack() throws Exception {
        try (Host.Peer mia = new Host.Peer("mia", "F")) {
            // mia sets her profile before the search, so the fetched profile carries this motto.
            mia.send("INFO cheerful;seize the day");
            ChatCanvas canvas = search("mia", 2);
            // Item 0 views the profile; the panel slides in from below.
            userMenu(canvas, 0);
            Host.waitFor(() -> ChatCanvas.getPanelY(canvas) <= 106 && !ChatCanvas.isSliding(canvas));
            // Once the slide stops the panel rests at y 105.
            assertEquals(105, ChatCanvas.getPanelY(canvas));
            ListEntry p = ChatCanvas.getProfile(canvas);
            assertEquals("mia", p.name);
            assertEquals("seize the day", p.motto);
            assertFalse(ChatCanvas.isLoadingShown(canvas));
            // FIRE slides the panel back out, to y 230.
            Host.key(canvas, FIRE);
            Host.waitFor(() -> !canvas.panelShown);
            assertEquals(230, ChatCanvas.getPanelY(canvas));
        }
    }

    @Test
    public void failedProfileViewShowsTheErrorAndEndsTheLoadingAnimation() throws Exception {
        try (Host.Peer pia = new Host.Peer("pia", "F")) {
            ChatCanvas canvas = search("pia", 2);
            // The profile left by an earlier test is cleared, so a null afterwards shows nothing
            // was fetched.
            ChatCanvas.setProfile(canvas, null);
            ((ListEntry) canvas.results.elementAt(0)).name = "nobody";
            userMenu(canvas, 0);
            Host.waitFor(() -> canvas.message);
            assertTrue(canvas.message.contains("Can't view profile"));
            assertNull(ChatCanvas.getProfile(canvas));
            // The loading animation ends after the failure as well.
            Host.waitFor(() -> !ChatCanvas.isLoadingShown(canvas));
            canvas.showMessage(null);
        }
    }

    @Test
    public void invitationsHomeAreAnsweredAndTakeBothHome() throws Exception {
        try (Host.Peer nora = new Host.Peer("nora", "F")) {
            ChatCanvas canvas = search("nora", 2);
            String me = ChatCanvas.getOwnUser().nickname;
            // Item 4 invites the user home; the trailing false matches what nora sends back the
            // other way.
            userMenu(canvas, 4);
            assertEquals("INVITE " + me + ";false", nora.await("INVITE"));
            // nora accepts, which takes this user home to screen 8 with nora among the occupants
            // and tells her with a JOINED line.
            nora.send("ANSWER " + me + ";true");
            Host.waitFor(() -> ChatCanvas.getSelectedIndex(canvas) == 8 && canvas.occupant("nora") != null);
            assertEquals("JOINED ~" + me + ";false;home", nora.await("JOINED"));
            // And the other way round: the invitation screen, yes, the inviter's home.
            nora.send("INVITE " + me + ";false");
            // An incoming invitation opens screen 10 with nora as the inviter.
            Host.waitFor(() -> ChatCanvas.getSelectedIndex(canvas) == 10);
            assertEquals("nora", ChatCanvas.getInviter(canvas));
            // The message still reads as nora's earlier acceptance and is cleared before the next
            // step.
            assertEquals("nora accepts your invitation", canvas.message);
            canvas.showMessage(null);
            // Occupants are cleared so the next wait sees nora only when she is added again.
            canvas.occupants.removeAllElements();
            // KEY_NUM1 accepts, which sends ANSWER with true and takes this user to nora's home.
            Host.key(canvas, Canvas.KEY_NUM1);
            assertEquals("ANSWER " + me + ";true", nora.await("ANSWER"));
            Host.waitFor(() -> ChatCanvas.getSelectedIndex(canvas) == 8 && canvas.occupant("nora") != null);
            // Leaving the room restores the state later tests expect.
            RoomsTest.leave(canvas);
        }
    }
}
