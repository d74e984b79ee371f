/*
 * Encodes a PngImage as a PNG file: write settles the colour type, turns pixels into filtered
 * scanlines and writes IHDR, optional PLTE and tRNS, text and IDAT chunks, each with a CRC-32 from
 * the table built at class load. IDAT comes from deflate, one fixed-Huffman block with LZ77
 * matches found through hash chains in head and prev, wrapped in a zlib header and Adler-32
 * checksum. Each image gets a new instance because match tables, output and bit state belong to
 * one compression.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PngWriter
{
    private static final int[] CRC = new int[256];
    /**
     * Length bases run 3..10, 11, 13, 15, 17, 19, 23 and so on up to 227 plus a final 259;
     * distances run 1, 2, 3, 4, 5, 7, 9, 13 up to 24577 plus 32769. Each final entry bounds the
     * searches in deflate, since matches stop at 257 bytes and distances at 32768.
     */
    private static final int[] LENGTHS = bases(29, 3, 4), DISTANCES = bases(31, 1, 2);

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * head holds the latest position + 1 for each 15-bit hash and prev the earlier position + 1
     * with the same hash, indexed by position mod 32768; 0 means none.
     */
    private final int[] head = new int[32768], prev = new int[32768];
    private int bitBuffer, bitCount;

    static
    {
        for (int i = 0; i < 256; i++)
        {
            int crc = i;
            for (int k = 0; k < 8; k++)
            {
                // Reflected CRC-32 table for polynomial 0xedb88320, as PNG chunks use.
                crc = ((crc & 1) != 0) ? 0xedb88320 ^ (crc >>> 1) : crc >>> 1;
            }
            CRC[i] = crc;
        }
    }

    public static void write(PngImage img, DataOutputStream out) throws IOException
    {
        int w = img.width, h = img.height, total = w * h;
        int[] pixels = img.pixels;
        boolean alpha = img.alpha;
        int colorType = img.colorType, count = 0;
        int[] palette = new int[256];
        Hashtable index = new Hashtable();
        if (colorType == 3)
        {
            // Collects distinct colours in first-seen order, forced opaque when the image has no
            // alpha; the loop stops once a 257th colour shows a palette cannot hold them.
            for (int i = 0; i < total && count <= 256; i++)
            {
                Integer key = new Integer(alpha ? pixels[i] : pixels[i] | 0xff000000);
                if (!index.containsKey(key))
                {
                    if (count < 256)
                    {
                        palette[count] = key.intValue();
                    }
                    index.put(key, new Integer(count++));
                }
            }
        }
        if (colorType != 3 || count > 256)
        {
            // Keeps bit 2 and adds alpha: a palette image with 300 colours becomes 2, or 6 with
            // alpha, and grey with alpha becomes 4.
            colorType = (colorType & 2) | (alpha ? 4 : 0);
        }
        // Bytes per pixel at bit depth 8; palette and grey use 1.
        int bpp = (colorType == 2) ? 3 : (colorType == 6) ? 4 : (colorType == 4) ? 2 : 1;
        int rowLength = w * bpp, filter = img.filter;
        byte[] raw = new byte[h * (rowLength + 1)];
        byte[] row = new byte[rowLength], prior = new byte[rowLength];
        for (int y = 0, offset = 0; y < h; y++)
        {
            for (int x = 0, k = 0; x < w; x++)
            {
                int pixel = pixels[y * w + x];
                if (colorType == 3)
                {
                    row[k++] = (byte) ((Integer) index.get(new Integer(alpha ? pixel : pixel | 0xff000000))).intValue();
                    continue;
                }
                if (colorType == 0 || colorType == 4)
                {
                    // Grey uses the 0.299, 0.587, 0.114 luminance weights in thousandths, rounded.
                    row[k++] = (byte) ((((pixel >> 16) & 255) * 299 + ((pixel >> 8) & 255) * 587
                            + (pixel & 255) * 114 + 500) / 1000);
                }
                else
                {
                    row[k++] = (byte) (pixel >> 16);
                    row[k++] = (byte) (pixel >> 8);
                    row[k++] = (byte) pixel;
                }
                if (colorType >= 4)
                {
                    row[k++] = (byte) (pixel >>> 24);
                }
            }
            // Each scanline starts with its filter type byte; prior is all zeros for the first
            // line.
            raw[offset++] = (byte) filter;
            for (int i = 0; i < rowLength; i++)
            {
                int a = (i < bpp) ? 0 : row[i - bpp] & 255;
                int b = prior[i] & 255;
                int c = (i < bpp) ? 0 : prior[i - bpp] & 255;
                // Paeth picks whichever of a, b, c is closest to a + b - c, preferring a, then b,
                // on ties; pa = |b - c| equals |p - a|.
                int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
                raw[offset++] = (byte) (row[i] - ((filter == 1) ? a : (filter == 2) ? b : (filter == 3) ? (a + b) >> 1
                        : (filter != 4) ? 0 : (pa <= pb && pa <= pc) ? a : (pb <= pc) ? b : c));
            }
            // Swapping keeps the unfiltered current row as prior without copying.
            byte[] swap = prior;
            prior = row;
            row = swap;
        }

        out.writeInt(0x89504e47);
        out.writeInt(0x0d0a1a0a);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(header);
        data.writeInt(w);
        data.writeInt(h);
        // Bit depth 8 and colour type, then compression, filter and interlace methods, all 0.
        data.writeShort(8 << 8 | colorType);
        data.writeShort(0);
        data.writeByte(0);
        chunk(out, "IHDR", header.toByteArray());
        if (colorType == 3)
        {
            byte[] plte = new byte[count * 3], trns = new byte[count];
            for (int i = 0; i < count; i++)
            {
                plte[i * 3] = (byte) (palette[i] >> 16);
                plte[i * 3 + 1] = (byte) (palette[i] >> 8);
                plte[i * 3 + 2] = (byte) palette[i];
                trns[i] = (byte) (palette[i] >>> 24);
            }
            chunk(out, "PLTE", plte);
            if (alpha)
            {
                chunk(out, "tRNS", trns);
            }
        }
        for (int i = 0; i < img.chunks.chunks.size(); i++)
        {
            TextChunk text = (TextChunk) img.chunks.chunks.elementAt(i);
            chunk(out, text.type, text.data);
        }
        chunk(out, "IDAT", new PngWriter().deflate(raw));
        chunk(out, "IEND", new byte[0]);
        out.flush();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        byte[] name = type.getBytes();
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        int crc = -1;
        for (int i = 0; i < data.length + 4; i++)
        {
            // The CRC covers type and data but not the length; the first 4 steps take the type
            // bytes.
            crc = CRC[(crc ^ ((i < 4) ? name[i] : data[i - 4])) & 255] ^ (crc >>> 8);
        }
        out.writeInt(~crc);
    }

    private byte[] deflate(byte[] data)
    {
        int size = data.length, a = 1, b = 0;
        // zlib header 0x78 0x01, then bits 1 and 01 open a final block with fixed Huffman codes.
        output.write(0x78);
        output.write(1);
        bits(3, 3);
        for (int i = 0; i < size;)
        {
            int best = 0, dist = 0;
            // Follows at most 64 earlier positions with the same hash within 32768 bytes, keeping
            // the longest match up to 257 bytes; j is below i, so comparisons stay inside data.
            for (int j = insert(data, i), chain = 0; j >= 0 && i - j <= 32768 && chain < 64;
                    j = prev[j & 32767] - 1, chain++)
            {
                int len = 0, max = Math.min(257, size - i);
                while (len < max && data[j + len] == data[i + len])
                {
                    len++;
                }
                if (len > best)
                {
                    best = len;
                    dist = i - j;
                }
            }
            if (best >= 3)
            {
                int index = 0;
                // Example: a 20-byte match at distance 10 sends length symbol 269 with 2 extra
                // bits of value 1, then distance code 6 with 2 extra bits of value 1.
                while (LENGTHS[index + 1] <= best)
                {
                    index++;
                }
                literal(257 + index);
                bits(best - LENGTHS[index], extra(index, 4));
                index = 0;
                while (DISTANCES[index + 1] <= dist)
                {
                    index++;
                }
                code(index, 5);
                bits(dist - DISTANCES[index], extra(index, 2));
            }
            else
            {
                // Without a match of 3 bytes or more, the byte goes out as a literal and the
                // position advances by one.
                literal(data[i] & 255);
                best = 1;
            }
            // Adds the consumed bytes to the Adler-32 sums and hashes each position after the
            // first, which insert already took when the search began.
            for (int end = i + best; i < end;)
            {
                a = (a + (data[i] & 255)) % 65521;
                b = (b + a) % 65521;
                if (++i < end)
                {
                    insert(data, i);
                }
            }
        }
        // End-of-block symbol, then 7 zero bits push out any partial byte before the big-endian
        // Adler-32.
        literal(256);
        bits(0, 7);
        for (int i = 24; i >= 0; i -= 8)
        {
            output.write((b << 16 | a) >>> i);
        }
        return output.toByteArray();
    }

    private int insert(byte[] data, int pos)
    {
        // Fewer than three bytes remain, so no hash is taken and no match can start here.
        if (pos + 2 >= data.length)
        {
            return -1;
        }
        int hash = ((data[pos] & 255) << 10 ^ (data[pos + 1] & 255) << 5 ^ data[pos + 2] & 255) & 32767;
        int last = head[hash];
        prev[pos & 32767] = last;
        head[hash] = pos + 1;
        return last - 1;
    }

    private static int extra(int code, int step)
    {
        // No extra bits for the first step codes, then one more for every further step codes, e.g.
        // with step 4 codes 8..11 get 1.
        return (code < step) ? 0 : code / step - 1;
    }

    private static int[] bases(int count, int first, int step)
    {
        int[] table = new int[count];
        for (int i = 0; i < count; i++)
        {
            table[i] = first;
            first += 1 << extra(i, step);
        }
        return table;
    }

    private void literal(int symbol)
    {
        // Fixed deflate codes: 0..143 take 8 bits from 0x30, 144..255 9 bits from 0x190, 256..279
        // 7 bits from 0, 280..287 8 bits from 0xc0.
        if (symbol < 144)
        {
            code(0x30 + symbol, 8);
        }
        else if (symbol < 256)
        {
            code(0x190 + symbol - 144, 9);
        }
        else if (symbol < 280)
        {
            code(symbol - 256, 7);
        }
        else
        {
            code(0xc0 + symbol - 280, 8);
        }
    }

    private void code(int value, int length)
    {
        // Huffman codes go out most significant bit first while bits packs from the low end, so
        // the code is reversed first.
        int reversed = 0;
        for (int i = 0; i < length; i++)
        {
            reversed = reversed << 1 | (value >> i & 1);
        }
        bits(reversed, length);
    }

    private void bits(int value, int length)
    {
        // Packs from the least significant bit up and writes each full byte; value must fit in
        // length bits.
        bitBuffer |= value << bitCount;
        for (bitCount += length; bitCount >= 8; bitCount -= 8)
        {
            output.write(bitBuffer);
            bitBuffer >>>= 8;
        }
    }
}
