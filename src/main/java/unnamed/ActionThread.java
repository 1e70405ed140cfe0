/*
 * Runs one background job of a chat client on its own thread, picked by the opcode given to the
 * constructor: start-up resource loading, requests sent through the canvas's session, cursor-blink
 * and animation loops, pointer movement, profile-panel slides, and camera capture with upload.
 * Most cases read and write state kept by ChatCanvas, mostly through static accessors that take
 * the owner, and then repaint the owner so the result is drawn. Threads coordinate through those
 * shared flags: one thread sets or clears a flag such as back-pressed, loading-shown or
 * mover-running, and a looping thread reacts when it next checks it. Some cases start further
 * ActionThreads, such as the intro timer during loading and the arrow mover when an open room is
 * joined. Failures go to showMessage or to error text on the owner, and the photo case leaves PNG
 * bytes on the owner for a later upload case.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Each instance carries one opcode and does that single job when start() runs it. An instance is
 * not reused, so a repeated job needs a new ActionThread, as the loading, join and room-creation
 * cases do for opcodes 0 and 26.
 */
public final class ActionThread extends Thread {

    /**
     * The owner is the canvas whose state every case reads and writes and which is repainted after
     * changes. The opcode picks the case in run; it is set here, although the field stays public.
     */
    public ActionThread(ChatCanvas owner, int opcode) {
        this.owner = owner;
        // Starts empty so that the error messages built in run, which append lastAction, show
        // nothing when no case has set it, instead of the text null that StringBuffer.append gives
        // for a null String.
        lastAction = "";
        this.opcode = opcode;
    }

    /**
     * The lock is this thread object, held for the whole run. Separate ActionThread instances
     * never block each other; between them, shared state is coordinated by flags like mover-running
     * and back-pressed.
     */
    public synchronized void run() {
        // One try covers every case. An InterruptedException from any sleep goes to the first
        // handler below, and any other exception goes to the second, except where a case catches
        // its own exceptions first.
        try {
            // An opcode that matches no case falls to default and ends the thread without touching
            // any state.
            switch (opcode) {
            default:
                return;

            case 0: // '\0'
                // Sleeps for the intro length, then marks the intro over and repaints. Opcode 1
                // starts this thread, so the intro timer runs alongside resource loading rather
                // than before it.
                sleep(ChatCanvas.getIntroDurationMs());
                ChatCanvas.setIntroOver(owner, true);
                owner.repaint();
                return;

            case 7: // '\007'
                // The cursor starts visible and flips once per delay period. The loop checks
                // backPressed before each flip, so setting the flag ends the blinking after at
                // most one more sleep and repaint.
                ChatCanvas.cursorVisible = true;
                while (!ChatCanvas.backPressed) {
                    ChatCanvas.cursorVisible = !ChatCanvas.cursorVisible;
                    sleep(ChatCanvas.delay);
                    owner.repaint();
                }
                // Reset on the way out, so the next blink thread does not stop at once. Opcode 40
                // is the case that sets this flag to end the loop.
                ChatCanvas.backPressed = false;
                return;

            case 1: // '\001'
                // The language table and texts load before the intro thread starts and before any
                // image, so texts already exist at the first repaint.
                owner.imageCache = owner.loadLanguage();
                owner.loadTexts();
                (new ActionThread(owner, 0)).start();
                // The logo is loaded and repainted before the progress steps begin, so it is on
                // screen while the rest loads.
                ChatCanvas.loadImage(owner, "gw-logo");
                owner.repaint();
                try {
                    // The progress values rise from 10 to 99 as loading proceeds. They reach 100
                    // only after every resource has loaded; after an IOException the value stays
                    // at the last step reached.
                    ChatCanvas.setProgress(owner, 10);
                    owner.repaint();
                    ChatCanvas.setProgress(owner, 20);
                    owner.repaint();
                    // Later cases call loadImage again with names loaded in this case, such as
                    // hand_icon, top_bar, bottom_bar and menu_background, and read the width or
                    // height of the result.
                    ChatCanvas.loadImage(owner, "menu_background");
                    ChatCanvas.setProgress(owner, 30);
                    owner.repaint();
                    ChatCanvas.loadImage(owner, "menu_icons");
                    ChatCanvas.setProgress(owner, 35);
                    owner.repaint();
                    ChatCanvas.loadImage(owner, "rooms_icons");
                    ChatCanvas.setProgress(owner, 40);
                    owner.repaint();
                    ChatCanvas.loadImage(owner, "bar");
                    ChatCanvas.loadImage(owner, "bottom_bar");
                    ChatCanvas.loadImage(owner, "top_bar");
                    ChatCanvas.loadImage(owner, "bottom_bar2");
                    // Some images, starting with the back and exit buttons, are created straight
                    // from PNG paths and stored through their own setters instead of loadImage. A
                    // missing file throws IOException into the catch below, and loading stops at
                    // that step.
                    ChatCanvas
                        .setBackButton(
                            owner,
                            Image
                                .createImage(
                                    "/back_button.png"));
                    ChatCanvas
                        .setExitButton(
                            owner,
                            Image
                                .createImage(
                                    "/exit_button.png"));
                    ChatCanvas.setProgress(owner, 50);
                    owner.repaint();
                    ChatCanvas
                        .setAddBuddyIcon(
                            owner,
                            Image
                                .createImage(
                                    "/addbuddy_icon.png"));
                    ChatCanvas
                        .setChooseButton(
                            owner,
                            Image
                                .createImage("/choose.png"));
                    ChatCanvas.setProgress(owner, 60);
                    owner.repaint();
                    ChatCanvas
                        .setActionIcon(
                            owner,
                            Image
                                .createImage(
                                    "/action_icon.png"));
                    ChatCanvas.loadImage(owner, "hand_icon");
                    ChatCanvas.loadImage(owner, "edit_arrows");
                    ChatCanvas.loadImage(owner, "actions_icons");
                    ChatCanvas.loadImage(owner, "im_icon");
                    ChatCanvas.loadImage(owner,
                        "public_chat_icon");
                    // The value moves from 65 to 70 with no work between the two steps, then stays
                    // at 70 while the twelve avatar images load.
                    ChatCanvas.setProgress(owner, 65);
                    owner.repaint();
                    ChatCanvas.setProgress(owner, 70);
                    owner.repaint();
                    // Only the twelve body, hair, legs and t-shirt images that match the own
                    // user's gender flag are loaded.
                    if (ChatCanvas.getOwnUser().male) {
                        ChatCanvas.loadImage(owner, "male_body_1_0");
                        ChatCanvas.loadImage(owner, "male_body_2_0");
                        ChatCanvas.loadImage(owner, "male_body_3_0");
                        ChatCanvas.loadImage(owner, "boy_hair_1_0");
                        ChatCanvas.loadImage(owner, "boy_hair_2_0");
                        ChatCanvas.loadImage(owner, "boy_hair_3_0");
                        ChatCanvas.loadImage(owner, "boy_legs_1_0");
                        ChatCanvas.loadImage(owner, "boy_legs_2_0");
                        ChatCanvas.loadImage(owner, "boy_legs_3_0");
                        ChatCanvas.loadImage(owner, "boy_t-shirt_1_0");
                        ChatCanvas.loadImage(owner, "boy_t-shirt_2_0");
                        ChatCanvas.loadImage(owner, "boy_t-shirt_3_0");
                    } else {
                        ChatCanvas.loadImage(owner, "body_girl_1_0");
                        ChatCanvas.loadImage(owner, "body_girl_2_0");
                        ChatCanvas.loadImage(owner, "body_girl_3_0");
                        ChatCanvas.loadImage(owner, "girl_hair_1_0");
                        ChatCanvas.loadImage(owner, "girl_hair_2_0");
                        ChatCanvas.loadImage(owner, "girl_hair_3_0");
                        ChatCanvas.loadImage(owner, "girl_legs_1_0");
                        ChatCanvas.loadImage(owner, "girl_legs_2_0");
                        ChatCanvas.loadImage(owner, "girl_legs_3_0");
                        ChatCanvas.loadImage(owner, "girl_t-shirt_1_0");
                        ChatCanvas.loadImage(owner, "girl_t-shirt_2_0");
                        ChatCanvas.loadImage(owner, "girl_t-shirt_3_0");
                    }
                    ChatCanvas.setProgress(owner, 90);
                    owner.repaint();
                    // Requests a collection after the avatar images and before the scroll arrows,
                    // the last image created.
                    System.gc();
                    ChatCanvas
                        .setScrollArrows(
                            owner,
                            Image
                                .createImage(
                                    "/scroll_arrows.png"));
                    ChatCanvas.setProgress(owner, 95);
                    owner.repaint();
                    ChatCanvas.setProgress(owner, 99);
                    owner.repaint();
                    // The half-second pause keeps the 99 step on screen before the final value of
                    // 100 is set.
                    sleep(500L);
                } catch (IOException ioexception) {
                    // The error message joins the getProgress value and the exception message. It
                    // returns without setting 100 or a selected index.
                    ioexception.printStackTrace();
                    // The text joins the step reached and the exception message, for example error
                    // loading resources at 50.# followed by the message when the add-buddy icon
                    // fails.
                    owner
                        .showMessage((new StringBuffer())
                            .append("error loading resources at ")
                            .append(
                                ChatCanvas
                                    .getProgress(owner))
                            .append(".#")
                            .append(
                                ioexception.getMessage())
                            .toString());
                    return;
                }
                // Set only after the whole try completes. Then selected index 3 is chosen when a
                // profile exists and 87 otherwise, and the repaint shows the result.
                ChatCanvas.setProgress(owner, 100);
                if (ChatCanvas.hasProfile()) {
                    ChatCanvas.setSelectedIndex(owner, 3);
                } else {
                    ChatCanvas.setSelectedIndex(
                        owner, 87);
                }
                owner.repaint();
                return;

            case 51: // '3'
                // Connects only when not already connected, marking the owner as connecting first.
                // The second check then sends the avatar string only if the connection is up, so a
                // failed connect sends nothing but still sleeps.
                if (!ChatCanvas.getSession(owner).connected) {
                    owner.connecting = true;
                    ChatCanvas.getSession(owner).connect();
                }
                if (ChatCanvas.getSession(owner).connected) {
                    // Builds a semicolon-joined record that starts userId;nickname;M or
                    // F;age;status, with an empty status sent as the word null. For example, user
                    // 7, nickname ann, female, age 20 and an empty status begin as
                    // 7;ann;F;20;null;.
                    String s = (new StringBuffer())
                        .append(
                            ChatCanvas
                                .getOwnUser().userId)
                        .append(";")
                        .append(
                            ChatCanvas
                                .getOwnUser().nickname)
                        .append(";")
                        .append(
                            ChatCanvas
                                .getOwnUser().male ? "M"
                                : "F")
                        .append(";")
                        .append(
                            ChatCanvas
                                .getOwnUser().age)
                        .append(";")
                        .append(
                            ("".equals(ChatCanvas
                                .getOwnUser().status) ? "null"
                                : ChatCanvas.getOwnUser().status))
                        .append(";")
                        .append(
                            ("".equals(ChatCanvas
                                .getOwnUser().motto) ? "null"
                                : (new StringBuffer())
                                    .append(
                                        ChatCanvas
                                            .getOwnUser().motto)
                                    .append(";")
                                    .append(
                                        ("".equals(ChatCanvas
                                            .getOwnUser().hobby) ? "null"
                                            : ChatCanvas
                                                .getOwnUser().hobby))
                                    .toString()))
                        .toString();
                    ChatCanvas.getSession(owner).sendAvatar(s);
                }
                sleep(200L);
                return;

            case 50: // '2'
                try {
                    // A fresh connection is announced with sendFlag true and followed by a
                    // one-second wait before the update. An existing connection skips both the
                    // flag and the wait.
                    if (!ChatCanvas.getSession(owner).connected) {
                        ChatCanvas.getSession(owner).connect();
                        if (ChatCanvas.getSession(owner).connected) {
                            ChatCanvas.getSession(owner).sendFlag(
                                "true");
                        }
                        sleep(1000L);
                    }
                    if (ChatCanvas.getSession(owner).connected) {
                        System.out.println("update info");
                        // Sends status;motto, with each empty field replaced by null. For example,
                        // an empty status and a motto of hi give null;hi.
                        ChatCanvas
                            .getSession(owner)
                            .updateInfo(
                                (new StringBuffer())
                                    .append(
                                        "".equals(ChatCanvas
                                            .getOwnUser().status) ? "null"
                                            : ChatCanvas
                                                .getOwnUser().status)
                                    .append(";")
                                    .append(
                                        "".equals(ChatCanvas
                                            .getOwnUser().motto) ? "null"
                                            : ChatCanvas
                                                .getOwnUser().motto)
                                    .toString());
                    }
                } catch (Exception exception) {
                    // Any exception from connect, sendFlag or updateInfo, including an interrupted
                    // sleep, lands here, so this case never shows the general thread error. It
                    // sets this error text and stamps the start time instead.
                    ChatCanvas
                        .setErrorText(
                            owner,
                            "Can't update profile because of connection error");
                    ChatCanvas.setStartTime(owner,
                        System.currentTimeMillis());
                }
                owner.repaint();
                return;

            case 43: // '+'
                if (ChatCanvas.getSession(owner).connected) {
                    System.out
                        .println((new StringBuffer())
                            .append("arrow pointer: ")
                            .append(
                                ChatCanvas.getPosX(owner))
                            .append(", ")
                            .append(
                                ChatCanvas.getPosY(owner))
                            .toString());
                    // w and h are the cached size less 23 and 51, the same 23 by 51 box size used
                    // in the FIRE hit test. The target is scaled to thousandths of that range, and
                    // adding half the divisor rounds to nearest.
                    int w = ChatCanvas
                        .getCachedWidth(owner) - 23;
                    int h = ChatCanvas
                        .getCachedHeight(owner) - 51;
                    // With a cached width of 240, w is 217, and a target x of 100 gives (100000 +
                    // 108) / 217 = 461. A w of zero would throw ArithmeticException into the outer
                    // catch.
                    int x1 = (ChatCanvas
                        .getOwnUser().target.x
                        * 1000 + w / 2)
                        / w;
                    // With a cached height of 320, h is 269, and a target y of 50 gives (50000 +
                    // 134) / 269 = 186.
                    int y1 = (ChatCanvas
                        .getOwnUser().target.y
                        * 1000 + h / 2)
                        / h;
                    System.out
                        .println((new StringBuffer())
                            .append(
                                "client receives: ")
                            .append(x1).append(" ")
                            .append(y1).toString());
                    // The pointer goes out as the text x,y in thousandths, for example 461,186.
                    // The empty leading append just starts the string.
                    ChatCanvas
                        .getSession(owner)
                        .sendPointer(
                            new String(
                                (new StringBuffer())
                                    .append("")
                                    .append(x1)
                                    .append(",")
                                    .append(y1)
                                    .toString()));
                    System.out
                        .println(new String(
                            (new StringBuffer())
                                .append("")
                                .append(x1)
                                .append(",")
                                .append(y1)
                                .toString()));
                    // The reverse mapping only feeds the log line below and does not change the
                    // target. 461 maps back to (461 * 217 + 500) / 1000 = 100, so this round trip
                    // returns the original x.
                    x1 = (x1
                        * (ChatCanvas
                            .getCachedWidth(owner) - 23) + 500) / 1000;
                    // 186 maps back to (186 * 269 + 500) / 1000 = 50, the original y of the
                    // example.
                    y1 = (y1
                        * (ChatCanvas
                            .getCachedHeight(owner) - 51) + 500) / 1000;
                    System.out
                        .println((new StringBuffer())
                            .append(
                                "client receives: ")
                            .append(x1).append(" ")
                            .append(y1).toString());
                }
                return;

            case 27: // '\033'
                // Same connect-then-check order as opcode 51. A failed connect skips the flag but
                // still sleeps 200 ms.
                if (!ChatCanvas.getSession(owner).connected) {
                    owner.connecting = true;
                    ChatCanvas.getSession(owner).connect();
                }
                if (ChatCanvas.getSession(owner).connected) {
                    // Selected index 5 sends false and index 6 sends true. Any other index sends
                    // nothing even when connected.
                    if (ChatCanvas
                        .getSelectedIndex(owner) == 5) {
                        ChatCanvas.getSession(owner)
                            .sendFlag("false");
                    } else if (ChatCanvas
                        .getSelectedIndex(owner) == 6) {
                        ChatCanvas.getSession(owner)
                            .sendFlag("true");
                    }
                }
                sleep(200L);
                return;

            // These opcodes have no work in this class and end the thread at once.
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
            case 38: // '&'
                return;

            case 26: // '\032'
                // i later holds the game action for the held key. lastAction names this job so the
                // catch below can report it.
                int i = 0;
                lastAction = "Arrow move";
                // The mover-running flag is the "mover already running" marker. A second
                // opcode 26 thread returns here while the first is still looping, so only one loop
                // moves the pointer at a time.
                if (ChatCanvas.isMoverRunning(owner)) {
                    return;
                }
                // Set before the loop starts. Both ways out of the loop, the index-15 break and
                // the catch, clear it again.
                ChatCanvas.setMoverRunning(owner, true);
                try {
                    do {
                        // Selected index 15 is the only condition that ends the loop normally.
                        // While any other index is selected, the thread keeps polling every 50 ms
                        // even when nothing moves.
                        if (ChatCanvas.getSelectedIndex(owner) == 15) {
                            ChatCanvas.setMoverRunning(owner, false);
                            break;
                        }
                        // Movement happens only while a key is held on index 7 or 8 and no join,
                        // user menu, private chat or avatar hit is active. Otherwise the pass only
                        // repaints and sleeps.
                        if (ChatCanvas.isKeyHeld(owner)
                            && !ChatCanvas.isJoining(owner)
                            && !ChatCanvas.isUserMenuOpen(owner)
                            && (ChatCanvas
                                .getSelectedIndex(owner) == 8 || ChatCanvas
                                .getSelectedIndex(owner) == 7)
                            && !ChatCanvas.isPrivateChatInRoom(owner)
                            && !ChatCanvas.isAvatarHit(owner)
                            && !ChatCanvas.isPrivateChatOpen(owner)) {
                            // Speed ramp. Each pass adds the elapsed ticks divided by 8 to the
                            // hand speed until it reaches the maximum speed, which then caps it.
                            // For example, 40 ticks add 5, and fewer than 8 ticks add nothing.
                            if (ChatCanvas
                                .getHandSpeed(owner) < ChatCanvas
                                .getMaxHandSpeed(owner)) {
                                ChatCanvas
                                    .increaseHandSpeed(
                                        owner,
                                        ChatCanvas
                                            .takeElapsedTicks(owner) / 8L);
                            } else {
                                ChatCanvas
                                    .setHandSpeed(
                                        owner,
                                        ChatCanvas
                                            .getMaxHandSpeed(owner));
                            }
                            // The held key is compared with 57, 49, 51 and 55, the MIDP
                            // KEY_NUM9, KEY_NUM1, KEY_NUM3 and KEY_NUM7 codes. They give four
                            // diagonal moves, with y growing downward: 9 down-right, 1 up-left, 3
                            // up-right, 7 down-left.
                            switch (ChatCanvas
                                .getHeldKey(owner)) {
                            // Key 9 adds the hand speed to both axes. The clamp then keeps y at
                            // most 320 less the hand height and x at most 240 less half the hand
                            // width; for example, a 20-wide hand stops at x 230.
                            case 57: // '9'
                                ChatCanvas
                                    .increasePosY(
                                        owner,
                                        ChatCanvas
                                            .getHandSpeed(owner));
                                ChatCanvas
                                    .increasePosX(
                                        owner,
                                        ChatCanvas
                                            .getHandSpeed(owner));
                                if (ChatCanvas
                                    .getSelectedIndex(owner) != 8
                                    && ChatCanvas
                                        .getSelectedIndex(owner) != 7) {
                                    break;
                                }
                                if (ChatCanvas
                                    .getPosY(owner) > 320
                                    - ChatCanvas
                                        .loadImage(
                                            owner,
                                            "hand_icon")
                                        .getHeight()) {
                                    ChatCanvas
                                        .setPosY(
                                            owner,
                                            320
                                                - ChatCanvas
                                                    .loadImage(
                                                        owner,
                                                        "hand_icon")
                                                    .getHeight());
                                }
                                if (ChatCanvas
                                    .getPosX(owner) > 240
                                    - (ChatCanvas
                                        .loadImage(
                                            owner,
                                            "hand_icon")
                                        .getWidth() >> 1)) {
                                    ChatCanvas
                                        .setPosX(
                                            owner,
                                            240
                                                - (ChatCanvas
                                                    .loadImage(
                                                        owner,
                                                        "hand_icon")
                                                    .getWidth() >> 1));
                                }
                                break;

                            // Key 1 subtracts the speed from both axes and clamps each at 0. For
                            // example, x 3 with speed 5 becomes -2 and then 0.
                            case 49: // '1'
                                ChatCanvas
                                    .decreasePosY(
                                        owner,
                                        ChatCanvas
                                            .getHandSpeed(owner));
                                ChatCanvas
                                    .decreasePosX(
                                        owner,
                                        ChatCanvas
                                            .getHandSpeed(owner));
                                if (ChatCanvas
                                    .getSelectedIndex(owner) != 8
                                    && ChatCanvas
                                        .getSelectedIndex(owner) != 7) {
                                    break;
                                }
                                if (ChatCanvas
                                    .getPosX(owner) < 0) {
                                    ChatCanvas
                                        .setPosX(
                                            owner,
                                            0);
                                }
                                if (ChatCanvas
                                    .getPosY(owner) < 0) {
                                    ChatCanvas
                                        .setPosY(
                                            owner,
                                            0);
                                }
                                break;

                            // Key 3 clamps x to 240 less the full hand width, for example 220 for
                            // a 20-wide hand, and clamps y at 0.
                            case 51: // '3'
                                if (ChatCanvas
                                    .getSelectedIndex(owner) != 8
                                    && ChatCanvas
                                        .getSelectedIndex(owner) != 7) {
                                    break;
                                }
                                ChatCanvas
                                    .decreasePosY(
                                        owner,
                                        ChatCanvas
                                            .getHandSpeed(owner));
                                ChatCanvas
                                    .increasePosX(
                                        owner,
                                        ChatCanvas
                                            .getHandSpeed(owner));
                                if (ChatCanvas
                                    .getPosX(owner) > 240
                                    - ChatCanvas
                                        .loadImage(
                                            owner,
                                            "hand_icon")
                                        .getWidth()) {
                                    ChatCanvas
                                        .setPosX(
                                            owner,
                                            240
                                                - ChatCanvas
                                                    .loadImage(
                                                        owner,
                                                        "hand_icon")
                                                    .getWidth());
                                }
                                if (ChatCanvas
                                    .getPosY(owner) < 0) {
                                    ChatCanvas
                                        .setPosY(
                                            owner,
                                            0);
                                }
                                break;

                            // Key 7 clamps x at 0 and y to 320 less half the hand height, for
                            // example 310 for a 20-high hand.
                            case 55: // '7'
                                if (ChatCanvas
                                    .getSelectedIndex(owner) != 8
                                    && ChatCanvas
                                        .getSelectedIndex(owner) != 7) {
                                    break;
                                }
                                ChatCanvas
                                    .increasePosY(
                                        owner,
                                        ChatCanvas
                                            .getHandSpeed(owner));
                                ChatCanvas
                                    .decreasePosX(
                                        owner,
                                        ChatCanvas
                                            .getHandSpeed(owner));
                                if (ChatCanvas
                                    .getPosX(owner) < 0) {
                                    ChatCanvas
                                        .setPosX(
                                            owner,
                                            0);
                                }
                                if (ChatCanvas
                                    .getPosY(owner) > 320
                                    - (ChatCanvas
                                        .loadImage(
                                            owner,
                                            "hand_icon")
                                        .getHeight() >> 1)) {
                                    ChatCanvas
                                        .setPosY(
                                            owner,
                                            320
                                                - (ChatCanvas
                                                    .loadImage(
                                                        owner,
                                                        "hand_icon")
                                                    .getHeight() >> 1));
                                }
                                break;
                            }
                            // The same held key is then mapped to a MIDP game action: UP 1, DOWN
                            // 6, LEFT 2, RIGHT 5, FIRE 8. A key that matches both switches is
                            // applied by both in the same pass.
                            switch (i = owner
                                .getGameAction(ChatCanvas
                                    .getHeldKey(owner))) {
                            case 1: // '\001'
                            case 6: // '\006'
                                // UP subtracts and DOWN adds the hand speed to y, and y is then
                                // clamped to 0 through 320. For example, y 318 with speed 5 going
                                // down gives 323, which is clamped to 320.
                                ChatCanvas
                                    .setPosY(
                                        owner,
                                        ChatCanvas
                                            .getPosY(owner)
                                            + (i == 6 ? 1
                                                : -1)
                                            * ChatCanvas
                                                .getHandSpeed(owner));
                                ChatCanvas
                                    .setPosY(
                                        owner,
                                        Math.max(
                                            0,
                                            Math.min(
                                                320,
                                                ChatCanvas
                                                    .getPosY(owner))));
                                break;

                            case 2: // '\002'
                            case 5: // '\005'
                                // LEFT or RIGHT moves x by the speed and clamps it to 0 through
                                // 240 less the hand width. For example, x 230 with speed 5 going
                                // right on a 20-wide hand ends at 220.
                                ChatCanvas
                                    .setPosX(
                                        owner,
                                        ChatCanvas
                                            .getPosX(owner)
                                            + (i == 5 ? 1
                                                : -1)
                                            * ChatCanvas
                                                .getHandSpeed(owner));
                                ChatCanvas
                                    .setPosX(
                                        owner,
                                        Math.max(
                                            0,
                                            Math.min(
                                                240
                                                    - ChatCanvas
                                                        .loadImage(
                                                            owner,
                                                            "hand_icon")
                                                        .getWidth(),
                                                ChatCanvas
                                                    .getPosX(owner))));
                                break;

                            // FIRE acts only when the selected index is 7. It tests a 23 by 51 box
                            // where the own user stands, offset by the view's x and y scroll
                            // and top-bar height. A hit sets actions-open and avatar-hit once,
                            // because the actions-open check then blocks any repeat.
                            case 8: // '\b'
                                if (ChatCanvas
                                    .getSelectedIndex(owner) == 7) {
                                    int k = Math
                                        .min(
                                            ChatCanvas
                                                .getCachedWidth(owner) - 23,
                                            ChatCanvas
                                                .getPosX(owner)
                                                + ChatCanvas
                                                    .getViewX(owner));
                                    int i1 = Math
                                        .min(
                                            ChatCanvas
                                                .getCachedHeight(owner) - 51,
                                            ChatCanvas
                                                .getPosY(owner)
                                                - ChatCanvas
                                                    .loadImage(
                                                        owner,
                                                        "top_bar")
                                                    .getHeight()
                                                + ChatCanvas
                                                    .getViewY(owner));
                                    if (ChatCanvas
                                        .hitTestRect(
                                            owner,
                                            ChatCanvas
                                                .getOwnUser().x
                                                - ChatCanvas
                                                    .getViewX(owner),
                                            ChatCanvas
                                                .getOwnUser().y
                                                - ChatCanvas
                                                    .getViewY(owner)
                                                + ChatCanvas
                                                    .loadImage(
                                                        owner,
                                                        "top_bar")
                                                    .getHeight(),
                                            23, 51)
                                        && !ChatCanvas
                                            .isActionsOpen(owner)
                                        && !ChatCanvas
                                            .isUserMenuOpen(owner)) {
                                        ChatCanvas
                                            .setActionsOpen(
                                                owner,
                                                true);
                                        ChatCanvas
                                            .setAvatarHit(
                                                owner,
                                                true);
                                    }
                                }
                                break;
                            }
                        }
                        // Every pass repaints and then sleeps 50 ms, so the pointer updates at
                        // most about twenty times a second.
                        owner.repaint();
                        sleep(50L);
                    } while (true);
                } catch (Exception exception1) {
                    // This catch also takes the InterruptedException thrown by the sleep, so
                    // opcode 26 never reaches the outer interrupt handler or releaseKey. If any
                    // of the three images is null, getHeight or getWidth above throws
                    // NullPointerException, and that is recorded in lastAction.
                    if (ChatCanvas
                        .loadImage(owner, "hand_icon") == null
                        || ChatCanvas.loadImage(owner,
                        "bottom_bar") == null
                        || ChatCanvas.loadImage(owner,
                        "top_bar") == null) {
                        lastAction = (new StringBuffer())
                            .append(lastAction).append("image null")
                            .toString();
                    }
                    // The message carries the exception, the held key code and lastAction. For
                    // example, a NullPointerException while key 57 is held shows 57 and Arrow
                    // move, plus image null if one of the checked images is missing.
                    owner.showMessage((new StringBuffer())
                        .append(exception1)
                        .append(" error while OP_ARROW: ")
                        .append(
                            ChatCanvas.getHeldKey(owner))
                        .append(" --- ").append(lastAction)
                        .append(" because of ")
                        .append(exception1.getMessage())
                        .toString());
                    // Clearing the flag lets a later opcode 26 start a new loop. The outer
                    // handlers are not reached from this catch.
                    ChatCanvas.setMoverRunning(owner, false);
                }
                return;

            case 44: // ','
                // The own user's state number is sent as plain text, for example state 6 as 6.
                // Nothing is sent while disconnected.
                if (ChatCanvas.getSession(owner).connected) {
                    ChatCanvas
                        .getSession(owner)
                        .sendStatus(
                            new String(
                                (new StringBuffer())
                                    .append("")
                                    .append(
                                        ChatCanvas
                                            .getOwnUser().state)
                                    .toString()));
                }
                return;

            case 29: // '\035'
                System.out.println("OP_JOIN_ROOM");
                if (ChatCanvas.getSession(owner).connected) {
                    // There are three paths. First: the list is non-empty and current, the
                    // selected index is not 16 and the password prompt is closed; the room then
                    // comes from the entry at the list cursor. Second: selected index 16 or 10
                    // takes the room from the join name and text-room flag. Otherwise
                    // joinRoom(null) is sent.
                    if (ChatCanvas
                        .getShownList(owner).size() > 0
                        && ChatCanvas.isListCurrent(owner)
                        && ChatCanvas
                            .getSelectedIndex(owner) != 16
                        && !ChatCanvas
                            .isPasswordOpen(owner)) {
                        // elementAt throws ArrayIndexOutOfBoundsException when getListCursor falls
                        // outside the list, and the outer catch reports it. An entry whose
                        // available flag is false joins nothing.
                        if (ChatCanvas
                            .isListCurrent(owner)
                            && ((ListEntry) ChatCanvas
                                .getShownList(
                                    owner)
                                .elementAt(
                                    ChatCanvas
                                        .getListCursor(owner)))
                                .available) {
                            // The entry is read again at the same cursor. Its roomName and isOpen
                            // flag form the join request name;true or name;false.
                            ListEntry player = (ListEntry) ChatCanvas
                                .getShownList(owner)
                                .elementAt(
                                    ChatCanvas
                                        .getListCursor(owner));
                            String s1 = player.roomName;
                            System.out
                                .println((new StringBuffer())
                                    .append(
                                        "wchodze do pokoju: ")
                                    .append(s1)
                                    .toString());
                            ChatCanvas
                                .getSession(owner)
                                .joinRoom(
                                    (new StringBuffer())
                                        .append(s1)
                                        .append(";")
                                        .append(
                                            player.isOpen)
                                        .toString());
                            // Before entering, the user menu, its choice, the in-room private chat
                            // flag and the avatar hit are all reset.
                            ChatCanvas.setUserMenuOpen(
                                owner, false);
                            ChatCanvas.setUserMenuChoice(
                                owner, -1);
                            ChatCanvas.setPrivateChatInRoom(
                                owner, false);
                            ChatCanvas.setAvatarHit(
                                owner, false);
                            // The chat rows: how many top-bar-height rows fit between two top bars
                            // and the bottom bar, using integer division. Top 20 and bottom 30
                            // give (320 - 40 - 30) / 20 = 12.
                            ChatCanvas
                                .setChatRows(
                                    owner,
                                    (320
                                        - 2
                                        * ChatCanvas
                                            .loadImage(
                                                owner,
                                                "top_bar")
                                            .getHeight() - ChatCanvas
                                        .loadImage(
                                            owner,
                                            "bottom_bar")
                                        .getHeight())
                                        / ChatCanvas
                                            .loadImage(
                                                owner,
                                                "top_bar")
                                            .getHeight());
                            // A new empty Vector starts the room with no chat lines. List-current
                            // is cleared, so a later join takes this list path only after the list
                            // is current again.
                            ChatCanvas.setChatLines(owner,
                                new Vector());
                            ChatCanvas.setListCurrent(
                                owner, false);
                            ChatCanvas.setCurrentRoom(owner,
                                s1);
                            // The current room name and the in-room flag are set before the screen
                            // choice, on both the open and the closed room path.
                            ChatCanvas
                                .setInRoom(
                                    owner, true);
                            // An open room starts the arrow-move thread unless one is running, and
                            // uses room screen 6. A closed room calls enterRoom and uses room
                            // screen 5.
                            if (player.isOpen) {
                                if (!ChatCanvas
                                    .isMoverRunning(owner)) {
                                    (new ActionThread(
                                        owner, 26))
                                        .start();
                                }
                                ChatCanvas
                                    .setRoomScreen(
                                        owner, 6);
                            } else {
                                owner.enterRoom();
                                ChatCanvas
                                    .setRoomScreen(
                                        owner, 5);
                            }
                            owner.repaint();
                        }
                    } else if (ChatCanvas
                        .getSelectedIndex(owner) == 16
                        || ChatCanvas
                            .getSelectedIndex(owner) == 10) {
                        // With the password prompt closed, "name;flag" is sent. With it open,
                        // the password is added as a third field.
                        if (!ChatCanvas
                            .isPasswordOpen(owner)) {
                            System.out
                                .println("wchodze do pokoju bez hasla");
                            // Sends joinName;textRoomFlag, for example lobby;true.
                            ChatCanvas
                                .getSession(owner)
                                .joinRoom(
                                    (new StringBuffer())
                                        .append(
                                            ChatCanvas
                                                .getJoinName(owner))
                                        .append(";")
                                        .append(
                                            ChatCanvas
                                                .getJoinTextRoom(owner))
                                        .toString());
                        } else {
                            System.out
                                .println((new StringBuffer())
                                    .append(
                                        "wchodze do pokoju z haslem: ")
                                    .append(
                                        ChatCanvas
                                            .getJoinPassword(owner))
                                    .toString());
                            // Adds the password as a third field, for example lobby;false;pw.
                            ChatCanvas
                                .getSession(owner)
                                .joinRoom(
                                    (new StringBuffer())
                                        .append(
                                            ChatCanvas
                                                .getJoinName(owner))
                                        .append(";")
                                        .append(
                                            ChatCanvas
                                                .getJoinTextRoom(owner))
                                        .append(";")
                                        .append(
                                            ChatCanvas
                                                .getJoinPassword(owner))
                                        .toString());
                        }
                        // The same resets and chat-row count as the list path follow, but the chat
                        // lines and list-current are left as they were.
                        ChatCanvas.setUserMenuOpen(
                            owner, false);
                        ChatCanvas.setUserMenuChoice(owner,
                            -1);
                        ChatCanvas.setPrivateChatInRoom(
                            owner, false);
                        ChatCanvas.setAvatarHit(owner,
                            false);
                        ChatCanvas
                            .setChatRows(
                                owner,
                                (320
                                    - 2
                                    * ChatCanvas
                                        .loadImage(
                                            owner,
                                            "top_bar")
                                        .getHeight() - ChatCanvas
                                    .loadImage(
                                        owner,
                                        "bottom_bar")
                                    .getHeight())
                                    / ChatCanvas
                                        .loadImage(
                                            owner,
                                            "top_bar")
                                        .getHeight());
                        // The room name comes from the join name on this path, not from a list
                        // entry.
                        ChatCanvas.setCurrentRoom(owner,
                            ChatCanvas.getJoinName(owner));
                        ChatCanvas.setInRoom(
                            owner, true);
                        // On this path, openness comes from the text-room flag being "true".
                        if ("true".equals(ChatCanvas
                            .getJoinTextRoom(owner))) {
                            if (!ChatCanvas
                                .isMoverRunning(owner)) {
                                (new ActionThread(
                                    owner, 26))
                                    .start();
                            }
                            ChatCanvas.setRoomScreen(
                                owner, 6);
                        } else {
                            owner.enterRoom();
                            ChatCanvas.setRoomScreen(
                                owner, 5);
                        }
                    } else {
                        System.out
                            .println("wywolanie joinroom(null)");
                        // Reached, for example, with an empty list on any index other than 16 or
                        // 10, or with the password prompt open on another index.
                        ChatCanvas.getSession(owner)
                            .joinRoom(null);
                    }
                } else {
                    System.out
                        .println("Network not connected!!!!!!!");
                }
                System.out.println("END OP_JOIN_ROOM");
                // Joining is cleared on every path, including when not connected or when nothing
                // was joined.
                ChatCanvas.setJoining(owner, false);
                sleep(200L);
                return;

            case 28: // '\034'
                if (ChatCanvas.getSession(owner).connected) {
                    // The session is closed only if connected. The exit still follows the wait
                    // either way.
                    ChatCanvas.getSession(owner).close();
                }
                ChatCanvas.setStartTime(owner,
                    System.currentTimeMillis());
                // Waits at least five seconds from the stamped start time in one-second sleeps, so
                // exitApp runs about five to six seconds later. The start time is read again on
                // each pass, so another thread that stamps it again extends the wait.
                while (System.currentTimeMillis()
                    - ChatCanvas.getStartTime(owner) < 5000L) {
                    sleep(1000L);
                }
                owner.exitApp();
                return;

            case 34: // '\"'
                // Selected index 5 leaves with false and any other index with true. When
                // disconnected, connect runs first and the same leave request follows directly.
                if (ChatCanvas.getSession(owner).connected) {
                    if (ChatCanvas
                        .getSelectedIndex(owner) == 5) {
                        ChatCanvas.getSession(owner)
                            .leaveRoom("false");
                    } else {
                        System.out
                            .println("QUIT TEXT ROOM");
                        ChatCanvas.getSession(owner)
                            .leaveRoom(
                                "true");
                    }
                } else {
                    ChatCanvas.getSession(owner).connect();
                    if (ChatCanvas
                        .getSelectedIndex(owner) == 5) {
                        ChatCanvas.getSession(owner)
                            .leaveRoom("false");
                    } else {
                        System.out
                            .println("QUIT TEXT ROOM");
                        ChatCanvas.getSession(owner)
                            .leaveRoom(
                                "true");
                    }
                }
                // Dirty is cleared after the request on both paths.
                ChatCanvas.setDirty(owner, false);
                return;

            case 31: // '\037'
                if (ChatCanvas.getSession(owner).connected) {
                    // After disconnecting, the in-room flag, the current room name, the inviter
                    // and the accepted flag are cleared. When already disconnected, none of them
                    // change.
                    ChatCanvas.getSession(owner)
                        .disconnect();
                    ChatCanvas.setInRoom(
                        owner, false);
                    ChatCanvas.setCurrentRoom(owner,
                        (String) null);
                    ChatCanvas.setInviter(owner,
                        (String) null);
                    ChatCanvas.setInviteAccepted(owner, false);
                }
                sleep(200L);
                return;

            case 49: // '1'
                if (ChatCanvas.getSession(owner).connected) {
                    // A null or empty user sends no request. List-current is cleared only when
                    // connected.
                    if (ChatCanvas.getSelectedUser(owner) != null
                        && !""
                            .equals(ChatCanvas
                                .getSelectedUser(owner))) {
                        ChatCanvas.getSession(owner)
                            .sendBuddyRequest(
                                ChatCanvas
                                    .getSelectedUser(owner));
                    }
                    ChatCanvas.setListCurrent(owner,
                        false);
                }
                // The repaint runs whether or not a request went out.
                owner.repaint();
                return;

            case 45: // '-'
                System.out
                    .println("---- OP_SHOW_SAVED_TEXT ----");
                // Repaints every 400 ms while isSavedTextShown stays true. Only another thread
                // clearing it ends this loop.
                while (ChatCanvas.isSavedTextShown(owner)) {
                    owner.repaint();
                    sleep(400L);
                }
                owner.repaint();
                return;

            case 33: // '!'
                // k1 is the bottom-bar height plus the menu-background height. A panel y
                // at or above 320 - k1 fetches the profile and slides down to 106; at or below 106
                // it slides back up.
                int k1 = ChatCanvas
                    .loadImage(owner, "bottom_bar")
                    .getHeight()
                    + ChatCanvas
                        .loadImage(owner,
                        "menu_background")
                        .getHeight();
                if (ChatCanvas.getPanelY(owner) >= 320
                    - k1) {
                    // The panel is marked shown before any fetch starts and stays shown on the
                    // empty-user path.
                    ChatCanvas.setPanelShown(owner, true);
                    System.out
                        .println("------ VIEW PROFILE ------");
                    try {
                        // A null or empty user skips the fetch but still leaves the panel shown.
                        if (!"".equals(ChatCanvas
                            .getSelectedUser(owner))
                            && ChatCanvas
                                .getSelectedUser(owner) != null) {
                            // Downloading stays true while fetchProfile blocks, and the repaint
                            // just before it shows the Downloading info text.
                            ChatCanvas.setDownloading(owner,
                                true);
                            ChatCanvas
                                .setPanelText(
                                    owner,
                                    "Downloading info...");
                            owner.repaint();
                            // fetchProfile is a static Session call given the selected user. Its
                            // result is stored even when null, and only a non-null result is
                            // logged.
                            ChatCanvas
                                .setProfile(
                                    owner,
                                    Session
                                        .fetchProfile(
                                            ChatCanvas
                                                .getSelectedUser(owner)));
                            if (ChatCanvas
                                .getProfile(owner) != null) {
                                System.out
                                    .println((new StringBuffer())
                                        .append(
                                            "szukam: ")
                                        .append(
                                            ChatCanvas
                                                .getSelectedUser(owner))
                                        .toString());
                            }
                            // Clearing loading-shown here also ends an opcode 48 loading loop that
                            // waits on it.
                            ChatCanvas.setLoadingShown(
                                owner, false);
                            ChatCanvas.setDownloading(owner,
                                false);
                            // Selected index 17 keeps the panel in place and only repaints. Any
                            // other index moves it.
                            if (ChatCanvas
                                .getSelectedIndex(owner) != 17) {
                                // Sliding stays set during the downward slide, and the branch below
                                // requires it to be false. A second opcode 33 therefore cannot
                                // start the upward slide meanwhile.
                                ChatCanvas.setSliding(owner,
                                    true);
                                // In steps of 5 every 100 ms, starting from 190, the panel takes
                                // 17 steps to reach 105, the first value not above 106, about 1.7
                                // seconds.
                                while (ChatCanvas
                                    .getPanelY(owner) > 106) {
                                    ChatCanvas
                                        .decreasePanelY(
                                            owner, 5);
                                    owner.repaint();
                                    sleep(100L);
                                }
                                ChatCanvas.setSliding(owner,
                                    false);
                            } else {
                                owner.repaint();
                            }
                        }
                    } catch (Exception exception2) {
                        exception2.printStackTrace();
                        owner
                            .showMessage((new StringBuffer())
                                .append(exception2)
                                .append(
                                    " Can't view profile because of connection error: ")
                                .append(
                                    exception2
                                        .getMessage())
                                .toString());
                        // The start time is stamped with the message, as in the other error paths
                        // of this class.
                        ChatCanvas.setStartTime(owner,
                            System.currentTimeMillis());
                        // Unlike the empty-user path, a failed fetch hides the panel again.
                        ChatCanvas.setPanelShown(owner,
                            false);
                        ChatCanvas.setLoadingShown(owner, false);
                    }
                    // Downloading is cleared again after both the success path and the catch.
                    ChatCanvas.setDownloading(owner, false);
                } else if (!ChatCanvas.isSliding(owner)
                    && ChatCanvas.getPanelY(owner) <= 106) {
                    ChatCanvas.setSlidingUp(owner, true);
                    // From 105 the upward loop adds 5 until y reaches 190, again 17 steps, and
                    // then hides the panel.
                    while (ChatCanvas.getPanelY(owner) < 320
                        - k1) {
                        ChatCanvas.increasePanelY(
                            owner, 5);
                        owner.repaint();
                        sleep(100L);
                    }
                    ChatCanvas.setPanelShown(owner,
                        false);
                    System.gc();
                    ChatCanvas.setSlidingUp(owner,
                        ChatCanvas.setSliding(owner, false));
                }
                owner.repaint();
                return;

            case 47: // '/'
                System.out
                    .println("---- OP_RESPONSE_INVITE_HOME ----");
                if (ChatCanvas.getSession(owner).connected) {
                    // Sends the inviter and the accepted flag as they stand on the owner. Nothing
                    // is sent while disconnected.
                    ChatCanvas.getSession(owner)
                        .respondInvite(
                            ChatCanvas
                                .getInviter(owner),
                            ChatCanvas.isInviteAccepted(owner));
                }
                return;

            case 48: // '0'
                System.out.println("---- OP_LOADING ----");
                // The region is updated with state 6 from the own user's bounds. The
                // figure is then restarted at frame 0.
                ChatCanvas
                    .updateRegion(
                        owner,
                        6,
                        ChatCanvas.getOwnUser().left,
                        ChatCanvas.getOwnUser().top,
                        ChatCanvas
                            .getOwnUser().width,
                        ChatCanvas
                            .getOwnUser().height,
                        ChatCanvas
                            .getOwnUser().male);
                ChatCanvas.getOwnUser().state = 6;
                ChatCanvas.getOwnUser().frame = 0;
                ChatCanvas.getOwnUser().restart(true);
                ChatCanvas.cursorVisible = true;
                // Loading-shown is set just before the loop, so the loop runs until another thread
                // clears it, as opcode 33 does after a profile fetch.
                ChatCanvas.setLoadingShown(owner, true);
                // Loops until another thread clears loading-shown. Whenever step() returns false,
                // the animation restarts from frame 0 in state 6 so it repeats, and the cursor
                // blinks every 250 ms.
                while (ChatCanvas.isLoadingShown(owner)) {
                    if (!ChatCanvas.getOwnUser()
                        .step()) {
                        ChatCanvas
                            .getOwnUser().state = 6;
                        ChatCanvas.getOwnUser().frame = 0;
                        ChatCanvas
                            .getOwnUser()
                            .restart(true);
                    }
                    ChatCanvas.cursorVisible = !ChatCanvas.cursorVisible;
                    sleep(250L);
                    owner.repaint();
                }
                return;

            case 46: // '.'
                System.out
                    .println("---- OP_INVITE_HOME ----");
                if (ChatCanvas.getSession(owner).connected) {
                    // Sends user;cancelFlag, for example user;false, with the flag taken from
                    // isInviteCancelled.
                    ChatCanvas
                        .getSession(owner)
                        .inviteHome(
                            (new StringBuffer())
                                .append(
                                    ChatCanvas
                                        .getSelectedUser(owner))
                                .append(";")
                                .append(
                                    ChatCanvas
                                        .isInviteCancelled(owner))
                                .toString());
                }
                return;

            case 30: // '\036'
                if (ChatCanvas.getSession(owner).connected) {
                    // Public chat is sent only when no private chat is open, in a room or not.
                    // Otherwise the text goes as a private message "user:text".
                    if (!ChatCanvas.isPrivateChatOpen(owner)
                        && !ChatCanvas
                            .isPrivateChatInRoom(owner)) {
                        ChatCanvas
                            .getSession(owner)
                            .sendChat(
                                ChatCanvas.getUiState(owner).text);
                    } else {
                        System.out
                            .println("SEND PRIVATE MESSAGE");
                        System.out
                            .println((new StringBuffer())
                                .append(
                                    ChatCanvas.getSelectedUser(owner))
                                .append(":")
                                .append(
                                    ChatCanvas.getUiState(owner).text)
                                .toString());
                        // The private message is the selected user and the text joined by a colon,
                        // for example user:hello.
                        ChatCanvas
                            .getSession(owner)
                            .sendPrivateMessage(
                                (new StringBuffer())
                                    .append(
                                        ChatCanvas.getSelectedUser(owner))
                                    .append(":")
                                    .append(
                                        ChatCanvas.getUiState(owner).text)
                                    .toString());
                    }
                }
                return;

            case 35: // '#'
                // Nothing happens without a video player, but the repaint still runs.
                if (ChatCanvas.getVideoPlayer(owner) != null) {
                    try {
                        System.gc();
                        try {
                            System.out
                                .println((new StringBuffer())
                                    .append(
                                        "width=")
                                    .append(
                                        ChatCanvas
                                            .getVideoWidth(owner))
                                    .append("&height=")
                                    .append(
                                        ChatCanvas
                                            .getVideoHeight(owner))
                                    .toString());
                            // The snapshot first asks for the cached video size as
                            // width=...&height=.... If that throws anything, even an Error,
                            // getSnapshot(null) asks for the default format instead.
                            owner.avatarBytes = ChatCanvas
                                .getVideoControl(owner)
                                .getSnapshot(
                                    (new StringBuffer())
                                        .append("width=")
                                        .append(
                                            ChatCanvas
                                                .getVideoWidth(owner))
                                        .append("&height=")
                                        .append(
                                            ChatCanvas
                                                .getVideoHeight(owner))
                                        .toString());
                        } catch (Throwable throwable) {
                            owner.avatarBytes = ChatCanvas
                                .getVideoControl(owner)
                                .getSnapshot(null);
                        }
                        // The bytes become the photo image. Then the viewfinder is toggled and the
                        // byte reference dropped before the thumbnail work.
                        ChatCanvas
                            .setPhoto(
                                owner,
                                Image
                                    .createImage(
                                        owner.avatarBytes,
                                        0,
                                        owner.avatarBytes.length));
                        System.gc();
                        ChatCanvas.toggleViewfinder(owner);
                        owner.avatarBytes = null;
                        int l1 = ChatCanvas
                            .getPhoto(owner)
                            .getWidth();
                        int i2 = ChatCanvas
                            .getPhoto(owner)
                            .getHeight();
                        // ThumbnailLoader gets the photo, the owner and the sizes 101 and 80. This
                        // thread spins on isAlive with yields until it finishes, so the encode
                        // below starts only after it.
                        ThumbnailLoader thumbnailloader = new ThumbnailLoader(
                            ChatCanvas
                                .getPhoto(owner),
                            owner, 5 * 20 + 1,
                            4 * 20);
                        thumbnailloader.start();
                        for (; thumbnailloader.isAlive(); Thread.yield()) {
                            ;
                        }
                        System.gc();
                        Thread.yield();
                        // The PNG encode runs on a separate thread, and this case returns without
                        // waiting. avatarBytes stays null until encode returns, so opcode 37 logs
                        // image null if it runs before that.
                        Thread encodeThread = new Thread() {
                            private final ActionThread thread;
                            public void run() {
                                PngEncoder pngencoder = new PngEncoder(
                                    ChatCanvas
                                        .getPhoto(thread.owner),
                                    true, 0, 5);
                                thread.owner.avatarBytes = pngencoder
                                    .encode();
                            }
                            {
                                // The instance initializer captures the enclosing ActionThread so
                                // that run can reach its owner.
                                thread = ActionThread.this;
                            }
                        };
                        encodeThread.start();
                    } catch (Exception exception4) {
                        // A failure clears any bytes and sets the retry text. If the failure comes
                        // before the encode thread starts, that thread is never started.
                        owner.avatarBytes = null;
                        ChatCanvas.setErrorText(owner,
                            "Error while taking the picture. Please try again");
                        exception4.printStackTrace();
                    }
                }
                owner.repaint();
                return;

            case 36: // '$'
                if (ChatCanvas.getSession(owner).connected) {
                    // Type 6 sends name;true;1, and other types send name;false; followed by the
                    // option plus 2, so option 0 gives name;false;2. Only the second form calls
                    // enterRoom. The access value goes as a separate argument.
                    if (ChatCanvas.getNewRoomType(owner) == 6) {
                        ChatCanvas
                            .getSession(owner)
                            .createRoom(
                                (new StringBuffer())
                                    .append(
                                        ChatCanvas
                                            .getNewRoomName(owner))
                                    .append(";true;")
                                    .append(1)
                                    .toString(),
                                ChatCanvas.getNewRoomAccess(owner));
                    } else {
                        ChatCanvas
                            .getSession(owner)
                            .createRoom(
                                (new StringBuffer())
                                    .append(
                                        ChatCanvas
                                            .getNewRoomName(owner))
                                    .append(";false;")
                                    .append(
                                        ChatCanvas
                                            .getNewRoomOption(owner) + 2)
                                    .toString(),
                                ChatCanvas.getNewRoomAccess(owner));
                        owner.enterRoom();
                    }
                }
                // The resets below run after a one-second pause whether or not a request went out.
                sleep(1000L);
                ChatCanvas.setUserMenuOpen(owner, false);
                ChatCanvas.setUserMenuChoice(owner, -1);
                ChatCanvas.setPrivateChatInRoom(owner, false);
                ChatCanvas.setAvatarHit(owner, false);
                ChatCanvas
                    .setChatRows(
                        owner,
                        (320
                            - 2
                            * ChatCanvas
                                .loadImage(
                                    owner,
                                    "top_bar")
                                .getHeight() - ChatCanvas
                            .loadImage(
                                owner,
                                "bottom_bar")
                            .getHeight())
                            / ChatCanvas
                                .loadImage(
                                    owner,
                                    "top_bar")
                                .getHeight());
                ChatCanvas.setChatLines(owner, new Vector());
                // The hand pointer restarts at 120,160, half of 240 by 320, and the mover starts
                // if none is running.
                ChatCanvas.setPosX(owner, 120);
                ChatCanvas.setPosY(owner, 160);
                if (!ChatCanvas.isMoverRunning(owner)) {
                    (new ActionThread(owner, 26)).start();
                }
                ChatCanvas.setNewRoomName(owner, (String) null);
                return;

            case 37: // '%'
                try {
                    // Upload needs the PNG bytes from opcode 35's encode thread. With none, only
                    // image null is logged.
                    if (owner.avatarBytes != null) {
                        ChatCanvas.setUploaded(owner, ChatCanvas.getSession(owner)
                            .uploadFile(
                                "my_file.png",
                                owner.avatarBytes));
                        // On success the viewfinder is turned off and the bytes dropped. On a
                        // false result they are kept, so a later opcode 37 can send them again.
                        if (ChatCanvas.isUploaded(owner)) {
                            ChatCanvas.setViewfinderOn(owner, false);
                            owner.avatarBytes = null;
                            System.gc();
                        }
                        owner.repaint();
                    } else {
                        System.out.println("image null");
                    }
                } catch (IOException ioexception1) {
                    // Both failure handlers drop the bytes, so after an error a new photo must be
                    // taken before another upload has anything to send.
                    ioexception1.printStackTrace();
                    owner
                        .showMessage((new StringBuffer())
                            .append(ioexception1)
                            .append(
                                " Error while uploading: ")
                            .append(
                                ioexception1.getMessage())
                            .toString());
                    owner.avatarBytes = null;
                    System.gc();
                } catch (Exception exception5) {
                    exception5.printStackTrace();
                    owner
                        .showMessage((new StringBuffer())
                            .append(exception5)
                            .append(
                                " Fatal error while uploading: ")
                            .append(
                                exception5.getMessage())
                            .toString());
                    owner.avatarBytes = null;
                    System.gc();
                }
                return;

            case 39: // '\''
                // Connects if needed and sends flag true on a fresh connection, then waits half a
                // second before checking the link either way.
                if (!ChatCanvas.getSession(owner).connected) {
                    ChatCanvas.getSession(owner).connect();
                    if (ChatCanvas.getSession(owner).connected) {
                        ChatCanvas.getSession(owner).sendFlag("true");
                    }
                }
                sleep(500L);
                if (ChatCanvas.getSession(owner).connected) {
                    Enumeration enumeration = ChatCanvas
                        .getShownList(owner)
                        .elements();
                    // The array is sized from the list before enumerating, and names go in list
                    // order. Every element must be a ListEntry, or ClassCastException reaches
                    // the outer catch.
                    String as[] = new String[ChatCanvas
                        .getShownList(owner).size()];
                    // An empty list gives an empty array, and sendUsers is still called with it.
                    int j3 = 0;
                    while (enumeration.hasMoreElements()) {
                        as[j3] = ((ListEntry) enumeration.nextElement()).name;
                        j3++;
                    }
                    ChatCanvas.getSession(owner).sendUsers(as);
                }
                return;

            case 32: // ' '
                do {
                    // Blinks every 500 ms while the password prompt, the room creation or the
                    // user menu is open. It ends once all three are closed.
                    if (!ChatCanvas.isPasswordOpen(owner)
                        && !ChatCanvas.isCreatingRoom(owner)
                        && !ChatCanvas.isUserMenuOpen(owner)) {
                        break;
                    }
                    ChatCanvas.cursorVisible = !ChatCanvas.cursorVisible;
                    owner.repaint();
                    sleep(500L);
                } while (true);
                return;

            case 40: // '('
                if (ChatCanvas.isSearchAsked(owner)) {
                    try {
                        if (!ChatCanvas.getSession(owner).connected) {
                            ChatCanvas.getSession(owner).connect();
                            if (ChatCanvas.getSession(owner).connected) {
                                ChatCanvas.getSession(owner).sendFlag("true");
                            }
                            sleep(1000L);
                        }
                        String s2;
                        // Gender 0 maps to "M", 1 to "F", and any other value to "U".
                        if (ChatCanvas.getSearchGender(owner) == 0) {
                            s2 = "M";
                        } else if (ChatCanvas.getSearchGender(owner) == 1) {
                            s2 = "F";
                        } else {
                            s2 = "U";
                        }
                        String s3;
                        // An empty name is sent as null, and age and text are appended as they
                        // stand.
                        if ("".equals(
                            ChatCanvas
                                .getSearchQuery(owner).name)) {
                            s3 = "null";
                        } else {
                            s3 = ChatCanvas
                                .getSearchQuery(owner).name;
                        }
                        if (ChatCanvas.getSession(owner).connected) {
                            // Sends name;gender;age;text. For example, an empty name, gender 1,
                            // age 25 and text x give null;F;25;x.
                            ChatCanvas
                                .getSession(owner)
                                .searchUsers(
                                    (new StringBuffer())
                                        .append(s3)
                                        .append(";")
                                        .append(s2)
                                        .append(";")
                                        .append(
                                            ChatCanvas
                                                .getSearchQuery(owner).age)
                                        .append(";")
                                        .append(
                                            ChatCanvas
                                                .getSearchQuery(owner).text)
                                        .toString());
                        }
                    } catch (IOException ioexception2) {
                        // Only IOException is caught here. An interrupted sleep goes to the outer
                        // handler, which returns without setting back-pressed.
                        ioexception2.printStackTrace();
                        owner
                            .showMessage((new StringBuffer())
                                .append(
                                    "Can't search users. Connection error: ")
                                .append(ioexception2.getMessage())
                                .toString());
                    }
                }
                // Runs even when no search is asked or it failed. Setting it ends an opcode 7
                // blink loop, which resets the flag on exit.
                ChatCanvas.backPressed = true;
                owner.repaint();
                return;

            case 41: // ')'
                if (ChatCanvas.getSession(owner).connected) {
                    // The buddy map uses the user as both key and value. The pending flag and the
                    // list update below run even when not connected.
                    ChatCanvas.getBuddies(owner).put(
                        ChatCanvas.getSelectedUser(owner),
                        ChatCanvas.getSelectedUser(owner));
                    ChatCanvas.getSession(owner).setBuddy(
                        ChatCanvas.getSelectedUser(owner), true);
                }
                ChatCanvas.setBuddyActionPending(owner, false);
                // The pending flag, the list refresh and the one-second pause run on both paths.
                // This add case repaints afterwards, while the remove case below does not.
                owner.updateBuddyList();
                sleep(1000L);
                owner.repaint();
                return;

            case 42: // '*'
                if (ChatCanvas.getSession(owner).connected) {
                    // Removal tells the session first and then drops the user from the buddy map.
                    ChatCanvas.getSession(owner).setBuddy(
                        ChatCanvas.getSelectedUser(owner), false);
                    ChatCanvas.getBuddies(owner).remove(
                        ChatCanvas.getSelectedUser(owner));
                }
                ChatCanvas.setBuddyActionPending(owner, false);
                owner.updateBuddyList();
                sleep(1000L);
                return;

            case 52: // '4'
                try {
                    System.out.println("view image");
                    // Fetches the image for the own user's userId. A failure shows
                    // error text with the start time stamped.
                    ChatCanvas.setPhoto(owner,
                        ChatCanvas.getSession(owner).downloadImage(
                            ChatCanvas.getOwnUser().userId));
                } catch (Exception exception6) {
                    ChatCanvas.setErrorText(owner,
                        "Can't view your image. Please try again");
                    ChatCanvas.setStartTime(owner,
                        System.currentTimeMillis());
                    exception6.printStackTrace();
                }
                owner.repaint();
                return;

            case 53: // '5'
                try {
                    System.out.println("view image");
                    // Deletes the own user's image through the session. The local photo is cleared
                    // only if no exception occurred.
                    ChatCanvas.getSession(owner).deleteImage(
                        ChatCanvas.getOwnUser().userId);
                    ChatCanvas.setPhoto(owner, null);
                } catch (Exception exception7) {
                    ChatCanvas.setErrorText(owner,
                        "Error while deleting image. Please try again");
                    ChatCanvas.setStartTime(owner,
                        System.currentTimeMillis());
                    exception7.printStackTrace();
                }
                owner.repaint();
                return;
            }
        } catch (InterruptedException interruptedexception) {
            // releaseKey runs only for interruptions. Only opcode 26 writes lastAction, and its
            // own catch handles its failures, so here lastAction usually holds its empty initial
            // value.
            ChatCanvas.releaseKey(owner);
            interruptedexception.printStackTrace();
            // The message is the fixed prefix, lastAction and the exception message. For example,
            // with an empty lastAction it reads error while thread:  because of, followed by the
            // message.
            owner
                .showMessage((new StringBuffer())
                    .append("error while thread: ")
                    .append(lastAction)
                    .append(" because of ")
                    .append(interruptedexception.getMessage())
                    .toString());
        } catch (Exception exception) {
            // Other exceptions from any case without its own handler end here, with the exception
            // text first. Examples are an IOException from connect and a ClassCastException from
            // the user list.
            exception.printStackTrace();
            owner
                .showMessage((new StringBuffer())
                    .append(exception)
                    .append(" error while thread: ")
                    .append(lastAction)
                    .append(" because of ")
                    .append(exception.getMessage())
                    .toString());
        }
        // Every case ends in its own return, so this line runs only after one of the two catch
        // blocks above. A failed mover clears its mover-running flag, so a later opcode 26 starts
        // a fresh arrow-move loop; another operation's failure leaves a running loop's marker.
        if (opcode == 26) {
            ChatCanvas.setMoverRunning(owner, false);
        }
        return;
    }

    /**
     * Set once in the constructor, and every case reaches shared state through it.
     */
    private final ChatCanvas owner;
    /**
     * Read by the switch in run and again after the handlers to decide whether to clear the mover
     * flag.
     */
    public int opcode;
    /**
     * Only opcode 26 writes it, with Arrow move and possibly image null. Both outer handlers print
     * it.
     */
    public String lastAction;
}
