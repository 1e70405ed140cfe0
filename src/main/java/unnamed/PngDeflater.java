package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The DEFLATE compressor behind PngDeflaterStream (CLDC has no java.util.zip). It buffers the input
 * in a 64 KiB window and emits the compressed bytes to the stream's sink. Level 0 writes stored
 * blocks of at most 65535 bytes. Levels 1..9 write one fixed-Huffman block of LZ77 matches found
 * through a hash chain over the last 32 KiB; level n follows at most 2^(n+1) chain links per
 * position (4 at level 1, 1024 at level 9), so a higher level searches further back.
 */
public final class PngDeflater {

    private static final int WSIZE = 32768;
    private static final int WMASK = WSIZE - 1;
    private static final int HMASK = (1 << 15) - 1;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    private static final int MAX_STORED = 65535;

    /** Base value and extra bits of the length codes 257..285 and of the distance codes 0..29. */
    private static final int[] LBASE = new int[29];
    private static final int[] LEXTRA = new int[29];
    private static final int[] DBASE = new int[30];
    private static final int[] DEXTRA = new int[30];

    static {
        int base = 3;
        for (int i = 0; i < 28; i++) {
            LEXTRA[i] = i < 8 ? 0 : (i >> 2) - 1;
            LBASE[i] = base;
            base += 1 << LEXTRA[i];
        }
        // 258 has its own code (285) without extra bits.
        LBASE[28] = MAX_MATCH;
        base = 1;
        for (int i = 0; i < 30; i++) {
            DEXTRA[i] = i < 4 ? 0 : (i >> 1) - 1;
            DBASE[i] = base;
            base += 1 << DEXTRA[i];
        }
    }

    /** 0..9, read by PngDeflaterStream for the FLEVEL bits of the zlib header. */
    final int level;
    private final int maxChain;
    private byte[] window = new byte[2 * WSIZE];
    private int capacity;
    /** Bytes held in window, and the first one not yet compressed. */
    private int fill;
    private int pos;
    /** Newest window position per 3-byte hash, and the previous one with its hash; -1 = none. */
    private int[] head;
    private int[] prev;
    private int bitBuffer;
    private int bitCount;
    private byte[] pending = new byte[4096];
    private int pendingCount;
    private OutputStream sink;

    public PngDeflater(int level) {
        this.level = Math.max(0, Math.min(9, level));
        maxChain = 1 << (this.level + 1);
        capacity = this.level == 0 ? MAX_STORED : window.length;
        if (this.level > 0) {
            head = new int[HMASK + 1];
            prev = new int[WSIZE];
            for (int i = 0; i < head.length; i++) {
                head[i] = -1;
            }
            for (int i = 0; i < WSIZE; i++) {
                prev[i] = -1;
            }
            // The whole stream is one final block (BFINAL = 1) with fixed codes (BTYPE = 01).
            bitBuffer = 3;
            bitCount = 3;
        }
    }

    /** Releases the buffers; called by PngEncoder once the stream is closed. */
    public void finish() {
        window = null;
        head = null;
        prev = null;
        pending = null;
    }

    /** Takes len bytes of input; compressed bytes that are ready go to out. */
    void deflate(byte[] b, int off, int len, OutputStream out) throws IOException {
        sink = out;
        while (len > 0) {
            if (fill == capacity) {
                if (level == 0) {
                    store(false);
                } else {
                    slide();
                }
            }
            int n = Math.min(len, capacity - fill);
            System.arraycopy(b, off, window, fill, n);
            fill += n;
            off += n;
            len -= n;
            if (level > 0) {
                compress(false);
            }
        }
        drain();
    }

    /** Compresses the rest and ends the last block on a byte boundary. */
    void end(OutputStream out) throws IOException {
        sink = out;
        if (level == 0) {
            store(true);
        } else {
            compress(true);
            putSymbol(256);
            if (bitCount > 0) {
                putBits(0, 8 - bitCount);
            }
        }
        drain();
    }

    private void store(boolean last) throws IOException {
        putByte(last ? 1 : 0);
        putByte(fill);
        putByte(fill >> 8);
        putByte(~fill);
        putByte(~fill >> 8);
        drain();
        sink.write(window, 0, fill);
        fill = 0;
    }

    /** Drops the older half of the full window; pos is then still at least WSIZE. */
    private void slide() {
        System.arraycopy(window, WSIZE, window, 0, WSIZE);
        fill -= WSIZE;
        pos -= WSIZE;
        for (int i = 0; i < head.length; i++) {
            head[i] = head[i] >= WSIZE ? head[i] - WSIZE : -1;
        }
        for (int i = 0; i < WSIZE; i++) {
            prev[i] = prev[i] >= WSIZE ? prev[i] - WSIZE : -1;
        }
    }

    /** Greedy LZ77; unless last, keeps MAX_MATCH bytes of lookahead for the next input. */
    private void compress(boolean last) throws IOException {
        int limit = last ? fill : fill - MAX_MATCH;
        while (pos < limit) {
            int best = 0;
            int distance = 0;
            if (pos + MIN_MATCH <= fill) {
                int maxLen = Math.min(MAX_MATCH, fill - pos);
                int candidate = head[hash(pos)];
                for (int chain = maxChain; candidate >= 0 && pos - candidate < WSIZE && chain > 0;
                        chain--) {
                    // Only a candidate that agrees on the byte just past the best can beat it.
                    if (window[candidate + best] == window[pos + best]) {
                        int n = 0;
                        while (n < maxLen && window[candidate + n] == window[pos + n]) {
                            n++;
                        }
                        if (n > best) {
                            best = n;
                            distance = pos - candidate;
                            if (n == maxLen) {
                                break;
                            }
                        }
                    }
                    int next = prev[candidate & WMASK];
                    if (next >= candidate) {
                        break;
                    }
                    candidate = next;
                }
            }
            if (best >= MIN_MATCH) {
                putLength(best);
                putDistance(distance);
            } else {
                best = 1;
                putSymbol(window[pos] & 255);
            }
            for (int end = pos + best; pos < end; pos++) {
                if (pos + MIN_MATCH <= fill) {
                    int h = hash(pos);
                    prev[pos & WMASK] = head[h];
                    head[h] = pos;
                }
            }
        }
    }

    private int hash(int p) {
        return ((window[p] & 255) << 10 ^ (window[p + 1] & 255) << 5 ^ (window[p + 2] & 255))
                & HMASK;
    }

    private void putLength(int len) throws IOException {
        int i = 28;
        while (LBASE[i] > len) {
            i--;
        }
        putSymbol(257 + i);
        putBits(len - LBASE[i], LEXTRA[i]);
    }

    private void putDistance(int distance) throws IOException {
        int i = 29;
        while (DBASE[i] > distance) {
            i--;
        }
        putCode(i, 5);
        putBits(distance - DBASE[i], DEXTRA[i]);
    }

    /** Fixed Huffman code of a literal/length symbol 0..287 (RFC 1951, 3.2.6). */
    private void putSymbol(int symbol) throws IOException {
        if (symbol < 144) {
            putCode(0x30 + symbol, 8);
        } else if (symbol < 256) {
            putCode(0x190 + symbol - 144, 9);
        } else if (symbol < 280) {
            putCode(symbol - 256, 7);
        } else {
            putCode(0xC0 + symbol - 280, 8);
        }
    }

    /** Huffman codes are packed starting from their most significant bit. */
    private void putCode(int code, int length) throws IOException {
        int reversed = 0;
        for (int i = 0; i < length; i++) {
            reversed = (reversed << 1) | (code & 1);
            code >>= 1;
        }
        putBits(reversed, length);
    }

    /** Other values are packed starting from their least significant bit. */
    private void putBits(int value, int count) throws IOException {
        bitBuffer |= value << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            putByte(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void putByte(int b) throws IOException {
        if (pendingCount == pending.length) {
            drain();
        }
        pending[pendingCount++] = (byte) b;
    }

    private void drain() throws IOException {
        sink.write(pending, 0, pendingCount);
        pendingCount = 0;
    }
}
