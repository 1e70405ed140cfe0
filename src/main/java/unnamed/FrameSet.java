/*
 * Holder pairing a name with a frames array and a flag; count is set once from frames.length and
 * not updated if data is reassigned.
 */
package unnamed;

public final class FrameSet {

    public int count;
    public String name;
    public int[][] data;
    public boolean flag;

    public FrameSet(String name, int[][] frames) {
        this.name = name;
        this.data = frames;
        this.count = frames.length;
    }

    public FrameSet(String name, boolean flag, int[][] frames) {
	this.name = name;
	this.data = frames;
	this.count = frames.length;
	this.flag = flag;
    }
}
