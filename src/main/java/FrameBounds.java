/**
 * Position, size, delay, disposal mode and transparency flag for one animation frame; the copy
 * constructor duplicates all seven fields.
 */
class FrameBounds
{
    int x, y, width, height, delay, disposal;
    boolean transparency;

    FrameBounds()
    {
    }

    FrameBounds(FrameBounds other)
    {
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
        delay = other.delay;
        disposal = other.disposal;
        transparency = other.transparency;
    }
}
