/*
 * Table-driven IEEE CRC-32: the 256-entry table is built once at class load, and update feeds
 * bytes through it one at a time, so successive update calls extend one checksum until reset.
 */
package unnamed;

/**
 * Computes IEEE CRC-32.
 */
public final class Crc32 {

    private int crc = 0;
    private static int[] crcTable = buildCrcTable();

    private static int[] buildCrcTable() {
        int[] buf = new int[256];

        for (int n = 0; n < 256; n++) {
            int c = n;

            for (int k = 8; --k >= 0; c = ((c & 1) != 0
                    ? 0xedb88320 ^ (c >>> 1)
                    : c >>> 1)) {
                ;
            }

            buf[n] = c;
        }

        return buf;
    }

    public final long getValue() {
        return (long) crc & 0xffffffffL;
    }

    public final void reset() {
        crc = 0;
    }

    public final void update(byte[] buf, int off, int len) {
        // The complement on entry and exit is the standard pre- and post-inversion, which lets 0
        // serve as the start value.
        int c = ~crc;

        while (--len >= 0) {
            c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
        }

        crc = ~c;
    }

    public final void update(byte[] buf) {
        update(buf, 0, buf.length);
    }
}
