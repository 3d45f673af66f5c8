package teldetec.microedition.lcdui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Saves screenshots as PNG files, 8-bit RGB. CLDC has no java.util.zip, so the zlib stream, its
 * deflate blocks, Adler-32 and CRC-32 are written here.
 */
final class PngWriter {
    /** Save path and file name prefix. */
    static String prefix;
    /** Compression level: 0 writes stored blocks, 1 to 9 compress, searching further as it rises. */
    static int level;

    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
                                              67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4,
                                               5, 5, 5, 5, 0};
    private static final int[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385,
                                                513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385,
                                                24577};
    private static final int WINDOW = 32768;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int bitBuffer;
    private int bitCount;

    /**
     * Writes the image to a file named prefix + a number + ".png", the number being the time in ms,
     * raised past any file that exists; returns the file's URL.
     */
    static String save(Image image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] row = new int[width];
        // Each scanline starts with filter type 0 (None), then R, G, B per pixel.
        byte[] raw = new byte[height * (width * 3 + 1)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (row[x] >> 16);
                raw[p++] = (byte) (row[x] >> 8);
                raw[p++] = (byte) row[x];
            }
        }
        PngWriter png = new PngWriter();
        png.out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = new byte[13];
        ScreenshotSettings.writeInt(width, header, 0);
        ScreenshotSettings.writeInt(height, header, 4);
        // Bit depth 8, colour type 2 (RGB); compression, filter and interlace methods stay 0.
        header[8] = 8;
        header[9] = 2;
        png.writeChunk("IHDR", header);
        png.writeChunk("IDAT", zlib(raw, level));
        png.writeChunk("IEND", new byte[0]);

        FileConnection file;
        String url;
        long n = System.currentTimeMillis();
        while (true) {
            url = new StringBuffer().append(prefix).append(n++).append(".png").toString();
            file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (!file.exists()) {
                break;
            }
            file.close();
        }
        file.create();
        OutputStream os = file.openOutputStream();
        try {
            os.write(png.out.toByteArray());
        } finally {
            os.close();
            file.close();
        }
        return url;
    }

    /** Length, type, data and the CRC-32 of type and data. */
    private void writeChunk(String type, byte[] data) throws IOException {
        byte[] chunk = new byte[data.length + 12];
        ScreenshotSettings.writeInt(data.length, chunk, 0);
        for (int i = 0; i < 4; i++) {
            chunk[4 + i] = (byte) type.charAt(i);
        }
        System.arraycopy(data, 0, chunk, 8, data.length);
        int crc = -1;
        for (int i = 4; i < data.length + 8; i++) {
            crc ^= chunk[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1;
            }
        }
        ScreenshotSettings.writeInt(~crc, chunk, data.length + 8);
        out.write(chunk);
    }

    /** zlib header, one deflate stream of data, then the Adler-32 of data. */
    private static byte[] zlib(byte[] data, int level) {
        PngWriter z = new PngWriter();
        // CMF 0x78: deflate with a 32 KB window; FLG 0x01 makes the pair a multiple of 31.
        z.out.write(0x78);
        z.out.write(0x01);
        if (level <= 0) {
            z.stored(data);
        } else {
            z.compressed(data, level);
        }
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < data.length; i++) {
            s1 = (s1 + (data[i] & 0xff)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        byte[] adler = new byte[4];
        ScreenshotSettings.writeInt(s2 << 16 | s1, adler, 0);
        z.out.write(adler, 0, 4);
        return z.out.toByteArray();
    }

    /** Stored blocks of at most 65535 bytes, each with its length and the length's complement. */
    private void stored(byte[] data) {
        int at = 0;
        do {
            int len = Math.min(65535, data.length - at);
            writeBits(at + len == data.length ? 1 : 0, 1);
            writeBits(0, 2);
            flushBits();
            out.write(len);
            out.write(len >> 8);
            out.write(~len);
            out.write(~len >> 8);
            out.write(data, at, len);
            at += len;
        } while (at < data.length);
    }

    /**
     * One block with the fixed Huffman codes. Earlier places with the same next three bytes are
     * chained by a hash; the search follows 2 to the power of level of them and takes the longest
     * match of at least three bytes within the window.
     */
    private void compressed(byte[] data, int level) {
        int[] head = new int[WINDOW];
        int[] prev = new int[WINDOW];
        writeBits(1, 1);
        writeBits(1, 2);
        int i = 0;
        while (i < data.length) {
            int bestLength = 0;
            int bestDistance = 0;
            if (i + 2 < data.length) {
                int max = Math.min(258, data.length - i);
                // head and prev hold a position plus 1, so 0 ends a chain.
                int candidate = head[hash(data, i)] - 1;
                for (int chain = 1 << level; candidate >= 0 && i - candidate <= WINDOW && chain > 0; chain--) {
                    int len = 0;
                    while (len < max && data[candidate + len] == data[i + len]) {
                        len++;
                    }
                    if (len > bestLength) {
                        bestLength = len;
                        bestDistance = i - candidate;
                        if (len == max) {
                            break;
                        }
                    }
                    candidate = prev[candidate % WINDOW] - 1;
                }
            }
            if (bestLength >= 3) {
                int code = 28;
                while (LENGTH_BASE[code] > bestLength) {
                    code--;
                }
                writeLiteral(257 + code);
                writeBits(bestLength - LENGTH_BASE[code], LENGTH_EXTRA[code]);
                code = 29;
                while (DISTANCE_BASE[code] > bestDistance) {
                    code--;
                }
                writeCode(code, 5);
                // Distance codes 4 and up carry code / 2 - 1 extra bits.
                writeBits(bestDistance - DISTANCE_BASE[code], code < 4 ? 0 : (code >> 1) - 1);
            } else {
                writeLiteral(data[i] & 0xff);
                bestLength = 1;
            }
            for (int end = i + bestLength; i < end; i++) {
                if (i + 2 < data.length) {
                    int h = hash(data, i);
                    prev[i % WINDOW] = head[h];
                    head[h] = i + 1;
                }
            }
        }
        writeLiteral(256);
        flushBits();
    }

    private static int hash(byte[] data, int i) {
        return ((data[i] & 0xff) << 10 ^ (data[i + 1] & 0xff) << 5 ^ data[i + 2] & 0xff) % WINDOW;
    }

    /** A literal byte, a length code or 256 (end of block) in the fixed literal/length code. */
    private void writeLiteral(int value) {
        if (value < 144) {
            writeCode(0x30 + value, 8);
        } else if (value < 256) {
            writeCode(0x190 + value - 144, 9);
        } else if (value < 280) {
            writeCode(value - 256, 7);
        } else {
            writeCode(0xc0 + value - 280, 8);
        }
    }

    /** Huffman codes go out from their highest bit, so the code is reversed into the bit stream. */
    private void writeCode(int code, int length) {
        int reversed = 0;
        for (int k = 0; k < length; k++) {
            reversed = reversed << 1 | (code >> k & 1);
        }
        writeBits(reversed, length);
    }

    /** Values go out from their lowest bit, filling each byte from its lowest bit. */
    private void writeBits(int value, int length) {
        bitBuffer |= value << bitCount;
        bitCount += length;
        while (bitCount >= 8) {
            out.write(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void flushBits() {
        if (bitCount > 0) {
            out.write(bitBuffer);
        }
        bitBuffer = 0;
        bitCount = 0;
    }
}
