import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PngWriter
{
    private static final int[] CRC = new int[256];
    private static final int[] LENGTHS = bases(29, 3, 4), DISTANCES = bases(31, 1, 2);

    private final ByteArrayOutputStream z = new ByteArrayOutputStream();
    private final int[] head = new int[32768], prev = new int[32768];
    private int bitBuffer, bitCount;

    static
    {
        for (int i = 0; i < 256; i++)
        {
            int c = i;
            for (int k = 0; k < 8; k++)
            {
                c = ((c & 1) != 0) ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC[i] = c;
        }
    }

    public static void write(PngImage img, DataOutputStream out) throws IOException
    {
        int w = img.width, h = img.height, n = w * h;
        int[] px = img.pixels;
        boolean alpha = img.alpha;
        int ct = img.colorType, count = 0;
        int[] palette = new int[256];
        Hashtable index = new Hashtable();
        if (ct == 3)
        {
            for (int i = 0; i < n && count <= 256; i++)
            {
                Integer key = new Integer(alpha ? px[i] : px[i] | 0xff000000);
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
        if (ct != 3 || count > 256)
        {
            ct = (ct & 2) | (alpha ? 4 : 0);
        }
        int bpp = (ct == 2) ? 3 : (ct == 6) ? 4 : (ct == 4) ? 2 : 1;
        int rowLength = w * bpp, f = img.filter;
        byte[] raw = new byte[h * (rowLength + 1)];
        byte[] cur = new byte[rowLength], prev = new byte[rowLength];
        for (int y = 0, o = 0; y < h; y++)
        {
            for (int x = 0, k = 0; x < w; x++)
            {
                int p = px[y * w + x];
                if (ct == 3)
                {
                    cur[k++] = (byte) ((Integer) index.get(new Integer(alpha ? p : p | 0xff000000))).intValue();
                    continue;
                }
                if (ct == 0 || ct == 4)
                {
                    cur[k++] = (byte) ((((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587
                            + (p & 255) * 114 + 500) / 1000);
                }
                else
                {
                    cur[k++] = (byte) (p >> 16);
                    cur[k++] = (byte) (p >> 8);
                    cur[k++] = (byte) p;
                }
                if (ct >= 4)
                {
                    cur[k++] = (byte) (p >>> 24);
                }
            }
            raw[o++] = (byte) f;
            for (int i = 0; i < rowLength; i++)
            {
                int a = (i < bpp) ? 0 : cur[i - bpp] & 255;
                int b = prev[i] & 255;
                int c = (i < bpp) ? 0 : prev[i - bpp] & 255;
                int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
                raw[o++] = (byte) (cur[i] - ((f == 1) ? a : (f == 2) ? b : (f == 3) ? (a + b) >> 1
                        : (f != 4) ? 0 : (pa <= pb && pa <= pc) ? a : (pb <= pc) ? b : c));
            }
            byte[] t = prev;
            prev = cur;
            cur = t;
        }

        out.writeInt(0x89504e47);
        out.writeInt(0x0d0a1a0a);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(header);
        d.writeInt(w);
        d.writeInt(h);
        d.writeShort(8 << 8 | ct);
        d.writeShort(0);
        d.writeByte(0);
        chunk(out, "IHDR", header.toByteArray());
        if (ct == 3)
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
            TextChunk t = (TextChunk) img.chunks.chunks.elementAt(i);
            chunk(out, t.type, t.data);
        }
        chunk(out, "IDAT", new PngWriter().deflate(raw));
        chunk(out, "IEND", new byte[0]);
        out.flush();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        byte[] t = type.getBytes();
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        int c = -1;
        for (int i = 0; i < data.length + 4; i++)
        {
            c = CRC[(c ^ ((i < 4) ? t[i] : data[i - 4])) & 255] ^ (c >>> 8);
        }
        out.writeInt(~c);
    }

    private byte[] deflate(byte[] d)
    {
        int n = d.length, a = 1, b = 0;
        z.write(0x78);
        z.write(1);
        bits(3, 3);
        for (int i = 0; i < n;)
        {
            int best = 0, dist = 0;
            for (int j = insert(d, i), chain = 0; j >= 0 && i - j <= 32768 && chain < 64;
                    j = prev[j & 32767] - 1, chain++)
            {
                int len = 0, max = Math.min(257, n - i);
                while (len < max && d[j + len] == d[i + len])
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
                int c = 0;
                while (LENGTHS[c + 1] <= best)
                {
                    c++;
                }
                literal(257 + c);
                bits(best - LENGTHS[c], extra(c, 4));
                c = 0;
                while (DISTANCES[c + 1] <= dist)
                {
                    c++;
                }
                code(c, 5);
                bits(dist - DISTANCES[c], extra(c, 2));
            }
            else
            {
                literal(d[i] & 255);
                best = 1;
            }
            for (int end = i + best; i < end;)
            {
                a = (a + (d[i] & 255)) % 65521;
                b = (b + a) % 65521;
                if (++i < end)
                {
                    insert(d, i);
                }
            }
        }
        literal(256);
        bits(0, 7);
        for (int i = 24; i >= 0; i -= 8)
        {
            z.write((b << 16 | a) >>> i);
        }
        return z.toByteArray();
    }

    private int insert(byte[] d, int k)
    {
        if (k + 2 >= d.length)
        {
            return -1;
        }
        int hash = ((d[k] & 255) << 10 ^ (d[k + 1] & 255) << 5 ^ d[k + 2] & 255) & 32767;
        int j = head[hash];
        prev[k & 32767] = j;
        head[hash] = k + 1;
        return j - 1;
    }

    private static int extra(int c, int step)
    {
        return (c < step) ? 0 : c / step - 1;
    }

    private static int[] bases(int count, int first, int step)
    {
        int[] t = new int[count];
        for (int i = 0; i < count; i++)
        {
            t[i] = first;
            first += 1 << extra(i, step);
        }
        return t;
    }

    private void literal(int c)
    {
        if (c < 144)
        {
            code(0x30 + c, 8);
        }
        else if (c < 256)
        {
            code(0x190 + c - 144, 9);
        }
        else if (c < 280)
        {
            code(c - 256, 7);
        }
        else
        {
            code(0xc0 + c - 280, 8);
        }
    }

    private void code(int v, int n)
    {
        int r = 0;
        for (int i = 0; i < n; i++)
        {
            r = r << 1 | (v >> i & 1);
        }
        bits(r, n);
    }

    private void bits(int v, int n)
    {
        bitBuffer |= v << bitCount;
        for (bitCount += n; bitCount >= 8; bitCount -= 8)
        {
            z.write(bitBuffer);
            bitBuffer >>>= 8;
        }
    }
}
