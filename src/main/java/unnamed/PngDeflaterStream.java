package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a zlib stream (RFC 1950) for the PNG IDAT chunk: the 2-byte header, the DEFLATE data made
 * by a PngDeflater, and the big-endian Adler32 of the uncompressed bytes.
 */
public final class PngDeflaterStream extends OutputStream {

    private final OutputStream out;
    private final PngDeflater deflater;
    private final Adler32 adler = new Adler32();
    private boolean started;
    private boolean closed;

    public PngDeflaterStream(OutputStream out, PngDeflater deflater) {
        this.out = out;
        this.deflater = deflater;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        writeHeader();
        adler.update(b, off, len);
        deflater.deflate(b, off, len, out);
    }

    /** Writes the rest of the data and the trailer, then closes the underlying stream. */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        writeHeader();
        deflater.end(out);
        int sum = (int) adler.getValue();
        out.write(sum >>> 24);
        out.write(sum >>> 16);
        out.write(sum >>> 8);
        out.write(sum);
        closed = true;
        out.close();
    }

    /**
     * CMF 0x78: method 8 (deflate) with a 32 KiB window. FLG: FLEVEL as zlib sets it (0 for levels
     * 0-1, 1 for 2-5, 2 for 6, 3 for 7-9) and FCHECK making CMF * 256 + FLG a multiple of 31.
     */
    private void writeHeader() throws IOException {
        if (started) {
            return;
        }
        started = true;
        int level = deflater.level;
        int flevel = level < 2 ? 0 : level < 6 ? 1 : level == 6 ? 2 : 3;
        int header = 0x7800 | flevel << 6;
        header += 31 - header % 31;
        out.write(header >> 8);
        out.write(header & 255);
    }
}
