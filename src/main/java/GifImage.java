/*
 * Reads and writes GIF images. read buffers the stream, parse walks its blocks, and image and
 * decode turn each image into a GifFrame of ARGB pixels. write assembles the header, extensions
 * and frames in memory: frame hashes colours into a local palette, falls back to median cut above
 * 256 colours, and lzw, code and blocks pack the indices. Cursor and bit state live in fields, so
 * an instance runs only one such call at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class GifImage
{
    private static final String BAD = "File GIF rusak";
    /**
     * Interlace passes 0-3 start at rows 0, 4, 2 and 1 with steps 8, 8, 4 and 2; entry 4, with
     * start 0 and step 1, serves a non-interlaced image as a single pass.
     */
    private static final int[] START = {0, 4, 2, 1, 0}, STEP = {8, 8, 4, 2, 1};

    private final Vector frames = new Vector(), comments = new Vector();
    private int width, height, background, loops;
    private byte[] file;
    private int pos, buffer, bitCount, used;
    /**
     * palette and used describe the frame being written; counts and rgb index 15-bit quantised
     * colours for reduce and split.
     */
    private int[] palette, counts, rgb;
    private ByteArrayOutputStream output, packed;

    GifImage(GifFrame frame)
    {
        this(frame.width, frame.height, 0);
        addFrame(frame);
    }

    GifImage(int width, int height, int background)
    {
        this.width = width;
        this.height = height;
        this.background = background;
    }

    static GifImage read(InputStream in) throws IOException
    {
        // The whole file is loaded first because parse moves pos freely; any runtime error while
        // parsing is reported as a corrupt file.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
        {
            b.write(buf, 0, n);
        }

        GifImage gif = new GifImage(0, 0, 0);
        gif.file = b.toByteArray();
        try
        {
            gif.parse();
        }
        catch (RuntimeException e)
        {
            throw new IOException(BAD);
        }

        gif.file = null;
        return gif;
    }

    private void parse() throws IOException
    {
        pos = 6;
        width = read16();
        height = read16();
        int flags = read8(), bg = read8();
        pos++;
        int[] global = null;
        // The background index resolves to a colour only when a global table exists; otherwise
        // background stays 0.
        if ((flags & 0x80) != 0)
        {
            global = table(flags);
            background = global[bg];
        }

        // Graphic control values gather in gce and apply to the next image, after which a fresh
        // FrameBounds starts.
        FrameBounds gce = new FrameBounds();
        int trans = 0;
        while (pos < file.length)
        {
            int type = read8();
            // 0x2C starts an image descriptor and 0x21 an extension; any other byte, such as the
            // trailer, ends parsing.
            if (type == 0x2C)
            {
                frames.addElement(image(gce, trans, global));
                gce = new FrameBounds();
            }
            else if (type != 0x21)
            {
                break;
            }
            else if (read8() == 0xF9)
            {
                // In the packed byte, disposal is in bits 2-4 and transparency in bit 0; a
                // little-endian delay and the transparent index follow.
                byte[] ext = data();
                gce.disposal = ext[0] >> 2 & 7;
                gce.delay = (ext[1] & 255) | (ext[2] & 255) << 8;
                gce.transparency = (ext[0] & 1) != 0;
                trans = ext[3] & 255;
            }
            else
            {
                byte[] ext = data();
                // Other extensions are skipped, except a NETSCAPE2.0 application block, whose
                // joined data holds the loop count in bytes 12-13.
                if (ext.length > 13 && new String(ext, 0, 11).equals("NETSCAPE2.0"))
                {
                    loops = (ext[12] & 255) | (ext[13] & 255) << 8;
                }
            }
        }

        if (frames.size() == 0 || !new String(file, 0, 3).equals("GIF"))
        {
            throw new IOException(BAD);
        }
    }

    private GifFrame image(FrameBounds gce, int trans, int[] global)
    {
        gce.x = read16();
        gce.y = read16();
        int w = gce.width = read16(), h = gce.height = read16(), flags = read8();
        int[] colorTable = (flags & 0x80) != 0 ? table(flags) : global;
        int minSize = read8();
        byte[] index = new byte[w * h];
        decode(data(), minSize, index);

        int[] pixels = new int[w * h];
        // Interlaced images (bit 6) run passes 0-3 and others run only pass 4; i reads indices in
        // stream order while y follows each pass's rows. Example: an interlaced image with h=5
        // fills rows 0, 4, 2, 1, 3.
        for (int pass = (flags & 0x40) != 0 ? 0 : 4, i = 0; i < pixels.length; pass++)
        {
            for (int y = START[pass]; y < h; y += STEP[pass])
            {
                for (int x = y * w; x < y * w + w; x++)
                {
                    int entry = index[i++] & 255;
                    pixels[x] = (gce.transparency && entry == trans) ? 0 : colorTable[entry];
                }
            }
        }

        return new GifFrame(pixels, gce);
    }

    private int read8()
    {
        return file[pos++] & 255;
    }

    private int read16()
    {
        return read8() | read8() << 8;
    }

    /**
     * Reads 2^(n+1) RGB triples, n being the low three flag bits, into a 256-entry table so any
     * 8-bit index stays in bounds; for example, low bits 3 read 16 entries.
     */
    private int[] table(int flags)
    {
        int[] table = new int[256];
        for (int i = 0; i < 2 << (flags & 7); i++)
        {
            table[i] = 0xFF000000 | read8() << 16 | read8() << 8 | read8();
        }

        return table;
    }

    private byte[] data()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = read8()) > 0; pos += n)
        {
            b.write(file, pos, n);
        }

        return b.toByteArray();
    }

    /**
     * LZW decoder with codes taken least significant bit first. Each code stores its prefix code
     * in pre and its final byte in suf, and strings are built backwards on stack. Decoding stops
     * at the end code, when input runs out, or when out is full.
     */
    private static void decode(byte[] input, int minSize, byte[] out)
    {
        int[] pre = new int[4096];
        byte[] suf = new byte[4096], stack = new byte[4097];
        int clear = 1 << minSize, size = minSize + 1, next = clear + 2, last = -1;
        int pos = 0, bits = 0, acc = 0, n = 0, first = 0;

        while (n < out.length)
        {
            for (; bits < size; bits += 8)
            {
                if (pos == input.length)
                {
                    return;
                }
                acc |= (input[pos++] & 255) << bits;
            }

            int code = acc & (1 << size) - 1, in = code, top = 0;
            acc >>= size;
            bits -= size;
            if (code == clear)
            {
                size = minSize + 1;
                next = clear + 2;
                last = -1;
                continue;
            }
            if (code == clear + 1)
            {
                return;
            }

            // A code not yet defined decodes as the previous string plus that string's first byte.
            if (code >= next)
            {
                stack[top++] = (byte) first;
                code = last;
            }
            for (; code >= clear; code = pre[code])
            {
                stack[top++] = suf[code];
            }
            first = code;
            stack[top++] = (byte) code;
            // Each new entry is the previous string plus this string's first byte. Width grows
            // when next reaches 2^size, up to 12 bits, and no entries are added past 4096.
            if (last >= 0 && next < 4096)
            {
                pre[next] = last;
                suf[next] = (byte) first;
                if (++next == 1 << size && size < 12)
                {
                    size++;
                }
            }
            last = in;
            while (top > 0 && n < out.length)
            {
                out[n++] = stack[--top];
            }
        }
    }

    GifFrame getFrame(int i)
    {
        return (GifFrame) frames.elementAt(i);
    }

    int getFrameCount()
    {
        return frames.size();
    }

    int getBackgroundColor()
    {
        return background;
    }

    void addFrame(GifFrame f)
    {
        frames.addElement(f);
    }

    void addComment(String text)
    {
        comments.addElement(text);
    }

    /**
     * Builds the file in memory and writes it to out in one call. Two global table entries follow
     * the header: the background colour and black. Only multi-frame images get the loop extension.
     */
    void write(OutputStream out) throws IOException
    {
        output = new ByteArrayOutputStream();
        putText("GIF89a");
        put16(width);
        put16(height);
        putText("\360\0\0");
        putRgb(background);
        putRgb(0);
        if (frames.size() > 1)
        {
            putText("!\377\13NETSCAPE2.0\3\1");
            put16(loops);
            output.write(0);
        }
        for (int i = 0; i < comments.size(); i++)
        {
            putText("!\376");
            blocks(((String) comments.elementAt(i)).getBytes());
        }
        for (int i = 0; i < frames.size(); i++)
        {
            frame(getFrame(i));
        }
        output.write(0x3B);
        out.write(output.toByteArray());
    }

    /**
     * Transparency is used only when the frame's flag is set and some pixel has alpha below 128;
     * index 0 is then reserved for those pixels.
     */
    private void frame(GifFrame frame)
    {
        int[] pixels = frame.getPixels();
        int n = frame.width * frame.height;
        boolean alpha = false;
        for (int i = 0; i < n; i++)
        {
            alpha |= frame.transparency && pixels[i] >>> 24 < 128;
        }

        // Open addressing over 1024 slots with linear probing. Keys carry full alpha, so they are
        // never 0, which marks an empty slot.
        palette = new int[256];
        int[] keys = new int[1024], vals = new int[1024];
        byte[] index = new byte[n];
        used = alpha ? 1 : 0;
        for (int i = 0; i < n; i++)
        {
            int color = pixels[i] | 0xFF000000;
            if (alpha && pixels[i] >>> 24 < 128)
            {
                continue;
            }

            int hash = color * -1640531535 >>> 22;
            while (keys[hash] != 0 && keys[hash] != color)
            {
                hash = hash + 1 & 1023;
            }
            if (keys[hash] == 0)
            {
                // A 257th distinct colour hands over to reduce, which rewrites palette, used and
                // every index, so the loop ends.
                if (used == 256)
                {
                    reduce(pixels, alpha, index);
                    break;
                }
                keys[hash] = color;
                vals[hash] = used;
                palette[used++] = color;
            }
            index[i] = (byte) vals[hash];
        }

        // Finds the smallest bits with 2^(bits+1) >= used. For example, used 5 gives 2 and an
        // 8-entry table whose unused slots are written as 0.
        int bits = 0;
        while (2 << bits < used)
        {
            bits++;
        }

        // Writes disposal, the transparency flag and the delay, which parse reads back, then the
        // frame's position and size.
        putText("!\371\4");
        output.write(frame.disposal << 2 | (alpha ? 1 : 0));
        put16(frame.delay);
        putText("\0\0,");
        put16(frame.x);
        put16(frame.y);
        put16(frame.width);
        put16(frame.height);
        output.write(0x80 | bits);
        for (int i = 0; i < 2 << bits; i++)
        {
            putRgb(palette[i]);
        }
        lzw(index, Math.max(2, bits + 1));
    }

    /**
     * Quantises opaque pixels to 15 bits, counts each colour and lists the distinct ones in rgb;
     * split then overwrites counts with each colour's palette index, which the last loop reads.
     */
    private void reduce(int[] pixels, boolean alpha, byte[] index)
    {
        counts = new int[32768];
        rgb = new int[32768];
        int count = 0;
        for (int i = 0; i < index.length; i++)
        {
            if ((!alpha || pixels[i] >>> 24 >= 128) && counts[quantize(pixels[i])]++ == 0)
            {
                rgb[count++] = quantize(pixels[i]);
            }
        }

        used = alpha ? 1 : 0;
        split(0, count, 256 - used);
        for (int i = 0; i < index.length; i++)
        {
            index[i] = (byte) ((alpha && pixels[i] >>> 24 < 128) ? 0 : counts[quantize(pixels[i])]);
        }
    }

    /**
     * Median cut over rgb[lo, hi): cuts the widest 5-bit channel at its count-weighted median and
     * recurses. The second half gets whatever slots the first half leaves. One slot or a single
     * colour ends the recursion.
     */
    private void split(int lo, int hi, int slots)
    {
        int sh = 0, range = 0, min = 0;
        for (int s = 0; s < 15; s += 5)
        {
            int mn = 31, mx = 0;
            for (int i = lo; i < hi; i++)
            {
                mn = Math.min(mn, rgb[i] >> s & 31);
                mx = Math.max(mx, rgb[i] >> s & 31);
            }
            if (mx - mn > range)
            {
                range = mx - mn;
                sh = s;
                min = mn;
            }
        }

        if (slots == 1 || range == 0)
        {
            // Takes the count-weighted channel mean, widened from 5 to 8 bits with rounding and
            // placed at offset s·8/5. Example: members all at 16 give (8160 + 31) / 62 = 132.
            int col = 0xFF000000;
            for (int s = 10; s >= 0; s -= 5)
            {
                long sum = 0, weight = 0;
                for (int i = lo; i < hi; i++)
                {
                    sum += (long) counts[rgb[i]] * (rgb[i] >> s & 31);
                    weight += counts[rgb[i]];
                }
                col |= (int) ((sum * 510 + weight * 31) / (weight * 62)) << s * 8 / 5;
            }
            for (int i = lo; i < hi; i++)
            {
                counts[rgb[i]] = used;
            }
            palette[used++] = col;
            return;
        }

        int[] bins = new int[32];
        int total = 0;
        for (int i = lo; i < hi; i++)
        {
            bins[rgb[i] >> sh & 31] += counts[rgb[i]];
            total += counts[rgb[i]];
        }
        // cut moves up until the counts at or below it reach half the total, but it stays below
        // the channel maximum so neither half is empty.
        int cut = min;
        for (int below = bins[cut]; below * 2 < total && cut < min + range - 1; below += bins[++cut])
        {
        }

        int i = lo, j = hi;
        while (i < j)
        {
            if ((rgb[i] >> sh & 31) <= cut)
            {
                i++;
            }
            else
            {
                int swap = rgb[--j];
                rgb[j] = rgb[i];
                rgb[i] = swap;
            }
        }
        int start = used;
        split(lo, i, slots / 2);
        split(i, hi, slots - (used - start));
    }

    /**
     * Keeps the top 5 bits of red, green and blue, packed as R<<10 | G<<5 | B; for example,
     * 0xFFFFFF gives 0x7FFF.
     */
    private static int quantize(int c)
    {
        return c >> 9 & 0x7C00 | c >> 6 & 0x3E0 | c >> 3 & 31;
    }

    /**
     * LZW encoder. Keys combine the prefix code and the next index, plus 1, so 0 marks an empty
     * slot in the 5003-slot table. With no pixels, only the clear and end codes are written.
     */
    private void lzw(byte[] index, int minSize)
    {
        output.write(minSize);
        packed = new ByteArrayOutputStream();
        buffer = bitCount = 0;
        int n = index.length, clear = 1 << minSize, size = minSize + 1, next = clear + 2;
        int prefix = (n > 0) ? index[0] & 255 : -1;
        int[] keys = new int[5003], codes = new int[5003];
        code(clear, size);
        for (int i = 1; i <= n; i++)
        {
            int pixel = (i < n) ? index[i] & 255 : 0;
            int key = (prefix << 8 | pixel) + 1, hash = key % 5003;
            while (keys[hash] != 0 && keys[hash] != key)
            {
                hash = (hash + 1) % 5003;
            }
            if (i < n && keys[hash] != 0)
            {
                prefix = codes[hash];
                continue;
            }

            code(prefix, size);
            if (next < 4096)
            {
                keys[hash] = key;
                codes[hash] = next;
                if (next++ == 1 << size)
                {
                    size++;
                }
            }
            else
            {
                code(clear, size);
                keys = new int[5003];
                size = minSize + 1;
                next = clear + 2;
            }
            prefix = pixel;
        }

        code(clear + 1, size);
        if (bitCount > 0)
        {
            packed.write(buffer);
        }
        blocks(packed.toByteArray());
    }

    /**
     * Appends size bits of c above the bits already buffered and emits whole bytes, low byte
     * first; lzw flushes the final partial byte.
     */
    private void code(int c, int size)
    {
        buffer |= c << bitCount;
        for (bitCount += size; bitCount >= 8; bitCount -= 8)
        {
            packed.write(buffer);
            buffer >>>= 8;
        }
    }

    /**
     * Writes sub-blocks of at most 255 bytes, each after its length, then a zero-length block; for
     * example, 600 bytes become 255, 255 and 90.
     */
    private void blocks(byte[] b)
    {
        for (int i = 0; i < b.length; i += 255)
        {
            int n = Math.min(255, b.length - i);
            output.write(n);
            output.write(b, i, n);
        }
        output.write(0);
    }

    private void putText(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            output.write(s.charAt(i));
        }
    }

    private void put16(int v)
    {
        output.write(v);
        output.write(v >> 8);
    }

    private void putRgb(int c)
    {
        output.write(c >> 16);
        output.write(c >> 8);
        output.write(c);
    }
}
