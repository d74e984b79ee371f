/*
 * Moves images between int arrays of ARGB pixels and temp files opened through Connector, each
 * pixel stored as four big-endian bytes, row after row. toPixels and fromPixels convert whole
 * images with readRow and writeRow, and open reads the last file in a PendingImage's list.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;

final class PendingImageConverter
{
    static PendingImage withTransparency(PendingImage img, boolean alpha)
    {
        // Shares the file list with img; only the alpha flag differs.
        return new PendingImage(img.width, img.height, alpha, img.tempFiles);
    }

    static int[] toPixels(PendingImage img) throws IOException
    {
        int w = img.width;
        int[] pixels = new int[w * img.height];
        byte[] buf = new byte[w * 4];
        DataInputStream in = open(img);

        try
        {
            for (int y = 0; y < img.height; y++)
            {
                readRow(in, pixels, y * w, w, buf);
            }
        }
        finally
        {
            in.close();
        }

        // Images without alpha get opaque pixels whatever alpha bytes the file holds.
        for (int i = 0; !img.alpha && i < pixels.length; i++)
        {
            pixels[i] |= 0xFF000000;
        }

        return pixels;
    }

    static PendingImage fromPixels(int[] pixels, int w, int h, boolean blend,
            String tempFolder, int slot, int background) throws IOException
    {
        String url = tempFolder + "morph" + slot + ".tmp";
        int[] row = new int[w];
        byte[] buf = new byte[w * 4];
        OutputStream out = FileUtil.openOutput(url);

        try
        {
            for (int y = 0; y < h; y++)
            {
                System.arraycopy(pixels, y * w, row, 0, w);

                // Blending composites each pixel over background and makes it opaque, e.g. red 200
                // at alpha 128 over black gives (25600 + 127) / 255 = 100.
                for (int x = 0; blend && x < w; x++)
                {
                    int p = row[x];
                    int a = p >>> 24;
                    row[x] = 0xFF000000;

                    for (int shift = 0; shift < 24; shift += 8)
                    {
                        row[x] |= ((p >> shift & 255) * a + (background >> shift & 255) * (255 - a) + 127)
                                / 255 << shift;
                    }
                }

                writeRow(out, row, w, buf);
            }
        }
        finally
        {
            out.close();
        }

        // The result is marked as having no alpha, with blend or without.
        return new PendingImage(w, h, false, new String[] {url});
    }

    static DataInputStream open(PendingImage img) throws IOException
    {
        return Connector.openDataInputStream(img.tempFiles[img.tempFiles.length - 1]);
    }

    static void readRow(DataInputStream in, int[] p, int off, int n, byte[] buf)
            throws IOException
    {
        // readFully throws EOFException if fewer than n * 4 bytes remain.
        in.readFully(buf, 0, n * 4);

        for (int i = 0, j = 0; i < n; i++, j += 4)
        {
            // The sign extension of the first byte is shifted out, so alpha needs no mask.
            p[off + i] = buf[j] << 24 | (buf[j + 1] & 255) << 16
                    | (buf[j + 2] & 255) << 8 | (buf[j + 3] & 255);
        }
    }

    static void writeRow(OutputStream out, int[] p, int n, byte[] buf)
            throws IOException
    {
        for (int i = 0, j = 0; i < n; i++, j += 4)
        {
            int v = p[i];
            buf[j] = (byte) (v >> 24);
            buf[j + 1] = (byte) (v >> 16);
            buf[j + 2] = (byte) (v >> 8);
            buf[j + 3] = (byte) v;
        }

        out.write(buf, 0, n * 4);
    }
}
