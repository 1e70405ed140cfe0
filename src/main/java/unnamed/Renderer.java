package unnamed;

/**
 * The own user: the profile that is signed on with, the avatar look, and the avatar in a room:
 * pointer is where it walks to and pointerX/pointerY where it stands, in pixels of the room.
 * state and frame are the Buddy stage and frame that restart hands on to the figure.
 */
public final class Renderer {

    /**
     * A point in the room.
     */
    public static final class Point {
        public int x, y;
    }

    public int userId;
    public String nickname = "";
    public boolean male = true;
    public int age;
    public String status = "";
    public String motto = "";
    public String hobby = "";

    /** The look: body, hair, legs and t-shirt, each 1 to 3. */
    public int[] look = { 1, 1, 1, 1 };

    public Point pointer = new Point();
    public int pointerX, pointerY;
    public int state, frame;
    /** Where the loading animation of opcode 48 is drawn, relative to the profile panel. */
    public int left = 10, top = 24, width = 23, height = 51;

    public final Buddy buddy = new Buddy();

    /**
     * Hands the state, frame and look on to the figure and starts (or stops) its animation clock.
     */
    public final void restart(boolean running) {
        buddy.useAltTable = male;
        buddy.variant = look[1] - 1;
        buddy.layout = look[2] - 1;
        buddy.orientation = look[3] - 1;
        buddy.stage = state;
        buddy.frame = frame;
        buddy.setRunning(running);
    }

    /**
     * One step: the avatar walks up to 3 pixels on each axis towards the pointer and the figure
     * advances its frame. Returns false once the animation has ended.
     */
    public final boolean step() {
        pointerX += Math.max(-3, Math.min(3, pointer.x - pointerX));
        pointerY += Math.max(-3, Math.min(3, pointer.y - pointerY));
        boolean running = buddy.update();
        state = buddy.stage;
        frame = buddy.frame;
        return running;
    }
}
