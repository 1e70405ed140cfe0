/*
 * Encodes a MIDP Image into PNG bytes in memory. encode lays out the signature, an IHDR chunk, a
 * single IDAT chunk and an IEND chunk, each chunk closed by a Crc32 over its type and data. Pixels
 * are read with getRGB in bands of rows, written as RGB or RGBA bytes behind a per-row filter-type
 * byte, optionally Sub or Up filtered, and streamed through PngDeflaterStream into a buffer that
 * becomes the IDAT data. position is the write cursor, length the bytes used, and output grows as
 * writes need.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngEncoder {

    public static final byte[] IHDR = {73, 72, 68, 82};
    public static final byte[] IDAT = {73, 68, 65, 84};
    public static final byte[] IEND = {73, 69, 78, 68};
    public byte[] output;
    public byte[] priorRow;
    public byte[] history;
    public Image image;
    public int width;
    public int height;
    public int position;
    public int length;
    public Crc32 crc = new Crc32();
    public long crcValue;
    public boolean withAlpha;
    public int filterType;
    public int bytesPerPixel;
    public int compressionLevel;

    public PngEncoder() {
        // With no image, encode returns null.
        this(null, false, 0, 0);
    }

    public PngEncoder(Image image, boolean withAlpha, int filterType, int compressionLevel) {
        this.image = image;
        this.withAlpha = withAlpha;
        setFilterType(filterType);
        // A level outside 0 to 9 leaves compressionLevel at 0.
        if ((compressionLevel >= 0) && (compressionLevel <= 9)) {
            this.compressionLevel = compressionLevel;
        }
    }

    private byte[] buildPng() {
        // The eight identifying bytes every PNG file begins with.
        byte[] pngIdBytes = {-119, 80, 78, 71, 13, 10, 26, 10};
        if (image == null) {
            return null;
        }
        width = image.getWidth();
        height = image.getHeight();
        // First-guess buffer size, e.g. 10x10 gives 11*10*3+200 = 530 bytes; write grows it as
        // needed and the result is trimmed to length.
        output = new byte[(width + 1) * height * 3 + 200];
        length = 0;
        position = write(pngIdBytes, 0);
        writeHeader();
        if (writeImageData()) {
            writeEnd();
            output = copyBuffer(output, length);
        } else {
            output = null;
        }
        return output;
    }

    public final byte[] encode() {
        return buildPng();
    }

    /**
     * Any value up to 2 is kept and larger ones fall back to 0; writeImageData treats 1 as Sub and
     * 2 as Up.
     */
    private void setFilterType(int type) {
        filterType = 0;

        if (type <= 2) {
            filterType = type;
        }
    }

    private static byte[] copyBuffer(byte[] buf, int newLength) {
        byte[] buffer = new byte[newLength];
        System.arraycopy(buf, 0, buffer, 0, Math.min(buf.length, newLength));
        return buffer;
    }

    /**
     * Copies all of bytes at position, raising length to the furthest byte written and growing
     * output by max(1000, bytes.length) when it falls short; returns the position just past the
     * copy.
     */
    private int write(byte[] bytes, int position) {
        length = Math.max(length, position + bytes.length);
        if (bytes.length + position > output.length) {
            output = copyBuffer(output, output.length + Math.max(1000, bytes.length));
        }

        System.arraycopy(bytes, 0, output, position, bytes.length);
        return position + bytes.length;
    }

    /**
     * Same as the other write but copies only the first length bytes of the array.
     */
    private int write(byte[] bytes, int length, int pos) {
        this.length = Math.max(this.length, pos + length);

        if (pos + length > output.length) {
            output = copyBuffer(output, output.length + Math.max(1000, length));
        }

        System.arraycopy(bytes, 0, output, pos, length);
        return pos + length;
    }

    /**
     * Big-endian, as PNG stores integers: 13 becomes 0, 0, 0, 13.
     */
    private int writeInt(int value, int position) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >> 24 & 255);
        bytes[1] = (byte) (value >> 16 & 255);
        bytes[2] = (byte) (value >> 8 & 255);
        bytes[3] = (byte) (value & 255);
        return write(bytes, position);
    }

    private int writeByte(int b, int position) {
        byte[] bytes = new byte[1];
        bytes[0] = (byte) b;
        return write(bytes, position);
    }

    /**
     * IHDR data is 13 bytes: width and height at 4 each plus five single bytes (bit depth 8,
     * colour type, then three zeros for compression, filter and interlace). startPos is taken
     * after the length field because the CRC covers type and data only.
     */
    private void writeHeader() {
        position = writeInt(13, position);
        int startPos = position;

        position = write(IHDR, position);
        width = image.getWidth();
        height = image.getHeight();
        position = writeInt(width, position);
        position = writeInt(height, position);
        position = writeByte(8, position);

        // Colour type 6 is truecolour with alpha, 2 truecolour without.
        int colorTypeIndex = withAlpha ? 6 : 2;

        position = writeByte(colorTypeIndex, position);
        position = writeByte(0, position);
        position = writeByte(0, position);
        position = writeByte(0, position);
        crc.reset();
        crc.update(output, startPos, position - startPos);
        crcValue = crc.getValue();
        position = writeInt((int) crcValue, position);
    }

    /**
     * IEND has zero data, so its CRC covers only the four type bytes.
     */
    private void writeEnd() {
        position = writeInt(0, position);
        position = write(IEND, position);
        crc.reset();
        crc.update(IEND);
        crcValue = crc.getValue();
        position = writeInt((int) crcValue, position);
    }

    /**
     * Sub subtracts the byte bytesPerPixel earlier in the same row, but those bytes are already
     * overwritten with filtered values, so originals are kept in a 15-slot ring of history.
     * priorPos trails amount by bytesPerPixel modulo 15, e.g. with 3 bytes per pixel the byte at
     * row offset 3 is saved in slot 3 and reduced by slot 0. The first pixel stays raw because its
     * left neighbour counts as 0.
     */
    private void applySubFilter(byte[] pixels, int position, int length) {
        int fixedLength = length * bytesPerPixel;
        int amount = bytesPerPixel;
        int priorPos = 0;

        // Seed the ring buffer with the unfiltered first pixel of the row
        for (int k = 0; k < bytesPerPixel; k++) {
            history[k] = pixels[position + k];
        }

        for (int i = position + amount; i < position + fixedLength; i++) {
            history[amount] = pixels[i];
            pixels[i] = (byte) ((pixels[i] - history[priorPos]) % 256);
            amount = (amount + 1) % 15;
            priorPos = (priorPos + 1) % 15;
        }
    }

    /**
     * Up subtracts the same byte of the previous row, saved unfiltered in priorRow, then stores
     * this row's original for the next row. priorRow starts as zeros, so the first row stays raw.
     */
    private void applyUpFilter(byte[] pixels, int position, int length) {
        int fixedLength = length * bytesPerPixel;

        for (int i = 0; i < fixedLength; i++) {
            byte savedVal = pixels[position + i];

            pixels[position + i] = (byte) ((pixels[position + i] - priorRow[i]) % 256);
            priorRow[i] = savedVal;
        }
    }

    /**
     * Bands are sized so width*rows*(bytesPerPixel+1) stays within 32767, which also bounds the
     * byte array: width 100 with RGB gives 32767/400 = 81 rows. At least one row is taken even
     * when a single row exceeds that.
     */
    private boolean writeImageData() {
        int rowsLeft = height;
        int startRow = 0;
        bytesPerPixel = withAlpha ? 4 : 3;
        PngDeflater deflater = new PngDeflater(compressionLevel);
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        PngDeflaterStream compOS = new PngDeflaterStream(os, deflater);

        try {
            if (filterType == 2) {
                // Allocated once before the bands so the Up filter continues across band
                // boundaries.
                priorRow = new byte[width * bytesPerPixel];
            }
            while (rowsLeft > 0) {
                int rows = Math.min(32767 / (width * (bytesPerPixel + 1)), rowsLeft);
                rows = Math.max(rows, 1);
                int[] pixels = new int[width * rows];
                image.getRGB(pixels, 0, width, 0, startRow, width, rows);
                byte[] result = new byte[width * rows * bytesPerPixel + rows];
                int pos = 0;
                // priorPos marks the current row's first pixel byte, just past its filter-type
                // byte.
                int priorPos = 1;
                if (filterType == 1) {
                    history = new byte[16];
                }
                for (int i = 0; i < width * rows; i++) {
                    if ((i % width == 0)) {
                        // Each row in PNG image data begins with its filter-type byte.
                        result[pos++] = (byte) filterType;
                        priorPos = pos;
                    }
                    // getRGB yields ARGB ints; bytes go out as R, G, B, then A, the order PNG
                    // expects.
                    result[pos++] = (byte) (pixels[i] >> 16 & 255);
                    result[pos++] = (byte) (pixels[i] >> 8 & 255);
                    result[pos++] = (byte) (pixels[i] & 255);
                    if (withAlpha) {
                        result[pos++] = (byte) (pixels[i] >> 24 & 255);
                    }
                    // Filtering waits until the row's last pixel is written, then runs over width
                    // pixels from priorPos.
                    if (((i % width == width - 1)) && (filterType != 0)) {
                        if (filterType == 1) {
                            applySubFilter(result, priorPos, width);
                        }
                        if (filterType == 2) {
                            applyUpFilter(result, priorPos, width);
                        }
                    }
                }

                compOS.write(result, 0, pos);
                rowsLeft -= rows;
                startRow += rows;
            }
            compOS.close();
            byte[] bytes = os.toByteArray();
            int len = bytes.length;

            // All compressed data forms one IDAT chunk: length, type, data, then a CRC over type
            // and data.
            crc.reset();
            position = writeInt(len, position);
            position = write(IDAT, position);
            crc.update(IDAT);

            position = write(bytes, len, position);
            crc.update(bytes, 0, len);
            crcValue = crc.getValue();
            position = writeInt((int) crcValue, position);
            deflater.finish();
            return true;
        } catch (IOException e) {
            // On failure false is returned and buildPng yields null instead of a partial PNG.
            System.err.println(e.toString());
        }

        return false;
    }
}
