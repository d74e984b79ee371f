/*
 * Resamples packed ARGB images, either from an int array into a new array or from the newest temp
 * file of a PendingImage into a further temp file. Both paths run through scale, which walks the
 * output rows, adds up each output pixel over the source ranges that boxes computes, and writes
 * each finished row. The streamed path reads source rows strictly forward, so it holds only one
 * source row in memory at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ImageUtil
{
    /**
     * Fills a newW x newH array in memory; scale is given no streams here, so the IOException it
     * declares is not expected.
     */
    static int[] resize(int[] pixels, int w, int h, int quality,
            int newW, int newH, boolean alpha)
    {
        int[] result = new int[newW * newH];

        try
        {
            scale(pixels, null, w, h, quality, newW, newH, alpha, result, null);
        }
        catch (IOException iox)
        {
            // no streams, no I/O
        }

        return result;
    }

    /**
     * The result keeps all of the source's files and appends its own output last, where open reads
     * from; e.g. a source with two files writes morph2.tmp under tempFolder.
     */
    static PendingImage higherQualityResize(int quality, int newW, int newH,
            PendingImage src, String tempFolder, boolean alpha) throws IOException
    {
        int n = src.tempFiles.length;
        String[] files = new String[n + 1];
        System.arraycopy(src.tempFiles, 0, files, 0, n);
        files[n] = tempFolder + "morph" + n + ".tmp";
        DataInputStream in = PendingImageConverter.open(src);
        OutputStream out = null;

        try
        {
            out = FileUtil.openOutput(files[n]);
            scale(null, in, src.width, src.height, quality, newW, newH, alpha, null, out);
        }
        finally
        {
            // Both streams are closed even if scale fails; out is still null if opening it threw.
            in.close();

            if (out != null)
            {
                out.close();
            }
        }

        return new PendingImage(newW, newH, alpha, files);
    }

    // rows come from src or else in, and go to dst or else out
    static void scale(int[] src, DataInputStream in, int w, int h, int quality,
            int newW, int newH, boolean alpha, int[] dst, OutputStream out)
            throws IOException
    {
        int[] row = (src != null) ? src : new int[w];
        int[] line = new int[newW];
        // Four longs per output pixel: the alpha total, then red, green and blue each multiplied
        // by alpha; long because 255 * 255 per pixel overflows an int past about 33,000 pixels in
        // one box.
        long[] sums = new long[newW * 4];
        // buf is shared by readRow (w pixels) and writeRow (newW pixels), so it takes the larger
        // of the two at 4 bytes per pixel.
        byte[] buf = new byte[Math.max(w, newW) * 4];
        int[] xs = boxes(w, newW, quality), ys = boxes(h, newH, quality);
        int rowsRead = 0;

        for (int oy = 0; oy < newH; oy++)
        {
            for (int i = 0; i < sums.length; i++)
            {
                sums[i] = 0;
            }

            for (int y = ys[2 * oy]; y < ys[2 * oy + 1]; y++)
            {
                int off = y * w;

                if (src == null)
                {
                    // Source ranges never move backwards as oy grows, so the stream is read
                    // forward until row y is loaded; rows between sample points are read and
                    // dropped, and off becomes 0 because row holds just this one row.
                    for (; rowsRead <= y; rowsRead++)
                    {
                        PendingImageConverter.readRow(in, row, 0, w, buf);
                    }

                    off = 0;
                }

                for (int ox = 0; ox < newW; ox++)
                {
                    for (int x = xs[2 * ox]; x < xs[2 * ox + 1]; x++)
                    {
                        int p = row[off + x];
                        int a = alpha ? p >>> 24 : 255;
                        sums[4 * ox] += a;
                        sums[4 * ox + 1] += (p >> 16 & 255) * a;
                        sums[4 * ox + 2] += (p >> 8 & 255) * a;
                        sums[4 * ox + 3] += (p & 255) * a;
                    }
                }
            }

            for (int ox = 0; ox < newW; ox++)
            {
                // Box area, never zero because boxes makes each range at least one wide. Alpha is
                // the rounded mean and colours the alpha-weighted mean, e.g. an opaque red 200
                // beside a transparent pixel gives alpha (255 + 1) / 2 = 128 and red (51000 + 127)
                // / 255 = 200. Without alpha every weight is 255, so this is a plain average.
                long count = (long) (xs[2 * ox + 1] - xs[2 * ox]) * (ys[2 * oy + 1] - ys[2 * oy]);
                long weight = sums[4 * ox];
                int p = alpha ? (int) ((weight + count / 2) / count) : 255;

                for (int c = 1; c < 4; c++)
                {
                    // A fully transparent box has weight 0 and gets zero colour channels rather
                    // than a division by zero.
                    p = p << 8 | ((weight > 0) ? (int) ((sums[4 * ox + c] + weight / 2) / weight) : 0);
                }

                line[ox] = p;
            }

            if (dst != null)
            {
                System.arraycopy(line, 0, dst, oy * newW, newW);
            }
            else
            {
                PendingImageConverter.writeRow(out, line, newW, buf);
            }
        }
    }

    // source [start, end) of each result index: the centre pixel or, quality > 0, the box
    private static int[] boxes(int size, int newSize, int quality)
    {
        int[] b = new int[newSize * 2];

        for (int i = 0; i < newSize; i++)
        {
            // For 10 source pixels to 4, centres are 1, 3, 6, 8 and boxes [0,2), [2,5), [5,7),
            // [7,10); when enlarging, Math.max keeps each box one pixel wide, e.g. 2 to 5 gives
            // [0,1) three times, then [1,2) twice.
            int start = (quality == 0) ? (2 * i + 1) * size / (2 * newSize) : i * size / newSize;
            b[2 * i] = start;
            b[2 * i + 1] = (quality == 0) ? start + 1 : Math.max(start + 1, (i + 1) * size / newSize);
        }

        return b;
    }
}
