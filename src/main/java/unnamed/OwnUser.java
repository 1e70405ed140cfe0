package unnamed;

/**
 * The own user: the profile that is signed on with, the avatar look, and the avatar in a room:
 * target is where it walks to and x/y where it stands, in pixels of the room.
 * state and frame are the Figure stage and frame that restart hands on to the figure.
 */
public final class OwnUser {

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

    public Point target = new Point();
    public int x, y;
    public int state, frame;
    /** Where the loading animation of opcode 48 is drawn, relative to the profile panel. */
    public int left = 10, top = 24, width = 23, height = 51;

    public final Figure figure = new Figure();

    /**
     * Hands the state, frame and look on to the figure and starts (or stops) its animation clock.
     */
    public final void restart(boolean running) {
        figure.useAltTable = male;
        figure.variant = look[1] - 1;
        figure.layout = look[2] - 1;
        figure.orientation = look[3] - 1;
        figure.stage = state;
        figure.frame = frame;
        figure.setRunning(running);
    }

    /**
     * One step: the avatar walks up to 3 pixels on each axis towards the target and the figure
     * advances its frame. Returns false once the animation has ended.
     */
    public final boolean step() {
        x += Math.max(-3, Math.min(3, target.x - x));
        y += Math.max(-3, Math.min(3, target.y - y));
        boolean running = figure.update();
        state = figure.stage;
        frame = figure.frame;
        return running;
    }
}
