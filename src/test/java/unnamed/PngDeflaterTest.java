/*
 * Checks that PngDeflater, written to through PngDeflaterStream in uneven write sizes, gives a
 * zlib stream that java.util.zip.Inflater decodes back to the exact input with no bytes left over.
 * The deflate helper builds the stream and inflate decodes and verifies it. The tests check
 * stored-block size arithmetic at level 0, round trips and compression ratios at levels 1, 5 and
 * 9, and random and empty input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class PngDeflaterTest {

    /** Deflates data in writes of the given sizes (cycled), as PngEncoder does per row batch. */
    private static byte[] deflate(byte[] data, int level, int[] chunks) throws Exception {
        PngDeflater deflater = new PngDeflater(level);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PngDeflaterStream stream = new PngDeflaterStream(bytes, deflater);
        // The write sizes cycle through chunks, and the last write is trimmed to what is left: for
        // 150000 bytes and {32767, 1, 40000, 65535}, the first four writes total 138303 and the
        // fifth is cut from 32767 to 11697.
        for (int off = 0, i = 0; off < data.length; i++) {
            int n = Math.min(chunks[i % chunks.length], data.length - off);
            stream.write(data, off, n);
            off += n;
        }
        stream.close();
        deflater.finish();
        return bytes.toByteArray();
    }

    /** zlib mode: Inflater also checks the header's FCHECK and the Adler32 trailer. */
    private static byte[] inflate(byte[] zlib, int size) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(zlib);
        // One byte more than expected is allowed, so surplus output makes the result longer and
        // fails the array comparison instead of being cut off unseen.
        byte[] out = new byte[size + 1];
        int n = 0;
        while (!inflater.finished() && n < out.length) {
            int got = inflater.inflate(out, n, out.length - n);
            // Zero bytes out while not finished means the inflater wants input the stream does not
            // have; asserting here stops an endless loop on a truncated stream.
            assertTrue("truncated stream", got > 0 || inflater.finished());
            n += got;
        }
        assertTrue(inflater.finished());
        assertEquals("trailing bytes", 0, inflater.getRemaining());
        inflater.end();
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    private static byte[] random(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Rows of a smooth picture with some noise, like PNG scanlines: compressible. */
    private static byte[] picture(int size) {
        byte[] data = new byte[size];
        Random random = new Random(7);
        for (int i = 0; i < size; i++) {
            // Each 640-byte row is a ramp of column / 5 plus the row index, plus 1 for about one
            // byte in sixteen: byte 645 is row 1, column 5, so 1 + 1, perhaps + 1.
            data[i] = (byte) ((i % 640) / 5 + (i / 640) + (random.nextInt(16) == 0 ? 1 : 0));
        }
        return data;
    }

    @Test
    public void storedBlocksRoundTripAcrossBlockBoundaries() throws Exception {
        byte[] data = random(150000, 1);
        byte[] zlib = deflate(data, 0, new int[] {32767, 1, 40000, 65535});
        assertArrayEquals(data, inflate(zlib, data.length));
        // Three stored blocks: 5 bytes each, plus header and trailer.
        assertEquals(data.length + 3 * 5 + 2 + 4, zlib.length);
    }

    @Test
    public void compressingLevelsRoundTripAndShrinkRepetitiveData() throws Exception {
        byte[] data = picture(200000);
        int level5 = 0;
        // Runs levels 1, 5 and 9 in that order, so level5 is set before level 9 is compared with
        // it.
        for (int level = 1; level <= 9; level += 4) {
            byte[] zlib = deflate(data, level, new int[] {32767, 7, 12345});
            assertArrayEquals("level " + level, data, inflate(zlib, data.length));
            assertTrue("level " + level + ": " + zlib.length, zlib.length < data.length / 3);
            if (level == 5) {
                level5 = zlib.length;
            } else if (level == 9) {
                assertTrue("level 9 not smaller than level 5", zlib.length <= level5);
            }
        }
    }

    @Test
    public void compressingLevelRoundTripsRandomAndEmptyInput() throws Exception {
        byte[] data = random(100000, 2);
        assertArrayEquals(data, inflate(deflate(data, 5, new int[] {9999}), data.length));
        // Only levels 0 and 9 are run on empty input.
        for (int level = 0; level <= 9; level += 9) {
            assertArrayEquals(new byte[0], inflate(deflate(new byte[0], level, new int[] {1}), 0));
        }
    }
}
