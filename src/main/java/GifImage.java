import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class GifImage
{
    private static final String BAD = "File GIF rusak";
    private static final int[] START = {0, 4, 2, 1, 0}, STEP = {8, 8, 4, 2, 1};

    private final Vector frames = new Vector(), comments = new Vector();
    private int width, height, background, loops;
    private byte[] d;
    private int p, acc, nbits, np;
    private int[] pal, cnt, c;
    private ByteArrayOutputStream o, bits;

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
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
        {
            b.write(buf, 0, n);
        }

        GifImage g = new GifImage(0, 0, 0);
        g.d = b.toByteArray();
        try
        {
            g.parse();
        }
        catch (RuntimeException e)
        {
            throw new IOException(BAD);
        }

        g.d = null;
        return g;
    }

    private void parse() throws IOException
    {
        p = 6;
        width = u2();
        height = u2();
        int f = u(), bg = u();
        p++;
        int[] global = null;
        if ((f & 0x80) != 0)
        {
            global = table(f);
            background = global[bg];
        }

        FrameBounds gce = new FrameBounds();
        int trans = 0;
        while (p < d.length)
        {
            int c = u();
            if (c == 0x2C)
            {
                frames.addElement(image(gce, trans, global));
                gce = new FrameBounds();
            }
            else if (c != 0x21)
            {
                break;
            }
            else if (u() == 0xF9)
            {
                byte[] e = data();
                gce.disposal = e[0] >> 2 & 7;
                gce.delay = (e[1] & 255) | (e[2] & 255) << 8;
                gce.transparency = (e[0] & 1) != 0;
                trans = e[3] & 255;
            }
            else
            {
                byte[] e = data();
                if (e.length > 13 && new String(e, 0, 11).equals("NETSCAPE2.0"))
                {
                    loops = (e[12] & 255) | (e[13] & 255) << 8;
                }
            }
        }

        if (frames.size() == 0 || !new String(d, 0, 3).equals("GIF"))
        {
            throw new IOException(BAD);
        }
    }

    private GifFrame image(FrameBounds gce, int trans, int[] global)
    {
        gce.x = u2();
        gce.y = u2();
        int w = gce.width = u2(), h = gce.height = u2(), f = u();
        int[] ct = (f & 0x80) != 0 ? table(f) : global;
        int mcs = u();
        byte[] idx = new byte[w * h];
        decode(data(), mcs, idx);

        int[] px = new int[w * h];
        for (int ps = (f & 0x40) != 0 ? 0 : 4, i = 0; i < px.length; ps++)
        {
            for (int y = START[ps]; y < h; y += STEP[ps])
            {
                for (int x = y * w; x < y * w + w; x++)
                {
                    int v = idx[i++] & 255;
                    px[x] = (gce.transparency && v == trans) ? 0 : ct[v];
                }
            }
        }

        return new GifFrame(px, gce);
    }

    private int u()
    {
        return d[p++] & 255;
    }

    private int u2()
    {
        return u() | u() << 8;
    }

    private int[] table(int f)
    {
        int[] t = new int[256];
        for (int i = 0; i < 2 << (f & 7); i++)
        {
            t[i] = 0xFF000000 | u() << 16 | u() << 8 | u();
        }

        return t;
    }

    private byte[] data()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = u()) > 0; p += n)
        {
            b.write(d, p, n);
        }

        return b.toByteArray();
    }

    private static void decode(byte[] e, int mcs, byte[] out)
    {
        int[] pre = new int[4096];
        byte[] suf = new byte[4096], stack = new byte[4097];
        int clear = 1 << mcs, size = mcs + 1, avail = clear + 2, old = -1;
        int q = 0, bits = 0, acc = 0, n = 0, first = 0;

        while (n < out.length)
        {
            for (; bits < size; bits += 8)
            {
                if (q == e.length)
                {
                    return;
                }
                acc |= (e[q++] & 255) << bits;
            }

            int code = acc & (1 << size) - 1, in = code, sp = 0;
            acc >>= size;
            bits -= size;
            if (code == clear)
            {
                size = mcs + 1;
                avail = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1)
            {
                return;
            }

            if (code >= avail)
            {
                stack[sp++] = (byte) first;
                code = old;
            }
            for (; code >= clear; code = pre[code])
            {
                stack[sp++] = suf[code];
            }
            first = code;
            stack[sp++] = (byte) code;
            if (old >= 0 && avail < 4096)
            {
                pre[avail] = old;
                suf[avail] = (byte) first;
                if (++avail == 1 << size && size < 12)
                {
                    size++;
                }
            }
            old = in;
            while (sp > 0 && n < out.length)
            {
                out[n++] = stack[--sp];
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

    void write(OutputStream out) throws IOException
    {
        o = new ByteArrayOutputStream();
        put("GIF89a");
        u16(width);
        u16(height);
        put("\360\0\0");
        rgb(background);
        rgb(0);
        if (frames.size() > 1)
        {
            put("!\377\13NETSCAPE2.0\3\1");
            u16(loops);
            o.write(0);
        }
        for (int i = 0; i < comments.size(); i++)
        {
            put("!\376");
            blocks(((String) comments.elementAt(i)).getBytes());
        }
        for (int i = 0; i < frames.size(); i++)
        {
            frame(getFrame(i));
        }
        o.write(0x3B);
        out.write(o.toByteArray());
    }

    private void frame(GifFrame f)
    {
        int[] px = f.getPixels();
        int n = f.width * f.height;
        boolean t = false;
        for (int i = 0; i < n; i++)
        {
            t |= f.transparency && px[i] >>> 24 < 128;
        }

        pal = new int[256];
        int[] keys = new int[1024], vals = new int[1024];
        byte[] idx = new byte[n];
        np = t ? 1 : 0;
        for (int i = 0; i < n; i++)
        {
            int v = px[i] | 0xFF000000;
            if (t && px[i] >>> 24 < 128)
            {
                continue;
            }

            int h = v * -1640531535 >>> 22;
            while (keys[h] != 0 && keys[h] != v)
            {
                h = h + 1 & 1023;
            }
            if (keys[h] == 0)
            {
                if (np == 256)
                {
                    reduce(px, t, idx);
                    break;
                }
                keys[h] = v;
                vals[h] = np;
                pal[np++] = v;
            }
            idx[i] = (byte) vals[h];
        }

        int k = 0;
        while (2 << k < np)
        {
            k++;
        }

        put("!\371\4");
        o.write(f.disposal << 2 | (t ? 1 : 0));
        u16(f.delay);
        put("\0\0,");
        u16(f.x);
        u16(f.y);
        u16(f.width);
        u16(f.height);
        o.write(0x80 | k);
        for (int i = 0; i < 2 << k; i++)
        {
            rgb(pal[i]);
        }
        lzw(idx, Math.max(2, k + 1));
    }

    private void reduce(int[] px, boolean t, byte[] idx)
    {
        cnt = new int[32768];
        c = new int[32768];
        int m = 0;
        for (int i = 0; i < idx.length; i++)
        {
            if ((!t || px[i] >>> 24 >= 128) && cnt[q(px[i])]++ == 0)
            {
                c[m++] = q(px[i]);
            }
        }

        np = t ? 1 : 0;
        split(0, m, 256 - np);
        for (int i = 0; i < idx.length; i++)
        {
            idx[i] = (byte) ((t && px[i] >>> 24 < 128) ? 0 : cnt[q(px[i])]);
        }
    }

    private void split(int lo, int hi, int k)
    {
        int sh = 0, range = 0, min = 0;
        for (int s = 0; s < 15; s += 5)
        {
            int mn = 31, mx = 0;
            for (int i = lo; i < hi; i++)
            {
                mn = Math.min(mn, c[i] >> s & 31);
                mx = Math.max(mx, c[i] >> s & 31);
            }
            if (mx - mn > range)
            {
                range = mx - mn;
                sh = s;
                min = mn;
            }
        }

        if (k == 1 || range == 0)
        {
            int col = 0xFF000000;
            for (int s = 10; s >= 0; s -= 5)
            {
                long sum = 0, w = 0;
                for (int i = lo; i < hi; i++)
                {
                    sum += (long) cnt[c[i]] * (c[i] >> s & 31);
                    w += cnt[c[i]];
                }
                col |= (int) ((sum * 510 + w * 31) / (w * 62)) << s * 8 / 5;
            }
            for (int i = lo; i < hi; i++)
            {
                cnt[c[i]] = np;
            }
            pal[np++] = col;
            return;
        }

        int[] h = new int[32];
        int total = 0;
        for (int i = lo; i < hi; i++)
        {
            h[c[i] >> sh & 31] += cnt[c[i]];
            total += cnt[c[i]];
        }
        int v = min;
        for (int a = h[v]; a * 2 < total && v < min + range - 1; a += h[++v])
        {
        }

        int i = lo, j = hi;
        while (i < j)
        {
            if ((c[i] >> sh & 31) <= v)
            {
                i++;
            }
            else
            {
                int x = c[--j];
                c[j] = c[i];
                c[i] = x;
            }
        }
        int start = np;
        split(lo, i, k / 2);
        split(i, hi, k - (np - start));
    }

    private static int q(int c)
    {
        return c >> 9 & 0x7C00 | c >> 6 & 0x3E0 | c >> 3 & 31;
    }

    private void lzw(byte[] idx, int mcs)
    {
        o.write(mcs);
        bits = new ByteArrayOutputStream();
        acc = nbits = 0;
        int n = idx.length, clear = 1 << mcs, size = mcs + 1, next = clear + 2;
        int prefix = (n > 0) ? idx[0] & 255 : -1;
        int[] keys = new int[5003], codes = new int[5003];
        code(clear, size);
        for (int i = 1; i <= n; i++)
        {
            int k = (i < n) ? idx[i] & 255 : 0;
            int key = (prefix << 8 | k) + 1, h = key % 5003;
            while (keys[h] != 0 && keys[h] != key)
            {
                h = (h + 1) % 5003;
            }
            if (i < n && keys[h] != 0)
            {
                prefix = codes[h];
                continue;
            }

            code(prefix, size);
            if (next < 4096)
            {
                keys[h] = key;
                codes[h] = next;
                if (next++ == 1 << size)
                {
                    size++;
                }
            }
            else
            {
                code(clear, size);
                keys = new int[5003];
                size = mcs + 1;
                next = clear + 2;
            }
            prefix = k;
        }

        code(clear + 1, size);
        if (nbits > 0)
        {
            bits.write(acc);
        }
        blocks(bits.toByteArray());
    }

    private void code(int c, int size)
    {
        acc |= c << nbits;
        for (nbits += size; nbits >= 8; nbits -= 8)
        {
            bits.write(acc);
            acc >>>= 8;
        }
    }

    private void blocks(byte[] b)
    {
        for (int i = 0; i < b.length; i += 255)
        {
            int n = Math.min(255, b.length - i);
            o.write(n);
            o.write(b, i, n);
        }
        o.write(0);
    }

    private void put(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            o.write(s.charAt(i));
        }
    }

    private void u16(int v)
    {
        o.write(v);
        o.write(v >> 8);
    }

    private void rgb(int c)
    {
        o.write(c >> 16);
        o.write(c >> 8);
        o.write(c);
    }
}
