package unnamed;

/**
 * A timed size change, e.g. a chat bubble that grows from nothing to its full size. Figure.setModel
 * starts it and Figure.update reads it until it is finished.
 */
public final class Transition {

    private final int fromWidth, fromHeight, toWidth, toHeight;
    private final long duration;
    private long startTime;

    public Transition(int fromWidth, int fromHeight, int toWidth, int toHeight, long duration) {
        this.fromWidth = fromWidth;
        this.fromHeight = fromHeight;
        this.toWidth = toWidth;
        this.toHeight = toHeight;
        this.duration = duration;
    }

    public final void start() {
        startTime = System.currentTimeMillis();
    }

    public final boolean isFinished() {
        return System.currentTimeMillis() - startTime >= duration;
    }

    /**
     * Width and height at this moment, moving linearly from the start size to the end size.
     */
    public final int[] getSize() {
        long elapsed = Math.min(duration, System.currentTimeMillis() - startTime);
        int w = fromWidth + (int) ((toWidth - fromWidth) * elapsed / Math.max(1L, duration));
        int h = fromHeight + (int) ((toHeight - fromHeight) * elapsed / Math.max(1L, duration));
        return new int[] { w, h };
    }
}
