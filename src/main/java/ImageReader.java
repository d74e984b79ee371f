/*
 * Decodes baseline JPEG and streams RGB rows to an output stream instead of holding the whole
 * image. decode reads segments up to the first scan and keeps the tables, sampling factors and
 * restart interval in fields. decodeScan then decodes MCUs through decodeBlock, decodeSymbol,
 * receive and bit, inverse-transforms them with QuantTables and converts the finished rows. read
 * puts the result in a static slot that takeLoaded empties.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ImageReader
{
    private static final String UNSUPPORTED = "Jenis JPEG tidak didukung";
    private static PendingImage loaded;

    private final InputStream in;
    private final String name;
    private final byte[] buf = new byte[4096];
    private int pos, len, bits, bitCount, marker;
    private final int[][] quant = new int[4][];
    private final int[][][] huffman = new int[8][][];
    private int width, height, count, interval, hMax = 1, vMax = 1, mcuH;
    private final int[] h = new int[3], v = new int[3], pw = new int[3], table = new int[3];
    private final int[][] planes = new int[3][];
    private final int[][][] dc = new int[3][][], ac = new int[3][][];

    /**
     * Rows go to a fixed temporary file whose name is appended directly to tempFolder. If decoding
     * throws, the stream is still closed and loaded keeps its previous value.
     */
    static void read(InputStream in, String url, String tempFolder) throws IOException
    {
        String file = tempFolder + "morph0.tmp";
        OutputStream out = FileUtil.openOutput(file);

        try
        {
            loaded = decode(in, url, out);
        }
        finally
        {
            out.close();
        }

        loaded.tempFiles = new String[] {file};
    }

    static PendingImage takeLoaded()
    {
        PendingImage img = loaded;
        loaded = null;
        return img;
    }

    /**
     * Runtime errors from malformed data, such as out-of-range indices, become an IOException
     * naming the file.
     */
    static PendingImage decode(InputStream in, String url, OutputStream out)
            throws IOException
    {
        ImageReader reader = new ImageReader(in, url);

        try
        {
            reader.decode(out);
            return new PendingImage(reader.width, reader.height, false, null);
        }
        catch (RuntimeException rx)
        {
            throw reader.error("JPEG rusak");
        }
    }

    private ImageReader(InputStream in, String url)
    {
        this.in = in;
        name = url.substring(url.lastIndexOf('/') + 1);
    }

    private IOException error(String message)
    {
        return new IOException(message + ": " + name);
    }

    private int readByte() throws IOException
    {
        if (pos == len)
        {
            len = in.read(buf);
            pos = 0;

            if (len <= 0)
            {
                throw error("JPEG terpotong");
            }
        }

        return buf[pos++] & 255;
    }

    private int read16() throws IOException
    {
        return readByte() << 8 | readByte();
    }

    private void decode(OutputStream out) throws IOException
    {
        if (read16() != 0xFFD8)
        {
            throw error("JPEG rusak");
        }

        while (true)
        {
            int m = readByte();

            while (m == 0xFF)
            {
                m = readByte();
            }

            // The segment length counts its own two bytes.
            int length = read16() - 2;

            // Only 8-bit samples, 1 or 3 components and sampling factors of 1 or 2 pass, and
            // greyscale forces factors to 1. The loop runs only while ok holds, so reassigning ok
            // cannot hide an earlier failure.
            if (m == 0xC0 || m == 0xC1)
            {
                boolean ok = readByte() == 8;
                height = read16();
                width = read16();
                count = readByte();
                ok &= count == 1 || count == 3;

                for (int c = 0; ok && c < count; c++)
                {
                    readByte();
                    int hv = readByte();
                    h[c] = (count == 1) ? 1 : hv >> 4;
                    v[c] = (count == 1) ? 1 : hv & 15;
                    table[c] = readByte() & 3;
                    ok = h[c] > 0 && h[c] < 3 && v[c] > 0 && v[c] < 3;
                    hMax = Math.max(hMax, h[c]);
                    vMax = Math.max(vMax, v[c]);
                }

                if (!ok)
                {
                    throw error(UNSUPPORTED);
                }
            }
            else if (m > 0xC1 && m < 0xD0 && m != 0xC4 && m != 0xC8 && m != 0xCC)
            {
                // Every other start-of-frame marker is rejected, with a progressive-specific
                // message when its low two bits are 2.
                throw error(((m & 3) == 2) ? "JPEG progresif tidak didukung" : UNSUPPORTED);
            }
            else if (m == 0xDB)
            {
                while (length > 0)
                {
                    // One segment may hold several 65-byte tables, with 8-bit precision assumed.
                    // Values stay in zigzag order, which matches q[k] in decodeBlock.
                    int[] q = quant[readByte() & 3] = new int[64];

                    for (int k = 0; k < 64; k++)
                    {
                        q[k] = readByte();
                    }

                    length -= 65;
                }
            }
            else if (m == 0xC4)
            {
                while (length > 0)
                {
                    int tc = readByte();
                    int[] counts = new int[17], values = new int[256];
                    int n = 0;

                    for (int i = 1; i <= 16; i++)
                    {
                        n += counts[i] = readByte();
                    }

                    for (int i = 0; i < n; i++)
                    {
                        values[i] = readByte();
                    }

                    // Slots 0-3 hold DC tables and slots 4-7 AC tables, chosen by the class in bit
                    // 4 and the id in bits 0-1.
                    huffman[(tc >> 4 & 1) * 4 + (tc & 3)] = buildTable(counts, values);
                    length -= 17 + n;
                }
            }
            else if (m == 0xDD)
            {
                interval = read16();
            }
            else if (m == 0xDA)
            {
                // Only one scan listing every component is supported; components are taken in
                // frame order and their selectors are skipped.
                if (count == 0 || readByte() != count)
                {
                    throw error(UNSUPPORTED);
                }

                for (int c = 0; c < count; c++)
                {
                    readByte();
                    int td = readByte();
                    dc[c] = huffman[td >> 4 & 3];
                    ac[c] = huffman[4 + (td & 3)];
                }

                for (int i = 0; i < 3; i++)
                {
                    readByte();
                }

                decodeScan(out);
                // Decoding ends after the first scan, so later segments are never read.
                return;
            }
            else
            {
                for (int i = 0; i < length; i++)
                {
                    readByte();
                }
            }
        }
    }

    // {first code, last code or -1, index of first value} by code length, then the values
    private static int[][] buildTable(int[] counts, int[] values)
    {
        int[] first = new int[17], last = new int[17], index = new int[17];
        int code = 0, k = 0;

        // Canonical codes: each length continues from the previous length's last code plus one,
        // shifted left. Example: counts of 0 at length 1 and 2 at length 2 give codes 00 and 01,
        // so first is 0 and last is 1.
        for (int l = 1; l <= 16; l++, code <<= 1)
        {
            first[l] = code;
            index[l] = k;
            code += counts[l];
            k += counts[l];
            last[l] = (counts[l] == 0) ? -1 : code - 1;
        }

        return new int[][] {first, last, index, values};
    }

    // MCU row my goes to slot my % 3 of the planes; MCU row my - 1, whose rows may
    // interpolate from rows of its neighbours, is written out.
    private void decodeScan(OutputStream out) throws IOException
    {
        // MCU counts round up; edge MCUs are decoded in full, but only width × height pixels are
        // written.
        int mcuW = (width + 8 * hMax - 1) / (8 * hMax);
        mcuH = (height + 8 * vMax - 1) / (8 * vMax);
        int[] pred = new int[count], block = new int[64], line = new int[width];
        byte[] rowBuf = new byte[width * 4];
        int mcu = 0;

        for (int c = 0; c < count; c++)
        {
            pw[c] = mcuW * h[c] * 8;
            planes[c] = new int[pw[c] * v[c] * 24];
        }

        // The extra pass with my == mcuH decodes nothing and only outputs the last MCU row.
        for (int my = 0; my <= mcuH; my++)
        {
            for (int mx = 0; my < mcuH && mx < mcuW; mx++, mcu++)
            {
                // Every interval MCUs, the bit reader resyncs on a restart marker and the DC
                // predictors reset to 0.
                if (interval > 0 && mcu > 0 && mcu % interval == 0)
                {
                    restart();
                    pred = new int[count];
                }

                for (int c = 0; c < count; c++)
                {
                    for (int b = 0; b < h[c] * v[c]; b++)
                    {
                        pred[c] = decodeBlock(block, quant[table[c]], dc[c], ac[c], pred[c]);
                        QuantTables.transform(block, true);
                        // Block b sits at ring slot my % 3, block row b / h and block column mx·h
                        // + b % h. Example: h=v=2, my=4, mx=1 and b=3 give row 24 and column 24 of
                        // the plane.
                        int o = ((my % 3) * v[c] + b / h[c]) * 8 * pw[c] + (mx * h[c] + b % h[c]) * 8;

                        for (int i = 0; i < 64; i++)
                        {
                            planes[c][o + (i >> 3) * pw[c] + (i & 7)] = clamp(block[i] + 128);
                        }
                    }
                }
            }

            // Writes the image rows of MCU row my - 1, stopping at height.
            for (int y = (my - 1) * 8 * vMax; my > 0 && y < Math.min(my * 8 * vMax, height); y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int lum = sample(0, x, y);
                    int rgb = 0xFF000000 | lum * 0x010101;

                    if (count == 3)
                    {
                        int cb = sample(1, x, y) - 128;
                        int cr = sample(2, x, y) - 128;
                        // Converts YCbCr to RGB with coefficients scaled by 65536, adding 32768
                        // for rounding.
                        rgb = 0xFF000000 | clamp(lum + ((91881 * cr + 32768) >> 16)) << 16
                                | clamp(lum + ((-22554 * cb - 46802 * cr + 32768) >> 16)) << 8
                                | clamp(lum + ((116130 * cb + 32768) >> 16));
                    }

                    line[x] = rgb;
                }

                PendingImageConverter.writeRow(out, line, width, rowBuf);
            }
        }
    }

    // component c at pixel (x, y), interpolated between the nearest samples when subsampled
    private int sample(int c, int x, int y)
    {
        if (h[c] == hMax && v[c] == vMax)
        {
            return planes[c][y % (24 * v[c]) * pw[c] + x];
        }

        // Positions are in quarter samples: a half-resolution axis maps pixel x to 2x - 1, centred
        // between samples, with weights out of 4. Example: x=3 gives px 5, so samples 1 and 2 are
        // weighted 3 and 1.
        int px = (h[c] == hMax) ? x << 2 : 2 * x - 1;
        int py = (v[c] == vMax) ? y << 2 : 2 * y - 1;
        int wx = px & 3, wy = py & 3;
        // Neighbours are clamped to the plane width and the decoded sample rows, then wrapped into
        // the ring.
        int x0 = Math.max(px >> 2, 0), x1 = Math.min((px >> 2) + 1, pw[c] - 1);
        int rows = 24 * v[c];
        int y0 = Math.max(py >> 2, 0) % rows * pw[c];
        int y1 = Math.min((py >> 2) + 1, mcuH * 8 * v[c] - 1) % rows * pw[c];
        int[] p = planes[c];
        return ((4 - wy) * ((4 - wx) * p[y0 + x0] + wx * p[y0 + x1])
                + wy * ((4 - wx) * p[y1 + x0] + wx * p[y1 + x1]) + 8) >> 4;
    }

    private static int clamp(int value)
    {
        return (value < 0) ? 0 : (value > 255) ? 255 : value;
    }

    /**
     * Decodes one block's coefficients, dequantised and placed in natural order through ZIGZAG,
     * and returns the updated DC predictor.
     */
    private int decodeBlock(int[] block, int[] q, int[][] dc, int[][] ac, int pred)
            throws IOException
    {
        for (int i = 0; i < 64; i++)
        {
            block[i] = 0;
        }

        pred += receive(decodeSymbol(dc));
        block[0] = pred * q[0];

        for (int k = 1; k < 64; k++)
        {
            int rs = decodeSymbol(ac);

            // A low nibble of 0 ends the block unless the symbol is 0xF0, which skips 16 zeros: 15
            // from the run and one written 0.
            if ((rs & 15) == 0 && rs != 0xF0)
            {
                break;
            }

            k += rs >> 4;
            block[QuantTables.ZIGZAG[k]] = receive(rs & 15) * q[k];
        }

        return pred;
    }

    private int decodeSymbol(int[][] table) throws IOException
    {
        int code = bit();
        int l = 1;

        // Lengths without codes have last -1, so any code exceeds it and another bit is read.
        for (; code > table[1][l]; l++)
        {
            code = code << 1 | bit();
        }

        return table[3][table[2][l] + code - table[0][l]];
    }

    /**
     * Values whose top bit is 0 are negative. Example: s=3 with bits 010 gives 2 - 8 + 1 = -5.
     */
    private int receive(int s) throws IOException
    {
        int value = 0;

        for (int i = 0; i < s; i++)
        {
            value = value << 1 | bit();
        }

        return (s > 0 && value < 1 << (s - 1)) ? value - (1 << s) + 1 : value;
    }

    /**
     * Bits come most significant first. 0xFF 0x00 yields a data byte 0xFF; any other marker is
     * kept, and zero bytes are supplied until restart clears it.
     */
    private int bit() throws IOException
    {
        if (bitCount == 0)
        {
            bits = 0;

            if (marker == 0)
            {
                bits = readByte();

                if (bits == 0xFF)
                {
                    marker = readByte();
                    bits = (marker == 0) ? 0xFF : 0;
                }
            }

            bitCount = 8;
        }

        return bits >> --bitCount & 1;
    }

    private void restart() throws IOException
    {
        // The marker may already have been read by bit, and any partial byte is discarded.
        while (marker < 0xD0 || marker > 0xD7)
        {
            marker = readByte();
        }

        marker = 0;
        bitCount = 0;
    }
}
