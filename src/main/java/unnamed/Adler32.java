/*
 * Running Adler-32 checksum: update folds bytes into two sums kept modulo 65521 and packed in one
 * int, getValue returns them unsigned, and reset restores the start value 1.
 */
package unnamed;

/**
 * Computes Adler32 checksum.
 */
public final class Adler32 {

    private int checksum;

    public Adler32() {
        reset();
    }

    public final void reset() {
        checksum = 1;
    }

    public final void update(byte[] buf, int offset, int len) {
        int s1 = checksum & 0xffff;
        int s2 = checksum >>> 16;

        while (len > 0) {
            // The modulo runs after at most 3800 bytes: with every byte 0xff, s2 reaches about
            // 2.09 billion before reduction, still under the int limit.
            int n = 3800;

            if (n > len) {
                n = len;
            }

            len -= n;

            while (--n >= 0) {
                s1 = s1 + (buf[offset++] & 0xff);
                s2 = s2 + s1;
            }

            s1 %= 65521;
            s2 %= 65521;
        }

        checksum = (s2 << 16) | s1;
    }

    public final long getValue() {
        return (long) checksum & 0xffffffffL;
    }
}
