/**
 * A frame's ARGB pixels, row-major with width*height entries, together with its bounds; the pixel
 * array is stored as passed, not copied.
 */
class GifFrame extends FrameBounds
{
    private final int[] pixels;

    GifFrame(int[] pixels, int width, int height, boolean transparency)
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.transparency = transparency;
    }

    GifFrame(int[] pixels, FrameBounds bounds)
    {
        super(bounds);
        this.pixels = pixels;
    }

    int[] getPixels()
    {
        return pixels;
    }
}
