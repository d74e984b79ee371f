/*
 * Encodes a PendingImage as a baseline JFIF JPEG with 4:2:0 chroma subsampling and the Annex K
 * Huffman tables. encode writes the headers, fills codes and sizes while emitting the Huffman
 * tables, then streams the image 16 rows at a time, converting to YCbCr and sending four luma
 * blocks and one block each of Cb and Cr per 16x16 unit. encodeBlock, putValue and putBits produce
 * the entropy-coded bits, and every byte goes through put's 4096-byte buffer, which encode flushes
 * to the stream at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class JpegWriter
{
    // Annex K code length counts: luminance DC, AC, chrominance DC, AC
    private static final int[][] COUNTS =
    {
        {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 125},
        {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0},
        {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 119}
    };

    // Annex K values up to the 16-bit codes; the rest follow in ascending order
    private static final int[][] HEADS =
    {
        {},
        {
            1, 2, 3, 0, 4, 17, 5, 18, 33, 49, 65, 6, 19, 81, 97, 7, 34, 113, 20, 50,
            129, 145, 161, 8, 35, 66, 177, 193, 21, 82, 209, 240, 36, 51, 98, 114, 130
        },
        {},
        {
            0, 1, 2, 3, 17, 4, 5, 33, 49, 6, 18, 65, 81, 7, 97, 113, 19, 34, 50, 129,
            8, 20, 66, 145, 161, 177, 193, 9, 35, 51, 82, 240, 21, 98, 114, 209, 10, 22,
            36, 52, 225, 37, 241
        }
    };

    private final OutputStream out;
    private final byte[] buf = new byte[4096];
    /**
     * pos is the fill level of buf; bits holds the pending output bits, of which the low bitCount
     * are not yet written.
     */
    private int pos, bits, bitCount;
    /**
     * Previous quantized DC value of Y, Cb and Cr, since each DC coefficient is coded as a
     * difference from it; a new writer starts them at 0.
     */
    private final int[] pred = new int[3];
    /**
     * Huffman code and code length per symbol for each table: luminance DC, AC, chrominance DC,
     * AC.
     */
    private final int[][] codes = new int[4][256], sizes = new int[4][256];

    JpegWriter(OutputStream out)
    {
        this.out = out;
    }

    /**
     * The input is closed even when encoding fails; out is written to but not closed here.
     */
    static void write(PendingImage img, int[][] quantTables, int quality,
            OutputStream out) throws IOException
    {
        DataInputStream in = PendingImageConverter.open(img);

        try
        {
            new JpegWriter(out).encode(in, img.width, img.height, quantTables, quality);
        }
        finally
        {
            in.close();
        }
    }

    void encode(DataInputStream in, int w, int h, int[][] quantTables,
            int quality) throws IOException
    {
        // Quality scaling of the base tables, e.g. quality 75 gives scale 50, so a base entry 16
        // becomes (16 * 50 + 50) / 100 = 8; results are clamped to 1..255 to fit 8-bit tables.
        int scale = (quality < 50) ? 5000 / quality : 200 - 2 * quality;
        int[][] q = new int[2][64];
        // JFIF APP0 header, then a DQT segment of length 132 = 2 + 2 * (1 + 64) carrying both
        // tables.
        put(new int[] {0xFF, 0xD8, 0xFF, 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
            0xFF, 0xDB, 0, 132});

        for (int t = 0; t < 2; t++)
        {
            put(t);

            for (int k = 0; k < 64; k++)
            {
                // Entries are stored in q by natural block index but emitted in ZIGZAG order.
                int z = QuantTables.ZIGZAG[k];
                q[t][z] = Math.min(255, Math.max(1, (quantTables[t][z] * scale + 50) / 100));
                put(q[t][z]);
            }
        }

        // SOF0 of length 17 for three components: Y sampled 2x2 with table 0, Cb and Cr 1x1 with
        // table 1; then one DHT segment of length 418 = 2 + 4 * 17 + 12 + 162 + 12 + 162 for all
        // four tables.
        put(new int[] {0xFF, 0xC0, 0, 17, 8, h >> 8, h, w >> 8, w, 3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1,
            0xFF, 0xC4, 418 >> 8, 418});

        for (int t = 0; t < 4; t++)
        {
            // Class and id byte: t = 0, 1, 2, 3 give 0x00, 0x10, 0x01, 0x11.
            put((t & 1) << 4 | t >> 1);
            put(COUNTS[t]);
            int[] values = new int[256];
            int n = HEADS[t].length;
            System.arraycopy(HEADS[t], 0, values, 0, n);

            for (int s = 0; s < 256; s++)
            {
                // Symbols missing from HEADS follow in ascending order: DC sizes 0..11, and AC
                // symbols with size 1..10; AC symbols 0 and 240 come only from HEADS.
                boolean valid = ((t & 1) == 0) ? s < 12 : (s & 15) > 0 && (s & 15) < 11;

                for (int i = 0; valid && i < HEADS[t].length; i++)
                {
                    valid = HEADS[t][i] != s;
                }

                if (valid)
                {
                    values[n++] = s;
                }
            }

            // Canonical assignment: codes count up within a length and shift left by one each time
            // the length grows.
            for (int l = 1, code = 0, k = 0; l <= 16; l++, code <<= 1)
            {
                for (int i = 0; i < COUNTS[t][l - 1]; i++, k++)
                {
                    put(values[k]);
                    codes[t][values[k]] = code++;
                    sizes[t][values[k]] = l;
                }
            }
        }

        // SOS for the three components, Y on tables 0 and Cb, Cr on tables 1, spectral range
        // 0..63.
        put(new int[] {0xFF, 0xDA, 0, 12, 3, 1, 0, 2, 0x11, 3, 0x11, 0, 63, 0});

        // Width rounded up to a multiple of 16 so each row of units is whole.
        int pw = (w + 15) & ~15;
        int[] row = new int[w], block = new int[64];
        byte[] rowBuf = new byte[w * 4];
        int[][] planes = new int[3][pw * 16];

        for (int y0 = 0; y0 < h; y0 += 16)
        {
            for (int y = 0; y < 16; y++)
            {
                // Past the last image row, row keeps the last one read, so the bottom is padded by
                // repeating it; columns past w likewise repeat the last pixel.
                if (y0 + y < h)
                {
                    PendingImageConverter.readRow(in, row, 0, w, rowBuf);
                }

                for (int x = 0; x < pw; x++)
                {
                    int p = row[Math.min(x, w - 1)];
                    int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                    int o = y * pw + x;
                    // Fixed point in units of 1/65536, e.g. 19595 / 65536 is about 0.299; 8421376
                    // = 128 * 65536 + 32768 adds the chroma offset 128 plus half a unit for
                    // rounding, and 32768 alone rounds Y.
                    planes[0][o] = (19595 * r + 38470 * g + 7471 * b + 32768) >> 16;
                    planes[1][o] = (-11059 * r - 21709 * g + 32768 * b + 8421376) >> 16;
                    planes[2][o] = (32768 * r - 27439 * g - 5329 * b + 8421376) >> 16;
                }
            }

            for (int x0 = 0; x0 < pw; x0 += 16)
            {
                for (int i = 0; i < 4; i++)
                {
                    // Luma blocks go top-left, top-right, bottom-left, bottom-right, then one
                    // subsampled block per chroma plane.
                    sample(planes[0], pw, x0 + (i & 1) * 8, (i >> 1) * 8, 1, block);
                    encodeBlock(block, q[0], 0);
                }

                for (int c = 1; c < 3; c++)
                {
                    sample(planes[c], pw, x0, 0, 2, block);
                    encodeBlock(block, q[1], c);
                }
            }
        }

        // Fills a last partial byte with 1-bits before the EOI marker, then writes what remains in
        // buf.
        putBits(0x7F, 7);
        put(new int[] {0xFF, 0xD9});
        out.write(buf, 0, pos);
    }

    // level-shifted 8x8 block at (x0, y0), each value the mean of step x step samples
    private static void sample(int[] plane, int pw, int x0, int y0, int step, int[] block)
    {
        for (int i = 0; i < 64; i++)
        {
            int o = (y0 + (i >> 3) * step) * pw + x0 + (i & 7) * step;
            // With step 2 each value is the rounded mean of a 2x2 square, so one chroma block
            // covers the whole 16x16 unit.
            block[i] = ((step == 1) ? plane[o]
                    : (plane[o] + plane[o + 1] + plane[o + pw] + plane[o + pw + 1] + 2) >> 2) - 128;
        }
    }

    private void encodeBlock(int[] block, int[] q, int c) throws IOException
    {
        // t selects the DC table; t + 1 is the matching AC table.
        QuantTables.transform(block, false);
        int t = (c == 0) ? 0 : 2;
        int run = 0;

        for (int k = 0; k < 64; k++)
        {
            int z = QuantTables.ZIGZAG[k];
            int v = block[z];
            // Rounds half away from zero: with q 10, 15 becomes 2, 13 becomes 1 and -13 becomes
            // (-13 - 5) / 10 = -1.
            v = (v + ((v < 0) ? -q[z] : q[z]) / 2) / q[z];

            if (k == 0)
            {
                putValue(t, 0, v - pred[c]);
                pred[c] = v;
            }
            else if (v == 0)
            {
                run++;
            }
            else
            {
                // Runs over 15 zeros go out as 0xF0 symbols of 16 zeros each, and only when a
                // nonzero value follows.
                for (; run > 15; run -= 16)
                {
                    putValue(t + 1, 15, 0);
                }

                putValue(t + 1, run, v);
                run = 0;
            }
        }

        // Trailing zeros end with the 0x00 end-of-block symbol; none is sent when the last
        // coefficient is nonzero.
        if (run > 0)
        {
            putValue(t + 1, 0, 0);
        }
    }

    private void putValue(int t, int run, int v) throws IOException
    {
        // s becomes the bit length of |v|, 0 for v = 0.
        int s = 0;

        for (int a = (v < 0) ? -v : v; a != 0; a >>= 1)
        {
            s++;
        }

        int symbol = run << 4 | s;
        putBits(codes[t][symbol], sizes[t][symbol]);
        // Negative values send the low s bits of v - 1, e.g. -3 gives size 2 and bits 00, while 3
        // gives 11.
        putBits((v < 0) ? v - 1 : v, s);
    }

    private void putBits(int value, int n) throws IOException
    {
        // New bits enter at the low end; the low bitCount bits are pending, and each full byte is
        // taken from the top of them.
        bits = bits << n | (value & ((1 << n) - 1));
        bitCount += n;

        for (; bitCount >= 8; bitCount -= 8)
        {
            int b = bits >> (bitCount - 8) & 255;
            put(b);

            // A 0xFF data byte is followed by a 0x00 stuffing byte so decoders do not read it as a
            // marker.
            if (b == 0xFF)
            {
                put(0);
            }
        }
    }

    private void put(int[] bytes) throws IOException
    {
        for (int i = 0; i < bytes.length; i++)
        {
            put(bytes[i]);
        }
    }

    private void put(int b) throws IOException
    {
        // A full buffer is written out before storing, so buf never overflows.
        if (pos == buf.length)
        {
            out.write(buf, 0, pos);
            pos = 0;
        }

        buf[pos++] = (byte) b;
    }
}
