/**
 * Holds decoded pixels as ARGB ints with width, height, PNG colour type, the filter type used when
 * writing (4 unless given) and whether the image has alpha. Its chunk list keeps text chunks, a
 * null list becomes an empty one, and copyFrom appends each chunk of another image to this one.
 */
public class PngImage
{
    final int[] pixels;
    final int width, height, colorType, filter;
    final boolean alpha;
    final ChunkList chunks;

    public PngImage(int[] pixels, int width, int height, int colorType, boolean alpha)
    {
        this(pixels, width, height, colorType, 4, alpha, null);
    }

    public PngImage(int[] pixels, int width, int height, int colorType, int filter,
            boolean alpha, ChunkList chunks)
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.colorType = colorType;
        this.filter = filter;
        this.alpha = alpha;
        this.chunks = (chunks == null) ? new ChunkList() : chunks;
    }

    public int[] getPixels()
    {
        return pixels;
    }

    public int getColorType()
    {
        return colorType;
    }

    public boolean hasAlpha()
    {
        return alpha;
    }

    public ChunkList getChunks()
    {
        return chunks;
    }

    public void copyFrom(PngImage source)
    {
        for (int i = 0; i < source.chunks.chunks.size(); i++)
        {
            chunks.add((TextChunk) source.chunks.chunks.elementAt(i));
        }
    }
}
